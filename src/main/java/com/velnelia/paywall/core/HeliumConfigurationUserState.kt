/*
 * Builds per-user state from SharedPreferences, reading a first-seen timestamp and a user seed
 * that persist across sessions. If a value is missing, it creates one, stores it and returns it.
 * create reads both values, and default holds all nulls. A value comes back null only when saving
 * a new one throws.
 */
package com.velnelia.paywall.core

import android.content.SharedPreferences
import android.util.Log

data class HeliumConfigurationUserState(
    val isFirstHeliumSession: Boolean?,
    val heliumFirstSeenDate: Long?,
    val userSeed: Int?
) {
    companion object {
        private const val KEY_FIRST_SEEN_TIME = "heliumFirstSeenTime"
        private const val KEY_USER_SEED = "heliumUserSeed"

        val default = HeliumConfigurationUserState(
            isFirstHeliumSession = null,
            heliumFirstSeenDate = null,
            userSeed = null
        )

        fun create(
            isFirstHeliumSession: Boolean,
            sharedPreferences: SharedPreferences
        ): HeliumConfigurationUserState =
            HeliumConfigurationUserState(
                isFirstHeliumSession = isFirstHeliumSession,
                heliumFirstSeenDate = getFirstSeenTime(sharedPreferences),
                userSeed = getUserSeed(sharedPreferences)
            )

        private fun getFirstSeenTime(sharedPreferences: SharedPreferences): Long? {
            val storedTime = sharedPreferences.getLong(KEY_FIRST_SEEN_TIME, 0)
            // 0 is the getLong default, so it means no time has been stored yet.
            if (storedTime != 0L) {
                return storedTime
            }

            val currentTime = System.currentTimeMillis()
            return try {
                // SharedPreferences apply() writes in the background, so the new time is returned
                // at once without waiting for the write.
                sharedPreferences.edit().apply {
                    putLong(KEY_FIRST_SEEN_TIME, currentTime)
                }.apply()
                currentTime
            } catch (e: Exception) {
                Log.e("Helium", "First seen could not be saved")
                null
            }
        }

        private fun getUserSeed(sharedPreferences: SharedPreferences): Int? {
            val storedSeed = sharedPreferences.getInt(KEY_USER_SEED, 0)
            // 0 marks an unset seed. The range 1..100 never yields 0, so a saved seed is never
            // mistaken for an unset one.
            if (storedSeed != 0) {
                return storedSeed
            }

            // For example, a new seed of 37 is saved, and later calls return 37 from storage.
            val newSeed = (1..100).random()
            return try {
                sharedPreferences.edit().apply {
                    putInt(KEY_USER_SEED, newSeed)
                }.apply()
                newSeed
            } catch (e: Exception) {
                Log.e("Helium", "User seed could not be saved")
                null
            }
        }
    }
}
