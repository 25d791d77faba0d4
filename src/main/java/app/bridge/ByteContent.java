/*
 * A content item backed by an in-memory byte array, saved by writing the array directly.
 */
package app.bridge;

/** 字节负载。 */
public record ByteContent(String name, byte[] data, kotlin.jvm.functions.Function1 onSaved) implements ContentItem {

  @Override
  public String getName() {
    return name;
  }
}
