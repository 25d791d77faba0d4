/*
 * Passes each download the WebView reports to MainActivity.handleDownload, along with the WebView
 * the listener was built for.
 */
package app.bridge;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import cc.peltezo.app.MainActivity;

/**
 * Download handler that passes WebView download requests to the activity.
 */
public final class DownloadStartListener implements android.webkit.DownloadListener {
    public final MainActivity activity;
    /**
     * Action code chosen by the creator. It only selects a switch branch in onDownloadStart.
     */
    public final int action;
    public final WebView webView;

    public DownloadStartListener(MainActivity mainActivity, WebView webView, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.webView = webView;
    }

    /**
     * The content length argument is never forwarded. Every action code, zero or any other, makes
     * the same handleDownload call with the URL, user agent, disposition and MIME type.
     */
    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long j) {
        switch (this.action) {
            case 0:
                MainActivity out = this.activity;
                out.handleDownload(this.webView, url, userAgent, contentDisposition, mimeType);
                return;
            default:
                MainActivity mainActivity = this.activity;
                mainActivity.handleDownload(this.webView, url, userAgent, contentDisposition, mimeType);
                return;
        }
    }
}
