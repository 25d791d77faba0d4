/*
 * Supplies the first value of a GeneratorSequence. No start value is given anywhere in the app,
 * so it yields null and such a sequence is empty.
 */
package app.generators;

import kotlin.jvm.functions.Function0;

public final class SequenceStart implements Function0 {

    public static final SequenceStart INSTANCE = new SequenceStart();

    @Override
    public Object invoke() {
        return null;
    }
}
