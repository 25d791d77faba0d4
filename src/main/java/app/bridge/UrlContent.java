/*
 * A content item fetched from a URL with the page's user agent at write time.
 */
package app.bridge;

/** URL 负载。 */
public record UrlContent(String name, String url, String userAgent) implements ContentItem {

  @Override
  public String getName() {
    return name;
  }
}
