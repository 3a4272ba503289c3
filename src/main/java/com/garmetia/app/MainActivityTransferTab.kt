package com.garmetia.app

import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garmetia.app.ComposableSingletonsMainActivityKt as Slots
import com.garmetia.app.core.LocalMedia
import com.garmetia.app.core.TransferEndpointType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun transferUiSnapshot(model: OffloadModel): TransferUiSnapshot {
    val pc = model.transferEndpoint == TransferEndpointType.PC_RECEIVER
    return TransferUiSnapshot(
        configured = if (pc) model.pcReceiverProfile != null else runCatching { model.profile().validate() }.isSuccess,
        verified = pc || model.connectionVerified,
        busy = model.busy,
        awaitingDeletion = model.awaitingDeletion || model.deletionReadyId != null,
        deletionChecking = model.deletionChecking,
        // A result of this session is shown as a result (with its failures), not as a batch to resume.
        unfinishedTaskCount = if (model.hasCurrentResult) 0 else model.unfinishedTaskCount,
        hasCurrentResult = model.hasCurrentResult,
        hasFailures = model.failures.isNotEmpty(),
        pendingDeletionCount = model.currentRecords.count { !it.deleted },
        deletedCount = model.currentRecords.count { it.deleted },
        // The read media keep the selection screen open while the user clears and re-picks items.
        selectedCount = model.available.size,
        paused = model.currentBatchPaused,
        deletionDecisionPending = model.currentBatchNeedsDeletionDecision,
    )
}

private fun launchDeletion(model: OffloadModel, onLaunchDelete: (List<Uri>) -> Unit) {
    val uris = model.consumeDeletionReady()
    if (uris.isNotEmpty()) onLaunchDelete(uris)
}

@Composable
internal fun TransferTab(model: OffloadModel, onOpenSettings: () -> Unit, onLaunchDelete: (List<Uri>) -> Unit) {
    val destination = transferUiDestination(transferUiSnapshot(model))
    LaunchedEffect(model.deletionReadyId) { launchDeletion(model, onLaunchDelete) }
    val scroll = if (destination == TransferUiDestination.SELECTION) Modifier else Modifier.verticalScroll(rememberScrollState())
    Column(
        Modifier.fillMaxSize().padding(16.dp).then(scroll).testTag("transfer_${destination.name.lowercase()}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (destination) {
            TransferUiDestination.UNCONFIGURED, TransferUiDestination.NEEDS_VERIFICATION -> {
                val unconfigured = destination == TransferUiDestination.UNCONFIGURED
                Title(if (unconfigured) R.string.transfer_not_configured else R.string.target_needs_verification)
                Line(if (unconfigured) R.string.transfer_not_configured_body else R.string.target_not_verified)
                Button(onOpenSettings, Modifier.testTag("open_settings"), content = Slots.lambda1780433278)
            }
            TransferUiDestination.READY -> {
                Title(R.string.transfer_ready)
                Line(R.string.next_read_media)
                Line(R.string.media_type)
                Filters("filter", model.mediaFilter, model::chooseMediaFilter)
                Button({ model.scan() }, Modifier.testTag("scan")) { Text(stringResource(R.string.scan_media)) }
            }
            TransferUiDestination.SELECTION -> Selection(model)
            TransferUiDestination.RUNNING -> {
                Title(R.string.transfer_running)
                if (model.targetSwitchError.isNotEmpty()) {
                    Text(model.targetSwitchError)
                    Button(model::retryTargetRefresh, Modifier.testTag("target_retry"), content = Slots.lambdaNeg1632580935)
                } else if (model.switchingTarget) {
                    Line(R.string.target_switching)
                } else {
                    if (model.totalItems > 0) {
                        LinearProgressIndicator({ model.progress }, Modifier.testTag("progress"))
                        Line(R.string.item_progress, model.completedItems, model.totalItems)
                        Line(R.string.transferred_stats, size(model.transferredBytes), size(model.totalBytes))
                        Line(R.string.speed_stats, size(model.transferSpeed), timeLeft(model.remainingSeconds))
                    } else {
                        Line(R.string.transfer_prepare)
                    }
                    Button(model::pause, Modifier.testTag("pause"), enabled = !model.pauseRequested) {
                        Text(stringResource(if (model.pauseRequested) R.string.pausing else R.string.pause))
                    }
                }
            }
            TransferUiDestination.PAUSED -> {
                Title(R.string.transfer_paused)
                Line(R.string.transfer_paused_body)
                Resume(model, onOpenSettings)
            }
            TransferUiDestination.RESUME -> {
                Title(R.string.resume_transfer)
                Line(R.string.unfinished_transfer_body)
                Resume(model, onOpenSettings)
            }
            TransferUiDestination.RESULT -> {
                Title(R.string.transfer_result)
                Counts(model)
                if (model.currentRecords.any { it.deleted }) Line(R.string.deleted_count, model.currentRecords.count { it.deleted })
                Failures(model)
                Button(NextBatchAction(model), Modifier.testTag("next_batch"), content = Slots.lambdaNeg1917333133)
            }
            TransferUiDestination.COMPLETION_DECISION -> {
                Title(R.string.transfer_finish_decision)
                Counts(model)
                Line(R.string.finish_decision_body)
                Button(PrepareDeletionAction(model), Modifier.testTag("delete_now"), content = Slots.lambda1384718396)
                OutlinedButton(DeferDeletionAction(model), Modifier.testTag("defer_deletion"), content = Slots.lambdaNeg1790680234)
                Failures(model)
            }
            TransferUiDestination.DELETION_CHECKING -> {
                Title(R.string.deletion_checking)
                Line(R.string.deletion_checking_body)
                LinearProgressIndicator({ model.deleteCheckProgress }, Modifier.testTag("delete_check_progress"))
            }
            TransferUiDestination.DELETION_REVIEW -> {
                Title(R.string.deletion_review)
                Line(R.string.deletion_review_body, model.records.count { !it.deleted && it.phase == "deleting" })
                Button({
                    if (model.deletionReadyId != null) launchDeletion(model, onLaunchDelete) else model.reconcilePendingDeletion()
                }, Modifier.testTag("review_deletion")) { Text(stringResource(R.string.review_deletion)) }
            }
            TransferUiDestination.DEFERRED -> {
                val pending = model.currentRecords.count { !it.deleted }
                Title(R.string.backed_up_waiting_delete, pending)
                Line(R.string.deferred_delete_body, pending)
                Button(PrepareDeletionAction(model), Modifier.testTag("delete_now"), content = Slots.lambda1384718396)
                OutlinedButton(NextBatchAction(model), Modifier.testTag("next_batch"), content = Slots.lambdaNeg1917333133)
                Failures(model)
            }
        }
        if (model.status.isNotEmpty()) Text(model.status, Modifier.testTag("status"))
    }
}

@Composable
private fun ColumnScope.Selection(model: OffloadModel) {
    val all = model.selectionFilter == OffloadModel.MediaFilter.ALL
    val selectedUris = model.selected.mapTo(hashSetOf(), LocalMedia::uri)
    // The header scrolls with the media, so the grid keeps the screen's height for them.
    LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.weight(1f)) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Slots.lambdaNeg2036409403()
                Line(R.string.photo_stats, model.photoCount, size(model.photoBytes))
                Line(R.string.video_stats, model.videoCount, size(model.videoBytes))
                Text(stringResource(R.string.save_directory_label) + "：" + model.uploadDirectoryLabel)
                if (model.scanStale) Line(R.string.scan_stale)
                Filters("selection", model.selectionFilter, model::chooseSelectionFilter)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(model::selectAllVisible, Modifier.testTag("select_all")) {
                        Text(stringResource(if (all) R.string.media_select_all else R.string.media_select_visible))
                    }
                    OutlinedButton(if (all) model::clearSelection else model::clearVisibleSelection, Modifier.testTag("clear_selection")) {
                        Text(stringResource(if (all) R.string.media_deselect_all else R.string.media_clear_visible))
                    }
                }
            }
        }
        items(model.visibleMedia, key = { it.uri.toString() }) { item ->
            MediaTile(item, item.uri in selectedUris) { model.toggle(item.uri) }
        }
    }
    Line(R.string.selected_summary, model.selected.size, size(model.selected.sumOf { it.size }))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(model::cancelMediaSelection, Modifier.testTag("cancel_selection"), content = Slots.lambdaNeg190082703)
        Button({ model.transfer() }, Modifier.testTag("start_transfer"), enabled = model.selected.isNotEmpty(), content = Slots.lambdaNeg1270330791)
    }
}

@Composable
private fun MediaTile(item: LocalMedia, checked: Boolean, onToggle: () -> Unit) {
    val context = LocalContext.current
    val thumbnail by produceState<Bitmap?>(null, item.uri) {
        value = withContext(Dispatchers.IO) { loadThumbnail(context, item.uri) }
    }
    Column(Modifier.toggleable(checked, onValueChange = { onToggle() }).padding(4.dp).testTag("media_item")) {
        Box {
            thumbnail?.let { Image(it.asImageBitmap(), item.name, Modifier.size(96.dp), contentScale = ContentScale.Crop) }
                ?: Box(Modifier.size(96.dp).background(MaterialTheme.colorScheme.surfaceVariant))
            Checkbox(checked, null, Modifier.align(Alignment.TopEnd))
        }
        Text(item.name, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Filters(tag: String, current: OffloadModel.MediaFilter, choose: (OffloadModel.MediaFilter) -> Unit) {
    val labels = listOf(Slots.lambdaNeg1558365696, Slots.lambda1279395703, Slots.lambdaNeg1873224008)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OffloadModel.MediaFilter.entries.forEachIndexed { index, filter ->
            FilterChip(current == filter, { choose(filter) }, labels[index], Modifier.testTag("${tag}_${filter.name.lowercase()}"))
        }
    }
}

@Composable
private fun Resume(model: OffloadModel, onOpenSettings: () -> Unit) {
    model.currentBatchProgress?.let { Line(R.string.unfinished_transfer_progress, it.verified, it.total) }
    val summary = model.batchSummaries.firstOrNull { it.batch.id == model.currentBatchId } ?: return
    if (model.canResumeBatch(summary)) {
        Button({ model.transfer(resume = true, batchId = summary.batch.id) }, Modifier.testTag("resume"), content = Slots.lambdaNeg1706862314)
    } else {
        OutlinedButton(onOpenSettings, Modifier.testTag("open_settings"), content = Slots.lambdaNeg259937476)
    }
}

@Composable
private fun Counts(model: OffloadModel) {
    Line(R.string.result_backed_up, model.currentBatchProgress?.verified ?: model.completedItems)
    Line(R.string.result_failed, model.currentBatchProgress?.failed ?: model.failedItems)
}

@Composable
private fun Failures(model: OffloadModel) {
    if (model.failures.isEmpty()) return
    Text(stringResource(R.string.failed_items), style = MaterialTheme.typography.titleMedium)
    model.failures.forEach { Text(it, Modifier.testTag("failure"), style = MaterialTheme.typography.bodySmall) }
    Button({ model.transfer(resume = true, batchId = model.currentBatchId) }, Modifier.testTag("retry_failed"), content = Slots.lambdaNeg476491964)
}

@Composable
private fun Title(id: Int, vararg args: Any) = Text(stringResource(id, *args), style = MaterialTheme.typography.titleLarge)

@Composable
private fun Line(id: Int, vararg args: Any) = Text(stringResource(id, *args))

@Composable
private fun size(bytes: Long): String = Formatter.formatShortFileSize(LocalContext.current, bytes)

@Composable
private fun timeLeft(seconds: Long?): String = when {
    seconds == null -> stringResource(R.string.estimating)
    seconds < 60 -> stringResource(R.string.seconds, seconds)
    else -> stringResource(R.string.minutes_seconds, seconds / 60, seconds % 60)
}
