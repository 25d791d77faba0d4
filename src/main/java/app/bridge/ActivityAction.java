/*
 * A bound reference to one of MainActivity's no-argument actions: mode 2 is retry, 3
 * showEnvDialog and 4 leaveStaging; perform() runs it.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

/**
 * Extends Kotlin's function reference so it can stand wherever a Function0 is expected; invoke()
 * runs the chosen action and always returns Unit.
 */
public final class ActivityAction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public final int mode;

    public ActivityAction(int arity, Object receiver, Class owner, String name, String signature, int mode) {
        super(arity, receiver, owner, name, signature, 0);
        this.mode = mode;
    }

    public final void perform() {
        // The bound receiver must be a MainActivity; any other receiver makes this cast throw
        // ClassCastException before the mode is read.
        MainActivity activity = (MainActivity) receiver;
        switch (mode) {
            case 2:
                MainActivity.retry(activity);
                break;
            case 3:
                activity.showEnvDialog();
                break;
            // Any mode other than 2 or 3 lands here, not only 4, so an unknown mode leaves
            // staging.
            default:
                activity.leaveStaging();
                break;
        }
    }

    @Override
    public final Object invoke() {
        perform();
        return kotlin.Unit.INSTANCE;
    }
}
