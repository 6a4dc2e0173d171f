package com.fasterxml.jackson.core.internal.shaded.fdp.v2_21_0;

import java.math.BigInteger;
import java.util.Map;

import okio.Buffer$$ExternalSyntheticBUOutline2;

/**
 * Parses digits from a {@link CharSequence}.
 */
final class ParseDigitsTaskCharSequence {
    private ParseDigitsTaskCharSequence() {
    }

    /**
     * Parses iteratively eight digits at a time.
     * If all valid, then returns a {@link BigInteger} of the parsed digits.
     * Otherwise, reports an illegal syntax error and returns {@code null}.
     *
     * @param a         the char sequence containing the digits
     * @param from   the start index inclusive
     * @param to     the end index exclusive
     * @return the parsed {@link BigInteger}
     */
    public static BigInteger parseDigitsIterative(CharSequence a, int from, int to) {
        int numDigits = to - from;
        // The bit-count estimate from the digit count sizes the significand before parsing begins.
        BigSignificand bigSignificand = new BigSignificand(FastIntegerMath.estimateNumBits(numDigits));
        // the leading (numDigits % 8) digits are parsed first, the rest in blocks of eight
        int preroll = (numDigits & 7) + from;
        // The remainder digits (numDigits & 7) are read first. With 17 digits that is one digit,
        // then two blocks of eight.
        int value = FastDoubleSwar.tryToParseUpTo7Digits(a, from, preroll);
        // Negative means a non-digit was found. Failures are collected in a flag rather than
        // ending the loop, so all blocks are visited.
        boolean success = value >= 0;
        bigSignificand.add(value);
        for (; preroll < to; preroll += 8) {
            int addend = FastDoubleSwar.tryToParseEightDigits(a, preroll);
            success &= addend >= 0;
            // fma multiplies the current value by 10^8 and adds the new block.
            bigSignificand.fma(100000000, addend);
        }
        // Conversion happens only when every group was valid. Otherwise the error call runs and
        // null follows.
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
    public static BigInteger parseDigitsRecursive(CharSequence a, int from, int to, Map<Integer, BigInteger> POW10_CACHE, int maxDigitsLen) {
        // The recursion stops once a range fits maxDigitsLen.
        if (to - from <= maxDigitsLen) {
            return parseDigitsIterative(a, from, to);
        }
        // Splitting uses splitFloor16, not an exact half.
        int mid = FastIntegerMath.splitFloor16(from, to);
        BigInteger high = parseDigitsRecursive(a, from, mid, POW10_CACHE, maxDigitsLen);
        // low part plus high part shifted by 10^(to - mid)
        return parseDigitsRecursive(a, mid, to, POW10_CACHE, maxDigitsLen)
            .add(FftMultiplier.multiply(high, POW10_CACHE.get(to - mid)));
    }
}
