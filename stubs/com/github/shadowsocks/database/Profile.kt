// Stand-in for the shadowsocks VPN core (not served here): a server profile, with the fields the app sets.
package com.github.shadowsocks.database

class Profile {
    var id: Long = 0
    var name: String? = ""
    var host: String = ""
}
