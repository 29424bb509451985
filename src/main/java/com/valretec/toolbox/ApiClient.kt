/*
 * Wraps a small JSON-over-HTTP device API. Each public call sends its request through open and
 * decodes the reply with readJson, which throws IllegalStateException unless the status is 2xx and
 * the body has "ok": true. register posts without a token and returns the api_token it receives.
 * The other calls send a bearer token only while prefs.apiToken is non-blank. setGroup and sync
 * parse the same scripts array shape into ScriptDto lists.
 */
package com.valretec.toolbox

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val prefs: Prefs) {

    /**
     * Passes auth = false, so no Authorization header is sent even when a token is already stored.
     * A missing "device" object or "api_token" makes getJSONObject or getString throw.
     */
    fun register(deviceId: String, deviceName: String): RegisterResult {
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("device_name", deviceName)
        }
        val json = postJson("/api/device_register.php", body, auth = false)
        val device = json.getJSONObject("device")
        return RegisterResult(
            apiToken = device.getString("api_token"),
            groupId = device.optInt("group_id", 0),
            groupName = device.optNullableString("group_name"),
            deviceName = device.optString("name"),
        )
    }

    /** 拉取服务器上的分组列表 */
    fun fetchGroups(): GroupsPayload {
        val json = getJson("/api/device_groups.php")
        // A missing "groups" array gives an empty list rather than an error, but each entry still
        // needs an integer "id", or getInt throws.
        val arr = json.optJSONArray("groups") ?: JSONArray()
        val groups = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            GroupDto(
                id = o.getInt("id"),
                name = o.optString("name"),
                scriptCount = o.optInt("script_count"),
            )
        }
        // current_group_id falls back to 0 when absent.
        return GroupsPayload(
            currentGroupId = json.optInt("current_group_id", 0),
            groups = groups,
        )
    }

    /**
     * 切换分组，返回该分组的脚本列表。
     */
    fun setGroup(groupId: Int): SetGroupResult {
        val body = JSONObject().apply { put("group_id", groupId) }
        val json = postJson("/api/device_set_group.php", body)
        val arr = json.optJSONArray("scripts")
        // A missing scripts array gives an empty list. Absent text and number fields become "" and
        // 0, but "id" is required.
        val scripts = if (arr != null) {
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ScriptDto(
                    o.getInt("id"),
                    o.optString("title"),
                    o.optString("category"),
                    o.optString("content"),
                    o.optInt("sort_order"),
                    o.optString("updated_at"),
                )
            }
        } else {
            emptyList()
        }
        // group_id falls back to the requested groupId, and script_count falls back to the parsed
        // count. For example, 3 scripts and no count field give scriptCount 3.
        return SetGroupResult(
            groupId = json.optInt("group_id", groupId),
            groupName = json.optNullableString("group_name"),
            scriptCount = json.optInt("script_count", scripts.size),
            scripts = scripts,
            message = json.optNullableString("message"),
        )
    }

    /**
     * 同步当前分组信息与脚本列表。
     */
    fun sync(): SyncResult {
        val json = getJson("/api/device_sync.php")
        val group = json.optJSONObject("group")
        val arr = json.optJSONArray("scripts")
        val scripts = if (arr != null) {
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ScriptDto(
                    o.getInt("id"),
                    o.optString("title"),
                    o.optString("category"),
                    o.optString("content"),
                    o.optInt("sort_order"),
                    o.optString("updated_at"),
                )
            }
        } else {
            emptyList()
        }
        // groupName prefers the top-level group_name and only then the nested group's "name".
        // groupId defaults to 0 here.
        return SyncResult(
            serverTime = json.optString("server_time"),
            groupId = json.optInt("group_id", 0),
            groupName = json.optNullableString("group_name")
                ?: group?.optNullableString("name"),
            scriptCount = json.optInt("script_count", scripts.size),
            scripts = scripts,
            message = json.optNullableString("message"),
        )
    }

    /**
     * Sends an empty object and discards the reply; it is parsed only so that failures throw.
     */
    fun heartbeat() {
        postJson("/api/device_heartbeat.php", JSONObject())
    }

    /**
     * Returns null for a JSON null, a missing key, blank text or the literal "null" in any case;
     * otherwise returns the trimmed text.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (isNull(key)) return null
        val v = optString(key).trim()
        return v.ifEmpty { null }.takeIf { !it.equals("null", ignoreCase = true) }
    }

    private fun getJson(path: String): JSONObject {
        val conn = open(path, "GET", auth = true)
        return readJson(conn)
    }

    private fun postJson(path: String, body: JSONObject, auth: Boolean = true): JSONObject {
        val conn = open(path, "POST", auth)
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The body has to be written before readJson asks for responseCode.
        DataOutputStream(conn.outputStream).use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return readJson(conn)
    }

    private fun open(path: String, method: String, auth: Boolean): HttpURLConnection {
        // trimEnd drops trailing slashes, so a server URL ending in "/" joined with "/api/x.php"
        // has a single slash.
        val url = prefs.serverUrl.trimEnd('/') + path
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Values are in milliseconds: 20 s to connect and 60 s to wait on reads.
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            if (auth && prefs.apiToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer ${prefs.apiToken}")
            }
        }
    }

    private fun readJson(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        // Error bodies are read too, so the server's own message can be shown. An error without a
        // body has no error stream; it reads as an empty object, so the HTTP code is reported.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}").trim()
        // Disconnects once the text is read, before parsing, so the connection is released even
        // when parsing throws.
        conn.disconnect()
        // A body starting with "<" is treated as an HTML page and reported with the HTTP code
        // instead of as a parse error.
        if (text.startsWith("<")) {
            throw IllegalStateException("服务器返回网页而不是 JSON（HTTP $code）")
        }
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            // Only the first 120 characters of the unparseable text go into the message.
            throw IllegalStateException("响应无法解析: ${text.take(120)}")
        }
        // Even a 2xx reply fails without "ok": true. The server's message is used when present;
        // for example, HTTP 500 with an empty body gives the fallback text with 500.
        if (code !in 200..299 || !json.optBoolean("ok", false)) {
            throw IllegalStateException(json.optString("message", "请求失败 HTTP $code"))
        }
        return json
    }
}
