/*
 * Tests four things: storing shared objects in a servlet context, loading properties and filling
 * setters from them, looking up an instance named by a system property, and ListN. The dependency
 * test runs on a proxy context that keeps attributes in a plain map, so it checks only what
 * ServletDependencies stores in the context. The system-property test sets and clears its own
 * property, so other tests in the same JVM see no change.
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.util.ListN;
import com.adobe.sign.partner.util.PropertiesUtil;
import com.adobe.sign.partner.util.ResourceUtil;

import jakarta.servlet.ServletContext;

import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextAndPropertiesTest {

    /** A servlet context that holds only attributes, as a container would. */
    static ServletContext attributeContext() {
        // The handler captures this map, so every ServletDependencies made over the same proxy
        // sees the same attributes.
        Map<String, Object> attrs = new HashMap<>();
        return (ServletContext) Proxy.newProxyInstance(ContextAndPropertiesTest.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getAttribute": return attrs.get(args[0]);
                        case "setAttribute": attrs.put((String) args[0], args[1]); return null;
                        case "removeAttribute": attrs.remove(args[0]); return null;
                        case "getAttributeNames": return Collections.enumeration(attrs.keySet());
                        // Any other ServletContext method throws, so the test fails at once if the
                        // code under test needs more than attribute access.
                        default: throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    /**
     * A one-method interface, so lambdas can serve as typed objects to store and as defaults.
     */
    interface Store { String name(); }

    @Test
    void dependenciesKeepTypedObjectsInTheServletContext() {
        ServletContext sc = attributeContext();
        Dependencies deps = ServletDependencies.of(sc);
        Properties props = new Properties();
        // The first put of a type returns null, because nothing of that type was stored before.
        assertNull(deps.put(props));
        Store store = () -> "db";
        deps.put(Store.class, store);

        // A fresh view over the same context finds the object, so it lives in the context's
        // attributes and not in the Dependencies instance.
        assertSame(props, ServletDependencies.of(sc).get(Properties.class));
        assertSame(store, deps.get(Store.class));
        assertTrue(deps.containsKey(Store.class));
        // The test expects keys() to list attributes by class name.
        assertTrue(Collections.list(deps.keys()).contains(Store.class.getName()));
        // a second put keeps the first object and hands it back
        assertSame(props, deps.put(new Properties()));
        assertSame(props, deps.get(Properties.class));

        Properties[] handled = new Properties[1];
        // remove hands the stored object to the callback. The one-element array lets the lambda
        // pass it out for the check below.
        new ServletDependencies(sc).remove(Properties.class, p -> handled[0] = p);
        assertSame(props, handled[0]);
        assertNull(deps.get(Properties.class));
    }

    /**
     * The setters take int, Instant and String, so setObjectFrom has to turn property text into
     * each of these types. The test reads the private fields directly.
     */
    public static class Settings {
        private int port;
        private Instant since;
        private String name;
        public void setPort(int port) { this.port = port; }
        public void setSince(Instant since) { this.since = since; }
        public void setName(String name) { this.name = name; }
    }

    @Test
    void propertiesLoadFromClassPathAndUrlsAndFillSetters(@TempDir Path dir) throws Exception {
        Properties props = PropertiesUtil.loadFromURL(new Properties(), "classpath:partner-test.properties");
        Settings settings = new Settings();
        // Properties under the "cfg" prefix fill the matching setters. The expected values below
        // come from the partner-test.properties resource.
        PropertiesUtil.setObjectFrom(settings, props, "cfg");
        assertEquals(8443, settings.port);
        assertEquals(Instant.parse("2024-05-01T00:00:00Z"), settings.since);
        assertEquals("a b", settings.name);

        Path file = dir.resolve("other.properties");
        Files.writeString(file, "cfg.port=1\n");
        // A file URI is read as a URL, not as a class path name.
        assertEquals("1", PropertiesUtil.loadFromURL(new Properties(), file.toUri().toString()).getProperty("cfg.port"));

        // A class path name that no loader finds gives FileNotFoundException instead of a null
        // URL.
        assertThrows(FileNotFoundException.class, () -> ResourceUtil.getURL("classpath:missing.properties"));
        // A value under the "bad" prefix fails number parsing, and that error comes out of
        // setObjectFrom unchanged.
        assertThrows(NumberFormatException.class,
                () -> PropertiesUtil.setObjectFrom(new Settings(), props, "bad"));
    }

    @Test
    void systemInstanceFallsBackToTheDefaultAndRejectsUnknownClasses() {
        String key = "partner.test.instance";
        Store dflt = () -> "default";
        // With the property unset, the given default is returned as is.
        assertSame(dflt, PropertiesUtil.getSystemInstance(Store.class, dflt, key));
        System.setProperty(key, "no.such.Type");
        try {
            // A class name that cannot be loaded gives IllegalArgumentException instead of the
            // default.
            assertThrows(IllegalArgumentException.class, () -> PropertiesUtil.getSystemInstance(Store.class, dflt, key));
        } finally {
            // Clearing the property in finally keeps it out of other tests, even when the
            // assertion fails.
            System.clearProperty(key);
        }
    }

    @Test
    void listNIsAnUnmodifiableViewOfItsArguments() {
        List<String> list = ListN.of("a", "b");
        assertEquals(List.of("a", "b"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.add("c"));
        // ListN.of with no arguments gives an empty list.
        assertTrue(ListN.of().isEmpty());
    }
}
