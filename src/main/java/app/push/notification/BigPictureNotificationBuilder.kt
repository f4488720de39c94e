package app.push.notification

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.moengage.pushbase.internal.PushUtils
import core.storage.UserDataClearer
import media.MediaUtils
import model.TextContent
import payload.NotificationPayload
import model.SdkInstance
import utils.ThreadUtils
import java.io.File

internal class BigPictureNotificationBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {

    private val logTag = "PushBase_9.7.0_BigPictureNotificationBuilder"

    /**
     * Downloads animated (GIF/WEBP) image and return file.
     *
     * @param campaignId campaign ID.
     * @param storageManager [UserDataClearer].
     * @return animated image file if exists.
     */
    fun downloadAnimatedImage(
        animatedImageUrl: String,
        campaignId: String,
        storageManager: UserDataClearer,
    ): File? {
        // Any failure while checking, reading or downloading gives null, so the caller can fall
        // back to a static image.
        return try {

            // Extract the image name and type
            val imageType = if (animatedImageUrl.endsWith(".gif")) "gif" else "webp"
            // A URL ending in ".gif" is stored as "<base>.gif", and any other URL as
            // "<base>.webp".
            val fileBaseName = ThreadUtils.getFileBaseName(animatedImageUrl)
            val fileName = "$fileBaseName.$imageType"

            // A file already stored for this campaign is reused instead of being downloaded again.
            when (storageManager.fileExists(campaignId, fileName)) {
                true -> storageManager.getFile(campaignId, fileName)
                else -> MediaUtils.downloadAnimatedImageFile(context, sdkInstance, animatedImageUrl, campaignId, fileName)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag  getAnimatedImageFile() : ${t.message}"
            }
            null
        }
    }

    /**
     * Each guard returns null, which lets the caller fall back to the static big picture.
     */
    fun applyAnimatedImageStyle(notificationPayload: NotificationPayload): NotificationCompat.BigPictureStyle? {
        val animatedImageUrl = notificationPayload.animatedImageUrl

        // Return early if the animated image URL is null or blank
        if (animatedImageUrl.isNullOrBlank()) {
            sdkInstance.logger.log(
                message = { "$logTag applyAnimatedImageStyle(): Animated Image URL is null or blank." },
            )
            return null
        }

        // Ensure the Android version supports animated images (>= Android 14)
        if (ThreadUtils.getSdkVersion() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            sdkInstance.logger.log(
                message = { "$logTag applyAnimatedImageStyle(): Animated Image not supported on current Android version." },
            )
            return null
        }

        // Ensure the OEM supports animated images
        if (PushUtils.isAnimatedImageUnsupported(sdkInstance)) {
            sdkInstance.logger.log(
                message = { "$logTag applyAnimatedImageStyle(): Animated Image not supported on current OEM" },
            )
            return null
        }

        // Ensure the image format is supported
        if (!PushUtils.isSupportedAnimatedImageFormat(animatedImageUrl)) {
            sdkInstance.logger.log(
                message = { "$logTag applyAnimatedImageStyle(): Animated Image URL is not in a supported format , ${notificationPayload.animatedImageUrl}" },
            )
            return null
        }

        // Attempt to download the animated image
        val storageManager = UserDataClearer(context, sdkInstance)
        // Both a thrown error and a null file end up here and cause a null return.
        val animatedImageFile =
            downloadAnimatedImage(animatedImageUrl, notificationPayload.campaignId, storageManager)
                ?: run {
                    sdkInstance.logger.log(
                        message = { "$logTag applyAnimatedImageStyle():  Cannot fetch animated image url" },
                    )
                    return null
                }

        // Get a secure file URI using FileProvider
        val animatedImageCompatUri = FileProvider.getUriForFile(
            context,
            ThreadUtils.getFileProviderAuthority(context),
            animatedImageFile,
        )

        sdkInstance.logger.log(
            message = { "$logTag applyAnimatedImageStyle(): Applied Big Picture with Animated Image : ${notificationPayload.animatedImageUrl}" },
        )

        // Create the BigPictureStyle with the file path as the big picture
        return NotificationCompat.BigPictureStyle()
            .bigPicture(Icon.createWithFilePath(animatedImageCompatUri.toString()))
            .setContentDescription(notificationPayload.animatedImageDescription?.description)
    }

    fun applyBigPictureImageStyle(notificationPayload: NotificationPayload): NotificationCompat.BigPictureStyle? {
        if (notificationPayload.imageUrl.isNullOrBlank()) {
            sdkInstance.logger.log(
                message = { "$logTag applyImageStyleIfExists(): Image Url is null or blank" },
            )
            return null
        }
        var bitmap = MediaUtils.downloadBitmap(
            sdkInstance.initConfig.network.requestConfig,
            notificationPayload.imageUrl,
        )
        // On R and below the downloaded bitmap is passed through PushUtils.R0 before the null check, so
        // a null result there also ends the style.
        if (ThreadUtils.getSdkVersion() <= Build.VERSION_CODES.R) {
            bitmap = PushUtils.R0(context, bitmap)
        }
        if (bitmap == null) {
            sdkInstance.logger.log(
                message = { "buildImageNotification(): Bitmap is null, cannot build Big Picture style" },
            )
            return null
        }

        sdkInstance.logger.log(
            message = {
                "buildImageNotification(): Applied Big Picture with Image : ${notificationPayload.imageUrl}"
            },
        )

        return NotificationCompat.BigPictureStyle()
            .bigPicture(bitmap).also { style ->
                if (ThreadUtils.getSdkVersion() >= Build.VERSION_CODES.S) {
                    style.setContentDescription(notificationPayload.imageDescription?.description)
                }
            }
    }

    fun buildNotificationWithBigPicture(
        builder: NotificationCompat.Builder,
        notificationPayload: NotificationPayload,
        textContent: TextContent
    ): Boolean {
        sdkInstance.logger.log(
            message = { "$logTag buildNotificationWithBigPicture: Attempting to add big picture style." },
        )
        // Attempt to apply animation image style first, then fallback to big picture style
        val bigPictureStyle = applyAnimatedImageStyle(notificationPayload)
            ?: applyBigPictureImageStyle(notificationPayload)

        // If neither style could be applied, return false
        if (bigPictureStyle == null) {
            sdkInstance.logger.log(
                logLevel = 3,
                message = { "$logTag buildNotificationWithBigPicture: No valid image style found." },
            )
            // On false, the builder's style is left untouched.
            return false
        }
        // Set big content title and summary text
        bigPictureStyle.setBigContentTitle(textContent.title)
        // From N onward the summary line always shows the message. Before N it shows the summary
        // when one is present, and otherwise the message.
        if (ThreadUtils.getSdkVersion() >= Build.VERSION_CODES.N) {
            bigPictureStyle.setSummaryText(textContent.message)
        } else if (textContent.summary.isNotBlank()) {
            bigPictureStyle.setSummaryText(textContent.summary)
        } else {
            bigPictureStyle.setSummaryText(textContent.message)
        }

        // Apply the style and return true
        builder.setStyle(bigPictureStyle)
        return true
    }
}
