// Stand-in for Google Play services' security provider installer (the device's Play services app is
// not on these machines). It checks, on the main thread after the call returns, whether Play
// services is there to provide the provider, and tells the listener.
package playservices;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {
    public interface ProviderInstallListener {
        /** The provider is installed. */
        void onProviderInstalled();

        /** The provider could not be installed: why, and where the user may mend it (or null). */
        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    /** Installs the security provider if needed, asynchronously. */
    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int code = availability.isGooglePlayServicesAvailable(context);
            if (code == GoogleApiAvailability.SUCCESS) {
                listener.onProviderInstalled();
            } else {
                listener.onProviderInstallFailed(code, availability.isUserResolvableError(code) ? availability.resolutionIntent(code) : null);
            }
        });
    }
}
