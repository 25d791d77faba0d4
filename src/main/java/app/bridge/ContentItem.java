/*
 * A sealed interface with two record cases, ByteContent and UrlContent, which makes WriteTask's
 * switch exhaustive.
 */
package app.bridge;

/** 落盘目标：字节负载或 URL。 */
public sealed interface ContentItem permits ByteContent, UrlContent {
  String getName();
}
