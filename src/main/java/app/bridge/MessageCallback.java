/*
 * Shows the String it receives as a toast on the activity.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

/**
 * Function reference that shows the given text as a toast on the activity.
 */
public final class MessageCallback extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public MessageCallback(int i, Object obj, Class cls, String str, String str2) {
        super(i, obj, cls, str, str2, 0);
    }

    /**
     * A non-String argument fails the cast and throws ClassCastException.
     */
    @Override
    public final Object invoke(Object p0) {
        String p02 = (String) p0;
        ((MainActivity) receiver).toast(p02);
        return kotlin.Unit.INSTANCE;
    }
}
