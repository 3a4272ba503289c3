package com.garmetia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * Each content block is held once in this object, so every use shares the same lambda instance
 * across recompositions instead of allocating a new one. RowScope receivers fit button content
 * slots, and plain () -> Unit fits title, text and label slots.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * The white color is fixed and overrides the theme's content color, so this label keeps the
     * same color whatever container holds it.
     */
    val lambda1100317982: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.cancel),
            color = Color.White,
        )
    }

    val lambdaNeg1270330791: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_transfer))
    }

    val lambda1780433278: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.edit_target_settings))
    }

    /**
     * Renders nothing. It exists only to fill a slot that requires some content.
     */
    val lambdaNeg986480946: @Composable () -> Unit = @Composable {
    }

    val lambdaNeg1237480211: @Composable RowScope.() -> Unit = @Composable {
        // Literal text, not looked up through string resources, so it is the same in every locale.
        Text("继续生成")
    }

    val lambdaNeg17856445: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_failed_items))
    }

    val lambda430266260: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_transfer_details))
    }

    val lambdaNeg1790680234: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.defer_deletion))
    }

    /**
     * This is a separate instance from the other view_transfer_details blocks. Changing the text
     * here leaves those call sites unchanged.
     */
    val lambda1467276661: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_transfer_details))
    }

    val lambdaNeg1759851901: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.next_batch_preferences))
    }

    val lambdaNeg1211450487: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.scan_oldest_first))
    }

    val lambdaNeg1558365696: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.filter_all))
    }

    val lambdaNeg2036409403: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.select_media_title))
    }

    val lambdaNeg2135253056: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }

    val lambda1384718396: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete_backed_up))
    }

    val lambdaNeg1594822931: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_failed_items))
    }

    /**
     * stringResource reads the current configuration during composition, so a locale change
     * recomposes this with the new translation.
     */
    val lambda132283072: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.scan_newest_first))
    }

    val lambdaNeg513193330: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    val lambdaNeg1361980803: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }

    val lambdaNeg259937476: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.configure_before_resume))
    }

    val lambda1921403027: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.verify_host_fingerprint))
    }

    val lambdaNeg1706862314: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resume_transfer_action))
    }

    val lambda1690188373: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.target_connection_settings))
    }

    val lambdaNeg1873224008: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.filter_videos))
    }

    val lambdaNeg1643754542: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_transfer_details))
    }

    /**
     * Literal text, like the body text and cancel label in this group, so it does not follow the
     * app's locale.
     */
    val lambda773502342: @Composable () -> Unit = @Composable {
        Text("重新生成本机密钥？")
    }

    val lambda872228264: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_failed_items))
    }

    val lambdaNeg476491964: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.retry_failed))
    }

    val lambdaNeg190082703: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.media_cancel_preparation))
    }

    val lambdaNeg1917333133: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.continue_next_batch))
    }

    val lambda1539074844: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.pc_receiver_payload_label))
    }

    val lambdaNeg1712024410: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.change_selection))
    }

    val lambda1203700541: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_failed_items))
    }

    val lambda446903815: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.batch_detail))
    }

    val lambda1693602317: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.pc_receiver_pair_title))
    }

    val lambdaNeg1632580935: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.target_switch_retry))
    }

    val lambdaNeg592457376: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.change_target))
    }

    val lambda931253638: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.pc_receiver_scan_qr))
    }

    val lambdaNeg41054015: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }

    /**
     * Unlike the other cancel blocks, this one uses literal text rather than R.string.cancel, so
     * the two can differ under a non-default locale.
     */
    val lambdaNeg766123861: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    val lambda1279395703: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.filter_photos))
    }

    /**
     * Literal body text, shown unchanged under every locale.
     */
    val lambda1009180517: @Composable () -> Unit = @Composable {
        Text("当前密钥将被替换。服务器上的旧公钥不会自动删除，可能仍保留登录权限。")
    }

    val lambdaNeg1505778209: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.retry_failed))
    }

    val lambda718931690: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    val lambda1410057100: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.trust_host))
    }

    val lambda123074748: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }

    val lambda735576690: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    val lambda734003856: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.target_connection_check))
    }

    val lambda1614202353: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_transfer_details))
    }

    val lambdaNeg448760086: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.view_transfer_details))
    }
}
