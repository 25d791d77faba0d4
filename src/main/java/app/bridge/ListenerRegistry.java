/*
 * Pairs the activity with a listener list and a replaceable callback.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe listener list owned by the activity.
 */
public final class ListenerRegistry extends androidx.activity.OnBackPressedCallback {
    /**
     * Copy-on-write gives each iteration a snapshot, so adding or removing listeners while
     * iterating does not throw.
     */
    public final CopyOnWriteArrayList listeners;
    public final MainActivity activity;
    public kotlin.jvm.internal.FunctionReferenceImpl callback;

    public ListenerRegistry(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
        this.listeners = new CopyOnWriteArrayList();
    }

    /** Back goes back in the showing WebView, then closes the popup, then leaves. */
    @Override
    public final void handleOnBackPressed() {
        android.webkit.WebView popup = activity.popupView;
        android.webkit.WebView view = popup != null ? popup : activity.webView;
        if (view.canGoBack()) {
            view.goBack();
        } else if (popup != null) {
            activity.removePopup(popup);
        } else {
            activity.finish();
        }
    }
}
