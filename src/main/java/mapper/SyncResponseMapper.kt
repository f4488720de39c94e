/*
 * Turns a sync answer's data into user identifiers: its uid and identity maps.
 */
package mapper

import app.identity.UserIdentifiers
import sync.SyncResponse

object SyncResponseMapper {
    /**
     * With null data, every argument passed here is null.
     */
    fun toUserIdentifiers(syncResponse: SyncResponse): UserIdentifiers = UserIdentifiers(
        syncResponse.data?.getString("uid"),
        syncResponse.data?.get("identities")?.mapValues { it.value.toString() },
        syncResponse.data?.get("previousIdentities")?.mapValues { it.value.toString() },
    )
}
