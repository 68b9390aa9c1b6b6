/*
 * Declares one method that maps a trace array to its replacement.
 */
package trimming

/** Shortens a stack trace that is too long to keep. */
interface StackTrimmer {
    fun trimStackTrace(stackTrace: Array<StackTraceElement>): Array<StackTraceElement>
}
