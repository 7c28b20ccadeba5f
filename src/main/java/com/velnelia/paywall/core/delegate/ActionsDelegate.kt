/*
 * The actions a paywall page can ask for, as WebViewMessageHandler calls them.
 */
package com.velnelia.paywall.core.delegate

import com.velnelia.paywall.core.handler.PurchaseResult
import kotlinx.serialization.json.JsonObject

internal interface ActionsDelegate {
    fun selectProduct(productId: String)

    fun onCTAPress(contentComponentName: String)

    suspend fun makePurchase(): PurchaseResult

    suspend fun restorePurchases(): Boolean

    fun showSecondaryPaywall(uuid: String)

    fun dismiss()

    fun dismissAll()

    fun onCustomAction(actionName: String, params: JsonObject)

    /** The user got what the paywall sells (purchase or restore). */
    fun onCompletion()
}
