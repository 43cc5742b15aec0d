/*
 * Holds one service object so that a client bound in the same process can call it directly through
 * getService.
 */
package com.Obnetec.Sebastien;

import android.os.Binder;

/**
 * Binder returned by a service's onBind: a client in the same process gets the service from it.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
