/*
 * An HTTP answer outside the 2xx range: its status code and the response body as the message.
 */
package com.velnelia.paywall.core.client

internal class CoreHttpException(
    val statusCode: Int,
    override val message: String
) : Exception(message)
