/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it.
 */
package com.belsanex.SurahAlFalaq;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The reference is weak, so get() can return null once the service is gone.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
