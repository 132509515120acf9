/*
 * Captures a debug snapshot of an ad view, but only while the ad debugger is enabled. It draws the
 * view into a size-capped bitmap, describes the view tree with bounds scaled to match that bitmap,
 * and records the result as JSON in the debugger event store. Native ad views also get a map
 * showing which asset slots are bound. The bitmap is written as a PNG in the cache directory on
 * one low-priority daemon thread, which trims the oldest tracked files before each write. The PNG
 * path goes into the JSON before the file is written, so the file may not exist yet when the event
 * is recorded.
 */
package com.naver.gfpsdk.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.GfpAdMuteView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.GfpNativeSimpleAdView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal object ViewHierarchyCapturer {

    /**
     * At most this many written paths are tracked, because trimCache deletes the oldest until
     * fewer remain before each new write.
     */
    const val MAX_CACHED_FILES = 50
    /**
     * Pixel counts above this, up to MAX_PIXEL_LIMIT, are captured at HALF_SCALE.
     */
    const val MEDIUM_PIXEL_LIMIT = 1_000_000
    /**
     * Pixel counts above this get a scale of sqrt(limit / pixels), so the bitmap holds at most
     * about this many pixels.
     */
    const val MAX_PIXEL_LIMIT = 2_000_000L
    const val HALF_SCALE = 0.5f

    /**
     * Oldest-first list of written PNG paths, accessed only under its own lock.
     */
    private val cachedPaths = ArrayDeque<String>()
    /**
     * A single thread runs every PNG write in submission order, so trimming and appending to
     * cachedPaths never interleave. Being a daemon, it does not keep the JVM alive.
     */
    private val fileWriter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ViewHierarchyCapturer-FileWriter").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    fun captureViewHierarchy(
        view: View,
        adCallId: String,
        cacheDir: File,
        adType: String? = null,
    ) {
        // Returns before any drawing or allocation when the debugger is off.
        if (!GfpAdDebugger.isEnabled()) return

        val captureTimestampMs = System.currentTimeMillis()
        // The same timestamp names both the event's viewId and the PNG file.
        val screenshotId = "layout_$captureTimestampMs"
        // The root's screen position is passed as both origin and start, so every recorded bound
        // is relative to the captured view.
        val rootLocation = IntArray(2)
        view.getLocationOnScreen(rootLocation)
        val rootX = rootLocation[0]
        val rootY = rootLocation[1]
        val screenshotFile = File(cacheDir, "$screenshotId.png")
        val screenshotFilePath = screenshotFile.absolutePath
        val density = view.resources.displayMetrics.density
        // The bitmap is drawn here on the calling thread, and the hierarchy reuses the returned
        // scale so its bounds line up with the image.
        val (bitmap, scale) = captureScaledBitmap(view)
        val hierarchy = describeView(view, rootX, rootY, rootX, rootY, scale)
        val mediaLayoutData = describeMediaView(view)
        val adViewSize = describeAdViewSize(view, density)

        val parentView = view.parent as? View
        val parentClassName = parentView?.javaClass?.simpleName
        val parentLayoutData = parentView?.let {
            val loc = IntArray(2)
            it.getLocationOnScreen(loc)
            JSONObject().apply {
                put("className", it.javaClass.simpleName)
                put("width", it.width)
                put("height", it.height)
                put("x", loc[0])
                put("y", loc[1])
            }
        }

        val nativeBindings = getNativeBindings(view)
        val adViewType = view.javaClass.simpleName

        val layoutJson = JSONObject().apply {
            put("type", adType ?: "UNKNOWN")
            put("adViewSize", adViewSize)
            put("layoutData", hierarchy)
            put("mediaLayoutData", mediaLayoutData)
            put("parentClassName", parentClassName ?: "")
            // A missing parent is recorded as an empty object rather than left out.
            put("parentLayoutData", parentLayoutData ?: JSONObject())
            put("snapshotImagePath", screenshotFilePath)
            put("screenDensity", density)
            put("captureScale", scale)
            put("adViewType", adViewType)
            if (nativeBindings != null) {
                put("nativeBindings", nativeBindings)
            }
        }.toString()

        // The bitmap is handed to the writer thread, which recycles it after compressing, so it
        // must not be touched here afterwards.
        saveBitmapAsync(bitmap, screenshotFilePath)

        val viewLayoutEvent = ViewLayoutEvent(
            adCallId = adCallId,
            viewId = screenshotId,
            timeMillis = captureTimestampMs,
            type = ViewLayoutEventType.CAPTURED_LAYOUT,
            json = layoutJson,
            adType = adType,
        )

        AdDebuggerEventStore.recordViewLayoutEvent(viewLayoutEvent)
    }

    /**
     * Views that are neither native type get null, and the nativeBindings key is then left out of
     * the layout JSON.
     */
    fun getNativeBindings(rootView: View): JSONObject? {
        return when (rootView) {
            is GfpNativeAdView -> buildNativeAdBindings(rootView)
            is GfpNativeSimpleAdView -> buildNativeSimpleAdBindings(rootView)
            else -> null
        }
    }

    fun buildNativeAdBindings(ad: GfpNativeAdView): JSONObject {
        val binding = JSONObject()
        val views = ad.getClickableViews()
        val wellKnownKeys = listOf(
            "advertiser", "title", "body", "main_image",
            "icon", "call_to_action", "notice", "social_context",
        )
        // Every well-known key is emitted even when unbound. JSONObject.put drops a null value, so
        // an absent icon yields {"bound":false} with no viewType.
        for (key in wellKnownKeys) {
            val view = views[key]
            binding.put(key, JSONObject().apply {
                put("bound", view != null)
                put("viewType", view?.javaClass?.simpleName)
            })
        }
        // Any other clickable keys are added as bound.
        for ((key, view) in views) {
            if (key !in wellKnownKeys) {
                binding.put(key, JSONObject().apply {
                    put("bound", true)
                    put("viewType", view.javaClass.simpleName)
                })
            }
        }
        return binding
    }

    fun buildNativeSimpleAdBindings(ad: GfpNativeSimpleAdView): JSONObject {
        val binding = JSONObject()
        binding.put("mediaView", JSONObject().apply {
            put("bound", true)
            put("viewType", ad.mediaView.javaClass.simpleName)
        })
        binding.put("overlayContainer", JSONObject().apply {
            // A container counts as bound only when it has at least one child.
            put("bound", ad.overlayContainer.childCount > 0)
            put("viewType", ad.overlayContainer.javaClass.simpleName)
        })
        binding.put("additionalContainer", JSONObject().apply {
            put("bound", ad.additionalContainer.childCount > 0)
            put("viewType", ad.additionalContainer.javaClass.simpleName)
        })
        for ((key, view) in ad.extraAdViews) {
            binding.put(key, JSONObject().apply {
                put("bound", true)
                put("viewType", view.javaClass.simpleName)
            })
        }
        return binding
    }

    /**
     * Bounds are relative to the root and multiplied by scale. For example, a 200x100 view at
     * offset (40, 60) with scale 0.5 becomes left 20, top 30, right 120, bottom 80.
     */
    fun describeView(view: View, rootX: Int, rootY: Int, absX: Int, absY: Int, scale: Float): JSONObject {
        val localX = (absX - rootX) * scale
        val localY = (absY - rootY) * scale
        val bounds = JSONObject().apply {
            put("left", localX)
            put("top", localY)
            put("right", localX + view.width * scale)
            put("bottom", localY + view.height * scale)
        }
        val childArray = if (view is ViewGroup) {
            describeChildren(view, rootX, rootY, absX, absY, scale)
        } else {
            JSONArray()
        }
        return JSONObject().apply {
            put("className", view.javaClass.simpleName)
            put("resourceId", getResourceName(view) ?: "")
            put("bounds", bounds)
            put("visibility", visibilityName(view.visibility))
            put("alpha", view.alpha)
            put("children", childArray)
        }
    }

    fun describeChildren(parent: ViewGroup, rootX: Int, rootY: Int, parentAbsX: Int, parentAbsY: Int, scale: Float): JSONArray {
        val array = JSONArray()
        for (child in parent.children) {
            // The position is built from layout offsets minus the parent's scroll rather than from
            // the screen location, so view translation is not reflected.
            val childAbsX = parentAbsX + child.left - parent.scrollX
            val childAbsY = parentAbsY + child.top - parent.scrollY
            collectViews(child, rootX, rootY, childAbsX, childAbsY, scale, array)
        }
        return array
    }

    fun collectViews(view: View, rootX: Int, rootY: Int, absX: Int, absY: Int, scale: Float, result: JSONArray) {
        // Mute views and their whole subtrees are omitted.
        if (view is GfpAdMuteView) return
        // ViewGroups without an id are flattened: their children go into the caller's array with
        // accumulated positions. The tree therefore keeps only groups that have ids, plus every
        // non-group view.
        if (view is ViewGroup && view.id == View.NO_ID) {
            for (child in view.children) {
                val childAbsX = absX + child.left - view.scrollX
                val childAbsY = absY + child.top - view.scrollY
                collectViews(child, rootX, rootY, childAbsX, childAbsY, scale, result)
            }
            return
        }
        result.put(describeView(view, rootX, rootY, absX, absY, scale))
    }

    /**
     * Gives an empty object when the root is not a native ad view.
     */
    fun describeMediaView(rootView: View): JSONObject {
        val mediaView = when (rootView) {
            is GfpNativeAdView -> rootView.mediaView
            is GfpNativeSimpleAdView -> rootView.mediaView
            else -> null
        }
        return JSONObject().apply {
            mediaView?.let {
                put("width", it.width)
                put("height", it.height)
            }
        }
    }

    fun describeAdViewSize(rootView: View, density: Float): JSONObject {
        val widthDp = formatSize(rootView.layoutParams?.width, density)
        val heightDp = formatSize(rootView.layoutParams?.height, density)
        return JSONObject().apply {
            put("width", widthDp)
            put("height", heightDp)
        }
    }

    /**
     * Converts a layout-param pixel size to dp by truncating division, so 300 px at density 2.75
     * gives "109dp". The MATCH_PARENT and WRAP_CONTENT constants map to their names, and null maps
     * to "unknown".
     */
    fun formatSize(value: Int?, density: Float): String {
        if (value == null) return "unknown"
        return when (value) {
            ViewGroup.LayoutParams.MATCH_PARENT -> "match_parent"
            ViewGroup.LayoutParams.WRAP_CONTENT -> "wrap_content"
            else -> "${(value / density).toInt()}dp"
        }
    }

    /**
     * 픽셀 수 기반으로 스케일을 계산하여 Bitmap을 생성한다.
     * - ~1M px: 원본 해상도 (scale=1.0)
     * - 1M~2M px: 절반 해상도 (scale=0.5)
     * - 2M+ px: 2M px 이내로 제한
     */
    fun captureScaledBitmap(view: View): Pair<Bitmap, Float> {
        // Zero or negative sizes are clamped to 1, so the pixel math and createBitmap always get
        // positive values.
        val width = view.width.coerceAtLeast(1)
        val height = view.height.coerceAtLeast(1)
        val totalPixels = width.toLong() * height

        val scale = when {
            // For example, 1080x2400 is 2,592,000 px, which gives a scale of about 0.878 and a
            // 948x2108 bitmap of roughly 2.0M px.
            totalPixels > MAX_PIXEL_LIMIT -> sqrt(MAX_PIXEL_LIMIT.toDouble() / totalPixels).toFloat()
            // For example, 1000x1500 is 1.5M px, which gives a 500x750 bitmap.
            totalPixels > MEDIUM_PIXEL_LIMIT -> HALF_SCALE
            else -> 1.0f
        }

        val bitmapWidth = (width * scale).toInt().coerceAtLeast(1)
        val bitmapHeight = (height * scale).toInt().coerceAtLeast(1)
        return try {
            // RGB_565 uses two bytes per pixel and stores no alpha.
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            // Scaling the canvas lets view.draw render at full layout size into the smaller
            // bitmap.
            if (scale < 1.0f) {
                canvas.scale(scale, scale)
            }
            view.draw(canvas)
            Pair(bitmap, scale)
        } catch (_: OutOfMemoryError) {
            val fallback = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
            Pair(fallback, scale)
        }
    }

    fun saveBitmapAsync(bitmap: Bitmap, filePath: String) {
        fileWriter.execute {
            saveBitmapToFile(filePath, bitmap)
        }
    }

    fun saveBitmapToFile(filePath: String, bitmap: Bitmap) {
        try {
            // Trimming before writing leaves room, so the tracked set including the new file stays
            // within MAX_CACHED_FILES.
            trimCache()
            val file = File(filePath)
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            }
            synchronized(cachedPaths) {
                // A path is tracked only after a successful write, and any exception here is
                // swallowed without an entry.
                cachedPaths.addLast(filePath)
            }
        } catch (_: Exception) {
        } finally {
            // The bitmap is recycled whether or not the write succeeded.
            bitmap.recycle()
        }
    }

    fun trimCache() {
        synchronized(cachedPaths) {
            // The >= check frees one slot for the path about to be added. A path is dropped from
            // tracking even if its delete fails.
            while (cachedPaths.size >= MAX_CACHED_FILES) {
                val oldest = cachedPaths.removeFirst()
                try {
                    File(oldest).delete()
                } catch (_: Exception) {}
            }
        }
    }

    fun getResourceName(view: View): String? {
        // Views without an id get null, which describeView records as an empty string.
        if (view.id == View.NO_ID) return null
        // getResourceEntryName throws for ids that have no resource entry, such as generated ids,
        // and those also yield null.
        return try {
            view.resources.getResourceEntryName(view.id)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any value other than the three visibility constants is reported as GONE.
     */
    fun visibilityName(visibility: Int): String = when (visibility) {
        View.VISIBLE -> "VISIBLE"
        View.INVISIBLE -> "INVISIBLE"
        View.GONE -> "GONE"
        else -> "GONE"
    }
}
