package dev.lanmerel.embedded.entrypoint

import kotlinx.serialization.Serializable

/**
 * Serialized shape of the `LanmerelScreen` call-site catalog: the resolved [callSites] plus the
 * source [declarations].
 *
 * **Versioned** so that a mismatch is a loud [SchemaVersionMismatchException] rather than a
 * silent mis-decode.
 */
@Serializable
data class LanmerelScreenCallSiteCatalog(
    val schemaVersion: Int = LanmerelScreenCallSite.SCHEMA_VERSION,
    val callSites: List<LanmerelScreenCallSite> = emptyList(),
    val declarations: List<LanmerelEntryPointDeclaration> = emptyList(),
)
