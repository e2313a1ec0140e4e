package com.galvitor.chat.routing

// Enum to identify the zone level.
enum class ZoneLevel { METRO, DISTRICT, NEIGHBORHOOD }
