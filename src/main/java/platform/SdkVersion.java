/*
 * The Android SDK level, read once through reflection so that code running outside Android
 * (where android.os.Build is missing) sees null instead of failing.
 */
package platform;

public abstract class SdkVersion {

    /** Build.VERSION.SDK_INT, or null when it cannot be read. */
    public static final Integer version = read();

    private static Integer read() {
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            return value instanceof Integer ? (Integer) value : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
