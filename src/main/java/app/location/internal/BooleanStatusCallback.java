/*
 * Binder interface for a callback that receives a Status together with one boolean.
 */
package app.location.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface BooleanStatusCallback extends IInterface {
    void onBooleanStatus(Status status, boolean value);
}
