package ru.ixtavex.vpn

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: `start [--data FILE] [SCRIPT]`. Runs the app in Robolectric and reads bridge
 * calls one a line, `METHOD JSON-ARGS` or `wait SECONDS`, from SCRIPT or standard input.
 */
fun main(args: Array<String>) {
    val options = args.toMutableList()
    // --data and its value are both removed, so the first remaining argument is the script.
    options.indexOf("--data").takeIf { it >= 0 }?.let {
        System.setProperty("ixtavex.start.data", options[it + 1])
        options.subList(it, it + 2).clear()
    }
    options.firstOrNull()?.let { System.setProperty("ixtavex.start.script", it) }
    // JUnit runs the session so Robolectric sets up Android; settings travel as system properties
    // because JUnit creates the class itself.
    val result = JUnitCore().run(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @Test fun run() = AppHarness(File(System.getProperty("ixtavex.start.data") ?: "stubs/api-data.json")).use { app ->
        val input = System.getProperty("ixtavex.start.script")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        input.forEachLine { line ->
            val text = line.trim()
            if (text.isEmpty() || text.startsWith("#")) return@forEachLine
            val method = text.substringBefore(' ')
            // A line without a space calls with "[]", e.g. "get_ping"; "wait 1.5" waits 1.5
            // seconds.
            val args = text.substringAfter(' ', "[]").trim()
            if (method == "wait") app.wait(args.toDouble()) else println(app.call(method, args))
        }
    }
}
