package com.adobe.sign.partner.context;

import java.util.Enumeration;
import java.util.Objects;

/**
 * Typed objects kept in some context, keyed by their class. The typed get and put are built on
 * the primitives that an implementation supplies.
 */
public interface Dependencies {

	Enumeration<String> keys();

	boolean containsKey(Class<?> cls);

	String getProperty(String key);

	Object getObject(Class<?> cls);

	/**
	 * Returns the object already held for the class, or null when this call stored the instance.
	 */
	Object putObjectIfAbsent(Class<?> cls, Object instance);

	default <T> T get(Class<T> cls) {
		return cls.cast(getObject(cls));
	}

	default <T> T put(Class<T> cls, T instance) {
		return cls.cast(putObjectIfAbsent(cls, Objects.requireNonNull(instance, "missing instance")));
	}

	@SuppressWarnings("unchecked")
	default <T> T put(T instance) {
		return put((Class<T>) instance.getClass(), instance);
	}
}
