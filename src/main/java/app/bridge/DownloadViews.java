/*
 * Groups the updater with a progress bar and a status text, so DownloadTask can pass them to
 * UpdateHelper.downloadFile as one object.
 */
package app.bridge;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadViews {
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final UpdateInstaller updater;

    public DownloadViews(UpdateInstaller updateInstaller, ProgressBar progressBar, TextView textView) {
        this.updater = updateInstaller;
        this.progressBar = progressBar;
        this.statusText = textView;
    }
}
