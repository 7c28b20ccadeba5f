/*
 * Custom user traits, sent with the user context as additionalParams and to paywalls as custom
 * traits. Values may be primitives, lists, maps or null.
 */
package com.velnelia.paywall.core

data class HeliumUserTraits(val traits: Map<String, Any?>) {

    /**
     * A shallow merge: for a key present in both, the value of other wins.
     */
    operator fun plus(other: HeliumUserTraits): HeliumUserTraits = HeliumUserTraits(traits + other.traits)

    companion object {
        /**
         * Copies the map, so later changes to the caller's map don't reach the traits.
         */
        fun create(properties: Map<String, Any?>): HeliumUserTraits = HeliumUserTraits(properties.toMap())
    }
}
