/*
 * A listener registered on a download when it starts (UpdateHelper.onDownloadStart).
 */
package concurrent;

public final class ListenerEntry {
}
