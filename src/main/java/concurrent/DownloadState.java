/*
 * One state of a download, as UpdateHelper subclasses move from state to state and bind a thread
 * to it.
 */
package concurrent;

public final class DownloadState {
}
