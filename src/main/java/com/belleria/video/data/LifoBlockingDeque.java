package com.belleria.video.data;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The class is use to add in first and retrieve data from first, giving last-in first-out order.
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = -4854985351588039351L;

    /**
     * Every insertion goes to the head, and the inherited poll and take also read from the head,
     * so the newest element is always removed first.
     */
    @Override public boolean offer(E object) {
        return super.offerFirst(object);
    }

    @Override public boolean offer(E object, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return super.offerFirst(object, timeout, timeUnit);
    }

    @Override public boolean add(E object) {
        return super.offerFirst(object);
    }

    /**
     * Blocks when the deque is at capacity, like putFirst.
     */
    @Override public void put(E object) throws InterruptedException {
        super.putFirst(object);
    }
    
}
