/*
 * Hands out playlist items in order, or in a seeded shuffled order, keeping its position in the
 * PlaylistState counter rather than in a field. Each getNext finds the first playable media at or
 * after the counter, wraps to the start when none is left, and records whether it wrapped. Items
 * that are campaign keys rotate through that campaign's media, one step per real getNext. Peek
 * methods compute the same choice without advancing the counter or the campaign rotation, and they
 * never reshuffle.
 */
package com.bravaro.dev.android.schedule;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.PlaylistState;
import com.bravaro.dev.android.insync.Crystal;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.SeedShuffler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeqBasedCounter implements Counter {
    private static final String TAG = SeqBasedCounter.class.getName();
    private static final Crystal DUMMY = (v) -> 0;
    private final PlaylistState state;
    private List<Structure.PlaylistMediaInfo> list;
    private final boolean shuffle;
    private final Map<String, Structure.Media> mMap;
    private long totalMediasGiven;
    private boolean oneCycleComplete;
    private final MediaWrapperFactory mwFactory;
    private final Map<String, List<Structure.CampaignMedia>> cMap;
    /**
     * Last campaign media index handed out per playlist media id; no entry means none has been
     * given yet.
     */
    private final Map<String, Long> campCount;

    SeqBasedCounter(List<Structure.PlaylistMediaInfo> mlist, PlaylistState state,
                    Map<String, Structure.Media> mMap, Map<String, List<Structure.CampaignMedia>> cMap,
                    MediaWrapperFactory mwFactory, boolean shuffle) {
        this.state = state;
        this.shuffle = shuffle;
        this.list = mlist;
        this.mwFactory = mwFactory;
        this.mMap = mMap;
        this.cMap = cMap;
        this.oneCycleComplete = false;
        this.campCount = new HashMap<>();
        shuffle();
        int counter = state.getCounter();
        // Brings a stored counter into range for the current list: 7 with 3 items gives 1, -5
        // gives abs(-2) = 2, and an empty list gives 0.
        counter = list.isEmpty() ? 0 : Math.abs(counter % list.size());
        state.setCounter(counter);
    }

    /**
     * Replaces list with the SeedShuffler order built from the state's seed and the media map;
     * does nothing when shuffling is off.
     */
    private void shuffle() {
        if( ! shuffle ) {
            return;
        }
        boolean fairShuffle = AgentProfile.getInstance().fairShuffle();
        SeedShuffler ss = new SeedShuffler(list, state.getSeed(), mMap);
        this.list = ss.shuffle(fairShuffle);
    }

    /**
     * Searches from the counter to the end, then from 0 up to the counter; with 4 items, counter 3
     * and only item 1 playable, it returns 1. With recursion the list is reshuffled before the
     * second search, so the index refers to the new order. Returns -1 when nothing can play.
     */
    private int getValidMediaIndFromCurrent(boolean recursion) {
        int counter = state.getCounter();
        int ret = getFirstValidMedia(counter, list.size());
        if(ret != -1) {
            return ret;
        }
        if(recursion) {
            shuffle();
        }
        return getFirstValidMedia(0, Math.min(counter, list.size()));
    }

    /**
     * Index of the first item in [i, size) whose media exists in mMap and can play, or -1.
     */
    private int getFirstValidMedia(int i, int size) {
        for (; i < size; i++) {
            Structure.Media m = mMap.get(list.get(i).getMediaId());
            if (m == null || !(m.canPlay())) {
                continue;
            }
            return i;
        }
        return -1;
    }

    @Override
    public boolean hasMediaToPlay() {
        int nextValid = getValidMediaIndFromCurrent(false);
        return nextValid > -1;
    }

    @Override
    public MediaWrapper getNext() {
        final int initCounter = state.getCounter();
        int counter = getValidMediaIndFromCurrent(true);
        if(counter == -1) {
            LogHandler.e(TAG, "getNext", "No valid media for list of size" + list.size());
            return null;
        }
        // A result below the starting counter means the search wrapped, such as counter 3
        // returning index 1, which marks a completed cycle.
        this.oneCycleComplete = counter < initCounter;
        totalMediasGiven++;
        // Stores one past the chosen item without a modulo, so the counter may equal list.size();
        // the next search then goes straight to the wrap-around pass.
        state.setCounter(counter + 1);
        String mId = chkCampAndSetMedia(list.get(counter), false);
        return mwFactory.create(list.get(counter), mId, DUMMY, 0);
    }

    private Structure.PlaylistMediaInfo _peekNext() {
        int counter = getValidMediaIndFromCurrent(false);
        if(counter == -1) {
            return null;
        }
        return list.get(counter);
    }

    public MediaWrapper peekNext() {
        Structure.PlaylistMediaInfo pMInfo = _peekNext();
        if(pMInfo == null) {
            return null;
        }
        String mId = chkCampAndSetMedia(pMInfo, true);
        return mwFactory.create(pMInfo, mId, DUMMY, 0);
    }

    @Override
    public MediaWrapper peekIfNext(Structure.MediaType expectedMedia) {
        Structure.PlaylistMediaInfo pMInfo = _peekNext();
        if(pMInfo == null) {
            return null;
        }
        String mId = chkCampAndSetMedia(pMInfo, true);
        // The type check uses the campaign-resolved id, so a campaign slot matches on the type of
        // the media it would actually play.
        Structure.Media m = mMap.get(mId);
        if( m == null || m.getType() != expectedMedia) {
            return null;
        }
        return mwFactory.create(pMInfo, mId, DUMMY, 0);
    }

    @Override
    public long getTotalMediaGiven() {
        return totalMediasGiven;
    }

    public boolean oneCycleComplete() {
        return this.oneCycleComplete;
    }

    /**
     * Returns the item's own id unless it is a campaign key, in which case it picks the campaign
     * media for the current rotation step.
     */
    private String chkCampAndSetMedia(Structure.PlaylistMediaInfo pMInfo, boolean peek) {
        String pId = pMInfo.getMediaId();
        if(! cMap.containsKey(pId)) {
            return pId;
        }
        int counter = campMediaCounter(pId, peek);
        return cMap.get(pId).get(counter).getId();
    }

    /**
     * The first call for an id gives 0, and later ones advance by one modulo the campaign size, so
     * 3 media run 0, 1, 2, 0. A peek returns the value the next real call would use without
     * storing it.
     */
    private int campMediaCounter(String pId, boolean peek) {
        long c = 0;
        if (campCount.containsKey(pId)) {
            c = (campCount.get(pId) + 1) % cMap.get(pId).size();
        }
        if(! peek)
            campCount.put(pId, c);
        return (int)c;
    }
}
