/*
 * Flattens scripts into display lines: each non-blank trimmed content line becomes one ScriptLine,
 * and a script without such lines contributes its trimmed title instead, or nothing when that is
 * blank.
 */
package com.valretec.toolbox

object ScriptLineBuilder {
    fun fromScripts(scripts: List<ScriptDto>): List<ScriptLine> {
        val lines = mutableListOf<ScriptLine>()
        for (script in scripts) {
            // A trailing "\r" is removed by trim(); e.g. "a\r\n\n b " yields "a" and "b".
            val parts = script.content.split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            if (parts.isEmpty()) {
                val t = script.title.trim()
                if (t.isNotEmpty()) {
                    lines.add(ScriptLine(script.id, script.title, t))
                }
                continue
            }
            for (part in parts) {
                lines.add(ScriptLine(script.id, script.title, part))
            }
        }
        return lines
    }
}
