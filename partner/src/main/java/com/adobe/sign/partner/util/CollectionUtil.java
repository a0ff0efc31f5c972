package com.adobe.sign.partner.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class CollectionUtil {
    private CollectionUtil() {}

    /**
     * A read-only view of a map whose forEach skips a null key or value, as HttpURLConnection's
     * header fields hold the status line under the null key. Lookups go to the given map.
     */
    public static class NonNullForEachMap<K, V> extends AbstractMap<K, V> {
        private final Map<K, V> map;

        public NonNullForEachMap(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            return map.entrySet();
        }

        @Override
        public V get(Object key) {
            return map.get(key);
        }

        @Override
        public void forEach(BiConsumer<? super K, ? super V> action) {
            map.forEach((k, v) -> {
                if (k != null && v != null) action.accept(k, v);
            });
        }
    }
}
