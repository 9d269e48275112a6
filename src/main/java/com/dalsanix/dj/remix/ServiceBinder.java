package com.dalsanix.dj.remix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a client that outlives the service
 * does not keep it in memory; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
