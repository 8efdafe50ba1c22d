/*
 * Checks Diag, an in-memory log ring that setup can mirror to a file. The ring keeps the newest
 * MAX_LINES lines. setup puts the tail of an existing log file first, writes a start header and
 * discards a file that is too big. The file is written off the test thread, so the file checks
 * poll with waitFor.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Polls every 10 ms and fails after five seconds if ok() never holds.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!ok()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10) }
    }

    @Test
    fun ringKeepsTheNewestLines() {
        val d = Diag()
        // Two lines more than the ring holds, so n0 and n1 drop off and n2 becomes the first line.
        repeat(Diag.MAX_LINES + 2) { d.i("n$it") }
        val lines = d.text().split("\n")
        assertEquals(Diag.MAX_LINES, lines.size)
        assertTrue(lines.first().endsWith("  n2"))
        assertTrue(lines.last().endsWith("  n${Diag.MAX_LINES + 1}"))
        d.clear()
        assertEquals(1, d.tail(10).size)
    }

    @Test
    fun setupPutsTheFileTailFirstOnlyOnceAndDropsAnOversizedFile() {
        val f = tmp.newFile().apply { writeText("old1\nold2\n") }
        val d = Diag()
        d.i("early")
        d.setup(f, "H")
        // A second setup with another file and header is ignored: the first file stays in use and
        // the report still starts with H.
        d.setup(tmp.newFile(), "H2")
        waitFor { f.readText().contains("=== запуск · H") }
        // The old file lines come first, ahead of the line logged before setup.
        assertEquals(listOf("old1", "old2"), d.tail(4).take(2))
        assertTrue(d.tail(4)[2].endsWith("early"))
        assertTrue(d.report().startsWith("H\n"))

        // A file of MAX_FILE_BYTES plus more text is over the limit, so its old lines are neither
        // loaded into the ring nor kept in the file.
        val big = tmp.newFile().apply { writeText("x".repeat(Diag.MAX_FILE_BYTES) + "\nold\n") }
        val d2 = Diag()
        d2.setup(big, "B")
        waitFor { big.exists() && big.readText().contains("=== запуск · B") }
        assertFalse("old" in d2.text())
        assertFalse("old" in big.readText())
    }
}
