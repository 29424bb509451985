// Stand-in for the app's PHP back end, which can't be had here: the five /api/device_*.php
// endpoints that ApiClient calls, on the JDK's HTTP server bound to loopback at a free port.
// Groups and scripts come from a JSON file (stubs/server/sample.json); devices live in memory.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ToolboxServer(dataFile: File) : AutoCloseable {

    private class Device(val id: String, val name: String, val token: String) {
        @Volatile var groupId = 0
        @Volatile var lastSeen = 0L
    }

    private class Refused(val code: Int, message: String) : Exception(message)

    private val groups: List<JSONObject> =
        JSONObject(dataFile.readText()).getJSONArray("groups").objects()

    /** Registered devices by api_token. */
    private val devices = ConcurrentHashMap<String, Device>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${http.address.hostString}:${http.address.port}"

    init {
        http.createContext("/api/") { handle(it) }
        http.start()
    }

    /** When the device last sent a heartbeat, in ms; 0 before its first. */
    fun lastSeen(deviceId: String): Long = devices.values.find { it.id == deviceId }?.lastSeen ?: 0L

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, answer) = try {
            200 to route(exchange).put("ok", true)
        } catch (e: Refused) {
            e.code to JSONObject().put("ok", false).put("message", e.message)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path == "/api/device_register.php") return register(body)

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = token?.let { devices[it] } ?: throw Refused(401, "设备未注册或令牌无效")
        return when (path) {
            "/api/device_groups.php" -> JSONObject()
                .put("current_group_id", device.groupId)
                .put("groups", JSONArray((listOf(0) + groups.map { it.getInt("id") }).map { id ->
                    JSONObject().put("id", id).put("name", groupName(id))
                        .put("script_count", scriptsOf(id).size)
                }))
            "/api/device_set_group.php" -> {
                val id = body.optInt("group_id", -1)
                if (id != 0 && groups.none { it.getInt("id") == id }) throw Refused(404, "分组不存在")
                device.groupId = id
                groupAnswer(id)
            }
            "/api/device_sync.php" -> groupAnswer(device.groupId)
                .put("server_time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                .put("group", JSONObject().put("name", groupName(device.groupId)))
            "/api/device_heartbeat.php" -> {
                device.lastSeen = System.currentTimeMillis()
                JSONObject()
            }
            else -> throw Refused(404, "接口不存在")
        }
    }

    /** The same device_id always gets its same token back. */
    private fun register(body: JSONObject): JSONObject {
        val id = body.optString("device_id").ifBlank { throw Refused(400, "缺少 device_id") }
        val device = synchronized(devices) {
            devices.values.find { it.id == id }
                ?: Device(id, body.optString("device_name"), UUID.randomUUID().toString())
                    .also { devices[it.token] = it }
        }
        return JSONObject().put("device", JSONObject()
            .put("api_token", device.token)
            .put("group_id", device.groupId)
            .put("group_name", groupName(device.groupId))
            .put("name", device.name))
    }

    private fun groupAnswer(id: Int): JSONObject {
        val scripts = scriptsOf(id)
        return JSONObject().put("group_id", id).put("group_name", groupName(id))
            .put("script_count", scripts.size).put("scripts", JSONArray(scripts))
    }

    /** Group 0 is all groups. */
    private fun scriptsOf(id: Int): List<JSONObject> =
        groups.filter { id == 0 || it.getInt("id") == id }
            .flatMap { it.getJSONArray("scripts").objects() }
            .sortedBy { it.optInt("sort_order") }

    private fun groupName(id: Int): String =
        if (id == 0) "全部分组" else groups.first { it.getInt("id") == id }.getString("name")

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
