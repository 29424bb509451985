/*
 * Keeps app settings and a cached script list in one private SharedPreferences file, each exposed
 * as a typed property that reads on get and writes asynchronously with apply() on set. Numeric
 * overlay settings are clamped on both read and write, so an out-of-range stored value is never
 * returned. Scripts are stored as a single JSON array string and parsed back on every load. The
 * device id stays empty until ensureDeviceId fills it.
 */
package com.valretec.toolbox

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("wenxin_toolbox_prefs", Context.MODE_PRIVATE)

    /**
     * Falls back to the build default when unset, then strips whitespace and trailing slashes so
     * callers can append paths; e.g. " host/api// " becomes "host/api".
     */
    val serverUrl: String
        get() = (sp.getString("server_url", null) ?: BuildConfig.DEFAULT_SERVER_URL).trim().trimEnd('/')

    var apiToken: String
        get() = sp.getString("api_token", "") ?: ""
        set(value) = sp.edit().putString("api_token", value).apply()

    var deviceId: String
        get() {
            val saved = sp.getString("device_id", "") ?: ""
            if (saved.isNotBlank()) return saved
            return ""
        }
        set(value) = sp.edit().putString("device_id", value).apply()

    var groupName: String
        get() = sp.getString("group_name", "") ?: ""
        set(value) = sp.edit().putString("group_name", value).apply()

    var groupId: Int
        get() = sp.getInt("group_id", 0)
        set(value) = sp.edit().putInt("group_id", value).apply()

    var lastSyncAt: String
        get() = sp.getString("last_sync_at", "") ?: ""
        set(value) = sp.edit().putString("last_sync_at", value).apply()

    var currentScriptIndex: Int
        get() = sp.getInt("current_script_index", 0)
        set(value) = sp.edit().putInt("current_script_index", value).apply()

    /**
     * Clamped to 0.5..1 both ways, so setting 0.2 stores 0.5 and an older stored 0.1 reads as 0.5.
     */
    var overlayAlpha: Float
        get() = sp.getFloat("overlay_alpha", 1f).coerceIn(0.5f, 1f)
        set(value) = sp.edit().putFloat("overlay_alpha", value.coerceIn(0.5f, 1f)).apply()

    var overlayMinimized: Boolean
        get() = sp.getBoolean("overlay_minimized", false)
        set(value) = sp.edit().putBoolean("overlay_minimized", value).apply()

    var autoMinimizeOnCopy: Boolean
        get() = sp.getBoolean("auto_minimize_on_copy", true)
        set(value) = sp.edit().putBoolean("auto_minimize_on_copy", value).apply()

    /** 悬浮窗宽度 dp，默认 300 */
    var overlayWidthDp: Int
        get() = sp.getInt("overlay_width_dp", 300).coerceIn(240, 380)
        set(value) = sp.edit().putInt("overlay_width_dp", value.coerceIn(240, 380)).apply()

    /** 正文字号 sp */
    var overlayTextSp: Int
        get() = sp.getInt("overlay_text_sp", 14).coerceIn(12, 18)
        set(value) = sp.edit().putInt("overlay_text_sp", value.coerceIn(12, 18)).apply()

    /** 正文最大显示高度 dp */
    var overlayMaxHeightDp: Int
        get() = sp.getInt("overlay_max_height_dp", 260).coerceIn(160, 400)
        set(value) = sp.edit().putInt("overlay_max_height_dp", value.coerceIn(160, 400)).apply()

    /**
     * Returns the saved id if it is non-blank; otherwise it takes ANDROID_ID, or a random UUID
     * when that is null, and persists it so later calls return the same value.
     */
    fun ensureDeviceId(context: Context): String {
        val existing = deviceId
        if (existing.isNotBlank()) return existing
        
        val id = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) 
            ?: java.util.UUID.randomUUID().toString()
            
        deviceId = id
        return id
    }

    fun saveScripts(scripts: List<ScriptDto>) {
        // An empty list removes the key instead of storing "[]"; loadScripts then hits its blank
        // check and returns an empty list.
        if (scripts.isEmpty()) {
            sp.edit().remove("scripts_json").apply()
            return
        }
        val arr = JSONArray()
        scripts.forEach { s ->
            val o = JSONObject()
            o.put("id", s.id)
            o.put("title", s.title)
            o.put("category", s.category)
            o.put("content", s.content)
            o.put("sort_order", s.sortOrder)
            o.put("updated_at", s.updatedAt)
            arr.put(o)
        }
        sp.edit().putString("scripts_json", arr.toString()).apply()
    }

    fun loadScripts(): List<ScriptDto> {
        // The default "" covers a missing key; the elvis only guards a null result.
        val raw = sp.getString("scripts_json", "") ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // One malformed entry, or an entry whose id is missing or not an integer (getInt throws),
        // discards the whole list rather than just that entry.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ScriptDto(
                    id = o.getInt("id"),
                    title = o.optString("title"),
                    category = o.optString("category"),
                    content = o.optString("content"),
                    sortOrder = o.optInt("sort_order"),
                    updatedAt = o.optString("updated_at")
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
