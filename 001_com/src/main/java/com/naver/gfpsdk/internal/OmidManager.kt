/*
 * Activates the OMID library, caches its JavaScript from a raw resource, and rewrites ad markup to
 * carry either that script inline or a script tag pointing at a URL. Until activation succeeds,
 * both injection methods return the markup unchanged, and any injection failure also falls back to
 * the original markup. The partner identity is built from SDK properties when the object is first
 * initialized.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.iab.omid.library.navercorp.Omid
import com.iab.omid.library.navercorp.ScriptInjector
import com.iab.omid.library.navercorp.adsession.Partner
import com.naver.ads.NasLogger
import com.naver.gfpsdk.R
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

internal object OmidManager {
    private const val TAG = "OmidManager"
    const val REPLACEMENT_TOKEN = "2s2g3n10vsh_yyj_hve_sj9"
    private const val SCRIPT_TAG_PLACEHOLDER = "<script type=\"text/javascript\">$REPLACEMENT_TOKEN</script>"

    @VisibleForTesting
    internal var omidScript = ""

    @VisibleForTesting
    internal var activated = false

    @VisibleForTesting
    internal val activating: AtomicBoolean = AtomicBoolean(false)

    val partner: Partner = Partner.createPartner(
        InternalGfpSdk.getSdkProperties2().omidPartnerName,
        InternalGfpSdk.getSdkProperties2().sdkVersion
    )

    @JvmStatic
    @Synchronized
    fun activate(applicationContext: Context) {
        // Returns early while activation is in progress or after it has succeeded, so a repeated
        // call neither reloads the script nor reactivates.
        if (activating.get()) {
            NasLogger.i(TAG, "[OMID] Activating process is ongoing")
            return
        }
        if (isEnabled()) {
            NasLogger.w(TAG, "[OMID] Already activated")
            return
        }

        runCatching {
            activating.set(true)
            omidScript = loadOmidScript(applicationContext)
            Omid.activate(applicationContext)
            // activated takes what Omid reports rather than assuming success; an exception leaves
            // it false, so a later call can try again.
            activated = Omid.isActive()
            NasLogger.i(TAG, "[OMID] Activated($activated)")
        }.onFailure {
            activated = false
            NasLogger.w(TAG, "[OMID] Failed to activate. ", it)
        }
        activating.set(false)
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return activated
    }

    @JvmStatic
    fun injectScript(adm: String): String {
        if (!isEnabled()) {
            NasLogger.w(TAG, "[OMID] Not Enabled but calling injectOmidScriptToAdm")
            return adm
        }

        return runCatching { ScriptInjector.injectScriptContentIntoHtml(omidScript, adm) }
            .getOrElse {
                NasLogger.w(TAG, "[OMID] Failed to inject script to ADM. ", it)
                adm
            }
    }

    @JvmStatic
    fun injectScriptWithUrl(adm: String, scriptUrl: String): String {
        if (!isEnabled()) {
            return adm
        }

        return runCatching {
            val modifiedScriptTag = "<script src=\"$scriptUrl\"></script>"
            // Injects the token as script content, then swaps the resulting inline script tag for
            // a src tag. If the placeholder text is not found, the replace changes nothing and the
            // original adm is returned instead of markup carrying the bare token.
            val injectedHtml = ScriptInjector.injectScriptContentIntoHtml(REPLACEMENT_TOKEN, adm)
            injectedHtml.replace(SCRIPT_TAG_PLACEHOLDER, modifiedScriptTag).takeIf { it != injectedHtml } ?: adm
        }.getOrElse {
            NasLogger.w(TAG, "[OMID] Failed to inject script URL to ADM. ", it)
            adm
        }
    }

    @JvmStatic
    @VisibleForTesting
    fun loadOmidScript(context: Context): String {
        val res = context.resources
        // An IOException is logged and yields an empty script.
        try {
            res.openRawResource(R.raw.omsdk_v1).use { isr ->
                val b = ByteArray(isr.available())
                val read = isr.read(b)
                return String(b, 0, read, Charset.defaultCharset())
            }
        } catch (e: IOException) {
            NasLogger.e("OmidJsLoader", "[OMID] Fail to load the base javascript", e)
        }
        return ""
    }
}
