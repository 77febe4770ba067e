/*
 * Keeps the Array<String> generic type at runtime for Jackson deserialization.
 */
package de.bralevel.dashface.scripting

import com.fasterxml.jackson.core.type.TypeReference

class StringQueryTypeReference : TypeReference<Array<String>>()
