/*
 * Wraps a local service in a binder that holds it weakly.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it carries the service object itself, weakly, so
 * a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
