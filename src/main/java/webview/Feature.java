/*
 * Marks one WebView feature that the app can ask about by name.
 */
package webview;

public interface Feature {
}
