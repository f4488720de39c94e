// Stand-in for the app-icon badge helper: it hands each call on to ShortcutBadger.
package bd;

import android.content.Context;
import me.leolin.shortcutbadger.ShortcutBadger;

public final class c_2 {
    private c_2() {}

    /** Shows count on the app icon; false when the launcher takes no badge. */
    public static boolean a(Context context, int count) {
        return ShortcutBadger.applyCount(context, count);
    }

    /** Removes the badge. */
    public static boolean e(Context context) {
        return ShortcutBadger.removeCount(context);
    }

    /** Whether the launcher supports badges. */
    public static boolean d(Context context) {
        return ShortcutBadger.isBadgeCounterSupported(context);
    }
}
