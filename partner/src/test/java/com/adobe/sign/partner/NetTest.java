/*
 * Checks URI template expansion, OData literal quoting, and query string parsing and building.
 * Templates take values by position or by name from a map. The test expects a space to become "+",
 * a missing query value to drop the whole query part, and arrays and lists to be comma-joined, or
 * repeated by name when the template uses "*".
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.net.URIBuilder;
import com.adobe.sign.partner.net.URIUtil;

import java.net.URI;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetTest {

    @Test
    void uriTemplatesExpandByPositionOrByName() {
        // Positional values fill {id} and then {?fields}; the space in "a 1" becomes "+".
        assertEquals(URI.create("/agreements/a+1?fields=x"),
                URIBuilder.of("/agreements/{id}{?fields}").build("a 1", "x"));
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", "7");
        values.put("list", List.of("a", "b"));
        assertEquals(URI.create("/docs/7?list=a&list=b"), URIBuilder.of("/docs/{id}{?list*}").build(values));
        assertEquals(URI.create("/docs/7?list=a,b"), URIBuilder.of("/docs/{id}{?list}").build(values));
        // With no value for b, no part of the query is written.
        assertEquals(URI.create("/a"), URIBuilder.of("/a{?b}").build());
        // The cast passes the array as one argument and not as the varargs array itself.
        assertEquals(URI.create("/a?b=1,2"), URIBuilder.of("/a{?b}").build((Object) new int[] {1, 2}));
        // append adds to the template text before replace swaps out {p}.
        assertEquals("/x/y/z", URIBuilder.of("/x/{p}").append("/z").replace("{p}", "y").toString());
    }

    @Test
    void odataLiteralsDoubleInnerQuotes() {
        // buildOData keeps the outer quotes and doubles the inner one.
        assertEquals(URI.create("/User('it''s')"), URIBuilder.of("/User({id})").buildOData("'it's'"));
        assertEquals("it''s", URIBuilder.encodeOData("it's"));
        assertEquals("'a''b'", URIBuilder.encodeOData("'a'b'"));
        // The reserved "/" and "?" are kept, while the space is encoded.
        assertEquals("a+b/c?d", URIBuilder.encodeExceptReserved("a b/c?d"));
    }

    @Test
    void queryParserCollectsRepeatsAndQueryBuilderEncodes() {
        // "flag" has no "=", so its value is empty. Only the first "=" splits a pair, so c gets
        // "d=e".
        URIUtil.QueryParser parser = new URIUtil.QueryParser("a=1&a=2&flag&b=x%20y&c=d=e");
        assertEquals(List.of("1", "2"), parser.get("a"));
        assertEquals("", parser.getFirst("flag"));
        assertEquals("x y", parser.getFirst("b"));
        assertEquals("d=e", parser.getFirst("c"));
        assertNull(parser.get("z"));
        // The map from getMap is read-only, so the entry is added below through modifiableMap.
        assertThrows(UnsupportedOperationException.class, () -> parser.getMap().put("z", List.of()));

        Map<String, List<?>> map = parser.modifiableMap();
        map.put("t", List.of(Instant.ofEpochMilli(5)));
        // By default an Instant is written as epoch millis, so 5 ms gives "t=5". An "=" inside a
        // value becomes %3D.
        assertEquals("a=1&a=2&flag=&b=x+y&c=d%3De&t=5", new URIUtil.QueryBuilder().append(map).toString());
        assertEquals("t=", new URIUtil.QueryBuilder().appendMillis("t", (Instant) null).toString());
        // With DATE_TO_ISO the same Instant is written as ISO-8601 text, with its colons encoded.
        assertEquals("t=1970-01-01T00%3A00%3A00.005Z", new URIUtil.QueryBuilder(16, URIUtil.QueryBuilder.Option.DATE_TO_ISO)
                .append(Map.of("t", List.of(Instant.ofEpochMilli(5)))).toString());
    }
}
