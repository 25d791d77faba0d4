/*
 * Receives the outcome of a profile install: a result code with its data, and diagnostics.
 * WebMessageRelay implements it and passes the result code on to the ProfileInstallReceiver.
 */
package profile;

import java.io.Serializable;

public interface ProfileInstallerCallback {

    /** Codes 6, 7 and 8 carry a Throwable as resultData. */
    void onInstallResult(int resultCode, Serializable resultData);

    void onDiagnostic();
}
