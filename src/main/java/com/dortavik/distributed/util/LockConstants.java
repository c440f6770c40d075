package com.dortavik.distributed.util;

public final class LockConstants {

    public static final String NAMESPACE_KEY_SEPERATOR = "/";

    /**
     * Amount of time that we're gonna wait for to acquire the lock. Wait time 30 sec
     */
    public static final long WAIT_TIME_MILLIS = 30_000;

    /**
     * Amount of time the lock is held before it is released automatically. Lease time 120 sec
     */
    public static final long LEASE_TIME_MILLIS = 120_000;

    /**
     * Prevents instantiation.
     */
    private LockConstants() {
        // Throwing also stops reflection, which can reach a private constructor, from creating an
        // instance.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
