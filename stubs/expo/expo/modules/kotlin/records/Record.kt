/*
 * Stand-in for Expo modules core (the React Native / Expo host), not the real library: only what
 * this project's files use. A Record is an object handed to JavaScript as a plain object made of
 * its @Field properties.
 */
package expo.modules.kotlin.records

interface Record

/** Marks a Record property that JavaScript sees; it goes on the backing field. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
