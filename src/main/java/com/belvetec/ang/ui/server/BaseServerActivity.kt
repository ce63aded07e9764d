/*
 * Opens a simple editor for one stored server profile; the guid extra chooses which one.
 * ScreenContent edits a copy kept in Compose state. It shows text fields for remarks plus the
 * fields editorFields lists for the profile's config type, and each field writes through a mutable
 * property reference into a fresh copy. Nothing is stored until Save encodes the edited copy under
 * the same guid. Delete removes the entry, and both actions then finish, as does Back, which saves
 * nothing.
 */
package com.belvetec.ang.ui.server

import android.os.Bundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import kotlin.reflect.KMutableProperty1

/**
 * RowScope receiver fits a Material3 button's content slot.
 */
private val pinnedFetchLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pinned_ca256_action_fetch)) }
/**
 * Top-level so every composition reuses one instance; the labels are still resolved on each
 * composition.
 */
private val deleteIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete)) }
private val saveIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save)) }

/** Edits the stored server named by the extra "guid"; Save stores it, Delete removes it, both return. */
class BaseServerActivity : BaseComponentActivity() {
    /**
     * orEmpty turns a missing extra into an empty guid, so the lookups below never receive null.
     */
    private val guid by lazy { intent.getStringExtra("guid").orEmpty() }
    /**
     * Being lazy, the stored profile is read once, on first use, and reused after that.
     */
    private val profile by lazy { MmkvManager.decodeServerConfig(guid) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() does not stop this method or later composition, which is why ScreenContent also
        // returns early on null.
        if (profile == null) finish()
    }

    @Composable
    override fun ScreenContent() {
        val item = profile ?: return
        // remember, not rememberSaveable, is used here. Edits survive recomposition but are lost
        // if the activity is recreated.
        var edited by remember { mutableStateOf(item) }
        // Delete and Save call MmkvManager directly and then finish. Neither one asks for
        // confirmation.
        Scaffold(
            topBar = {
                AppTopBar(
                    title = item.remarks.ifEmpty { item.configType.name },
                    onBackClick = { finish() },
                    actions = {
                        IconButton(onClick = { MmkvManager.removeServer(guid); finish() }, content = deleteIconLambda)
                        IconButton(onClick = { MmkvManager.encodeServerConfig(guid, edited); finish() }, content = saveIconLambda)
                    },
                )
            },
        ) { innerPadding ->
            Column(Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(edited.remarks, { edited = edited.copy(remarks = it) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.server_lab_remarks)) })
                // editorFields returns an empty list for CUSTOM, which leaves only remarks
                // editable.
                for ((label, field) in editorFields(item.configType)) {
                    // The copy is made first and then changed through the property reference, so
                    // the remembered instance is never changed in place. The new object replaces
                    // the state and triggers recomposition. A null field is shown as empty text.
                    OutlinedTextField(
                        field.get(edited).orEmpty(),
                        { value -> edited = edited.copy().also { field.set(it, value) } },
                        Modifier.fillMaxWidth(),
                        label = { Text(stringResource(label)) },
                    )
                }
            }
        }
    }
}

/** The fields [type] uses besides remarks, each with its label. */
private fun editorFields(type: EConfigType) = buildList<Pair<Int, KMutableProperty1<ProfileItem, String?>>> {
    // CUSTOM profiles get no extra fields.
    if (type == EConfigType.CUSTOM) return@buildList
    add(R.string.server_lab_address to ProfileItem::server)
    add(R.string.server_lab_port to ProfileItem::serverPort)
    // VMESS and VLESS label the password property as an id; every other type labels it a password.
    add((if (type == EConfigType.VMESS || type == EConfigType.VLESS) R.string.server_lab_id else R.string.server_lab_password) to ProfileItem::password)
    if (type == EConfigType.SHADOWSOCKS) add(R.string.server_lab_method to ProfileItem::method)
    // Transport fields apply only to these three types. For example, SHADOWSOCKS ends with four
    // fields: address, port, password and method.
    if (type == EConfigType.VMESS || type == EConfigType.VLESS || type == EConfigType.TROJAN) {
        add(R.string.server_lab_network to ProfileItem::network)
        add(R.string.server_lab_security to ProfileItem::security)
        add(R.string.server_lab_sni to ProfileItem::sni)
        add(R.string.server_lab_host to ProfileItem::host)
        add(R.string.server_lab_path to ProfileItem::path)
    }
    // With flow added, VLESS gets nine fields: address, port, id, network, security, sni, host,
    // path and flow.
    if (type == EConfigType.VLESS) add(R.string.server_lab_flow to ProfileItem::flow)
}
