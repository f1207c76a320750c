/*
 * Hands out request codes from one atomic counter shared by the whole process; the first call
 * returns 1, then 2, and so on.
 */
package com.jalbetix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents, so one does not replace another.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
