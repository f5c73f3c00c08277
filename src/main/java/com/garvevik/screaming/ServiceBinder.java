package com.garvevik.screaming;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
final class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
