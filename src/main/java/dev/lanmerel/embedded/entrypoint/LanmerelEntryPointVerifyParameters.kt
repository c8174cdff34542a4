package dev.lanmerel.embedded.entrypoint

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.workers.WorkParameters

/**
 * Gradle [WorkParameters] for [LanmerelEntryPointVerifyWorker]. The worker
 * scans the Kotlin files under [sourceRoots] and writes the resulting
 * [LanmerelScreenCallSite] catalog to [catalogOutput].
 */
internal interface LanmerelEntryPointVerifyParameters : WorkParameters {
    /**
     * Entries may be single files or directories; directories are walked recursively, and only
     * files ending in ".kt" are scanned.
     */
    val sourceRoots: ConfigurableFileCollection
    val catalogOutput: RegularFileProperty
}
