/*
 * The value WebMessageRelay.create builds for an InitializerEntry of this type (project code,
 * despite the package name).
 */
package androidx.lifecycle;

public final class v_2 {
}
