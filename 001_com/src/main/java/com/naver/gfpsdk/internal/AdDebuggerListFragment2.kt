/*
 * Shows a list with one row per AdProviderType, each paired with the provider configuration from
 * AdProviderManager whose class name matches, or with none.
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.naver.gfpsdk.R

class AdDebuggerListFragment2 : Fragment() {

    private var listView: ListView? = null
    private val adapter = MediationNetworksAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        inflater.inflate(R.layout.gfp__ad__debugger_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.gfp__ad__debugger_list)
        listView?.adapter = adapter

        // Matching compares the configuration's runtime class name with def.className; a provider
        // with no registered configuration gets a null config.
        val networks = AdProviderType.values().map { def ->
            val config = AdProviderManager.providerConfigurations
                .firstOrNull { it.javaClass.name == def.className }
            ProviderDescriptor(def, config)
        }
        adapter.networks = networks
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter lives as long as the fragment, but the ListView reference is released with
        // the view.
        listView = null
    }
}
