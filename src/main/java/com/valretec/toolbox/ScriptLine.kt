/*
 * One displayable line of a script, tagged with its script's id and title.
 */
package com.valretec.toolbox

data class ScriptLine(
    val scriptId: Int,
    val scriptTitle: String,
    val text: String
)
