/*
 * Minimal runtime: a marker annotation, a screen call that runs its content, and a greeting
 * builder.
 */
package sample

annotation class LanmerelEntryPoint

fun LanmerelScreen(entryPoint: String, content: () -> Unit) = content()

fun greeting(name: String): String = "Hello, $name"
