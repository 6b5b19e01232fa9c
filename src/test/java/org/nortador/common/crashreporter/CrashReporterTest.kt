/*
 * Checks the crash reporter against the live Sentry SDK options. initialize() sets the reporter
 * up, then wraps its beforeSend callback so each event it lets through is stored with its hint and
 * then dropped by returning null, so nothing is sent. The tests read the resulting options and the
 * stored events to check host tags, the region DSN, event context and attachments.
 */
package org.nortador.common.crashreporter

import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CrashReporterTest {
    private val reporter = CrashReporter.getInstance()
    private val sent = mutableListOf<Pair<SentryEvent, Hint>>()

    private fun initialize() {
        reporter.initialize("1.2", "test") { CrashReporter.Region.EU }
        val options = Sentry.getCurrentScopes().options
        val beforeSend = options.beforeSend!!
        // The !! makes the test fail if the reporter's own callback drops an event, rather than
        // silently recording fewer events.
        options.setBeforeSend { event, hint -> sent += beforeSend.execute(event, hint)!! to hint; null }
    }

    @Test
    fun windowsVersionQueryFailureLeavesBuildTagOut() {
        val os = System.getProperty("os.name")
        // os.name is faked only while initialize runs and is restored in finally even if it
        // throws, so later code sees the real value.
        System.setProperty("os.name", "Windows 11")
        try {
            initialize()
        } finally {
            System.setProperty("os.name", os)
        }
        val tags = Sentry.getCurrentScopes().options.tags
        assertEquals("Windows 11", tags["OS"])
        assertNull(tags["OS build"])
    }

    @Test
    fun reportsGoToTheRegionWithContextAndAttachments() {
        initialize()
        val options = Sentry.getCurrentScopes().options
        assertEquals("https://SENTRY_PUBLIC_KEY@emea-sentry.example/SENTRY_PROJECT_ID", options.dsn)
        assertEquals(1.0, options.tracesSampleRate)
        reporter.addProperty("screen", "main")
        reporter.leaveBreadcrumb("opened")
        reporter.updateUserInfo("device-1")
        reporter.captureException(IllegalStateException("first"))
        val log = File.createTempFile("app", ".log")
        reporter.captureExceptionWithLogs(IllegalStateException("second"), log.path)
        reporter.captureFatalWithThreadDump("hang", "main thread", mapOf("dump" to "yes"))
        reporter.captureException(IllegalStateException("third"))

        // Events are recorded in capture order, so index 1 is the logs call, 2 the fatal one and 3
        // the final plain exception.
        assertEquals(4, sent.size)
        sent.forEach { (event, _) ->
            assertEquals("1.2", event.release)
            assertEquals("test", event.environment)
            assertEquals("main", event.getTag("screen"))
            assertEquals("opened", event.breadcrumbs!!.last().message)
            assertEquals("device-1", event.user!!.id)
        }
        assertEquals(listOf(log.path), sent[1].second.attachments.map { it.pathname })
        val (fatal, fatalHint) = sent[2]
        assertEquals(SentryLevel.FATAL, fatal.level)
        assertEquals("hang", fatal.message!!.formatted)
        assertEquals("yes", fatal.getTag("dump"))
        assertEquals("main thread", String(fatalHint.attachments.single().bytes!!))
        // The dump tag passed to the fatal capture must not carry over to the next event.
        assertNull(sent[3].first.getTag("dump"))
    }
}
