/*
 * Defines reusable composable lambdas that draw the SSH settings screen's title, field labels and
 * button captions, each resolving its text with stringResource when composed. As top-level values,
 * each lambda is created once and shared across recompositions. The ones with a RowScope receiver
 * match Material 3 button content slots, and the others fit label or title slots.
 */
package com.garmetia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Only entry with a style, taking titleLarge from the current MaterialTheme.
 */
internal val sshServerTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_ssh_server), style = MaterialTheme.typography.titleLarge)
}

/**
 * The body never uses the RowScope receiver; it only makes the type fit a button's content slot.
 */
internal val sshBackButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ssh_back))
}

internal val sshDetailsButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ssh_details))
}

internal val hostLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.host))
}

internal val sshPortLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.ssh_port))
}

internal val usernameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.username))
}

internal val generateKeyButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.generate_key))
}

internal val importKeyButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.import_key))
}

internal val copyPublicKeyButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.copy_public_key))
}

internal val passwordLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.password_label))
}

internal val configureServerKeyButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.configure_server_key))
}

internal val saveDirectoryLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.save_directory_label))
}

internal val defaultDirectoryButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.default_directory))
}

/**
 * Shows the same string as sshDetailsButtonText, but has no receiver, so it fits a plain label
 * slot.
 */
internal val sshDetailsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.ssh_details))
}

internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}
