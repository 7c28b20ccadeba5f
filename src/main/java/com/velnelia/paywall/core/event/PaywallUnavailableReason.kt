/*
 * Why a trigger's paywall could not be shown. rawValue is the text written into events and
 * reported to hosts.
 */
package com.velnelia.paywall.core.event

enum class PaywallUnavailableReason(val rawValue: String) {
    ALREADY_PRESENTED("alreadyPresented"),
    MISSING_CONTEXT("missingContext"),
    NOT_INITIALIZED("notInitialized"),
    STRIPE_NO_CUSTOM_USER_ID("stripeNoCustomUserId"),
    PAYWALLS_DOWNLOAD_FAILED("paywallsDownloadFailed"),
    PAYWALLS_NOT_DOWNLOAD("paywallsNotDownloaded"),
    TRIGGER_HAS_NO_PAYWALL("triggerHasNoPaywall"),
    NO_PRODUCTS_ANDROID("noProductsAndroid"),
    PAYWALL_BUNDLE_MISSING("paywallBundleMissing"),
    WEBVIEW_RENDER_FAILED("webviewRenderFailed"),
    PAYWALL_LOAD_EXCEPTION("paywallLoadException"),
    MISSING_REASON("missingReason"),
    SECOND_TRY_NO_MATCH("secondTryNoMatch"),
}
