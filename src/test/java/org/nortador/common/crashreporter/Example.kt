/*
 * Manual demo: args[0] must name a Region constant and args[1] a log file path. It sends a plain
 * exception, then one with that file attached after appending a line, then a fatal event carrying
 * the current thread's stack trace.
 */
package org.nortador.common.crashreporter

import java.io.File

fun main(args: Array<String>) {
    val reporter = CrashReporter.getInstance()
    reporter.initialize("1.0", "example") { CrashReporter.Region.valueOf(args[0]) }
    reporter.updateUserInfo("device-1")
    reporter.addProperty("screen", "main")
    reporter.leaveBreadcrumb("started")
    reporter.captureException(IllegalStateException("first"))
    File(args[1]).appendText("saving failed\n")
    reporter.captureExceptionWithLogs(IllegalStateException("saving failed"), args[1])
    val dump = Thread.currentThread().stackTrace.joinToString("\n")
    reporter.captureFatalWithThreadDump("hang", dump, mapOf("dump" to "main"))
}
