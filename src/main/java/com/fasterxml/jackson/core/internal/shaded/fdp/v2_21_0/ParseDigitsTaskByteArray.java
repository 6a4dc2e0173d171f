package com.fasterxml.jackson.core.internal.shaded.fdp.v2_21_0;

import java.math.BigInteger;
import java.util.Map;

import okio.Buffer$$ExternalSyntheticBUOutline2;

/**
 * Parses digits from a {@code byte[]} array.
 */
final class ParseDigitsTaskByteArray {
    private ParseDigitsTaskByteArray() {
    }

    /**
     * Parses iteratively eight digits at a time.
     * If all valid, then returns a {@link BigInteger} of the parsed digits.
     * Otherwise, reports an illegal syntax error and returns {@code null}.
     *
     * @param a         the byte array containing the digits
     * @param from   the start index inclusive
     * @param to     the end index exclusive
     * @return the parsed {@link BigInteger}
     */
    public static BigInteger parseDigitsIterative(byte[] a, int from, int to) {
        int numDigits = to - from;
        // The bit-count estimate from the digit count sizes the significand up front, so the later
        // fma calls are expected to fit in it.
        BigSignificand bigSignificand = new BigSignificand(FastIntegerMath.estimateNumBits(numDigits));
        // the leading (numDigits % 8) digits are parsed first, the rest in blocks of eight
        int preroll = (numDigits & 7) + from;
        // The leading digits form a short group of 0 to 7 digits. For 19 digits that is 3,
        // followed by two blocks of eight.
        int value = FastDoubleSwar.tryToParseUpTo7Digits(a, from, preroll);
        // A negative result marks a non-digit. It is recorded here instead of returning early, so
        // every block is still read.
        boolean success = value >= 0;
        bigSignificand.add(value);
        for (; preroll < to; preroll += 8) {
            int addend = FastDoubleSwar.tryToParseEightDigits(a, preroll);
            success &= addend >= 0;
            // Multiplying by 10^8 shifts the value one full block left before the next eight
            // digits are added.
            bigSignificand.fma(100000000, addend);
        }
        // The result is built only if no part failed. Otherwise the error call runs and null
        // follows.
        if (success) {
            return bigSignificand.toBigInteger();
        }
        Buffer$$ExternalSyntheticBUOutline2.m("illegal syntax");
        return null;
    }

    /**
     * Parses recursively the digits.
     * If all valid, then returns a {@link BigInteger} of the parsed digits.
     * Otherwise, reports an illegal syntax error.
     *
     * @param a            the input (a string filled with digit characters, a char array, etc.)
     * @param from         the start index inclusive
     * @param to           the end index exclusive
     * @param POW10_CACHE  the power of ten cache
     * @param maxDigitsLen the maximum number of digits for the iterative parsing algorithm
     * @return the parsed {@link BigInteger}
     */
    public static BigInteger parseDigitsRecursive(byte[] a, int from, int to, Map<Integer, BigInteger> POW10_CACHE, int maxDigitsLen) {
        // Ranges up to maxDigitsLen digits are parsed directly.
        if (to - from <= maxDigitsLen) {
            return parseDigitsIterative(a, from, to);
        }
        // The split point comes from splitFloor16, so the low part's length can differ from the
        // high part's.
        int mid = FastIntegerMath.splitFloor16(from, to);
        BigInteger high = parseDigitsRecursive(a, from, mid, POW10_CACHE, maxDigitsLen);
        // low part plus high part shifted by 10^(to - mid)
        return parseDigitsRecursive(a, mid, to, POW10_CACHE, maxDigitsLen)
            .add(FftMultiplier.multiply(high, POW10_CACHE.get(to - mid)));
    }
}
