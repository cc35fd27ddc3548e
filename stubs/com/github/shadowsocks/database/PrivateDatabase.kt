// Stand-in for the shadowsocks VPN core (not served here): its profile database, kept in memory.
package com.github.shadowsocks.database

class PrivateDatabase private constructor() {
    companion object {
        val profileDao = ProfileDao()
    }

    class ProfileDao internal constructor() {
        private val profiles = HashMap<Long, Profile>()

        /** Stores [profile] under its id (a new one when the id is 0), replacing any profile there; returns the id. */
        @Synchronized
        fun create(profile: Profile): Long {
            if (profile.id == 0L) profile.id = (profiles.keys.maxOrNull() ?: 0L) + 1
            profiles[profile.id] = profile
            return profile.id
        }

        @Synchronized
        internal operator fun get(id: Long): Profile? = profiles[id]
    }
}
