/*
 * Turns a CodableUserContext into the JSON maps sent to the configuration API and to analytics.
 * create() reads the session, persistent, initialize and user ids from the shared
 * HeliumIdentityManager each time a payload is built, so it can be created before initialization.
 */
package com.velnelia.paywall.core.identity.mapper

import com.velnelia.paywall.core.HeliumIdentityManager
import com.velnelia.paywall.core.identity.model.CodableUserContext
import kotlinx.serialization.json.JsonElement

internal interface CodableUserContextMapper {
    fun buildRequestPayload(userContext: CodableUserContext): Map<String, JsonElement>
    fun toAnalyticsParams(userContext: CodableUserContext): Map<String, JsonElement>

    companion object {
        fun create(): CodableUserContextMapper = CodableUserContextMapperImpl(
            sessionIdProvider = { HeliumIdentityManager.shared.heliumSessionId },
            persistentIdProvider = { HeliumIdentityManager.shared.getHeliumPersistentId() },
            initializeIdProvider = { HeliumIdentityManager.shared.heliumInitializeId },
            userIdProvider = { HeliumIdentityManager.shared.getResolvedUserId() },
            hasCustomUserIdProvider = { HeliumIdentityManager.shared.hasCustomUserId() }
        )
    }
}
