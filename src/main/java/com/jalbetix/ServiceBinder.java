/*
 * Binder that carries a weak reference to a service; clients read serviceRef and must handle get()
 * returning null.
 */
package com.jalbetix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind to it. The reference is weak, so a bound
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
