package dev.lanmerel.embedded.diagnostics

import kotlinx.serialization.Serializable

/**
 * Description of a single problem detected in the project.
 *
 * Field meanings:
 *  - severity: one of [Severity].
 *  - message: human-readable description.
 *  - path: path of the affected file when known; null otherwise.
 *  - line / column: position of the problem.
 *  - lineContent: the source line at [line] when available.
 */
@Serializable
data class EmbeddedDiagnostic(
    val severity: Severity,
    val message: String,
    val path: String?,
    val line: Int,
    val column: Int,
    val lineContent: String?
) {
    /**
     * Constants are stored by name in the JSON records, so renaming or removing one makes files
     * written earlier fail to decode.
     */
    @Serializable
    enum class Severity {
        ERROR,
        STRONG_WARNING,
        WARNING,
        INFO,
        LOGGING,
        OUTPUT
    }
}
