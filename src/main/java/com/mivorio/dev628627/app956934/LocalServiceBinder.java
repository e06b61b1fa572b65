package com.mivorio.dev628627.app956934;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
