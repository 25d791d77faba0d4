/*
 * An immutable result of one update check. The four-argument constructor can clear `latest` and
 * `error` using a bit mask, and `hashCode` and `toString` cover all three components.
 */
package app.bridge;

/** 一次更新检查的结果。 */
public record CheckResult(String status, UpdateManifest latest, String error) {

  /** {@code defaultMask} 含 2 时 latest 取 null,含 4 时 error 取 null。 */
  public CheckResult(String status, UpdateManifest latest, String error, int defaultMask) {
    // Each bit is tested on its own. Mask 6 has both 2 and 4 set, so `latest` and `error` both
    // become null whatever was passed.
    this(status, (defaultMask & 2) != 0 ? null : latest, (defaultMask & 4) != 0 ? null : error);
  }

  @Override
  public int hashCode() {
    int result = status.hashCode() * 31;
    result = (result + (latest == null ? 0 : latest.hashCode())) * 31;
    return result + (error != null ? error.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "CheckResult(status=" + status + ", latest=" + latest + ", error=" + error + ")";
  }
}
