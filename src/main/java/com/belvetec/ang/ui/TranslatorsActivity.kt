/*
 * Shows a full-screen scrolling list of the strings in R.array.translators under an app top bar
 * whose back button finishes the activity. BaseComponentActivity themes it and places it through
 * the ScreenContent hook.
 */
package com.belvetec.ang.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar

/** Lists the translators named in R.array.translators. */
class TranslatorsActivity : BaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        val names = stringArrayResource(R.array.translators)
        // innerPadding keeps the list clear of the top bar.
        Scaffold(topBar = { AppTopBar(title = stringResource(R.string.title_translators), onBackClick = { finish() }) }) { innerPadding ->
            LazyColumn(Modifier.fillMaxSize().padding(innerPadding)) {
                // Each name is one padded, full-width Text row, so an empty array leaves an empty
                // list under the bar.
                items(names) { Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) }
            }
        }
    }
}
