package com.dalsanix.dj.remix;

/**
 * A job that another thread may cancel. Cancelling is sticky and may be repeated.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
