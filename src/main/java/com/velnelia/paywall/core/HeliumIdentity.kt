/*
 * The public identity API: user id, RevenueCat id, obfuscated Play account and profile ids, and
 * custom user traits. Values can be set before or after Helium.initialize.
 */
package com.velnelia.paywall.core

interface HeliumIdentity {
    var userId: String?
    var revenueCatAppUserId: String?
    var obfuscatedAccountId: String?
    var obfuscatedProfileId: String?

    fun setUserTraits(customUserTraits: HeliumUserTraits)
    fun setUserTraits(properties: Map<String, Any?>)
    fun getUserTraits(): HeliumUserTraits

    /**
     * Merges the given traits into the current ones; a key present in both takes the new value.
     */
    fun addUserTraits(traits: HeliumUserTraits)
    fun addUserTraits(properties: Map<String, Any?>)
}
