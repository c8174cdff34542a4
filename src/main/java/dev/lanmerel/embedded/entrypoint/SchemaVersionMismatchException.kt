package dev.lanmerel.embedded.entrypoint

/** The carried `schemaVersion` did not match the expected one. */
class SchemaVersionMismatchException(
    val expected: Int,
    val actual: Int,
) : RuntimeException(
    "LanmerelScreen call-site catalog schemaVersion=$actual, expected=$expected. This usually means " +
        "the Gradle plugin and the embedded-compiler artifact are at incompatible versions \u2014 " +
        "align them via the `lanmerel-bom`.",
)
