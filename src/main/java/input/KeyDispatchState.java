/*
 * Per-view record of key dispatch, kept in the view's tag_unhandled_key_event_manager tag by
 * ShellUtils.isKeyReplayed: the last event seen and, by key code, the view that took each pressed
 * key.
 */
package input;

import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class KeyDispatchState {

    /** Views that have unhandled key listeners, shared by all states. */
    public static final ArrayList<WeakReference<View>> pendingKeys = new ArrayList<>();

    /** Of those, the ones under this state's view. */
    public WeakHashMap<View, Boolean> listenerViews;

    /** Key code to the view that handled its key down. */
    public SparseArray<WeakReference<View>> pressedViews;

    /** The last event seen, held weakly so it can still be collected. */
    public WeakReference lastEvent;
}
