/*
 * Hands out request codes 1, 2, 3 and on, one per call. The atomic counter keeps codes distinct
 * across threads.
 */
package com.mivorio.dev628627.app956934;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for pending intents.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
