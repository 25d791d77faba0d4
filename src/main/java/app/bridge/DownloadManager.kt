/*
 * Saves bytes from the page into a file the user creates with the system document picker, one task
 * at a time. The pendingTask slot links saveData, the picker result and onTaskFinished, which
 * frees the slot and reports to the caller. downloadTo streams a URL into any OutputStream and
 * follows redirects itself.
 */
package app.bridge

import app.contracts.ActivityContract
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import cc.peltezo.app.MainActivity
import cc.peltezo.app.R

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 把网页交来的数据或下载内容保存到用户用系统文件选择器创建的文件里。
 */
internal class DownloadManager(
    @JvmField val activity: MainActivity,
    @JvmField val host: MessageCallback,
) {
    @JvmField val executor = Executors.newSingleThreadExecutor()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Registered at construction because the Activity Result API requires registration before the
     * activity starts. ResultHandler kind 0 writes the task to the chosen document, or ends it
     * unsaved with no reason when no document was chosen.
     */
    private val documentLauncher =
        activity.registerForActivityResult(ActivityContract(1), ResultHandler(0, this))
    @JvmField var pendingTask: ContentItem? = null

    fun saveData(name: String, mime: String, data: ByteArray, callback: (Boolean) -> Unit) {
        // A second request does not replace the pending task; it is rejected and answered with
        // false at once.
        if (pendingTask != null) {
            host.invoke(activity.getString(R.string.error_save_busy))
            return callback(false)
        }
        val filename = FileUtils.sanitizeFileName(name)
        pendingTask = ByteContent(filename, data, callback)
        requestSaveFile(filename, FileUtils.normalizeMimeType(mime))
    }

    fun requestSaveFile(name: String, mime: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, name)
        try {
            documentLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            // The picker could not be shown, so the task ends here with a reason the user sees.
            onTaskFinished(pendingTask, saved = false, reason = activity.getString(R.string.error_file_picker))
        }
    }

    /** 结束当前任务：提示结果，并把是否保存成功回调给数据任务 */
    fun onTaskFinished(task: ContentItem?, saved: Boolean, reason: String?) {
        // Cleared before the null check, so the slot is freed in every case.
        pendingTask = null
        if (task == null) return
        // A cancelled pick has saved false and no reason: no message is shown, but the callback
        // still receives false.
        when {
            saved -> host.invoke(activity.getString(R.string.file_saved, task.name))
            reason != null -> host.invoke(activity.getString(R.string.download_failed, reason))
        }
        (task as? ByteContent)?.onSaved?.invoke(saved)
    }

    companion object {
        /** 把给定地址的内容边下边写进 sink；手动跟随跳转，最多发 6 次请求，每一跳都先检查是否在本站 */
        @JvmStatic
        fun downloadTo(url: String, cookie: String?, userAgent: String, sink: OutputStream) {
            var target = url
            var cookieHeader = cookie
            var hops = 0
            while (true) {
                if (!UrlPolicy.isAllowedUrl(target)) throw IOException("下载地址不在本站")
                val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false // 手动跟跳转
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    setRequestProperty("User-Agent", userAgent)
                    // 跳转之后改用 CookieManager 里该地址的 cookie
                    if (hops > 0) cookieHeader = CookieManager.getInstance().getCookie(target)
                    if (!cookieHeader.isNullOrEmpty()) setRequestProperty("Cookie", cookieHeader)
                }
                try {
                    val code = conn.responseCode
                    if (code in 300..399) {
                        val location = conn.getHeaderField("Location") ?: throw IOException("HTTP $code")
                        target = URL(URL(target), location).toString()
                        if (++hops > 5) throw IOException("跳转次数过多")
                        continue
                    }
                    if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
                    // Only a 200 response is written; the body is copied in 64 KiB chunks, and
                    // sink is left open for the caller.
                    conn.inputStream.use { it.copyTo(sink, 65536) }
                    return
                } finally {
                    // Runs on redirects and on errors too, so each hop's connection is released
                    // before the next one opens.
                    conn.disconnect()
                }
            }
        }
    }
}
