package de.bralevel.dashface.features.configurationHandshake

/**
 * One configuration offered to the user by the configuration handshake: the service to use and
 * the client (Mandant) on it.
 */
class ConfigurationEntry(r: Map<String, Any?>) {
    val serviceUrl: String? = r["ServiceUrl"] as String?
    val client: String? = r["Client"] as String?
}
