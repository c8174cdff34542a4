package sample

// Nothing reaches this file, so the compile worker leaves it out.
class NativeBridge {
    /**
     * Referencing NativeBridge from any closure file would bring this file back into the compile.
     */
    fun open(): Int = 0
}
