package dev.lanmerel.embedded.entrypoint

import java.io.File

import kotlinx.serialization.json.Json

/** JSON ser/de for [LanmerelScreenCallSiteCatalog] via `kotlinx.serialization`. */
object LanmerelScreenCallSiteCodec {

    private val json = Json {
        // Added fields are tolerated; only a schemaVersion change rejects a catalog.
        ignoreUnknownKeys = true
        // Writes schemaVersion even at its default, so a reader with a different default still
        // sees the real version.
        encodeDefaults = true
        prettyPrint = false
    }

    /** JSON-serializes [catalog] to a String. */
    fun encode(catalog: LanmerelScreenCallSiteCatalog): String =
        json.encodeToString(LanmerelScreenCallSiteCatalog.serializer(), catalog)

    /**
     * Parses a catalog and validates its `schemaVersion` against the supported version (1).
     * Mismatch throws [SchemaVersionMismatchException] naming the expected and actual versions.
     *
     * @throws SchemaVersionMismatchException
     */
    fun decode(source: String): LanmerelScreenCallSiteCatalog {
        val catalog = json.decodeFromString(LanmerelScreenCallSiteCatalog.serializer(), source)
        // A document with no schemaVersion key decodes with the default of 1 and passes this
        // check.
        if (catalog.schemaVersion != LanmerelScreenCallSite.SCHEMA_VERSION) {
            throw SchemaVersionMismatchException(
                expected = LanmerelScreenCallSite.SCHEMA_VERSION,
                actual = catalog.schemaVersion,
            )
        }
        return catalog
    }

    /**
     * Writes [catalog] to [file], creating parent directories.
     */
    fun writeTo(catalog: LanmerelScreenCallSiteCatalog, file: File) {
        file.parentFile?.mkdirs()
        file.writeText(encode(catalog))
    }

    /**
     * Reads a catalog from [file] and validates `schemaVersion`. Missing files
     * are treated as an empty catalog.
     */
    fun readFrom(file: File): LanmerelScreenCallSiteCatalog {
        // An absent file skips the version check.
        if (!file.exists()) return LanmerelScreenCallSiteCatalog()
        return decode(file.readText())
    }
}
