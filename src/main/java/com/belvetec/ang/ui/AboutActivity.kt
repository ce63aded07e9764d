/*
 * Shows an about screen inside an activity. AboutActivity's ScreenContent hands two callbacks to
 * AboutScreen: back finishes the activity, and the translators row starts TranslatorsActivity.
 * AboutScreen renders a top bar over a scrolling column of menu rows, followed by a version block.
 * Two of the rows open fixed web addresses through Utils.openUri using the current composition
 * context.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.util.Utils

class AboutActivity : BaseComponentActivity() {
    /**
     * Adds nothing beyond the base class call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ScreenContent() {
        AboutScreen(
            onBackClick = { finish() },
            onTranslatorsClick = {
                val intent = Intent(this, TranslatorsActivity::class.java)
                startActivity(intent)
            },
        )
    }
}

@Composable
fun AboutScreen(
    onBackClick: () -> Unit,
    onTranslatorsClick: () -> Unit,
) {
    val context = LocalContext.current
    // The version label is a fixed literal, not read from the package, so it changes only when
    // edited here.
    val appVersion = "v1.0.9"
    val helloFlyLauncherName = stringResource(R.string.hbtcp_launcher_name)
    // Passing WindowInsets(0) stops the scaffold from adding system-bar insets, so innerPadding
    // covers only the top bar and the bottom inset is left to NavigationBarsSpacer.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.hbtcp_about),
                onBackClick = onBackClick,
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            // remember(context) keeps the same click lambda across recompositions and rebuilds it
            // only when the context changes, so the row receives a stable onClick.
            SettingsMenuItem(
                iconRes = painterResource(R.drawable.ic_source_code_24dp),
                title = stringResource(R.string.title_source_code),
                onClick = remember(context) {
                    { Utils.openUri(context, "https://github.com/example-vendor/example-app") }
                },
            )
            SettingsMenuItem(
                iconRes = painterResource(R.drawable.ic_translate_24dp),
                title = stringResource(R.string.title_translators),
                onClick = onTranslatorsClick,
            )
            // Unlike the other rows, this one also shows a subtitle string under its title.
            SettingsMenuItem(
                iconRes = painterResource(R.drawable.ic_telegram_24dp),
                title = stringResource(R.string.hbtcp_customer_service),
                onClick = remember(context) {
                    { Utils.openUri(context, "https://t.me/example_support_bot") }
                },
                subtitle = stringResource(R.string.hbtcp_customer_service_handle),
            )

            VersionInfoBlock(
                versionName = appVersion,
                applicationName = helloFlyLauncherName,
            )
            // Being last in the scrolling column, this spacer lets the final content scroll clear
            // of the navigation bar.
            NavigationBarsSpacer()
        }
    }
}
