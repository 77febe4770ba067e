package de.bralevel.dashface.features.configurationHandshake

import de.bralevel.dashface.models.ServiceResult

/**
 * Answer of the configuration handshake. A missing "Entries" list gives no entries.
 */
class ConfigurationHandshakeResult(r: Map<String, Any?>?) : ServiceResult(r) {
    val entries: List<ConfigurationEntry> =
        (r?.get("Entries") as List<Map<String, Any?>>?)?.map { ConfigurationEntry(it) } ?: emptyList()
}
