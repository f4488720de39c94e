package app.location.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a DataCallback from a safe-parcel. Field 1 is an int, field 2 a DataRequest, and fields
 * 3 and 4 are binders. Unknown ids are skipped, so extra fields from a writer do not break
 * reading.
 */
public final class RequestParcelCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    DataRequest dataRequest = null;
    IBinder readIBinder = null;
    IBinder readIBinder2 = null;
    // Field 1 defaults to 1 when the parcel leaves it out.
    int i = 1;
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(readHeader);
      if (fieldId == 1) {
        i = SafeParcelReader.readInt(parcel, readHeader);
      } else if (fieldId == 2) {
        dataRequest = (DataRequest) SafeParcelReader.createParcelable(parcel, readHeader, DataRequest.CREATOR);
      } else if (fieldId == 3) {
        readIBinder = SafeParcelReader.readIBinder(parcel, readHeader);
      } else if (fieldId != 4) {
        SafeParcelReader.skipUnknownField(parcel, readHeader);
      } else {
        readIBinder2 = SafeParcelReader.readIBinder(parcel, readHeader);
      }
    }
    // Confirms reading stopped exactly at the end offset from the object header.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new DataCallback(i, dataRequest, readIBinder, readIBinder2);
  }

  public final Object[] newArray(int i) {
    return new DataCallback[i];
  }
}
