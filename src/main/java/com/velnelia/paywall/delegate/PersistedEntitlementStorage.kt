package com.velnelia.paywall.delegate

/**
 * The last entitlement answer per trigger, kept across launches so synchronous checks can answer
 * before the paywall download settles.
 */
internal interface PersistedEntitlementStorage {
    /** Null when no answer is stored for the trigger. */
    fun get(trigger: String): Boolean?

    /** Replaces all stored answers. */
    fun setAll(entitlements: Map<String, Boolean>)
}
