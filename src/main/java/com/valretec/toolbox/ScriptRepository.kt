/*
 * Updates the cached scripts and the current-script selection in Prefs from group-change and sync
 * results. The scripts property re-parses the stored JSON on each access. The stored index may be
 * out of range, so readers clamp it.
 */
package com.valretec.toolbox

class ScriptRepository(private val prefs: Prefs) {
    val scripts: List<ScriptDto>
        get() = prefs.loadScripts()

    fun applyGroupResult(result: SetGroupResult) {
        // A new group resets the selection to the first script; groupName is kept when the result
        // has none.
        prefs.groupId = result.groupId
        result.groupName?.let { prefs.groupName = it }
        if (result.scripts.isEmpty()) {
            prefs.saveScripts(emptyList())
        } else {
            prefs.saveScripts(result.scripts)
        }
        prefs.currentScriptIndex = 0
    }

    /** 返回 true 表示当前脚本从服务端消失，已回退到首篇 */
    fun saveFromSync(result: SyncResult): Boolean {
        // Captured before saving so the same script can be found again by id; e.g. id 7 now at
        // index 2 selects 2 and returns false, and id 7 gone selects 0 and returns true.
        val previousId = currentScript()?.id
        if (result.serverTime.isNotBlank()) {
            prefs.lastSyncAt = result.serverTime
        }
        result.groupName?.let { prefs.groupName = it }
        prefs.groupId = result.groupId
        if (result.scripts.isEmpty()) {
            prefs.saveScripts(emptyList())
            return false
        }
        prefs.saveScripts(result.scripts)
        // Re-read through the JSON round trip, which yields an empty list if parsing fails.
        val list = scripts
        if (list.isEmpty()) return false

        return if (previousId != null) {
            val idx = list.indexOfFirst { it.id == previousId }
            if (idx >= 0) {
                setCurrentIndex(idx)
                false
            } else {
                setCurrentIndex(0)
                true
            }
        } else {
            // A null previous id means the old list was empty; the stored index is clamped into
            // the new list.
            setCurrentIndex(currentIndex().coerceIn(0, list.lastIndex))
            false
        }
    }

    fun currentIndex(): Int {
        val list = scripts
        if (list.isEmpty()) return 0
        // For example, a stored 5 with 3 scripts gives 2.
        return prefs.currentScriptIndex.coerceIn(0, list.lastIndex)
    }

    fun setCurrentIndex(index: Int) {
        prefs.currentScriptIndex = index
    }

    fun currentScript(): ScriptDto? {
        val list = scripts
        if (list.isEmpty()) return null
        return list[currentIndex()]
    }

    fun lineCount(): Int = ScriptLineBuilder.fromScripts(scripts).size
}
