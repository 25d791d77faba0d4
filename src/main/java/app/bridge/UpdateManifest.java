/*
 * Immutable description of one available update release, with value equality over all ten fields
 * and regular-expression patterns for checking its text fields. equals and hashCode cover the same
 * fields in the same order, so equal manifests have equal hashes.
 */
package app.bridge;

import java.time.Instant;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class UpdateManifest {
    /**
     * Two or more dot-separated lowercase segments, each starting with a letter: a.b1 matches, but
     * ab and A.b do not.
     */
    public static final Regex PACKAGE_NAME_PATTERN = new Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$");
    /**
     * One to 32 characters that start with a letter or digit, followed by letters, digits, dots,
     * plus or minus: 1.0.3 matches, but .1 does not.
     */
    public static final Regex VERSION_NAME_PATTERN = new Regex("^[0-9A-Za-z][0-9A-Za-z.+-]{0,31}$");
    /**
     * Exactly 64 lowercase hex digits, the length of a SHA-256 digest written in hex;
     * SHA512_PATTERN likewise needs 128.
     */
    public static final Regex SHA256_PATTERN = new Regex("^[0-9a-f]{64}$");
    public static final Regex SHA512_PATTERN = new Regex("^[0-9a-f]{128}$");

    public final String packageName;

    public final String channel;

    public final String versionName;
    public final long versionCode;
    public final long minVersionCode;

    public final String apkUrl;

    public final String sha256;
    public final long size;

    public final String notes;

    public final Instant expires;
    public UpdateManifest(String packageName, String channel, String versionName, long versionCode, long minVersionCode, String apkUrl, String sha256, long size, String notes, Instant expires) {
        // Only expires is checked for null here.
        Intrinsics.checkNotNullParameter(expires, "expires");
        this.packageName = packageName;
        this.channel = channel;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minVersionCode = minVersionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
        this.expires = expires;
    }
@Override
public final boolean equals(Object other) {
    if (this == other) return true;
            if (!(other instanceof UpdateManifest)) return false;
            UpdateManifest u = (UpdateManifest) other;
            if (!Intrinsics.areEqual(packageName, u.packageName)) return false;
            if (!Intrinsics.areEqual(channel, u.channel)) return false;
            if (!Intrinsics.areEqual(versionName, u.versionName)) return false;
            if (versionCode != u.versionCode) return false;
            if (minVersionCode != u.minVersionCode) return false;
            if (!Intrinsics.areEqual(apkUrl, u.apkUrl)) return false;
            if (!Intrinsics.areEqual(sha256, u.sha256)) return false;
            if (size != u.size) return false;
            if (!Intrinsics.areEqual(notes, u.notes)) return false;
            if (!Intrinsics.areEqual(expires, u.expires)) return false;
            return true;
    }

    @Override
    public final int hashCode() {
        // Objects.hashCode gives 0 for a null string field, as equals accepts nulls.
        int value = Objects.hashCode(packageName);
        // A standard 31-multiplier fold: each step is value * 31 plus the next field's hash, and
        // int overflow wraps silently.
        value = (value * 31 + Objects.hashCode(channel)) * 31 + Objects.hashCode(versionName);
            value = value * 31 + Long.hashCode(versionCode);
            value = value * 31 + Long.hashCode(minVersionCode);
            value = (value * 31 + Objects.hashCode(apkUrl)) * 31 + Objects.hashCode(sha256);
            value = value * 31 + Long.hashCode(size);
            value = (value * 31 + Objects.hashCode(notes)) * 31 + expires.hashCode();
            return value;
    }

    @Override
    public final String toString() {
        // The apkUrl field is printed under the label apk.
        return "UpdateManifest(packageName=" + packageName + ", channel=" + channel +
                ", versionName=" + versionName + ", versionCode=" + versionCode +
                ", minVersionCode=" + minVersionCode + ", apk=" + apkUrl + ", sha256=" +
                sha256 + ", size=" + size + ", notes=" + notes + ", expires=" + expires + ")";
    }
}
