/*
 * Dialog button handler. Kind 0 clears the updater's checking flag. Any other kind sets
 * downloadCancelled, which DownloadTask reads to report an interrupted download as cancelled
 * rather than network.
 */
package app.bridge;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final UpdateInstaller updater;

    public CancelDialogListener(UpdateInstaller updateInstaller, int kind) {
        this.kind = kind;
        this.updater = updateInstaller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                this.updater.checking = false;
                break;
            default:
                this.updater.downloadCancelled = true;
                break;
        }
    }
}
