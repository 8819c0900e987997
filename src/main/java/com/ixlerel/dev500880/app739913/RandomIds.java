package com.ixlerel.dev500880.app739913;

import java.util.Random;

/**
 * Random request codes, so PendingIntents made for different tracks are not merged.
 */
public final class RandomIds {
    private static final Random RANDOM = new Random();

    private RandomIds() {
    }

    /** A random non-negative id. */
    public static int next() {
        // The bound is exclusive, so ids run from 0 to Integer.MAX_VALUE - 1.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
