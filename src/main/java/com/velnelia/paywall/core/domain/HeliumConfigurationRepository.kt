/*
 * Loads the paywall configuration, remote or from the fallbacks, and answers lookups of the trigger
 * entities it holds.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.domain.input.RemoteConfigInput

internal interface HeliumConfigurationRepository {
    fun findByTrigger(trigger: String): PaywallTriggerEntityResult
    fun findRemoteEntityByTrigger(trigger: String): PaywallTriggerEntityResult
    fun findLocalEntityByTrigger(trigger: String): PaywallTriggerEntityResult
    fun findByUUID(uuid: String): PaywallTriggerEntityResult
    fun getAllTriggers(): List<String>
    suspend fun fetchLocal(productsFetcher: BillingClientProductLoader): ConfigurationEntityResult
    suspend fun fetch(
        input: RemoteConfigInput,
        productsFetcher: BillingClientProductLoader
    ): ConfigurationEntityResult
}
