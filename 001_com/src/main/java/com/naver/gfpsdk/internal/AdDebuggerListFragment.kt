/*
 * Builds a read-only diagnostic list and shows it in a ListView through one DebugItemAdapter. The
 * list covers network state, a fixed set of permission grants, hardware details and app build
 * info. When the view is created, the adapter is attached first. The four sections are then built
 * off the main thread through Deferrer and handed to the adapter in one assignment once that work
 * succeeds. Each section reads Nas properties, platform APIs and string resources, and shows "N/A"
 * for missing values. A navigable row in the network section replaces this list with a
 * ProxyVpnFragment in the host activity's container and records the change on the back stack.
 */
package com.naver.gfpsdk.internal

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.naver.ads.Nas
import com.naver.ads.deferred.Deferrer
import com.naver.ads.inspector.deviceevent.NetworkType
import com.naver.ads.network.NetworkTypeChangeDetector
import com.naver.ads.network.VpnDetector
import com.naver.gfpsdk.R

/**
 * Fragment that displays the ad debugger's network, permission, hardware and app
 * sections in a ListView. The sections are built on a background thread.
 */
internal class AdDebuggerListFragment : Fragment() {

    /**
     * Created once with the fragment, so it outlives each view; every new ListView is pointed at
     * this same instance, and its items stay empty until the background load finishes.
     */
    private val adapter = DebugItemAdapter()
    /**
     * Held only from onViewCreated until onDestroyView, so the fragment keeps no reference to a
     * view hierarchy that has been torn down.
     */
    private var listView: ListView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.gfp__ad__debugger_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call means that if the layout has no view with this id, listView stays null and
        // no adapter is attached, yet the sections are still loaded.
        listView = view.findViewById<ListView>(R.id.gfp__ad__debugger_list)?.apply {
            adapter = this@AdDebuggerListFragment.adapter
        }

        // Runs on every view creation, including when the user returns from the back stack, so the
        // values are read again each time rather than cached.
        loadSectionsInBackground()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listView = null
    }

    private fun loadSectionsInBackground() {
        // buildSections calls requireContext and getString off the main thread, and both throw if
        // the fragment is detached by then; only a success callback is registered, so such a
        // failure is not handled here.
        Deferrer.callInBackground {
            buildSections()
        }.addSuccessCallback { sections ->
            if (!isAdded) return@addSuccessCallback
            // Results that arrive after the fragment was removed are dropped by the isAdded check
            // above.
            adapter.items = sections
        }
    }

    /**
     * The order of this list is the order in which the sections are shown.
     */
    private fun buildSections(): List<DebugItemAdapter.ListItem> = listOf(
        buildNetworkSection(),
        buildPermissionSection(),
        buildHardwareSection(),
        buildAppSection()
    )

    private fun buildNetworkSection(): DebugItemAdapter.ListItem.Section {
        val networkType = NetworkTypeChangeDetector.getNetworkType()
        val type = networkType
        val isVpn = VpnDetector.isInUseVpn()
        val deviceProperties = Nas.deviceProperties

        val networkTypeName = networkType.detailedName
        // Both OFFLINE and UNKNOWN count as offline and get the error color; any other type, such
        // as WIFI, gets the pass color.
        val isOffline = type == NetworkType.NETWORK_TYPE_OFFLINE
                || type == NetworkType.NETWORK_TYPE_UNKNOWN
        val isWifi = type == NetworkType.NETWORK_TYPE_WIFI
        val networkTypeColor = if (isOffline) R.color.gfp__ad__debugger_color_error
        else R.color.gfp__ad__debugger_color_pass

        // A null or blank carrier name, for example "  ", is shown as "N/A".
        val carrier = deviceProperties.networkCarrierName
            ?.takeIf { it.isNotBlank() } ?: "N/A"

        // The last row is not a key/value pair but a Navigable entry whose click runs
        // navigateToProxyVpnDetail.
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_device_section_network),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_network_type),
                    networkTypeName,
                    valueColorRes = networkTypeColor
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_wifi_connected),
                    isWifi.booleanToString()
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_vpn_active),
                    isVpn.booleanToString()
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_network_carrier),
                    carrier
                ),
                DebugItemAdapter.DetailItem.Navigable(
                    getString(R.string.gfp__ad__debugger_device_proxy_vpn_detail),
                    onClickAction = ::navigateToProxyVpnDetail
                )
            )
        )
    }

    private fun buildPermissionSection(): DebugItemAdapter.ListItem.Section {
        val context = requireContext()
        // Each entry is checked against this app's grants, and the text after the last dot becomes
        // the label, for example ACCESS_FINE_LOCATION.
        val permissions = listOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "com.google.android.gms.permission.AD_ID",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_WIFI_STATE"
        )
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_device_section_permissions),
            items = permissions.map { perm ->
                val label = perm.substringAfterLast(".")
                // A denied permission is shown as "Not Granted" in the neutral on-surface-variant
                // color, not the error color, so a missing optional permission is not marked as a
                // failure.
                val granted = context.checkCallingOrSelfPermission(perm) ==
                        PackageManager.PERMISSION_GRANTED
                DebugItemAdapter.DetailItem.KeyValue(
                    key = label,
                    value = if (granted) "Granted" else "Not Granted",
                    valueColorRes = if (granted) R.color.gfp__ad__debugger_color_pass
                    else R.color.gfp__ad__debugger_color_on_surface_variant
                )
            }
        )
    }

    private fun buildHardwareSection(): DebugItemAdapter.ListItem.Section {
        val deviceProperties = Nas.deviceProperties
        val displayMetrics = requireContext().resources.displayMetrics

        // Only the six standard buckets get a name; any other value, such as 420, falls through to
        // "420dpi".
        val densityLabel = when (displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> "ldpi"
            DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            DisplayMetrics.DENSITY_HIGH -> "hdpi"
            DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            DisplayMetrics.DENSITY_XXXHIGH -> "xxxhdpi"
            else -> "${displayMetrics.densityDpi}dpi"
        }

        // The real size from device properties is used only when both width and height are known;
        // if either is null, the display metrics width and height are shown instead.
        val resolution = if (deviceProperties.realScreenWidthInPixels != null
            && deviceProperties.realScreenHeightInPixels != null
        ) {
            "${deviceProperties.realScreenWidthInPixels} x ${deviceProperties.realScreenHeightInPixels}"
        } else {
            "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}"
        }

        // OS version falls back to Build.VERSION.RELEASE when the property is null, while the API
        // level always comes from the running device.
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_device_section_hardware),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_manufacturer),
                    deviceProperties.manufacturer ?: "N/A"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_model),
                    deviceProperties.deviceModel ?: "N/A"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_os_version),
                    "Android ${deviceProperties.osVersion ?: Build.VERSION.RELEASE}"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_api_level),
                    Build.VERSION.SDK_INT.toString()
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_screen_resolution),
                    resolution
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_screen_density),
                    densityLabel
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_locale),
                    deviceProperties.locale?.toString() ?: "N/A"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_emulator),
                    deviceProperties.isEmulator.booleanToString()
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_rooted),
                    deviceProperties.isDeviceRooted.booleanToString()
                )
            )
        )
    }

    private fun buildAppSection(): DebugItemAdapter.ListItem.Section {
        val context = requireContext()
        val applicationProperties = Nas.applicationProperties
        val appInfo = context.applicationInfo

        // Read from the host app's own ApplicationInfo, not from Nas.applicationProperties like
        // the other rows.
        val targetSdk = appInfo.targetSdkVersion.toString()
        // minSdkVersion is only exposed on ApplicationInfo from API 24
        val minSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appInfo.minSdkVersion.toString()
        } else "N/A"

        // The user agent is shown exactly as Nas returns it, with no "N/A" fallback, unlike the
        // other rows in this section.
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_device_section_app),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_package_name),
                    applicationProperties.packageName ?: "N/A"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_app_version),
                    applicationProperties.version ?: "N/A"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_installer),
                    applicationProperties.installerPackageName ?: "N/A"
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_user_agent),
                    Nas.userAgent
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_target_sdk),
                    targetSdk
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    getString(R.string.gfp__ad__debugger_device_min_sdk),
                    minSdk
                )
            )
        )
    }

    private fun navigateToProxyVpnDetail() {
        // Does nothing when the fragment is no longer attached to an activity.
        val activity = activity ?: return
        val fm = activity.supportFragmentManager

        // commit() throws IllegalStateException after the state has been saved, so a tap at that
        // point is ignored instead.
        if (fm.isStateSaved) return

        val current = fm.findFragmentById(R.id.gfp__ad__debugger_fragment_container)
        // Repeated taps do not stack duplicate detail screens when the detail screen is already
        // showing.
        if (current is ProxyVpnFragment) return

        // replace destroys this fragment's view, and addToBackStack lets Back bring it back;
        // onViewCreated then runs again and reloads the sections.
        fm.beginTransaction()
            .replace(R.id.gfp__ad__debugger_fragment_container, ProxyVpnFragment())
            .addToBackStack(null)
            .commit()
    }
}
