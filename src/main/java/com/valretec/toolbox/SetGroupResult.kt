/*
 * Immutable record of a group's id, optional name and message, script list and separately stored
 * script count.
 */
package com.valretec.toolbox

data class SetGroupResult(
    val groupId: Int,
    val groupName: String?,
    val scriptCount: Int,
    val scripts: List<ScriptDto>,
    val message: String?
)
