/*
 * Reverses StatusResult.writeToParcel. It scans safe-parcel fields up to the object's end, keeps
 * field 1 as the Status, skips every other id, and wraps the status in a new StatusResult.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusResultCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // This stays null if field 1 is absent, which gives a StatusResult with a null status.
    Status status = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(header) != 1) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        status = (Status) SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StatusResult(status);
  }
  
  public final Object[] newArray(int size) {
    return new StatusResult[size];
  }
}
