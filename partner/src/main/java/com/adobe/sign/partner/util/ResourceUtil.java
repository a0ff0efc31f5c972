package com.adobe.sign.partner.util;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceUtil {
    public static final String CLASSPATH_PREFIX = "classpath:";

    private ResourceUtil() {}

    /**
     * A "classpath:" name is looked up with the context class loader, then with this class's own
     * loader; any other text is read as a URL.
     */
    public static URL getURL(String url) throws FileNotFoundException, MalformedURLException {
        if (!url.startsWith(CLASSPATH_PREFIX)) return new URL(url);
        String name = url.substring(CLASSPATH_PREFIX.length());
        if (name.startsWith("/")) name = name.substring(1);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL result = loader != null ? loader.getResource(name) : null;
        if (result == null) result = ResourceUtil.class.getClassLoader().getResource(name);
        if (result == null) throw new FileNotFoundException("class path resource not found: " + name);
        return result;
    }
}
