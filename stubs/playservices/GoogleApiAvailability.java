// Stand-in for Google Play services' availability API (the device's Play services app is not on
// these machines). It answers from the device's state as Android's package manager reports it,
// and shows its error dialog as a plain Android dialog.
package playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** SUCCESS when the Play services app is installed and enabled, else why not. */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            boolean enabled = context.getPackageManager()
                    .getApplicationInfo(PLAY_SERVICES_PACKAGE, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
            return enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    /** Whether the user can mend the error: install, update, enable or reinstall the app. */
    public boolean isUserResolvableError(int code) {
        return code == SERVICE_MISSING || code == SERVICE_VERSION_UPDATE_REQUIRED
                || code == SERVICE_DISABLED || code == SERVICE_INVALID;
    }

    /** Where the user mends the error: the store page, or the app's settings when it is disabled. */
    public Intent resolutionIntent(int code) {
        if (code == SERVICE_DISABLED) {
            return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + PLAY_SERVICES_PACKAGE));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
    }

    /**
     * Shows the error dialog; its button starts the resolution for a result under requestCode,
     * and cancelling it runs cancelListener. False when the error can't be mended.
     */
    public boolean showErrorDialogFragment(Activity activity, int code, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(code)) return false;
        new AlertDialog.Builder(activity)
                .setMessage(code == SERVICE_DISABLED
                        ? "This app needs Google Play services, which is disabled."
                        : "This app needs Google Play services, which is not installed or out of date.")
                .setPositiveButton(code == SERVICE_DISABLED ? "Enable" : "Install",
                        (dialog, which) -> activity.startActivityForResult(resolutionIntent(code), requestCode))
                .setOnCancelListener(cancelListener)
                .show();
        return true;
    }
}
