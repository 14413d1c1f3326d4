/*
 * Plain JUnit tests, with no Android runtime, of HomeLayout's tile ordering, visibility and
 * new-tile rules.
 */
package com.dorletec.generator.ui.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeLayoutTest {
    @Test
    fun arrangeDropsUnknownIdsAndPlacesNewTilesAfterTheirPredecessor() {
        val saved = HomeLayout.Saved(order = listOf("c", "x", "a", "c"))
        // x is unknown and the second c is a duplicate, so both are dropped. d lands after c and b
        // after a, their predecessors in the default list.
        assertEquals(listOf("c", "d", "a", "b"), HomeLayout.arrange(listOf("a", "b", "c", "d"), saved))
    }

    @Test
    fun lockedTilesStayVisibleAndNewIsOnlyKnownAgainstASavedSet() {
        val saved = HomeLayout.Saved(hidden = setOf("a", "b"), known = setOf("a"))
        // b is hidden and not locked, so it is dropped. a is hidden but locked, so it stays.
        assertEquals(listOf("a", "c"), HomeLayout.visible(listOf("a", "b", "c"), setOf("a"), saved))
        assertTrue(HomeLayout.isNew("c", saved))
        assertFalse(HomeLayout.isNew("c", HomeLayout.Saved()))
    }
}
