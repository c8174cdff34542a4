package dev.lanmerel.embedded.entrypoint

import kotlinx.serialization.Serializable

/**
 * A `@LanmerelEntryPoint fun` declaration discovered in source, with the
 * 1-based line of its name.
 */
@Serializable
public data class LanmerelEntryPointDeclaration(
    val simpleName: String,
    val path: String,
    val line: Int,
)
