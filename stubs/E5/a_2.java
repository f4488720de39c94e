// Stand-in for Google Play services' security provider installer (the device's Play services app is
// not on these machines). It checks, on the main thread after the call returns, whether Play
// services is there to provide the provider, and tells the listener.
package E5;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import W4.f_2;

public class a_2 {
    public interface a_3 {
        /** The provider is installed. */
        void r();

        /** The provider could not be installed: why, and where the user may mend it (or null). */
        void B(int errorCode, Intent recoveryIntent);
    }

    /** Installs the security provider if needed, asynchronously. */
    public static void b(Context context, a_3 listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            f_2 availability = f_2.q();
            int code = availability.isGooglePlayServicesAvailable(context);
            if (code == f_2.SUCCESS) {
                listener.r();
            } else {
                listener.B(code, availability.m(code) ? availability.resolutionIntent(code) : null);
            }
        });
    }
}
