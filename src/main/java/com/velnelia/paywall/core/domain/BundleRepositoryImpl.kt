/*
 * Stores each bundle's HTML as <bundleId>.html in a folder of the app's files directory, so the
 * bundles outlive the process and the ids already held can be sent with the next request. Cached
 * and failed bundles are not written.
 */
package com.velnelia.paywall.core.domain

import android.content.Context
import com.velnelia.paywall.core.logger.HeliumLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BundleRepositoryImpl(
    private val context: Context,
    private val logger: HeliumLogger
) : BundleRepository {

    private val bundlesDirectory: File
        get() = File(context.filesDir, BUNDLES_DIRECTORY)

    private fun bundleFile(bundleId: String) = File(bundlesDirectory, "$bundleId$BUNDLE_EXTENSION")

    override fun getBundle(bundleId: String): PaywallPathEntityResult {
        val file = bundleFile(bundleId)
        return if (file.isFile) {
            PaywallPathEntityResult.Success(PaywallContent.File(file.absolutePath))
        } else {
            PaywallPathEntityResult.Failure
        }
    }

    override suspend fun getBundles(): BundlesEntityResult = withContext(Dispatchers.IO) {
        try {
            val files = bundlesDirectory.listFiles { file ->
                file.isFile && file.name.endsWith(BUNDLE_EXTENSION)
            } ?: emptyArray()
            BundlesEntityResult.Success(files.map { it.name.removeSuffix(BUNDLE_EXTENSION) })
        } catch (e: Exception) {
            logger.e("Stored paywall bundles could not be listed - ${e.localizedMessage}")
            BundlesEntityResult.Failure
        }
    }

    /**
     * Each file is written beside its final name and then renamed, so a reader never sees half a
     * bundle. A bundle that cannot be written is logged and skipped.
     */
    override suspend fun saveBundles(bundles: List<PaywallBundle>) = withContext(Dispatchers.IO) {
        bundlesDirectory.mkdirs()
        bundles.filterIsInstance<PaywallBundle.Html>().forEach { bundle ->
            try {
                val target = bundleFile(bundle.bundleId)
                val temporary = File(bundlesDirectory, "${bundle.bundleId}.tmp")
                temporary.writeText(bundle.htmlContent)
                temporary.renameTo(target)
            } catch (e: Exception) {
                logger.e("Paywall bundle ${bundle.bundleId} could not be saved - ${e.localizedMessage}")
            }
        }
    }

    private companion object {
        const val BUNDLES_DIRECTORY = "helium_bundles"
        const val BUNDLE_EXTENSION = ".html"
    }
}
