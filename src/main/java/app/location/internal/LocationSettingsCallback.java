package app.location.internal;

import android.os.Parcelable;

/**
 * What registerLocationSettingsListener sends; no call of the client makes one.
 */
public abstract class LocationSettingsCallback implements Parcelable {
}
