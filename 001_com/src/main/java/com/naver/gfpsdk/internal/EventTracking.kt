/*
 * Holds sixteen lists of NativeImageTracker, one for each TrackingEvent, and converts them between
 * an Android Parcel, a JSON object and a per-event index. createFromJSONObject reads each event's
 * key array into trackers whose forceComplete comes from that event's oneTime flag, and toJson
 * writes the same keys back with only each tracker's url. writeToParcel and createFromParcel must
 * walk the lists in one fixed order, each list stored as a count followed by that many tracker
 * records. trackersByType is built once per instance, from the constructor lists.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, equals, hashCode and copy cover only the sixteen constructor lists;
 * trackersByType is a body property, so it is left out of equality and rebuilt for every new
 * instance, copies included.
 */
data class EventTracking(
    val ackImpressions: List<NativeImageTracker>,
    val clicks: List<NativeImageTracker>,
    val completions: List<NativeImageTracker>,
    val mute: List<NativeImageTracker>,
    val attached: List<NativeImageTracker>,
    val renderedImpressions: List<NativeImageTracker>,
    val viewableImpressions: List<NativeImageTracker>,
    val loadErrors: List<NativeImageTracker>,
    val startErrors: List<NativeImageTracker>,
    val lazyRenderMediaFailed: List<NativeImageTracker>,
    val closed: List<NativeImageTracker>,
    val vImp1px: List<NativeImageTracker>,
    val vImp100: List<NativeImageTracker>,
    val vImp100p: List<NativeImageTracker>,
    val bounce: List<NativeImageTracker>,
    val priv: List<NativeImageTracker>
) : Parcelable {

    // Trackers grouped by their event type
    val trackersByType = TrackersByType().apply {
        // Runs during construction, after all constructor properties are set, so the index always
        // reflects the lists this instance was created with, in the same event order that toJson
        // uses.
        addTrackers(TrackingEvent.ACK_IMPRESSION, ackImpressions)
        addTrackers(TrackingEvent.CLICKED, clicks)
        addTrackers(TrackingEvent.COMPLETED, completions)
        addTrackers(TrackingEvent.MUTED, mute)
        addTrackers(TrackingEvent.ATTACHED, attached)
        addTrackers(TrackingEvent.RENDERED_IMPRESSION, renderedImpressions)
        addTrackers(TrackingEvent.VIEWABLE_IMPRESSION, viewableImpressions)
        addTrackers(TrackingEvent.LOAD_ERROR, loadErrors)
        addTrackers(TrackingEvent.START_ERROR, startErrors)
        addTrackers(TrackingEvent.LAZY_RENDER_MEDIA_FAILED, lazyRenderMediaFailed)
        addTrackers(TrackingEvent.CLOSED, closed)
        addTrackers(TrackingEvent.V_IMP_1PX, vImp1px)
        addTrackers(TrackingEvent.V_IMP_100, vImp100)
        addTrackers(TrackingEvent.V_IMP_100P, vImp100p)
        addTrackers(TrackingEvent.BOUNCE, bounce)
        addTrackers(TrackingEvent.PRIV, priv)
    }

    /**
     * Returns 0 because nothing written to the parcel carries file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Layout per list is an Int size followed by each tracker's own parcel record, in the order
     * ackImpressions through priv. For example, two clicks write 2 and then two tracker records
     * before the completions count. createFromParcel reads in exactly this order, so reordering or
     * adding a list here without matching it there shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ackImpressions.size)
        for (i in ackImpressions) i.writeToParcel(dest, flags)
        dest.writeInt(clicks.size)
        for (i in clicks) i.writeToParcel(dest, flags)
        dest.writeInt(completions.size)
        for (i in completions) i.writeToParcel(dest, flags)
        dest.writeInt(mute.size)
        for (i in mute) i.writeToParcel(dest, flags)
        dest.writeInt(attached.size)
        for (i in attached) i.writeToParcel(dest, flags)
        dest.writeInt(renderedImpressions.size)
        for (i in renderedImpressions) i.writeToParcel(dest, flags)
        dest.writeInt(viewableImpressions.size)
        for (i in viewableImpressions) i.writeToParcel(dest, flags)
        dest.writeInt(loadErrors.size)
        for (i in loadErrors) i.writeToParcel(dest, flags)
        dest.writeInt(startErrors.size)
        for (i in startErrors) i.writeToParcel(dest, flags)
        dest.writeInt(lazyRenderMediaFailed.size)
        for (i in lazyRenderMediaFailed) i.writeToParcel(dest, flags)
        dest.writeInt(closed.size)
        for (i in closed) i.writeToParcel(dest, flags)
        dest.writeInt(vImp1px.size)
        for (i in vImp1px) i.writeToParcel(dest, flags)
        dest.writeInt(vImp100.size)
        for (i in vImp100) i.writeToParcel(dest, flags)
        dest.writeInt(vImp100p.size)
        for (i in vImp100p) i.writeToParcel(dest, flags)
        dest.writeInt(bounce.size)
        for (i in bounce) i.writeToParcel(dest, flags)
        dest.writeInt(priv.size)
        for (i in priv) i.writeToParcel(dest, flags)
    }

    /**
     * JSONObject.put replaces any earlier value under the same key, so if two events shared a key,
     * only the list written last would remain. An empty list still writes an empty array, so the
     * key is present.
     */
    fun putTrackers(json: JSONObject, trackingType: TrackingEvent, trackers: List<NativeImageTracker>) {
        json.put(trackingType.key, toJsonArray(trackers))
    }

    /**
     * Builds one object per tracker, in list order, each holding the tracker's uri under KEY_URL;
     * two trackers with uris a and b give [{"url":"a"},{"url":"b"}].
     */
    fun toJsonArray(trackers: List<NativeImageTracker>): JSONArray =
        JSONArray(
            trackers.map { ntfiTracker ->
                JSONObject().apply { put(KEY_URL, ntfiTracker.uri) }
            }
        )

    /**
     * Writes all sixteen event keys, including empty arrays. Passing the result back through
     * createFromJSONObject restores the same urls in the same order, with forceComplete taken
     * again from each event's oneTime flag.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        putTrackers(this, TrackingEvent.ACK_IMPRESSION, ackImpressions)
        putTrackers(this, TrackingEvent.CLICKED, clicks)
        putTrackers(this, TrackingEvent.COMPLETED, completions)
        putTrackers(this, TrackingEvent.MUTED, mute)
        putTrackers(this, TrackingEvent.ATTACHED, attached)
        putTrackers(this, TrackingEvent.RENDERED_IMPRESSION, renderedImpressions)
        putTrackers(this, TrackingEvent.VIEWABLE_IMPRESSION, viewableImpressions)
        putTrackers(this, TrackingEvent.LOAD_ERROR, loadErrors)
        putTrackers(this, TrackingEvent.START_ERROR, startErrors)
        putTrackers(this, TrackingEvent.LAZY_RENDER_MEDIA_FAILED, lazyRenderMediaFailed)
        putTrackers(this, TrackingEvent.CLOSED, closed)
        putTrackers(this, TrackingEvent.V_IMP_1PX, vImp1px)
        putTrackers(this, TrackingEvent.V_IMP_100, vImp100)
        putTrackers(this, TrackingEvent.V_IMP_100P, vImp100p)
        putTrackers(this, TrackingEvent.BOUNCE, bounce)
        putTrackers(this, TrackingEvent.PRIV, priv)
    }

    /**
     * Being named CREATOR lets Android find the static CREATOR field that Parcelable requires. The
     * same object also acts as the JSON factory, so both ways of rebuilding an EventTracking live
     * here.
     */
    companion object CREATOR : Parcelable.Creator<EventTracking>, JSONUnmarshallable<EventTracking> {
        /**
         * Shared by toJsonArray when writing and parseTrackers when reading, so the url field name
         * cannot drift between the two.
         */
        const val KEY_URL = "url"

        /**
         * Each block reads one Int count and then that many tracker records, mirroring
         * writeToParcel. A count of 0 gives an empty list, and a negative count also gives an
         * empty list because repeat runs no iterations. The blocks must stay in the written order,
         * because every read advances the same parcel position.
         */
        override fun createFromParcel(parcel: Parcel): EventTracking {
            val ackImpressions = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val clicks = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val completions = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val mute = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val attached = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val renderedImpressions = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val viewableImpressions = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val loadErrors = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val startErrors = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val lazyRenderMediaFailed = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val closed = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val vImp1px = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val vImp100 = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val vImp100p = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val bounce = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }
            val priv = buildList {
                repeat(parcel.readInt()) {
                    add(NativeImageTracker.createFromParcel(parcel))
                }
            }

            // Constructing a new instance here also rebuilds trackersByType from the freshly read
            // lists; the index itself is never parcelled.
            return EventTracking(
                ackImpressions = ackImpressions,
                clicks = clicks,
                completions = completions,
                mute = mute,
                attached = attached,
                renderedImpressions = renderedImpressions,
                viewableImpressions = viewableImpressions,
                loadErrors = loadErrors,
                startErrors = startErrors,
                lazyRenderMediaFailed = lazyRenderMediaFailed,
                closed = closed,
                vImp1px = vImp1px,
                vImp100 = vImp100,
                vImp100p = vImp100p,
                bounce = bounce,
                priv = priv
            )
        }

        /**
         * Required by Parcelable.Creator so typed arrays can be allocated during unparcelling;
         * every slot starts as null.
         */
        override fun newArray(size: Int): Array<EventTracking?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): EventTracking? {
            // A null input returns null rather than an instance with empty lists.
            jsonObject ?: return null
            // If parsing any of the sixteen keys throws, the whole result becomes null; a
            // partially filled EventTracking is never returned.
            return runCatching {
                EventTracking(
                    ackImpressions = jsonObject.parseTrackers(TrackingEvent.ACK_IMPRESSION),
                    clicks = jsonObject.parseTrackers(TrackingEvent.CLICKED),
                    completions = jsonObject.parseTrackers(TrackingEvent.COMPLETED),
                    mute = jsonObject.parseTrackers(TrackingEvent.MUTED),
                    attached = jsonObject.parseTrackers(TrackingEvent.ATTACHED),
                    renderedImpressions = jsonObject.parseTrackers(TrackingEvent.RENDERED_IMPRESSION),
                    viewableImpressions = jsonObject.parseTrackers(TrackingEvent.VIEWABLE_IMPRESSION),
                    loadErrors = jsonObject.parseTrackers(TrackingEvent.LOAD_ERROR),
                    startErrors = jsonObject.parseTrackers(TrackingEvent.START_ERROR),
                    lazyRenderMediaFailed = jsonObject.parseTrackers(TrackingEvent.LAZY_RENDER_MEDIA_FAILED),
                    closed = jsonObject.parseTrackers(TrackingEvent.CLOSED),
                    vImp1px = jsonObject.parseTrackers(TrackingEvent.V_IMP_1PX),
                    vImp100 = jsonObject.parseTrackers(TrackingEvent.V_IMP_100),
                    vImp100p = jsonObject.parseTrackers(TrackingEvent.V_IMP_100P),
                    bounce = jsonObject.parseTrackers(TrackingEvent.BOUNCE),
                    priv = jsonObject.parseTrackers(TrackingEvent.PRIV)
                )
            }.getOrNull()
        }

        /**
         * Looks up the array under the event's key with optJSONArray, which returns null instead
         * of throwing when the key is missing or holds a non-array value. Each element is mapped
         * to one tracker, so the output keeps the input order and length.
         */
        fun JSONObject.parseTrackers(eventTrackingType: TrackingEvent): List<NativeImageTracker> {
            return optJSONArray(eventTrackingType.key).toList {
                // optString returns a default instead of throwing when an element has no url
                // field, so such an element still yields a tracker.
                val url = it.optString(KEY_URL)
                // forceComplete is never read from JSON. Every tracker under a key gets the oneTime
                // flag of that key's event type, which is why toJsonArray only needs to write the
                // url.
                NativeImageTracker(
                    uri = url,
                    forceComplete = eventTrackingType.oneTime
                )
            }
        }
    }
}
