/*
 * Holds an image as a MIME type and base64 text, hashing both with the 31 multiplier.
 */
package app.bridge;

/** 图片数据:MIME 与 base64 内容。 */
public record Image(String mime, String base64) {

  @Override
  public int hashCode() {
    return mime.hashCode() * 31 + base64.hashCode();
  }

  @Override
  public String toString() {
    return "Image(mime=" + mime + ", b64=" + base64 + ")";
  }
}
