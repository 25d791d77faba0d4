/*
 * Starts the app on its host here, Robolectric: the real MainActivity runs through its lifecycle
 * with the project's manifest, resources and assets, optionally given an intent action
 * (first argument), and the launcher prints what the screen holds.
 */
package cc.peltezo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a single JUnit test so that Robolectric's runner builds the Android environment around
 * it. main starts it through JUnitCore instead of a test task.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Both properties must be set before runClasses, because the runner reads them as it
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.createActivityContexts", "true");
        // JUnitCore cannot pass arguments to a test, so the action goes through a system property.
        // With no argument, launch falls back to ACTION_MAIN.
        if (args.length > 0) System.setProperty("launcher.action", args[0]);
        Result result = JUnitCore.runClasses(Launcher.class);
        // Stack traces of failures go to stderr, so stdout holds only the screen dump. The exit
        // code is 0 only if launch passed.
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        // Called before the activity is built, with the same version string the tests use.
        WebViewHost.install("120.0.6099.230");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setAction(System.getProperty("launcher.action", Intent.ACTION_MAIN));
        // setup() drives the activity through create, start, resume and making it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks that startup posted to the main looper, so the loaded URL and views are
        // final before they are printed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("WebView URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        // The map is keyed by WebView and gives null when no bridge was registered for this one,
        // hence the check below.
        SupportLibReflectionUtil.Provider bridge = SupportLibReflectionUtil.providers.get(activity.webView);
        if (bridge != null) System.out.println("Bridge: " + bridge.listenerName + " for " + String.join(", ", bridge.listenerOrigins) + ", " + bridge.scripts.size() + " start script(s)");
        print(activity.getWindow().getDecorView(), "");
        // getLatestDialog can return a dialog that was already dismissed, so isShowing decides
        // whether it is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                // Items are read from the adapter, so they print whichever rows the ListView has
                // built.
                for (int i = 0; i < ((AlertDialog) dialog).getListView().getAdapter().getCount(); i++) {
                    System.out.println("  item: " + ((AlertDialog) dialog).getListView().getAdapter().getItem(i));
                }
            }
        }
    }

    // Prints the text of each shown view, and the class of each shown panel with no text.
    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with everything below it.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text is printed and not descended into. A TextView with empty text
        // prints nothing, since it is not a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so the dump is flat apart from the dialog's
            // prefix.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
