/*
 * Parcelable wrapper that lets a Status serve as a Result. writeToParcel stores the status as
 * safe-parcel field 1 inside an object header, and StatusResultCreator reads it back. EMPTY_RESULT
 * is a shared instance holding RESULT_SUCCESS.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StatusResult extends AbstractSafeParcelable implements Result {
  public static final StatusResult EMPTY_RESULT;
  public static final Parcelable.Creator<StatusResult> CREATOR = new StatusResultCreator();
  
  static {
    EMPTY_RESULT = new StatusResult(Status.RESULT_SUCCESS);
  }
  
  public final Status status;
  
  public StatusResult(Status status) {
    this.status = status;
  }
  
  public final Status getStatus() {
    return this.status;
  }
  
  public final void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    // Because of the final false, a null status writes no field at all, and StatusResultCreator
    // then rebuilds it as null.
    SafeParcelWriter.writeParcelable(parcel, 1, this.status, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, header);
  }
}
