/*
 * Keeps the Map<String, Any> generic type at runtime for Jackson deserialization.
 */
package de.bralevel.dashface.scripting

import com.fasterxml.jackson.core.type.TypeReference

class ObjectMapTypeReference5 : TypeReference<Map<String, Any>>()
