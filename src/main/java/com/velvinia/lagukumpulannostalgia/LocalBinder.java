package com.velvinia.lagukumpulannostalgia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to in-app clients of a local service; the service is reached through serviceRef.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
