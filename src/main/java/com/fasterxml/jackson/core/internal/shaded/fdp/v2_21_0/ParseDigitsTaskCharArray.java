package com.fasterxml.jackson.core.internal.shaded.fdp.v2_21_0;

import java.math.BigInteger;
import java.util.Map;

import okio.Buffer$$ExternalSyntheticBUOutline2;

/**
 * Parses digits from a {@code char[]} array.
 */
final class ParseDigitsTaskCharArray {
    private ParseDigitsTaskCharArray() {
    }

    /**
     * Parses iteratively eight digits at a time.
     * If all valid, then returns a {@link BigInteger} of the parsed digits.
     * Otherwise, reports an illegal syntax error and returns {@code null}.
     *
     * @param a         the char array containing the digits
     * @param from   the start index inclusive
     * @param to     the end index exclusive
     * @return the parsed {@link BigInteger}
     */
    public static BigInteger parseDigitsIterative(char[] a, int from, int to) {
        int numDigits = to - from;
        // The bit-count estimate from the digit count sizes the significand before any digits are
        // added.
        BigSignificand bigSignificand = new BigSignificand(FastIntegerMath.estimateNumBits(numDigits));
        // the leading (numDigits % 8) digits are parsed first, the rest in blocks of eight
        int preroll = (numDigits & 7) + from;
        // The 0 to 7 leading digits come first, so every later block is exactly eight digits. For
        // example, 20 digits gives 4, then two blocks.
        int value = FastDoubleSwar.tryToParseUpTo7Digits(a, from, preroll);
        // A negative result marks invalid input. The loop still runs to the end, and the flag
        // collects every failure.
        boolean success = value >= 0;
        bigSignificand.add(value);
        for (; preroll < to; preroll += 8) {
            int addend = FastDoubleSwar.tryToParseEightDigits(a, preroll);
            success &= addend >= 0;
            // Each step computes value * 100000000 + addend, placing the eight new digits after
            // those already read.
            bigSignificand.fma(100000000, addend);
        }
        // Only a fully valid range is converted. Otherwise the error call runs and null follows.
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
    public static BigInteger parseDigitsRecursive(char[] a, int from, int to, Map<Integer, BigInteger> POW10_CACHE, int maxDigitsLen) {
        // Short ranges skip the splitting and use the block-by-block parse.
        if (to - from <= maxDigitsLen) {
            return parseDigitsIterative(a, from, to);
        }
        // The split comes from splitFloor16 rather than a plain midpoint.
        int mid = FastIntegerMath.splitFloor16(from, to);
        BigInteger high = parseDigitsRecursive(a, from, mid, POW10_CACHE, maxDigitsLen);
        // low part plus high part shifted by 10^(to - mid)
        return parseDigitsRecursive(a, mid, to, POW10_CACHE, maxDigitsLen)
            .add(FftMultiplier.multiply(high, POW10_CACHE.get(to - mid)));
    }
}
