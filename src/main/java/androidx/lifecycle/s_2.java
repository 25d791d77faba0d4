/*
 * The initializer WebMessageRelay.create runs for v_2 entries: one shared instance, a, whose b
 * builds a new v_2 for each request (project code, despite the package name).
 */
package androidx.lifecycle;

import viewmodel.InitializerRequest;

public final class s_2 {

    public static final s_2 a = new s_2();

    public v_2 b(InitializerRequest request) {
        return new v_2();
    }
}
