/*
 * Hands out increasing request codes from one shared counter.
 */
package com.E.L.I.lab.dev3939.andapps016;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a new one, so no two intents merge. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // This is atomic, so calls from any thread get distinct values; the first call returns
        // 1001.
        return last.incrementAndGet();
    }
}
