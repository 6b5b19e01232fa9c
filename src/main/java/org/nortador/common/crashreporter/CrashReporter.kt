/*
 * Wraps the Sentry SDK in a lazily created singleton so the app can report crashes, set tags and
 * breadcrumbs, and set the user. Callers should call initialize first. It starts Sentry only when
 * local mode is off, picks the US or EU endpoint from the region supplier, and tags every event
 * with the OS name, OS version and, on Windows, the build number. The other methods pass their
 * arguments straight to Sentry's static API.
 */
package org.nortador.common.crashreporter

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.User

class CrashReporter private constructor() {
    companion object {
        private const val SENTRY_US_DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
        private const val SENTRY_EU_DSN = "https://SENTRY_PUBLIC_KEY@emea-sentry.example/SENTRY_PROJECT_ID"

        private const val TAG_OS = "OS"
        private const val TAG_OS_VERSION = "OS version"
        private const val TAG_OS_VERSION_BUILD = "OS build"

        private var instance: CrashReporter? = null
        fun getInstance(): CrashReporter {
            if (instance == null) instance = CrashReporter()
            return instance!!
        }
    }

    enum class Region {
        US, EU
    }

    /**
     * Initialize crash reporter with options
     *
     */
    fun initialize(appVersion: String, environment: String, region: () -> Region) {
        // The region supplier runs only when Sentry is enabled, so the region lookup is skipped in
        // local mode.
        if (shouldEnableSentry()) {
            initializeSentry(environment, appVersion, region())
        }
    }

    private fun initializeSentry(environment: String, appVersion: String, region: Region) {
        Sentry.init { options ->
            options.dsn = region.toDSN()
            // A rate of 1.0 samples every transaction for tracing.
            options.tracesSampleRate = 1.0

            options.release = appVersion
            options.environment = environment

            options.setTag(TAG_OS, System.getProperty("os.name"))
            options.setTag(TAG_OS_VERSION, System.getProperty("os.version"))

            val os = System.getProperty("os.name")
            // The case-insensitive check matches values such as "Windows 10". runCatching means
            // that if the JNA call throws, only the build tag is lost and initialization
            // continues.
            if (os.startsWith("win", true)) {
                kotlin.runCatching {
                    val winVersion = WinNT.OSVERSIONINFOEX()
                    // GetVersionEx fills winVersion in place, so the build number is read only
                    // when the call reports success.
                    if (Kernel32.INSTANCE?.GetVersionEx(winVersion) == true)
                        options.setTag(TAG_OS_VERSION_BUILD, winVersion.dwBuildNumber.toString())
                }
            }

            setFingerprints(options)
        }
    }

    private fun setFingerprints(options: SentryOptions) {
        // The callback returns each event unchanged, so nothing is filtered or altered before
        // sending.
        options.setBeforeSend { event: SentryEvent, _: Hint ->
            event
        }
    }

    fun addProperty(key: String, value: String) {
        Sentry.configureScope { scope: IScope -> scope.setTag(key, value) }
    }

    fun leaveBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    fun updateUserInfo(deviceId: String) {
        Sentry.setUser(User().apply {
            id = deviceId
        })
    }

    fun captureException(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    fun captureExceptionWithLogs(throwable: Throwable, logFilenamePath: String) {
        val attachment = Attachment(logFilenamePath)

        // The attachment goes through the hint, so it belongs to this single event, not to the
        // shared scope.
        Sentry.captureException(throwable, Hint.withAttachment(attachment))
    }

    fun captureFatalWithThreadDump(message: String, dump: String, tags: Map<String, String> = mapOf()) {
        // The tags and the thread dump are added in this capture's scope callback, so they apply
        // to this message only.
        Sentry.captureMessage(message, SentryLevel.FATAL) {
            it.addAttachment(Attachment.fromThreadDump(dump.toByteArray()))
            tags.forEach { (key, value) -> it.setTag(key, value) }
        }
    }

    private fun shouldEnableSentry(): Boolean {
        // Sentry stays enabled unless nortador_localMode is "true" in any letter case; an unset,
        // empty or other value leaves it on.
        return !java.lang.Boolean.parseBoolean(System.getenv("nortador_localMode"))
    }

    private fun Region.toDSN(): String {
        // The exhaustive when means a new Region value will not compile until it is given a DSN.
        return when (this) {
            Region.US -> SENTRY_US_DSN
            Region.EU -> SENTRY_EU_DSN
        }
    }
}
