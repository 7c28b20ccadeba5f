/*
 * Keeps each trigger's answer as a boolean in a private preferences file, keyed by the trigger
 * itself. setAll clears the file before writing, so a trigger left out of the new map reads back
 * as null.
 */
package com.velnelia.paywall.delegate

import android.content.Context
import androidx.core.content.edit

/**
 * SharedPreferences-backed [PersistedEntitlementStorage]: one boolean per trigger.
 */
internal class PersistedEntitlementStorageImpl(context: Context) : PersistedEntitlementStorage {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The contains check tells "no answer" (null) apart from a stored false.
     */
    override fun get(trigger: String): Boolean? =
        if (prefs.contains(trigger)) prefs.getBoolean(trigger, false) else null

    override fun setAll(entitlements: Map<String, Boolean>) {
        prefs.edit {
            clear()
            entitlements.forEach { (trigger, entitled) -> putBoolean(trigger, entitled) }
        }
    }

    companion object {
        private const val PREFS_NAME = "helium_persisted_entitlements"
    }
}
