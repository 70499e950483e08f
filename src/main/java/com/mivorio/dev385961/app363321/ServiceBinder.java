package com.mivorio.dev385961.app363321;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder handing the bound service to its client. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
