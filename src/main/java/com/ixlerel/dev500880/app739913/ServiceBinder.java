package com.ixlerel.dev500880.app739913;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process. The reference is weak, so a
 * client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service has been collected, so clients check it before each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
