/*
 * Serves values for a stepped range of an MDF vector and keeps one MDFValueCacheImpl window in
 * memory at a time. The range is split into windows of at most getMaximumCacheSteps raster steps.
 * getValue finds the window that holds the requested step and builds it when the current window
 * does not cover that step. Only the latest window is kept, so jumping back and forth between
 * windows reads from the file again each time.
 */
package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.values.Value;

import java.util.List;

public class MDFValueCacheManagerImpl {
    /**
     * Upper bound on values per window; getMaximumCacheSteps divides it by the identifier count
     * and the offset.
     */
    public static long MAX_CACHE_ELEM = 1000000;

    private MDFModifiableVectorObjectSingleFile vectorObject;
    private List<Identifier> identifiers;
    private long startStep;
    private long endStep;
    private long offset;
    private MDFValueCacheImpl currentCache;

    public MDFValueCacheManagerImpl(MDFModifiableVectorObjectSingleFile vectorObject,
            List<Identifier> identifiers, long startStep, long numberOfSteps, long offset) {
        this.vectorObject = vectorObject;
        this.identifiers = identifiers;
        this.startStep = startStep;
        this.offset = offset;
        this.endStep = startStep + (numberOfSteps - 1) * offset;
    }

    public Value getValue(String identifier, long step) {
        MDFValueCacheImpl cache = getCache(step);
        return cache.getValue(identifier, step);
    }

    protected MDFValueCacheImpl getCache(long step) {
        if (currentCache == null) {
            currentCache = createCache(step);
        }
        else {
            if (!currentCache.isApplicable(step)) {
                // The new window replaces the old one, which is not kept.
                currentCache = createCache(step);
            }
        }
        return currentCache;

    }

    protected MDFValueCacheImpl createCache(long step) {
        long maxCacheSteps = getMaximumCacheSteps();
        long cacheIndex = getCacheIndex(maxCacheSteps, step);
        // Window start in steps; e.g. start 0, offset 2, window size 125000 and step 300000 give
        // index 1 and start 250000.
        long cacheStart = this.startStep + cacheIndex * maxCacheSteps * offset;
        long cacheSteps = getCacheSteps(cacheStart, maxCacheSteps);
        return new MDFValueCacheImpl(vectorObject, identifiers, cacheStart, cacheSteps, offset);
    }

    protected long getMaximumCacheSteps() {
        // E.g. 4 identifiers and offset 2 give 1000000 / 4 / 2 = 125000 steps; the result is never
        // below 1.
        long ret = MAX_CACHE_ELEM / identifiers.size() / offset;
        if (ret == 0) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Counts in raster steps, so every cache window starts on the section's raster.
     */
    protected long getCacheIndex(long maxCacheSteps, long step) {
        return (step - startStep) / offset / maxCacheSteps;
    }

    protected long getCacheSteps(long cacheStart, long maxCacheSteps) {
        // Counts raster steps from cacheStart to endStep, rounded up and capped; e.g. end 300000
        // and start 250000 give 50001 / 2 = 25000, plus 1 for the remainder, so 25001 steps.
        long steps = (endStep - cacheStart + 1) / offset;
        if ((endStep - cacheStart + 1) % offset > 0) {
            steps += 1;
        }
        if (steps > maxCacheSteps) {
            steps = maxCacheSteps;
        }
        return steps;
    }

}
