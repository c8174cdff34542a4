/*
 * Annotated entry point whose "home" screen prints a greeting.
 */
package sample

@LanmerelEntryPoint
fun home() {
    LanmerelScreen("home") {
        println(greeting("Lanmerel"))
    }
}
