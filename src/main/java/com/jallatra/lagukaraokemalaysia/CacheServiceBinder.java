package com.jallatra.lagukaraokemalaysia;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that a service returns from onBind: it hands the service itself to the client.
 */
final class CacheServiceBinder<T extends Service> extends Binder {
    private final T service;

    CacheServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
