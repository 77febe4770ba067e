/*
 * Keeps the Map<String, String> generic type at runtime for Jackson deserialization.
 */
package de.bralevel.dashface.scripting

import com.fasterxml.jackson.core.type.TypeReference

class StringMapTypeReference2 : TypeReference<Map<String, String>>()
