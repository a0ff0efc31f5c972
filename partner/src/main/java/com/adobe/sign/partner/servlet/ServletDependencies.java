/*
 * Adapts a ServletContext to the Dependencies interface by keeping objects as context attributes
 * named by their class's fully qualified name. Lookup, existence check, insertion and removal all
 * use that key, while keys() and getProperty work with raw attribute names.
 */
package com.adobe.sign.partner.servlet;

import com.adobe.sign.partner.context.Dependencies;

import jakarta.servlet.ServletContext;

import java.util.Enumeration;
import java.util.Objects;
import java.util.function.Consumer;

public class ServletDependencies implements Dependencies {
	private final ServletContext sc;

	static public Dependencies of(final ServletContext sc) {
		return new ServletDependencies(sc);
	}

	public ServletDependencies(final ServletContext sc) {
		this.sc = Objects.requireNonNull(sc, "requires ServletContext");
	}

	public ServletContext getServletContext() {
		return sc;
	}

	@Override
	public Enumeration<String> keys() {
		return sc.getAttributeNames();
	}

	@Override
	public boolean containsKey(Class<?> cls) {
		return sc.getAttribute(cls.getName()) != null;
	}

	@Override
	public String getProperty(String key) {
		// A missing attribute stays null; any other attribute value is returned as its toString().
		return Objects.toString(sc.getAttribute(key), null);
	}

	@Override
	public Object getObject(Class<?> cls) {
		return sc.getAttribute(cls.getName());
	}

	@Override
	public Object putObjectIfAbsent(Class<?> cls, Object instance) {
		Object old;
		// Locking on the context makes the read-then-set pair atomic among callers that also lock
		// it, so only the first registration is stored; the caller gets the existing object, or
		// null when its instance was stored.
		synchronized (sc) {
			old = sc.getAttribute(cls.getName());
			if (old == null) {
				sc.setAttribute(cls.getName(), instance);
			}
		}
		return old;
	}

	public <T> T remove(Class<T> cls) {
		return remove(cls, null);
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(Class<T> cls, final Consumer<T> handler) {
		final T old = (T) sc.getAttribute(cls.getName());
		sc.removeAttribute(cls.getName());
		if (handler != null && old != null)
			handler.accept(old);
		return old;
	}
}
