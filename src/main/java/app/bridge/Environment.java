/*
 * The web environments the shell can show: PROD, the production site, and TEST, the staging site
 * that only an admin check unlocks. The host names live here and nowhere else; every URL, origin
 * and host set the app checks against is derived from them.
 */
package app.bridge;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import env.Location;

/** 外壳可加载的站点环境。 */
public enum Environment {
    PROD("prod", "Production", "app.peltezo.example"),
    TEST("test", "Staging", "test.peltezo.example");

    /** Every environment, in declaration order; UrlPolicy maps a host back to one of these. */
    public static final Environment[] ALL = values();
    /**
     * The environments a user may pick or be restored to by key. TEST is left out: it is reached
     * only through the admin staging flag, never by its saved key alone.
     */
    public static final List<Environment> envs = Collections.singletonList(PROD);
    /** Lowercase origins of all environments, for the bridge's message and script rules. */
    public static final Set<String> origins;
    /** The hosts that URLs may load from, in every environment. */
    public static final Location HOSTS;

    static {
        Set<String> originSet = new LinkedHashSet<>();
        Set<String> hostSet = new LinkedHashSet<>();
        for (Environment env : ALL) {
            originSet.add(env.origin);
            hostSet.add(env.host);
        }
        origins = Collections.unmodifiableSet(originSet);
        HOSTS = new Location(Collections.unmodifiableSet(hostSet));
    }

    /** Saved in the "env" preference. */
    public final String key;
    /** 显示给用户的名称。 */
    public final String label;
    public final String host;
    /** https://host, with no port and no trailing slash. */
    public final String origin;

    Environment(String key, String label, String host) {
        this.key = key;
        this.label = label;
        this.host = host;
        this.origin = "https://" + host;
    }

    /** 首页地址。 */
    public String startUrl() {
        return origin + "/";
    }

    /** Short text naming the site, shown beside the label. */
    public String describe() {
        return host;
    }

    /** The selectable environment saved under key, or null. */
    public static Environment findEnvironment(String key) {
        for (Environment env : envs) {
            if (env.key.equals(key)) return env;
        }
        return null;
    }
}
