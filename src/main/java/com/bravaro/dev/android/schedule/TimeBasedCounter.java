package com.bravaro.dev.android.schedule;

import android.os.SystemClock;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.insync.Crystal;
import com.bravaro.dev.android.insync.TimeKeeper;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.TransitionType;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * In this, will take all media and get sum of time duration which will internally divide into
 * cycle time per media wise
 * <p>
 * Example:
 * m1 - 0-8
 * m2 - 8-18
 * m3 - 18-24
 * m4 - 24-40
 * <p>
 * Here, even media count is less, but time duration is more. so, this mechanism will be very
 * helpful to adjust between media with time as well
 */
public class TimeBasedCounter implements Counter {
	private static final String TAG = TimeBasedCounter.class.getName();

	/**
	 * this array contains time with each media
	 */
	private long[] time;

	private int[] plmiIndex;
	private final List<Structure.PlaylistMediaInfo> plmiList;
	private final Map<String, Structure.Media> mediaMap;
	/**
	 * campaign id as key and time as value
	 * <p>
	 * each campaign media gets one full playlist cycle, so the n-th entry ends at n times the
	 * playlist cycle time
	 */
	private Map<String, Long[]> campCount;
	private final Map<String, List<Structure.CampaignMedia>> cMap;
	private long nextChangeAt;
	private int currentIndex;

	private long totalMediaGiven;

	private final TimeZone tz;
	private final MediaWrapperFactory mwFactory;
	private final TransitionType tType;

	/**
	 * Blocks until the clock is corrected, because every slot and campaign position is computed
	 * from the current time of day.
	 */
	TimeBasedCounter(final List<Structure.PlaylistMediaInfo> plmiList,
	                 final Map<String, Structure.Media> mMap,
	                 final MediaWrapperFactory mwFactory,
	                 final Map<String, List<Structure.CampaignMedia>> cMap,
	                 final TimeZone tz, final TransitionType type) {
		TimeKeeper.waitForCorrectTime();
		time = new long[plmiList.size()];
		mediaMap = mMap;
		this.plmiList = plmiList;
		this.tz = tz;
		this.mwFactory = mwFactory;
		nextChangeAt = Long.MAX_VALUE;
		this.cMap = cMap;
		tType = type;

		// init time arr
		time = createTimeArrAndSetNextChange();
		campCount = createTimeArrForCampaign();
	}

	/**
	 * for each media, set end time by accumulating duration as we process forward and same time
	 * with add with transition time and prepare time
	 */
	private long[] createTimeArrAndSetNextChange() {
		// Each entry is the cumulative end time of its slot, including transition and prepare
		// time. For example, with transition 500, prepare 1000 and durations 5000 and 8000, the
		// entries are 6500 and 15500.
		final long transTime = ScheduleUtil.getTransTime(tType);
		final long prepareDelay = getPrepareDelay();
		final List<Long> tList = new ArrayList<>(plmiList.size());
		final List<Integer> plmiIndex = new ArrayList<>(plmiList.size());

		// accumulated time
		long aTime = 0;

		for (int i = 0; i < plmiList.size(); i++) {
			Structure.PlaylistMediaInfo plmi = plmiList.get(i);

			// check if exist
			final Structure.Media m = mediaMap.get(plmi.getMediaId());
			if (m == null) {
				continue;
			}

			// skip media which cannot be played now
			final long ts = getSchTime(m);
			// Unplayable media get no slot, so plmiIndex maps each slot back to its position in
			// plmiList.
			if (ts == -1) {
				continue;
			}

			// A non-zero value is an upcoming start or end time; the earliest one becomes the
			// moment the arrays must be rebuilt.
			if (ts != 0) {
				nextChangeAt = Math.min(nextChangeAt, ts);
			}

			// duration may be media duration or in plmi (may be custom duration if supported)
			final long duration;

			duration = getMediaDuration(plmi, m);

			aTime += transTime + prepareDelay + duration;
			tList.add(aTime);
			plmiIndex.add(i);
		}

		// create array
		long[] tArr = new long[tList.size()];
		// Kept parallel to the returned time array; getAt depends on both having the same length
		// and order.
		this.plmiIndex = new int[tList.size()];
		for (int i = 0; i < tList.size(); i++) {
			tArr[i] = tList.get(i);
			this.plmiIndex[i] = plmiIndex.get(i);
		}

		LogHandler.i(TAG, "createTimeArrAndSetNextChange", "nextChange " +
				nextChangeAt + " tArr " + Arrays.toString(tArr));

		return tArr;
	}

	private Map<String, Long[]> createTimeArrForCampaign() {
		final long[] tArr = time;
		// The last cumulative end is the full playlist cycle length. With no playable media there
		// is no cycle, so no campaign positions are kept.
		if (tArr.length == 0) {
			return new HashMap<>();
		}
		long rTime = tArr[tArr.length - 1];
		final Map<String, Long[]> cMap = new HashMap<>();

		for (Map.Entry<String, List<Structure.CampaignMedia>> e : this.cMap.entrySet()) {
			final int cCount = e.getValue().size();
			final Long[] ct = new Long[cCount];

			for (int i = 0; i < cCount; ) {
				// Entry i is (i + 1) times the cycle. For example, with a 15500 cycle and 3 media,
				// the entries are 15500, 31000 and 46500.
				ct[i] = ++i * rTime;
			}

			cMap.put(e.getKey(), ct);
		}

		return cMap;
	}

	/**
	 * gets schedule time for media
	 */
	private long getSchTime(final Structure.Media media) {

		if (media == null || !media.canPlay()) {
			return -1;
		}

		final long cTime = TimeKeeper.currentTimeMillis();
		if (media.getStartAt() >= cTime) {
			return media.getStartAt();
		}

		if (media.getEndAt() >= cTime) {
			return media.getEndAt();
		}

		return 0;
	}

	/**
	 * is next change is less than current time, then time need to be updated as time array
	 */
	private void chkAndUpdateTimeArr() {
		// Rebuilds only once the earliest recorded start or end time has been reached.
		if (TimeKeeper.currentTimeMillis() < nextChangeAt) {
			return;
		}

		time = createTimeArrAndSetNextChange();
		campCount = createTimeArrForCampaign();
	}

	private long getMediaDuration(final Structure.PlaylistMediaInfo plmi, final Structure.Media media) {
		return ScheduleUtil.getTotalDurationInMs(media, plmi.getDuration(), true);
	}

	private int getPrepareDelay() {
		return AgentProfile.getInstance().getInSyncPrepareDelay();
	}

	private long getInTransTime(final TransitionType transitionType) {
		return transitionType.getInAnimation().getDuration();
	}

	private Structure.PlaylistMediaInfo getAt(final int index) {
		return plmiList.get(plmiIndex[index]);
	}

	@Override
	public MediaWrapper getNext() {
		// check if time needs to be updated
		// as this will not read by other thread, just called sequentially, no concurrency issues
		chkAndUpdateTimeArr();
		if (time.length == 0) {
			return null;
		}

		// start of the day
		final long total = ZMUtil.getDayStart(tz);

		// total passed
		final long msPassed = TimeKeeper.currentTimeMillis() - total;
		// Cycles are counted from the start of the day in tz, so the slot depends only on the time
		// of day. For example, with 40000 ms passed and a 15500 cycle, msAt is 9000.
		final long msAt = msPassed % time[time.length - 1];

		// can safely assume result always will be +ve
		int index = Arrays.binarySearch(time, msAt);
		if (index < 0) {
			// insertion point
			index = -(index + 1);
		}

		final long seek;
		if (index == 0) {
			seek = msAt;
		}
		else {
			seek = msAt - time[index - 1];
		}

		this.currentIndex = index;

		final long startedAt = SystemClock.elapsedRealtime();

		final int prepareDelay = getPrepareDelay();
		final long transTime = ScheduleUtil.getTransTime(tType);

		// The slot begins with prepare and transition time, so these offsets can be negative while
		// still in the lead-in. For example, seek 700 with prepare 1000 gives prepSeek -300.
		final long prepSeek = seek - prepareDelay;
		final long playSeek = prepSeek - transTime;

		// Position is derived from elapsedRealtime, which is monotonic, so it keeps advancing
		// correctly after getNext returns.
		final Crystal c = isPreparing -> {
			if (isPreparing) {
				return SystemClock.elapsedRealtime() - startedAt + prepSeek;
			}
			else {
				return SystemClock.elapsedRealtime() - startedAt + playSeek;
			}
		};
		final Structure.PlaylistMediaInfo mp = getAt(index);

		LogHandler.i(TAG, "getNext", "seek " + seek + " prepSeek " + prepSeek +
				" playSeek " + playSeek + " msPassed " + msPassed + " msAt " +
				msAt + " ntpTime " + TimeKeeper.currentTimeMillis());

		++totalMediaGiven;
		return mwFactory.create(mp, chkCampAndSetMedia(mp, false), c, prepareDelay);
	}

	@Override
	public MediaWrapper peekNext() {
		if (time.length == 0) {
			return null;
		}

		// next media in the cycle
		final Structure.PlaylistMediaInfo mp = getAt((currentIndex + 1) % time.length);
		return mwFactory.create(mp, chkCampAndSetMedia(mp, true),
				isPrp -> 0, 0);
	}

	@Override
	public MediaWrapper peekIfNext(final Structure.MediaType mType) {
		if (time.length == 0) {
			return null;
		}

		// next media in the cycle
		final Structure.PlaylistMediaInfo mp = getAt((currentIndex + 1) % time.length);

		final String mediaId = chkCampAndSetMedia(mp, true);

		// check type
		final Structure.Media m = mediaMap.get(mediaId);
		if (m == null || m.getType() != mType) {
			return null;
		}

		return mwFactory.create(mp, mediaId, isPrp -> 0, 0);
	}

	@Override
	public long getTotalMediaGiven() {
		return totalMediaGiven;
	}

	@Override
	public boolean hasMediaToPlay() {
		return time.length > 0;
	}

	@Override
	public boolean oneCycleComplete() {
		// True only right after the last slot of the cycle was given.
		return currentIndex == (this.time.length - 1);
	}

	private String chkCampAndSetMedia(final Structure.PlaylistMediaInfo plmi, final boolean peekAhead) {
		final String prop = plmi.getMediaId();

		if (!cMap.containsKey(prop)) {
			// not a campaign
			return prop;
		}

		// it's campaign, pick the media for current time
		final int mpIndx = campMediaCounter(prop, peekAhead);
		return cMap.get(prop).get(mpIndx).getId();
	}

	// do not know exact count, so need to calculate each time
	private int campMediaCounter(final String campId, final boolean peekAhead) {
		final long total = ZMUtil.getDayStart(tz);

		// total passed
		final long msPassed = TimeKeeper.currentTimeMillis() - total;
		final Long[] ct = campCount.get(campId);

		// Same day-start alignment as the slots; each campaign media holds the screen for one
		// whole playlist cycle.
		final long msAt = msPassed % ct[ct.length - 1];

		// can safely assume result always will be +ve
		int index = Arrays.binarySearch(ct, msAt);
		if (index < 0) {
			// insertion point
			index = -(index + 1);
		}

		// Peeking chooses the campaign media after the current one, wrapping around, only when the
		// next slot begins a new playlist cycle.
		if (peekAhead && currentIndex == time.length - 1) {
			index = (index + 1) % ct.length;
		}

		return index;
	}

}
