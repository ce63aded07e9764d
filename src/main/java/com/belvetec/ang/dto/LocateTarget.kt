package com.belvetec.ang.dto

/** A server row the list should scroll to. */
data class LocateTarget(
    val groupId: String,
    val serverGuid: String,
)
