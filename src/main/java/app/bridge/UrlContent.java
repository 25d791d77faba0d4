/*
 * A content item fetched from a URL with its MIME type at write time.
 */
package app.bridge;

/** URL 负载。 */
public record UrlContent(String name, String url, String mimeType) implements ContentItem {

  @Override
  public String getName() {
    return name;
  }
}
