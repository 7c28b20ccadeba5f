/*
 * Holds two lists of trigger entities: the fetched ones (the server's, or fallbacks used in their
 * place by a fetch) and the fallbacks loaded on their own.
 */
package com.velnelia.paywall.core.domain

internal interface PaywallTriggerStore {
    val allTrigger: List<String>
    fun findByTrigger(trigger: String): PaywallTriggerEntity?
    fun findRemoteEntityByTrigger(trigger: String): PaywallTriggerEntity?
    fun findFallbackEntityByTrigger(trigger: String): PaywallTriggerEntity?
    fun findByUUID(uuid: String): PaywallTriggerEntity?
    fun setFetched(entities: List<PaywallTriggerEntity>)
    fun setFallbacks(entities: List<PaywallTriggerEntity>)
}
