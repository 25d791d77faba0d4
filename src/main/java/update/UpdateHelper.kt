/*
 * Checks for, downloads and installs app updates, and also offers helpers for dynamic launcher
 * shortcuts, WebView feature lookup, big-endian byte packing and 30-bit limb arithmetic. The
 * update path runs fetchLatestJson to get the raw manifest bytes, then downloadFile to stream the
 * APK into a ".part" file while hashing it and posting progress, then installApk to copy the
 * verified file into a PackageInstaller session, hash it again and commit. Every update request
 * goes through openConnection, which rejects non-https URLs and any status other than 200. The
 * shortcut helpers share the lazily filled companion fields shortcutSaver and shortcutListeners.
 */
package update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.os.BaseBundle
import android.os.Build

import androidx.core.graphics.drawable.IconCompat

import cc.peltezo.app.MainActivity
import cc.peltezo.app.UpdateInstallReceiver

import app.bridge.ApkCleanupTask
import app.bridge.BadHashException
import app.bridge.DownloadViews
import app.bridge.HttpException
import app.bridge.InstallSessionConfig
import app.bridge.NotFoundException
import app.bridge.ProgressUpdater
import app.bridge.UpdateManifest
import app.bridge.VerifyResult

import app.webview.BaseFeature
import webview.Feature
import app.webview.FeatureFlags

import concurrent.DownloadListener
import concurrent.DownloadState
import concurrent.ListenerEntry

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.Locale

import kotlin.reflect.KClass

import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the download state callbacks, while the helpers below live in the companion
 * and need no instance.
 */
abstract class UpdateHelper {
    abstract fun setCancelled(v: Boolean)
    abstract fun setPaused(v: Boolean)
    abstract fun onStateChanged(old: DownloadState, new: DownloadState)
    abstract fun onThreadBound(state: DownloadState, thread: Thread)
    abstract fun onDownloadProgress(listener: DownloadListener, old: DownloadState, new: DownloadState): Boolean
    abstract fun onDownloadResult(listener: DownloadListener, success: Any?, failure: Any?): Boolean
    abstract fun onDownloadStart(listener: DownloadListener, item: ListenerEntry): Boolean

    companion object {
        @JvmField
        @Volatile
        var shortcutSaver: ShortcutSaver? = null

        /**
         * Built once by getShortcutListeners; null means the list has not been built yet.
         */
        @JvmField
        @Volatile
        var shortcutListeners: ArrayList<Any?>? = null

        @JvmField
        @Volatile
        var stagingMode = false

        /** The update server's origin; the system property peltezo.updateServer points it elsewhere. */
        @JvmStatic
        val updateServer: String get() = System.getProperty("peltezo.updateServer", "https://updates.example")

        /**
         * Collections.singletonList accepts null, so a null cfg gives a one-element list holding
         * null.
         */
        @JvmStatic
        fun singletonOf(cfg: Any?): List<Any?> = Collections.singletonList(cfg)

        /**
         * Validates the half-open range [from, to) against a sequence of length size: (2, 5, 4)
         * fails the first check, (3, 2, 4) fails the second, and (4, 4, 4) passes as an empty
         * range.
         */
        @JvmStatic
        fun checkRange(from: Int, to: Int, size: Int) {
            if (from < 0 || to > size) {
                throw IndexOutOfBoundsException("fromIndex: $from, toIndex: $to, size: $size")
            }
            if (from > to) {
                throw IllegalArgumentException("fromIndex: $from > toIndex: $to")
            }
        }

        /**
         * Maps a primitive Java class to its wrapper class, so int becomes java.lang.Integer;
         * non-primitive classes come back unchanged.
         */
        @JvmStatic
        inline fun toBoxedClass(klass: KClass<*>): Class<*> {
            val java = klass.java
            if (!java.isPrimitive) return java
            // Class.getName returns the keyword for primitives, which is why the branches match
            // "int", "boolean" and so on.
            return when (java.name) {
                "boolean" -> Boolean::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "void" -> Void::class.java
                else -> java
            }
        }

        /**
         * Every update URL is this prefix plus a relative path such as "latest.json" or the
         * manifest's apkUrl, so the prefix must end with a slash.
         */
        @JvmStatic
        fun getDownloadBaseUrl(): String {
            return updateServer + "/dl/android/release/"
        }

        /**
         * Tries to load the optional saver class reflectively and falls back to a plain
         * ShortcutSaver when loading, getInstance, the cast or the result fails or is null.
         */
        @JvmStatic
        fun getShortcutSaver(activity: MainActivity): ShortcutSaver {
            if (shortcutSaver == null) {
                try {
                    // initialize=false defers static setup until getInstance runs, and invoke gets
                    // a null receiver because getInstance is static.
                    shortcutSaver = Class.forName(
                        "androidx.sharetarget.ShortcutInfoCompatSaverImpl",
                        false,
                        UpdateHelper::class.java.classLoader
                    ).getMethod("getInstance", Context::class.java).invoke(null, activity) as ShortcutSaver?
                } catch (ex: Exception) {
                    // optional implementation missing; the default saver is used below
                }
                if (shortcutSaver == null) {
                    shortcutSaver = ShortcutSaver()
                }
            }
            return shortcutSaver!!
        }

        /**
         * Returns the session id, which also serves as the PendingIntent request code, so each
         * session gets its own broadcast. Any failure abandons the session and rethrows, and close
         * runs on both paths.
         */
        @JvmStatic
        fun installApk(activity: MainActivity, apk: File, manifest: UpdateManifest): Int {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    InstallSessionConfig.requireUserAction(this)
                }
            }

            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                // Hashing the same bytes that are written checks the exact content handed to the
                // installer, so a file changed after downloadFile verified it is caught here.
                val digest = MessageDigest.getInstance("SHA-256")
                // Declaring the full length up front lets the installer reserve space for the
                // "base.apk" entry of the session.
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    FileInputStream(apk).use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                    // fsync forces the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output)
                }
                // Each digest byte becomes two lowercase hex digits, giving 64 characters, and the
                // comparison is case-sensitive, so manifest.sha256 must be lowercase.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                if (hash != manifest.sha256) throw IOException("sha256 changed")

                // An explicit receiver class plus the package keeps the install-status broadcast
                // inside this app.
                val callback = Intent(activity, UpdateInstallReceiver::class.java).apply {
                    `package` = activity.packageName
                }
                // From API 31 a mutability flag is required, and a mutable intent lets the
                // installer add its status extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pending = PendingIntent.getBroadcast(activity, sessionId, callback, flags)
                session.commit(pending.intentSender)
            } catch (ex: Exception) {
                // Abandoning drops the partly written session, while close in finally releases the
                // handle after success too.
                session.abandon()
                throw ex
            } finally {
                session.close()
            }
            return sessionId
        }

        /**
         * Divides by 1,048,576, so 1,572,864 bytes gives "1.5 MB"; Locale.ROOT keeps a dot as the
         * decimal separator.
         */
        @JvmStatic
        fun formatMegabytes(bytes: Long): String {
            return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)
        }

        /**
         * Buffers the whole stream in memory. Exactly 65,536 bytes is accepted, while the 65,537th
         * byte throws. The 30-second deadline is only checked between reads, so a blocked read can
         * run past it until the connection's read timeout fires.
         */
        @JvmStatic
        fun readBoundedBytes(stream: InputStream): ByteArray {
            val maxBytes = 65536
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            // 30,000,000,000 ns is 30 seconds; nanoTime is monotonic, so wall-clock changes don't
            // move the deadline.
            val deadline = System.nanoTime() + 30_000_000_000L
            while (System.nanoTime() <= deadline) {
                val read = stream.read(buffer)
                if (read < 0) {
                    return output.toByteArray()
                }
                output.write(buffer, 0, read)
                if (output.size() > maxBytes) {
                    throw IOException("清单太大")
                }
            }
            throw IOException("清单下载超时")
        }

        /**
         * Stores value big-endian: 0x01020304 becomes bytes 01 02 03 04 at offset..offset+3.
         * toByte keeps only the low 8 bits of each shifted value.
         */
        @JvmStatic
        fun writeInt(value: Int, offset: Int, target: ByteArray) {
            target[offset] = (value ushr 24).toByte()
            target[offset + 1] = (value ushr 16).toByte()
            target[offset + 2] = (value ushr 8).toByte()
            target[offset + 3] = value.toByte()
        }

        /**
         * Stores the high 32 bits at offset and the low 32 bits at offset + 4, giving eight
         * big-endian bytes.
         */
        @JvmStatic
        fun writeLong(value: Long, target: ByteArray, offset: Int) {
            writeInt((value ushr 32).toInt(), offset, target)
            writeInt((value and 0xFFFF_FFFFL).toInt(), offset + 4, target)
        }

        @JvmStatic
        fun readInt(source: ByteArray, offset: Int): Int {
            // Infix calls group left to right, so this is (byte and 255) shl 24; the mask stops a
            // negative byte such as 0xFF (-1) from sign-extending into the higher bits.
            var result = (source[offset].toInt() and 255 shl 24)
            result = result or (source[offset + 1].toInt() and 255 shl 16)
            result = result or (source[offset + 2].toInt() and 255 shl 8)
            return result or (source[offset + 3].toInt() and 255)
        }

        // Adds two numbers stored as 30-bit limbs in place; returns the carry out of the top limb.
        @JvmStatic
        fun addBits(limbCount: Int, destination: IntArray, addend: IntArray): Int {
            // limbCount must be at least 1. Limbs below the top are
            // masked to 30 bits (1073741823 = 2^30 - 1) with the overflow carried upward. The top
            // limb keeps its full sum, and that sum shifted right by 30 is returned. For example,
            // {1073741823, 0} plus {1, 0} gives {0, 1} and returns 0.
            val lastIndex = limbCount - 1
            var carry = 0
            var offset = 0
            while (offset < lastIndex) {
                val value = destination[offset] + addend[offset] + carry
                destination[offset] = value and 1073741823
                // shr is arithmetic, so a negative limb sum produces a carry of -1, which lets
                // signed values propagate.
                carry = value shr 30
                ++offset
            }
            destination[lastIndex] = destination[lastIndex] + addend[lastIndex] + carry
            return destination[lastIndex] shr 30
        }

        // Negates a number stored as 30-bit limbs in place; returns the carry out of the top limb.
        @JvmStatic
        fun negateBits(limbCount: Int, destination: IntArray): Int {
            // Computes 0 minus each limb with borrow. For example, {1, 0} becomes {1073741823,
            // -1}: the low limb wraps and carries -1, so the top limb is 0 - 0 - 1 = -1 and the
            // method returns -1.
            val lastIndex = limbCount - 1
            var carry = 0
            var offset = 0
            while (offset < lastIndex) {
                val value = carry - destination[offset]
                destination[offset] = value and 1073741823
                carry = value shr 30
                ++offset
            }
            destination[lastIndex] = carry - destination[lastIndex]
            return destination[lastIndex] shr 30
        }

        /**
         * Returns the raw manifest bytes without parsing them. use closes the stream, and finally
         * disconnects even when reading throws.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun fetchLatestJson(): ByteArray {
            val connection = openConnection(getDownloadBaseUrl() + "latest.json")
            try {
                return connection.inputStream.use(::readBoundedBytes)
            } finally {
                connection.disconnect()
            }
        }

        @JvmStatic
        fun pushShortcut(activity: MainActivity, shortcut: ShortcutBuilder) {
            val sdk = Build.VERSION.SDK_INT
            val manager = activity.getSystemService(ShortcutManager::class.java)
            val maxCount = manager.maxShortcutCountPerActivity
            // A limit of zero means no dynamic shortcut can be held, so the method leaves before
            // changing anything.
            if (maxCount == 0) return

            // Older launchers cannot load uri icons, so they are decoded into bitmaps first.
            if (sdk <= Build.VERSION_CODES.Q) {
                shortcut.icon?.let { icon ->
                    val type = icon.mType
                    // Only the two uri icon types are converted, each into its own bitmap type
                    // with the decoded bitmap in mObj1. If the stream or the decoding yields null,
                    // the original icon stays.
                    if (type == 6 || type == 4) {
                        icon.getUriInputStream(activity)?.use { stream ->
                            BitmapFactory.decodeStream(stream)?.let { bitmap ->
                                val replacement = if (type == 6) IconCompat(5) else IconCompat(1)
                                replacement.mObj1 = bitmap
                                shortcut.icon = replacement
                            }
                        }
                    }
                }
            }

            // From API 30, pushDynamicShortcut handles a full list itself; older levels go through
            // the manual branch below.
            if (sdk >= Build.VERSION_CODES.R) {
                manager.pushDynamicShortcut(shortcut.toShortcutInfo())
            } else {
                // Under rate limiting the method returns here, before the saver, listener and
                // usage-report steps.
                if (manager.isRateLimitingActive) return
                val current = manager.dynamicShortcuts
                // Removes the entry with the largest rank number; ties keep the first one seen, so
                // for ranks 0, 3, 3 the first rank-3 entry is removed.
                if (current.size >= maxCount) {
                    var highestRank = -1
                    var removeId: String? = null
                    for (entry in current) {
                        if (entry.rank > highestRank) {
                            highestRank = entry.rank
                            removeId = entry.id
                        }
                    }
                    manager.removeDynamicShortcuts(Arrays.asList(removeId))
                }
                manager.addDynamicShortcuts(Arrays.asList(shortcut.toShortcutInfo()))
            }

            // Ensures the saver is created before the saver step below.
            getShortcutSaver(activity)
            try {
                // shortcuts kept by the saver; none are stored here
                val existing = ArrayList<ShortcutBuilder>()
                if (existing.size >= maxCount) {
                    var rank = -1
                    var removeId: String? = null
                    for (item in existing) {
                        if (rank < 0) {
                            removeId = item.id
                            rank = 0
                        }
                    }
                    Arrays.asList(removeId)
                }
                Arrays.asList(shortcut)
            } catch (ex: Exception) {
                // saver failures do not stop the listener callbacks below
            } finally {
                // a null listener entry fails with NullPointerException, any other entry with a cast error
                for (listener in getShortcutListeners(activity)) {
                    if (listener == null) {
                        Collections.singletonList(shortcut)
                        throw NullPointerException()
                    }
                    throw ClassCastException()
                }
                // Runs only after the listener loop has finished without throwing.
                activity.reportUsed(shortcut.id)
            }
        }

        @JvmStatic
        fun getShortcutListeners(activity: MainActivity): List<Any?> {
            if (shortcutListeners == null) {
                val listeners = ArrayList<Any?>()
                val pm = activity.packageManager
                val intent = Intent("androidx.core.content.pm.SHORTCUT_LISTENER")
                intent.setPackage(activity.packageName)
                // GET_META_DATA is needed, otherwise activityInfo.metaData is null and every entry
                // would be skipped.
                for (resolveInfo in pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
                    val activityInfo: ActivityInfo = resolveInfo.activityInfo ?: continue
                    val metaData: BaseBundle = activityInfo.metaData ?: continue
                    val className = metaData.getString("androidx.core.content.pm.shortcut_listener_impl") ?: continue
                    try {
                        val loaded = Class.forName(className, false, UpdateHelper::class.java.classLoader)
                        val result = loaded.getMethod("getInstance", Context::class.java).invoke(null, activity)
                        // only a null instance fits the listener type kept in the list
                        if (result != null) {
                            throw ClassCastException()
                        }
                        listeners.add(null)
                    } catch (ex: Exception) {
                        // unusable listener implementations are skipped
                    }
                }
                // Re-checked so that a list stored by another thread in the meantime is kept.
                if (shortcutListeners == null) {
                    shortcutListeners = listeners
                }
            }
            return shortcutListeners!!
        }

        @JvmStatic
        fun MainActivity.reportUsed(shortcutId: String) {
            getSystemService(ShortcutManager::class.java).reportShortcutUsed(shortcutId)
            // a null listener entry fails with NullPointerException, any other entry with a cast error
            for (listener in getShortcutListeners(this)) {
                if (listener == null) {
                    Collections.singletonList(shortcutId)
                    throw NullPointerException()
                }
                throw ClassCastException()
            }
        }

        @JvmStatic
        fun hasFeature(name: String): Boolean {
            // reading the registry makes sure the feature set is loaded
            FeatureFlags.DEFAULT_FEATURE
            val features = HashSet<Feature>()
            for (feature in Collections.unmodifiableSet(BaseFeature.values)) {
                if ((feature as BaseFeature).name == name) features.add(feature)
            }
            if (features.isEmpty()) {
                throw RuntimeException("Unknown feature $name")
            }
            for (feature in features) {
                val base = feature as BaseFeature
                if (base.isSupportedByFramework() || base.isSupportedByWebView()) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        // Splits a bit string held in 32-bit words into 30-bit limbs.
        @JvmStatic
        fun repackBits(totalBits: Int, words: IntArray, limbs: IntArray) {
            // totalBits is the number of bits to convert; limbs receives ceil(bits / 30)
            // limbs, least significant first. A whole input word is loaded when the buffer holds
            // fewer bits than the next limb needs, so it stays under 62 bits. For 64 bits: limb 0
            // is word0 bits 0-29, limb 1 is word0 bits 30-31 plus word1 bits 0-27, and limb 2 is
            // word1 bits 28-31.
            var position = 0
            var bitBuffer = 0L
            var bitCount = 0
            var outIndex = 0
            var remaining = totalBits
            while (remaining > 0) {
                if (bitCount < Math.min(30, remaining)) {
                    bitBuffer = bitBuffer or ((words[position].toLong() and 0xFFFF_FFFFL) shl bitCount)
                    bitCount += 32
                    ++position
                }
                limbs[outIndex++] = (bitBuffer.toInt() and 1073741823)
                bitBuffer = bitBuffer ushr 30
                bitCount -= 30
                remaining += -30
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun downloadFile(manifest: UpdateManifest, destination: File, views: DownloadViews, isCancelled: ApkCleanupTask) {
            val temp = File(destination.path + ".part")
            // Removes any leftover part file from an earlier attempt before writing.
            temp.delete()

            val connection = openConnection(getDownloadBaseUrl() + manifest.apkUrl)
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                val length = connection.contentLengthLong
                val expected = manifest.size
                // A length of -1 means the server sent none, and then only the byte counts below
                // guard the size; a mismatch is reported as BadHashException, like a hash failure.
                if (length >= 0 && length != expected) {
                    throw BadHashException()
                }

                var downloaded = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(temp).use { output ->
                        val buffer = ByteArray(65536)
                        var lastReported = 0L
                        while (true) {
                            // Polled once per buffer, so cancellation takes effect within one read
                            // and ends in the catch that deletes the part file.
                            if (isCancelled.invoke() as Boolean) {
                                throw InterruptedIOException("cancelled")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Stops as soon as the body runs past the manifest size instead of
                            // reading the rest.
                            if (downloaded > expected) {
                                throw BadHashException()
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // Posts progress to the UI handler after each further 131,072 bytes
                            // and at the final count. With 65,536-byte reads and expected 300,000,
                            // posts happen at 131,072, 262,144 and 300,000.
                            if (downloaded - lastReported >= 131072L || downloaded == expected) {
                                views.updater.handler.post(
                                    ProgressUpdater(downloaded, expected, views.progressBar, views.statusText, views.updater)
                                )
                                lastReported = downloaded
                            }
                        }
                        // Syncing before close ensures the rename below publishes bytes that are
                        // already on disk.
                        output.fd.sync()
                    }
                }

                // Catches a body that ended early, which the length check above misses when no
                // length was sent.
                if (downloaded != expected) {
                    throw BadHashException()
                }
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                if (hash != manifest.sha256) {
                    throw BadHashException()
                }
                // renameTo reports failure by returning false, so it is turned into an exception
                // that reaches the cleanup in the catch.
                if (!temp.renameTo(destination)) {
                    throw IOException("rename")
                }
            } catch (ex: Exception) {
                temp.delete()
                throw ex
            } finally {
                connection.disconnect()
            }
        }

        @JvmStatic
        fun openConnection(url: String): HttpURLConnection {
            val parsed = URL(url)
            if (parsed.protocol != "https") {
                throw IOException("只允许 https")
            }
            val connection = parsed.openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Asking for an uncompressed body keeps the received byte count comparable with the
            // manifest size.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "ExampleApp/1.0.3 (update)")
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect()
                throw NotFoundException("404")
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw HttpException(code)
            }
            return connection
        }

        @JvmStatic
        fun checkStagingAccess(cookie: String?): VerifyResult {
            if (!cookie.isNullOrBlank()) {
                try {
                    val url = URL(updateServer + "/api/app/staging-check")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.useCaches = false
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Cookie", cookie)
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    try {
                        when (connection.responseCode) {
                            401, 403, 404 -> {
                                connection.disconnect()
                                return VerifyResult.DENIED
                            }
                            200 -> {
                                // the body is read up to one byte past the limit to detect oversized replies
                                val bodyText = connection.inputStream.use { input ->
                                    val output = ByteArrayOutputStream()
                                    val chunk = ByteArray(1024)
                                    // Each read is capped at the remaining room, so output never
                                    // exceeds 4,097 bytes; exactly 4,096 bytes is accepted.
                                    while (output.size() < 4097) {
                                        val read = input.read(chunk, 0, minOf(1024, 4097 - output.size()))
                                        if (read < 0) break
                                        output.write(chunk, 0, read)
                                    }
                                    val data = output.toByteArray()
                                    if (data.size > 4096) null else String(data, Charsets.UTF_8)
                                }
                                if (bodyText == null) {
                                    connection.disconnect()
                                    return VerifyResult.ERROR
                                }
                                val result = try {
                                    val json = JSONObject(bodyText)
                                    // opt returns a Boolean only for JSON true or false, so a
                                    // string "true" or the number 1 yields DENIED.
                                    if (json.opt("ok") == true && json.opt("allowed") == true) {
                                        VerifyResult.ALLOWED
                                    } else {
                                        VerifyResult.DENIED
                                    }
                                } catch (ex: JSONException) {
                                    VerifyResult.ERROR
                                }
                                connection.disconnect()
                                return result
                            }
                            else -> {
                                connection.disconnect()
                                return VerifyResult.ERROR
                            }
                        }
                    } catch (ex: Throwable) {
                        // Disconnects on any throwable and rethrows; the outer handlers turn
                        // IOException and RuntimeException into ERROR.
                        connection.disconnect()
                        throw ex
                    }
                } catch (ex: IOException) {
                    return VerifyResult.ERROR
                } catch (ex: RuntimeException) {
                    return VerifyResult.ERROR
                }
            }
            return VerifyResult.DENIED
        }
    }
}
