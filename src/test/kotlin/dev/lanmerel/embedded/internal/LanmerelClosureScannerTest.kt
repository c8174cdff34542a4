/*
 * Tests closure discovery: files are kept when reached from @LanmerelViewModel roots through the
 * names they use, and the result lists roots, closure files and excluded files.
 */
package dev.lanmerel.embedded.internal

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LanmerelClosureScannerTest {
    @TempDir
    lateinit var dir: File

    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

    @Test
    fun `with no root annotation every input is kept`() {
        // With no root annotated, nothing is pruned and the result is not degraded.
        val inputs = listOf(file("A.kt", "class A"), file("B.kt", "class B : A()"))
        val result = LanmerelClosureScanner.discoverClosure(inputs)
        assertEquals(inputs, result.closureFiles)
        assertFalse(result.degraded)
    }

    @Test
    fun `a name declared in two files or called infix pulls files in and other inputs pass through`() {
        // Root uses Helper and the infix pairWith, so both files that declare Helper and Infix.kt
        // join the closure. strings.xml is not .kt and passes through untouched, while
        // Unreached.kt is excluded. The closure keeps input order.
        val root = file("Root.kt", "@LanmerelViewModel\nclass Root(val helper: Helper) { val pair = 1 pairWith 2 }")
        val first = file("First.kt", "package one\nclass Helper")
        val second = file("Second.kt", "package two\nclass Helper")
        val infix = file("Infix.kt", "infix fun Int.pairWith(other: Int) = this to other")
        val unreached = file("Unreached.kt", "class Unreached")
        val resource = file("strings.xml", "<resources/>")
        val result = LanmerelClosureScanner.discoverClosure(listOf(root, first, second, infix, unreached, resource))
        assertEquals(listOf(root), result.roots)
        assertEquals(listOf(root, first, second, infix, resource), result.closureFiles)
        assertEquals(listOf(unreached), result.excludedFiles)
    }
}
