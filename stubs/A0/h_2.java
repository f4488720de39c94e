// Stand-in for the font loader the widgets call: it hands each call on to androidx.core's ResourcesCompat.
package A0;

import android.content.Context;
import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;

public final class h_2 {
    private h_2() {}

    /** The font resource id's typeface; null when it can't be loaded. */
    public static Typeface g(Context context, int id) {
        return ResourcesCompat.getFont(context, id);
    }
}
