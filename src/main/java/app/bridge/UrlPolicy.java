/*
 * Decides how the app treats a URL. isAllowedUrl accepts only https URLs with no user info, port
 * 443 or no port, and a host in the allowed set for Environment.HOSTS; when the text will not
 * parse as a URI it falls back to HOST_PATTERN. classifyUrl builds on it to choose IN_APP,
 * EXTERNAL or BLOCK. findSourceUrl maps an allowed URL's host to the origin of the matching
 * Environment.
 */
package app.bridge;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import app.update.ShellUtils;
import env.Location;
import kotlin.jvm.internal.Intrinsics;

public abstract class UrlPolicy {
    /**
     * URLs that are not allowed in the app but use one of these schemes are classed EXTERNAL; any
     * other scheme is blocked.
     */
    public static final LinkedHashSet ALLOWED_SCHEMES;
    public static final kotlin.text.Regex HOST_PATTERN;

    static {
        String[] schemes = {"http", "https", "mailto"};
        LinkedHashSet schemeSet = new LinkedHashSet(ShellUtils.tableCapacity(3));
        for (int i = 0; i < 3; i++) {
            schemeSet.add(schemes[i]);
        }
        ALLOWED_SCHEMES = schemeSet;
        Pattern pattern = Pattern.compile("^https://([a-z0-9.-]+)(?::443)?(?:[/?#]|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        // Group 1 captures the host, which must be followed by :443, a slash, a question mark, a
        // hash or the end. A URL with user info or a different port therefore does not match.
        HOST_PATTERN = new kotlin.text.Regex(pattern);
    }

    public static UrlTarget classifyUrl(String str) {
        // A URL allowed in the app is classed IN_APP before any scheme check.
        if (isAllowedUrl(str)) {
            return UrlTarget.IN_APP;
        }
        String lowerScheme = "";
        if (str != null) {
            String scheme = kotlin.text.StringsKt.substringBefore(str, ':', "");
            lowerScheme = scheme.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
        }
        // Otherwise the lowercased string computed from the URL is looked up in ALLOWED_SCHEMES. A
        // null URL never matches and is classed BLOCK.
        return ALLOWED_SCHEMES.contains(lowerScheme) ? UrlTarget.EXTERNAL : UrlTarget.BLOCK;
    }

    public static boolean isAllowedUrl(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(str);
        } catch (Exception unused) {
            // not a valid URI: fall back to matching the host with the pattern
            kotlin.text.MatchResult match = HOST_PATTERN.find(str, 0);
            if (match == null) {
                return false;
            }
            String matchedHost = match.getGroupValues().get(1);
            if (matchedHost == null) {
                return false;
            }
            // Host case is ignored because the host is lowercased before the lookup.
            String lowerCase2 = matchedHost.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
            return Location.allowedHosts(Environment.HOSTS).contains(lowerCase2);
        }
        // Only https passes, and any user-info part rejects the URL outright.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) {
            return false;
        }
        if (uri.getPort() != -1 && uri.getPort() != 443) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String lowerCase = host.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return Location.allowedHosts(Environment.HOSTS).contains(lowerCase);
    }

    public static String findSourceUrl(String str) {
        if (!isAllowedUrl(str)) {
            return null;
        }
        // Cannot be null here, because isAllowedUrl returned true.
        Intrinsics.checkNotNull(str);
        // The host is taken with HOST_PATTERN rather than URI, so an allowed URL the pattern does
        // not match yields null.
        kotlin.text.MatchResult match = HOST_PATTERN.find(str, 0);
        if (match != null) {
            String host = match.getGroupValues().get(1);
            if (host != null) {
                String lowerCase = host.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                Object found = null;
                java.util.Iterator it = kotlin.jvm.internal.ArrayIteratorKt.iterator(Environment.ALL);
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next = it.next();
                    // The first Environment in Environment.ALL whose host equals the lowercased
                    // host is used.
                    if (((Environment) next).host.equals(lowerCase)) {
                        found = next;
                        break;
                    }
                }
                Environment environment = (Environment) found;
                if (environment != null) {
                    return environment.origin;
                }
                return null;
            }
        }
        return null;
    }
}
