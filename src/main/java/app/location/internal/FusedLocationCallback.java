/*
 * Binder callback interface: onResult delivers a StatusResult, and onRelease signals a release.
 */
package app.location.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface FusedLocationCallback extends IInterface {
    void onResult(StatusResult statusResult);

    void onRelease() throws RemoteException;
}
