package com.velvinia.lagukumpulannostalgia;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A request code not handed out before in this process.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
