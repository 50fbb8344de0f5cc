package com.GalviTia.Jim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound callers. It holds the service weakly, so a bound caller never keeps a
 * destroyed service alive; callers read it with serviceBinder.service.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
