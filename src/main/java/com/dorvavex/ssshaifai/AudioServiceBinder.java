package com.dorvavex.ssshaifai;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: a bound caller gets the service from it.
 */
public class AudioServiceBinder<T> extends Binder {
    /**
     * The same instance is returned to every caller bound through this binder.
     */
    private final T service;

    AudioServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
