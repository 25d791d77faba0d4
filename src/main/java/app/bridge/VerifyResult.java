/*
 * Three outcomes of a verification: allowed, denied, or an error while checking.
 */
package app.bridge;

public enum VerifyResult {
    ALLOWED,
    DENIED,
    ERROR,
}
