/*
 * Runs whenever the dialog closes, by button, back press or touching outside. It always clears
 * stagingCheckPending and replies "cancelled" only when no button already handled the dialog.
 */
package app.bridge;

import android.content.DialogInterface;

import cc.peltezo.app.MainActivity;

/**
 * Dialog dismiss listener — fires "cancelled" callback if dialog was dismissed without user action.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final kotlin.jvm.internal.Ref.BooleanRef handled;
    public final BridgeResponder responder;
    public final MainActivity activity;

    public DismissListener(kotlin.jvm.internal.Ref.BooleanRef handled, MainActivity mainActivity, BridgeResponder bridgeResponder) {
        this.activity = mainActivity;
        this.handled = handled;
        this.responder = bridgeResponder;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.stagingCheckPending = false;
        // The button listeners set element to true, so after a button click this listener sends
        // no reply.
        if (!this.handled.element) {
            this.responder.invoke("cancelled");
        }
    }
}
