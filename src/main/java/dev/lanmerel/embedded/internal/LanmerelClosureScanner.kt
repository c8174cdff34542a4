/*
 * Narrows a list of source files to the Kotlin files reachable from annotated root declarations,
 * using the Kotlin compiler's PSI parser only for syntax, never for name resolution.
 * `discoverClosure` guards the scan, and `scanInternal` parses each existing `.kt` file once into
 * a `FileInfo` holding its top-level declared names, the simple names it references and a root
 * flag. It then builds a name-to-files index and walks it breadth-first from the root files. Each
 * scan that reaches parsing creates its own compiler environment under a disposable and releases
 * it in a `finally` block. With no `.kt` input, no roots or a thrown scan, every input is kept.
 */
package dev.lanmerel.embedded.internal

import java.io.File
import kotlin.collections.ArrayDeque
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.com.intellij.openapi.Disposable
import org.jetbrains.kotlin.com.intellij.openapi.util.Disposer
import org.jetbrains.kotlin.com.intellij.psi.PsiElement
import org.jetbrains.kotlin.com.intellij.psi.PsiElementVisitor
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.kotlin.psi.KtUserType

/**
 * Source-discovery filter. Given a set of source files, returns the `.kt` files transitively
 * reachable from `@LanmerelComposable`, `@LanmerelEntryPoint`, and `@LanmerelViewModel` declarations,
 * plus every non-`.kt` input unchanged.
 *
 * If the scan throws, every input file is returned and the result is marked degraded. A single
 * file that fails to parse is kept unfiltered.
 *
 * Conservative by design (false-include over false-exclude): any reference to a simple name that
 * is declared at top level in some file pulls that file in, even if the reference actually
 * resolves to a different declaration.
 */
public object LanmerelClosureScanner {

    /**
     * [sourceFiles] are the input paths; non-`.kt` entries are kept verbatim.
     * [ClosureScanResult.closureFiles] is always a subset of this input.
     * [diagnosticSink] receives a line for each file that fails to parse, or for a scan that
     * throws.
     */
    public fun discoverClosure(
        sourceFiles: List<File>,
        diagnosticSink: (String) -> Unit = {},
    ): ClosureScanResult {
        // Empty input yields an empty result that is not marked degraded, and no compiler
        // environment is created.
        if (sourceFiles.isEmpty()) {
            return ClosureScanResult(
                roots = emptyList(),
                closureFiles = emptyList(),
                excludedFiles = emptyList(),
                degraded = false,
            )
        }
        // `Throwable` is caught, not just `Exception`, so errors such as a `StackOverflowError`
        // from the recursive PSI visitor also fall back to keeping every file.
        return try {
            scanInternal(sourceFiles, diagnosticSink)
        } catch (t: Throwable) {
            diagnosticSink(
                "LanmerelVM source-discovery: scan threw ${t.javaClass.simpleName}: " +
                    "${t.message ?: "<no message>"} — including every source file " +
                    "(degraded to legacy behaviour)."
            )
            ClosureScanResult(
                roots = emptyList(),
                closureFiles = sourceFiles,
                excludedFiles = emptyList(),
                degraded = true,
            )
        }
    }

    private fun scanInternal(
        sourceFiles: List<File>,
        diagnosticSink: (String) -> Unit,
    ): ClosureScanResult {
        // Only existing `.kt` files take part in parsing, root discovery, symbol indexing and
        // reference resolution; every other entry is passed through unchanged.
        val ktInputs = sourceFiles.filter { it.isFile && it.extension == "kt" }
        // A `.kt` path that does not exist or is a directory fails the `isFile` check, so it lands
        // here and is passed through like any non-`.kt` entry.
        val passthroughInputs = sourceFiles - ktInputs.toSet()
        if (ktInputs.isEmpty()) {
            return ClosureScanResult(
                roots = emptyList(),
                closureFiles = sourceFiles,
                excludedFiles = emptyList(),
                degraded = false,
            )
        }
        // The compiler environment is registered under this disposable, so disposing it in the
        // `finally` below releases the environment on every exit path, including the early return
        // for no roots.
        val parentDisposable = Disposer.newDisposable("LanmerelClosureScanner")
        try {
            val psiFactory = createPsiFactory(parentDisposable)
            val fileInfos = parseAllFiles(ktInputs, psiFactory, diagnosticSink)
            // `getValue` cannot fail here because `parseAllFiles` maps every file in `ktInputs`.
            val rootFiles = ktInputs.filter { fileInfos.getValue(it).hasRootAnnotation }
            // Without any root there is nothing to walk from, so everything is kept and the result
            // is not marked degraded.
            if (rootFiles.isEmpty()) {
                return ClosureScanResult(
                    roots = emptyList(),
                    closureFiles = sourceFiles,
                    excludedFiles = emptyList(),
                    degraded = false,
                )
            }
            // Identity (`===`) is used because a parsed file with no names and no root would be
            // equal to `UNPARSED` under data-class equality.
            val unparsedFiles = ktInputs.filter { fileInfos.getValue(it) === FileInfo.UNPARSED }
            val symbolIndex = buildSymbolIndex(fileInfos)
            val closure = closureWalk(rootFiles, unparsedFiles, fileInfos, symbolIndex)
            val excluded = ktInputs.filter { it !in closure }
            return ClosureScanResult(
                roots = rootFiles,
                closureFiles = closure.toList() + passthroughInputs,
                excludedFiles = excluded,
                degraded = false,
            )
        } finally {
            Disposer.dispose(parentDisposable)
        }
    }

    private fun createPsiFactory(disposable: Disposable): KtPsiFactory {
        val configuration = CompilerConfiguration().apply {
            // Compiler messages are discarded; parse failures are reported only through
            // `diagnosticSink`.
            put(CommonConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
            put(CommonConfigurationKeys.MODULE_NAME, "lanmerel-closure-scan")
        }
        val environment = KotlinCoreEnvironment.createForProduction(
            disposable,
            configuration,
            EnvironmentConfigFiles.JVM_CONFIG_FILES,
        )
        // The environment is needed only for its project, which the factory uses to build PSI
        // trees from text.
        return KtPsiFactory(environment.project, markGenerated = false)
    }

    private fun parseAllFiles(
        ktInputs: List<File>,
        psiFactory: KtPsiFactory,
        diagnosticSink: (String) -> Unit,
    ): Map<File, FileInfo> = ktInputs.associateWith { file ->
        val ktFile = parseOne(file, psiFactory, diagnosticSink)
        // A failed parse maps to the shared `UNPARSED` sentinel, which declares and references
        // nothing, so it adds no index entries and pulls in no other files.
        if (ktFile == null) FileInfo.UNPARSED else extractFileInfo(ktFile)
    }

    private fun parseOne(
        file: File,
        psiFactory: KtPsiFactory,
        diagnosticSink: (String) -> Unit,
    ): KtFile? = try {
        // The absolute path serves as the PSI file name, and the text is read with `readText`'s
        // default UTF-8, so both I/O and parser exceptions end up in the catch.
        psiFactory.createFile(file.absolutePath, file.readText())
    } catch (t: Throwable) {
        diagnosticSink(
            "LanmerelVM source-discovery: failed to parse '${file.absolutePath}' " +
                "(${t.javaClass.simpleName}: ${t.message ?: "<no message>"}); including unfiltered."
        )
        null
    }

    /**
     * Each name maps to every file that declares it at top level, and a file appears at most once
     * per name because `declaredSimpleNames` is a set. For example, if `A.kt` and `B.kt` both
     * declare `Foo`, the result is `Foo -> [A.kt, B.kt]`.
     */
    private fun buildSymbolIndex(fileInfos: Map<File, FileInfo>): Map<String, List<File>> {
        val index = LinkedHashMap<String, MutableList<File>>()
        for ((file, info) in fileInfos) {
            for (name in info.declaredSimpleNames) {
                index.getOrPut(name) { ArrayList() }.add(file)
            }
        }
        return index
    }

    // Breadth-first walk from the root files; unparsed files are always kept. Any reference to a
    // name declared in a known file adds that file, regardless of resolution context.
    private fun closureWalk(
        rootFiles: List<File>,
        unparsedFiles: List<File>,
        fileInfos: Map<File, FileInfo>,
        symbolIndex: Map<String, List<File>>,
    ): LinkedHashSet<File> {
        // Unparsed files are placed in the closure but never queued, since they have no references
        // to follow.
        val closure = LinkedHashSet<File>().apply {
            addAll(rootFiles)
            addAll(unparsedFiles)
        }
        val worklist = ArrayDeque<File>(rootFiles)
        while (worklist.isNotEmpty()) {
            val current = worklist.removeFirst()
            // Every queued file comes from `rootFiles` or the symbol index, and both draw only on
            // keys of `fileInfos`.
            val info = fileInfos[current] ?: continue
            visitReferences(info, symbolIndex, closure, worklist)
        }
        return closure
    }

    private fun visitReferences(
        info: FileInfo,
        symbolIndex: Map<String, List<File>>,
        closure: LinkedHashSet<File>,
        worklist: ArrayDeque<File>,
    ) {
        for (name in info.referencedSimpleNames) {
            val owners = symbolIndex[name] ?: continue
            for (owner in owners) {
                // `add` returns true only the first time a file joins the closure, so each file is
                // queued at most once and the walk ends. If a root refers to `Foo`, both `A.kt`
                // and `B.kt` are added and later scanned.
                if (closure.add(owner)) worklist.addLast(owner)
            }
        }
    }

    private fun extractFileInfo(ktFile: KtFile): FileInfo {
        val declaredNames = LinkedHashSet<String>()
        val referencedNames = LinkedHashSet<String>()
        var hasRoot = false
        // Only top-level declarations are indexed or checked for root annotations; class members
        // and nested declarations contribute only the names they reference.
        for (declaration in ktFile.declarations) {
            val declName = declaration.name ?: continue
            declaredNames += declName
            if (isAnnotatedAsRoot(declaration)) hasRoot = true
        }
        // The visitor descends through the whole tree, import directives included, so an imported
        // name also counts as a reference.
        ktFile.accept(object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                when (element) {
                    is KtSimpleNameExpression -> referencedNames += element.getReferencedName()
                    is KtUserType -> element.referencedName?.let { referencedNames += it }
                    is KtAnnotationEntry -> element.shortName?.asString()?.let { referencedNames += it }
                }
                // The base visitor does not recurse by itself, so without this call only the file
                // node would be examined.
                element.acceptChildren(this)
            }
        })
        return FileInfo(
            declaredSimpleNames = declaredNames,
            referencedSimpleNames = referencedNames,
            hasRootAnnotation = hasRoot,
        )
    }

    /**
     * The match uses the annotation's short name only, so an annotation with one of these simple
     * names from any package counts as a root.
     */
    private fun isAnnotatedAsRoot(declaration: KtDeclaration): Boolean =
        declaration.annotationEntries.any { entry ->
            entry.shortName?.asString() in ROOT_ANNOTATIONS
        }

    private val ROOT_ANNOTATIONS = setOf(
        "LanmerelComposable",
        "LanmerelEntryPoint",
        "LanmerelViewModel",
    )

    private data class FileInfo(
        val declaredSimpleNames: Set<String>,
        val referencedSimpleNames: Set<String>,
        val hasRootAnnotation: Boolean,
    ) {
        companion object {
            /**
             * A single shared instance, so `scanInternal` can detect unparsed files by identity.
             */
            val UNPARSED: FileInfo = FileInfo(emptySet(), emptySet(), hasRootAnnotation = false)
        }
    }
}
