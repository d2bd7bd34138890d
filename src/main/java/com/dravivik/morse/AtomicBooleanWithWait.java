/*
 * Wraps an AtomicBoolean so threads can block until it holds a wanted value. Writers change the
 * flag without the lock and then call signalAll, which does take the lock. Waiters check the flag
 * and await under that same lock, so a change that lands between a waiter's check and its await is
 * not lost: the signal cannot run until await has released the lock.
 */
package com.dravivik.morse;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AtomicBooleanWithWait {

    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private final AtomicBoolean atomicBoolean;

    public AtomicBooleanWithWait(boolean state) {
        atomicBoolean = new AtomicBoolean(state);
    }

    public AtomicBooleanWithWait() {
        this(false);
    }

    public void set(boolean state) {
        atomicBoolean.set(state);
        signalAll();
    }

    public boolean get() {
        return atomicBoolean.get();
    }

    public boolean compareAndSet(boolean expected, boolean update) {
        boolean result = atomicBoolean.compareAndSet(expected, update);
        // Only a successful swap wakes waiters, since a failed one changed nothing.
        if (result) signalAll();
        return result;
    }

    public boolean waitForValue(boolean predicatedValue) throws InterruptedException {
        lock.lock();
        try {
            // The loop rechecks after every wakeup, covering spurious wakeups and a value flipped
            // back before this thread regains the lock.
            while (atomicBoolean.get() != predicatedValue) {
                this.condition.await();
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    public boolean waitForValue(boolean predicatedValue, long timeout, TimeUnit timeUnit) throws InterruptedException {
        lock.lock();
        try {
            long timeoutInNanos = timeUnit.toNanos(timeout);
            long preTime = System.nanoTime();

            while (true) {
                if (atomicBoolean.get() == predicatedValue) return true;

                if (timeoutInNanos <= 0) break;

                // The remaining budget shrinks by the time since the last reading. With 100 ms
                // given and 30 ms spent, the next await gets 70 ms.
                timeoutInNanos -= (System.nanoTime() - preTime);
                preTime = System.nanoTime();

                if (!this.condition.await(timeoutInNanos, TimeUnit.NANOSECONDS)) break;
            }

            return false;
        } finally {
            lock.unlock();
        }
    }

    private void signalAll() {
        lock.lock();
        try {
            this.condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
