/*
 * Turns one CodableUserContext into two JSON maps: a request payload for the Helium API and a
 * flatter map of analytics parameters. Both copy the locale, screen, device and application
 * sections field by field. Dates go through the injected DateTimeParser, and custom traits go
 * through toJsonElement, which is delegated to the UserTraitsMapper created for this instance.
 * Only the request payload reads the id lambdas, and it calls them on every build, so each payload
 * gets the providers' current values. The environment default is read once, when the mapper is
 * constructed, and both maps reuse that value.
 */
package com.velnelia.paywall.core.identity.mapper

import com.segment.analytics.kotlin.core.emptyJsonObject
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumEnvironment
import com.velnelia.paywall.core.identity.model.CodableUserContext
import com.velnelia.paywall.core.utils.DateTimeParser
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Default implementation of CodableUserContext mapping operations.
 */
internal class CodableUserContextMapperImpl(
    private val sessionIdProvider: () -> String,
    private val persistentIdProvider: () -> String,
    private val initializeIdProvider: () -> String,
    private val userIdProvider: () -> String,
    private val hasCustomUserIdProvider: () -> Boolean,
    private val environment: HeliumEnvironment = Helium.environment,
    private val dateTimeParser: DateTimeParser = DateTimeParser.create()
) : CodableUserContextMapper, UserTraitsMapper by UserTraitsMapper.create() {

    /**
     * Build request payload for the main Helium API call.
     * Includes heliumSessionId, heliumPersistentId, userId, hasCustomUserId, heliumInitializeId from the mapper.
     *
     * Returns a JSON-compatible map ready to be sent to the Helium API.
     */
    override fun buildRequestPayload(userContext: CodableUserContext): Map<String, JsonElement> = mapOf(
        "heliumSessionId" to JsonPrimitive(userContext.heliumSessionId ?: sessionIdProvider()),
        "heliumInitializeId" to JsonPrimitive(initializeIdProvider()),
        "heliumPersistentId" to JsonPrimitive(userContext.heliumPersistentId ?: persistentIdProvider()),
        "userId" to JsonPrimitive(userIdProvider()),
        "hasCustomUserId" to JsonPrimitive(hasCustomUserIdProvider()),
        "organizationId" to JsonPrimitive(userContext.organizationID ?: "unknown"),
        "appTransactionId" to JsonPrimitive(userContext.appTransactionId ?: ""),
        "locale" to JsonObject(mapOf(
            "currentCountry" to JsonPrimitive(userContext.locale.currentCountry),
            "currentCurrency" to JsonPrimitive(userContext.locale.currentCurrency),
            "currentCurrencySymbol" to JsonPrimitive(userContext.locale.currentCurrencySymbol),
            "preferredLanguages" to (userContext.locale.preferredLanguages?.let {
                // A non-null language list keeps its order, with each string as a primitive, so
                // ["en","fr"] becomes ["en","fr"] and an empty list becomes []. A null list gives
                // an empty JSON object instead, so the key is always present but its JSON type
                // depends on nullness. The id entries above behave differently from each other:
                // heliumSessionId and heliumPersistentId call their provider only when the context
                // value is null, while heliumInitializeId, userId and hasCustomUserId always come
                // from the providers. A null organizationID is sent as "unknown" and a null
                // appTransactionId as "".
                JsonArray(it.map { lang -> JsonPrimitive(lang) })
            } ?: emptyJsonObject),
            "storeCountryCode" to JsonPrimitive(userContext.locale.storeCountryCode),
            "currentLanguage" to JsonPrimitive(userContext.locale.currentLanguage),
            "currentTimeZone" to JsonPrimitive(userContext.locale.currentTimeZone),
            "currentTimeZoneName" to JsonPrimitive(userContext.locale.currentTimeZoneName),
            "decimalSeparator" to JsonPrimitive(userContext.locale.decimalSeparator),
            "usesMetricSystem" to JsonPrimitive(userContext.locale.usesMetricSystem)
        )),
        "screenInfo" to JsonObject(mapOf(
            "brightness" to JsonPrimitive(userContext.screenInfo.brightness),
            "nativeBounds" to JsonObject(mapOf(
                "x" to JsonPrimitive(userContext.screenInfo.nativeBounds.x),
                "y" to JsonPrimitive(userContext.screenInfo.nativeBounds.y),
                "width" to JsonPrimitive(userContext.screenInfo.nativeBounds.width),
                "height" to JsonPrimitive(userContext.screenInfo.nativeBounds.height)
            )),
            "nativeBoundsWidth" to JsonPrimitive(userContext.screenInfo.nativeBoundsWidth),
            "nativeBoundsHeight" to JsonPrimitive(userContext.screenInfo.nativeBoundsHeight),
            "nativeScale" to JsonPrimitive(userContext.screenInfo.nativeScale),
            "bounds" to JsonObject(mapOf(
                "x" to JsonPrimitive(userContext.screenInfo.bounds.x),
                "y" to JsonPrimitive(userContext.screenInfo.bounds.y),
                "width" to JsonPrimitive(userContext.screenInfo.bounds.width),
                "height" to JsonPrimitive(userContext.screenInfo.bounds.height)
            )),
            "boundsWidth" to JsonPrimitive(userContext.screenInfo.boundsWidth),
            "boundsHeight" to JsonPrimitive(userContext.screenInfo.boundsHeight),
            "scale" to JsonPrimitive(userContext.screenInfo.scale),
            "isDarkModeEnabled" to JsonPrimitive(userContext.screenInfo.isDarkModeEnabled)
        )),
        "deviceInfo" to JsonObject(mapOf(
            "currentDeviceIdentifier" to JsonPrimitive(userContext.deviceInfo.currentDeviceIdentifier),
            "orientation" to JsonPrimitive(userContext.deviceInfo.orientation),
            "systemName" to JsonPrimitive(userContext.deviceInfo.systemName),
            "systemVersion" to JsonPrimitive(userContext.deviceInfo.systemVersion),
            "deviceModel" to JsonPrimitive(userContext.deviceInfo.deviceModel),
            "userInterfaceIdiom" to JsonPrimitive(userContext.deviceInfo.userInterfaceIdiom)
        )),
        "applicationInfo" to JsonObject(mapOf(
            "version" to JsonPrimitive(userContext.applicationInfo.version),
            "build" to JsonPrimitive(userContext.applicationInfo.build),
            "completeAppVersion" to JsonPrimitive(userContext.applicationInfo.completeAppVersion),
            "appDisplayName" to JsonPrimitive(userContext.applicationInfo.appDisplayName),
            "platform" to JsonPrimitive(userContext.applicationInfo.heliumPlatform),
            "heliumSdk" to JsonPrimitive(userContext.applicationInfo.heliumSdk),
            "heliumSdkVersion" to JsonPrimitive(userContext.applicationInfo.heliumSdkVersion),
            "heliumWrapperSdkVersion" to JsonPrimitive(userContext.applicationInfo.heliumWrapperSdkVersion),
            "environment" to JsonPrimitive(environment.envValue),
            "latestInstallTimestamp" to JsonPrimitive(userContext.applicationInfo.latestInstallTimestamp?.let { dateTimeParser.format(it) })
        )),
        "isLowPowerMode" to JsonPrimitive(userContext.isLowPowerMode),
        "isGooglePayAvailable" to JsonPrimitive(userContext.isGooglePayAvailable),
        "isFirstHeliumSession" to JsonPrimitive(userContext.isFirstHeliumSession),
        "heliumFirstSeenDate" to JsonPrimitive(userContext.heliumFirstSeenDate?.let { dateTimeParser.format(it) }),
        "userSeed" to JsonPrimitive(userContext.userSeed),
        "additionalParams" to JsonObject(userContext.additionalParams.traits.mapValues { (_, value) ->
            toJsonElement(value)
        })
    )

    /**
     * Builds the analytics map from the context and the captured environment alone, without
     * calling any id provider. Compared with buildRequestPayload it leaves out the session,
     * initialize, persistent and user ids, hasCustomUserId, organizationId, appTransactionId and
     * isFirstHeliumSession. screenInfo drops the nativeBounds and bounds rectangles and keeps only
     * their width and height scalars. applicationInfo adds purchaseDelegate. A null
     * latestInstallTimestamp or heliumFirstSeenDate is never passed to the parser; the
     * JsonPrimitive factory then turns the null string into JSON null, so both keys stay in the
     * map.
     */
    override fun toAnalyticsParams(userContext: CodableUserContext): Map<String, JsonElement> = mapOf(
        "locale" to JsonObject(mapOf(
            "currentCountry" to JsonPrimitive(userContext.locale.currentCountry),
            "currentCurrency" to JsonPrimitive(userContext.locale.currentCurrency),
            "currentCurrencySymbol" to JsonPrimitive(userContext.locale.currentCurrencySymbol),
            "preferredLanguages" to (userContext.locale.preferredLanguages?.let {
                // Languages use the same null-to-empty-object rule as the request payload. Unlike
                // that payload, currentTimeZone is nested here as an object with an identifier
                // key, so a zone string such as "Europe/Paris" appears as
                // {"identifier":"Europe/Paris"} rather than as a bare string. Code that reads one
                // of these maps must not assume the other map has the same shape. additionalParams
                // keeps every trait key and converts each value through the delegated
                // toJsonElement, as in the request payload, so an empty trait map yields an empty
                // object.
                JsonArray(it.map { lang -> JsonPrimitive(lang) })
            } ?: emptyJsonObject),
            "currentLanguage" to JsonPrimitive(userContext.locale.currentLanguage),
            "currentTimeZone" to JsonObject(mapOf(
                "identifier" to JsonPrimitive(userContext.locale.currentTimeZone)
            )),
            "storeCountryCode" to JsonPrimitive(userContext.locale.storeCountryCode),
            "currentTimeZoneName" to JsonPrimitive(userContext.locale.currentTimeZoneName),
            "decimalSeparator" to JsonPrimitive(userContext.locale.decimalSeparator),
            "usesMetricSystem" to JsonPrimitive(userContext.locale.usesMetricSystem)
        )),
        "screenInfo" to JsonObject(mapOf(
            "brightness" to JsonPrimitive(userContext.screenInfo.brightness),
            "nativeBoundsWidth" to JsonPrimitive(userContext.screenInfo.nativeBoundsWidth),
            "nativeBoundsHeight" to JsonPrimitive(userContext.screenInfo.nativeBoundsHeight),
            "nativeScale" to JsonPrimitive(userContext.screenInfo.nativeScale),
            "boundsWidth" to JsonPrimitive(userContext.screenInfo.boundsWidth),
            "boundsHeight" to JsonPrimitive(userContext.screenInfo.boundsHeight),
            "scale" to JsonPrimitive(userContext.screenInfo.scale),
            "isDarkModeEnabled" to JsonPrimitive(userContext.screenInfo.isDarkModeEnabled)
        )),
        "deviceInfo" to JsonObject(mapOf(
            "currentDeviceIdentifier" to JsonPrimitive(userContext.deviceInfo.currentDeviceIdentifier),
            "orientation" to JsonPrimitive(userContext.deviceInfo.orientation),
            "systemName" to JsonPrimitive(userContext.deviceInfo.systemName),
            "systemVersion" to JsonPrimitive(userContext.deviceInfo.systemVersion),
            "deviceModel" to JsonPrimitive(userContext.deviceInfo.deviceModel),
            "userInterfaceIdiom" to JsonPrimitive(userContext.deviceInfo.userInterfaceIdiom)
        )),
        "applicationInfo" to JsonObject(mapOf(
            "version" to JsonPrimitive(userContext.applicationInfo.version),
            "build" to JsonPrimitive(userContext.applicationInfo.build),
            "completeAppVersion" to JsonPrimitive(userContext.applicationInfo.completeAppVersion),
            "appDisplayName" to JsonPrimitive(userContext.applicationInfo.appDisplayName),
            "platform" to JsonPrimitive(userContext.applicationInfo.heliumPlatform),
            "heliumSdk" to JsonPrimitive(userContext.applicationInfo.heliumSdk),
            "heliumSdkVersion" to JsonPrimitive(userContext.applicationInfo.heliumSdkVersion),
            "heliumWrapperSdkVersion" to JsonPrimitive(userContext.applicationInfo.heliumWrapperSdkVersion),
            "purchaseDelegate" to JsonPrimitive(userContext.applicationInfo.purchaseDelegate),
            "environment" to JsonPrimitive(environment.envValue),
            "latestInstallTimestamp" to JsonPrimitive(userContext.applicationInfo.latestInstallTimestamp?.let { dateTimeParser.format(it) })
        )),
        "isLowPowerMode" to JsonPrimitive(userContext.isLowPowerMode),
        "isGooglePayAvailable" to JsonPrimitive(userContext.isGooglePayAvailable),
        "heliumFirstSeenDate" to JsonPrimitive(userContext.heliumFirstSeenDate?.let { dateTimeParser.format(it) }),
        "userSeed" to JsonPrimitive(userContext.userSeed),
        "additionalParams" to JsonObject(userContext.additionalParams.traits.mapValues { (_, value) ->
            toJsonElement(value)
        })
    )
}
