package dev.lanmerel.embedded.entrypoint

import kotlinx.serialization.Serializable

/**
 * One call site of a Lanmerel entry point found by [CallSiteScanner],
 * together with the overload used and its source position.
 */
@Serializable
data class LanmerelScreenCallSite(
    val entryPoint: String,
    val overload: Overload,
    val path: String,
    val line: Int,
    val column: Int,
) {
    /**
     * Schema version of the catalog format.
     */
    companion object {
        /** Schema version of the call-site catalog. */
        const val SCHEMA_VERSION = 1
    }

    /**
     * Which entry point overload the call site uses; serialized by constant name, so renaming a
     * constant changes the catalog.
     */
    @Serializable
    enum class Overload {
        AUTO_FALLBACK,
        TRAILING_LAMBDA,
    }
}
