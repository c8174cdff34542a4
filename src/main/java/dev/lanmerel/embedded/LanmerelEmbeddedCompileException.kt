package dev.lanmerel.embedded

/**
 * Thrown when the embedded `kotlinc` invocation exits with a non-OK
 * [org.jetbrains.kotlin.cli.common.ExitCode]. The full captured diagnostic
 * stream is written to the diagnostics output file; this exception's
 * [message] cites the count for quick triage.
 */
class LanmerelEmbeddedCompileException(
    val exitCode: Int,
    val errorCount: Int,
    message: String =
        "LanmerelVM embedded compile failed (exit=$exitCode, errors=$errorCount). " +
            "See diagnostics file for per-error detail.",
) : RuntimeException(message)
