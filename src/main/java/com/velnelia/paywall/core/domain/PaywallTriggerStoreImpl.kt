/*
 * In-memory trigger store. Each set replaces its whole list; the lists are swapped, never changed
 * in place, so lookups from other threads see one list or the other. findByTrigger and findByUUID
 * look in the fetched entities first, then in the fallbacks; allTrigger lists the fetched
 * triggers only.
 */
package com.velnelia.paywall.core.domain

internal class PaywallTriggerStoreImpl : PaywallTriggerStore {

    @Volatile
    private var fetched: List<PaywallTriggerEntity> = emptyList()

    @Volatile
    private var fallbacks: List<PaywallTriggerEntity> = emptyList()

    override val allTrigger: List<String>
        get() = fetched.map { it.trigger }

    override fun findByTrigger(trigger: String): PaywallTriggerEntity? =
        findRemoteEntityByTrigger(trigger) ?: findFallbackEntityByTrigger(trigger)

    override fun findRemoteEntityByTrigger(trigger: String): PaywallTriggerEntity? =
        fetched.firstOrNull { it.trigger == trigger }

    override fun findFallbackEntityByTrigger(trigger: String): PaywallTriggerEntity? =
        fallbacks.firstOrNull { it.trigger == trigger }

    override fun findByUUID(uuid: String): PaywallTriggerEntity? =
        fetched.firstOrNull { it.uuid == uuid } ?: fallbacks.firstOrNull { it.uuid == uuid }

    override fun setFetched(entities: List<PaywallTriggerEntity>) {
        fetched = entities
    }

    override fun setFallbacks(entities: List<PaywallTriggerEntity>) {
        fallbacks = entities
    }
}
