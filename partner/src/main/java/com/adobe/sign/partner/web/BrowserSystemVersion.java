package com.adobe.sign.partner.web;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User agent/browser information.
 * 
 * <pre>
 *     import com.adobe.sign.partner.web.BrowserSystemVersion;
 *     
 *     BrowserSystemVersion bsv = new BrowserSystemVersion(request.headers());
 *
 *     // Example output: Chrome/95.0.4638.54;Windows/10.0.19044
 *     // Example output: Other/0;Other/0
 *     String userBrowserSystemVersion = bsv.toString();
 *
 *     // Example output: Chrome
 *     // Example output: Other
 *     String browserName = bsv.getBrowserName();
 *
 *     // Example output: 95.0.4638.54
 *     // Example output: 0
 *     String browserVersion = bsv.getBrowserVersion();
 *
 *     // Example output: Windows
 *     // Example output: Other
 *     String systemName = bsv.getSystemName();
 *
 *     // Example output: 10.0.19044
 *     // Example output: 0
 *     String systemVersion = bsv.getSystemVersion();
 * </pre>
 */

public class BrowserSystemVersion {
    /**
     * Header names are in canonical case. getHeader also tries the lowercase form.
     */
    static final String USER_AGENT = "User-Agent";
    static final String SEC_CH_UA = "Sec-CH-UA";
    static final String SEC_CH_UA_MOBILE = "Sec-CH-UA-Mobile";
    static final String SEC_CH_UA_PLATFORM = "Sec-CH-UA-Platform";
    static final String SEC_CH_UA_PLATFORM_VERSION = "Sec-CH-UA-Platform-Version";

    static final String OTHER = "Other";

    // Browser User Agent Patterns, checked in order
    static final Object[][] BROWSERS = {
        new Pattern[] {// browser pattern
            Pattern.compile(" Edg/([\\d._]+)"),         // Chrome based browsers
            Pattern.compile(" Edge/([\\d._]+)"),
            Pattern.compile(" OPR/([\\d._]+)"),
            Pattern.compile("^Opera/([\\d._]+)"),       // Legacy Opera, anchored at start
            Pattern.compile(" Version/([\\d._]+).{0,127} Safari/"),  // at most 127 characters between Version and Safari
            Pattern.compile(" Chrome/([\\d._]+)"),
            Pattern.compile(" Chromium/([\\d._]+)"),
            Pattern.compile(" Firefox/([\\d._]+)"),
            Pattern.compile(" MSIE ([\\d._]*)"),        // Internet Explorer
            Pattern.compile(" Trident/[\\d._]+; rv:([\\d._]+)")
        },
        new String[] {// browser names
            "Edg", "Edge",
            "Opera", "Opera",
            "Safari",
            "Chrome", "Chromium",
            "Firefox",
            "MSIE", "MSIE"
        },
    };

    // System User Agent Patterns, checked in order
    static final Object[][] SYSTEMS = {
        new Pattern[] {
            Pattern.compile(" Android ([\\d._]*)"),         // Android
            Pattern.compile("\\(iPhone;.* iPhone OS ([\\d._]*)"), // iOS
            Pattern.compile("\\(iPad;.* CPU OS ([\\d._]*)"),
            Pattern.compile(" Mac OS X[ ;]([\\d._]*)"),     // Apple MacOS X
            Pattern.compile("\\(Windows NT ([\\d._]*)"),    // Windows OS
            Pattern.compile(" Linux ([\\d._]*)")            // Linux (xor Android)
        },
        new String[] {// system names
            "Android",
            "iOS", "iOS",
            "OSX",
            "Windows",
            "Linux"
        }
    };

    // Maps Sec-CH-UA-Platform client hint values to system names
    static final Map<String, String> SYSTEM_HINTS = Map.of(
        "Android", "Android",
        "Chrome OS", "ChromeOS",
        "Chromium OS", "ChromiumOS",
        "iOS", "iOS",
        "Linux", "Linux",
        "macOS", "OSX",
        "Windows", "Windows",
        "Unknown", OTHER);

    /**
     * Both arrays hold {name, version}. The header constructor overwrites systemAry in place.
     */
    final private String[] browserAry;
    final private String[] systemAry;

    /**
     * Patterns and names are parallel arrays, and the first match wins. Order matters: Edge user
     * agents also carry Chrome and Safari tokens, and Android ones carry "Linux", so the more
     * specific patterns must come first.
     */
    protected static String[] match(final String userAgent, final Pattern[] patterns, final String[] names) {
        for (int i = 0; i < patterns.length; i++) {
            Matcher match = patterns[i].matcher(userAgent);
            if (!match.find())
                continue;
            String val = match.group(1);
            // The check is true only for a non-empty capture. An empty capture, possible with '*',
            // becomes "0", and underscores become dots, so "14_4" gives "14.4".
            return new String[] {names[i], "".compareTo(val) < 0 ? val.replace('_', '.') : "0"};
        }
        // No match gives Other/0.
        return new String[] {OTHER, "0"};
    }

    /**
     * Get Incoming Request Header value regardless of upper casing
     * 
     * @param headers HttpServletRequestHeaders or httpServletResponseHeaders
     * @param name    name of the header to lookup
     * @return value of the header
     */
    protected static Object getHeader(final Map<String, ?> headers, String name) {
        // Tries the exact name, then the lowercase name. Keys in any other casing are not found.
        Object result = headers.get(name);
        if (result == null && name != null)
            result = headers.get(name.toLowerCase());
        return result;
    }

    /**
     * Browser Version and System Version Constructors
     * 
     * @param userAgent User Agent Header Value of an HTTP Request
     */
    public BrowserSystemVersion(String userAgent) {
        // The header constructor passes "" for a missing User-Agent, which yields Other/0 for both
        // browser and system.
        browserAry = match(userAgent, (Pattern[]) BROWSERS[0], (String[]) BROWSERS[1]);
        systemAry = match(userAgent, (Pattern[]) SYSTEMS[0], (String[]) SYSTEMS[1]);
    }

    /**
     * Parse User Agent and NEW Sec-CH-UA* Headers
     *
     * @param headers Map of HTTP request headers and values
     */
    public BrowserSystemVersion(Map<String, ?> headers) {
        this(Objects.toString(getHeader(headers, USER_AGENT), ""));

        // Client hints come as quoted strings, such as "Windows"; the quotes are dropped.
        final String clientHintPlatform = Objects.toString(getHeader(headers, SEC_CH_UA_PLATFORM), "").replace("\"", "");
        final String clientHintPlatformVersion = Objects.toString(getHeader(headers, SEC_CH_UA_PLATFORM_VERSION), "").replace("\"", "");
        // Client hints replace only the system, and only when a non-empty platform version is
        // present. A platform hint alone is ignored.
        if (clientHintPlatformVersion != null && clientHintPlatformVersion.length() != 0) {
            // A missing or unmapped platform hint becomes Other.
            systemAry[0] = SYSTEM_HINTS.get(clientHintPlatform);
            if (systemAry[0] == null)
                systemAry[0] = OTHER;
            // The hint version is stored as received, with no underscore replacement.
            systemAry[1] = clientHintPlatformVersion;
        }
    }

    /**
     * Get Browser Name
     * 
     * @return Browser name
     */
    public String getBrowserName() {
        return browserAry[0];
    }

    /**
     * Get Browser Version
     * 
     * @return Browser version
     */
    public String getBrowserVersion() {
        return browserAry[1];
    }

    /**
     * Get System Name
     * 
     * @return System name
     */
    public String getSystemName() {
        return systemAry[0];
    }

    /**
     * Get Operating System Version
     * 
     * @return Version of the Operating System
     */
    public String getSystemVersion() {
        return systemAry[1];
    }

    /**
     * Get Browser Name and Version as String separated by a forward slash
     * 
     * @return Name and Version of browser separated by a forward slash, ie:
     *         browser/version
     */
    public String getBrowser() {
        return browserAry[0] + '/' + browserAry[1];
    }

    /**
     * Get System Operating System and Version as String separated by a forward
     * slash
     * 
     * @return Name and Version of Operating System separated by a forward slash, ie:
     *         system/version
     */
    public String getSystem() {
        return systemAry[0] + '/' + systemAry[1];
    }

    /**
     * Get Unified representation Browser and server system information
     * 
     * @return Name and version of browser and server system information separated
     *         by a semicolon
     */
    @Override
    public String toString() {
        return getBrowser() + ';' + getSystem();
    }
}
