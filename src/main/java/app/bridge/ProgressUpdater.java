/*
 * Runnable that shows download progress on the bar and in the status text, from the bytes done and
 * the total.
 */
package app.bridge;

import android.widget.ProgressBar;
import android.widget.TextView;

import cc.peltezo.app.R;

import java.util.Locale;

public final class ProgressUpdater implements Runnable {
    public final long bytesDone;
    public final long bytesTotal;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final UpdateInstaller updater;

    public ProgressUpdater(long bytesDone, long bytesTotal, ProgressBar progressBar, TextView textView, UpdateInstaller updateInstaller) {
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.progressBar = progressBar;
        this.statusText = textView;
        this.updater = updateInstaller;
    }

    @Override
    public final void run() {
        // bytesTotal must be positive, since a zero total throws ArithmeticException. For 5242880
        // of 20971520 bytes the text shows 25 percent and the bar gets 250.
        int i = (int) ((this.bytesDone * 100) / this.bytesTotal);
        int i2 = (int) ((this.bytesDone * 1000) / this.bytesTotal);
        this.progressBar.setProgress(i2);
        UpdateInstaller updateInstaller = this.updater;
        TextView textView = this.statusText;
        // Sizes are divided by 1048576 and printed with one decimal under Locale.ROOT, so the
        // example reads 5.0 MB and 20.0 MB with a dot.
        String string = updateInstaller.activity.getString(R.string.update_progress, String.format(Locale.ROOT, "%.1f MB", Double.valueOf(this.bytesDone / 1048576.0d)), String.format(Locale.ROOT, "%.1f MB", Double.valueOf(this.bytesTotal / 1048576.0d)), Integer.valueOf(i));
        textView.setText(string);
    }
}
