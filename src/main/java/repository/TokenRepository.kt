package repository

import local.LocalRepository

/**
 * The FCM token an instance has registered.
 */
class TokenRepository(private val localRepository: LocalRepository) {
    fun getPushToken() = localRepository.getPushToken()

    fun savePushToken(token: String) = localRepository.savePushToken(token)
}
