/*
 * Opens the help dialog from the connect screen and from the Fill tab, and checks that each shows
 * its own topic. assertShows reads each section heading's top edge and requires the list to be
 * already sorted, so the headings must appear in the topic's order.
 */
package com.quanebex.fuelstation

import androidx.compose.ui.test.onNodeWithText
import com.quanebex.fuelstation.ui.HelpTopic
import org.junit.Assert.assertEquals
import org.junit.Test

class HelpTest : AppHarness() {
    private fun assertShows(topic: HelpTopic) {
        compose.onNodeWithText(topic.title).assertExists()
        val tops = topic.sections.map { compose.onNodeWithText(it.first).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
    }

    @Test fun eachScreenOpensItsTopic() {
        launch(bluetoothOn = false)
        tap("?")
        assertShows(HelpTopic.CONNECT)
        tap("Close")
        text("Finding your station").assertDoesNotExist()
        tap("Try demo mode")
        openTab("Fill")
        tap("?")
        assertShows(HelpTopic.FILL)
    }
}
