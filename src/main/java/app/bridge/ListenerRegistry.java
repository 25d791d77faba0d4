/*
 * Pairs the activity with a listener list and a replaceable callback.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe listener list owned by the activity.
 */
public final class ListenerRegistry {
    /**
     * Copy-on-write gives each iteration a snapshot, so adding or removing listeners while
     * iterating does not throw.
     */
    public final CopyOnWriteArrayList listeners;
    public final MainActivity activity;
    public kotlin.jvm.internal.FunctionReferenceImpl callback;

    public ListenerRegistry(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.listeners = new CopyOnWriteArrayList();
    }
}
