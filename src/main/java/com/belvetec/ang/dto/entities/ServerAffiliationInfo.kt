package com.belvetec.ang.dto.entities

/** Last test result of a server: 0 untested, negative failed. */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0)
