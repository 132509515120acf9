/*
 * A debug screen that lists cached ad entries: the view is inflated, the list is wired to a
 * long-lived adapter, and each resume reloads the cache info in the background into that adapter.
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.R

internal class AdCacheDebugFragment2 : Fragment() {
    private var listView: ListView? = null
    /**
     * Created once per fragment instance, so it outlives the view and keeps its items when the
     * view is recreated.
     */
    private val adapter: CachedAdsAdapter = CachedAdsAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.gfp__ad__debugger_list_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById<ListView>(R.id.gfp__ad__debugger_list)?.apply {
            this.adapter = this@AdCacheDebugFragment2.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        refreshCacheInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed view hierarchy is not held; the adapter itself
        // is kept.
        listView = null
    }

    fun refreshCacheInfo() {
        // Returns without loading when the fragment is not attached to a context.
        val context = context ?: return
        val deferred = Deferrer.callInBackground {
            InternalGfpAdCacheManager.getAllDebugCacheInfo(context)
        }
        deferred.addSuccessCallback { items ->
            adapter.items = items.toList()
        }
    }
}
