/*
 * Carries the token, group and device name returned by registration.
 */
package com.valretec.toolbox

data class RegisterResult(
    val apiToken: String,
    val groupId: Int,
    val groupName: String?,
    val deviceName: String
)
