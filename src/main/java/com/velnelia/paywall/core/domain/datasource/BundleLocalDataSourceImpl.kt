/*
 * Reads the fallbacks: the JSON override when one is given, otherwise the named file in the app's
 * assets. Either holds a launch response with every bundle's HTML inline under "bundles".
 */
package com.velnelia.paywall.core.domain.datasource

import android.content.Context
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import kotlinx.serialization.json.Json

internal class BundleLocalDataSourceImpl(
    private val context: Context,
    private val fallbackFileName: String?,
    private val fallbacksJsonOverride: String?,
    private val logger: HeliumLogger
) : BundleLocalDataSource {

    private val json = Json { ignoreUnknownKeys = true }

    override fun getFallbackBundle(): InitializeSDKApiResponse? {
        val fallbacksJson = fallbacksJsonOverride
            ?: fallbackFileName?.let { fileName ->
                logger.d("Reading fallbacks from assets file $fileName")
                context.assets.open(fileName).bufferedReader().use { it.readText() }
            }
            ?: return null
        return json.decodeFromString(InitializeSDKApiResponse.serializer(), fallbacksJson)
    }
}
