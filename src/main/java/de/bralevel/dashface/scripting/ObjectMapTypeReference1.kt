package de.bralevel.dashface.scripting

import com.fasterxml.jackson.core.type.TypeReference

// Type references for Jackson's ObjectMapper
class ObjectMapTypeReference1 : TypeReference<Map<String, Any>>()
