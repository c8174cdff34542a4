package dev.lanmerel.embedded.entrypoint

import java.io.File
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.com.intellij.openapi.Disposable
import org.jetbrains.kotlin.com.intellij.openapi.util.Disposer
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid
import org.jetbrains.kotlin.psi.psiUtil.getCallNameExpression

/**
 * PSI scanner. Reads a list of Kotlin source files and emits a
 * [LanmerelScreenCallSiteCatalog] with every `LanmerelScreen("entryPoint") { ... }`
 * call site whose entry point is a plain string literal, plus every
 * `@LanmerelEntryPoint` function declaration.
 *
 * Any failure to set up the PSI environment returns an empty catalog
 * with one diagnostic instead of throwing.
 */
public object CallSiteScanner {

    private const val LANMEREL_SCREEN_CALLEE = "LanmerelScreen"

    private const val LANMEREL_ENTRY_POINT_ANNOTATION = "LanmerelEntryPoint"

    /**
     * Scan [sourceFiles] for `LanmerelScreen(...)` call sites. Diagnostics are
     * emitted via [diagnosticSink] so the caller controls how they surface.
     */
    public fun scan(
        sourceFiles: List<File>,
        diagnosticSink: (String) -> Unit = {},
    ): LanmerelScreenCallSiteCatalog {
        if (sourceFiles.isEmpty()) return LanmerelScreenCallSiteCatalog()
        // Every Throwable from setup or scanning is caught, so scan never throws.
        return runCatching { scanInternal(sourceFiles, diagnosticSink) }
            .getOrElse { error ->
                diagnosticSink(
                    "LanmerelVM call-site scan: PSI environment failed (" +
                        "${error.javaClass.simpleName}: ${error.message ?: "<no message>"}); " +
                        "emitting empty catalog. Phase 12D auto-fallback lint will not fire this build."
                )
                LanmerelScreenCallSiteCatalog()
            }
    }

    private fun scanInternal(
        sourceFiles: List<File>,
        diagnosticSink: (String) -> Unit,
    ): LanmerelScreenCallSiteCatalog {
        // Directories, missing paths and any extension other than exactly "kt", such as "kts", are
        // dropped.
        val ktInputs = sourceFiles.filter { it.isFile && it.extension == "kt" }
        if (ktInputs.isEmpty()) return LanmerelScreenCallSiteCatalog()

        val disposable = Disposer.newDisposable("CallSiteScanner")
        try {
            val psiFactory = createPsiFactory(disposable)
            val callSites = mutableListOf<LanmerelScreenCallSite>()
            val declarations = mutableListOf<LanmerelEntryPointDeclaration>()
            for (file in ktInputs) {
                // An unreadable or unparsable file is reported and skipped, and the remaining
                // files are still scanned.
                val ktFile = parseOne(file, psiFactory, diagnosticSink) ?: continue
                walkFile(ktFile, callSites, declarations)
            }
            // Call sites stay in source-walk order; no sorting here.
            return LanmerelScreenCallSiteCatalog(
                callSites = callSites,
                declarations = declarations,
            )
        } finally {
            // Runs on every exit path, so the PSI environment is released even when scanning
            // throws.
            Disposer.dispose(disposable)
        }
    }

    private fun createPsiFactory(disposable: Disposable): KtPsiFactory {
        val configuration = CompilerConfiguration()
        // Compiler messages are discarded, so problems surface only through diagnosticSink.
        configuration.put(CommonConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
        configuration.put(CommonConfigurationKeys.MODULE_NAME, "lanmerel-callsite-scan")
        val environment = KotlinCoreEnvironment.createForProduction(
            disposable,
            configuration,
            EnvironmentConfigFiles.JVM_CONFIG_FILES,
        )
        return KtPsiFactory(environment.project, markGenerated = false)
    }

    private fun parseOne(
        file: File,
        psiFactory: KtPsiFactory,
        diagnosticSink: (String) -> Unit,
    ): KtFile? =
        runCatching {
            psiFactory.createFile(file.absolutePath, file.readText())
        }.getOrElse { error ->
            diagnosticSink(
                "LanmerelVM call-site scan: failed to parse '${file.absolutePath}' " +
                    "(${error.javaClass.simpleName}: ${error.message ?: "<no message>"}); skipping."
            )
            null
        }

    private fun walkFile(
        ktFile: KtFile,
        callSites: MutableList<LanmerelScreenCallSite>,
        declarations: MutableList<LanmerelEntryPointDeclaration>,
    ) {
        val path = ktFile.virtualFile?.path ?: ktFile.name
        // Records `LanmerelScreen(...)` call sites and `@LanmerelEntryPoint fun`
        // declarations in a single pass.
        ktFile.accept(object : KtTreeVisitorVoid() {
            override fun visitCallExpression(expression: KtCallExpression) {
                // The super call keeps descending into child nodes.
                super.visitCallExpression(expression)
                val callee = expression.getCallNameExpression() ?: return
                // Matching is by simple name only, without resolution, so any function called
                // LanmerelScreen, qualified or not, is recorded.
                if (callee.getReferencedName() != LANMEREL_SCREEN_CALLEE) return
                val entryPoint = extractEntryPointArgument(expression) ?: return
                val overload = detectOverload(expression)
                val (line, column) = lineAndColumnOf(ktFile, callee.textOffset)
                callSites += LanmerelScreenCallSite(
                    entryPoint = entryPoint,
                    overload = overload,
                    path = path,
                    line = line,
                    column = column,
                )
            }

            override fun visitNamedFunction(function: KtNamedFunction) {
                super.visitNamedFunction(function)
                // Record every named function carrying the annotation,
                // matched by its short name.
                val annotated = function.annotationEntries.any { ann ->
                    ann.shortName?.identifier == LANMEREL_ENTRY_POINT_ANNOTATION
                }
                if (!annotated) return
                val simpleName = function.name ?: return
                val nameOffset = function.nameIdentifier?.textOffset ?: function.textOffset
                // Only the line is kept, because declarations carry no column.
                val (line, _) = lineAndColumnOf(ktFile, nameOffset)
                declarations += LanmerelEntryPointDeclaration(
                    simpleName = simpleName,
                    path = path,
                    line = line,
                )
            }
        })
    }

    /**
     * Pull `entryPoint = "..."` out of a [KtCallExpression]. Recognises:
     *  - explicit `entryPoint = "..."` named argument
     *  - otherwise the first positional argument (`LanmerelScreen("...")`)
     * Returns null when the argument is not a plain string literal
     * (template, variable, dotted form, enum reference).
     */
    private fun extractEntryPointArgument(callExpression: KtCallExpression): String? {
        val args = callExpression.valueArguments
        val firstNamed = args.firstOrNull { it.getArgumentName()?.asName?.asString() == "entryPoint" }
        // A named entryPoint argument wins wherever it appears. Otherwise the first unnamed
        // argument is used, even if named arguments come before it.
        val first = firstNamed ?: args.firstOrNull { it.getArgumentName() == null } ?: return null
        val expr = first.getArgumentExpression() as? KtStringTemplateExpression ?: return null
        // Plain string literal has exactly one StringTemplateEntry whose text is
        // the body content. Multi-entry templates (interpolations) fall through.
        val entries = expr.entries
        // The entry count must be exactly one. Literals with escapes or interpolation split into
        // several entries, and an empty literal has none, so all of these give null.
        if (entries.size != 1) return null
        // Reject anything that looks like interpolation despite a single entry —
        // the entry text is the literal contents including any "$" sigils.
        val text = entries.single().text
        // A single entry that is itself an interpolation, such as "$id", has text beginning with
        // "$" and is rejected here.
        if (text.startsWith("\$")) return null
        return text
    }

    private fun detectOverload(callExpression: KtCallExpression): LanmerelScreenCallSite.Overload {
        // Trailing-lambda overload puts the lambda outside parentheses in PSI:
        // KtCallExpression.lambdaArguments returns the trailing lambda list.
        return if (callExpression.lambdaArguments.isNotEmpty()) {
            LanmerelScreenCallSite.Overload.TRAILING_LAMBDA
        } else {
            // Any call with no lambda outside the parentheses lands here, including a lambda
            // passed inside them.
            LanmerelScreenCallSite.Overload.AUTO_FALLBACK
        }
    }

    /**
     * Returns a 1-based line and column, counting only '\n' as a break, so a '\r' before it stays
     * at the end of the previous line. For "ab\ncd" at offset 4, one newline is passed, lineStart
     * is 3, and the result is line 2, column 2. The whole prefix is rescanned on every call.
     */
    private fun lineAndColumnOf(ktFile: KtFile, offset: Int): Pair<Int, Int> {
        val source = ktFile.text
        var line = 1
        var lineStart = 0
        // Offsets outside the text are clamped, so a bad offset maps to the start or end of the
        // file instead of throwing.
        val safeOffset = offset.coerceIn(0, source.length)
        for (i in 0 until safeOffset) {
            if (source[i] == '\n') {
                line += 1
                lineStart = i + 1
            }
        }
        return line to (safeOffset - lineStart + 1)
    }
}
