/*
 * Turns actions fired from a displayed paywall into calls on the host's HeliumPaywallDelegate and
 * into events sent through PaywallActionCallback, each tagged with the same trigger name, paywall
 * template name and isSecondTry flag. selectProduct only records a product id, and makePurchase
 * later reads it, resolves it through ProductsLoader, hands it to the delegate and maps the
 * returned transaction status to both an event and a PurchaseResult. Restore, dismissal,
 * secondary-paywall, custom-action and completion handlers either forward to the delegate or
 * callback, or report an event. The one piece of mutable state is the selected product id, so
 * selectProduct has to run before makePurchase for the purchase to target the intended product.
 */
package com.velnelia.paywall.core.delegate

import com.velnelia.paywall.core.HeliumPaywallTransactionStatus
import com.velnelia.paywall.core.event.CustomPaywallAction
import com.velnelia.paywall.core.event.PaywallButtonPressed
import com.velnelia.paywall.core.event.PaywallDismissed
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.event.PurchaseCancelled
import com.velnelia.paywall.core.event.PurchaseFailed
import com.velnelia.paywall.core.event.PurchasePending
import com.velnelia.paywall.core.event.PurchaseRestoreFailed
import com.velnelia.paywall.core.event.PurchaseRestored
import com.velnelia.paywall.core.event.PurchaseSucceeded
import com.velnelia.paywall.core.event.PurchasedPressed
import com.velnelia.paywall.core.handler.PurchaseResult
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.delegate.HeliumPaywallDelegate
import com.velnelia.paywall.delegate.HeliumPaywallDelegateWithPurchaseInfo
import com.velnelia.paywall.delegate.HeliumPurchaseInfo
import com.velnelia.paywall.delegate.ProductsLoader
import kotlinx.serialization.json.JsonObject

/**
 * The constructor values are fixed for the life of the wrapper and are copied into every event it
 * emits, so all events from one instance share the same trigger, template name and second-try
 * flag.
 */
internal class PaywallActionDelegateWrapper(
    private val triggerName: String,
    private val paywallTemplateName: String,
    private val delegate: HeliumPaywallDelegate,
    private val logger: HeliumLogger,
    private val productLoader: ProductsLoader,
    private val isSecondTry: Boolean,
    private val callback: PaywallActionCallback,
) : ActionsDelegate {
    /**
     * Holds the id from the most recent selectProduct call, and each later call overwrites it. It
     * starts empty, so a makePurchase with no prior selection works with an empty id.
     */
    private var selectedProduct = ""

    override fun selectProduct(productId: String) {
        logger.d("Action fired: selectProduct($productId)")
        selectedProduct = productId
    }

    override fun onCTAPress(contentComponentName: String) {
        logger.d("Action fired: onCTAPress($contentComponentName)")
        callback.onEvent(
            PaywallButtonPressed(
                timestamp = System.currentTimeMillis(),
                triggerName = triggerName,
                paywallName = paywallTemplateName,
                isSecondTry = isSecondTry,
                buttonName = contentComponentName,
            ),
        )
    }

    override suspend fun makePurchase(): PurchaseResult {
        logger.d("Action fired: makePurchase()")
        // Copying the id into a local keeps the lookup, the delegate call and every emitted event
        // on the same id, even if selectProduct runs while this suspend function is waiting on the
        // loader or the delegate.
        val productId = selectedProduct
        callback.onEvent(
            PurchasedPressed(
                productId = productId,
                triggerName = triggerName,
                paywallName = paywallTemplateName,
                timestamp = System.currentTimeMillis(),
                isSecondTry = isSecondTry,
            ),
        )

        // When no product is found, the delegate is never asked to purchase; the flow emits
        // PurchaseFailed with a descriptive message and returns Failed. PurchasedPressed has
        // already been sent by this point in either case.
        val product = productLoader.fetchProduct(productId)

        if (product == null) {
            val timestamp = System.currentTimeMillis()
            val error = "Could not find matching product for $productId"
            callback.onEvent(
                PurchaseFailed(
                    productId = productId,
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    timestamp = timestamp,
                    isSecondTry = isSecondTry,
                    error = error,
                ),
            )
            return PurchaseResult.Failed
        }

        // The delegate receives the product details plus the base plan and offer ids from the
        // loaded product, and the status it returns is checked below in a fixed order: Cancelled,
        // Failed, Pending, then Purchased.
        val status = delegate.makePurchase(
            product.productDetails,
            product.basePlanId,
            product.offerId,
        )

        // Cancelled, Pending and Purchased are compared with ==, while Failed is matched with is
        // because it carries an exception.
        if (status == HeliumPaywallTransactionStatus.Cancelled) {
            val timestamp = System.currentTimeMillis()
            callback.onEvent(
                PurchaseCancelled(
                    productId = productId,
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    timestamp = timestamp,
                    isSecondTry = isSecondTry,
                ),
            )
            return PurchaseResult.Cancelled
        }

        if (status is HeliumPaywallTransactionStatus.Failed) {
            val timestamp = System.currentTimeMillis()
            // The event's error text is the exception's localized message, which can be null.
            val error = status.exception.localizedMessage
            callback.onEvent(
                PurchaseFailed(
                    productId = productId,
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    timestamp = timestamp,
                    isSecondTry = isSecondTry,
                    error = error,
                ),
            )
            return PurchaseResult.Failed
        }

        // Pending yields its own event and result, so a deferred transaction is not reported as
        // success.
        if (status == HeliumPaywallTransactionStatus.Pending) {
            val timestamp = System.currentTimeMillis()
            callback.onEvent(
                PurchasePending(
                    productId = productId,
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    timestamp = timestamp,
                    isSecondTry = isSecondTry,
                ),
            )
            return PurchaseResult.Pending
        }

        if (status == HeliumPaywallTransactionStatus.Purchased) {
            // Purchase details are enriched only when the delegate also implements
            // HeliumPaywallDelegateWithPurchaseInfo; a plain delegate goes straight to the loader
            // fallback.
            val delegate = delegate as? HeliumPaywallDelegateWithPurchaseInfo
            // The delegate's latestPurchase is used only when its productDetails equal the ones
            // just purchased. Otherwise the loader's latest purchase for the product id is wrapped
            // with this product's details, plan and offer. If neither source yields anything,
            // actualPurchase is null.
            val actualPurchase = delegate
                ?.latestPurchase
                // only use latestPurchase if it matches the product requested to purchase
                ?.takeIf { it.productDetails == product.productDetails }
                ?: productLoader.getLatestPurchase(productId)?.let { purchase ->
                    HeliumPurchaseInfo(
                        productDetails = product.productDetails,
                        basePlanId = product.basePlanId,
                        offerId = product.offerId,
                        purchaseToken = purchase.purchaseToken,
                        orderId = purchase.orderId,
                    )
                }

            val timestamp = System.currentTimeMillis()
            // A null actualPurchase still produces PurchaseSucceeded, just with a null purchase
            // token and order id.
            val purchaseToken = actualPurchase?.purchaseToken
            val orderId = actualPurchase?.orderId
            callback.onEvent(
                PurchaseSucceeded(
                    productId = productId,
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    timestamp = timestamp,
                    isSecondTry = isSecondTry,
                    purchaseToken = purchaseToken,
                    orderId = orderId,
                ),
            )
            return PurchaseResult.Purchased
        }

        // no else statement so have to handle every Purchase Status:
        throw NoWhenBranchMatchedException()
    }

    /**
     * Returns the delegate's boolean unchanged and only picks which event to emit. The success
     * event uses a fixed generic product id because a restore is not tied to the selected product;
     * the failure event carries no product id.
     */
    override suspend fun restorePurchases(): Boolean {
        logger.d("Action fired: restorePurchases()")
        val result = delegate.restorePurchases()
        if (result) {
            val timestamp = System.currentTimeMillis()
            callback.onEvent(
                PurchaseRestored(
                    productId = "HELIUM_GENERIC_PRODUCT",
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    timestamp = timestamp,
                    isSecondTry = isSecondTry,
                ),
            )
        } else {
            val timestamp = System.currentTimeMillis()
            callback.onEvent(
                PurchaseRestoreFailed(
                    triggerName = triggerName,
                    paywallName = paywallTemplateName,
                    isSecondTry = isSecondTry,
                    timestamp = timestamp,
                ),
            )
        }
        return result
    }

    override fun showSecondaryPaywall(uuid: String) {
        logger.d("Action fired: showSecondaryPaywall($uuid)")

        // An event is emitted only when the callback reports that the secondary paywall could not
        // be opened.
        if (!callback.openSecondaryPaywall(uuid)) {
            val timestamp = System.currentTimeMillis()

            // For example, the trigger "onboarding" is reported as "onboarding_second_try", while
            // the uuid that failed to match appears only in the error message.
            val secondTryTriggerName = "${triggerName}_second_try"
            val reasonCodeForEvent = PaywallUnavailableReason.SECOND_TRY_NO_MATCH.rawValue
            val errorMessageForEvent = "Second try - no paywall found for trigger or uuid $uuid."

            // PaywallOpenFailed is built with positional arguments, so their order must follow
            // that type's constructor.
            callback.onEvent(
                PaywallOpenFailed(
                    timestamp,
                    secondTryTriggerName,
                    "",
                    true,
                    null,
                    null,
                    errorMessageForEvent,
                    reasonCodeForEvent,
                ),
            )
        }
    }

    override fun dismiss() {
        logger.d("Action fired: dismiss()")
        // The callback is told to dismiss before the event is sent. dismiss and dismissAll both
        // pass false here and differ only in the dismissAll flag on the event.
        callback.onDismiss(false)
        callback.onEvent(
            PaywallDismissed(
                triggerName = triggerName,
                paywallName = paywallTemplateName,
                isSecondTry = isSecondTry,
                dismissAll = false,
                timestamp = System.currentTimeMillis(),
            ),
        )
    }

    override fun onCustomAction(actionName: String, params: JsonObject) {
        logger.d("Action fired: onCustomAction($actionName with $params)")

        // The params object is passed through to the event as received.
        callback.onEvent(
            CustomPaywallAction(
                timestamp = System.currentTimeMillis(),
                triggerName = triggerName,
                paywallName = paywallTemplateName,
                isSecondTry = isSecondTry,
                actionName = actionName,
                params = params,
            ),
        )
    }

    override fun dismissAll() {
        logger.d("Action fired: dismissAll()")
        callback.onDismiss(false)
        callback.onEvent(
            PaywallDismissed(
                triggerName = triggerName,
                paywallName = paywallTemplateName,
                isSecondTry = isSecondTry,
                dismissAll = true,
                timestamp = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Completion emits no event. It signals entitlement completion first and then dismisses with
     * true, the only path here that passes true to onDismiss.
     */
    override fun onCompletion() {
        callback.onEntitlementCompletion()
        callback.onDismiss(true)
    }
}
