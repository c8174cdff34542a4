/*
 * Runs both Lanmerel workers once, through Gradle's WorkerExecutor, on a three-file sample folder,
 * and then checks what they left in the output folder: compiled classes, the diagnostics JSON and
 * the call-site catalog. The per-class lifecycle lets the non-static @BeforeAll fill instance
 * fields that every read-only test shares. The failing-compile and compiler-options tests run
 * their own submissions in separate temp roots, so they cannot disturb the shared output.
 */
package dev.lanmerel.embedded

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic.Severity
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import dev.lanmerel.embedded.entrypoint.LanmerelEntryPointDeclaration
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSiteCodec
import dev.lanmerel.embedded.example.CATALOG_FILE
import dev.lanmerel.embedded.example.DIAGNOSTICS_FILE
import dev.lanmerel.embedded.example.compileFailureIn
import dev.lanmerel.embedded.example.submitLanmerelWorkers
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The workers as Gradle's WorkerExecutor runs them, submitted by the example's own code. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LanmerelWorkersTest {
    /**
     * Set once in runWorkersOnSample and only read afterwards, so tests may run in any order.
     */
    private lateinit var sources: File
    private lateinit var output: File

    @BeforeAll
    fun runWorkersOnSample(@TempDir dir: File) {
        sources = File(dir, "src")
        output = File(dir, "out")
        // Home.kt is the only root. It reaches Runtime.kt through LanmerelEntryPoint,
        // LanmerelScreen and greet, while nothing names NativeBridge, so Native.kt should fall
        // outside the closure.
        write(
            sources,
            "Home.kt" to "package app\n\n@LanmerelEntryPoint\nfun home() {\n    LanmerelScreen(\"home\") { greet() }\n}\n",
            "Runtime.kt" to "package app\n\nannotation class LanmerelEntryPoint\n" +
                "fun LanmerelScreen(entryPoint: String, content: () -> Unit) = content()\nfun greet() {}\n",
            "Native.kt" to "package app\n\nclass NativeBridge\n",
        )
        // Any failure here fails the whole class, since every test reads this output.
        submitLanmerelWorkers(sources, output)
    }

    @Test
    fun `compile worker compiles only the closure of the roots`() {
        // Classes land under the package folder "app". list() gives null if the folder is missing,
        // and the !! turns that into a test failure.
        val classes = File(output, "classes/app").list()!!.toSet()
        assertTrue(classes.containsAll(setOf("HomeKt.class", "RuntimeKt.class", "LanmerelEntryPoint.class")), "$classes")
        assertFalse("NativeBridge.class" in classes)
        // Three .kt files: Home.kt is the root, Runtime.kt is pulled in and Native.kt is excluded,
        // giving "2 of 3 … 1 root, 1 excluded".
        assertTrue("LanmerelVM source-discovery: 2 of 3 `.kt` files in closure (1 root, 1 excluded" in
            File(output, DIAGNOSTICS_FILE).readText())
    }

    @Test
    fun `verify worker writes the call sites and declarations of a folder walk`() {
        val catalog = LanmerelScreenCallSiteCodec.readFrom(File(output, CATALOG_FILE))
        val home = File(sources, "Home.kt").absolutePath
        assertEquals(
            listOf(LanmerelScreenCallSite("home", LanmerelScreenCallSite.Overload.TRAILING_LAMBDA, home, 5, 5)),
            catalog.callSites,
        )
        assertEquals(listOf(LanmerelEntryPointDeclaration("home", home, 4)), catalog.declarations)
    }

    @Test
    fun `diagnostics the worker wrote read back through the codec`() {
        // The source-discovery summary comes first, as a LOGGING entry with no file path.
        val first = EmbeddedDiagnosticCodec.readFrom(File(output, DIAGNOSTICS_FILE)).first()
        assertEquals(Severity.LOGGING, first.severity)
        assertTrue(first.message.startsWith("LanmerelVM source-discovery: 2 of 3"))
        assertEquals(null, first.path)
    }

    @Test
    fun `catalog the worker wrote reads back whole through the codec`() {
        val file = File(output, CATALOG_FILE)
        val catalog = LanmerelScreenCallSiteCodec.readFrom(file)
        assertEquals(1, catalog.callSites.size)
        // Re-encoding must reproduce the file text exactly, so the codec round trip loses and
        // reorders nothing.
        assertEquals(file.readText(), LanmerelScreenCallSiteCodec.encode(catalog))
    }

    @Test
    fun `a type error fails the work and its diagnostics are still written`(@TempDir root: File) {
        write(File(root, "src"), "Bad.kt" to "@LanmerelEntryPoint\nfun bad(): Int =\n    \"text\"\nannotation class LanmerelEntryPoint\n")
        // compileFailureIn digs the compile exception out of Gradle's wrapping causes.
        val failure = compileFailureIn(runCatching { submitLanmerelWorkers(File(root, "src"), File(root, "out")) }.exceptionOrNull())
        val errors = EmbeddedDiagnosticCodec.readFrom(File(root, "out/$DIAGNOSTICS_FILE")).filter { it.severity == Severity.ERROR }
        assertNotNull(failure)
        // The exception's count matches the ERROR entries on disk, which shows the diagnostics
        // were written even though the work failed.
        assertEquals(errors.size, failure!!.errorCount)
        assertEquals(listOf(Triple(File(root, "src/Bad.kt").absolutePath, 3, 5)), errors.map { Triple(it.path, it.line, it.column) })
    }

    @Test
    fun `plugin options and free compiler args reach the compiler`(@TempDir root: File) {
        // Calling the @Deprecated old() gives exactly one warning and no error.
        write(
            File(root, "src"),
            "Main.kt" to "@LanmerelEntryPoint\nfun main() = old()\nannotation class LanmerelEntryPoint\n" +
                "@Deprecated(\"use new\")\nfun old() {}\n",
        )
        // Main.kt has no package, so its class sits directly under classes.
        submitLanmerelWorkers(File(root, "src"), File(root, "ok")) { pluginOptions.put("mode", "debug") }
        assertTrue(File(root, "ok/classes/MainKt.class").isFile)

        val failure = runCatching {
            // -Werror turns that single deprecation warning into the one error counted below.
            submitLanmerelWorkers(File(root, "src"), File(root, "strict")) { freeCompilerArgs.add("-Werror") }
        }.exceptionOrNull()
        assertEquals(1, compileFailureIn(failure)?.errorCount)
    }

    private fun write(folder: File, vararg files: Pair<String, String>) {
        folder.mkdirs()
        files.forEach { (name, text) -> File(folder, name).writeText(text) }
    }
}
