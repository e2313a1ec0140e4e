package com.galvitor.chat.zone

/** How far a carrier can read a routing hint: the levels of the destination it shares. */
enum class DecryptionLevel { NONE, METRO, DISTRICT, NEIGHBORHOOD }
