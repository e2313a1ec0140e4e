/*
 * Orders contacts by lastSeenAt descending, so the most recently seen come first.
 */
package com.galvitor.chat

import com.galvitor.chat.data.entities.Contact

class ContactLastSeenDescendingComparator : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact) = compareValues(b.lastSeenAt, a.lastSeenAt)
}
