package dev.lanmerel.embedded.internal

import java.io.File

/**
 * closure scan 的结果。
 */
data class ClosureScanResult(
    /** closure 的根文件。 */
    val roots: List<File>,
    /** closure 包含的文件。 */
    val closureFiles: List<File>,
    /** 被排除在 closure 之外的文件。 */
    val excludedFiles: List<File>,
    /** scan 是否以降级方式完成。 */
    val degraded: Boolean,
)
