/*
 * Shows the SDK's privacy and advertising-identifier state as a list of titled key/value sections
 * in a ListView. When the view is created, the adapter is bound and filled at once from cached
 * advertising properties, consent flags and user properties. An asynchronous
 * advertising-properties load is then started. Its completion callback formats the values and hops
 * to the UI thread, where the advertising section is found by its title and swapped for a copy
 * with the final values. Rows whose values are not known yet read "Loading...", and values that
 * are absent read "Not Set".
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.naver.ads.Nas
import com.naver.ads.deferred.Deferred
import com.naver.ads.persistence.NasConsentFlags
import com.naver.ads.properties.AdvertisingProperties
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.R
import com.naver.gfpsdk.properties.UserProperties

internal class AdDebuggerFragment : Fragment() {

    /**
     * Created with the fragment and kept across view recreation; its items are only ever replaced
     * as a whole list, never edited in place.
     */
    val adapter = DebugItemAdapter()

    /**
     * Cleared in onDestroyView so the fragment does not keep the destroyed view hierarchy
     * reachable.
     */
    private var listView: ListView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gfp__ad__debugger_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout lacks this id, the adapter is still filled but nothing displays it.
        listView = view.findViewById<ListView?>(R.id.gfp__ad__debugger_list)?.also {
            it.adapter = adapter
        }
        // The sections must exist before the load starts, because updateAdvertisingRows returns
        // without effect when no section carries the advertising title.
        adapter.items = buildSections()
        loadAdvertisingProperties()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listView = null
    }

    private fun buildSections(): List<DebugItemAdapter.ListItem> {
        // Read once here for the COPPA section; the advertising section reads user properties
        // again on its own.
        val userProperties = GfpSdk.getUserProperties()
        return listOf(
            buildAdvertisingSection(),
            buildGdprSection(),
            buildCcpaSection(),
            buildGppSection(),
            buildCoppaSection(userProperties)
        )
    }

    private fun buildAdvertisingSection(): DebugItemAdapter.ListItem.Section {
        val userProperties = GfpSdk.getUserProperties()
        val advertisingProperties = Nas.getCachedAdvertisingProperties()
        // Cached properties equal to the EMPTY sentinel mean nothing has been fetched yet. Adid,
        // limit-ad-tracking and app set id then read "Loading...", while the disable-adid row
        // comes from user properties and is final at once.
        val isLoaded =
            advertisingProperties != AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES

        // After a load, a null advertiserId reads "Not Set", which keeps it distinct from the
        // "Loading..." state.
        val adid = when {
            !isLoaded -> LOADING
            else -> advertisingProperties.advertiserId ?: NOT_SET
        }
        val limitAdTracking = when {
            !isLoaded -> LOADING
            else -> advertisingProperties.isLimitAdTracking.booleanToString()
        }
        val appSetId = when {
            !isLoaded -> LOADING
            else -> advertisingProperties.appSetId ?: NOT_SET
        }

        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_advertising_identifier),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_adid),
                    value = adid,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_limit_ad_tracking),
                    value = limitAdTracking
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_disable_adid),
                    value = userProperties.disableAdId.booleanToString()
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_app_set_id),
                    value = appSetId,
                )
            )
        )
    }

    private fun buildGdprSection(): DebugItemAdapter.ListItem.Section {
        // Only 0 and 1 are mapped: 0 gives "False" and 1 gives "True". Any other value, for
        // example -1, reads "Not Set".
        val gdprApply = when (NasConsentFlags.tcfGdprApply) {
            0 -> false.booleanToString()
            1 -> true.booleanToString()
            else -> NOT_SET
        }
        // Only null becomes "Not Set"; an empty string is shown as an empty value.
        val tcString = NasConsentFlags.tcfTcString ?: NOT_SET

        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_gdpr),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_gdpr_applies),
                    value = gdprApply,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_tc_string),
                    value = tcString,
                )
            ),
        )
    }

    private fun buildCcpaSection(): DebugItemAdapter.ListItem.Section {
        val usPrivacyString = NasConsentFlags.usPrivacyString ?: NOT_SET
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_ccpa),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_us_privacy_string),
                    value = usPrivacyString,
                ),
            ),
        )
    }

    private fun buildGppSection(): DebugItemAdapter.ListItem.Section {
        val gppString = NasConsentFlags.gppString ?: NOT_SET
        val gppSid = NasConsentFlags.gppSid ?: NOT_SET
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_gpp),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_gpp_string),
                    value = gppString,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_gpp_sid),
                    value = gppSid,
                )
            ),
        )
    }

    /**
     * Both tags are nullable: null reads "Not Set", otherwise "True" or "False".
     */
    private fun buildCoppaSection(userProperties: UserProperties): DebugItemAdapter.ListItem.Section {
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_coppa),
            items = listOf<DebugItemAdapter.DetailItem.KeyValue>(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_child_directed),
                    value = userProperties.tagForChildDirectedTreatment?.booleanToString()
                        ?: NOT_SET
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_under_age),
                    value = userProperties.tagForUnderAgeOfConsent?.booleanToString() ?: NOT_SET
                )
            )
        )
    }

    private fun loadAdvertisingProperties() {
        // The callback may run off the main thread, so onAdvertisingPropertiesLoaded posts its UI
        // work to the activity.
        Nas.getAdvertisingProperties().addCompleteCallback({ deferred ->
            onAdvertisingPropertiesLoaded(deferred)
        })
    }

    private fun onAdvertisingPropertiesLoaded(deferred: Deferred<*>) {
        // A failed load is treated like a null result. Every advertising row then reads "Not Set",
        // so "Loading..." is replaced whether the load succeeds or not.
        val advertisingProperties = if (deferred.isSuccessful) {
            deferred.getResult() as AdvertisingProperties?
        } else {
            null
        }
        val adid = advertisingProperties?.advertiserId ?: NOT_SET
        val limitAdTracking =
            advertisingProperties?.isLimitAdTracking?.booleanToString() ?: NOT_SET
        val appSetId = advertisingProperties?.appSetId ?: NOT_SET
        // If the fragment has lost its activity, the update is dropped. The isAdded check matters
        // because getString in updateAdvertisingRows needs an attached fragment.
        activity?.runOnUiThread {
            if (isAdded) updateAdvertisingRows(adid, limitAdTracking, appSetId)
        }
    }

    private fun updateAdvertisingRows(adId: String, limitAdTracking: String, appSetId: String) {
        // The current list is copied, one entry is replaced, and the new list is assigned back, so
        // the adapter receives a fresh list.
        val currentItems = adapter.items.toMutableList()
        // Matches on the localized title string, which works because buildAdvertisingSection
        // builds its title from the same resource.
        val index = currentItems.indexOfFirst {
            it is DebugItemAdapter.ListItem.Section &&
                    it.title == getString(R.string.gfp__ad__debugger_sdk_tab_privacy_advertising_identifier)
        }
        if (index < 0) return

        // Re-read at update time, so the disable-adid row shows the value current when the load
        // completes.
        val userProperties = GfpSdk.getUserProperties()
        // The copy keeps the section title and rebuilds the four rows in the same order as
        // buildAdvertisingSection.
        currentItems[index] = (currentItems[index] as DebugItemAdapter.ListItem.Section).copy(
            items = listOf<DebugItemAdapter.DetailItem.KeyValue>(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_adid),
                    value = adId,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_limit_ad_tracking),
                    value = limitAdTracking
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_disable_adid),
                    value = userProperties.disableAdId.booleanToString()
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_sdk_tab_privacy_app_set_id),
                    value = appSetId,
                )
            )
        )
        adapter.items = currentItems
    }

    companion object {
        /**
         * Shown for absent values, and for every advertising row after a failed load.
         */
        private const val NOT_SET = "Not Set"
        /**
         * Shown only until the first advertising-properties load completes.
         */
        private const val LOADING = "Loading..."
    }
}
