/*
 * Builds the Ktor client the paywall service runs on: relative paths resolve against the API base
 * URL, bodies are JSON through kotlinx.serialization, and any non-2xx answer throws
 * CoreHttpException with the response body.
 */
package com.velnelia.paywall.core.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

internal class HeliumClient private constructor(
    val httpClient: HttpClient
) {
    companion object {
        fun create(baseUrl: String): HeliumClient = HeliumClient(
            HttpClient(CIO) {
                defaultRequest {
                    url(baseUrl)
                }
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
                HttpResponseValidator {
                    validateResponse { response ->
                        if (!response.status.isSuccess()) {
                            throw CoreHttpException(response.status.value, response.bodyAsText())
                        }
                    }
                }
            }
        )
    }
}
