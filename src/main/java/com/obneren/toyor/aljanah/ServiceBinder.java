/*
 * A client in the same process that binds gets this Binder and calls getService to reach the
 * service object directly.
 */
package com.obneren.toyor.aljanah;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind; it hands back the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
