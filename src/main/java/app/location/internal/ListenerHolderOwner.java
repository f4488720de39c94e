/*
 * Lets a callback expose, replace and release the ListenerHolder it delivers to.
 */
package app.location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;

public interface ListenerHolderOwner {
    ListenerHolder getListener();

    void releaseListener();

    void setListener(ListenerHolder holder);
}
