/*
 * Persists a single paired receiver profile, keeping the certificate fingerprint in a SecretStore
 * and every other field in private shared preferences. write puts the fingerprint into the secret
 * store and removes any plain-preference copy. read rebuilds the profile and, if needed, moves a
 * plain-preference fingerprint into the secret store. clear empties both stores.
 */
package com.garmetia.app.core

import android.content.Context

import com.garmetia.app.R

class PcReceiverStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("pc-receiver-profile", Context.MODE_PRIVATE)
    private val secrets = SecretStore(context)

    fun read(): PcReceiverProfile? {
        // A missing device_id means nothing is paired, so null is returned before the fingerprint
        // lookup, which would otherwise throw.
        val deviceId = preferences.getString("device_id", null) ?: return null
        return PcReceiverProfile(
            deviceId = deviceId,
            displayName = preferences.getString("display_name", "Photo Offload") ?: "Photo Offload",
            address = preferences.getString("address", "").orEmpty(),
            port = preferences.getInt("port", 43821),
            certificateFingerprint = fingerprint(),
            pairedAt = preferences.getLong("paired_at", 0L)
        )
    }

    fun write(profile: PcReceiverProfile) {
        // The secret is written before the preferences, and the edit also removes the older plain
        // "fingerprint" key.
        secrets.write("pc-receiver.fingerprint", profile.certificateFingerprint)
        preferences.edit()
            .putString("device_id", profile.deviceId)
            .putString("display_name", profile.displayName)
            .putString("address", profile.address)
            .putInt("port", profile.port)
            .remove("fingerprint")
            .putLong("paired_at", profile.pairedAt)
            .apply()
    }

    // Reads the pinned fingerprint from the secret store, migrating a legacy plain-preference value if present.
    private fun fingerprint(): String {
        // A value already in the secret store wins, so a leftover plain value is ignored.
        secrets.read("pc-receiver.fingerprint")?.let { return it }
        val legacy = preferences.getString("fingerprint", null).orEmpty()
        if (legacy.isNotEmpty()) {
            secrets.write("pc-receiver.fingerprint", legacy)
            // commit runs synchronously, so the plain copy is removed before the migrated value is
            // returned.
            preferences.edit().remove("fingerprint").commit()
            return legacy
        }
        // When device_id exists but no fingerprint is found anywhere, read throws instead of
        // returning a profile that could not pin the server.
        throw IllegalStateException(context.getString(R.string.backup_pair_required))
    }

    fun clear() {
        secrets.remove("pc-receiver.fingerprint")
        preferences.edit().clear().apply()
    }
}
