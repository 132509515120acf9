/*
 * Drives a list of mediation provider cards for a debugger screen, with one row per
 * ProviderDescriptor. Setting networks resets the expanded state and refreshes the list. getView
 * then reuses or creates a NetworkItemView and binds it, working out whether the card can expand
 * and whether it is open. Tapping a header toggles that position in the shared expandedPositions
 * set and redraws every row. Open cards rebuild their adapter-type rows through listAdapterTypes
 * and createAdapterTypeView.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.ProviderDescriptor.ProviderStatus
import com.naver.gfpsdk.mediation.ProviderConfiguration
import kotlin.math.floor

class MediationNetworksAdapter(
) : BaseAdapter() {

    /**
     * Expanded state is keyed by list position, not by provider. It has to be emptied whenever the
     * list is replaced, or a different provider landing at the same index would open by itself.
     */
    private val expandedPositions: MutableSet<Int> = mutableSetOf()

    var networks: List<ProviderDescriptor> = emptyList()
        set(value) {
            field = value
            expandedPositions.clear() // Clear expanded state when data changes
            notifyDataSetChanged()
        }

    /**
     * Adds or removes the position and then refreshes the whole list. The chevron and section are
     * not changed here; the next getView pass derives them from the set.
     */
    private fun toggleExpanded(position: Int, view: View) {
        if (expandedPositions.contains(position)) {
            expandedPositions.remove(position)
        } else {
            expandedPositions.add(position)
        }
        notifyDataSetChanged()
    }

    /**
     * The row count follows the current networks list, so replacing networks through its setter
     * changes the count along with the expanded state.
     */
    override fun getCount(): Int = networks.size

    override fun getItem(position: Int): ProviderDescriptor = networks[position]

    /**
     * The id is just the position, so ids follow index rather than provider when the list is
     * replaced.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only if it is a NetworkItemView; otherwise a new one inflates
        // its layout. A reused view keeps old content until bindNetwork overwrites it.
        val view = convertView as? NetworkItemView ?: NetworkItemView(parent.context)
        view.bindNetwork(position)
        return view
    }

    private fun NetworkItemView.bindNetwork(position: Int) {
        val network = networks[position]
        // NOT_INSTALLED cards never open, even if their position is still in expandedPositions.
        val isExpandable = network.status != ProviderStatus.NOT_INSTALLED
        val isExpanded = isExpandable && expandedPositions.contains(position)

        // The chevron, the section's visibility and, for open cards, the section's content are all
        // derived from the two flags computed just above.
        bindNetworkInfo(network, isExpanded, isExpandable)

        // Set expandable interaction and toggle expanded state on tap
        if (isExpandable) {
            // The listener captures this bind's position. Rebinding a recycled view replaces it,
            // so a tap always toggles the row currently shown.
            headerView.setOnClickListener { v ->
                this@MediationNetworksAdapter.toggleExpanded(position, v)
            }
        } else {
            // Passing null removes the old listener but leaves the view clickable, since assigning
            // a listener had made it clickable. The next line switches that off so a
            // non-expandable header gives no press feedback.
            headerView.setOnClickListener(null)
            headerView.isClickable = false
        }
    }

    /**
     * Decides which icon, colours and status text each adapter-type row gets.
     */
    enum class Availability {
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * Destructured in createAdapterTypeView, so the order of these four properties must match the
     * order of the variables there.
     */
    data class AdapterTypeDisplay(
        val icon: String,
        val iconColorRes: Int,
        @param:StringRes val statusTextRes: Int,
        val statusColorRes: Int
    )

    /**
     * One adapter-type row: its display name resource and whether it shows as available.
     */
    data class AdapterTypeInfo(
        @param:StringRes val nameResId: Int,
        val availability: Availability
    )

    /**
     * Card view for one provider. It inflates its own layout into itself, and its child views are
     * looked up on demand after that.
     */
    class NetworkItemView(context: Context) :
        NasFrameLayout(context), ViewExtensions {

        companion object {
            const val CHEVRON_COLLAPSED = "›"
            const val CHEVRON_EXPANDED = "⌄"
        }

        /**
         * The lazy lookups only work because init inflates the layout before any binding runs.
         * Each view is found once per card instance and then cached.
         */
        val headerView: View by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_header) }
        val networkNameTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_name) }
        val networkVersionTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_version) }
        val networkStatusTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_status) }
        val chevronTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_chevron) }
        val expandableSection: View by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_expandable_section) }
        val errorMessageTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_error_message) }
        val adapterTypesContainer: LinearLayout by lazy { findViewById(R.id.gfp__ad__debugger_sdk_item_mediation_network_adapter_types_container) }

        init {
            // Fills the width and wraps the height, before the item layout is attached to this
            // frame.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            LayoutInflater.from(context).inflate(
                R.layout.gfp__ad__debugger_sdk_mediation_networks_item,
                this,
                true
            )
        }

        @SuppressLint("SetTextI18n")
        fun bindNetworkInfo(
            networkInfo: ProviderDescriptor,
            isExpanded: Boolean,
            isExpandable: Boolean
        ) {
            // Header section
            networkNameTextView.text = networkInfo.definition.friendlyName
            
            // SDK Version (hidden when null)
            val version = networkInfo.sdkVersion
            // The label is hidden rather than emptied when there is no version. A version of
            // 21.0.0 shows as v21.0.0.
            networkVersionTextView.isVisible = version != null
            if (version != null) {
                networkVersionTextView.text = "v$version"
            }
            
            // Status Badge
            val (status, backgroundResId) = getStatusBadge(networkInfo.status)
            // The status text and badge background both come from getStatusBadge, keyed only by
            // status.
            networkStatusTextView.text = getStringFromRes(status)
            networkStatusTextView.setBackgroundResource(backgroundResId)
            
            // Chevron (only shown for expandable cards)
            chevronTextView.isVisible = isExpandable
            if (isExpandable) {
                // Only expandable cards get a chevron, so its text is left alone when it is
                // hidden.
                chevronTextView.text = if (isExpanded) CHEVRON_EXPANDED else CHEVRON_COLLAPSED
            }
            
            // Expandable Section
            expandableSection.isVisible = isExpanded
            
            // A collapsed card keeps whatever error text and adapter rows an earlier bind left,
            // but they stay hidden inside the closed section.
            if (isExpanded) {
                // Error Message (only shown when not null AND not empty AND status is NOT_INITIALIZED)
                val errorMessage = networkInfo.errorMessage
                // BLOCKED or INITIALIZED cards hide the error message even when one is set.
                val shouldShowError = networkInfo.status == ProviderStatus.NOT_INITIALIZED &&
                            !errorMessage.isNullOrEmpty()
                errorMessageTextView.isVisible = shouldShowError
                if (shouldShowError) {
                    errorMessageTextView.text = errorMessage
                }
                
                // Adapter Types
                val isInitialized = networkInfo.status == ProviderStatus.INITIALIZED ||
                        networkInfo.status == ProviderStatus.INSTALLED
                // INITIALIZED and INSTALLED give AVAILABLE rows; NOT_INITIALIZED and BLOCKED give
                // UNAVAILABLE ones.
                setAdapterTypes(networkInfo.configuration, isInitialized)
            }
        }

        fun setAdapterTypes(
            adapterTypes: ProviderConfiguration?,
            isInitialized: Boolean
        ) {
            // Old rows must be cleared first, or a recycled card would pile up rows from each
            // earlier bind.
            adapterTypesContainer.removeAllViews()
            val types = listAdapterTypes(adapterTypes, isInitialized)
            
            types.forEach { typeInfo ->
                val typeView = createAdapterTypeView(context, typeInfo)
                // Rows are added in the order listAdapterTypes returns them.
                adapterTypesContainer.addView(typeView)
            }
        }
    }

    companion object {
        /**
         * Icon glyphs for the AVAILABLE and UNAVAILABLE rows.
         */
        const val CHECK_MARK = "✓"
        const val CROSS_MARK = "✗"
        const val VERTICAL_PADDING_DP = 3f
        const val ICON_WIDTH_DP = 20f
        const val TEXT_SIZE_SP = 14f

        /**
         * Returns a pair of string resource and drawable resource. The when is exhaustive over the
         * enum, so adding a status will not compile until it is handled here. NOT_INITIALIZED and
         * INSTALLED share the green badge.
         */
        private fun getStatusBadge(status: ProviderStatus): Pair<Int, Int> {
            return when (status) {
                ProviderStatus.INITIALIZED -> Pair(
                    R.string.gfp__ad__debugger_sdk_tab_mediation_initialized,
                    R.drawable.gfp__ad__debugger_badge_blue
                )
                ProviderStatus.NOT_INITIALIZED -> Pair(
                    R.string.gfp__ad__debugger_sdk_tab_mediation_not_initialized,
                    R.drawable.gfp__ad__debugger_badge_green
                )
                ProviderStatus.BLOCKED -> Pair(
                    R.string.gfp__ad__debugger_sdk_tab_mediation_blocked,
                    R.drawable.gfp__ad__debugger_badge_red
                )
                ProviderStatus.INSTALLED -> Pair(
                    R.string.gfp__ad__debugger_sdk_tab_mediation_installed,
                    R.drawable.gfp__ad__debugger_badge_green
                )
                ProviderStatus.NOT_INSTALLED -> Pair(
                    R.string.gfp__ad__debugger_sdk_tab_mediation_not_installed,
                    R.drawable.gfp__ad__debugger_badge_gray
                )
            }
        }

        /**
         * Rounds down. For example, 3dp at a density of 2.625 gives 7.875, which becomes 7px.
         */
        private fun dpToPx(context: Context, dp: Float): Int {
            return floor(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    context.resources.displayMetrics
                ).toDouble()
            ).toInt()
        }
        
        /**
         * Builds a row with three parts: a fixed-width icon, a stretching name and a wrapping
         * status label.
         */
        fun createAdapterTypeView(context: Context, typeInfo: AdapterTypeInfo): View {
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Layout params have no setPadding, so this call goes to the enclosing
                    // LinearLayout, giving the row itself top and bottom padding.
                    setPadding(0, dpToPx(context, VERTICAL_PADDING_DP), 0, dpToPx(context, VERTICAL_PADDING_DP))
                }
                
                // Get icon, color, text, and color based on availability
                val (icon, colorResId, textResId, textColorResId) = when (typeInfo.availability) {
                    // The icon and status text share the pass colour, so one availability value
                    // sets the look of the whole row.
                    Availability.AVAILABLE -> AdapterTypeDisplay(
                        CHECK_MARK,
                        R.color.gfp__ad__debugger_color_pass,
                        R.string.gfp__ad__debugger_sdk_tab_mediation_available,
                        R.color.gfp__ad__debugger_color_pass
                    )
                    Availability.UNAVAILABLE -> AdapterTypeDisplay(
                        CROSS_MARK,
                        R.color.gfp__ad__debugger_color_error,
                        R.string.gfp__ad__debugger_sdk_tab_mediation_unavailable,
                        R.color.gfp__ad__debugger_color_error
                    )
                }
                
                // Status indicator (✓ or ✗) - fixed width
                val iconTextView = TextView(context).apply {
                    // A fixed icon width keeps the names lined up across rows, whether they show a
                    // check or a cross.
                    layoutParams = LinearLayout.LayoutParams(
                        dpToPx(context, ICON_WIDTH_DP),
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    textSize = TEXT_SIZE_SP
                    text = icon
                    setTextColor(ContextCompat.getColor(context, colorResId))
                }
                addView(iconTextView)
                
                // Adapter type name
                val typeTextView = TextView(context).apply {
                    // With zero width and weight 1, the name takes all space left between the icon
                    // and the status label.
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f // Weight to allow text wrapping
                    )
                    textSize = TEXT_SIZE_SP
                    // The row name is looked up from the resource carried in typeInfo, and the
                    // status label from the chosen display.
                    text = context.getString(typeInfo.nameResId)
                    setTextColor(ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_on_surface))
                }
                addView(typeTextView)
                
                // Availability status text
                val statusTextView = TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    textSize = TEXT_SIZE_SP
                    text = context.getString(textResId)
                    setTextColor(ContextCompat.getColor(context, textColorResId))
                }
                addView(statusTextView)
            }
        }
        
        fun listAdapterTypes(adapterTypes: ProviderConfiguration?, isInitialized: Boolean): List<AdapterTypeInfo> {
            // A missing configuration yields no rows, so an open card shows an empty adapter list.
            adapterTypes ?: return emptyList()
            
            // Every row of one card shares the same availability, chosen once from the card's
            // status.
            val availability = if (isInitialized) Availability.AVAILABLE else Availability.UNAVAILABLE
            
            // Adapter class paired with its display name StringRes
            val adapterTypeMappings = listOf(
                adapterTypes.bannerAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_banner,
                adapterTypes.videoAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_video,
                adapterTypes.nativeAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_native,
                adapterTypes.nativeSimpleAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_native_simple,
                adapterTypes.combinedAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_combined,
                adapterTypes.rewardedAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_rewarded,
                adapterTypes.interstitialAdAdapter to R.string.gfp__ad__debugger_sdk_tab_mediation_adapter_interstitial
            )
            
            // Drops null adapter classes while keeping the fixed order. If only banner and native
            // are set and isInitialized is false, the result is two UNAVAILABLE rows, banner first
            // and then native.
            return adapterTypeMappings
                .filter { (adapterClass, _) -> adapterClass != null }
                .map { (_, nameResId) ->
                    AdapterTypeInfo(
                        nameResId = nameResId,
                        availability = availability
                    )
                }
        }
    }
}
