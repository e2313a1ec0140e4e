/*
 * Exercises the mule dashboard opened from the chat screen, which lists the mesh service's stored
 * DTN messages by destination zone. Each test goes online, starts the service through MeshHarness,
 * stores messages and clicks through the dashboard, reading its state from the visible texts. One
 * test follows a run from selection to its end, then adds, visits and deletes a rendezvous point.
 * The other checks the cap on how many destinations can be selected.
 */
package com.galvitor.chat

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Mule Dashboard that the chat screen opens, over the mesh service's stored DTN messages. */
@RunWith(RobolectricTestRunner::class)
class MuleDashboardTest {

    /**
     * A new harness per test instance; stop closes it after each test so the activity and service
     * do not carry over.
     */
    private val mesh = MeshHarness()

    @After
    fun stop() = mesh.close()

    @Test
    fun aRunCarriesAPendingZoneAndRendezvousPointsAreKept() {
        mesh.online()
        // With no relay URL the room message cannot leave the device and stays in the DTN store.
        val messenger = mesh.thisDevice(relayUrl = null)
        // offline: a room message waits in the DTN store for its zone
        runBlocking {
            messenger.setCurrentRoom("r", ByteArray(32), "A")
            messenger.sendRoomMessage("to be carried", "m-1")
        }
        // The dashboard labels the pending message with the service's current neighborhood,
        // derived from the fix that online set.
        val zone = mesh.service!!.get().getCurrentZone()!!.neighborhood.value
        val main = mesh.main!!
        TestApp.waitFor { "Mule Dashboard" in TestApp.screen(main) }
        TestApp.click(main, "Mule Dashboard")
        // A zone line shows a checkbox mark, the zone and its message count; here one message is
        // waiting.
        TestApp.waitFor { "☐ $zone: 1" in TestApp.screen(main) }

        TestApp.click(main, "☐ $zone: 1")
        TestApp.waitFor { TestApp.screen(main).any { it.startsWith("No run. Selected: 1 messages") } }
        TestApp.click(main, "Start run")
        // Starting the run loads the one selected message; no peer is met, so nothing is delivered
        // or received.
        TestApp.waitFor { TestApp.screen(main).any { it.startsWith("Run to $zone: 1 loaded, 0 delivered, 0 received") } }
        TestApp.click(main, "End run")
        // Ending the run adds it to the totals: one run, none delivered.
        TestApp.waitFor { TestApp.screen(main).any { it.startsWith("No run") && it.contains("Runs 1, delivered 0") } }

        // The point is named through the field whose hint is "Name" before it is added.
        TestApp.screenEdits(main).first { it.hint == "Name" }.setText("Bakery")
        TestApp.click(main, "Add point here")
        TestApp.waitFor { "Bakery  (0 visits)" in TestApp.screen(main) }
        TestApp.click(main, "Visited")
        TestApp.waitFor { "Bakery  (1 visits)" in TestApp.screen(main) }
        TestApp.click(main, main.getString(R.string.action_delete))
        TestApp.waitFor { TestApp.screen(main).none { it.endsWith("visits)") } }
        // Deleting on screen must also remove the point from the service's rendezvous store.
        assertTrue(mesh.service!!.get().rendezvousStore.getAll().isEmpty())
    }

    @Test
    fun atMostTenDestinationsAreChosen() {
        mesh.online()
        mesh.thisDevice(relayUrl = null)
        val now = System.currentTimeMillis()
        // Stores eleven messages, listed on the dashboard under zones 10 through 20, one message
        // each.
        runBlocking {
            (10..20).forEach { n ->
                mesh.service!!.get().persistentMessageStore!!.addMessage(com.galvitor.chat.data.entities.DtnMessage(
                    "m$n", "", "$n", ByteArray(4), ByteArray(8), 2, now, now + 3_600_000, now))
            }
        }
        val main = mesh.main!!
        TestApp.waitFor { "Mule Dashboard" in TestApp.screen(main) }
        TestApp.click(main, "Mule Dashboard")
        TestApp.waitFor { TestApp.screen(main).count { it.startsWith("☐") } == 11 }
        (10..20).forEach { TestApp.click(main, "☐ $it: 1") }
        TestApp.waitFor { TestApp.screen(main).any { it.startsWith("No run. Selected: 10 messages") } }
        // Only zone 20, the last one clicked, is left unchecked.
        assertEquals(listOf("☐ 20: 1"), TestApp.screen(main).filter { it.startsWith("☐") })
    }
}
