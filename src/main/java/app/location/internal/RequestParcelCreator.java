/*
 * Rebuilds a DataCallback from a safe-parcel encoding by reading fields by id until the object's
 * end offset, then building the object from what was found. Field 1 is an int operation that
 * defaults to 1. Field 2 is a DataRequest, and fields 3 and 4 are binders. Fields with other ids
 * are skipped without breaking decoding, and missing fields stay null.
 */
package app.location.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RequestParcelCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    DataRequest dataRequest = null;
    IBinder listener = null;
    IBinder callback = null;
    int operation = 1;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId == 1) {
        operation = SafeParcelReader.readInt(parcel, header);
      } else if (fieldId == 2) {
        dataRequest = (DataRequest) SafeParcelReader.createParcelable(parcel, header, DataRequest.CREATOR);
      } else if (fieldId == 3) {
        listener = SafeParcelReader.readIBinder(parcel, header);
      } else if (fieldId != 4) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        callback = SafeParcelReader.readIBinder(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new DataCallback(operation, dataRequest, listener, callback);
  }

  public final Object[] newArray(int size) {
    return new DataCallback[size];
  }
}
