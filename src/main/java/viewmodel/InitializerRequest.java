/*
 * The request handed to an initializer when WebMessageRelay.create builds a value; it carries
 * nothing the initializer reads.
 */
package viewmodel;

public final class InitializerRequest {
}
