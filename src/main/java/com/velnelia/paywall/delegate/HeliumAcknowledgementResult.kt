package com.velnelia.paywall.delegate

/**
 * The answer to acknowledging (or consuming) one purchase.
 */
internal sealed class HeliumAcknowledgementResult {
    data object Success : HeliumAcknowledgementResult()
    data class Failure(val responseCode: Int) : HeliumAcknowledgementResult()
}
