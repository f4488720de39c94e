package sync

import app.data.DataMap

/**
 * The user's identifiers that an identity sync answered with (uid, identities).
 */
class SyncResponse(val data: DataMap?)
