/*
 * Wraps a service object in a Binder so that a client in the same process gets the instance itself
 * back through getService.
 */
package com.valdario.maya;

import android.os.Binder;

/**
 * Hands the service to a client that binds to it in the same process.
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
