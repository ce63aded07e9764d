/*
 * Hosts the main screen. A subclass supplies the composable MainContent, and this class feeds it
 * three things: the view model built here, a callback for MainAction, and a callback that starts a
 * drawer destination's activity. The action callback does the work that needs an activity itself,
 * such as starting or stopping the service, opening links or the editor, and reading the
 * clipboard. It passes every other action to MainViewModel.handle. On each restart, the group tabs
 * and the selected server are read again, so changes made on other screens appear.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.server.BaseServerActivity
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch

/**
 * The main activity without its screen: owns the [MainViewModel], performs the actions that need
 * an activity and hands the rest to the view model.
 */
abstract class BaseMainActivity : BaseComponentActivity() {
    /**
     * The factory is how the view model gets its repository, built over the AngApplication
     * instance; viewModels keeps one instance across configuration changes, and the initializer
     * runs only when that instance is created.
     */
    val viewModel: MainViewModel by viewModels {
        viewModelFactory { initializer { MainViewModel(application, MainRepository(application as AngApplication)) } }
    }

    @Composable
    abstract fun MainContent(
        viewModel: MainViewModel,
        onAction: (MainAction) -> Unit,
        onNavigate: (MainDestination) -> Unit,
    )

    @Composable
    override fun ScreenContent() {
        MainContent(viewModel, ::onAction) { startActivity(Intent(this, it.activity)) }
    }

    /** Back from another screen (e.g. the editor): show what changed there. */
    override fun onRestart() {
        super.onRestart()
        // Runs in lifecycleScope, so it stops if the activity is destroyed; setupGroupTab switches
        // to IO and reloads the cached rows before the stored selection is read again.
        lifecycleScope.launch {
            viewModel.setupGroupTab(true)
            viewModel.refreshSelectedGuid()
        }
    }

    private fun onAction(action: MainAction) {
        // A snapshot taken before the action is handled; the SelectServer branch below tests
        // isRunning as it was before the selection changed.
        val state = viewModel.uiState.value
        when (action) {
            MainAction.ToggleService -> when {
                state.isRunning -> LauncherManager.stopService(this)
                // Starting needs a selected server; with none, an error toast is shown and nothing
                // starts.
                state.selectedGuid.isNullOrEmpty() -> viewModel.toastError(R.string.toast_no_server_selected)
                else -> LauncherManager.startService(this)
            }
            MainAction.RestartService -> LauncherManager.restartService(this)
            MainAction.Exit -> finish()
            is MainAction.OpenSubscriptionLink -> Utils.openUri(this, action.url)
            is MainAction.EditServer -> startActivity(Intent(this, BaseServerActivity::class.java).putExtra("guid", action.guid))
            MainAction.ImportClipboard -> viewModel.importConfig(Utils.getClipboard(this))
            else -> {
                viewModel.handle(action)
                // The running core switches to the newly selected server.
                if (action is MainAction.SelectServer && state.isRunning) LauncherManager.restartService(this)
            }
        }
    }
}
