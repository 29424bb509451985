/*
 * Holds one group as parsed by fetchGroups: its id, name and script count.
 */
package com.valretec.toolbox

data class GroupDto(val id: Int, val name: String, val scriptCount: Int)
