package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.util.LogUtil
import java.io.File

object SettingsManager {
    /** Stores the preset rulesets of [type] from the assets as the routing rulesets. */
    fun resetRoutingRulesetsFromPresets(context: Context, type: RoutingType) {
        MmkvManager.encodeRoutingRulesets(context.assets.open(type.fileName).bufferedReader().use { it.readText() })
    }

    /** With no rulesets stored, takes the preset of the stored global mode. */
    fun updateHbtcpRoutingDefaults(context: Context) {
        if (!MmkvManager.decodeRoutingRulesets().isNullOrBlank()) return
        val global = MmkvManager.decodeSettingsBool("hbtcp_global_mode_v1")
        resetRoutingRulesetsFromPresets(context, if (global) RoutingType.GLOBAL else RoutingType.WHITE)
    }

    /** Copies each file of the assets root into the files folder when it is missing there. */
    fun initAssets(context: Context, assets: AssetManager) {
        assets.list("").orEmpty().forEach { name ->
            val target = File(context.filesDir, name)
            if (target.exists() || !assets.list(name).isNullOrEmpty()) return@forEach
            runCatching { assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } } }
                .onFailure { LogUtil.w("com.hbtcp.client", "Failed to copy asset $name", it) }
        }
    }
}
