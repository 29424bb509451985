/*
 * Holds the same group and script fields as SetGroupResult, plus the server time kept as a plain
 * string.
 */
package com.valretec.toolbox

data class SyncResult(
    val serverTime: String,
    val groupId: Int,
    val groupName: String?,
    val scriptCount: Int,
    val scripts: List<ScriptDto>,
    val message: String?
)
