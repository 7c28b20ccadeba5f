/*
 * The event listener a host passes with one paywall presentation or embedded view; it receives
 * only that paywall's events.
 */
package com.velnelia.paywall.core.event

fun interface PaywallEventHandlers : HeliumEventListener
