/*
 * Record reporting an entitlement check to JavaScript, where hasEntitlement stays null until it is
 * set.
 */
package expo.modules.paywallsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// Result of an entitlement check
class HasEntitlementResult : Record {
  @Field
  var hasEntitlement: Boolean? = null
}
