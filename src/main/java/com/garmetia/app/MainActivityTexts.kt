/*
 * Holds the app's button labels, dialog titles and option labels as composable lambdas that each
 * draw one Text. Values with a RowScope receiver fit the content slot of Material3 buttons, which
 * lays its children out in a row. The others take no receiver and suit title, text or label slots.
 * Most entries look up their string with stringResource at composition, so the text follows the
 * current configuration. Each property is one lambda, created once with the object and reused by
 * every caller.
 */
package com.garmetia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The object has no state beyond these lambdas, and reading a property draws nothing until the
 * lambda is composed.
 */
internal object MainActivityTexts {
    val startTransferButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_transfer))
    }

    val editTargetSettingsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.edit_target_settings))
    }

    val regenerateConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
        // This literal is not a resource, so it reads the same in every locale, like the other
        // regenerate-key entries.
        Text("继续生成")
    }

    val deferDeletionButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.defer_deletion))
    }

    /**
     * This has no RowScope receiver, so it cannot be passed as a button's content, only to a plain
     * composable slot such as a label.
     */
    val scanOldestFirstLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.scan_oldest_first))
    }

    val filterAllLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.filter_all))
    }

    val selectMediaTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.select_media_title))
    }

    val batchDetailCloseButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }

    val deleteBackedUpButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete_backed_up))
    }

    val scanNewestFirstLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.scan_newest_first))
    }

    val configureBeforeResumeButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.configure_before_resume))
    }

    val verifyHostFingerprintTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.verify_host_fingerprint))
    }

    val resumeTransferButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resume_transfer_action))
    }

    val targetConnectionSettingsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.target_connection_settings))
    }

    val filterVideosLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.filter_videos))
    }

    val regenerateKeyTitle: @Composable () -> Unit = @Composable {
        // This literal title pairs with regenerateKeyText and the regenerate confirm and cancel
        // buttons in one dialog.
        Text("重新生成本机密钥？")
    }

    val retryFailedButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.retry_failed))
    }

    val cancelPreparationButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.media_cancel_preparation))
    }

    val continueNextBatchButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.continue_next_batch))
    }

    val pcReceiverPayloadLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.pc_receiver_payload_label))
    }

    val batchDetailTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.batch_detail))
    }

    val pcReceiverPairTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.pc_receiver_pair_title))
    }

    val targetSwitchRetryButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.target_switch_retry))
    }

    val pcReceiverScanQrButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.pc_receiver_scan_qr))
    }

    val regenerateCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    val filterPhotosLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.filter_photos))
    }

    val regenerateKeyText: @Composable () -> Unit = @Composable {
        Text("当前密钥将被替换。服务器上的旧公钥不会自动删除，可能仍保留登录权限。")
    }

    /**
     * This shares R.string.cancel with trustCancelButtonText, so editing that resource changes the
     * cancel buttons of both dialogs.
     */
    val pairingCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    val trustHostButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.trust_host))
    }

    val trustCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    /**
     * The ordering of properties in this object has no effect, since each is read only by name at
     * its call site.
     */
    val targetConnectionCheckButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.target_connection_check))
    }
}
