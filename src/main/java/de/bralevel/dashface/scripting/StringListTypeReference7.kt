/*
 * Keeps the List<String> generic type at runtime for Jackson deserialization.
 */
package de.bralevel.dashface.scripting

import com.fasterxml.jackson.core.type.TypeReference

class StringListTypeReference7 : TypeReference<List<String>>()
