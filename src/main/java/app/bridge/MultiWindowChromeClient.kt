/*
 * Gives web pages their system-level UI through the hosting MainActivity, and keeps shared state
 * there: the pending file-chooser callback and the single popup view. Popups reuse this class with
 * multi-window turned off, so a popup cannot open windows of its own.
 */
package app.bridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import app.update.ShellUtils
import cc.peltezo.app.MainActivity
import cc.peltezo.app.R

/**
 * 页面侧的系统弹窗：拒绝地理位置和权限申请、转接文件选择、处理 window.open 多窗口。
 */
internal class MultiWindowChromeClient(
    private val ui: MainActivity,
    private val multiWindowEnabled: Boolean,
) : WebChromeClient() {

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // 上一次没回调的话，先把它结束掉
        ui.fileChooserCallback?.onReceiveValue(null)
        // Kept on the activity because the picker's result arrives later, after filePicker.launch
        // returns.
        ui.fileChooserCallback = callback
        val intent = params.createIntent()
        if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        return try {
            ui.filePicker.launch(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // Returning false tells WebView the callback will not be invoked, so the stored
            // reference is dropped as well.
            ui.fileChooserCallback = null
            ui.toast(ui.getString(R.string.error_file_picker))
            false
        }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback,
    ) {
        // The third argument is false, so the denial is not remembered and the page may ask again.
        callback.invoke(origin, false, false)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    /** 多窗口（window.open / target=_blank）：用一个临时 WebView 叠在页面上 */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Returning false means no window is created, both without a user gesture and inside a
        // popup.
        if (!multiWindowEnabled || !isUserGesture) return false
        // Only one popup exists at a time, so any earlier one is removed first.
        ui.popupView?.let { ui.removePopup(it) }

        val popup = ShellUtils.createWebView(ui, ui.themeBg).apply {
            webViewClient = MainWebViewClient(ui, true)
            webChromeClient = MultiWindowChromeClient(ui, multiWindowEnabled = false)
            setDownloadListener(DownloadStartListener(ui, this, 1))
            visibility = View.INVISIBLE
        }
        // 插到 root 的索引 1 处
        ui.rootLayout.addView(popup, 1, FrameLayout.LayoutParams(-1, -1))
        ui.popupView = popup

        // The new view goes back through the transport, and sendToTarget lets WebView load the new
        // window's content into it.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = popup
        resultMsg.sendToTarget()
        // Ten seconds later the popup is removed, even if the page never closes it.
        ui.mainHandler.postDelayed({ ui.removePopup(popup) }, 10_000)
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // 网站的脚本输出一律压住，不往 logcat 里填
        return true
    }

    override fun onCloseWindow(window: WebView) {
        ui.removePopup(window)
    }
}
