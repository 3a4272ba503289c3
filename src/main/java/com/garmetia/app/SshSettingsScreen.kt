/*
 * Renders a full-screen dialog for editing SSH connection settings: host, port and username, login
 * by password or key, and the remote target directory. Every value is read from and written back
 * to the passed OffloadModel, and the screen itself keeps only three saveable flags that expand
 * panels. A bottom bar stays visible under the scrolling form and shows the connection state next
 * to a button that calls model.testConnection. A SshDiscovery lists hosts to pick from, and it is
 * closed when the screen leaves composition. SshSection draws each titled card of fields, and
 * SshSecretField draws a masked text field with a show or hide toggle.
 */
package com.garmetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garmetia.app.core.SshDiscovery

/**
 * Hosts all SSH settings in one dialog whose fields write straight into the model through its
 * update methods or setters, so nothing is buffered locally and closing via onClose keeps whatever
 * was typed. Key import and public-key copying are left to the caller's onImportKey and
 * onCopyPublicKey callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SshSettingsScreen(
    model: OffloadModel,
    discovery: SshDiscovery,
    onImportKey: () -> Unit,
    onCopyPublicKey: () -> Unit,
    onClose: () -> Unit
) {
    // These three flags only expand or collapse panels; rememberSaveable keeps them across
    // configuration changes such as rotation.
    var showKeyDetails by rememberSaveable { mutableStateOf(false) }
    var showKeySetup by rememberSaveable { mutableStateOf(false) }
    var showStatusDetails by rememberSaveable { mutableStateOf(false) }
    // When the model reports a locked server configuration, the text fields and most action
    // buttons are disabled, while the detail toggles and the copy button stay usable.
    val editable = !model.serverConfigurationLocked
    // Keyed on discovery, so onDispose runs when the dialog leaves composition or a different
    // discovery instance is passed in, and the old one is closed in both cases.
    DisposableEffect(discovery) {
        onDispose { discovery.close() }
    }
    // usePlatformDefaultWidth = false lets the dialog cover the whole screen, and
    // decorFitsSystemWindows = false hands inset handling to the content, which is why imePadding,
    // navigationBarsPadding and consumeWindowInsets appear below.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // imePadding shrinks the scaffold while the keyboard is open so the bottom bar stays above
        // it; testTagsAsResourceId exposes the testTag values as resource ids to UI Automator.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .semantics { testTagsAsResourceId = true },
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.ssh_settings_title)) },
                    navigationIcon = { TextButton(onClick = onClose) { Text(stringResource(R.string.close)) } }
                )
            },
            bottomBar = {
                Surface(tonalElevation = 3.dp) {
                    // navigationBarsPadding keeps the test button clear of the system navigation
                    // bar, which this dialog window does not avoid by itself.
                    Column(
                        modifier = Modifier
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // While a test runs a small spinner replaces the symbol; otherwise
                            // verified is checked before failed, so a check mark wins if both
                            // flags were true, and a bullet shows when neither is.
                            if (model.testingConnection) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else {
                                Text(
                                    if (model.connectionVerified) "\u2713"
                                    else if (model.connectionFailed) "!" else "\u2022"
                                )
                            }
                            // weight(1f) gives the summary whatever width the symbol and Details
                            // button leave, and it is cut to two lines with an ellipsis; the full
                            // text is in the details dialog.
                            Text(
                                model.connectionSummary,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("connection.status"),
                                color = if (model.connectionFailed) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Opens the AlertDialog below that shows the whole connectionSummary,
                            // with scrolling, for text too long for the two-line preview.
                            TextButton(
                                onClick = { showStatusDetails = true },
                                modifier = Modifier.testTag("connection.status_details")
                            ) { Text(stringResource(R.string.details)) }
                        }
                        // Testing needs a usable credential: a password, or a generated or imported key.
                        Button(
                            onClick = model::testConnection,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("connection.test"),
                            enabled = editable && !model.keyLoading && (!model.usePrivateKey || model.generatedKey ||
                                model.keySource == OffloadModel.KeySource.IMPORTED)
                        ) {
                            // During a test the label comes from the model's connectionActionLabel
                            // instead of the fixed test-and-save string.
                            Text(
                                if (model.testingConnection) model.connectionActionLabel
                                else stringResource(R.string.ssh_test_save)
                            )
                        }
                    }
                }
            }
        ) { paddingValues ->
            
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .consumeWindowInsets(paddingValues)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // SshSection places each child in a Column with 12dp spacing under a title.
                SshSection(R.string.settings_connection_info) {
                        BoxWithConstraints {
                            // Host and port stack vertically on narrow space or large text: for
                            // example fontScale 1.3 stacks them even on a wide screen, while
                            // exactly 1.2 or a 300dp-wide box keeps them side by side.
                            val stacked = maxWidth < 300.dp || LocalDensity.current.fontScale > 1.2f
                            // Both fields are built as lambdas taking a Modifier so the same field
                            // can be placed in either layout, with only the sizing modifier
                            // differing.
                            val hostField = @Composable { modifier: Modifier ->
                                OutlinedTextField(
                                    value = model.host,
                                    onValueChange = model::updateHost,
                                    modifier = modifier.testTag("connection.host"),
                                    enabled = editable,
                                    label = { Text(stringResource(R.string.host)) },
                                    singleLine = true
                                )
                            }
                            // The port is held as text in the model and every keystroke is handed
                            // to updatePort as a string; the number keyboard only changes which
                            // keyboard is offered.
                            val portField = @Composable { modifier: Modifier ->
                                OutlinedTextField(
                                    value = model.port,
                                    onValueChange = model::updatePort,
                                    modifier = modifier.testTag("connection.port"),
                                    enabled = editable,
                                    label = { Text(stringResource(R.string.port)) },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                )
                            }
                            if (stacked) {
                                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    hostField(Modifier.fillMaxWidth())
                                    portField(Modifier.fillMaxWidth())
                                }
                            } else {
                                // In the row the port has a fixed 100dp width and the host takes
                                // the rest after the 12dp gap.
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    hostField(Modifier.weight(1f))
                                    portField(Modifier.width(100.dp))
                                }
                            }
                        }
                        // Username has no layout variants and always spans the full card width.
                        OutlinedTextField(
                            value = model.username,
                            onValueChange = model::updateUsername,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("connection.username"),
                            enabled = editable,
                            label = { Text(stringResource(R.string.username)) },
                            singleLine = true
                        )
                        // One button both starts and stops discovery, choosing by
                        // discovery.searching at click time; its label below follows the same
                        // flag.
                        TextButton(
                            onClick = { if (discovery.searching) discovery.close() else discovery.start() },
                            modifier = Modifier
                                
                                .testTag("connection.discover"),
                            enabled = editable
                        ) {
                            Text(stringResource(
                                    if (discovery.searching) R.string.stop_discovery else R.string.discover_computer
                                )
                            )
                        }
                        // The discovery status line takes no space at all while its text is blank.
                        if (discovery.status.isNotBlank()) {
                            Text(
                                discovery.status,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Each discovered host becomes a button; picking one copies its address
                        // and its port, converted to text, into the model, then closes discovery
                        // so the list search ends once a host is chosen.
                        discovery.hosts.forEach { host ->
                            OutlinedButton(
                                onClick = {
                                    model.updateHost(host.address)
                                    model.updatePort(host.port.toString())
                                    discovery.close()
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = editable
                            ) { Text("${host.name} · ${host.address}:${host.port}") }
                        }
                    }
                // Two-way choice between password and key login, both bound to
                // model.usePrivateKey.
                SshSection(R.string.settings_login_method) {
                        SingleChoiceSegmentedButtonRow(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Index 0 is password and index 1 is key, so a segment is selected
                            // when usePrivateKey equals (index == 1); itemShape(index, 2) rounds
                            // only the outer corners of the pair.
                            listOf(R.string.password_login, R.string.key_login).forEachIndexed { index, label ->
                                SegmentedButton(
                                    selected = model.usePrivateKey == (index == 1),
                                    onClick = { model.chooseAuthMethod(index == 1) },
                                    shape = SegmentedButtonDefaults.itemShape(index, 2),
                                    enabled = editable,
                                    label = { Text(stringResource(label)) }
                                )
                            }
                        }
                        // The password field exists only in password mode; its label changes when
                        // the model restored a saved password, and revealing it also needs
                        // passwordRevealAllowed.
                        if (!model.usePrivateKey) SshSecretField(
                            value = model.password,
                            onValueChange = model::updatePassword,
                            label = if (model.passwordRestored) R.string.password_saved_label else R.string.password_label,
                            visible = model.passwordVisible,
                            onToggle = model::togglePasswordVisibility,
                            enabled = editable,
                            revealAllowed = model.passwordRevealAllowed,
                            tag = "connection.password",
                            toggleTag = "connection.toggle_password"
                        ) else {
                            // The when covers every KeySource value with no else branch, so a new
                            // key source must be given a message here before this compiles.
                            Text(stringResource(when (model.keySource) {
                                        OffloadModel.KeySource.GENERATED -> R.string.ssh_key_saved
                                        OffloadModel.KeySource.IMPORTED -> R.string.ssh_key_imported
                                        OffloadModel.KeySource.NONE -> R.string.key_missing
                                    }),
                                modifier = Modifier.testTag(when (model.keySource) {
                                        OffloadModel.KeySource.GENERATED -> "connection.key.saved"
                                        OffloadModel.KeySource.IMPORTED -> "connection.key.imported"
                                        OffloadModel.KeySource.NONE -> "connection.key.missing"
                                    }),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The generate button disappears once a key has been generated and is
                            // disabled while a key loads or is being generated, so it cannot start
                            // a second run.
                            if (!model.generatedKey) OutlinedButton(
                                onClick = model::generateKey,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("connection.generate_key"),
                                enabled = editable && !model.keyLoading && !model.keyGenerating,
                            ) { Text(stringResource(R.string.generate_app_key)) }
                            // Importing stays available even when a generated key exists; the
                            // actual file picking happens in the caller's onImportKey.
                            TextButton(
                                onClick = onImportKey,
                                modifier = Modifier
                                    
                                    .testTag("connection.import_key"),
                                enabled = editable && !model.keyLoading
                            ) { Text(stringResource(R.string.import_private_key)) }
                            // Only an imported key gets a passphrase field; it writes
                            // model.keyPassphrase directly, and revealing it depends only on
                            // editable, not on a separate model flag like the password.
                            if (model.keySource == OffloadModel.KeySource.IMPORTED) SshSecretField(
                                value = model.keyPassphrase,
                                onValueChange = { model.keyPassphrase = it },
                                label = R.string.key_passphrase,
                                visible = model.keyPassphraseVisible,
                                onToggle = model::toggleKeyPassphraseVisibility,
                                enabled = editable,
                                revealAllowed = editable,
                                tag = "connection.key_passphrase",
                                toggleTag = "connection.toggle_key_passphrase"
                            )
                            // Fingerprint, copy and server setup apply only to a generated key,
                            // whose public part the app can show and install.
                            if (model.generatedKey) {
                                TextButton(
                                    onClick = { showKeyDetails = !showKeyDetails },
                                    modifier = Modifier
                                        
                                        .testTag("connection.key_details")
                                ) {
                                    Text(stringResource(if (showKeyDetails) R.string.ssh_hide_key_details else R.string.ssh_key_details)
                                    )
                                }
                                if (showKeyDetails) {
                                    // The fingerprint is shown as plain text for comparing with
                                    // the server side; the public key itself is handed out only
                                    // through onCopyPublicKey.
                                    Text(model.keyFingerprint, style = MaterialTheme.typography.bodySmall)
                                    OutlinedButton(
                                        onClick = onCopyPublicKey,
                                        modifier = Modifier.fillMaxWidth()
                                    ) { Text(stringResource(R.string.copy_public_key)) }
                                }
                                TextButton(
                                    onClick = { showKeySetup = !showKeySetup },
                                    modifier = Modifier
                                        
                                        .testTag("connection.key_setup")
                                ) {
                                    Text(stringResource(if (showKeySetup) R.string.ssh_hide_key_setup else R.string.configure_server_key)
                                    )
                                }
                                // Server key setup reuses model.password through updatePassword,
                                // so anything typed here also changes the password-login field,
                                // and the reverse.
                                if (showKeySetup) {
                                    Text(stringResource(R.string.settings_key_setup_hint), style = MaterialTheme.typography.bodySmall)
                                    // Unlike SshSecretField, this field is always masked and has
                                    // no reveal toggle.
                                    OutlinedTextField(
                                        value = model.password,
                                        onValueChange = model::updatePassword,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .testTag("connection.bootstrap_password"),
                                        enabled = editable,
                                        singleLine = true,
                                        visualTransformation = PasswordVisualTransformation(),
                                        label = { Text(stringResource(R.string.password)) })
                                    // Uses the password entered above to set up the generated key
                                    // on the server; the outcome is expected back through
                                    // keyOperationMessage.
                                    OutlinedButton(
                                        onClick = model::configureGeneratedKey,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .testTag("connection.configure_key"),
                                        enabled = editable,
                                    ) { Text(stringResource(R.string.configure_key)) }
                                }
                            }
                            // Shown only when the model has a non-blank message from the last key
                            // operation.
                            if (model.keyOperationMessage.isNotBlank()) Text(model.keyOperationMessage, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                // The target directory is assigned straight to model.directory with no update
                // method or validation on this screen.
                SshSection(R.string.settings_save_location) {
                        OutlinedTextField(
                            value = model.directory,
                            onValueChange = { model.directory = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("connection.target_directory"),
                            enabled = editable,
                            singleLine = true,
                            label = { Text(stringResource(R.string.target_directory)) }
                        )
                        // Reset writes the fixed default "~/GarmeTia" into the field.
                        TextButton(
                            onClick = { model.directory = "~/GarmeTia" },
                            enabled = editable
                        ) { Text(stringResource(R.string.reset_to_default)) }
                        Text(stringResource(R.string.ssh_directory_hint),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                // This note sits below the last card inside the scrolling column, so it is reached
                // by scrolling, not pinned.
                Text(stringResource(R.string.server_settings_edit_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            }
        }
        // The status dialog is drawn inside the settings Dialog but outside the Scaffold; because
        // AlertDialog opens its own window, it sets testTagsAsResourceId again for its tags.
        if (showStatusDetails) {
            AlertDialog(
                onDismissRequest = { showStatusDetails = false },
                confirmButton = {
                    TextButton(
                        onClick = { showStatusDetails = false },
                        modifier = Modifier.testTag("connection.status_details_close")
                    ) { Text(stringResource(R.string.close)) }
                },
                modifier = Modifier.semantics { testTagsAsResourceId = true },
                title = { Text(stringResource(R.string.connection_status)) },
                text = {
                    Text(
                        model.connectionSummary,
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .testTag("connection.status_detail_content")
                    )
                }
            )
        }
    }
}

/**
 * Wraps a group of fields in a card with a primary-coloured title from the given string resource
 * id, then the content in a full-width Column with 16dp padding and 12dp spacing; content runs in
 * ColumnScope so callers may use Column modifiers.
 */
@Composable
private fun SshSection(
    title: Int,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/**
 * A single-line secret field whose masking follows the caller's visible flag; the trailing show or
 * hide button calls onToggle and is enabled only if the field is enabled and revealAllowed is
 * true, so a disabled field can never be revealed from here.
 */
@Composable
private fun SshSecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    visible: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean,
    revealAllowed: Boolean,
    tag: String,
    toggleTag: String
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        enabled = enabled,
        singleLine = true,
        label = { Text(stringResource(label)) },
        trailingIcon = {
            TextButton(
                onClick = onToggle,
                modifier = Modifier
                    
                    .testTag(toggleTag),
                enabled = enabled && revealAllowed
            ) {
                // The button label reflects the current state: hide when the text is shown, show
                // when it is masked.
                Text(stringResource(
                        if (visible) R.string.hide_secret else R.string.show_secret
                    )
                )
            }
        },
        visualTransformation = if (visible) {
            // With visible true the raw text is drawn; otherwise PasswordVisualTransformation
            // masks each character without changing the value passed to onValueChange.
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        }
    )
}
