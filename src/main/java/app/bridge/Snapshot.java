/*
 * An immutable snapshot whose three components may each be null. `hashCode` folds null components
 * in as 0, giving the same result each time for equal values.
 */
package app.bridge;

import android.net.Uri;

/** 内容快照:文本、图片 URI 及其 MIME,均可为 null。 */
public record Snapshot(String text, Uri imageUri, String imageMime) {

  @Override
  public int hashCode() {
    // A null `text` contributes 0 before the multiply by 31.
    int result = (text == null ? 0 : text.hashCode()) * 31;
    result = (result + (imageUri == null ? 0 : imageUri.hashCode())) * 31;
    return result + (imageMime != null ? imageMime.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "Snapshot(text=" + text + ", imageUri=" + imageUri + ", imageMime=" + imageMime + ")";
  }
}
