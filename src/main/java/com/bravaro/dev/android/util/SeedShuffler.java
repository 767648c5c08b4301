package com.bravaro.dev.android.util;

import com.bravaro.dev.android.media.Structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Shuffles a playlist in an order fixed by the seed: the same seed always gives the same order.
 */
public class SeedShuffler {
    private final List<Structure.PlaylistMediaInfo> list;
    private final double seed;
    private final Map<String, Structure.Media> mMap;

    public SeedShuffler(List<Structure.PlaylistMediaInfo> list, double seed, Map<String, Structure.Media> mMap) {
        this.list = list;
        this.seed = seed;
        this.mMap = mMap;
    }

    /**
     * Returns a shuffled copy; the given list is left as it is. With fair set, entries of the same
     * media type are then spread out so that two of a kind follow each other only when nothing
     * else is left.
     */
    public List<Structure.PlaylistMediaInfo> shuffle(boolean fair) {
        List<Structure.PlaylistMediaInfo> shuffled = new ArrayList<>(list);
        Collections.shuffle(shuffled, new Random(Double.doubleToLongBits(seed)));
        return fair ? spread(shuffled) : shuffled;
    }

    private Object kindOf(Structure.PlaylistMediaInfo pmi) {
        Structure.Media media = mMap.get(pmi.getMediaId());
        // A media missing from the map is its own kind.
        return media == null ? pmi.getMediaId() : media.getType();
    }

    /**
     * Each step takes the kind with the most entries left that differs from the last one taken
     * (the first such kind on a tie), keeping the shuffled order within each kind.
     */
    private List<Structure.PlaylistMediaInfo> spread(List<Structure.PlaylistMediaInfo> shuffled) {
        Map<Object, Deque<Structure.PlaylistMediaInfo>> kinds = new LinkedHashMap<>();
        for (Structure.PlaylistMediaInfo pmi : shuffled) {
            Object kind = kindOf(pmi);
            Deque<Structure.PlaylistMediaInfo> q = kinds.get(kind);
            if (q == null) {
                q = new ArrayDeque<>();
                kinds.put(kind, q);
            }
            q.add(pmi);
        }
        List<Structure.PlaylistMediaInfo> result = new ArrayList<>(shuffled.size());
        Object last = null;
        while (result.size() < shuffled.size()) {
            Object pick = null;
            int pickSize = 0;
            for (Map.Entry<Object, Deque<Structure.PlaylistMediaInfo>> e : kinds.entrySet()) {
                int size = e.getValue().size();
                if (size > pickSize && !Objects.equals(e.getKey(), last)) {
                    pick = e.getKey();
                    pickSize = size;
                }
            }
            // Only the last kind has entries left.
            if (pick == null) {
                pick = last;
            }
            result.add(kinds.get(pick).poll());
            last = pick;
        }
        return result;
    }
}
