/*
 * Lets Room store the three entity enums as text columns by writing each constant's name and
 * reading it back with valueOf.
 */
package com.galvitor.chat.data

import androidx.room.TypeConverter
import com.galvitor.chat.data.entities.DeadManAction
import com.galvitor.chat.data.entities.MessageStatus
import com.galvitor.chat.data.entities.MessageType

/**
 * Type converters for Room database.
 */
class Converters {
    @TypeConverter
    fun fromMessageType(value: MessageType): String = value.name

    /**
     * valueOf throws IllegalArgumentException for a stored string that matches no constant, so
     * renaming a constant breaks reading rows written earlier.
     */
    @TypeConverter
    fun toMessageType(value: String): MessageType = MessageType.valueOf(value)

    @TypeConverter
    fun fromMessageStatus(value: MessageStatus): String = value.name

    @TypeConverter
    fun toMessageStatus(value: String): MessageStatus = MessageStatus.valueOf(value)

    @TypeConverter
    fun fromDeadManAction(value: DeadManAction): String = value.name

    @TypeConverter
    fun toDeadManAction(value: String): DeadManAction = DeadManAction.valueOf(value)
}
