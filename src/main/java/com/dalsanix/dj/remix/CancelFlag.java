package com.dalsanix.dj.remix;

/**
 * A Cancelable that is only a flag, read by the job between its steps.
 */
public final class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    public CancelFlag() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
