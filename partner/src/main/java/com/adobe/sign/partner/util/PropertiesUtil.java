/*
 * Fills a bean's setters from Properties by reflection, and resolves a replaceable singleton named
 * by a system property. setObjectFrom looks for public one-argument void set methods, builds the
 * key prefix + '.' + field name, and converts the string through parseTypeValue; setters without a
 * matching property are not called.
 */
package com.adobe.sign.partner.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

public class PropertiesUtil {
    private PropertiesUtil() {}

    private static Object parseTypeValue(Class<?> type, String value) {
        // The check runs from the parameter type toward String, so an Object parameter also
        // receives the raw string; types not listed below fall through and get the raw string too.
        if (type.isAssignableFrom(String.class)) return value;

        if (type.isAssignableFrom(int.class) || type.isAssignableFrom(Integer.class)) return Integer.valueOf(value);

        if (type.isAssignableFrom(long.class) || type.isAssignableFrom(Long.class)) return Long.valueOf(value);

        if (type.isAssignableFrom(Date.class) || type.isAssignableFrom(Instant.class)) {
            // A 10-character value is taken as a date-only form and gets midnight UTC appended;
            // any other value without a trailing Z gets one, so Instant.parse always reads UTC.
            if (value.length() == 10) value = value + "T00:00:00Z";
            else if (value.charAt(value.length() - 1) != 'Z') value = value + "Z";
            Instant result = Instant.parse(value);
            return type.isAssignableFrom(Instant.class) ? result : Date.from(result);
        }

        return value;
    }

    @SuppressWarnings("java:S2095")
    public static Properties loadFromURL(Properties props, String url) throws FileNotFoundException, IOException {
        try (InputStream ins = ResourceUtil.getURL(url).openStream()) {
            props.load(ins);
        }
        return props;
    }

    public static void setObjectFrom(Object obj, Properties props, String prefix) {
        for (final Method m : obj.getClass().getMethods()) {
            if (!m.getName().startsWith("set")) continue;
            if (!m.getReturnType().getName().equals("void")) continue;
            if (m.getParameterCount() != 1) continue;
            // For setTimeout with prefix "app", the key read is "app.timeout".
            String fieldName = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
            String propValue = props.getProperty(prefix + '.' + fieldName);
            if (propValue == null) continue;
            final Class<?>[] params = m.getParameterTypes();
            Object val = parseTypeValue(params[0], propValue);
            try {
                m.invoke(obj, val);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                // Setter exceptions and access failures become unchecked; setters already invoked
                // keep their values.
                throw new IllegalStateException(ex);
            }
        }
    }

    public static void setObjectFrom(Object obj, Properties props) {
        setObjectFrom(obj, props, obj.getClass().getName());
    }

    // The named class must expose a static INSTANCE field
    @SuppressWarnings({ "unchecked", "boxing" /* generics */ })
    public static <T, U extends T> T getSystemInstance(Class<T> interfaceClass, U defaultInstance,
            String systemPropertyName) {
        String className = System.getProperty(systemPropertyName, "").trim();
        try {
            // A blank property, or one naming the default's own class, returns defaultInstance
            // without reflection.
            if (className.length() == 0 || className.equals(defaultInstance.getClass().getName()))
                return defaultInstance;

            Class<? extends T> clz = (Class<? extends T>) Class.forName(className);
            // The field must be declared on that class itself and be static, since get(null) is
            // used; any failure is rethrown naming the property.
            Field inst = clz.getDeclaredField("INSTANCE");
            return (T) inst.get(null);
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    "Invalid System Property value: " + systemPropertyName + "=" + className, ex);
        }
    }
}
