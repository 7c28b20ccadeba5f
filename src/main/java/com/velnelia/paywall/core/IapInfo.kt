/*
 * Holds an in-app purchase quantity, encodable and decodable through kotlinx.serialization.
 */
package com.velnelia.paywall.core

import kotlinx.serialization.Serializable

@Serializable
data class IapInfo(val quantity: Int)
