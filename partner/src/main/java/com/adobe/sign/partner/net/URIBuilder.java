package com.adobe.sign.partner.net;

import java.lang.reflect.Array;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>URIBuilder is used to build a URI with a template string or StringBuilder,
 * using URI Template expansion syntax.</p>
 */
public class URIBuilder {
    
    /**
     * RFC 3986 general and sub-delimiters, plus '%', so existing escapes such as %2F are not
     * encoded again.
     */
    static final Pattern RESERVED_URI_REGEXP = Pattern.compile("[:/?#\\[\\]@!$&'()*+,;=%]");
    
    /**
     * Cached text of builder; every mutation resets it to null so it is rebuilt on demand.
     */
    private String uriStr;
    private final StringBuilder builder;
    
    /**
     * Encode an object value string, keeping reserved URI characters as they are.
     * 
     * @param obj an object with string value
     * @return encoded string value
     */
    public static String encodeExceptReserved(Object obj) {
        String str = Objects.toString(obj, "");
        if (str.length() == 0) return str;

        Matcher matcher = RESERVED_URI_REGEXP.matcher(str);
        int pos = 0;
        int len = str.length();
        // Runs between reserved characters are form-encoded, and the characters themselves are
        // copied, so "a b/c?d" gives "a+b/c?d". A string with no reserved character is encoded
        // whole, and null gives "".
        StringBuilder result = matcher.find() ? new StringBuilder(len) : null;
        if (result == null) return encode(str);
        do {
            result.append(encode(str.substring(pos, matcher.start())));
            result.append(matcher.group());
            pos = matcher.end();
        } while (matcher.find());

        if (pos < len) result.append(encode(str.substring(pos, len)));

        return result.toString();
    }

    /**
     * Encode an object value string.
     * 
     * @param obj an object with string value
     * @return encoded string value
     */
    public static String encode(Object obj) {
        // URLEncoder form-encodes, so a space becomes '+' and a quote becomes %27: "it's x" gives
        // "it%27s+x".
        return URLEncoder.encode(Objects.toString(obj, ""), StandardCharsets.UTF_8);
    }

    /**
     * Returns a single-quoted string, according to OData V4 specs:
     * <ul>
     * <li>single quotation marks within a string are escaped by using two single quotation marks.</li>
     * <li>Values of type Edm.String are strings enclosed in single quotes</li>
     * </ul>
     * 
     * @param obj an object
     * @return URL safe and percent-encoded OData string literal
     */
    public static String encodeODataExceptReserved(Object obj) {
        var result = encodeExceptReserved(obj);
        int pos1 = result.indexOf('\'');
        int pos2 = (pos1 == -1) ? -1 : result.indexOf('\'', pos1 + 1);
        int pos3 = (pos2 == -1) ? -1 : result.lastIndexOf('\'');
        
        // The quote is reserved and so stays literal here. With no quote the text is unchanged,
        // and a single quote is doubled ("it's" gives "it''s"). Exactly two quotes are taken as
        // the enclosing pair and left as they are. With three or more, the first and last are kept
        // and every quote between them is doubled, so "'a'b'" gives "'a''b'".
        if (pos1 == -1)
            return result;
        if (pos2 == -1) {
            return result.substring(0, pos1) + "'" + result.substring(pos1);
        } else if (pos2 == pos3) {
            return result;
        }
    
        return result.substring(0, pos1 + 1) + result.substring(pos1 + 1, pos3).replace("'", "''") + result.substring(pos3);
    }

    /**
     * Returns a single-quoted string, according to OData V4 specs:
     * <ul>
     * <li>single quotation marks within a string are escaped by using two single quotation marks.</li>
     * <li>Values of type Edm.String are strings enclosed in single quotes</li>
     * </ul>
     * 
     * @param obj an object
     * @return URL safe and percent-encoded OData string literal
     */
    public static String encodeOData(Object obj) {
        var result = encode(obj);
        int pos1 = result.indexOf("%27");
        int pos2 = (pos1 == -1) ? -1 : result.indexOf("%27", pos1 + 3);
        int pos3 = (pos2 == -1) ? -1 : result.lastIndexOf("%27");
        
        // The same rules apply to the %27 that encode produces. A single one becomes "''", and two
        // both become "'". With three or more, the outer pair becomes "'" and inner ones "''":
        // "'a'b'" encodes to "%27a%27b%27" and yields "'a''b'".
        if (pos1 == -1)
            return result;
        if (pos2 == -1) {
            return result.substring(0, pos1) + "''" + result.substring(pos1 + 3);
        } else if (pos2 == pos3) {
            return result.replace("%27", "'");
        }
    
        return result.substring(0, pos1) + "'" + result.substring(pos1 + 3, pos3).replace("%27", "''") + "'" + result.substring(pos3 + 3);
    }

    /**
     * Build a query string according to key-value pairs.
     * 
     * @param obj a map object with key-value pairs
     * @return a query string
     */
    public static String encodeQuery(Map<?, ?> obj) {
        StringBuilder result = new StringBuilder();
        
        // Exploded '?' expansion of the whole map: {a=1, b="x y"} gives "?a=1&b=x+y".
        expandComposite(result, obj, new ExpansionType(null, '?', /* explode */ true, /* odata */ false));

        return result.toString();
    }

    protected static class ExpansionType {
        public final String name;
        public final char modifier;
        public final boolean explode;
        public final boolean named;
        public final char separator;
        public final boolean odataQuotes;

        /**
         * Exploded '?' joins values with '&', and exploded ';', '.', '/' and '&' join with
         * themselves. Unexploded expressions, and simple, '+' and '#' ones, join with ','.
         */
        public ExpansionType(String name, char modifier, boolean explode, boolean odataQuotes) {
            this.name = name;
            this.modifier = modifier;
            this.explode = explode;
            this.odataQuotes = odataQuotes;
            
            // Named parameters (query string-like):
            named = (modifier == '?' || modifier == '&' || modifier == ';');
            
            // Exploded values are separated by the modifier ('&' for '?'), otherwise by ','
            separator = (!explode || modifier == '+' || modifier == '#' || modifier == '\0') ? ',' : 
                (modifier == '?' ? '&' : modifier);
        }

    }

    /**
     * Only RFC 6570 operator characters count. Any other first character belongs to the variable
     * name, and '\0' marks a simple expansion.
     */
    private static char getModifier(char m) {
        switch (m) {
        case '+':
        case '#':
        case '.':
        case '/':
        case ';':
        case '?':
        case '&':
            return m;
        default:
            return '\0';
        }
    }

    /**
     * The first value gets the operator as prefix (none for simple and '+'), and later values get
     * the separator. For named operators, "name=" is written before the first value of a list,
     * scalar or unexploded map, and before every list value when exploded: {?list*} with [1,2]
     * gives "?list=1&list=2", and {?list} gives "?list=1,2".
     */
    private static void appendModifier(StringBuilder result, boolean isFirst, boolean isMap, ExpansionType exp) {
        if (isFirst) {
            if (exp.modifier == '+' || exp.modifier == '\0') {
                // Simple and reserved ('+') expansions have no prefix.
                return;
            }
            result.append(exp.modifier);
        } else {
            result.append(exp.separator);
            
            // in case of comma separator behavior (without explode), the separator 
            // alone delimits the values, also empty ones, i.e. a=1,,3
            if ((exp.separator == ',')) return;
        }

        if (!exp.named || !((isFirst && isMap && !exp.explode) || (!isMap && (isFirst || exp.explode)))) return;

        // Named expansions put "name=" before the value, even when the value is null.
        if (exp.odataQuotes) {
            result.append(encodeOData(exp.name));
        } else {
            result.append(encode(exp.name));
        }
        result.append('=');
    }

    private static Object[] ensureObjectArray(Object ary) {
        if (ary instanceof Object[]) return (Object[]) ary;
        Object[] result = new Object[Array.getLength(ary)];
        for (int i = 0; i < result.length; i++) result[i] = Array.get(ary, i);
        return result;
    }

    /**
     * A null value writes nothing, although the prefix or separator was already appended. A map
     * key precedes its value, joined by '=' when exploded and ',' otherwise: {?m} with {a=1,b=2}
     * gives "?m=a,1,b,2". '+' and '#' keep reserved characters.
     */
    protected static void expandValue(StringBuilder result, boolean isFirst, Object givenKey, Object value, 
            ExpansionType exp) {
        if (value == null) return;

        String valueStr = value.toString();
        
        String key = givenKey != null ? String.valueOf(givenKey) : "";
        if (key.length() != 0) {
            if (exp.odataQuotes) {
                result.append(encodeOData(key));
            } else {
                result.append(encode(key));
            }
            result.append(exp.explode ? '=' : ',');
        }
        
        if (exp.modifier == '+' || exp.modifier == '#') {
            if (exp.odataQuotes) {
                result.append(encodeODataExceptReserved(valueStr));
            } else {
                result.append(encodeExceptReserved(valueStr));
            }
        } else {
            if (exp.odataQuotes) {
                result.append(encodeOData(valueStr));
            } else {
                result.append(encode(valueStr));
            }
        }
    }

    /**
     * isFirstAry is a one-element array so the "first value" flag is shared across calls. It is
     * cleared after the first element even when that value was null.
     */
    protected static void expandCompositeValue(StringBuilder result, boolean[] isFirstAry, boolean isMap,
            Object key, Object value, ExpansionType exp) {

        appendModifier(result, isFirstAry[0], isMap, exp);

        expandValue(result, (!isMap && isFirstAry[0]), key, value, exp);

        if (isFirstAry[0])
            isFirstAry[0] = false;
    }

    protected static void expandCompositeArray(StringBuilder result, Object value, ExpansionType exp) {
        boolean[] isFirstAry = new boolean[] { true };

        if (value instanceof String[]) {
            String[] ss = (String[]) value;

            for (String val : ss) {
                expandCompositeValue(result, isFirstAry, false, null, val, exp);
            }

            return;
        }

        Object[] valueAry = ensureObjectArray(value);
        for (Object val : valueAry) {
            expandCompositeValue(result, isFirstAry, false, null, val, exp);
        }

    }

    protected static void expandComposite(StringBuilder result, Object value, ExpansionType exp) {
        // A null variable adds nothing, not even the operator.
        if (value == null)
            return;

        if (value instanceof Map) {
            Map<?, ?> valueMap = (Map<?, ?>) value;

            boolean[] isFirstAry = new boolean[] { true };
            for (Map.Entry<?, ?> entry : (valueMap).entrySet()) {
                expandCompositeValue(result, isFirstAry, true, entry.getKey(),
                        entry.getValue(), exp);
            }

            return;
        }

        if (value instanceof Collection) {
            Collection<?> valueList = (Collection<?>) value;

            boolean[] isFirstAry = new boolean[] { true };

            for (Object val : valueList) {
                expandCompositeValue(result, isFirstAry, false, null, val, exp);
            }

            return;
        }

        if (value.getClass().isArray()) {
            expandCompositeArray(result, value, exp);
            return;
        }

        // Anything that is not a map, collection or array, strings included, expands as one scalar
        // value.
        appendModifier(result, true, false, exp);

        // Always treat as a non-explode.
        expandValue(result, false, null, value, exp);
    }

    public static URIBuilder of(CharSequence given) {
        return new URIBuilder(Objects.requireNonNull(given));
    }
    
    public static URIBuilder of(URIBuilder given) {
        // Copies the other builder's current text, so later changes to either do not affect the
        // other.
        return new URIBuilder(Objects.requireNonNull(given).builder);
    }
    
    protected URIBuilder(CharSequence given) {
        this.builder = new StringBuilder(given);
    }
    
    private void ensureReady() {
        if (this.uriStr == null) 
            this.uriStr = this.builder.toString();
    }
    
    /**
     * Append a string sequence onto the {@code this} URIBuilder, 
     * similar to {@link StringBuilder#append(CharSequence) StringBuilder.append(CharSequence)}
     * 
     * @param str a string sequence to be appended
     * @return the string builder to be appended onto
     */
    public URIBuilder append(CharSequence str) {
        this.uriStr = null;
        this.builder.append(str);
        return this;
    }

    /**
     * Append another URIBuilder onto the {@code this} URIBuilder, similar to {@link StringBuilder#append(StringBuilder) StringBuilder.append(StringBuilder)}
     * 
     * @param urib another URIBuilder to be appended
     * @return the string builder to be appended onto
     */
    public URIBuilder append(URIBuilder urib) {
        this.uriStr = null;
        this.builder.append(urib.builder);
        return this;
    }
    
    /**
     * Replace all occurrences of target string sequence with 
     * replacement string sequence from the {@code this} URIBuilder, 
     * similar to {@link StringBuilder#replace(int, int, String) StringBuilder.replace(int, int, String)}
     * 
     * @param target a string sequence to be replaced, non-null
     * @param replacement a string sequence to be replaced in, non-null
     * @return the string builder
     */
    public URIBuilder replace(String target, String replacement) {
        Objects.requireNonNull(target);
        Objects.requireNonNull(replacement);
        
        int targetLen = target.length();
        int replaceLen = replacement.length();
        int pos = this.builder.indexOf(target);

        if (pos == -1 || (targetLen == 0 && replaceLen == 0)) {
            return this;
        }

        this.uriStr = null;
        
        /* It should be same as Pattern.compile(str).matcher(builder).replaceAll(replacement) if regular expression supported */
        do {
            this.builder.replace(pos, pos + targetLen, replacement);
            pos = this.builder.indexOf(target, pos + replaceLen + (targetLen == 0 ? 1 : 0));
            if (pos == this.builder.length()) {
                this.builder.replace(pos, pos + targetLen, replacement); // for the last zero-length mutation
                pos = -1;
            }
        } while (pos != -1);

        return this;
    }

    /**
     * Build a URI on the {@code this} URIBuilder with the template syntax and define no values.
     * 
     * @return the URI for the expanded string.
     */
    public URI build() {
        // With no values every placeholder expands to nothing, so "/a{?b}" gives "/a". URI.create
        // throws IllegalArgumentException when the expanded text is not a valid URI.
        return URI.create(this.expand(false));
    }
    
    /**
     * Build a URI on the {@code this} URIBuilder with the template syntax and given name-value map.
     * 
     * @return the URI for the expanded string.
     */
    public URI build(Map<String, ?> values) {
        return URI.create(this.expand(false, values));
    }
    
    /**
     * Build a URI on the {@code this} URIBuilder with the template syntax and given values.
     * 
     * @return the URI for the expanded string.
     */
    public URI build(Object ... values) {
        var result = this.expand(false, values);
        return URI.create(result);
    }
    
    /**
     * Build a URI on the {@code this} URIBuilder with the template syntax and given name-value map with OData literal strings.
     * 
     * @return the URI for the expanded string.
     */
    
    public URI buildOData(Map<String, ?> values) {
        return URI.create(this.expand(true, values));
    }
    
    /**
     * Build a URI on the {@code this} URIBuilder with the template syntax and given values with OData literal strings.
     * 
     * @return the URI for the expanded string.
     */
    
    public URI buildOData(Object ... values) {
        return URI.create(this.expand(true, values));
    }

    /**
     * "/agreements/{id}{?fields}" with "a 1" and "x" gives "/agreements/a+1?fields=x". Text
     * without '{' is returned unchanged.
     */
    protected String expand(boolean odataQuotes, Object ... valueAry) {
        this.ensureReady();
        if (this.uriStr.length() == 0) return this.uriStr;
        
        int pos0 = 0;
        int pos1 = this.uriStr.indexOf('{', pos0);
        if (pos1 == -1) return this.uriStr;
        
        // A single Map argument supplies values by name, and "{}" with an empty name expands the
        // whole map. Otherwise arguments fill placeholders in order, and placeholders beyond the
        // supplied values expand to nothing.
        Map<?, ?> valueMap = (valueAry.length == 1 && valueAry[0] instanceof Map<?, ?>) ? 
                (Map<?, ?>) valueAry[0] : null;
        int objIdx = 0;
        
        int givenLen = this.uriStr.length();
        StringBuilder result = new StringBuilder(givenLen);
        while (pos1 != -1) {
            
            result.append(this.uriStr.substring(pos0, pos1));
            
            var modifier = getModifier(++pos1 != givenLen ? this.uriStr.charAt(pos1) : '\0');
            if (modifier != '\0') ++pos1;
            
            int pos2 = this.uriStr.indexOf('}', pos1);
            // An unclosed '{' takes the rest of the template as its expression.
            if (pos2 == -1) pos2 = givenLen;
            
            // A trailing '*' marks explode and is not part of the name.
            var explode = this.uriStr.charAt(pos2 - 1) == '*';
            var name = this.uriStr.substring(pos1, pos2 - (explode ? 1 : 0));
            var exp = new ExpansionType(name, modifier, explode, odataQuotes);

            if (valueMap != null) {
                if (name.length() == 0) {
                    expandComposite(result, valueMap, exp);
                } else {
                    expandComposite(result, valueMap.get(name), exp);
                }
            } else if (objIdx != valueAry.length) {
                Object value = valueAry[objIdx++];
                expandComposite(result, value, exp);
            }
            
            pos0 = pos2 + 1;
            pos1 = this.uriStr.indexOf('{', pos0);
        }
        
        if (pos0 < givenLen) 
            result.append(this.uriStr.substring(pos0, givenLen));
        
        return result.toString();
    }
    
    @Override
    public String toString() {
        this.ensureReady();
        return this.uriStr;
    }
    
    /**
     * Equality and hash depend only on the current template text.
     */
    @Override
    public boolean equals(Object obj) {
        this.ensureReady();
        
        if (!(obj instanceof URIBuilder)) return false;
        var that = (URIBuilder) obj;
        
        that.ensureReady();
        return Objects.equals(that.uriStr, this.uriStr);
    }
    
    @Override 
    public int hashCode() {
        this.ensureReady();
        return Objects.hash(this.uriStr);
    }
}
