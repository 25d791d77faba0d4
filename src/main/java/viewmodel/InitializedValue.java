/*
 * The value WebMessageRelay.create builds for an InitializerEntry of this type.
 */
package viewmodel;

public final class InitializedValue {
}
