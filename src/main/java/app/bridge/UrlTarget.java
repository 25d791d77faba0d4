/*
 * The three results UrlPolicy.classifyUrl chooses from for a URL.
 */
package app.bridge;

public enum UrlTarget {
    IN_APP,
    EXTERNAL,
    BLOCK
}
