/*
 * Holds fetchGroups' result: the current group id (0 if absent) and the group list.
 */
package com.valretec.toolbox

data class GroupsPayload(val currentGroupId: Int, val groups: List<GroupDto>)
