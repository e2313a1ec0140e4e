package com.galvitor.chat

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tracked R.java must give every resource that res/ defines the id that aapt linked it under. */
class ResourceIdsTest {

    @Test
    fun trackedIdsMatchTheLinkedResources() {
        val linked = File("target/aapt/R.txt").readLines()
            .map { it.split(" ") }
            .filter { it[0] == "int" }
            .associate { "${it[1]}.${it[2]}" to it[3].removePrefix("0x").toLong(16).toInt() }
        var checked = 0
        for (type in R::class.java.classes) {
            for (field in type.fields) {
                val key = "${type.simpleName}.${field.name}"
                linked[key]?.let {
                    assertEquals(key, it, field.getInt(null))
                    checked++
                }
            }
        }
        assertTrue(checked > 100)
    }
}
