package dev.lanmerel.embedded.example

import dev.lanmerel.embedded.LanmerelEmbeddedCompileException
import dev.lanmerel.embedded.LanmerelEmbeddedCompileParameters
import dev.lanmerel.embedded.LanmerelEmbeddedCompileWorker
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import dev.lanmerel.embedded.entrypoint.LanmerelEntryPointVerifyWorker
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSiteCodec
import java.io.File
import javax.inject.Inject
import kotlin.system.exitProcess
import org.gradle.api.DefaultTask
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.exceptions.MultiCauseException
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.workers.WorkerExecutor

/**
 * The part of a Lanmerel Gradle task that submits the two workers to Gradle's Worker API, run in
 * a real Gradle project made by `ProjectBuilder`. Usage: `<source folder> <output folder>`.
 */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <source folder> <output folder>" }
    val output = File(args[1]).absoluteFile
    // The failure is kept rather than thrown so that diagnostics and the catalog are still
    // printed.
    val failure = runCatching { submitLanmerelWorkers(File(args[0]).absoluteFile, output) }.exceptionOrNull()
    // Of the LOGGING entries, only the source-discovery summary is printed.
    EmbeddedDiagnosticCodec.readFrom(File(output, DIAGNOSTICS_FILE)).forEach { d ->
        if (d.severity != EmbeddedDiagnostic.Severity.LOGGING) {
            println("${d.severity} ${d.path}:${d.line}:${d.column}: ${d.message}")
        } else if (d.message.startsWith("LanmerelVM source-discovery:")) {
            println(d.message)
        }
    }
    val catalog = LanmerelScreenCallSiteCodec.readFrom(File(output, CATALOG_FILE))
    catalog.callSites.forEach { println("call site ${it.entryPoint} ${it.overload} ${it.path}:${it.line}:${it.column}") }
    catalog.declarations.forEach { println("entry point ${it.simpleName} ${it.path}:${it.line}") }
    // ProjectBuilder leaves non-daemon threads behind, so the process is ended here.
    if (failure == null) exitProcess(0)
    System.err.println(compileFailureIn(failure)?.message ?: failure.stackTraceToString())
    exitProcess(1)
}

const val DIAGNOSTICS_FILE = "diagnostics.json"
const val CATALOG_FILE = "call-sites.json"

/**
 * Submits the verify worker with [sources] as its source root and the compile worker with the
 * `.kt` files in [sources] and the `kotlin-stdlib` jar, writing everything under [output]; throws
 * what the work threw.
 */
fun submitLanmerelWorkers(
    sources: File,
    output: File,
    compileParameters: LanmerelEmbeddedCompileParameters.() -> Unit = {},
) {
    output.mkdirs()
    // The output folder doubles as the project folder.
    val project = ProjectBuilder.builder().withProjectDir(output).build()
    val task = project.tasks.register("lanmerelWorkers", LanmerelWorkersTask::class.java).get()
    (project as ProjectInternal).services.get(BuildOperationRunner::class.java).run(object : RunnableBuildOperation {
        override fun run(context: BuildOperationContext) = task.submit(sources, output, compileParameters)
        override fun description() = BuildOperationDescriptor.displayName("Lanmerel workers")
    })
}

/** Finds the compile failure among [failure]'s causes, Gradle's multi-cause wrappers included. */
fun compileFailureIn(failure: Throwable?): LanmerelEmbeddedCompileException? = when (failure) {
    // Recursion stops when the cause chain runs out; among several causes the first compile
    // failure found wins.
    null -> null
    is LanmerelEmbeddedCompileException -> failure
    is MultiCauseException -> failure.causes.firstNotNullOfOrNull { compileFailureIn(it) }
    else -> compileFailureIn(failure.cause)
}

abstract class LanmerelWorkersTask @Inject constructor(private val workers: WorkerExecutor) : DefaultTask() {
    fun submit(sources: File, output: File, compileParameters: LanmerelEmbeddedCompileParameters.() -> Unit) {
        // Both workers share one no-isolation queue, so they run in the build's own classloader.
        val queue = workers.noIsolation()
        queue.submit(LanmerelEntryPointVerifyWorker::class.java) {
            // The verify worker gets the folder, while the compile worker gets each .kt file found
            // under it.
            it.sourceRoots.from(sources)
            it.catalogOutput.set(File(output, CATALOG_FILE))
        }
        queue.submit(LanmerelEmbeddedCompileWorker::class.java) {
            it.sourceRoots.from(sources.walkTopDown().filter { f -> f.isFile && f.extension == "kt" }.toList())
            // Unit's class comes from the kotlin-stdlib jar, so its code-source location is that
            // jar.
            it.classpath.from(File(Unit::class.java.protectionDomain.codeSource.location.toURI()))
            it.outputDir.set(File(output, "classes"))
            it.diagnosticsOutput.set(File(output, DIAGNOSTICS_FILE))
            // The caller's block runs last, so it can override the values set above.
            it.compileParameters()
        }
        // await waits for both workers and throws if either failed.
        queue.await()
    }
}
