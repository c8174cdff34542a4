package dev.lanmerel.embedded.entrypoint

import java.io.File
import org.gradle.workers.WorkAction

/**
 * Gradle [WorkAction] that scans the `.kt` files under the configured
 * source roots using [CallSiteScanner], then writes the resulting
 * catalog to [parameters.catalogOutput] via [LanmerelScreenCallSiteCodec].
 */
internal abstract class LanmerelEntryPointVerifyWorker :
    WorkAction<LanmerelEntryPointVerifyParameters> {

    override fun execute() {
        val rootFiles: Set<File> = parameters.sourceRoots.files
        // A root that is itself a file is kept as is; every root, file or directory, then passes
        // the same ".kt" extension filter.
        val sourceFiles: List<File> = rootFiles.flatMap { root ->
            if (root.isFile) listOf(root)
            else root.walkTopDown().filter { it.isFile }.toList()
        }.filter { it.extension == "kt" }

        // Scanner messages are dropped, so scanning reports nothing in the build log and the
        // catalog is always written.
        val catalog = CallSiteScanner.scan(sourceFiles) { /* scanner messages are ignored */ }

        // Throws if no output file was configured.
        val output = parameters.catalogOutput.get().asFile
        LanmerelScreenCallSiteCodec.writeTo(catalog, output)
    }
}
