/*
 * Picks the next media to show on one virtual display, working from playlist metadata and a fixed
 * order of sources. On each getNext call, an armed interrupt playlist is tried first. If it gives
 * nothing, an announcement whose version is not yet recorded as played is tried, then the
 * calendar-scheduled playlists rotated by SchPlaylistManagerList, and last the default playlist.
 * The constructor sorts playlists into these roles: non-default schedules become builders,
 * announcements get their own manager, and the rest form the default manager with interrupt media
 * removed. Each PlaylistManager walks a sorted, optionally shuffled list using the counter and
 * seed of a PlaylistState. When nothing scheduled plays, a UI-handler callback is posted to
 * interrupt the player at the next schedule fire time.
 */
package com.bravaro.dev.android;

import android.os.SystemClock;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.util.CalendarSchedule;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.ScheduleTask;
import com.bravaro.dev.android.util.ScheduleTaskList;
import com.bravaro.dev.android.util.SeedShuffler;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MainMediaAgent implements MediaAgent
{
    /**
     * Supplies the names used in welcome media and MediaWrapper, and is passed to every
     * TickerAgent.
     */
    private final Display.VirtualDisplay vd;

    /**
     * Media keyed by id, read from "media_list"; every playlist entry's media id is resolved
     * through this map.
     */
    private final Map<String, Structure.Media> mediaMap;

    /**
     * Built schedule tasks. They are peeked in hasWithSameDuration, drained in addNewSch, and
     * their next fire time drives casSchInterrupts.
     */
    private final ScheduleTaskList<Structure.Playlist> scheduleTaskList;
    /*List of calendar schedule builders*/
    private List<ScheduleTask.Builder<Structure.Playlist>> schBuilderList;

    /*All PlaylistManager for all playable schedules*/
    private final SchPlaylistManagerList schPlMan;

    /**
     * Fire time last posted as an interrupt; -1 until one is posted, and an equal fire time is not
     * posted twice.
     */
    private long nextInterrupt = -1;

    private static final String TAG = MainMediaAgent.class.getName();

    /**
     * Random token attached to every posted UI callback, so all callbacks of this agent can be
     * removed together, including by its successor.
     */
    private final String uiHandlerToken;

    /**
     * True only with no schedules, no pending announcement, exactly one playlist, and exactly one
     * entry in it.
     */
    private final boolean hasOnlyOneMedia;

    /**
     * Fallback source. When there is no default playlist, it is a method reference that just
     * clears the holder.
     */
    private final MediaScheduler defPlManager;
    /**
     * Null when the announcement was already recorded as played, or once it has run out of media.
     */
    private PlaylistManager announcementPLManager;

    /**
     * Makes FeedsHandler.reInit run on the first getNext call only.
     */
    private boolean firstTime = true;

    private final PlayerInterrupter plInt;

    /**
     * Set by configInterruptSch; getNext drops it as soon as it yields no media.
     */
    private MediaScheduler intScheduler;
    /**
     * Default playlist whose tagged interrupt media configInterruptSch draws from.
     */
    private Structure.Playlist intPlaylist;

    /**
     * vd and mediaMap are assigned before the loop because PlaylistManager, an inner class, and
     * isInterruptMedia both read them during construction.
     */
    MainMediaAgent(Display.VirtualDisplay vd, PlayerInterrupter plInt) throws JSONException
    {
        JSONObject mediaMetaData = ZMUtil.getMediaMetaData(vd);
        List<Structure.Playlist> pList = getPlaylists(mediaMetaData);
        this.vd = vd;
        this.plInt = plInt;
        mediaMap = getMediaMap(mediaMetaData);
        scheduleTaskList = new ScheduleTaskList<>();
        schBuilderList = new ArrayList<>();
        schPlMan = new SchPlaylistManagerList();
        uiHandlerToken = UUID.randomUUID().toString();
        MediaScheduler defPM = null;
        for (Structure.Playlist pl : pList)
        {
            Structure.PlaylistSchedule s = pl.getPlSch();
            // Any non-DEFAULT schedule wins over the announcement flag; only playlists with no
            // schedule or a DEFAULT one are checked for announcement.
            if (s != null && s.getType() != Structure.ScheduleType.DEFAULT)
                schBuilderList.add(createSchTaskBuilder(s, pl));
            else if (pl.isAnnouncement())
            {
                List<Structure.PlaylistMediaInfo> plmInfoList = pl.getPlaylistMediaInfo();
                // If the stored announcement version equals this playlist's version, no manager is
                // created and the announcement is skipped.
                announcementPLManager = isAnnAnnounced(pl.getVersion()) ? null :
                        new PlaylistManager(pl, plmInfoList, false);
            }
            else
            {
                // Interrupt media are kept out of the default rotation and used only by
                // configInterruptSch. If several default playlists exist, the last one sets both
                // defPM and intPlaylist.
                List<Structure.PlaylistMediaInfo> plmInfoList = new ArrayList<>(pl.getPlaylistMediaInfo().size());
                for(Structure.PlaylistMediaInfo pMedia : pl.getPlaylistMediaInfo())
                    if(!isInterruptMedia(mediaMap.get(pMedia.getMediaId())))
                        plmInfoList.add(pMedia);
                defPM = new PlaylistManager(pl, plmInfoList, true);
                intPlaylist = pl;
            }
        }
        // Example: one playlist with one entry, no schedules and no announcement gives true; a
        // second entry or a pending announcement gives false.
        hasOnlyOneMedia = schBuilderList.size() == 0 && announcementPLManager == null && pList.size() == 1 && pList.get(0).getPlaylistMediaInfo().size() == 1;
        defPlManager = defPM == null ? ZMIOUtil.Holder::clear : defPM;
        // Builds the schedule tasks now if the clock is already past the reference time; otherwise
        // addNewSch retries later.
        createSchTaskFromBuilderList();
    }


    /**
     * Exact, case-sensitive match; tag entries whose getString throws are skipped.
     */
    private static boolean hasTag(Structure.Media media, String tag)
    {
        JSONArray tags = media.getTags();
        if(tags == null || tags.length() == 0)
            return false;
        for(int i = 0; i < tags.length(); i++)
        {
            try{
                if(tags.getString(i).equals(tag))
                    return true;
            }catch (Exception ignored){}
        }
        return false;
    }

    private static boolean isInterruptMedia(Structure.Media media)
    {
        return media != null && media.isInterruptMedia();
    }

    @Override
    public boolean hasOnlyOneMedia()
    {
        return hasOnlyOneMedia;
    }

    @Override
    public boolean hasMedia(Structure.Media media, int duration)
    {
        // Besides being known by id, the media must appear with the same duration in whichever
        // source is active now.
        return media != null && mediaMap.containsKey(media.getId()) && hasWithSameDuration(media, duration);
    }

    @Override
    public boolean configInterruptSch(JSONObject interruptOrder)
    {
        try
        {
            String tag = interruptOrder.getString("tag");
            // Order duration is in seconds; for example, 30 becomes a 30000 ms window.
            int duration = interruptOrder.getInt("duration")*1000;
            Structure.Playlist pl = intPlaylist;
            List<Structure.PlaylistMediaInfo> plmInfoList = new ArrayList<>(pl.getPlaylistMediaInfo().size());
            for(Structure.PlaylistMediaInfo pMedia : pl.getPlaylistMediaInfo())
            {
                Structure.Media media = mediaMap.get(pMedia.getMediaId());
                // Only media both flagged as interrupt and carrying the tag qualify; these are the
                // same entries the constructor removed from the default list.
                if(media != null && isInterruptMedia(media) && hasTag(media, tag))
                    plmInfoList.add(pMedia);
            }
            long cTime = System.currentTimeMillis();
            if(plmInfoList.isEmpty())
            {
                LogHandler.e(TAG, "configInterruptSch", "No media available for "+interruptOrder);
                return false;
            }
            // The window runs from now to now plus the duration; after absEnd passes, canPlay
            // returns false and getNext falls back to the other sources.
            intScheduler = new PlaylistManager(intPlaylist, plmInfoList, cTime, cTime+duration);
            return true;
        }catch (Exception e)
        {
            LogHandler.e(TAG, "configInterruptSch", "Exception while configuring interrupt " +
                    "scheduler for data "+interruptOrder,e);
            return false;
        }
    }

    private boolean hasSameMediaDuration(List<Structure.PlaylistMediaInfo> plm, Structure.Media media, int duration)
    {
        for(Structure.PlaylistMediaInfo p : plm)
        {
            if(p.getDuration() == duration && p.getMediaId().equals(media.getId()))
                return true;
        }
        return false;
    }

    /**
     * If any scheduled playlist is due now, only those playlists are checked. Otherwise the
     * default list is checked, which excludes tickers and interrupt media.
     */
    private boolean hasWithSameDuration(Structure.Media media, int duration)
    {
        if(scheduleTaskList != null)
        {
            // Uses peekTasksIfTime here, unlike addNewSch, which takes tasks with getTasksIfTime.
            List<Structure.Playlist> pList = scheduleTaskList.peekTasksIfTime();
            boolean hasPL = !pList.isEmpty();
            for (Structure.Playlist p : pList)
            {
                if(hasSameMediaDuration(p.getPlaylistMediaInfo(), media, duration))
                    return true;
            }
            if(hasPL)
                return false;
        }
        if(defPlManager instanceof PlaylistManager)
            return hasSameMediaDuration(((PlaylistManager) defPlManager).plmInfoList, media, duration);
        return false;
    }

    @Override
    public void copyStateAndClearOldRes(MediaAgent oldMediaAgent, boolean scheduleBased)
    {
        if(oldMediaAgent == null)
            return;
        // The cast requires the previous agent to be a MainMediaAgent.
        MainMediaAgent oldMA = (MainMediaAgent) oldMediaAgent;
        // Keeps the old schedule list so the next add can carry over its nextIndex and currCycle.
        schPlMan.copyState(oldMA.schPlMan);
        // Removes every callback the old agent posted, so a stale interrupt cannot fire.
        PooledExecutors.getUIHandler().removeCallbacksAndMessages(oldMA.uiHandlerToken);
        if(scheduleBased)
            updateSchInterrupts(oldMA);
    }

    private boolean isAnnAnnounced(long ver)
    {
        long pVer = AgentPref.getInstance().getAnnouncementVersion();
        // A stored value of 0 means nothing was recorded, so version 0 never counts as announced.
        return pVer != 0 && pVer == ver;
    }

    private List<Structure.Playlist> getPlaylists(JSONObject mediaMetaData) throws JSONException
    {
        List<Structure.Playlist> plist = new ArrayList<>();
        JSONArray pListArray = mediaMetaData.getJSONObject("request").getJSONArray("playlist");
        for (int i = 0; i < pListArray.length(); i++)
            plist.add(new Structure.Playlist(pListArray.getJSONObject(i)));
        return plist;
    }

    private ScheduleTask.Builder<Structure.Playlist> createSchTaskBuilder(Structure.PlaylistSchedule s, Structure.Playlist pl)
    {
        // Schedules are evaluated in the display's time zone, not the device default.
        TimeZone tz = Display.getDisplay().getTz();
        return new CalendarSchedule.Builder(pl, s, tz);
    }

    @Override
    public MediaWrapper getWelcomeMedia()
    {
        try
        {
            return MediaWrapper.getWelcomeMediaWrapper(this.vd.getName(), this.vd.getChannelName());
        } catch (JSONException e)
        {
            LogHandler.e(TAG, "getWelcomeMedia", "Unable to construct welcome media",e);
            ZMUtil.sendCriticalError(e);
            // Reports the failure, then rethrows unchecked, so callers see no checked exception.
            throw new RuntimeException(e);
        }
    }

    private Map<String, Structure.Media> getMediaMap(JSONObject mediaMetaData) throws JSONException
    {
        Map<String, Structure.Media> mMap = new HashMap<>();
        JSONArray mediaArr = mediaMetaData.getJSONObject("request").getJSONArray("media_list");
        Structure.Media media;
        for(int i = 0; i < mediaArr.length(); i++)
        {
            media = new Structure.Media(mediaArr.getJSONObject(i));
            mMap.put(media.getId(), media);
        }
        return mMap;
    }

    /**
     * Until the clock passes the reference time, the builders are kept and every addNewSch call
     * retries. After a build, the list is set to null, so tasks are built only once.
     */
    private void createSchTaskFromBuilderList()
    {
        /*Build schedules only once the system clock is past a fixed reference time*/
        if(schBuilderList != null  && 1710668207537L <= System.currentTimeMillis())
        {
            for(ScheduleTask.Builder<Structure.Playlist> builder : schBuilderList)
                scheduleTaskList.addScheduleTask(builder.build());
            schBuilderList = null;
        }
        else if(schBuilderList != null)
            LogHandler.d(TAG, "createSchTaskFromBuilderList", "current time not updated");
    }

    private void addNewSch()
    {
        createSchTaskFromBuilderList();
        if(!scheduleTaskList.isEmpty())
        {
            // In each tuple, the second and third values become the manager's absStart and absEnd.
            List<ZMIOUtil.Tuple3<Structure.Playlist, Long, Long>> schTasks = scheduleTaskList.getTasksIfTime();
            schPlMan.add(schTasks);
        }
    }

    private void getNextSchMedia(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder)
    {
        addNewSch();
        schPlMan.getNextMedia(mediaHolder);
    }

    private void getAnnouncementMedia(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder)
    {
        if(announcementPLManager != null && 1710668207537L <= System.currentTimeMillis())
        {
            // The announcement playlist's own ticker is not applied; the holder's previous ticker
            // is restored.
            TickerAgent prevAgent = mediaHolder.t2;
            announcementPLManager.getNextMedia(mediaHolder);
            mediaHolder.t2 = prevAgent;
            // Null media means the announcement has finished. Its version is saved so later agents
            // skip it through isAnnAnnounced.
            if(mediaHolder.t1 == null)
            {
                AgentPref.getInstance().setAnnouncement(announcementPLManager.pl.getVersion());
                announcementPLManager = null;
            }
        }
    }

    private void getSchOrAnnouncementMedia(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder)
    {
        getAnnouncementMedia(mediaHolder);

        // Scheduled playlists are only tried when the announcement gave nothing.
        if(mediaHolder.t1 == null)
            getNextSchMedia(mediaHolder);
    }

    private void updateSchInterrupts(MainMediaAgent old)
    {
        /*Only arm the schedule interrupt when the old agent had no active schedule playlists*/
        if(old.schPlMan.plmList.size() > 0)
            return;
        casSchInterrupts();
    }

    /**
     * Posts one interrupt at the next schedule fire time, converted from wall-clock time to
     * uptime, because postAtTime counts in uptime.
     */
    private void casSchInterrupts()
    {
        if(scheduleTaskList.isEmpty())
            return;
        long ntm = scheduleTaskList.getNextFireTime();
        // Nothing to do when this fire time is already posted.
        if(ntm == nextInterrupt)
            return;
        long ctm = System.currentTimeMillis();
        if(ctm < ntm && ntm >= 0)
        {
            nextInterrupt = ntm;
            long cup = SystemClock.uptimeMillis();
            // Example: ntm = ctm + 60000 with cup = 5000000 gives nup = 5060000.
            long nup = ntm-ctm+cup;
            LogHandler.i(TAG, "casSchInterrupt", "nextSchedule "+ntm+" " +
                    "current uptime "+cup+" next fire uptime "+nup);
            // Removing earlier callbacks first keeps at most one pending interrupt per agent.
            PooledExecutors.getUIHandler().removeCallbacksAndMessages(uiHandlerToken);
            PooledExecutors.getUIHandler().postAtTime(plInt::interruptCurrent, uiHandlerToken, nup);
        }
        else
            LogHandler.e(TAG, "casSchInterrupt", "CurrentTime "+ctm+" >= nextTime "+ntm);
    }

    @Override
    public void getNext(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder)
    {
        if(firstTime)
        {
            FeedsHandler.reInit(mediaMap.values());
            firstTime = false;
        }
        // Cleared so each source below can tell, by a null t1, that no earlier source produced
        // media.
        mediaHolder.t1 = null;
        if(intScheduler != null)
        {
            // Interrupt media keep the current ticker; the interrupt playlist's ticker is
            // discarded.
            TickerAgent prevTicker = mediaHolder.t2;
            intScheduler.getNextMedia(mediaHolder);
            mediaHolder.t2 = prevTicker;
            if(mediaHolder.t1 != null)
                return;
            // The interrupt window has expired or has no playable media, so the normal order
            // resumes.
            intScheduler = null;
        }
        getSchOrAnnouncementMedia(mediaHolder);
        // The interrupt is posted only while nothing scheduled plays, so default playback is cut
        // when the next schedule starts.
        if(mediaHolder.t1 == null)
            casSchInterrupts();
        if(mediaHolder.t1 == null)
            defPlManager.getNextMedia(mediaHolder);
    }


    /**
     * Hands out the media of one playlist in order, skipping entries outside their start/end
     * times. It limits play by the playlist duration and the optional absolute end, and restarts
     * the cycle with a new shuffle seed when the playlist repeats.
     */
    private class PlaylistManager implements OnMediaPlayed, MediaScheduler
    {
        private  final Structure.Playlist pl;

        /**
         * Sorted entries without tickers; fairShuffle may replace this list.
         */
        private List<Structure.PlaylistMediaInfo> plmInfoList;
        private final PlaylistState state;

        /**
         * Null when the playlist has no ticker entries.
         */
        private final TickerAgent tickerAgent;

        /*Epoch time to check for pl duration*/
        private long epoch;

        /**
         * Set on every getNextMedia and used by updateEpoch.
         */
        private long startTime;

        /**
         * -1 means no absolute end.
         */
        private final long absEnd;
        /**
         * Number of media handed out, starting from the initial counter; SchPlaylistManagerList
         * checks it modulo getCount.
         */
        private long playedMedias;

        /**
         * Marks the default playlist, which canPlay lets continue even when no entry is currently
         * valid.
         */
        private final boolean def;

        private PlaylistManager(Structure.Playlist pl, List<Structure.PlaylistMediaInfo> plmInfoList, boolean def)
        {
            this(pl, plmInfoList, -1, -1, def);
        }

        private PlaylistManager(Structure.Playlist pl, List<Structure.PlaylistMediaInfo> plmInfoList, long absStart, long absEnd)
        {
            this(pl, plmInfoList, absStart, absEnd, false);
        }

        private PlaylistManager(Structure.Playlist pl, List<Structure.PlaylistMediaInfo> plmInfoList, long absStart, long absEnd, boolean def)
        {
            this.pl = pl;
            this.def = def;
            /*Using natural ordering*/
            Collections.sort(plmInfoList);
            ZMIOUtil.Tuple<List<Structure.Media>, List<Structure.PlaylistMediaInfo>> tplm = getTickerPLMList(plmInfoList);
            tickerAgent = tplm.t1.isEmpty() ? null : new TickerAgent(pl, tplm.t1, vd);
            this.plmInfoList = tplm.t2;
            state = PlaylistStateManager.getInstance().gocPlaylistState(pl, absStart, absEnd);
            // Runs after state is set because the shuffle seed comes from it.
            fairShuffle();
            this.absEnd = absEnd;
            // Brings a stored counter into range. Example: counter 7 with 5 entries gives 2, and
            // -3 gives 3.
            int count = this.plmInfoList.size() == 0 ? 0 : Math.abs(state.getCounter()%this.plmInfoList.size());
            this.state.setCounter(count);
            /*Start the played media count from the counter*/
            this.playedMedias = count;
        }

        /**
         * The first pass only counts tickers; with none, the given list is returned as it is,
         * without copying.
         */
        private ZMIOUtil.Tuple<List<Structure.Media>, List<Structure.PlaylistMediaInfo>> getTickerPLMList(List<Structure.PlaylistMediaInfo> plmInfoList)
        {
            int count = 0;
            for(int i = 0; i < plmInfoList.size(); i++)
                if(isTicker(plmInfoList.get(i).getMediaId()))
                    count++;
            if(count == 0)
                return new ZMIOUtil.Tuple<>(Collections.emptyList(), plmInfoList);
            List<Structure.Media> tickerList = new ArrayList<>(count);
            List<Structure.PlaylistMediaInfo> nTickerPlmInfoList = new ArrayList<>(plmInfoList.size()-count);
            for(int i = 0; i < plmInfoList.size(); i++)
            {
                if(isTicker(plmInfoList.get(i).getMediaId()))
                    tickerList.add(mediaMap.get(plmInfoList.get(i).getMediaId()));
                else
                    nTickerPlmInfoList.add(plmInfoList.get(i));
            }
            return new ZMIOUtil.Tuple<>(tickerList, nTickerPlmInfoList);
        }

        /**
         * A ticker is TICKER media, or FEEDS media whose resource "type" matches RSS_TICKER
         * ignoring case.
         */
        private boolean isTicker(String mediaId)
        {
            Structure.Media media = mediaMap.get(mediaId);
            Structure.MediaType type = media.getType();
            if(type == Structure.MediaType.TICKER)
                return true;
            if(type != Structure.MediaType.FEEDS)
                return false;
            try
            {
                return media.getResource().getString("type").equalsIgnoreCase(FeedsHandler.FeedType.RSS_TICKER.name());
            }catch (Exception e)
            {
                LogHandler.e(TAG, "isTicker", "Exception while processing "+media, e);
                return false;
            }
        }

        private void fairShuffle()
        {
            // Lists with fewer than 3 entries are never shuffled.
            if(pl.isShuffle() && plmInfoList.size() >= 3)
            {
                boolean fair = AgentProfile.getInstance().fairShuffle();
                plmInfoList = new SeedShuffler(plmInfoList, state.getSeed(), mediaMap).shuffle(fair);
            }
        }

        /**
         * Returns the first index in [s, e) whose media can start and should not end, or e if
         * there is none.
         */
        private int getFirstValidMedia(int s, int e)
        {
            while (s < e)
            {
                Structure.Media media = mediaMap.get(plmInfoList.get(s).getMediaId());
                if(!media.shouldEnd() && media.canStart())
                    break;
                s++;
            }
            return s;
        }

        /**
         * Searches from the counter to the end, then wraps to search from 0 up to the counter.
         * Example: with 5 entries, counter 3, and entries 3 and 4 invalid, a valid entry 1 gives
         * 1; with no valid entry, 5 is returned.
         */
        private int incPointerBasedOnStartEnd()
        {
            int res = getFirstValidMedia(state.getCounter(), plmInfoList.size());
            if(res != plmInfoList.size())
                return res;
            res = getFirstValidMedia(0, state.getCounter());
            return res == state.getCounter() ? plmInfoList.size() : res;
        }

        private boolean canPlay()
        {
            if(plmInfoList.isEmpty())
                return false;

            /*Absolute end of the range has passed*/
            if(absEnd > 0 && System.currentTimeMillis() > absEnd)
                return false;

            /*Find the next media with valid start and end time*/
            int index = incPointerBasedOnStartEnd();
            // Resets when the counter reached the end on the previous call; reset does nothing for
            // non-repeating playlists.
            if(cycleOneComplete())
                reset();

            // A duration below 1 means unlimited; otherwise the time accumulated in epoch must
            // still be below it.
            boolean valid = index < plmInfoList.size() && (epoch < pl.getDuration() || pl.getDuration() <  1);
            if(!valid)
                reset();
            else
                state.setCounter(index);

            /*True when valid, or when this is the default playlist with a media at the counter*/
            return valid || (def && !cycleOneComplete());
        }

        private boolean playAllAtOnce()
        {
            return pl.getPlSch() != null && pl.getPlSch().isAllAtOnce();
        }

        /**
         * Used by SchPlaylistManagerList to decide how many media to take before moving to the
         * next playlist; 1 without a schedule.
         */
        private int getCount()
        {
            return pl.getPlSch() != null ? pl.getPlSch().count() : 1;
        }

        private boolean cycleOneComplete()
        {
            return plmInfoList.isEmpty() || state.getCounter() == plmInfoList.size();
        }

        /**
         * The playlist plays only in cycles that are multiples of this value; 1 without a
         * schedule.
         */
        private int getRepeatEvery()
        {
            return pl.getPlSch() == null ? 1 : pl.getPlSch().getRepeatEvery();
        }

        @Override
        public void updateEpoch()
        {
            // Adds the time since the last media started; canPlay compares the total against the
            // playlist duration.
            this.epoch += System.currentTimeMillis()-this.startTime;
        }

        private void reset()
        {
            // A non-repeating playlist keeps its counter at the end, so cycleOneComplete stays
            // true.
            if(!pl.isRepeat())
                return;
            epoch = 0;
            state.setCounter(0);
            /*Change the seed and re init the shuffle*/
            state.setSeed(Math.random());
            fairShuffle();
        }

        @Override
        public void getNextMedia(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder)
        {
            // The holder is left untouched when nothing can play, so callers rely on t1 having
            // been cleared beforehand.
            if(!canPlay())
                return;
            int index = state.getCounter();
            state.incCounter();
            startTime = System.currentTimeMillis();
            Structure.PlaylistMediaInfo plm = plmInfoList.get(index);
            playedMedias++;
            // Passes this manager as the played callback along with the entry's own duration.
            mediaHolder.t1 = new MediaWrapper(mediaMap.get(plm.getMediaId()), plm.getDuration(), pl.getPlId(), pl.getName(), vd.getName(), vd.getChannelName(), this, pl.isStretch(), pl.isMute());
            mediaHolder.t2 = tickerAgent;
        }
    }

    /**
     * Rotates through the scheduled playlists due now, ordered by play order. Each playlist gives
     * up to getCount media, or its whole cycle, before the next one, and all share one combined
     * ticker.
     */
    private class SchPlaylistManagerList
    {
        /**
         * Previous agent's list; it is compared on the next add and then dropped.
         */
        private SchPlaylistManagerList old;

        /*TickerAgent for all schedules*/
        private TickerAgent tAgent;

        /*PLaylistManager for each schedule*/
        private final List<PlaylistManager> plmList = new ArrayList<>();

       /**
        * Set when playlists are added or removed, so the shared ticker is rebuilt on the next
        * getNextMedia.
        */
       private boolean hasChanges;

       private int nextIndex;

       /*Start cycle from 1*/
       private int currCycle = 1;

       private SchPlaylistManagerList(){}

       private void copyState(SchPlaylistManagerList slm)
       {
           this.old = slm;
       }

       void add(List<ZMIOUtil.Tuple3<Structure.Playlist, Long, Long>> schPList)
       {
           // A null task list only drops the old state, without copying.
           if(schPList == null)
           {
               old = null;
               return;
           }
           int plIndex;
           for(int i = 0; i < schPList.size(); i++)
           {
               ZMIOUtil.Tuple3<Structure.Playlist, Long, Long> tpl = schPList.get(i);
               plIndex = indexOf(tpl.t1);
               // A playlist equal to one already listed replaces its manager, which restarts it
               // with the new range.
               if(plIndex > -1)
                   plmList.set(plIndex, new PlaylistManager(tpl.t1, tpl.t1.getPlaylistMediaInfo(), tpl.t2, tpl.t3));
               else
                   plmList.add(new PlaylistManager(tpl.t1, tpl.t1.getPlaylistMediaInfo(), tpl.t2, tpl.t3));
           }
           // Order follows the playlist play order, which nextIndex walks through.
           Collections.sort(plmList, (o1, o2) -> Integer.compare(o1.pl.getPlayOrder(), o2.pl.getPlayOrder()));
           if(old != null)
               chkAndCopyOldState();
           hasChanges = true;
       }

       /**
        * Merges the tickers of all managers; the playlist reported is the last one that has a
        * ticker.
        */
       private ZMIOUtil.Tuple<Structure.Playlist, Set<Structure.Media>> getAllMediaTickers(List<PlaylistManager> plmList)
       {
           Set<Structure.Media> allMT = new HashSet<>();
           Structure.Playlist pl = null;
           for(int i = 0; i < plmList.size(); i++)
           {
               if(plmList.get(i).tickerAgent != null)
               {
                   pl = plmList.get(i).pl;
                   allMT.addAll(plmList.get(i).tickerAgent.getAll());
               }
           }
           return new ZMIOUtil.Tuple<>(pl, allMT);
       }

       private void chkAndCopyOldState()
       {
           // Position and cycle are copied only when both lists have the same length and the same
           // playlist key at every index; two empty lists copy nothing.
           if(old.plmList.size() == plmList.size())
           {
               boolean equals = false;
               for (int i = 0 ; i < plmList.size(); i++)
               {
                   equals = true;
                   if(!plmList.get(i).state.getPlKey().equals(old.plmList.get(i).state.getPlKey()))
                   {
                       old = null;
                       return;
                   }
               }
               if(equals)
               {
                   nextIndex = old.nextIndex;
                   currCycle = old.currCycle;
                   LogHandler.i(TAG, "chkAndCopyOldState", "Copying old nextIndex "+nextIndex+" and currCycle "+currCycle);
               }
           }
           old = null;
       }

       private int indexOf(Structure.Playlist pl)
       {
           for(int i = 0; i < plmList.size(); i++)
               if(plmList.get(i).pl.equals(pl))
                   return i;
           return -1;
       }

       private void deleteCompleted()
       {

           // Walks backwards so each removal leaves the indexes still to be visited unchanged.
           for(int i = plmList.size()-1; i > -1; i--)
           {
               if(plmList.get(i).absEnd <= System.currentTimeMillis())//Using simple compare instead of After method
               {
                    plmList.remove(i);
                    hasChanges = true;
               }
           }

       }

       private void casTickerAgent()
       {
           if(!hasChanges)
               return;
           hasChanges = false;
           ZMIOUtil.Tuple<Structure.Playlist, Set<Structure.Media>> plmT = getAllMediaTickers(plmList);
           tAgent = plmT.t2.isEmpty() ? null : new TickerAgent(plmT.t1, plmT.t2, vd);
       }

       /*Loop through the schedule playlists and get the next media, stopping at the first one that returns media
        * or once all playlists have been tried*/
       private void getNextMedia(ZMIOUtil.Holder<MediaWrapper, TickerAgent> mediaHolder)
       {
           if(plmList.isEmpty())
               return;
           deleteCompleted();
           casTickerAgent();

           // Each call advances at most once per playlist.
           for(int i = 0; i < plmList.size(); i++)
           {

               if(nextIndex >= plmList.size())
               {
                  // Wrapping past the end starts the next cycle.
                  nextIndex = 0;
                  currCycle++;
               }

               PlaylistManager plm = plmList.get(nextIndex);
               // Example: repeatEvery 2 lets the playlist play only in cycles 2, 4, 6 and so on.
               if(currCycle%plm.getRepeatEvery() != 0)
               {
                  nextIndex++;
                  continue;
               }

               plm.getNextMedia(mediaHolder);
               MediaWrapper media = mediaHolder.t1;

               int count = plm.getCount();
               // Example: with count 3, playedMedias 1 and 2 stay on this playlist, and 3 moves
               // on. All-at-once playlists stay until their cycle is complete.
               boolean currentIncomplete = plm.playAllAtOnce() ? !plm.cycleOneComplete() : plm.playedMedias%count != 0;

               /*Move to next index in case of no more media or played media count reaching count,
                * otherwise remain on same */
               if(!currentIncomplete || media == null)
                   nextIndex++;

               /*If media is null continue to next, (can be a case when media expires during run)*/
               if(media != null)
                   break;
           }
           // The shared ticker of all schedules replaces any ticker set by the chosen manager.
           mediaHolder.t2 = tAgent;
       }
    }
}
