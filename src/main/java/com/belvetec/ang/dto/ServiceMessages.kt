package com.belvetec.ang.dto

import java.io.Serializable

/** Delay of one server measured by the test service; negative when it failed. */
data class RealPingResult(
    val guid: String,
    val delayMillis: Long,
) : Serializable

/** Delay of the running connection; [error] is set when it could not be measured. */
data class ConnectionTestResult(
    val delayMillis: Long,
    val error: String? = null,
) : Serializable

/** A message to the test service: [key] says what to do with the servers. */
data class TestServiceMessage(
    val key: Int,
    val subscriptionId: String = "",
    val serverGuids: List<String> = emptyList(),
) : Serializable
