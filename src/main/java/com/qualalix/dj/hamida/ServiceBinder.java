package com.qualalix.dj.hamida;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service returns to its local clients. It carries a weak reference to the
 * service, so the service can come back null once it is gone.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The service this binder belongs to.
	 */
	public final WeakReference<T> serviceRef;

	/**
	 * Creates a binder for the given service.
	 */
	public ServiceBinder(T service) {
		// The reference is weak, so a client still holding the binder does not keep a destroyed
		// service from being collected.
		serviceRef = new WeakReference<>(service);
	}
}
