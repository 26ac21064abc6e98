package com.ibm.rational.clearcase.audits;

/**
 * CCMutex lets one thread at a time hold it; CCAudits takes it around each audit of a
 * child task of a parallel task.
 * <P>
 */
public class CCMutex
{
    private boolean taken = false;

    /**
     * Waits until the mutex is free, then takes it
     * @param interval long - milliseconds between looks at the mutex
     */
    public synchronized void acquire(long interval) throws InterruptedException {
        while ( taken ) {
            wait(interval);
        }
        taken = true;
    }

    /**
     * Frees the mutex and wakes a waiting thread
     */
    public synchronized void release() {
        taken = false;
        notify();
    }
}
