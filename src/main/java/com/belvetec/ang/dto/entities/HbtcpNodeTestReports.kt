package com.belvetec.ang.dto.entities

/** Test results keyed by a node's test key, so equal nodes share them. */
data class HbtcpNodeTestReports(val reports: Map<String, HbtcpNodeTestReport> = emptyMap())

/** One measured delay and when it was measured (epoch millis). */
data class HbtcpNodeTestReport(val delayMillis: Long, val testedAt: Long)
