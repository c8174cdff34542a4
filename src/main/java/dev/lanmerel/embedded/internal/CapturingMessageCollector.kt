/*
 * Keeps each Kotlin compiler message as an EmbeddedDiagnostic instead of printing it. report
 * appends to a list and sets an error flag, hasErrors reads the flag, snapshot copies the list,
 * and clear resets both.
 */
package dev.lanmerel.embedded.internal

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic.Severity
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSourceLocation
import org.jetbrains.kotlin.cli.common.messages.MessageCollector

internal class CapturingMessageCollector : MessageCollector {
    private val collected = mutableListOf<EmbeddedDiagnostic>()
    /**
     * Once set by an error report, stays true until clear.
     */
    private var sawError = false

    override fun clear() {
        collected.clear()
        sawError = false
    }

    override fun hasErrors(): Boolean = sawError

    override fun report(
        severity: CompilerMessageSeverity,
        message: String,
        location: CompilerMessageSourceLocation?,
    ) {
        if (severity.isError) sawError = true
        collected += EmbeddedDiagnostic(
            severity = severity.toEmbeddedSeverity(),
            message = message,
            path = location?.path,
            line = location?.line ?: -1,
            column = location?.column ?: -1,
            lineContent = location?.lineContent,
        )
    }

    /**
     * Copies the list, so later reports or clear leave an earlier snapshot unchanged.
     */
    fun snapshot(): List<EmbeddedDiagnostic> = collected.toList()

    private fun CompilerMessageSeverity.toEmbeddedSeverity(): Severity = when (this) {
        // EXCEPTION and ERROR both map to ERROR; every other severity maps to the one of the same
        // name.
        CompilerMessageSeverity.EXCEPTION, CompilerMessageSeverity.ERROR -> Severity.ERROR
        CompilerMessageSeverity.STRONG_WARNING -> Severity.STRONG_WARNING
        CompilerMessageSeverity.WARNING -> Severity.WARNING
        CompilerMessageSeverity.INFO -> Severity.INFO
        CompilerMessageSeverity.LOGGING -> Severity.LOGGING
        CompilerMessageSeverity.OUTPUT -> Severity.OUTPUT
    }
}
