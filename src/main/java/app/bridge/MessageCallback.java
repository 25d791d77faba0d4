/*
 * Shows the String it receives as a toast on the activity.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

/**
 * Function reference that shows the given text as a toast on the activity.
 */
public final class MessageCallback extends H.c implements G.l_2 {
    public MessageCallback(int i, Object obj, Class cls, String str, String str2) {
        super(i, obj, cls, str, str2);
    }

    /**
     * A non-String argument fails the cast and throws ClassCastException.
     */
    @Override
    public final Object b(Object p0) {
        String p02 = (String) p0;
        ((MainActivity) b).showToast(p02);
        return y.e_2.a;
    }
}
