/*
 * Checks a digit string with the Verhoeff scheme. The digits, starting from the rightmost, are
 * folded into a running check value through the two tables. The number passes when that value ends
 * at 0.
 */
package com.obtavan.earnpense.utils;

/**
 * The Verhoeff check-digit test, as used by Aadhar numbers.
 */
public class Verhoeff {

    /**
     * Combines the running check value, as the row, with the permuted digit, as the column; both
     * indexes range from 0 to 9.
     */
    private static final int[][] D = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6}, {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4}, {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    /**
     * Row i % 8 permutes the digit found i places from the right, so the rows repeat every eight
     * digits.
     */
    private static final int[][] P = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2}, {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 6, 8, 7, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /** True when the whole number, its check digit last, passes; anything but digits fails. */
    public static boolean validateVerhoeff(String number) {
        int c = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            // Subtracting '0' puts any other character outside 0..9; for example 'a' gives 49, so
            // the number fails at once.
            if (digit < 0 || digit > 9) return false;
            c = D[c][P[i % 8][digit]];
        }
        return c == 0;
    }
}
