/*
 * Checks three rules directly, without the app's screens. ApiClient turns each kind of failed HTTP
 * answer into an IllegalStateException message. ScriptRepository.saveFromSync keeps the current
 * script by id and reports when it had to reset. ScriptLineBuilder splits script content into
 * lines.
 */
package com.valretec.toolbox

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: ApiClient's errors, the sync's current script, the lines. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val prefs = Prefs(app)

    private fun script(id: Int, title: String = "t$id", content: String = "line $id") =
        ScriptDto(id, title, "", content, id, "")

    private fun sync(vararg scripts: ScriptDto) =
        SyncResult("2026-12-17 10:00:00", 0, null, scripts.size, scripts.toList(), null)

    @Test
    fun apiClientReportsEachKindOfFailedAnswer() {
        // The handler reads this var on each request, so each case only reassigns it before
        // calling.
        var answer = 200 to ""
        // Port 0 lets the system pick a free port on the loopback address.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            val bytes = answer.second.toByteArray()
            // A length of -1 sends no body, which the empty 500 case needs.
            ex.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        pointAppAt("http://${http.address.hostString}:${http.address.port}/")
        // The cases are an HTML error page, unparsable text, a refusal with a message under 403
        // and under 200, JSON without the expected field, and an empty 500.
        val cases = listOf(
            (502 to "<html>Bad Gateway</html>") to "服务器返回网页而不是 JSON（HTTP 502）",
            (200 to "oops") to "响应无法解析: oops",
            (403 to """{"ok":false,"message":"设备已停用"}""") to "设备已停用",
            (200 to """{"ok":false,"message":"分组不存在"}""") to "分组不存在",
            (200 to """{"groups":[]}""") to "请求失败 HTTP 200",
            (500 to "") to "请求失败 HTTP 500",
        )
        try {
            for ((served, expected) in cases) {
                answer = served
                val error = runCatching { ApiClient(prefs).fetchGroups() }.exceptionOrNull()
                assertEquals(expected, (error as IllegalStateException).message)
            }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun syncFollowsTheCurrentScriptByIdAndResetsWhenItVanished() {
        val repository = ScriptRepository(prefs)
        assertFalse(repository.saveFromSync(sync(script(1), script(2), script(3))))
        // Index 1 selects the script with id 2.
        repository.setCurrentIndex(1)

        // The order changes but id 2 is still present, so it stays current and the call reports no
        // reset.
        assertFalse(repository.saveFromSync(sync(script(3), script(1), script(2))))
        assertEquals(2, repository.currentScript()!!.id)
        assertEquals("2026-12-17 10:00:00", prefs.lastSyncAt)

        // Id 2 is gone, so the call returns true and the current script falls back to the first
        // one, id 3.
        assertTrue(repository.saveFromSync(sync(script(3), script(1))))
        assertEquals(3, repository.currentScript()!!.id)
    }

    @Test
    fun linesAreSplitTrimmedAndFallBackToTheTitle() {
        val lines = ScriptLineBuilder.fromScripts(
            listOf(script(1, content = " a \n\n  b"), script(2, title = " 标题 ", content = " \n "), script(3, title = " ", content = ""))
        )
        // " a \n\n  b" yields "a" and "b". Blank content falls back to the trimmed title. A blank
        // title with empty content yields no line at all.
        assertEquals(listOf("a", "b", "标题"), lines.map { it.text })
        assertEquals(listOf(1, 1, 2), lines.map { it.scriptId })
    }
}
