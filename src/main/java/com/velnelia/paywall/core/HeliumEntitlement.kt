/*
 * Entitlement checks are suspend calls. unInitialized answers as if nothing is known: null for the
 * paywall check and false for the other two.
 */
package com.velnelia.paywall.core

interface HeliumEntitlement {
    suspend fun hasEntitlementForPaywall(trigger: String): Boolean?
    suspend fun hasAnyEntitlement(): Boolean
    suspend fun hasAnyActiveSubscription(includeNonRenewing: Boolean = true): Boolean
    
    companion object {
        val unInitialized = object : HeliumEntitlement {
            override suspend fun hasEntitlementForPaywall(trigger: String): Boolean? = null
            override suspend fun hasAnyEntitlement(): Boolean = false
            override suspend fun hasAnyActiveSubscription(includeNonRenewing: Boolean): Boolean = false
        }
    }
}
