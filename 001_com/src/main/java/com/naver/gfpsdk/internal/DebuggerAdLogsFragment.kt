/*
 * Shows ad debugger logs grouped by ad call and supports a live mode and a snapshot mode that is
 * loaded from a zip file. onViewCreated binds the views and wires the buttons, then updateLogList
 * reads AdDebuggerEventStore (the snapshot if one is set, else live events), merges consumed
 * PREFETCH groups into their trigger groups, sorts them newest first and hands them to the
 * adapter. Export enters selection mode, adds the matching prefetch event ids from logMapper,
 * builds a zip off the UI thread and shares it through a chooser. Import opens a document picker,
 * reads the zip in the background, stores it as the snapshot and refreshes the title, buttons and
 * list.
 */
package com.naver.gfpsdk.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment

import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.R
import com.naver.gfpsdk.debugger.file.GfpAdDebuggerFileProvider

@OptIn(GfpDebuggerApi::class)
class DebuggerAdLogsFragment(initEventId: String? = null) : Fragment() {

    /**
     * Created once per fragment instance, so it outlives view destruction and is attached again to
     * each new ListView in onViewCreated.
     */
    private val logAdapter = DebuggerAdLogAdapter(initEventId)
    /**
     * View references are nullable and are cleared in onDestroyView, so every access uses ?. and
     * does nothing while no view exists.
     */
    private var logList: ListView? = null
    private var headerTitle: TextView? = null
    private var exportButton: ImageButton? = null
    private var importButton: ImageButton? = null
    private var resetButton: ImageButton? = null
    private var confirmExportButton: ImageButton? = null
    private var cancelExportButton: ImageButton? = null

    /** PREFETCH 히스토리: trigger eventId → prefetch eventId 매핑 */
    private var logMapper: AdPrefetchMatcher.ConsumptionResult = AdPrefetchMatcher.ConsumptionResult.empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.gfp__ad__debugger_ad_logs_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logList = view.findViewById(R.id.gfp__ad__debugger_list)
        headerTitle = view.findViewById(R.id.gfp__ad__debugger_header_title)
        exportButton = view.findViewById(R.id.gfp__ad__debugger_btn_export)
        importButton = view.findViewById(R.id.gfp__ad__debugger_btn_import)
        resetButton = view.findViewById(R.id.gfp__ad__debugger_btn_reset)
        confirmExportButton = view.findViewById(R.id.gfp__ad__debugger_btn_confirm_export)
        cancelExportButton = view.findViewById(R.id.gfp__ad__debugger_btn_cancel_export)

        exportButton?.setOnClickListener { enterSelectionMode() }
        importButton?.setOnClickListener { startImportPicker() }
        resetButton?.setOnClickListener { reload() }
        confirmExportButton?.setOnClickListener { exportSelected() }
        cancelExportButton?.setOnClickListener { exitSelectionMode() }

        logList?.setAdapter(logAdapter)

        // Restores the id saved in onSaveInstanceState. On a first creation savedInstanceState is
        // null, so this value is null too.
        val initEventId = savedInstanceState?.getString(KEY_USER_SELECTED_EVENT_ID)
        logAdapter.selectedEventId = initEventId

        updateLogList()
        updateButtonVisibility()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logList = null
        headerTitle = null
        exportButton = null
        importButton = null
        resetButton = null
        confirmExportButton = null
        cancelExportButton = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the adapter's selected event id so a recreated view can restore it and scroll back
        // to that row.
        outState.putString(KEY_USER_SELECTED_EVENT_ID, logAdapter.selectedEventId)
    }

    // region Mode Switching

    @UiThread
    private fun enterSelectionMode() {
        // Checks the same source that updateLogList displays, so selection mode never opens with
        // nothing to pick.
        val events = AdDebuggerEventStore.getAdCallEventsOrSnapshot()
        if (events.isEmpty()) {
            Toast.makeText(context, R.string.gfp__ad__debugger_export_no_logs, Toast.LENGTH_SHORT).show()
            return
        }
        logAdapter.selectionMode = true
        logAdapter.reloadSelectedIds()
        // Swaps export/import for confirm/cancel and leaves the reset button as it was.
        exportButton?.visibility = View.GONE
        importButton?.visibility = View.GONE
        confirmExportButton?.visibility = View.VISIBLE
        cancelExportButton?.visibility = View.VISIBLE
        headerTitle?.setText(R.string.gfp__ad__debugger_export_select_title)
    }

    @UiThread
    private fun exitSelectionMode() {
        logAdapter.selectionMode = false
        logAdapter.selectedIds.clear()
        confirmExportButton?.visibility = View.GONE
        cancelExportButton?.visibility = View.GONE
        updateButtonVisibility()
        // In snapshot mode the header keeps the imported file name, so the default title is
        // restored only in live mode.
        if (!AdDebuggerEventStore.hasSnapshot()) {
            resetTitle()
        }
    }

    @UiThread
    private fun exportSelected() {
        // Copies the selection, because exitSelectionMode later clears the adapter's set.
        val selectedIds = logAdapter.selectedIds.toList()
        if (selectedIds.isEmpty()) {
            Toast.makeText(context, R.string.gfp__ad__debugger_export_none_selected, Toast.LENGTH_SHORT).show()
            return
        }
        // Adds the prefetch event id paired with each selected trigger id, so the archive includes
        // the prefetch logs shown merged into that row. For example, selection [A] with mapping
        // A→P exports [A, P], and an id already present is not added again.
        val allIds = selectedIds.toMutableList()
        for (id in selectedIds) {
            val prefetchId = logMapper.triggerToPrefetchMap[id]
            if (prefetchId != null && prefetchId !in allIds) {
                allIds.add(prefetchId)
            }
        }
        exportLogs(allIds)
        // Runs right after the background job starts. The job captured allIds, so clearing the
        // selection does not change what is exported.
        exitSelectionMode()
    }

    // endregion

    // region Export

    @UiThread
    private fun exportLogs(eventIds: List<String>) {
        // Returns without exporting if the fragment is no longer attached to a context.
        val ctx = context ?: return
        val loading = LoadingDialog(ctx)
        loading.show()

        // Builds the archive off the UI thread. The complete callback dismisses the loading dialog
        // whether the job succeeds or fails.
        Deferrer.callInBackground { createExportUri(eventIds) }
            .addCompleteCallback { loading.dismiss() }
            .addSuccessCallback { exportUri ->
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, exportUri)
                    // Lets the app picked in the chooser read the content URI held in
                    // EXTRA_STREAM.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(intent, getString(R.string.gfp__ad__debugger_export_to)))
            }
            .addFailureCallback { e ->
                NasLogger.d(TAG, "Export failed: %s", e)
                Toast.makeText(requireContext(), "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    @WorkerThread
    private fun createExportUri(eventIds: List<String>): Uri {
        val file = DebuggerReportArchive.createDebuggerReportFile(requireContext(), eventIds)
        // Wraps the report file in a content URI from the file provider, so other apps can be
        // given access to it.
        return GfpAdDebuggerFileProvider.getFileProviderUri(requireContext(), file)
    }

    // endregion

    // region Import

    private fun startImportPicker() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams. The
        // result comes back to onActivityResult under REQUEST_CODE_OPEN_DOCUMENT.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
        }
        startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT)
    }

    @UiThread
    private fun importLogs(uri: Uri) {
        val loading = LoadingDialog(requireContext())
        loading.show()

        // Resolved on the UI thread before the background read. It becomes both the snapshot label
        // and the header title.
        val fileName = resolveFileName(uri)

        Deferrer.callInBackground {
            DebuggerReportArchive.readImportData(requireContext(), uri)
        }
            .addCompleteCallback { loading.dismiss() }
            .addSuccessCallback { importData ->
                AdDebuggerEventStore.setSnapshot(importData.adCallEvents, importData.debuggerEvents, importData.viewLayoutEvents, fileName)
                setTitleText(fileName)
                updateButtonVisibility()
                updateLogList()
            }
            .addFailureCallback { e ->
                NasLogger.d(TAG, "Import failed: %s", e)
                Toast.makeText(requireContext(), "Import failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Uses DISPLAY_NAME from the content resolver first, then the URI's last path segment, then
     * "imported.zip". Any query exception is swallowed, so a failed query falls through to the
     * fallbacks. The idx >= 0 check covers getColumnIndex returning -1 when the column is missing.
     */
    private fun resolveFileName(uri: Uri): String {
        var name: String? = null
        try {
            requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) name = cursor.getString(idx)
                }
            }
        } catch (_: Exception) {}
        return name ?: uri.lastPathSegment ?: "imported.zip"
    }

    // endregion

    // region Reset / Reload

    @UiThread
    private fun reload() {
        // Drops the snapshot so the store returns live events again, then refreshes the title,
        // buttons and list for live mode.
        AdDebuggerEventStore.clearSnapshot()
        resetTitle()
        updateButtonVisibility()
        updateLogList()
    }

    /**
     * 이벤트를 adCallId 기준으로 그룹화하고,
     * 소비된 PREFETCH 그룹은 trigger 그룹에 합쳐 표시합니다.
     */
    fun updateLogList() {
        // Returns the snapshot events when a snapshot is set, otherwise the live events.
        val adCallEvents = AdDebuggerEventStore.getAdCallEventsOrSnapshot()

        // PREFETCH↔trigger 매칭 빌드
        logMapper = AdPrefetchMatcher.buildConsumptionResult(adCallEvents)

        // adCallId 별로 그룹화
        val grouped = adCallEvents.groupBy { it.adCallId }.toMutableMap()

        // PREFETCH adCallId 그룹을 trigger adCallId 그룹에 흡수
        for ((prefetchCallId, triggerCallId) in logMapper.consumedPrefetchMap) {
            // Maps prefetch adCallId to trigger adCallId. For example, {T:[t1], P:[p1]} with P→T
            // becomes {T:[t1, p1]}. If T has no group, P's group is still removed and its events
            // are not listed.
            val prefetchGroup = grouped.remove(prefetchCallId) ?: continue
            grouped[triggerCallId]?.let { triggerGroup ->
                grouped[triggerCallId] = triggerGroup + prefetchGroup
            }
        }

        // Every group is non-empty, because groupBy makes no empty lists and merging only adds
        // events, so the comparator's minOf cannot fail.
        val groups = grouped
            .map { (adCallId, events) ->
                DebuggerAdLogAdapter.AdCallGroup(adCallId, events)
            }
            .sortedWith(DebuggerAdLogsFragment.LogGroupComparator())

        // Setting groups replaces the whole list, then the list scrolls to the position the
        // adapter reports for the selected event.
        logAdapter.groups = groups
        // 선택된 항목 위치로 스크롤
        logList?.smoothScrollToPosition(logAdapter.findSelectedPosition())
    }

    // endregion

    // region UI Helpers

    @UiThread
    fun setTitleText(fileName: String) {
        // Does nothing while no view exists, because headerTitle is null then.
        headerTitle?.text = fileName
    }

    @UiThread
    private fun resetTitle() {
        headerTitle?.setText(R.string.gfp__ad__debugger_title)
    }

    @UiThread
    private fun updateButtonVisibility() {
        // The store's snapshot state alone decides which toolbar buttons are shown.
        val hasSnapshot = AdDebuggerEventStore.hasSnapshot()
        // 스냅샷 모드: 내보내기/불러오기 숨기고 초기화만 표시
        // LIVE 모드: 내보내기/불러오기 표시하고 초기화 숨김
        exportButton?.visibility = if (!hasSnapshot) View.VISIBLE else View.GONE
        importButton?.visibility = if (!hasSnapshot) View.VISIBLE else View.GONE
        resetButton?.visibility = if (hasSnapshot) View.VISIBLE else View.GONE
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker usually returns no data, so the method stops here.
        val uri = data?.data ?: return
        when {
            // Only a successful result for the open-document request starts an import.
            requestCode == REQUEST_CODE_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK -> importLogs(uri)
        }
    }

    // endregion

    // region Helper Classes

    private class LoadingDialog(context: Context) {
        /**
         * Shows an indeterminate spinner that cannot be cancelled, so the user waits for the
         * background job. The transparent background and cleared dim flag leave only the spinner
         * visible.
         */
        private val dialog: AlertDialog = AlertDialog.Builder(context)
            .setView(ProgressBar(context).apply { isIndeterminate = true })
            .setCancelable(false)
            .create()
            .apply {
                window?.apply {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
            }

        fun show() {
            dialog.show()
        }

        fun dismiss() {
            dialog.dismiss()
        }
    }

    /**
     * Each group's sort time is the earliest timeMillis among events whose adCallId equals
     * primaryAdCallId, or else the earliest in the whole group. Comparing right to left gives
     * descending order: with left 100 and right 200, 200.compareTo(100) > 0, so right comes first.
     */
    private class LogGroupComparator : Comparator<DebuggerAdLogAdapter.AdCallGroup> {
        override fun compare(
            left: DebuggerAdLogAdapter.AdCallGroup,
            right: DebuggerAdLogAdapter.AdCallGroup
        ): Int {
            // primaryAdCallId 이벤트 중 가장 이른 timeMillis 기준 내림차순(최신 순) 정렬
            // 해당 이벤트가 없으면 그룹 전체 이벤트 중 가장 이른 timeMillis 사용
            val leftTime = left.events
                .filter { it.adCallId == left.primaryAdCallId }
                .minOfOrNull { it.timeMillis }
                ?: left.events.minOf { it.timeMillis }
            val rightTime = right.events
                .filter { it.adCallId == right.primaryAdCallId }
                .minOfOrNull { it.timeMillis }
                ?: right.events.minOf { it.timeMillis }
            return rightTime.compareTo(leftTime)
        }
    }

    companion object {
        /**
         * Log tag passed to NasLogger for export and import failures.
         */
        const val TAG = "GfpAdDebuggerAdLogsFragment"
        /**
         * Bundle key for the selected event id, written in onSaveInstanceState and read in
         * onViewCreated.
         */
        const val KEY_USER_SELECTED_EVENT_ID = "userSelectedEventId"
        /**
         * Request code sent with the picker intent and matched in onActivityResult.
         */
        const val REQUEST_CODE_OPEN_DOCUMENT = 10001
    }

    // endregion
}
