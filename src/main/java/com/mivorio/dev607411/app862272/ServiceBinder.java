/*
 * Lets a client that binds in the same process reach the service object itself, through the binder
 * it gets back from the bind.
 */
package com.mivorio.dev607411.app862272;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The reference is weak, so a client that keeps the
 * binder does not keep the service alive; serviceRef.get() may then give back null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
