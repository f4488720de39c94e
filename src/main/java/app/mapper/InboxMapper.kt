package app.mapper

import android.content.ContentValues
import android.content.Context
import app.entity.InboxEntity
import core.storage.StorageUtils
import model.SdkInstance

/**
 * Turns an inbox message into a MESSAGES row; the payload is encrypted when the instance's storage is.
 */
internal class InboxMapper(private val context: Context, private val sdkInstance: SdkInstance) {
    fun inboxContentValues(entity: InboxEntity) = ContentValues().apply {
        put("campaign_id", entity.campaignId)
        put("msg", StorageUtils.encryptIfEnabled(context, sdkInstance, entity.payload))
        put("msg_tag", entity.tag)
        put("gtime", entity.receivedTime)
        put("msgttl", entity.expiry)
        put("msgclicked", if (entity.isClicked) 1 else 0)
    }
}
