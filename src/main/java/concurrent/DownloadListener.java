/*
 * A download whose listeners and state UpdateHelper subclasses update.
 */
package concurrent;

public final class DownloadListener {
}
