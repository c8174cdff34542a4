/*
 * Tests the source scanner that records LanmerelScreen call sites, along with the catalog and
 * diagnostics codecs' edge cases. The scan helper writes one source file and reduces each call
 * site to its entry point and overload.
 */
package dev.lanmerel.embedded.entrypoint

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite.Overload.AUTO_FALLBACK
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite.Overload.TRAILING_LAMBDA
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CallSiteScannerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Every call overwrites the same Screens.kt in the per-test temp folder.
     */
    private fun scan(source: String) =
        CallSiteScanner.scan(listOf(File(dir, "Screens.kt").apply { writeText(source) })).callSites
            .map { it.entryPoint to it.overload }

    @Test
    fun `a named entryPoint wins and only plain literals are recorded`() {
        // Only the named argument is kept. The interpolated "home-$id", the escaped "tab\tbar" and
        // the empty literal are not recorded.
        val found = scan(
            """
            fun screens(id: String) {
                LanmerelScreen("title", entryPoint = "named") {}
                LanmerelScreen("home-${'$'}id") {}
                LanmerelScreen("tab\tbar") {}
                LanmerelScreen("") {}
            }
            """.trimIndent()
        )
        assertEquals(listOf("named" to TRAILING_LAMBDA), found)
    }

    @Test
    fun `a lambda inside the parentheses is the auto fallback overload`() {
        // A lambda passed inside the parentheses maps to AUTO_FALLBACK, and one after them maps to
        // TRAILING_LAMBDA. Source order is kept.
        val found = scan("fun screens() {\n    LanmerelScreen(\"inside\", {})\n    LanmerelScreen(\"trailing\") {}\n}\n")
        assertEquals(listOf("inside" to AUTO_FALLBACK, "trailing" to TRAILING_LAMBDA), found)
    }

    @Test
    fun `another catalog schemaVersion is rejected`() {
        val e = assertThrows<SchemaVersionMismatchException> {
            LanmerelScreenCallSiteCodec.decode("""{"schemaVersion":2,"callSites":[]}""")
        }
        // The codec expects schemaVersion 1, and the JSON carries 2.
        assertEquals(1 to 2, e.expected to e.actual)
    }

    @Test
    fun `missing catalog and diagnostics files read as empty`() {
        // A missing file gives the default empty catalog and an empty diagnostics list rather than
        // an error.
        assertEquals(LanmerelScreenCallSiteCatalog(), LanmerelScreenCallSiteCodec.readFrom(File(dir, "none.json")))
        assertTrue(EmbeddedDiagnosticCodec.readFrom(File(dir, "none.json")).isEmpty())
    }
}
