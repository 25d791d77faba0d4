/*
 * The set of host names the app's own web sites live on, held by Environment.HOSTS.
 */
package env;

import java.util.Set;

/** 允许加载的站点 host 集合。 */
public final class Location {
    public final Set<String> hosts;

    public Location(Set<String> hosts) {
        this.hosts = hosts;
    }

    /** Lowercase host names; a URL is allowed only when its host is one of them. */
    public static Set<String> allowedHosts(Location location) {
        return location.hosts;
    }
}
