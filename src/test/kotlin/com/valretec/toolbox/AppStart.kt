package com.valretec.toolbox

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not a test: the server stand-in with its sample data, then MainActivity as
 * Android opens it, pointed at the stand-in; prints the main screen once the first-open sync ends.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startServer().use { server ->
            println("server stand-in: ${server.url}")
            val (_, main) = openMain()
            waitUntil { main.tvStatus.text != "正在同步…" }
            println("tvScriptInfo: ${main.tvScriptInfo.text}")
            println("tvStatus: ${main.tvStatus.text}")
        }
    }
}
