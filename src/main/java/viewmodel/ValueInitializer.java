/*
 * The initializer WebMessageRelay.create runs for InitializedValue entries: one shared instance,
 * INSTANCE, whose create builds a new InitializedValue for each request.
 */
package viewmodel;

public final class ValueInitializer {

    public static final ValueInitializer INSTANCE = new ValueInitializer();

    public InitializedValue create(InitializerRequest request) {
        return new InitializedValue();
    }
}
