package com.adobe.sign.partner.net;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class URIUtil {
    private URIUtil() {
    }

    /**
     * Shared empty array, so a null query parses to a map with no keys.
     */
    static final String[] EMPTY_STRING_ARY = new String[0];

    /**
     * Decode Query Key or Value Urls.
     * 
     * @param value encoded value
     * 
     * @return The unencoded/decoded value
     */
    public static String decode(String value) {
        // URLDecoder decodes '+' as a space, and a malformed '%' escape throws
        // IllegalArgumentException.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * Encode Query Key or Value Urls.
     * 
     * @param value value to encode
     * 
     * @return encoded value
     */
    public static String encode(String value) {
        // This is form encoding, so a space becomes '+' rather than %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Query Parser Utility.
     */
    public static class QueryParser {
        private final Map<String, List<?>> map;

        /**
         * Construct a QueryParser Object
         * 
         * @param query Query URL string
         */
        public QueryParser(String query) {
            // Only null gives no pairs. An empty string splits into one empty piece, which yields
            // key "" with value "". Trailing separators are dropped by split, so "a=1&" holds only
            // a.
            final String[] pairs = query == null ? EMPTY_STRING_ARY : query.split("&");
            final LinkedHashMap<String, List<Object>> pairMap = new LinkedHashMap<>(pairs.length);
            for (String pairStr : pairs) {
                int splitPos = pairStr.indexOf('=');
                final int pairLen = pairStr.length();
                // Only the first '=' splits. "flag" gives key "flag" with value "", "a=b=c" gives
                // key "a" with value "b=c", and "=x" gives key "" with value "x".
                if (splitPos == -1)
                    splitPos = pairLen;
                String[] pair = {
                    pairStr.substring(0, splitPos),
                    pairStr.substring(splitPos == pairLen ? pairLen : splitPos + 1, pairLen)};

                final String key = decode(pair[0]);
                // Repeated keys collect their values in order, so "a=1&a=2" maps a to ["1","2"].
                // The map keeps keys in order of first appearance.
                List<Object> vals = pairMap.get(key);
                if (vals == null) {
                    vals = new ArrayList<Object>(1);
                    pairMap.put(key, vals);
                }
                vals.add(decode(pair[1]));
            }

            // Replacing the value of an existing key is not a structural change, so this does not
            // throw ConcurrentModificationException during iteration.
            for (Map.Entry<String, List<Object>> item : pairMap.entrySet())
                pairMap.put(item.getKey(), Collections.unmodifiableList(item.getValue()));

            // Both the map and every list are read-only from here on.
            this.map = Collections.unmodifiableMap(pairMap);
        }

        /**
         * Number of unique keys
         * 
         * @return count of unique key names
         */
        public int size() {
            return map.size();
        }

        /**
         * Access to the Map holding parsed Query Parameters
         * 
         * @return An immutable Map holding the query parameters
         */
        public Map<String, List<?>> getMap() {
            return map;
        }

        /**
         * Get a modifiable Map from the Query parameters. The outer Map and Lists will
         * be modifiable within this Map object and will <i>not</i> effect this
         * QueryParser object.
         * 
         * @return An modifiable Map holding the query parameters
         */
        public Map<String, List<?>> modifiableMap() {
            // Copies the outer map and each list. The value objects themselves are shared, not
            // copied.
            LinkedHashMap<String, List<?>> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<?>> item : map.entrySet())
                result.put(item.getKey(), new ArrayList<>(item.getValue()));
            return result;
        }

        /**
         * Get a List of all values of the key
         * 
         * @param key the key value
         * @return A List (if any) of all key values, or null if none
         */
        public List<?> get(String key) {
            return map.get(key);
        }

        /**
         * Get the first value of a given from query string
         * 
         * @param key the key value
         * @return first value if the key exists, null otherwise
         */
        public Object getFirst(String key) {
            final List<?> vals = get(key);
            // Every stored list holds at least one value, so get(0) cannot fail for a key that is
            // present.
            return vals == null ? null : vals.get(0);
        }
    }

    /**
     * Query Builder Utility.
     */
    public static class QueryBuilder {
        /**
         * QueryBuilder constructor options
         */
        public enum Option {
            /**
             * Date/Time serialization to an ISO-8601 instant string instead of
             * Unix-Time milliseconds
             */
            DATE_TO_ISO
        }

        private final StringBuilder builder;
        private final EnumSet<Option> options;

        /**
         * Simple empty QueryBuilder object
         */
        public QueryBuilder() {
            builder = new StringBuilder();
            options = EnumSet.noneOf(Option.class);
        }

        /**
         * Construct a query builder with a size and optional options
         * 
         * @param capacity certain buffer capacity of the underlying String or
         *                 StringBuilder
         * @param options  optional parameters to influence the behavior of the append
         *                 operation
         */
        @SuppressWarnings("java:S5803" /* accept varargs for options */)
        public QueryBuilder(int capacity, Option... options) {
            this.builder = new StringBuilder(capacity);
            // EnumSet.copyOf of an empty non-EnumSet collection throws, so no options must take
            // the noneOf path. Repeated options collapse into one.
            this.options = options.length == 0 ? EnumSet.noneOf(Option.class) : EnumSet.copyOf(List.of(options));
        }

        /**
         * Construct a duplicate QueryBuilder with the contents of another one
         * 
         * @param builder encoded query in progress to duplicate
         */
        public QueryBuilder(QueryBuilder builder) {
            this.builder = Objects.requireNonNull(
                    new StringBuilder(builder.builder),
                    "builder cannot be null");
            // The copy shares the same options set. Nothing in this class changes it after
            // construction.
            this.options = builder.options;
        }

        private void appendPrefix(String key) {
            // '&' goes only between pairs, so the first pair has no leading separator. A copied
            // builder continues with '&'.
            if (builder.length() != 0)
                builder.append('&');
            builder.append(encode(key)).append('=');
        }

        /**
         * Add Query parameter assuming value needs to be URL encoded
         * 
         * @param key key for query parameter
         * @param val value for key for query parameter
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        public QueryBuilder append(String key, Object val) {
            appendPrefix(key);
            // A null value writes "key=" with an empty value.
            builder.append(encode(Objects.toString(val, "")));
            return this;
        }

        /**
         * Add Query parameter assuming value does not need encoding, optimized for
         * Numbers
         * 
         * @param key key for query parameter
         * @param val value for key for query parameter
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        public QueryBuilder append(String key, Number val) {
            appendPrefix(key);
            // The number's text is written without encoding, and null writes an empty value.
            builder.append(Objects.toString(val, ""));
            return this;
        }

        /**
         * Parameter Date serialization to number of Milliseconds since Epoch
         * 
         * @param key key for query parameter
         * @param val Date value to serialize
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        public QueryBuilder appendMillis(String key, Date val) {
            return appendMillis(key, val == null ? null : val.toInstant());
        }

        /**
         * Parameter Date serialization to an ISO-8601 instant string
         * 
         * @param key key for query parameter
         * @param val Date value to serialize
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        public QueryBuilder appendString(String key, Date val) {
            return appendString(key, val == null ? null : val.toInstant());
        }

        /**
         * Parameter Instant serialization to number of Milliseconds since Epoch
         * 
         * @param key key for query parameter
         * @param val Instant value to serialize
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        public QueryBuilder appendMillis(String key, Instant val) {
            // Epoch milliseconds are plain digits and need no encoding. An instant one second
            // after the epoch writes 1000.
            appendPrefix(key);
            builder.append(val == null ? "" : String.valueOf(val.toEpochMilli()));
            return this;
        }

        /**
         * Parameter Instant serialization to an ISO-8601 instant string
         * 
         * @param key key for query parameter
         * @param val Instant value to serialize
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        public QueryBuilder appendString(String key, Instant val) {
            // Instant.toString gives the ISO-8601 form, which is then encoded so each ':' becomes
            // %3A. A null instant gives an empty value.
            return append(key, Objects.toString(val, ""));
        }

        /**
         * Append a Map of Query parameters. This is optimized for maps created from the
         * QueryParser
         * 
         * @param map Map holding Query string parameters
         * 
         * @return QueryBuilder instance, allowing the call to be chained
         */
        @SuppressWarnings({ "unchecked", "rawtypes" /* Generic Map to URI Query String name/values */ })
        public QueryBuilder append(Map<String, List<?>> map) {
            // Keys and values are written in the map's iteration order. Re-encoding a parsed map
            // need not reproduce the input: "flag" comes back as "flag=", and "%20" comes back as
            // "+".
            for (Map.Entry<String, List<?>> item : map.entrySet()) {
                for (Object value : item.getValue()) {
                    // The cast sends null and String values to the encoding append, and null
                    // becomes an empty value.
                    if (value == null || (value instanceof String)) {
                        append(item.getKey(), (String) value);
                    } else if (value instanceof Number) {
                        append(item.getKey(), (Number) value);
                    } else if (value instanceof Date || value instanceof Instant) {
                        final Instant inst = value instanceof Instant ? (Instant) value : ((Date) value).toInstant();
                        // Without DATE_TO_ISO, dates are written as epoch milliseconds.
                        if (options.contains(Option.DATE_TO_ISO)) {
                            appendString(item.getKey(), inst);
                        } else {
                            appendMillis(item.getKey(), inst);
                        }
                    } else {
                        // Any other type is written as its toString text, encoded.
                        append(item.getKey(), value);
                    }
                }
            }
            return this;
        }

        /**
         * Finalize the builder returning generate URI Query
         * 
         * @return URI Query string
         */
        @Override
        public String toString() {
            return builder.toString();
        }
    }

}
