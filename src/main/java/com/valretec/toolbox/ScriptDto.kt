/*
 * One script record, stored as a JSON object by Prefs.saveScripts.
 */
package com.valretec.toolbox

data class ScriptDto(
    val id: Int,
    val title: String,
    val category: String,
    val content: String,
    val sortOrder: Int,
    val updatedAt: String
)
