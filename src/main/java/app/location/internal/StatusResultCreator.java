package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a StatusResult. Only field 1 (Status) is kept and any other id is skipped. If field 1 is
 * absent, the result holds a null status.
 */
public final class StatusResultCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    Status status = null;
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(readHeader) != 1) {
        SafeParcelReader.skipUnknownField(parcel, readHeader);
      } else {
        status = (Status) SafeParcelReader.createParcelable(parcel, readHeader, Status.CREATOR);
      }
    }
    // Confirms reading stopped exactly at the end offset from the object header.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new StatusResult(status);
  }
  
  public final Object[] newArray(int i) {
    return new StatusResult[i];
  }
}
