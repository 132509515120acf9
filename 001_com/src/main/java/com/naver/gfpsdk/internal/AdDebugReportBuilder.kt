/*
 * Turns a list of recorded ad-call events, plus the current SDK and user settings, into titled
 * sections of key/value rows for a debug screen. buildSections is the single entry point: it
 * parses the valid ad responses once and hands that list to the three timeout sections that need
 * it. Other sections read ON_LOAD or WATERFALL_REQUEST event JSON directly, or read the settings
 * objects. Each section builder returns either a Section or null, and null sections are left out,
 * so a missing section means its data was absent, unparsable or empty. JSON parse failures are
 * caught inside each section rather than stopping the whole report.
 */
package com.naver.gfpsdk.internal

import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.naver.ads.persistence.NasConsentFlags
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.DebugItemAdapter.ListItem
import com.naver.gfpsdk.internal.DebugItemAdapter.DetailItem
import com.naver.gfpsdk.mediation.ProviderType
import com.naver.gfpsdk.properties.SdkProperties
import com.naver.gfpsdk.properties.UserProperties
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Events are read in list order, and several sections use only the first matching event, so the
 * caller's ordering decides which load or waterfall request is reported. getString resolves string
 * resource ids into section titles and source labels.
 */
internal class AdDebugReportBuilder(
    private val events: List<AdCallEvent>,
    private val sdkProperties: SdkProperties,
    private val userProperties: UserProperties,
    private val getString: (Int) -> String,
) {
    /**
     * The order of the calls here is the display order. Seven sections are always added; the other
     * six are added only when their builder returns non-null. allAdResponseInfos is computed once
     * up front, so the adapter, video and reward sections all read the same parsed list.
     */
    fun buildSections(): List<ListItem> {
        val allAdResponseInfos = parseAdResponseInfos(events)
        val sections = mutableListOf<ListItem.Section>()

        adParamSection(events)?.let { sections.add(it) }
        customParamSection(events)?.let { sections.add(it) }

        sections.add(timeoutSection(sdkProperties, events))
        serverResponseTimeoutSection(allAdResponseInfos)?.let { sections.add(it) }
        sections.add(videoTimeoutSection(allAdResponseInfos))
        rewardCallbackSection(allAdResponseInfos)?.let { sections.add(it) }
        sections.add(httpTimeoutSection())
        sections.add(testModeSection(sdkProperties))

        sections.add(sdkSettingsSection(sdkProperties))
        sections.add(userSettingsSection(userProperties))
        customDataSection(userProperties)?.let { sections.add(it) }
        sections.add(privacySettingsSection(userProperties))

        apParamsSection(events)?.let { sections.add(it) }

        return sections
    }

    // --- Ad Param ---

    private fun adParamSection(events: List<AdCallEvent>): ListItem.Section? {
        // Only the first ON_LOAD event is used, and later loads in the list are ignored.
        // Unparsable JSON or a missing adParam object yields no section.
        val onLoad = events.firstOrNull { it.type == EventType.ON_LOAD } ?: return null
        val root = try {
            JSONObject(onLoad.json)
        } catch (_: Exception) {
            return null
        }
        val adParam = root.optJSONObject("adParam") ?: return null

        // The named keys below are added first, in a fixed order, each only when it has a
        // non-empty value, and all of them get a copy button.
        val rows = mutableListOf<DetailItem>()

        optStringOrEmpty(adParam, "adUnitId")
            .takeIf { it.isNotEmpty() }
            ?.let { rows.add(DetailItem.KeyValue("adUnitId", it, showCopyButton = true)) }

        // apsParam may be an object or a string, so it is shown through toString; a JSON null
        // stringifies as "null" and is dropped by this check.
        adParam.opt("apsParam")
            ?.takeIf { it.toString() != "null" && it.toString().isNotBlank() }
            ?.let { rows.add(DetailItem.KeyValue("apsParam", it.toString(), showCopyButton = true)) }
        optStringOrEmpty(adParam, "currentPageUrl")
            .takeIf { it.isNotEmpty() }
            ?.let { rows.add(DetailItem.KeyValue("currentPageUrl", it, showCopyButton = true)) }
        optStringOrEmpty(adParam, "refererPageUrl")
            .takeIf { it.isNotEmpty() }
            ?.let { rows.add(DetailItem.KeyValue("refererPageUrl", it, showCopyButton = true)) }

        // Keywords are joined with a comma and a space, e.g. ["a","b"] becomes "a, b". An empty
        // array adds no row.
        adParam.optJSONArray("keywords")?.let { array ->
            if (array.length() > 0) {
                val keywords = (0 until array.length()).joinToString(", ") { array.getString(it) }
                rows.add(DetailItem.KeyValue("keywords", keywords, showCopyButton = true))
            }
        }

        // Only the non-empty sub-fields appear, one per line. For example, sourceType "x" and
        // sourceId "7" with no sourceSubType give "sourceType: x" and "sourceId: 7" on two lines.
        // If all three sub-fields are empty, the row is skipped.
        adParam.optJSONObject("contentInfo")?.let { contentInfo ->
            val sourceType = optStringOrEmpty(contentInfo, "sourceType").takeIf { it.isNotEmpty() }?.let { "sourceType: $it" }
            val sourceSubType = optStringOrEmpty(contentInfo, "sourceSubType").takeIf { it.isNotEmpty() }?.let { "sourceSubType: $it" }
            val sourceId = optStringOrEmpty(contentInfo, "sourceId").takeIf { it.isNotEmpty() }?.let { "sourceId: $it" }
            val contentDetail = listOfNotNull(sourceType, sourceSubType, sourceId).joinToString("\n")
            if (contentDetail.isNotEmpty()) {
                rows.add(DetailItem.KeyValue("contentInfo", contentDetail, showCopyButton = true))
            }
        }

        // Empty objects are filtered out first, so joinJsonKeys never receives an empty object
        // from here and its N/A branch is not reached on this path.
        adParam.optJSONObject("prebidParam")
            ?.takeIf { it.length() > 0 }
            ?.let { rows.add(DetailItem.KeyValue("prebidParam", joinJsonKeys(it), showCopyButton = true)) }

        adParam.optJSONObject("rewardCustomParam")
            ?.takeIf { it.length() > 0 }
            ?.let { rows.add(DetailItem.KeyValue("rewardCustomParam", joinJsonKeys(it), showCopyButton = true)) }

        optStringOrEmpty(adParam, "userToken")
            .takeIf { it.isNotEmpty() }
            ?.let { rows.add(DetailItem.KeyValue("userToken", it, showCopyButton = true)) }

        optStringOrEmpty(adParam, "uim")
            .takeIf { it.isNotEmpty() }
            ?.let { rows.add(DetailItem.KeyValue("uim", it, showCopyButton = true)) }

        // Keys not in RESERVED_PARAM_KEYS become plain rows without a copy button, in the JSON
        // object's key iteration order. Java null, JSONObject.NULL, blank strings and the string
        // "null" are all skipped.
        for (key in adParam.keys().asSequence()) {
            if (key in RESERVED_PARAM_KEYS) continue
            val value = adParam.opt(key)
            if (value != null && value != JSONObject.NULL) {
                val str = value.toString()
                if (str.isNotBlank() && str != "null") {
                    rows.add(DetailItem.KeyValue(key, str))
                }
            }
        }

        // An adParam with no displayable values produces no section rather than an empty one.
        if (rows.isEmpty()) return null

        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_ad_params),
            rows,
        )
    }

    /**
     * Renders each entry as "key: value" on its own line, e.g. {"a":1,"b":"x"} gives "a: 1" then
     * "b: x". Nested values appear as their JSON toString.
     */
    private fun joinJsonKeys(jsonObject: JSONObject?): String {
        if (jsonObject == null || jsonObject.length() == 0) return NOT_AVAILABLE
        return jsonObject.keys().asSequence().joinToString(separator = "\n") { key ->
            "$key: ${jsonObject.opt(key)}"
        }
    }

    private fun customParamSection(events: List<AdCallEvent>): ListItem.Section? {
        // Reads adParam.customParam from the same first ON_LOAD event that adParamSection uses,
        // which is why customParam sits in RESERVED_PARAM_KEYS there. A parse failure, a missing
        // object or an empty object all yield null.
        val onLoad = events.firstOrNull { it.type == EventType.ON_LOAD } ?: return null
        val customParam = try {
            JSONObject(onLoad.json).optJSONObject("adParam")?.optJSONObject("customParam")
        } catch (_: Exception) {
            null
        }
        if (customParam == null || customParam.length() == 0) return null

        // Rows keep the key iteration order. Arrays are rendered as a bracketed list of quoted
        // items with blank entries dropped, so ["x","","y"] shows as ["x", "y"]; other values use
        // toString.
        val rows = customParam.keys().asSequence().map { key ->
            val raw = customParam.opt(key)
            val value = when (raw) {
                is JSONArray -> {
                    val items = (0 until raw.length()).map { raw.optString(it) }.filter { it.isNotBlank() }
                    "[${items.joinToString(", ") { "\"$it\"" }}]"
                }
                else -> raw?.toString().orEmpty()
            }
            DetailItem.KeyValue(key, value)
        }.toList()

        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_custom_params),
            rows,
        )
    }

    // --- Ad Request Timeout ---

    private fun timeoutSection(
        sdkProperties: SdkProperties,
        events: List<AdCallEvent>,
    ): ListItem.Section {
        // Holds one entry per usable ON_LOAD event: the mediator types, ad formats and request
        // timeout that the load recorded.
        data class TimeoutInfo(
            val mediatorTypes: List<String>,
            val adFormats: List<String>,
            val requestTimeoutMillis: Long,
            val isCustomTimeout: Boolean,
        )

        val onLoadEvents = events.filter { it.type == EventType.ON_LOAD }
        // Every ON_LOAD event is considered here, not just the first. An event is dropped if its
        // JSON fails to parse, if mediatorTypes is absent, or if requestTimeoutMillis is missing
        // or not positive; the -1 default makes a missing timeout fail the check. A missing
        // adFormats array becomes an empty list.
        val allTimeoutInfos = onLoadEvents.mapNotNull { event ->
            try {
                val json = JSONObject(event.json)
                val types = json.optJSONArray("mediatorTypes")
                val timeout = json.optLong("requestTimeoutMillis", -1L)
                val isCustom = json.optBoolean("isCustomTimeout", false)
                val formats = json.optJSONArray("adFormats")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                }.orEmpty()
                if (types == null || timeout <= 0) return@mapNotNull null
                TimeoutInfo(
                    mediatorTypes = (0 until types.length()).map { types.getString(it) },
                    adFormats = formats,
                    requestTimeoutMillis = timeout,
                    isCustomTimeout = isCustom,
                )
            } catch (_: Exception) {
                null
            }
        }

        // Recorded adFormats take precedence over mediatorTypes. When formats exist, the row key
        // must match exactly, except that the Unified row also accepts NATIVE and NATIVE_SIMPLE;
        // e.g. adFormats ["NATIVE"] matches Unified but not Banner. When no formats were recorded,
        // any mediator type listed in the row's matchingMediatorTypes is enough.
        fun matchesTimeoutInfo(info: TimeoutInfo, format: AdFormatRow): Boolean {
            if (info.adFormats.isNotEmpty()) {
                return info.adFormats.any { savedFormat ->
                    savedFormat == format.key ||
                        (format.key == "UNIFIED" && savedFormat in listOf("NATIVE", "NATIVE_SIMPLE"))
                }
            }
            return info.mediatorTypes.any { it in format.matchingMediatorTypes }
        }

        // Chooses the value and its source label. With a matching event, the recorded timeout is
        // shown and labelled custom or global according to isCustomTimeout. Without one, the row
        // falls back to the format's global timeout from SdkProperties, labelled global.
        fun timeoutSourceText(info: TimeoutInfo?, globalTimeout: Long, hasCache: Boolean): CharSequence {
            val displayTimeout = info?.requestTimeoutMillis ?: globalTimeout
            val source = if (info != null) {
                if (info.isCustomTimeout) {
                    getString(R.string.gfp__ad__debugger_timeout_source_custom)
                } else {
                    getString(R.string.gfp__ad__debugger_timeout_source_global)
                }
            } else {
                getString(R.string.gfp__ad__debugger_timeout_source_global)
            }
            val timeoutStr = formatSeconds(displayTimeout)
            val formatted = LabelFormatter.formatLabel(timeoutStr, source)
            // Rows without a matching event return the plain label. Rows with one get their first
            // timeoutStr.length characters bolded, e.g. the first 6 characters for "8 secs".
            if (!hasCache) return formatted

            return SpannableStringBuilder(formatted).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, timeoutStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Builds one row per entry of ALL_FORMATS, in that order. When several events match a
        // format, the first in list order supplies the value. hasCache also selects the highlight
        // color, so a row is both colored and bolded exactly when its value came from a recorded
        // event.
        val rows = ALL_FORMATS.map { format ->
            val info = allTimeoutInfos.firstOrNull { matchesTimeoutInfo(it, format) }
            val hasCache = allTimeoutInfos.any { matchesTimeoutInfo(it, format) }
            val globalTimeout = format.fallbackTimeout(sdkProperties)
            DetailItem.KeyValue(
                key = format.displayName,
                value = timeoutSourceText(info, globalTimeout, hasCache),
                valueColorRes = if (hasCache) R.color.gfp__ad__debugger_color_cached else R.color.gfp__ad__debugger_color_on_surface,
            )
        }

        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_ad_request_timeout),
            rows,
        )
    }

    // --- Adapter Load Timeout (Server Response) ---

    private fun serverResponseTimeoutSection(adResponseInfoList: List<AdResponseInfo>): ListItem.Section? {
        // No parsed ad responses means no section. Otherwise each parsed ad contributes one row
        // keyed by provider name, so repeated provider names produce repeated rows.
        if (adResponseInfoList.isEmpty()) return null
        val source = getString(R.string.gfp__ad__debugger_timeout_source_server_response)
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_adapter_load_timeout),
            adResponseInfoList.map {
                DetailItem.KeyValue(it.providerName, LabelFormatter.formatLabel(formatMillis(it.adapterLoadTimeoutMillis), source))
            },
        )
    }

    // --- Video Load Timeout ---

    private fun videoTimeoutSection(adResponseInfoList: List<AdResponseInfo>): ListItem.Section {
        // The Default row is always shown, with 8000 ms rendered as "8 secs".
        val defaultTimeout = 8_000L
        val defaultLabel = getString(R.string.gfp__ad__debugger_timeout_source_video_default)
        val serverLabel = getString(R.string.gfp__ad__debugger_timeout_source_server_response)
        val rows = mutableListOf(
            DetailItem.KeyValue("Default", LabelFormatter.formatLabel(formatSeconds(defaultTimeout), defaultLabel))
        )

        // Only the first ad with a positive videoLoadTimeout adds a Server Override row. Ads whose
        // adInfo lacks the field read as 0 and are skipped.
        adResponseInfoList
            .firstOrNull { it.videoLoadTimeoutMillis > 0 }
            ?.let {
                rows.add(
                    DetailItem.KeyValue(
                        "Server Override",
                        LabelFormatter.formatLabel(formatMillis(it.videoLoadTimeoutMillis), serverLabel),
                    )
                )
            }

        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_video_load_timeout),
            rows,
        )
    }

    // --- Reward Callback Timeout ---

    private fun rewardCallbackSection(adResponseInfoList: List<AdResponseInfo>): ListItem.Section? {
        // Uses the first ad that has an S2S callback timeout; if none does, the section is
        // omitted. The label text is fixed and is not derived from the value.
        val timeout = adResponseInfoList.firstNotNullOfOrNull { it.s2sCallbackTimeoutMillis } ?: return null
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_reward_callback_timeout),
            listOf(DetailItem.KeyValue("S2S Callback", LabelFormatter.formatLabel(formatMillis(timeout), "Default: 1000ms"))),
        )
    }

    // --- HTTP Timeout ---

    private fun httpTimeoutSection(): ListItem.Section {
        // Both values are constants here and display as "10 secs".
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_http_timeout),
            listOf(
                DetailItem.KeyValue("Connect Timeout", formatSeconds(10_000L)),
                DetailItem.KeyValue("Read Timeout", formatSeconds(10_000L)),
            )
        )
    }

    // --- Test Mode Settings (GFP + individual providers) ---

    private fun testModeSection(sdkProperties: SdkProperties): ListItem.Section {
        // The GFP row always comes first and reads a flag from the cache store, where any non-zero
        // value counts as true.
        val rows = mutableListOf<DetailItem>()
        rows.add(
            DetailItem.KeyValue("GFP", (InternalGfpSdk.cacheStore.testModeFlag() != 0).booleanToString())
        )

        // Only provider options whose isTestMode can be read by reflection produce a row; the rest
        // are skipped silently. Row order follows the set's iteration order.
        for (options in sdkProperties.providerOptionsSet) {
            val isTestMode = isTestMode(options) ?: continue
            val providerType = options.providerType
            val name = providerDisplayName(providerType)
            rows.add(DetailItem.KeyValue(name, isTestMode.booleanToString()))
        }

        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_test_mode_settings),
            rows,
        )
    }

    /**
     * Looks up a public no-argument isTestMode method by reflection, so any options type can be
     * passed in. A missing method, an invocation error or a non-Boolean result all give null.
     */
    private fun isTestMode(options: Any): Boolean? = try {
        val getter = options::class.java.getMethod("isTestMode")
        getter.invoke(options) as? Boolean
    } catch (_: Exception) {
        null
    }

    /**
     * Maps known provider types to display labels; any other type falls back to its enum name.
     */
    private fun providerDisplayName(providerType: ProviderType): String = when (providerType) {
        ProviderType.DFP -> "Google"
        ProviderType.FAN -> "Meta Audience Network"
        ProviderType.UNITY -> "Unity Ads"
        ProviderType.APPLOVIN -> "AppLovin"
        ProviderType.VUNGLE -> "Vungle"
        ProviderType.DT -> "Digital Turbine"
        ProviderType.IS -> "ironSource"
        ProviderType.INMOBI -> "InMobi"
        ProviderType.CHARTBOOST -> "Chartboost"
        ProviderType.BIDMACHINE -> "BidMachine"
        ProviderType.PANGLE -> "Pangle"
        ProviderType.LAN -> "LAN"
        ProviderType.APS -> "Amazon"
        else -> providerType.name
    }

    // --- SDK Settings (mute, theme, video buffer) ---

    private fun sdkSettingsSection(sdkProperties: SdkProperties): ListItem.Section {
        // Theme shows the resolved theme's key with its first character uppercased, e.g. "dark"
        // becomes "Dark".
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_sdk_settings),
            listOf(
                DetailItem.KeyValue("Mute Audio", sdkProperties.muteAudio.booleanToString()),
                DetailItem.KeyValue("Theme", sdkProperties.theme.resolvedTheme.key.replaceFirstChar { it.uppercase() }),
                DetailItem.KeyValue("Video Buffer Duration", sdkProperties.bufferDurationsMs.toString()),
            )
        )
    }

    // --- User Settings (yob, gender, country, language) ---

    private fun userSettingsSection(userProperties: UserProperties): ListItem.Section {
        // Each unset property shows N/A instead of being left out, so this section always has four
        // rows.
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_user_settings),
            listOf(
                DetailItem.KeyValue("yob", userProperties.yob?.toString() ?: NOT_AVAILABLE),
                DetailItem.KeyValue("gender", userProperties.gender?.code ?: NOT_AVAILABLE),
                DetailItem.KeyValue("country", userProperties.country ?: NOT_AVAILABLE),
                DetailItem.KeyValue("language", userProperties.language ?: NOT_AVAILABLE),
            )
        )
    }

    // --- Custom Data Settings ---

    private fun customDataSection(userProperties: UserProperties): ListItem.Section? {
        // Empty custom parameters leave out the section. Otherwise entries are joined into one
        // text item as key:value pairs separated by commas without spaces, e.g. a=1 and b=2 give
        // "a:1,b:2".
        val customParams = userProperties.customParameter
        if (customParams.isEmpty()) return null
        val value = customParams.entries.joinToString(",") { "${it.key}:${it.value}" }
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_custom_data_settings),
            listOf(DetailItem.Text(value)),
        )
    }

    // --- Privacy Settings (childDirect, underAgeOfConsent, gdpr, consent string, etc.) ---

    private fun privacySettingsSection(userProperties: UserProperties): ListItem.Section {
        // The stored apply flag has three states: 0 and 1 map to false and true, and any other
        // value shows N/A.
        val tcfApply = when (NasConsentFlags.tcfGdprApply) {
            0 -> false.booleanToString()
            1 -> true.booleanToString()
            else -> NOT_AVAILABLE
        }
        // Null or blank strings are shown as N/A, so every privacy row is always present.
        val tcfTcString = NasConsentFlags.tcfTcString
            ?.takeIf { it.isNotBlank() }
            ?: NOT_AVAILABLE
        val usPrivacy = NasConsentFlags.usPrivacyString
            ?.takeIf { it.isNotBlank() }
            ?: NOT_AVAILABLE
        val gppString = NasConsentFlags.gppString
            ?.takeIf { it.isNotBlank() }
            ?: NOT_AVAILABLE
        val gppSid = NasConsentFlags.gppSid
            ?.takeIf { it.isNotBlank() }
            ?: NOT_AVAILABLE

        // Each key pairs a readable name with the storage key name it refers to, combined through
        // LabelFormatter.
        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_privacy_settings),
            listOf(
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("Child Direct", "tfcd"),
                    value = userProperties.tagForChildDirectedTreatment?.booleanToString() ?: NOT_AVAILABLE,
                ),
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("Under Age of Consent", "tfua"),
                    value = userProperties.tagForUnderAgeOfConsent?.booleanToString() ?: NOT_AVAILABLE,
                ),
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("GDPR Applies", "IABTCF_gdprApplies"),
                    value = tcfApply,
                ),
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("TC String", TCF_STRING_KEY),
                    value = tcfTcString,
                    showCopyButton = true,
                ),
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("US Privacy String", US_PRIVACY_KEY),
                    value = usPrivacy,
                    showCopyButton = true,
                ),
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("GPP String", GPP_HEADER_KEY),
                    value = gppString,
                    showCopyButton = true,
                ),
                DetailItem.KeyValue(
                    key = LabelFormatter.formatLabel("GPP SID", GPP_SID_KEY),
                    value = gppSid,
                    showCopyButton = true,
                ),
            ),
        )
    }

    // --- AP Params (from waterfall request URI) ---

    private fun apParamsSection(events: List<AdCallEvent>): ListItem.Section? {
        // Only the first WATERFALL_REQUEST event is used. Its JSON must parse, its uri field must
        // be non-blank and the aap query parameter must be non-blank, or the section is omitted.
        val waterfallEvent = events.firstOrNull { it.type == EventType.WATERFALL_REQUEST } ?: return null
        val uriString = try {
            JSONObject(waterfallEvent.json).optString("uri").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } ?: return null

        val uri = Uri.parse(uriString)
        val rawAap = uri.getQueryParameter("aap")?.takeIf { it.isNotBlank() } ?: return null

        // getQueryParameter already decodes the value; it is URL-decoded once more here
        val decoded = try { URLDecoder.decode(rawAap, "UTF-8") } catch (_: Exception) { rawAap }

        // The decoded value is a semicolon-separated list. Each entry has any gfp_ap: prefix
        // stripped and is split at its first comma only, so values may contain commas. For
        // example, "gfp_ap:prebid,a,b;xyz,1" gives the rows Prebid with "a,b" and xyz with "1".
        // Entries without a comma or with a blank side are dropped, and unknown keys are shown as
        // they are.
        val rows = decoded.split(";").mapNotNull { entry ->
            val trimmed = entry.removePrefix("gfp_ap:")
            val idx = trimmed.indexOf(',')
            if (idx < 0) return@mapNotNull null
            val key = trimmed.substring(0, idx)
            val value = trimmed.substring(idx + 1)
            if (key.isBlank() || value.isBlank()) return@mapNotNull null
            DetailItem.TextFoldable(
                PROVIDER_DISPLAY_NAMES[key] ?: key,
                value,
                false,
            )
        }

        if (rows.isEmpty()) return null

        return ListItem.Section(
            getString(R.string.gfp__ad__debugger_ad_log_tab_ap_params),
            rows,
        )
    }

    // --- Ad Response Parsing ---

    private data class AdResponseInfo(
        val providerName: String,
        val adapterLoadTimeoutMillis: Long,
        val videoLoadTimeoutMillis: Long,
        val s2sCallbackTimeoutMillis: Long?,
    )

    /**
     * Each RECEIVED_VALID_RESPONSE event stores the server response as a JSON string in its
     * responseJson field, so the text is parsed twice: once for the event and once for the
     * response. Any exception drops only that event's ads, and the other events are still read.
     */
    private fun parseAdResponseInfos(events: List<AdCallEvent>): List<AdResponseInfo> =
        events.filter { it.type == EventType.RECEIVED_VALID_RESPONSE }.flatMap { event ->
            try {
                val responseJson = JSONObject(event.json).optString("responseJson")
                if (responseJson.isBlank()) return@flatMap emptyList()
                val ads = JSONObject(responseJson).optJSONArray("ads") ?: return@flatMap emptyList()
                (0 until ads.length()).mapNotNull { i ->
                    val ad = ads.optJSONObject(i) ?: return@mapNotNull null
                    val adInfo = ad.optJSONObject("adInfo") ?: return@mapNotNull null
                    val timeout = adInfo.optLong("timeout").takeIf { it > 0 } ?: return@mapNotNull null
                    // Unlike timeout, videoLoadTimeout is kept even when it is 0 or negative;
                    // videoTimeoutSection filters it later.
                    val videoTimeout = adInfo.optLong("videoLoadTimeout")
                    // A missing rewardedInfo or s2sCallback gives null. When s2sCallback exists
                    // but has no callTimeoutMillis, 1000 is used, so {"s2sCallback":{}} yields
                    // 1000; a value of 0 or less becomes null.
                    val s2sCall = adInfo.optJSONObject("rewardedInfo")
                        ?.optJSONObject("s2sCallback")
                        ?.optLong("callTimeoutMillis", 1000L)
                        ?.takeIf { it > 0 }
                    // A blank or missing adProviderName is reported as "Unknown".
                    AdResponseInfo(
                        providerName = ad.optString("adProviderName").ifBlank { "Unknown" },
                        adapterLoadTimeoutMillis = timeout,
                        videoLoadTimeoutMillis = videoTimeout,
                        s2sCallbackTimeoutMillis = s2sCall,
                    )
                }
            } catch (_: Exception) {
                emptyList()
            }
        }

    // --- Helpers ---

    private fun optStringOrEmpty(obj: JSONObject, name: String): String {
        // Returns an empty string for a missing key and for JSON null, so callers can use
        // isNotEmpty as their only presence test. Other values, including numbers and objects, are
        // stringified.
        val value = obj.opt(name) ?: return ""
        if (value == JSONObject.NULL) return ""
        return value.toString()
    }

    private fun formatSeconds(millis: Long): String {
        // Integer division truncates, e.g. 1500 ms shows as "1 secs" and 999 ms as "0 secs".
        val seconds = millis / 1000
        return "$seconds secs"
    }

    private fun formatMillis(millis: Long): String = "$millis ms"

    /**
     * key is compared against recorded adFormats. matchingMediatorTypes is compared against
     * recorded mediator types when no formats were recorded. fallbackTimeout picks the global
     * timeout from SdkProperties for rows with no matching event.
     */
    private data class AdFormatRow(
        val key: String,
        val displayName: String,
        val matchingMediatorTypes: List<String>,
        val fallbackTimeout: (SdkProperties) -> Long,
    )

    companion object {
        private const val NOT_AVAILABLE = "N/A"

        private const val TCF_STRING_KEY = "IABTCF_TCString"
        private const val US_PRIVACY_KEY = "IABUSPRIVACY_String"
        private const val GPP_HEADER_KEY = "IABGPP_HDR_GppString"
        private const val GPP_SID_KEY = "IABGPP_GppSID"

        /**
         * Maps provider keys found in the aap query parameter to display names; unmapped keys are
         * displayed unchanged.
         */
        private val PROVIDER_DISPLAY_NAMES = mapOf(
            "prebid" to "Prebid",
            "fb" to "Meta Audience Network",
            "vungle" to "Vungle",
            "dt" to "Digital Turbine",
            "amznhb" to "Amazon",
            "cb" to "Chartboost",
            "bm" to "BidMachine",
            "pangle" to "Pangle",
        )

        /**
         * NATIVE and NATIVE_SIMPLE share both the unified mediator type and the unified timeout
         * with UNIFIED.
         */
        private val FORMATS_BY_KEY = mapOf(
            "BANNER" to AdFormatRow(
                key = "BANNER",
                displayName = "Banner",
                matchingMediatorTypes = listOf("BANNER"),
                fallbackTimeout = { it.bannerAdRequestTimeout },
            ),
            "UNIFIED" to AdFormatRow(
                key = "UNIFIED",
                displayName = "Unified",
                matchingMediatorTypes = listOf("UNIFIED"),
                fallbackTimeout = { it.unifiedAdRequestTimeout },
            ),
            "NATIVE" to AdFormatRow(
                key = "NATIVE",
                displayName = "Native",
                matchingMediatorTypes = listOf("UNIFIED"),
                fallbackTimeout = { it.unifiedAdRequestTimeout },
            ),
            "NATIVE_SIMPLE" to AdFormatRow(
                key = "NATIVE_SIMPLE",
                displayName = "Native Simple",
                matchingMediatorTypes = listOf("UNIFIED"),
                fallbackTimeout = { it.unifiedAdRequestTimeout },
            ),
            "INTERSTITIAL" to AdFormatRow(
                key = "INTERSTITIAL",
                displayName = "Interstitial",
                matchingMediatorTypes = listOf("INTERSTITIAL"),
                fallbackTimeout = { it.interstitialAdRequestTimeout },
            ),
            "REWARDED" to AdFormatRow(
                key = "REWARDED",
                displayName = "Rewarded Video",
                matchingMediatorTypes = listOf("REWARDED"),
                fallbackTimeout = { it.rewardedAdRequestTimeout },
            ),
            "INSTREAM_VIDEO" to AdFormatRow(
                key = "INSTREAM_VIDEO",
                displayName = "Instream Video",
                matchingMediatorTypes = listOf("INSTREAM_VIDEO"),
                fallbackTimeout = { it.videoAdRequestTimeout },
            ),
        )

        /**
         * Fixes which format rows appear and in what order. Native variants are not listed as
         * their own rows; instead they count toward the Unified row through matchesTimeoutInfo.
         */
        private val ALL_FORMATS = listOf(
            FORMATS_BY_KEY.getValue("BANNER"),
            FORMATS_BY_KEY.getValue("UNIFIED"),
            FORMATS_BY_KEY.getValue("INTERSTITIAL"),
            FORMATS_BY_KEY.getValue("REWARDED"),
            FORMATS_BY_KEY.getValue("INSTREAM_VIDEO"),
        )

        // adParam keys that are not listed as generic rows in the Ad Param section
        private val RESERVED_PARAM_KEYS = setOf(
            "adUnitId",
            "apsParam",
            "currentPageUrl",
            "refererPageUrl",
            "keywords",
            "contentInfo",
            "prebidParam",
            "rewardCustomParam",
            "userToken",
            "uim",
            "customParam",
            "adDuplicationKeys",
            "advertiserDomains",
        )
    }
}
