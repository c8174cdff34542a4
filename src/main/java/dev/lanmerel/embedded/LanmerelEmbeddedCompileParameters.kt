package dev.lanmerel.embedded

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.workers.WorkParameters

/**
 * Gradle `WorkParameters` contract for [LanmerelEmbeddedCompileWorker].
 */
interface LanmerelEmbeddedCompileParameters : WorkParameters {
    /**
     * Only the roots; the worker compiles the closure the scanner derives from these files, not
     * every file listed.
     */
    val sourceRoots: ConfigurableFileCollection
    val classpath: ConfigurableFileCollection
    val pluginClasspath: ConfigurableFileCollection
    /**
     * Each key/value pair becomes one plugin option under the lanmerel plugin id; absent means no
     * options.
     */
    val pluginOptions: MapProperty<String, String>
    val outputDir: DirectoryProperty
    val moduleName: Property<String>
    val languageVersion: Property<String>
    val apiVersion: Property<String>
    val jvmTarget: Property<String>
    val diagnosticsOutput: RegularFileProperty
    /**
     * Parsed first, so any setting the worker assigns itself overrides a matching flag here.
     */
    val freeCompilerArgs: ListProperty<String>
}
