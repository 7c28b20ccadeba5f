/*
 * Routes every identity read and write either to the shared HeliumIdentityManager, once
 * Helium.isInitialized() is true, or to volatile pending fields before then. The check runs on
 * every call, so one property can be read from different places on either side of initialization.
 * The trait methods follow the same routing, and addUserTraits builds on getUserTraits and
 * setUserTraits. reset clears the pending values and can keep the manager's current traits in the
 * pending slot.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.analytics.CoreAnalytics

/**
 * Implementation of HeliumIdentity. Values set before Helium is initialized are kept as pending values.
 */
internal class HeliumIdentityImpl : HeliumIdentity {

    // Pending values cache
    @Volatile private var pendingUserId: String? = null
    @Volatile private var pendingRevenueCatAppUserId: String? = null
    @Volatile private var pendingUserTraits: HeliumUserTraits? = null
    @Volatile private var pendingObfuscatedAccountId: String? = null
    @Volatile private var pendingObfuscatedProfileId: String? = null

    // MARK: - userId

    override var userId: String?
        get() {
            return if (Helium.isInitialized()) {
                HeliumIdentityManager.shared.getCustomUserId()
            } else {
                pendingUserId
            }
        }
        set(value) {
            if (Helium.isInitialized()) {
                // The write is skipped only when the value matches the stored id and the stored
                // flag says a custom id was set. For example, with "abc" stored and flagged,
                // setting "abc" does nothing. With nothing stored and no flag, setting null still
                // reaches setCustomUserId.
                val isSame = value == HeliumIdentityManager.shared.getCustomUserId()
                if (!isSame || !HeliumIdentityManager.shared.hasCustomUserId()) {
                    HeliumIdentityManager.shared.setCustomUserId(value)
                    // Analytics identification runs only for a new non-null id, so clearing the id
                    // or re-setting the same one does not trigger it.
                    if (value != null && !isSame) {
                        CoreAnalytics.getShared()?.identifyUser()
                    }
                }
            } else {
                pendingUserId = value
            }
        }

    override var revenueCatAppUserId: String?
        get() {
            return if (Helium.isInitialized()) {
                HeliumIdentityManager.shared.getRevenueCatAppUserId()
            } else {
                pendingRevenueCatAppUserId
            }
        }
        set(value) {
            if (Helium.isInitialized()) {
                // After initialization a null is ignored and the manager keeps its current
                // RevenueCat id; before initialization a null overwrites the pending value.
                if (value != null) {
                    HeliumIdentityManager.shared.setRevenueCatAppUserId(value)
                }
            } else {
                pendingRevenueCatAppUserId = value
            }
        }

    override var obfuscatedAccountId: String?
        get() {
            return if (Helium.isInitialized()) {
                HeliumIdentityManager.shared.customObfuscatedAccountId
            } else {
                pendingObfuscatedAccountId
            }
        }
        set(value) {
            if (Helium.isInitialized()) {
                HeliumIdentityManager.shared.customObfuscatedAccountId = value
            } else {
                pendingObfuscatedAccountId = value
            }
        }

    override var obfuscatedProfileId: String?
        get() {
            return if (Helium.isInitialized()) {
                HeliumIdentityManager.shared.customObfuscatedProfileId
            } else {
                pendingObfuscatedProfileId
            }
        }
        set(value) {
            if (Helium.isInitialized()) {
                HeliumIdentityManager.shared.customObfuscatedProfileId = value
            } else {
                pendingObfuscatedProfileId = value
            }
        }

    // MARK: - User Traits

    override fun setUserTraits(customUserTraits: HeliumUserTraits) {
        if (Helium.isInitialized()) {
            HeliumIdentityManager.shared.setCustomUserTraits(customUserTraits)
        } else {
            pendingUserTraits = customUserTraits
        }
    }

    override fun setUserTraits(properties: Map<String, Any?>) {
        // The map is turned into HeliumUserTraits first, so both overloads share the same
        // initialized-or-pending routing.
        setUserTraits(HeliumUserTraits.create(properties))
    }

    override fun getUserTraits(): HeliumUserTraits {
        return if (Helium.isInitialized()) {
            HeliumIdentityManager.shared.getCustomUserTraits()
        } else {
            // Before initialization with no traits set, callers get an empty trait set rather than
            // null.
            pendingUserTraits ?: HeliumUserTraits(emptyMap())
        }
    }

    override fun addUserTraits(traits: HeliumUserTraits) {
        // The lock makes the read-merge-write atomic only against other addUserTraits calls on
        // this object; direct setUserTraits calls don't take it.
        synchronized(this) {
            val existingTraits = getUserTraits()
            setUserTraits(existingTraits + traits)
        }
    }

    override fun addUserTraits(properties: Map<String, Any?>) {
        addUserTraits(HeliumUserTraits.create(properties))
    }

    // MARK: - Internal

    /**
     * Reset the identity state.
     * @param clearUserTraits Whether to clear user traits too
     */
    internal fun reset(clearUserTraits: Boolean) {
        // When traits are to be kept and Helium is initialized, a copy of the manager's traits
        // goes into the pending slot, so a later read made while Helium is not initialized returns
        // them. In every other case the pending traits are dropped.
        if (!clearUserTraits && Helium.isInitialized()) {
            pendingUserTraits = HeliumIdentityManager.shared.getCustomUserTraits()
        } else {
            pendingUserTraits = null
        }
        // The id values are cleared whatever clearUserTraits is.
        pendingUserId = null
        pendingRevenueCatAppUserId = null
        pendingObfuscatedAccountId = null
        pendingObfuscatedProfileId = null
    }
}
