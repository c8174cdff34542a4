package dev.lanmerel.embedded.diagnostics

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Static helpers for the on-disk record format, sharing a single `Json` configuration
 * for reading and writing.
 */
object EmbeddedDiagnosticCodec {

    /**
     * Lets records carrying extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }

    private val listSerializer = ListSerializer(EmbeddedDiagnostic.serializer())

    /**
     * Serialize [diagnostics] as a JSON array. Always produces valid JSON even for an
     * empty list (`"[]"`).
     */
    fun encode(diagnostics: List<EmbeddedDiagnostic>): String =
        json.encodeToString(listSerializer, diagnostics)

    /**
     * Parse the contents of [source] back into diagnostics. Unknown keys are ignored.
     */
    fun decode(source: String): List<EmbeddedDiagnostic> =
        json.decodeFromString(listSerializer, source)

    fun writeTo(diagnostics: List<EmbeddedDiagnostic>, file: File) {
        // Creates missing directories first; a bare file name has no parent, so nothing is
        // created.
        file.parentFile?.mkdirs()
        file.writeText(encode(diagnostics))
    }

    fun readFrom(file: File): List<EmbeddedDiagnostic> {
        // A missing file means no diagnostics; a malformed existing file still throws.
        if (!file.exists()) return emptyList()
        return decode(file.readText())
    }
}
