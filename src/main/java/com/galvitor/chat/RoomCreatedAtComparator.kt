/*
 * Orders rooms by createdAt descending, newest first, by swapping the arguments.
 */
package com.galvitor.chat

class RoomCreatedAtComparator : Comparator<MainActivity.Room> {
    override fun compare(a: MainActivity.Room, b: MainActivity.Room) = compareValues(b.createdAt, a.createdAt)
}
