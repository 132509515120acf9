/*
 * Runs ad loaders in chunks of `capacity` submissions, one load at a time within a chunk, and
 * fills each request's duplication keys and advertiser domains from earlier responses. loadAd adds
 * loaders to the current chunk until its request count equals capacity, then opens a chunk with
 * the next id. For capacity 2, the first and second calls go to chunk 1000 and the third opens
 * chunk 1001. All chunks share two bounded queues wrapped with the one lock, so recent keys carry
 * across chunks, while each chunk also keeps its own sets. destroy cancels waiting loaders,
 * empties the queues and restarts from a single fresh chunk 1000.
 */
package com.naver.gfpsdk;

import androidx.annotation.GuardedBy;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.collect.CircularFifoQueue;
import com.naver.ads.collect.SynchronizedQueue;
import com.naver.ads.util.CollectionUtils;
import com.naver.ads.util.StringUtils;
import com.naver.gfpsdk.internal.AdCallResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class GfpDedupeManager {

    public static final String TAG = "GfpDedupeManager";
    public static final int DEFAULT_CHUNK_ID = 1000;

    public final Object lock = new Object();
    public final int capacity;
    @VisibleForTesting
    public final Queue<AdDuplicationKeysContainer> duplicationKeysQueue;
    @VisibleForTesting
    public final Queue<AdvertiserDomainsContainer> advertiserDomainsQueue;
    @VisibleForTesting
    public final Map<Integer, ManagedChunk> chunks;
    @VisibleForTesting
    public int currentChunkId;

    public GfpDedupeManager(@IntRange(from = 2, to = 5) int capacity) {
        // Values below 2 are raised to 2, so 1 gives capacity 2 and queues of 4 entries; larger
        // values are used as given.
        this.capacity = capacity >= 2 ? capacity : 2;
        duplicationKeysQueue =
                new SynchronizedQueue<>(new CircularFifoQueue<AdDuplicationKeysContainer>(this.capacity * 2), lock);
        advertiserDomainsQueue =
                new SynchronizedQueue<>(new CircularFifoQueue<AdvertiserDomainsContainer>(this.capacity * 2), lock);
        chunks = new HashMap<>();
        // Chunk ids start at 1000 and grow by one for each chunk opened.
        currentChunkId = DEFAULT_CHUNK_ID;
        ManagedChunk chunk =
                new ManagedChunk(duplicationKeysQueue, advertiserDomainsQueue, this.capacity, lock);
        chunks.put(currentChunkId, chunk);
    }

    public void loadAd(@NonNull GfpAdLoader adLoader) {
        synchronized (lock) {
            ManagedChunk chunk = chunks.get(currentChunkId);
            if (chunk == null) {
                NasLogger.w(TAG, "Current managed chunk is null.");
                return;
            }
            // Fullness is checked before submitting, so the capacity-th loader still joins this
            // chunk and only the next call opens a new one.
            if (chunk.isFull()) {
                currentChunkId++;
                chunk = new ManagedChunk(duplicationKeysQueue, advertiserDomainsQueue, capacity, lock);
                // Full chunks stay in the map, so destroy can still reach their waiting loaders.
                chunks.put(currentChunkId, chunk);
            }
            chunk.submitLoader(adLoader);
        }
    }

    public void destroy() {
        synchronized (lock) {
            // Only loaders still waiting in a chunk are cancelled; destroy does not cancel the one
            // already loading.
            for (Map.Entry<Integer, ManagedChunk> entry : chunks.entrySet()) {
                ManagedChunk chunk = entry.getValue();
                if (chunk != null) {
                    chunk.cancelPending();
                }
            }
            duplicationKeysQueue.clear();
            advertiserDomainsQueue.clear();

            // Resets the id and map to the same state the constructor produces, so later loads
            // start again at chunk 1000.
            currentChunkId = DEFAULT_CHUNK_ID;
            chunks.clear();
            ManagedChunk chunk =
                    new ManagedChunk(duplicationKeysQueue, advertiserDomainsQueue, capacity, lock);
            chunks.put(currentChunkId, chunk);
        }
    }

    @VisibleForTesting
    public static class ManagedChunk {

        public final Object lock;
        public final int capacity;
        public final Queue<AdDuplicationKeysContainer> duplicationKeysQueue;
        public final Queue<AdvertiserDomainsContainer> advertiserDomainsQueue;
        /**
         * Everything this chunk has received, kept for the chunk's lifetime even after the
         * matching shared-queue entries are evicted.
         */
        public final Set<String> duplicationKeys;
        public final Set<String> advertiserDomains;
        /**
         * Loaders submitted while another load in this chunk was in flight, started first-in
         * first-out.
         */
        public final Queue<GfpAdLoader> pendingLoaders;
        @VisibleForTesting
        public boolean ready;
        @VisibleForTesting
        public int requestCount;

        public ManagedChunk(
                @NonNull Queue<AdDuplicationKeysContainer> duplicationKeysQueue,
                @NonNull Queue<AdvertiserDomainsContainer> advertiserDomainsQueue,
                int capacity,
                @NonNull Object lock
        ) {
            this.duplicationKeysQueue = duplicationKeysQueue;
            this.advertiserDomainsQueue = advertiserDomainsQueue;
            this.capacity = capacity;
            this.lock = lock;
            this.duplicationKeys = new HashSet<>();
            this.advertiserDomains = new HashSet<>();
            this.pendingLoaders = new LinkedList<>();
            this.ready = true;
            this.requestCount = 0;
        }

        @VisibleForTesting
        public boolean isFull() {
            synchronized (lock) {
                return capacity == requestCount;
            }
        }

        @VisibleForTesting
        public void submitLoader(final @NonNull GfpAdLoader adLoader) {
            synchronized (lock) {
                requestCount++;

                // Each loader gets a listener bound to this chunk; any outcome of its ad call
                // hands the turn to the next waiting loader.
                adLoader.setAdCallListener(new AdCallListener() {
                    @Override
                    public void onReceived(@NonNull AdCallResponse adCallResponse) {
                        synchronized (lock) {
                            // Only a received response adds keys and domains; failure and
                            // cancellation pass the turn on without adding any.
                            addDuplicationKeys(adCallResponse.getAdDuplicationKeys());
                            addAdvertiserDomains(adCallResponse.getAdvertiserDomains());
                            // Returns null when nothing waits; startLoad then leaves ready true so
                            // the next submission starts immediately.
                            GfpAdLoader loaderToLoad = pendingLoaders.poll();
                            startLoad(loaderToLoad);
                        }
                    }

                    @Override
                    public void onFailed() {
                        synchronized (lock) {
                            GfpAdLoader loaderToLoad = pendingLoaders.poll();
                            startLoad(loaderToLoad);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        synchronized (lock) {
                            GfpAdLoader loaderToLoad = pendingLoaders.poll();
                            startLoad(loaderToLoad);
                        }
                    }
                });

                // The first loader in a fresh chunk starts at once; while it is in flight, later
                // ones queue up.
                if (ready) {
                    startLoad(adLoader);
                } else {
                    pendingLoaders.add(adLoader);
                }
            }
        }

        @GuardedBy("lock")
        @VisibleForTesting
        public void startLoad(GfpAdLoader loader) {
            // Ready is set first and stays true only when there is no loader to start.
            ready = true;
            if (loader != null) {
                // A load is in flight; later loaders wait in the pending queue
                ready = false;
                AdParam adParam = loader.getAdParam();
                // The loader's own parameter collections are cleared and refilled in place with
                // the current union, so each load carries keys from every response received before
                // it started.
                adParam.getAdDuplicationKeys().clear();
                adParam.getAdDuplicationKeys().addAll(collectDuplicationKeys());
                adParam.getAdvertiserDomains().clear();
                adParam.getAdvertiserDomains().addAll(collectAdvertiserDomains());
                loader.loadAd(adParam);
            } else {
                NasLogger.w(GfpDedupeManager.getTag(), "AdLoader to load is null");
            }
        }

        @VisibleForTesting
        public void cancelPending() {
            synchronized (lock) {
                // Drains the whole queue, cancelling each waiting loader in order.
                while (!pendingLoaders.isEmpty()) {
                    GfpAdLoaderBase adLoader = pendingLoaders.poll();
                    if (adLoader != null) {
                        adLoader.cancel();
                    }
                }
            }
        }

        @GuardedBy("lock")
        public final void addDuplicationKeys(List<String> keys) {
            // Null or blank entries are dropped and duplicates collapse in the set; a null or
            // empty list yields nothing.
            final Set<String> newKeys = new HashSet<>();
            if (CollectionUtils.isNotEmpty(keys)) {
                for (String item : keys) {
                    if (StringUtils.isNotBlank(item)) {
                        newKeys.add(item);
                    }
                }
            }
            // A shared-queue container is added only for a non-empty set, so empty responses do
            // not push older entries out of the bounded queue.
            this.duplicationKeys.addAll(newKeys);
            if (CollectionUtils.isNotEmpty(newKeys)) {
                this.duplicationKeysQueue.add(new AdDuplicationKeysContainer(newKeys));
            }
        }

        @GuardedBy("lock")
        public final void addAdvertiserDomains(List<String> domains) {
            final Set<String> newDomains = new HashSet<>();
            if (CollectionUtils.isNotEmpty(domains)) {
                for (String item : domains) {
                    if (StringUtils.isNotBlank(item)) {
                        newDomains.add(item);
                    }
                }
            }
            this.advertiserDomains.addAll(newDomains);
            if (CollectionUtils.isNotEmpty(newDomains)) {
                this.advertiserDomainsQueue.add(new AdvertiserDomainsContainer(newDomains));
            }
        }

        @GuardedBy("lock")
        public final Set<String> collectDuplicationKeys() {
            Set<String> collectedDuplicationKeys = new HashSet<>();
            // Merges the recent shared entries, which may come from other chunks, with everything
            // this chunk has seen. For example, if chunk 1000 received {a} and chunk 1001 received
            // {b}, a load in 1001 sends {a, b} while {a} is still queued.
            for (AdDuplicationKeysContainer container : duplicationKeysQueue) {
                collectedDuplicationKeys.addAll(container.getKeys());
            }
            collectedDuplicationKeys.addAll(duplicationKeys);
            return collectedDuplicationKeys;
        }

        @GuardedBy("lock")
        public final Set<String> collectAdvertiserDomains() {
            Set<String> collectedAdvertiserDomains = new HashSet<>();
            for (AdvertiserDomainsContainer container : advertiserDomainsQueue) {
                collectedAdvertiserDomains.addAll(container.getDomains());
            }
            collectedAdvertiserDomains.addAll(advertiserDomains);
            return collectedAdvertiserDomains;
        }
    }

    @VisibleForTesting
    public static class AdDuplicationKeysContainer {

        public final Set<String> keys;

        public AdDuplicationKeysContainer(@NonNull Set<String> keys) {
            // The set is stored as given, so its contents are whatever the caller built.
            this.keys = keys;
        }

        public final Set<String> getKeys() {
            return keys;
        }
    }

    @VisibleForTesting
    public static class AdvertiserDomainsContainer {

        public final Set<String> domains;

        private AdvertiserDomainsContainer(@NonNull Set<String> domains) {
            this.domains = domains;
        }

        public final Set<String> getDomains() {
            return domains;
        }
    }

    /**
     * The callback through which a chunk learns that a loader's ad call ended, whether it was
     * received, failed or cancelled.
     */
    public interface AdCallListener {

        void onReceived(@NonNull AdCallResponse adCallResponse);

        void onFailed();

        void onCancelled();
    }

    public static String getTag() {
        return TAG;
    }
}
