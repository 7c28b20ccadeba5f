package com.velnelia.paywall.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.velnelia.paywall.core.identity.model.CodableUserContext
import java.util.UUID

/**
 * Identity manager class to capture unique identifiers and user traits.
 */
internal class HeliumIdentityManager private constructor(
    private val sharedPreferences: SharedPreferences?,
    private var heliumUserTraits: HeliumUserTraits = HeliumUserTraits(emptyMap()),
    private val heliumConfigurationUserState: HeliumConfigurationUserState,
    val heliumSessionId: String,
    val heliumInitializeId: String
) {
    private var revenueCatAppUserId: String? = null
    internal var customObfuscatedAccountId: String? = null
    internal var customObfuscatedProfileId: String? = null

    private var organizationId: String? = null
    private var appPackageName: String? = null
    private var appTransactionID: String? = null

    fun getAppTransactionID(): String? = appTransactionID

    internal fun getAppPackageName(): String? = appPackageName

    fun getAppAttributionToken(): String? {
        // The fallback order is account id, then profile id, then the persistent UUID. For
        // example, with only a profile id "p" set, the result is "p".
        return customObfuscatedAccountId ?: customObfuscatedProfileId ?: getHeliumPersistentId()
    }

    fun getResolvedUserId(): String {
        // Always non-null: the stored custom id if there is one, otherwise the persistent UUID.
        return getCustomUserId() ?: getHeliumPersistentId()
    }

    fun getHeliumPersistentId(): String {
        // Without preferences nothing is stored, so each call yields a different random UUID.
        return getOrCreateUUID(KEY_PERSISTENT_ID)
    }

    fun getCustomUserId(): String? {
        return sharedPreferences?.getString(KEY_USER_ID, null)
    }

    fun setCustomUserId(userId: String?) {
        // With null preferences the whole edit is skipped. The id and its flag are written
        // together and removed together, so hasCustomUserId tracks whether an id is stored.
        sharedPreferences?.edit()?.apply {
            if (userId != null) {
                putString(KEY_USER_ID, userId)
                putBoolean(KEY_HAS_CUSTOM_USER_ID, true)
            } else {
                remove(KEY_USER_ID)
                remove(KEY_HAS_CUSTOM_USER_ID)
            }
            apply()
        }
    }

    fun getCustomUserTraits(): HeliumUserTraits {
        // toMap copies the map, so changes made through the returned object don't reach the stored
        // traits.
        return HeliumUserTraits(heliumUserTraits.traits.toMap())
    }

    fun setCustomUserTraits(traits: HeliumUserTraits) {
        heliumUserTraits = traits
    }

    fun setRevenueCatAppUserId(rcAppUserId: String) {
        this.revenueCatAppUserId = rcAppUserId
    }

    fun getRevenueCatAppUserId(): String? {
        return revenueCatAppUserId
    }

    fun hasCustomUserId(): Boolean {
        // Returns false when there are no preferences or the flag was never written.
        return sharedPreferences?.getBoolean(KEY_HAS_CUSTOM_USER_ID, false) ?: false
    }

    internal fun setOrganizationId(organizationId: String) {
        this.organizationId = organizationId
    }

    internal fun getOrganizationId(): String? {
        return organizationId
    }

    fun getUserContext(context: Context): CodableUserContext {
        // The live traits field is passed in, not a copy. The session id, persistent id and
        // organization id are then set on the result after creation.
        val userContext = CodableUserContext.create(
            context = context,
            userTraits = heliumUserTraits,
            userState = heliumConfigurationUserState
        )
        userContext.heliumSessionId = heliumSessionId
        userContext.heliumPersistentId = getHeliumPersistentId()
        userContext.organizationID = organizationId
        return userContext
    }

    internal fun getIdentityAnalyticsData(): IdentityAnalyticsData {
        // userId falls back to the persistent UUID, so hasCustomUserId is what tells a real
        // custom id from that fallback.
        return IdentityAnalyticsData(
            heliumPersistentID = getHeliumPersistentId(),
            userId = getResolvedUserId(),
            hasCustomUserId = hasCustomUserId(),
            heliumSessionID = heliumSessionId,
            heliumInitializeId = heliumInitializeId,
            appAttributionToken = getAppAttributionToken(),
            appTransactionId = getAppTransactionID(),
            revenueCatAppUserID = getRevenueCatAppUserId()
        )
    }

    private fun getOrCreateUUID(key: String): String {
        // An existing stored value always wins. Otherwise a new UUID is saved with apply(), which
        // updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences?.getString(key, null)?.let { return it }
        val uuid = java.util.UUID.randomUUID().toString()
        sharedPreferences?.edit()?.apply {
            putString(key, uuid)
            apply()
        }
        return uuid
    }

    companion object {
        private const val PREFS_NAME = "com.velnelia.sdk.identity"
        private const val KEY_PERSISTENT_ID = "heliumPersistentUserId"
        private const val KEY_USER_ID = "heliumUserId"
        private const val KEY_HAS_CUSTOM_USER_ID = "heliumHasCustomUserId"
        private const val KEY_FIRST_INSTALL_TIME = "heliumFirstInstallTime"

        /**
         * Null until initialize runs, and null again after reset.
         */
        private var _internal_identity_manager: HeliumIdentityManager? = null
        val shared: HeliumIdentityManager
            get() {
                // The placeholder has the process's session id, an empty initialize id and no
                // preferences, so every preference-backed read returns null or false.
                return _internal_identity_manager ?: HeliumIdentityManager(
                    null,
                    heliumUserTraits = HeliumUserTraits(emptyMap()),
                    heliumConfigurationUserState = HeliumConfigurationUserState.default,
                    heliumSessionId = heliumSessionId,
                    heliumInitializeId = ""
                )
            }

        /**
         * Generated once per process when the companion object is first used.
         */
        private val heliumSessionId: String = java.util.UUID.randomUUID().toString() // We have this ID even before initializing Helium

        @JvmStatic
        internal fun initialize(
            context: Context,
            customUserId: String?,
            heliumUserTraits: HeliumUserTraits?
        ) {
            val sharedPreferences = context.applicationContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            )

            // The install time is resolved and stored on the config before the manager exists, and
            // it is null if package info can't be read.
            Helium._config.latestInstallTimestamp = sharedPreferences.getOrCreateInstallTime(context)

            val traits = heliumUserTraits ?: HeliumUserTraits(emptyMap())

            // The session id is kept across reinitializations, the initialize id is new each time
            val sessionId: String = heliumSessionId
            val initializeId: String = java.util.UUID.randomUUID().toString()

            // This is read before anything here writes KEY_PERSISTENT_ID, so it is true only when
            // no persistent id has ever been saved.
            val isDefaultPersistentId = !sharedPreferences.contains(KEY_PERSISTENT_ID)

            val heliumConfigurationUserState = HeliumConfigurationUserState.create(
                isFirstHeliumSession = isDefaultPersistentId,
                sharedPreferences
            )

            _internal_identity_manager = HeliumIdentityManager(
                sharedPreferences = sharedPreferences,
                heliumUserTraits = traits,
                heliumConfigurationUserState = heliumConfigurationUserState,
                heliumSessionId = sessionId,
                heliumInitializeId = initializeId
            ).apply {
                appPackageName = context.packageName
                // A null customUserId leaves any previously stored id in place rather than
                // clearing it.
                customUserId?.let { setCustomUserId(it) }
            }
        }

        private fun SharedPreferences.getOrCreateInstallTime(context: Context): Long? {
            // 0L stands for "not stored yet", and only then is the package manager queried.
            val firstInstallTime = getLong(KEY_FIRST_INSTALL_TIME, 0L)

            return try {
                if (firstInstallTime != 0L) {
                    firstInstallTime
                } else {
                    val newFirstInstallTime =
                        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime

                    edit().apply {
                        putLong(KEY_FIRST_INSTALL_TIME, newFirstInstallTime)
                        apply()
                    }

                    newFirstInstallTime
                }
            } catch (_: Exception) {
                // If the package information can't be read, latestInstallTimestamp will be null
                android.util.Log.e("Helium", "Package information could not be fetched")
                null
            }
        }

        /**
         * Reset the shared instance.
         */
        internal fun reset() {
            // After this, shared returns placeholders until initialize runs again.
            _internal_identity_manager = null
        }
    }
}
