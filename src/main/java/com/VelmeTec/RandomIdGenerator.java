/*
 * Builds a 16-character random token from FastMath.nextRandom; the first character is a letter and
 * the other 15 are letters or digits.
 */
package com.VelmeTec;

import com.VelmeTec.math.fast.FastMath;

public final class RandomIdGenerator {

    public static String generate() {
        int prefixMax = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
        // absValue before the modulo keeps the index within the alphabet's 52 letters.
        String token = "" + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(FastMath.absValue(FastMath.nextRandom()) % prefixMax);
        int mixedMax = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
        for (int i = 1; i < 16; i++) {
            token = token + "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(FastMath.absValue(FastMath.nextRandom()) % mixedMax);
        }
        return token;
    }
}
