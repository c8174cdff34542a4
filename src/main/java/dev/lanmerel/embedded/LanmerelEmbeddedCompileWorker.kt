package dev.lanmerel.embedded

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import dev.lanmerel.embedded.internal.CapturingMessageCollector
import dev.lanmerel.embedded.internal.ClosureScanResult
import dev.lanmerel.embedded.internal.LanmerelClosureScanner
import java.io.File
import org.gradle.workers.WorkAction
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments
import org.jetbrains.kotlin.cli.common.arguments.parseCommandLineArguments
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.jetbrains.kotlin.config.Services

/**
 * Gradle `WorkAction` that invokes the Kotlin K2JVMCompiler in-process.
 *
 * # Pipeline
 *
 * 1. Build a [CapturingMessageCollector] and pass it to the compiler.
 * 2. Discover the source closure from [LanmerelEmbeddedCompileParameters.sourceRoots].
 * 3. Assemble [K2JVMCompilerArguments] with the lanmerel plugin classpath,
 *    plugin options, classpath, and output directory.
 * 4. Run [K2JVMCompiler.exec].
 * 5. Persist the captured diagnostics stream to
 *    [LanmerelEmbeddedCompileParameters.diagnosticsOutput].
 * 6. If the compiler exit code is anything other than `OK`, throw
 *    [LanmerelEmbeddedCompileException].
 */
abstract class LanmerelEmbeddedCompileWorker : WorkAction<LanmerelEmbeddedCompileParameters> {

    companion object {
        /**
         * Plugin id used as the `-P plugin:<id>:<key>=<value>` prefix.
         */
        const val LANMEREL_PLUGIN_ID: String = "dev.lanmerel.compiler"
    }

    override fun execute() {
        val collector = CapturingMessageCollector()
        val diagnosticsFile = parameters.diagnosticsOutput.get().asFile

        // try/finally so the diagnostics file is written even when argument parsing, scanning or
        // the compiler throws; the throw then propagates and the exit-code check is skipped.
        val exitCode = try {
            runCompiler(collector)
        } finally {
            // Always write diagnostics, on success or failure.
            flushDiagnostics(collector, diagnosticsFile)
        }

        if (exitCode != ExitCode.OK) {
            // Counts only ERROR entries, so warnings never inflate the reported count; a failing
            // exit with zero errors is still thrown.
            val errorCount = collector.snapshot().count {
                it.severity == EmbeddedDiagnostic.Severity.ERROR
            }
            throw LanmerelEmbeddedCompileException(
                exitCode = exitCode.code,
                errorCount = errorCount,
            )
        }
    }

    private fun runCompiler(collector: CapturingMessageCollector): ExitCode {
        return K2JVMCompiler().exec(collector, Services.EMPTY, buildArgs(collector))
    }

    private fun buildArgs(collector: CapturingMessageCollector): K2JVMCompilerArguments {
        // Order of the set is kept as-is; the scanner receives every root file.
        val rawSourceFiles = parameters.sourceRoots.files.toList()

        // Discover the transitive source closure; the scanner's progress
        // messages are forwarded to the collector as LOGGING entries.
        val scanResult = LanmerelClosureScanner.discoverClosure(rawSourceFiles) { message ->
            collector.report(
                severity = CompilerMessageSeverity.LOGGING,
                message = message,
                location = null,
            )
        }

        // Reported before compiling, so the summary precedes compiler messages in the diagnostics
        // file.
        publishScanTelemetry(scanResult, collector)

        // Compiles only the discovered closure; root files the scanner excludes are never passed
        // to the compiler.
        val sources = scanResult.closureFiles.map { it.absolutePath }

        // Joined with the platform separator (':' or ';') into the single string the compiler
        // expects.
        val classpath = parameters.classpath.files
            .joinToString(File.pathSeparator) { it.absolutePath }

        val pluginCp = parameters.pluginClasspath.files
            .map { it.absolutePath }
            .toTypedArray()

        // -P plugin:<id>:<key>=<value> entries for every configured plugin option.
        val lanmerelPluginOpts = serializePluginOptions(parameters.pluginOptions.getOrElse(emptyMap()))

        val output = parameters.outputDir.get().asFile
        // Created up front; the result is ignored, so an existing directory is fine.
        output.mkdirs()

        // User-supplied freeCompilerArgs (e.g. `-Xmulti-platform`, `-opt-in=...`)
        // are parsed into the arguments object; the settings below take precedence.
        val userArgs = parameters.freeCompilerArgs.getOrElse(emptyList())
        // Parsing into a fresh object first lets the assignments below overwrite any user flag for
        // the same setting; an unknown user flag is dropped without a diagnostic.
        val parsed = K2JVMCompilerArguments().apply {
            if (userArgs.isNotEmpty()) {
                parseCommandLineArguments(userArgs, this, overrideArguments = false)
            }
        }

        // Merge lanmerel plugin opts with any user-supplied plugin opts from freeCompilerArgs.
        val combinedPluginOpts = (parsed.pluginOptions ?: emptyArray()) + lanmerelPluginOpts

        // User plugin options come first and lanmerel options are appended, so both sets reach the
        // compiler.
        return parsed.apply {
            freeArgs = sources
            this.classpath = classpath
            destination = output.absolutePath
            pluginClasspaths = pluginCp
            this.pluginOptions = combinedPluginOpts
            // Defaults apply only when the property has no value.
            moduleName = parameters.moduleName.getOrElse("lanmerel-embedded")
            languageVersion = parameters.languageVersion.getOrElse("2.0")
            apiVersion = parameters.apiVersion.getOrElse("2.0")
            jvmTarget = parameters.jvmTarget.getOrElse("17")

            // No stdlib/reflect on the classpath; suppress version and dependency checks.
            noStdlib = true
            // These flags are fixed and cannot be re-enabled through freeCompilerArgs, since they
            // are set after parsing.
            noReflect = true
            suppressVersionWarnings = true
            skipMetadataVersionCheck = true
            skipPrereleaseCheck = true
            allowUnstableDependencies = true
        }
    }

    /**
     * Translates the task's `pluginOptions` map into the `plugin:<id>:<key>=<value>`
     * format that `K2JVMCompilerArguments.pluginOptions` expects, using
     * [LANMEREL_PLUGIN_ID] as the plugin id.
     */
    private fun serializePluginOptions(options: Map<String, String>): Array<String> =
        options.map { (key, value) ->
            "plugin:$LANMEREL_PLUGIN_ID:$key=$value"
        }.toTypedArray()

    /**
     * Emits a single `LOGGING` compiler-message describing how the closure walker
     * narrowed the user's source roots. Skipped on the degraded path and when
     * there are no root files.
     */
    private fun publishScanTelemetry(
        result: ClosureScanResult,
        collector: CapturingMessageCollector,
    ) {
        // The counts are only meaningful when the scanner actually narrowed the roots.
        if (result.degraded) return
        if (result.roots.isEmpty()) return

        val rootCount = result.roots.size
        // Only regular `.kt` files count, so the total is closure plus excluded; e.g. 8 in closure
        // and 2 excluded gives "8 of 10".
        val closureCount = result.closureFiles.count { it.isFile && it.extension == "kt" }
        val excludedCount = result.excludedFiles.size
        collector.report(
            severity = CompilerMessageSeverity.LOGGING,
            message = "LanmerelVM source-discovery: $closureCount of " +
                "${closureCount + excludedCount} `.kt` files in closure " +
                "($rootCount root${if (rootCount == 1) "" else "s"}, " +
                "$excludedCount excluded as native-only).",
            location = null,
        )
    }

    private fun flushDiagnostics(collector: CapturingMessageCollector, file: File) {
        EmbeddedDiagnosticCodec.writeTo(collector.snapshot(), file)
    }
}
