package com.belmeno.tgpa.bgdownload.core;

/**
 * Base for {@link Runnable}s that hold another Runnable to delegate to.
 */
public abstract class DelegatingRunnable implements Runnable {

    protected Runnable delegate;

    public void setDelegate(Runnable runnable) {
        this.delegate = runnable;
    }
}
