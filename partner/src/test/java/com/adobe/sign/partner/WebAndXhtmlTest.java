/*
 * Checks two helpers by their output: BrowserSystemVersion, built from a User-Agent string or a
 * header map, must render as browser/version;system/version, and XmlAppender, driven by chained
 * open, append and close calls, must write escaped markup and close elements innermost first.
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.web.BrowserSystemVersion;
import com.adobe.sign.partner.xhtml.HtA;
import com.adobe.sign.partner.xhtml.HtE;
import com.adobe.sign.partner.xhtml.XmlAppender;
import com.adobe.sign.partner.xhtml.XmlUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebAndXhtmlTest {
    /**
     * Carries Chrome, Safari and Edg tokens; the expected result keeps Edg with its full version
     * and turns Windows NT 10.0 into Windows/10.0.
     */
    static final String EDGE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/95.0.4638.54 Safari/537.36 Edg/95.0.1020.30";

    @Test
    void browserAndSystemComeFromUserAgentAndClientHints() {
        assertEquals("Edg/95.0.1020.30;Windows/10.0", new BrowserSystemVersion(EDGE).toString());
        assertEquals("Safari/14.1;iOS/14.4", new BrowserSystemVersion(
                "Mozilla/5.0 (iPhone; CPU iPhone OS 14_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) "
                + "Version/14.1 Mobile/15E148 Safari/604.1").toString());
        assertEquals("Other/0;Other/0", new BrowserSystemVersion(Map.of()).toString());

        // Header names differ in case between these cases, so lookups must ignore case; a macOS
        // hint with its version replaces the Windows read from the user agent and is reported as
        // OSX.
        BrowserSystemVersion hinted = new BrowserSystemVersion(Map.of("user-agent", EDGE,
                "Sec-CH-UA-Platform", "macOS", "sec-ch-ua-platform-version", "13.1.0"));
        assertEquals("OSX/13.1.0", hinted.getSystem());
        assertEquals("Edg", hinted.getBrowserName());
        // a platform hint without its version is ignored
        assertEquals("Windows", new BrowserSystemVersion(Map.of("User-Agent", EDGE, "Sec-CH-UA-Platform", "Linux")).getSystemName());
        // hints come quoted; a version without a platform gives Other
        assertEquals("OSX/13.1.0", new BrowserSystemVersion(Map.of("User-Agent", EDGE,
                "Sec-CH-UA-Platform", "\"macOS\"", "Sec-CH-UA-Platform-Version", "\"13.1.0\"")).getSystem());
        assertEquals("Other/13.1.0", new BrowserSystemVersion(Map.of("User-Agent", EDGE,
                "Sec-CH-UA-Platform-Version", "13.1.0")).getSystem());
    }

    @Test
    void xmlAppenderEscapesValuesAndNames() throws Exception {
        StringBuilder out = new StringBuilder();
        // Insertion order fixes class before on_click: the quote is escaped, the space in the name
        // becomes an underscore and the null value gives an empty attribute.
        Map<Object, Object> attrs = new LinkedHashMap<>();
        attrs.put(HtA.class_, "a\"b");
        attrs.put("on click", null);
        new XmlAppender(out).appendDocType("html").open(HtE.div.name(), attrs)
                .append(HtE.p.name(), "x < y & 'z'").append(HtE.br.name()).closeAll();
        assertEquals("<!DOCTYPE html ><div class=\"a&quot;b\" on_click=\"\"><p>x &lt; y &amp; &apos;z&apos;</p><br/></div>",
                out.toString());

        StringBuilder wrapped = new StringBuilder();
        // True adds line breaks and one space of indent per open level.
        XmlAppender xa = new XmlAppender(wrapped, true).open("ul").open("li");
        assertThrows(IllegalStateException.class, () -> xa.requireIndent(1));
        xa.closeAll();
        assertEquals("<ul>\n <li>\n </li>\n</ul>", wrapped.toString());
        // Once closeAll has emptied the open elements, a further close must fail.
        assertThrows(IndexOutOfBoundsException.class, xa::close);
        assertEquals("", XmlUtil.encodeValue(null));
    }
}
