/*
 * Client-side base for binder proxies. It holds the remote IBinder and interface descriptor and
 * builds request parcels headed by that descriptor. Subclasses call newParcel, write their
 * arguments and then call one of the two transact methods, which take over the request parcel and
 * recycle it.
 */
package app.location.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class ProxyBase implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   public ProxyBase(IBinder binder, String descriptor) {
      this.binder = binder;
      this.descriptor = descriptor;
   }

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }

   public final Parcel newParcel() {
      Parcel data = Parcel.obtain();
      // The token goes first so that the receiving stub can check it names the expected interface
      // before reading any arguments.
      data.writeInterfaceToken(this.descriptor);
      return data;
   }

   /**
    * The request parcel is always recycled here; the returned reply is left for the caller to read
    * and recycle.
    */
   public final Parcel transactAndReadException(int code, Parcel data) {
      try {
         Parcel reply = Parcel.obtain();

         try {
            this.binder.transact(code, data, reply, 0);
            // Turns an exception written by the remote side into an exception thrown on this side.
            reply.readException();
         } catch (RuntimeException e) {
            // On failure the reply is recycled before rethrowing, because the caller never
            // receives it.
            reply.recycle();
            throw e;
         } finally {
            data.recycle();
         }

         return reply;
      } catch (Throwable t) {
         // Checked exceptions such as RemoteException from transact pass out unchecked through
         // rethrow.
         throw rethrow(t);
      }
   }

   /**
    * For calls with no return value: both parcels are recycled here, so the caller reads nothing
    * back.
    */
   public final void transactOneway(int code, Parcel data) {
      try {
         Parcel reply = Parcel.obtain();

         try {
            this.binder.transact(code, data, reply, 0);
            reply.readException();
         } finally {
            data.recycle();
            reply.recycle();
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so any Throwable passes through. The return type only
      // lets callers write throw rethrow(t).
      throw (T) thrown;
   }
}
