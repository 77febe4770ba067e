/*
 * Keeps the List<Map<String, Any>> generic type at runtime for Jackson deserialization.
 */
package de.bralevel.dashface.scripting

import com.fasterxml.jackson.core.type.TypeReference

class MapListTypeReference : TypeReference<List<Map<String, Any>>>()
