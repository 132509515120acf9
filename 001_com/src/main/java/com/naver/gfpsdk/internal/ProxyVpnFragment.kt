/*
 * Shows a read-only snapshot of the device's VPN and proxy settings in the ad debugger list. When
 * the view is created, six sections are built in a fixed order and handed to the adapter. VPN
 * state comes from VpnDetector, the HTTP, HTTPS and SOCKS proxies come from JVM system properties,
 * and the PAC URL and exclusion list come from the active network's link properties. Values are
 * read once per view creation and are not refreshed while the screen is visible; unset or blank
 * values show as "N/A".
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.naver.ads.network.VpnDetector
import com.naver.gfpsdk.R

internal class ProxyVpnFragment : Fragment() {

    /**
     * The adapter belongs to the fragment, not the view, so it outlives view destruction. Its
     * items are replaced each time onViewCreated runs.
     */
    val adapter = DebugItemAdapter()
    private var listView: ListView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.gfp__ad__debugger_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout lacks the list view, the adapter is simply not attached, but its items are
        // still populated below.
        listView = view.findViewById<ListView>(R.id.gfp__ad__debugger_list)?.also { lv ->
            lv.adapter = adapter
        }
        adapter.items = buildSections()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference avoids keeping the destroyed view hierarchy alive while the
        // fragment itself remains.
        listView = null
    }

    /**
     * List order is display order. Every section is built synchronously on the calling thread
     * during onViewCreated.
     */
    private fun buildSections(): List<DebugItemAdapter.ListItem> = listOf(
        buildVpnSection(),
        buildHttpProxySection(),
        buildHttpsProxySection(),
        buildSocksProxySection(),
        buildPacSection(),
        buildExceptionsSection(),
    )

    // Section 1: VPN Connection
    private fun buildVpnSection(): DebugItemAdapter.ListItem {
        val connected = VpnDetector.isInUseVpn()
        // A connected VPN is highlighted with the pass color. No VPN uses the normal surface color
        // rather than an error color.
        val color = if (connected) R.color.gfp__ad__debugger_color_pass else R.color.gfp__ad__debugger_color_on_surface
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_proxy_vpn_section_vpn),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_vpn_connected),
                    value = connected.booleanToString(),
                    valueColorRes = color,
                ),
            ),
        )
    }

    // Section 2: HTTP Proxy
    private fun buildHttpProxySection(): DebugItemAdapter.ListItem {
        // An unset or blank property shows as "N/A". The port is shown as the raw string without
        // parsing, so a malformed port appears as it is.
        val host = System.getProperty("http.proxyHost")?.takeIf { it.isNotBlank() } ?: "N/A"
        val port = System.getProperty("http.proxyPort")?.takeIf { it.isNotBlank() } ?: "N/A"
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_proxy_vpn_section_http),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_proxy_host),
                    value = host,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_proxy_port),
                    value = port,
                ),
            ),
        )
    }

    // Section 3: HTTPS Proxy
    private fun buildHttpsProxySection(): DebugItemAdapter.ListItem {
        val host = System.getProperty("https.proxyHost")?.takeIf { it.isNotBlank() } ?: "N/A"
        val port = System.getProperty("https.proxyPort")?.takeIf { it.isNotBlank() } ?: "N/A"
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_proxy_vpn_section_https),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_proxy_host),
                    value = host,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_proxy_port),
                    value = port,
                ),
            ),
        )
    }

    // Section 4: SOCKS Proxy
    private fun buildSocksProxySection(): DebugItemAdapter.ListItem {
        // SOCKS uses the JVM property names without an http or https prefix, unlike the two
        // sections above.
        val host = System.getProperty("socksProxyHost")?.takeIf { it.isNotBlank() } ?: "N/A"
        val port = System.getProperty("socksProxyPort")?.takeIf { it.isNotBlank() } ?: "N/A"
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_proxy_vpn_section_socks),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_proxy_host),
                    value = host,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_proxy_port),
                    value = port,
                ),
            ),
        )
    }

    // Section 5: PAC
    private fun buildPacSection(): DebugItemAdapter.ListItem {
        // This is null when there is no active network, no link properties or no proxy, or when
        // the query throws SecurityException; each of these cases shows PAC as disabled.
        val pacInfo = getActiveProxyInfo()
        // PAC counts as enabled only when a non-blank PAC URL exists, so a plain host and port
        // proxy on the network still reports PAC as disabled.
        val pacUrl = pacInfo?.pacFileUrl?.toString()?.takeIf { it.isNotBlank() }
        val isPacEnabled = pacUrl != null
        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_proxy_vpn_section_pac),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_pac_enabled),
                    value = isPacEnabled.booleanToString(),
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_pac_url),
                    value = pacUrl ?: "N/A",
                ),
            ),
        )
    }

    // Section 6: Exceptions
    private fun buildExceptionsSection(): DebugItemAdapter.ListItem {
        val systemNonProxy = System.getProperty("http.nonProxyHosts")?.takeIf { it.isNotBlank() }
        // Queries the active network again instead of reusing the result from buildPacSection. An
        // empty exclusion array is treated the same as none.
        val vpnExclusions = getActiveProxyInfo()?.exclusionList?.takeIf { it.isNotEmpty() }?.joinToString(", ")
        val allExceptions = when {
            // Both sources are joined as they are. For example, the system value
            // "localhost|*.local" with exclusions ["a.com", "b.com"] gives "localhost|*.local,
            // a.com, b.com"; the system property's own separators are not normalized.
            systemNonProxy != null && vpnExclusions != null -> "$systemNonProxy, $vpnExclusions"
            systemNonProxy != null -> systemNonProxy
            vpnExclusions != null -> vpnExclusions
            else -> getString(R.string.gfp__ad__debugger_proxy_vpn_none)
        }

        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_proxy_vpn_section_exceptions),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_proxy_vpn_exceptions_list),
                    value = allExceptions,
                ),
            ),
        )
    }

    /**
     * requireContext() throws if the fragment is not attached; it is only reached from
     * onViewCreated, when the fragment is attached. Only SecurityException, such as from a missing
     * network-state permission, is turned into null, and other exceptions propagate.
     */
    private fun getActiveProxyInfo(): ProxyInfo? {
        return try {
            val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork ?: return null
            val linkProperties = cm.getLinkProperties(activeNetwork) ?: return null
            // May be null when the active network has no proxy configured.
            linkProperties.httpProxy
        } catch (e: SecurityException) {
            null
        }
    }

}
