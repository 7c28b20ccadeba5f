/*
 * Implements the paywall service over a Ktor HttpClient that the caller supplies. Both calls
 * suspend until the response arrives. Neither call keeps any state of its own, so they may run in
 * any order.
 */
package com.velnelia.paywall.core.service

import com.velnelia.paywall.core.service.dto.InitializeSDKApiRequest
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class HeliumPaywallServiceImpl(
    private val client: HttpClient
) : HeliumPaywallService {

    override suspend fun initialize(body: InitializeSDKApiRequest): InitializeSDKApiResponse {
        // "on-launch" is a relative path, so it resolves against whatever default URL the supplied
        // client is configured with.
        return client.post("on-launch") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()
    }

    /**
     * Uses bundleUrl as given and returns the response body as raw text without parsing it.
     */
    override suspend fun fetchBundle(bundleUrl: String): String {
        return client
            .get(bundleUrl)
            .bodyAsText()
    }
}
