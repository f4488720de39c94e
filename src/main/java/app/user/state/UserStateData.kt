package app.user.state

import app.data.DataMap
import app.notifier.DataPayload

/**
 * What the user manager hands its observers.
 */
class UserStateData(val state: UserStateType, shouldHandleAsync: Boolean, data: DataMap) :
    DataPayload(shouldHandleAsync, data) {

    override fun toString() = "UserStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
}
