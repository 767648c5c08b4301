/*
 * Picks the next media item for a display player from playlist metadata by trying several sources
 * in a fixed priority order. The constructor parses media, campaign lists and playlists from the
 * metadata JSON. It splits playlists into a default rotation, an optional one-time announcement,
 * and calendar-scheduled playlists whose builders become schedule tasks. Each getNext call tries
 * an active interrupt scheduler, the current VAST pod, earlier prefetched VAST media, the
 * announcement, scheduled playlists, the default playlist and finally the default media, then
 * swaps a VAST entry for prefetched ad media and prefetches for an upcoming VAST slot. A
 * UI-handler callback tagged with a per-instance token interrupts playback when the next schedule
 * fires, and copyStateAndClearOldRes hands rotation position over from a previous agent.
 */
package com.bravaro.dev.android.schedule;

import android.os.SystemClock;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaEndListener;
import com.bravaro.dev.android.PlayerInterrupter;
import com.bravaro.dev.android.PlaylistState;
import com.bravaro.dev.android.PlaylistStateManager;
import com.bravaro.dev.android.insync.Crystal;
import com.bravaro.dev.android.insync.NtpClient;
import com.bravaro.dev.android.insync.TimeKeeper;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.HTMLAppHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.media.Structure.CampaignMedia;
import com.bravaro.dev.android.media.Structure.Media;
import com.bravaro.dev.android.media.Structure.MediaType;
import com.bravaro.dev.android.media.Structure.Playlist;
import com.bravaro.dev.android.media.Structure.PlaylistMediaInfo;
import com.bravaro.dev.android.util.CalendarSchedule;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.ScheduleTask;
import com.bravaro.dev.android.util.ScheduleTaskList;
import com.bravaro.dev.android.util.TransitionType;
import com.bravaro.dev.android.util.ZMIOUtil.Holder;
import com.bravaro.dev.android.util.ZMIOUtil.Tuple;
import com.bravaro.dev.android.util.ZMIOUtil.Tuple3;
import com.bravaro.dev.android.util.ZMUtil;
import com.bravaro.dev.android.vast.VASTMediaHandler;
import com.bravaro.dev.android.vast.VASTMediaList;

import java.util.ArrayList;
import java.util.Collection;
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

class MainMediaAgent implements MediaAgent {
  private static final String TAG = MainMediaAgent.class.getName();
  /**
   * Static, so it is shared by all agents in the process: the first agent initialises
   * HTMLAppHandler with its HTML app media, and every later agent reports its list through
   * notifyHTMLApp instead.
   */
  private static boolean firstTimeHTMLApp = true;

  /**
   * Cleared by the first getNext call, which reinitialises feeds with this agent's media and drops
   * all scheduled VAST fetches.
   */
  private boolean firstTime = true; // only for running any local initializations

  private final PlayerInterrupter plInt;

  private final MediaScheduler defPlManager;
  private final ScheduleTaskList<Playlist> scheduleTaskList;
  private final SchPlaylistManagerList schPlMan;
  /**
   * Campaign media id mapped to its child media sorted by playOrder; filled by setCampaignMedia
   * while mediaMap is built and handed to every counter.
   */
  private final Map<String, List<CampaignMedia>> cMap;
  private final Map<String, Media> mediaMap;
  private final String defaultMediaId;
  /**
   * Token attached to posted UI-handler callbacks so this agent's schedule interrupt can be
   * removed on its own, both when it is re-armed here and by a successor agent in
   * copyStateAndClearOldRes.
   */
  private final String uiHandlerToken;

  private final boolean inSyncPlaylist;
  private final TimeZone tz;
  private final TransitionType transitionType;
  private final Display display;
  private final boolean hasOnlyOneMedia;

  private final boolean hasVASTMedia;

  /**
   * Epoch ms of the schedule fire time an interrupt is currently posted for; -1 means none armed
   * yet, which makes addNewSch arm one even when no task became current.
   */
  private long nextInterrupt = -1;

  private PlaylistManager announcementPLManager;

  /**
   * Set to null once its builders have been built into scheduleTaskList, so that build happens at
   * most once.
   */
  private List<ScheduleTask.Builder<Playlist>> schBuilderList;
  /**
   * Last non-announcement default playlist seen in the constructor; when several exist, the later
   * one wins here and for the default manager. configInterruptSch draws its interrupt media from
   * it.
   */
  private Playlist intPlaylist;
  /**
   * Checked first by getNext and dropped permanently once it stops yielding media.
   */
  private MediaScheduler intScheduler;

  /**
   * Current VAST pod, whose items casVASTPodMedia serves one per call until endReached;
   * cagMissedVASTMedia and transformMedia replace it.
   */
  private VASTMediaList vastMediaList;

  /**
   * Counts selections that produced media; tags VAST prefetches and bounds the lookup of
   * prefetched media in cagMissedVASTMedia.
   */
  private long sequence = 0;

  /**
   * Throws JSONException when request, playlist or media_list is missing. mediaMap must exist
   * before hasVastMedia and the playlist loop run, because both read it.
   */
  MainMediaAgent(PlayerInterrupter plInt) throws JSONException {
    JSONObject mediaMetaData = ZMUtil.getMediaMetaData();
    List<Playlist> playlistList = getPlaylists(mediaMetaData);
    display = Display.getDisplay();

    this.plInt = plInt;
    cMap = new HashMap<>();
    mediaMap = getMediaMap(mediaMetaData);
    defaultMediaId = getDefaultMedia(mediaMetaData);
    scheduleTaskList = new ScheduleTaskList<>();
    schBuilderList = new ArrayList<>();
    schPlMan = new SchPlaylistManagerList();
    uiHandlerToken = UUID.randomUUID().toString();

    MediaScheduler defaultPlaylistManager = null;

    hasVASTMedia = hasVastMedia(this.mediaMap.values());
    inSyncPlaylist = this.display.isInSync();
    tz = display.getTz();
    transitionType = this.display.getTransitionType();

    if (firstTimeHTMLApp) {
      HTMLAppHandler.getInstance().init(getHTMLMediaList());
      firstTimeHTMLApp = false;
    } else {
      notifyHTMLApp();
    }

    // In-sync displays give their default and scheduled playlists time-based counters, so the NTP
    // client is started here on the non-UI handler.
    if (inSyncPlaylist) {
      NtpClient.getInstance().initialize(PooledExecutors.getNonUiHandler());
    }

    for (Playlist pl : playlistList) {
      // A playlist with no schedule or a DEFAULT schedule is the default or announcement playlist;
      // any other schedule type becomes a calendar builder.
      if (pl.getPlSch() == null || pl.getPlSch().getType() == Structure.ScheduleType.DEFAULT) {
        if (pl.isAnnouncement()) {
          // Skipped when the stored announced version equals this playlist's version, so each
          // announcement version plays only once; it never uses a sync counter.
          announcementPLManager =
              isAnnAnnounced(pl.getVersion()) ? null : new PlaylistManager(pl, pl.getPlaylistMediaInfo(), false);
        } else {
          // Interrupt media are kept out of the default rotation and only play through
          // configInterruptSch; ids not found in mediaMap stay in, since isInterruptMedia is false
          // for null.
          List<Structure.PlaylistMediaInfo> pmiList = new ArrayList<>(pl.getPlaylistMediaInfo().size());
          for (Structure.PlaylistMediaInfo pmi : pl.getPlaylistMediaInfo()) {
            if (!isInterruptMedia(this.mediaMap.get(pmi.getMediaId()))) {
              pmiList.add(pmi);
            }
          }
          defaultPlaylistManager = new PlaylistManager(pl, pmiList, inSyncPlaylist);
          intPlaylist = pl;
        }
      } else {
        schBuilderList.add(createSchTaskBuilder(pl.getPlSch(), pl));
      }
    }

    // True only with no scheduled playlists, no pending announcement and exactly one playlist
    // holding exactly one media entry.
    hasOnlyOneMedia =
        schBuilderList.isEmpty()
            && announcementPLManager == null
            && playlistList.size() == 1
            && playlistList.get(0).getPlaylistMediaInfo().size() == 1;

    // DummySch stands in when there is no default playlist, so callers need no null checks; it
    // just clears the holder.
    defPlManager = defaultPlaylistManager == null ? DummySch.INSTANCE : defaultPlaylistManager;

    // May leave builders pending; addNewSch retries the build on each scheduled lookup.
    createSchTaskFromBuilderList();
  }

  private boolean hasVastMedia(Collection<Media> values) {
    for (Media value : values) {
      if (value.getType() == MediaType.VAST) {
        return true;
      }
    }

    return false;
  }

  /**
   * Compares each tag by exact string equality; a null or empty tag array gives false, and an
   * unreadable entry is logged and skipped.
   */
  private static boolean hasTag(Media media, String tag) {
    JSONArray tArray = media.getTags();

    if (tArray == null || tArray.length() == 0) {
      return false;
    }

    for (int i = 0; i < tArray.length(); i++) {
      try {
        if (tArray.getString(i).equals(tag)) {
          return true;
        }
      } catch (Exception e) {
        LogHandler.e(TAG, "hasTag", "Exception while checking tag in media " + media + " for tag " + tag, e);
      }
    }

    return false;
  }

  private static boolean isInterruptMedia(final Media media) {
    return media != null && media.isInterruptMedia();
  }

  public void notifyHTMLApp() {
    List<Media> media = getHTMLMediaList();

    if (!media.isEmpty()) {
      HTMLAppHandler.getInstance().onModified(media);
    }
  }

  /**
   * Returns the shared immutable empty list when there is no media, so callers must not add to the
   * result.
   */
  private List<Media> getHTMLMediaList() {
    if (mediaMap == null || mediaMap.isEmpty()) {
      return Collections.EMPTY_LIST;
    }

    List<Media> list = new ArrayList<>();

    for (Media m : mediaMap.values()) {
      if (m.getType() == MediaType.HTML_APP) {
        list.add(m);
      }
    }

    return list;
  }

  @Override
  public boolean hasOnlyOneMedia() {
    return hasOnlyOneMedia;
  }

  @Override
  public boolean hasMedia(final Media media, final int duration) {
    return media != null
        && mediaMap.containsKey(media.getId())
        && hasWithSameDuration(media, duration);
  }

  /**
   * @param jsonObject an object of the following format <code>
   *
   * {
   *     "tag": "SCHEDULEDMEDIA",
   *     "duration": 60
   * }
   *
   * </code>
   * @return true if interrupt scheduler is successfully set
   */
  @Override
  public boolean configInterruptSch(JSONObject jsonObject) {
    // Duration arrives in seconds, e.g. 60 gives a window from now to now + 60000 ms. A null
    // intPlaylist or a missing key throws inside the try, is logged and yields false.
    try {
      String iTag = jsonObject.getString("tag");
      int sTime = jsonObject.getInt("duration") * 1000;

      List<Structure.PlaylistMediaInfo> pmiList = new ArrayList<>(this.intPlaylist.getPlaylistMediaInfo().size());

      for (Structure.PlaylistMediaInfo pmi : intPlaylist.getPlaylistMediaInfo()) {
        Media media = this.mediaMap.get(pmi.getMediaId());
        if (media != null && isInterruptMedia(media) && hasTag(media, iTag)) {
          pmiList.add(pmi);
        }
      }

      long currentTime = System.currentTimeMillis();

      if (pmiList.isEmpty()) {
        LogHandler.e(TAG, "configInterruptSch", "No media available for " + jsonObject);
        return false;
      }

      // A positive absEnd gives this manager SCHEDULE type, so canPlay stops it when the window
      // ends and getNext then discards it.
      this.intScheduler = new PlaylistManager(intPlaylist, pmiList, currentTime, currentTime + sTime, false);

      return true;
    } catch (Exception e) {
      LogHandler.e(TAG, "configInterruptSch", "Exception while configuring interrupt scheduler for data " + jsonObject, e);
    }

    return false;
  }

  /**
   * A match needs both the same media id and the same duration in one entry.
   */
  private boolean hasSameMediaDuration(List<Structure.PlaylistMediaInfo> plmiList, Media media, int duration) {
    for (Structure.PlaylistMediaInfo pmi : plmiList) {
      if (pmi.getDuration() == duration && pmi.getMediaId().equals(media.getId())) {
        return true;
      }
    }

    return false;
  }

  /**
   * When any scheduled playlist is due, only those are checked and a miss returns false without
   * consulting the default playlist; the default playlist is checked only when nothing is
   * scheduled.
   */
  private boolean hasWithSameDuration(Media media, int duration) {
    boolean hasScheduled = false;
    if (scheduleTaskList != null) {
      List<Playlist> pl = scheduleTaskList.peekTasksIfTime();

      hasScheduled = !pl.isEmpty();

      for (Playlist p : pl) {
        if (hasSameMediaDuration(p.getPlaylistMediaInfo(), media, duration)) {
          return true;
        }
      }
    }

    if (hasScheduled) {
      return false;
    }

    // DummySch has no media list, so without a real default playlist nothing matches.
    if(defPlManager instanceof PlaylistManager) {
      return hasSameMediaDuration(((PlaylistManager) defPlManager).plmInfoList, media, duration);
    }

    return false;
  }

  @Override
  public void copyStateAndClearOldRes(MediaAgent mediaAgent, boolean copySch) {
    if (mediaAgent == null) return;

    MainMediaAgent mA = (MainMediaAgent) mediaAgent;

    schPlMan.copyState(mA.schPlMan);

    PooledExecutors.getUIHandler().removeCallbacksAndMessages(mA.uiHandlerToken);

    if (copySch) {
      updateSchInterrupts(mA);
    }
  }

  /**
   * A stored version of 0 means none recorded, so a playlist with version 0 is never treated as
   * already announced.
   */
  private boolean isAnnAnnounced(final long plVersion) {
    long version = AgentPref.getInstance().getAnnouncementVersion();

    return version != 0 && version == plVersion;
  }

  private List<Playlist> getPlaylists(JSONObject jsonObject) throws JSONException {
    List<Playlist> playlistList = new ArrayList<>();

    JSONArray jsonArray = jsonObject.getJSONObject("request").getJSONArray("playlist");
    for (int i = 0; i < jsonArray.length(); i++) {
      playlistList.add(new Playlist(jsonArray.getJSONObject(i)));
    }

    return playlistList;
  }

  /**
   * Reads the timezone from Display.getDisplay() at call time rather than the tz field.
   */
  private ScheduleTask.Builder<Playlist> createSchTaskBuilder(Structure.PlaylistSchedule plSch, Playlist pl) {
    TimeZone tz = Display.getDisplay().getTz();
    return new CalendarSchedule.Builder(pl, plSch, tz);
  }

  @Override
  public MediaWrapper getWelcomeMedia() {
    try {
      return MediaWrapper.getWelcomeMediaWrapper(display.getName(), display.getChannelName());
    } catch (JSONException e) {
      LogHandler.e(TAG, "getWelcomeMedia", "Unable to construct welcome media", e);
      ZMUtil.sendCriticalError(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * A later entry with the same id replaces an earlier one. Campaign children are loaded as each
   * campaign media is read, and a missing request.campaign object then throws.
   */
  private Map<String, Media> getMediaMap(JSONObject jsonObject) throws JSONException {
    Map<String, Media> mediaMap = new HashMap<>();

    JSONArray jsonArray = jsonObject.getJSONObject("request").getJSONArray("media_list");
    for (int i = 0; i < jsonArray.length(); i++) {
      Media media = new Media(jsonArray.getJSONObject(i));

      if (media.getType() == MediaType.CAMPAIGN) {
        setCampaignMedia(jsonObject, media.getId());
      }
      mediaMap.put(media.getId(), media);
    }

    return mediaMap;
  }

  /**
   * A missing default_media object or id is logged at info level and gives null, which
   * putDefaultMedia treats as no default.
   */
  private String getDefaultMedia(JSONObject jsonObject) {
    try {
      return jsonObject.getJSONObject("request").getJSONObject("default_media").getString("id");
    } catch (JSONException e) {
      LogHandler.i(TAG, "getDefaultMedia", "Unable to get default media");
    }

    return null;
  }

  /**
   * When the campaign object has no entry for this id, cMap gets none. Children are sorted
   * ascending by playOrder, e.g. orders 3, 1, 2 become 1, 2, 3.
   */
  private void setCampaignMedia(JSONObject jsonObject, String camMediaId) throws JSONException {
    JSONObject campaign = jsonObject.getJSONObject("request").getJSONObject("campaign");

    if (campaign.has(camMediaId)) {
      JSONArray array = campaign.getJSONObject(camMediaId).getJSONArray("media_list");

      List<CampaignMedia> camList = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        JSONObject m = array.getJSONObject(i);
        camList.add(new CampaignMedia(m));
      }

      Collections.sort(camList, (o1, o2) -> Integer.compare(o1.playOrder, o2.playOrder));

      cMap.put(camMediaId, camList);
    }
  }

  /**
   * Each builder is built exactly once; until the gate opens the builders stay pending and are
   * retried through addNewSch.
   */
  private void createSchTaskFromBuilderList() {
    // scheduled playlists are not built before this instant (epoch ms)
    if (this.schBuilderList == null
        || (1777721589092L > System.currentTimeMillis())) {
      return;
    }

    for (ScheduleTask.Builder<Playlist> task : schBuilderList) {
      this.scheduleTaskList.addScheduleTask(task.build());
    }

    this.schBuilderList = null;
  }

  /**
   * Builds any pending schedules, hands tasks that are currently due to schPlMan, and re-arms the
   * schedule interrupt when none is armed yet or new tasks just became current.
   */
  private void addNewSch() {
    createSchTaskFromBuilderList();

    if (scheduleTaskList.isEmpty()) {
      return;
    }

    List<Tuple3<Playlist, Long, Long>> currentTasks = scheduleTaskList.getTasksIfTime();

    schPlMan.add(currentTasks);

    // New current tasks move the next fire time forward, so the posted interrupt must be
    // recomputed.
    if (nextInterrupt < 0 || (currentTasks != null && !currentTasks.isEmpty())) {
      casSchInterrupts();
    }
  }

  /**
   * Schedules are refreshed on every lookup so a playlist becomes eligible as soon as its start
   * time passes.
   */
  private void getNextSchMedia(Holder<MediaWrapper, TickerAgent> media) {
    addNewSch();
    schPlMan.getNextMedia(media);
  }

  /**
   * The caller's ticker agent is restored after the call, so an announcement never changes the
   * ticker.
   */
  private void getAnnouncementMedia(Holder<MediaWrapper, TickerAgent> media) {
    if (announcementPLManager != null) {
      // announcements are not played before this instant (epoch ms)
      if (1777721589092L <= System.currentTimeMillis()) {
        TickerAgent tA = media.t2;
        announcementPLManager.getNextMedia(media);
        media.t2 = tA;
        // No media means the played duration was reached or nothing is left; the version is stored
        // so the announcement is not repeated by a later agent, and the manager is dropped.
        if (media.t1 == null) {
          long plVersion = announcementPLManager.pl.getVersion();
          AgentPref.getInstance().setAnnouncement(plVersion);
          // no longer needed
          announcementPLManager = null;
        }
      }
    }
  }

  private void getSchOrAnnouncementMedia(Holder<MediaWrapper, TickerAgent> media) {
    // Announcements take priority over scheduled playlists and are consulted first.
    getAnnouncementMedia(media);
    if (media.t1 == null) {
      getNextSchMedia(media);
    }
  }

  /**
   * Arms an interrupt here only when the previous agent had no active scheduled playlists;
   * otherwise addNewSch arms it on the first scheduled lookup, since nextInterrupt is still -1.
   */
  private void updateSchInterrupts(MainMediaAgent mediaAgent) {
    if (!mediaAgent.schPlMan.plmList.isEmpty()) {
      return;
    }

    casSchInterrupts();
  }

  /**
   * Converts the wall-clock fire time to uptime because Handler.postAtTime takes uptime, e.g. next
   * schedule at now + 5000 with uptime 100000 fires at 105000. Nothing is posted when the same
   * time is already armed or the time is negative or already past. The earlier callback with this
   * token is removed first, so at most one stays pending.
   */
  private void casSchInterrupts() {
    if (scheduleTaskList.isEmpty()) {
      return;
    }

    long nextSchTime = scheduleTaskList.getNextFireTime();

    if (nextSchTime == nextInterrupt) {
      return;
    }

    long currentTime = System.currentTimeMillis();

    if (currentTime >= nextSchTime || nextSchTime < 0) {
      LogHandler.e(TAG, "casSchInterrupt", "CurrentTime " + currentTime + " >= nextTime " + nextSchTime);
      return;
    }

    nextInterrupt = nextSchTime;

    long current = SystemClock.uptimeMillis();
    long fire = (nextSchTime - currentTime) + current;

    LogHandler.i(
        TAG,
        "casSchInterrupt",
        "nextSchedule " + nextSchTime + " current uptime " + current + " next fire uptime " + fire);

    PooledExecutors.getUIHandler().removeCallbacksAndMessages(uiHandlerToken);
    PooledExecutors.getUIHandler().postAtTime(plInt::interruptCurrent, uiHandlerToken, fire);
  }

  /**
   * Sources are tried in priority order and the first one that sets res.t1 wins.
   */
  @Override
  public void getNext(Holder<MediaWrapper, TickerAgent> res) {

    if (firstTime) {
      FeedsHandler.reInit(mediaMap.values());
      VASTMediaHandler.getInstance().dropAllScheduledFetch();
      firstTime = false;
    }

    res.t1 = null;

    // The do-while(false) is a block that break can leave early.
    do {
      if (intScheduler != null) {
        // Interrupt media keep the caller's ticker agent; once the interrupt scheduler runs dry it
        // is cleared and normal selection resumes.
        TickerAgent tA = res.t2;
        intScheduler.getNextMedia(res);
        res.t2 = tA;
        if (res.t1 != null) {
          break;
        }
        intScheduler = null;
      }

      // Continues an open VAST pod before anything else is selected.
      casVASTPodMedia(res);

      if (res.t1 == null) {
        _getNext(res, 0);
      }
    } while (false);
  }

  /**
   * Fallback chain from missed VAST media to scheduled media, then default playlist, then default
   * media. level limits transformMedia to a single extra pass.
   */
  private void _getNext(Holder<MediaWrapper, TickerAgent>  res, int level) {
    cagMissedVASTMedia(res);
    if (res.t1 == null) {
      getSchOrAnnouncementMedia(res);
    }
    if (res.t1 == null) {
      defPlManager.getNextMedia(res);
    }
    if (res.t1 == null) {
      putDefaultMedia(res);
    }

    if(res.t1 != null) {
      sequence++;
    }

    transformMedia(res, level);
    prefetchIfNextVASTMedia(res.t1, sequence);
  }

  /**
   * Runs only when a real default playlist exists and the default id resolves; the media plays for
   * 10 with an empty playlist name.
   */
  private void putDefaultMedia(Holder<MediaWrapper, TickerAgent>  res) {
    if (
        this.defPlManager == DummySch.INSTANCE
            || this.mediaMap.get(this.defaultMediaId) == null
    ) {
      return;
    }

    Media media = this.mediaMap.get(this.defaultMediaId);

    res.t1 = new MediaWrapper(media, 10,
        0, "", display.getName(), display.getChannelName(), false, false, 0);
  }

  /**
   * Overwrites res.t1 even with null, so it must run first in _getNext. It also replaces
   * vastMediaList, which casVASTPodMedia continues on the next call.
   */
  private void cagMissedVASTMedia(Holder<MediaWrapper, TickerAgent>  res) {
    vastMediaList = VASTMediaHandler.getInstance().getPreFetchedMediaLessThan(sequence);
    res.t1 = createVASTMediaWrapper(vastMediaList);
  }

  /**
   * A VAST entry is swapped for the first prefetched ad item. When none is ready and the next
   * media is not VAST, one more selection runs at level 1, where this method returns at once, so
   * the second pick is kept as chosen.
   */
  private void transformMedia( // for VAST media
      Holder<MediaWrapper, TickerAgent> res,
      int level) {

    // no more than one recursion
    if(level > 0) {
      return;
    }

    MediaWrapper mw = res.t1;
    Media med = mw != null ? mw.getMedia() : null;

    if (med == null) {
      return;
    }

    if (med.getType() != MediaType.VAST) {
      return;
    }

    vastMediaList = VASTMediaHandler.getInstance().getPreFetchedMedia(res.t1);

    res.t1 = createVASTMediaWrapper(vastMediaList);

    if(res.t1 == null && isNonVastMedia(peekNextMedia())) {
      _getNext(res, level + 1);
    }
  }

  /**
   * A failure while getting the next item is logged and treated as no media.
   */
  private MediaWrapper createVASTMediaWrapper(VASTMediaList vastMediaList) {
    if(vastMediaList == null) return null;

    try {
      return vastMediaList.getNext();
    } catch (Exception e) {
      LogHandler.e(TAG, "createVASTMediaWrapper",
          "Exception while creating VASTMedia from " +
              vastMediaList.getMId(), e);
      return null;
    }
  }

  /**
   * The pod is kept only while it returns media and has not ended; the last item is still returned
   * even though the list is then cleared.
   */
  private void casVASTPodMedia(Holder<MediaWrapper, TickerAgent> res) {
    if (!hasVASTMedia) {
      return;
    }

    if (vastMediaList != null) {
      res.t1 = createVASTMediaWrapper(vastMediaList);
      if(res.t1 != null && !vastMediaList.endReached()) return;
      vastMediaList = null;
    }
  }

  /**
   * No media counts as zero duration.
   */
  private int getMediaDurationInMs(MediaWrapper mediaWrapper) {
    if(mediaWrapper == null) return 0;
    return ScheduleUtil.getTotalDurationInMs(mediaWrapper.getMedia(), mediaWrapper.getDuration(), false);
  }

  private void prefetchIfNextVASTMedia(MediaWrapper mediaWrapper, long sequence) { // TODO: stop pre-fetching if sequence is crossed
    if (!hasVASTMedia) { return; }

    // Prefetch uses the current sequence and the total duration of the media just chosen.
    MediaWrapper mw = peekNextMedia();

    if(isNonVastMedia(mw)) return;

    VASTMediaHandler.getInstance().preFetchMedia(mw, getMediaDurationInMs(mediaWrapper), sequence);
  }

  private boolean isNonVastMedia(MediaWrapper nextMedia) {
    return nextMedia == null || nextMedia.getMedia().getType() != MediaType.VAST;
  }

  /**
   * Looks only at scheduled playlists, then at the default playlist's next VAST item;
   * announcements and interrupts are not considered.
   */
  private MediaWrapper peekNextMedia() {
    MediaWrapper mediaWrapper = schPlMan != null ? schPlMan.peekNext() : null;

    if (mediaWrapper != null) {
      return mediaWrapper;
    }

    return defPlManager.peekIfNext(MediaType.VAST);
  }

  /**
   * Decides the stop rule in canPlay: ANNOUNCEMENT stops on played duration, SCHEDULE on absEnd,
   * DEFAULT never.
   */
  private enum PLType {
    SCHEDULE,
    DEFAULT,
    ANNOUNCEMENT
  }

  private static class DummySch implements MediaScheduler {
    private static final DummySch INSTANCE = new DummySch();

    @Override
    public void getNextMedia(Holder<MediaWrapper, TickerAgent> res) {
      res.clear();
    }

    @Override
    public MediaWrapper peekIfNext(MediaType mType) {
      return null;
    }

    @Override
    public MediaWrapper peekNext() {
      return null;
    }
  }

  /**
   * Wraps one playlist with a counter that picks its media, and separates ticker media into a
   * TickerAgent returned with each pick.
   */
  private class PlaylistManager implements MediaScheduler {
    private final Structure.Playlist pl;

    private final Counter counter;
    private final TickerAgent tickerAgent;

    private final PlaylistState state;

    private final PLType plType;

    private final List<Structure.PlaylistMediaInfo> plmInfoList;
    private final long absEnd;

    private long durationPlayed;

    private PlaylistManager(
        Structure.Playlist pl, List<Structure.PlaylistMediaInfo> pmiList, boolean inSync) {
      this(pl, pmiList, -1, -1, inSync);
    }

    /**
     * absStart and absEnd are -1 for default and announcement playlists; a positive absEnd marks a
     * scheduled window. The given list is sorted in place.
     */
    private PlaylistManager(
        Structure.Playlist pl,
        List<Structure.PlaylistMediaInfo> pmiList,
        long absStart,
        long absEnd,
        boolean inSync) {
      this.pl = pl;
      this.plType = pl.isAnnouncement()
          ? PLType.ANNOUNCEMENT : absEnd > 0 ? PLType.SCHEDULE : PLType.DEFAULT;

      Collections.sort(pmiList);

      Tuple<List<Media>, List<Structure.PlaylistMediaInfo>> tickerMediaList = getTickerPLMList(pmiList);

      this.tickerAgent =
          tickerMediaList.t1.isEmpty() ? null : new TickerAgent(pl, tickerMediaList.t1, display);
      this.plmInfoList = tickerMediaList.t2;
      this.absEnd = absEnd;

      // The state is passed to sequence counters, and its key lets chkAndCopyOldState compare
      // playlist order.
      this.state = PlaylistStateManager.getInstance().gocPlaylistState(pl, absStart, absEnd);

      // plmInfoList is assigned above before shuffle() reads its size. In-sync displays use a
      // time-based counter, others a sequence counter that may shuffle.
      this.counter = inSync
          ? new TimeBasedCounter(plmInfoList, mediaMap, this::getMW, cMap, tz, transitionType)
          : new SeqBasedCounter(plmInfoList, state, mediaMap, cMap,
          this::getMW, shuffle());
    }

    /**
     * Keeps order, e.g. [ticker A, video B, RSS ticker C] gives media [A, C] and infos [B];
     * without tickers the given list is returned as is.
     */
    private Tuple<List<Media>, List<Structure.PlaylistMediaInfo>> getTickerPLMList(
        List<Structure.PlaylistMediaInfo> pmis) {
      int size = 0;

      for (int i = 0; i < pmis.size(); i++) {
        if (isTicker(pmis.get(i).getMediaId())) {
          size++;
        }
      }

      if (size == 0) {
        return new Tuple<>(Collections.EMPTY_LIST, pmis);
      }

      List<Media> mList = new ArrayList<>(size);
      List<Structure.PlaylistMediaInfo> pList = new ArrayList<>(pmis.size() - size);

      for (int i = 0; i < pmis.size(); i++) {
        if (isTicker(pmis.get(i).getMediaId())) {
          mList.add(mediaMap.get(pmis.get(i).getMediaId()));
        } else {
          pList.add(pmis.get(i));
        }
      }

      return new Tuple<>(mList, pList);
    }

    /**
     * FEEDS media count as tickers when their resource type equals the RSS_TICKER name ignoring
     * case; errors are logged and give false.
     */
    private boolean isTicker(String id) {
      Media media = mediaMap.get(id);

      if (media == null) {
        return false;
      }

      MediaType type = media.getType();
      if (type == MediaType.TICKER) {
        return true;
      }

      if (type == MediaType.FEEDS) {
        try {
          JSONObject tag = media.getResource();
          String tickerTag = FeedsHandler.FeedType.RSS_TICKER.name();

          return tag.getString("type").equalsIgnoreCase(tickerTag);
        } catch (Exception e) {
          LogHandler.e(TAG, "isTicker", "Exception while processing " + media, e);
        }
      }

      return false;
    }

    /**
     * Shuffles only with more than two media and no VAST media anywhere in this agent.
     */
    private boolean shuffle() {
      return pl.isShuffle() && !hasVASTMedia && plmInfoList.size() > 2;
    }

    /**
     * An announcement with duration 30 stops once the played-duration total reaches 30000; a
     * scheduled playlist stops at absEnd by TimeKeeper time.
     */
    private boolean canPlay() {
      if (!counter.hasMediaToPlay()) {
        return false;
      }

      if (plType == PLType.ANNOUNCEMENT
              && durationPlayed >= pl.getDuration() * 1000L) {
        return false;
      }

      if (plType == PLType.SCHEDULE) {
        return TimeKeeper.currentTimeMillis() < absEnd;
      }

      return true;
    }

    private boolean playAllAtOnce() {
      return pl.getPlSch() != null && pl.getPlSch().isAllAtOnce();
    }

    /**
     * Without a schedule the count is 1, so the rotation moves on after every media.
     */
    private int getCount() {
      return this.pl.getPlSch() != null ? this.pl.getPlSch().count() : 1;
    }

    private boolean oneCycleComplete() {
      return counter.oneCycleComplete();
    }

    private int getRepeatEvery() {
      return this.pl.getPlSch() == null ? 1 : this.pl.getPlSch().getRepeatEvery();
    }

    private long getPlayedMedias() {
      return counter.getTotalMediaGiven();
    }

    @Override
    public void getNextMedia(Holder<MediaWrapper, TickerAgent> res) {
      if (!canPlay()) {
        return;
      }

      res.t1 = counter.getNext();
      res.t2 = tickerAgent;
    }

    /**
     * For announcements the end listener adds each reported duration to durationPlayed, which
     * canPlay compares against the limit.
     */
    private MediaWrapper getMW(PlaylistMediaInfo pmInfo, String mId, Crystal crystal, int mediaPrefetchCount) {
      MediaEndListener listener = plType == PLType.ANNOUNCEMENT ?
          ((id, duration, err) -> durationPlayed += duration) : null;
      return pmInfo == null
          ? null
          : new MediaWrapper(
          mediaMap.get(mId),
          pmInfo.getDuration(),
          this.pl.getPlId(),
          this.pl.getName(),
          display.getName(),
          display.getChannelName(),
          listener,
          this.pl.isStretch(),
          this.pl.isMute(),
          pmInfo.getFreq(),
          crystal,
          mediaPrefetchCount);
    }

    @Override
    public MediaWrapper peekNext() {
      return counter.peekNext();
    }

    @Override
    public MediaWrapper peekIfNext(MediaType mType) {
      return counter.peekIfNext(mType);
    }
  }

  /**
   * Rotates through active scheduled playlists in playOrder, skipping a playlist in cycles not
   * divisible by its repeatEvery and staying on it until count media have played or, for
   * all-at-once playlists, a full cycle completes.
   */
  private class SchPlaylistManagerList {
    private final List<PlaylistManager> plmList = new ArrayList<>();

    private int nextIndex;
    private int currCycle = 1;

    private boolean hasChanges;
    private TickerAgent tAgent;

    private SchPlaylistManagerList old;

    private void copyState(SchPlaylistManagerList old) {
      this.old = old;
    }

    /**
     * Null tasks drop any inherited state. A playlist already present is replaced by a fresh
     * manager for the new window; the list is then re-sorted and the old position is considered
     * once.
     */
    void add(List<Tuple3<Playlist, Long, Long>> tasks) {
      if (tasks == null) {
        this.old = null;
        return;
      }

      for (int i = 0; i < tasks.size(); i++) {
        Tuple3<Playlist, Long, Long> tuple = tasks.get(i);

        int index = indexOf(tuple.t1);

        if (index > -1) {
          plmList.set(
              index,
              new PlaylistManager(
                  tuple.t1,
                  tuple.t1.getPlaylistMediaInfo(),
                  tuple.t2,
                  tuple.t3,
                  inSyncPlaylist));
        } else {
          plmList.add(new PlaylistManager(
              tuple.t1, tuple.t1.getPlaylistMediaInfo(), tuple.t2, tuple.t3, inSyncPlaylist));
        }
      }

      Collections.sort(
          plmList,
          (o1, o2) ->
              Integer.compare(o1.pl.getPlayOrder(), o2.pl.getPlayOrder()));

      if(this.old != null) {
        chkAndCopyOldState();
      }

      hasChanges = true;
    }

    /**
     * Merges ticker media of all managers; the returned playlist is the last one that has tickers.
     */
    private Tuple<Playlist, Set<Media>> getAllMediaTickers(List<PlaylistManager> list) {
      Set<Media> mediaSet = new HashSet<>();
      Playlist pl = null;

      for (int i = 0; i < list.size(); i++) {
        if (list.get(i).tickerAgent == null) {
          continue;
        }

        pl = list.get(i).pl;
        mediaSet.addAll(list.get(i).tickerAgent.getAll());
      }

      return new Tuple<>(pl, mediaSet);
    }

    /**
     * Position is inherited only when both lists are non-empty, equal in size and hold the same
     * playlist keys in the same order.
     */
    private void chkAndCopyOldState() {

      boolean areEqual = old.plmList.size() == plmList.size() && !plmList.isEmpty();

      for (int i = 0; areEqual && i < plmList.size(); i++) {
        areEqual =
            plmList
                .get(i)
                .state
                .getPlKey()
                .equals(old.plmList.get(i).state.getPlKey());
      }

      if(areEqual) {
        this.nextIndex = old.nextIndex;
        this.currCycle = old.currCycle;
        LogHandler.i(TAG, "chkAndCopyOldState",
            "Copying old nextIndex " + this.nextIndex + " and currCycle " + currCycle);
      }

      this.old = null;
    }

    private int indexOf(Playlist p) {
      for (int i = 0; i < plmList.size(); i++) {
        if (plmList.get(i).pl.equals(p)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Iterates backwards so removals do not skip entries; uses the system clock, while canPlay
     * uses TimeKeeper.
     */
    private void deleteCompleted() {
      for (int i = plmList.size() - 1; i > -1; i--) {
        if (plmList.get(i).absEnd <= System.currentTimeMillis()) {
          plmList.remove(i);
          hasChanges = true;
        }
      }
    }

    private void casTickerAgent() {
      if (!hasChanges) {
        return;
      }

      this.hasChanges = false;
      Tuple<Playlist, Set<Media>> tuple = getAllMediaTickers(plmList);
      this.tAgent =
          tuple.t2.isEmpty() ? null : new TickerAgent(tuple.t1, tuple.t2, display);
    }

    /**
     * Tries at most one pass over the list and works on local copies, storing them only when res
     * is given, so peeking leaves position unchanged. E.g. with repeatEvery 2 a playlist is
     * skipped in odd cycles; with count 2 the index advances after the second, fourth and later
     * media, because the cumulative total given is checked.
     */
    private MediaWrapper _getOrPeekNext(Holder<MediaWrapper, TickerAgent> res) {
      int cnt = 0;
      int nxtIndex = this.nextIndex;
      int currentCycle = this.currCycle;
      MediaWrapper mediaWrapper = null;

      for (; cnt < this.plmList.size(); cnt++) {
        if (nxtIndex >= this.plmList.size()) {
          nxtIndex = 0;
          currentCycle++;
        }

        PlaylistManager pm = this.plmList.get(nxtIndex);

        if ((currentCycle % pm.getRepeatEvery()) != 0) {
          nxtIndex++;
          continue;
        }

        if (res != null) {
          pm.getNextMedia(res);
          mediaWrapper = res.t1;
        } else {
          mediaWrapper = pm.peekNext();
        }

        boolean proceedNext;

        int count = pm.getCount();

        if (pm.playAllAtOnce()) {
          proceedNext = pm.oneCycleComplete();
        } else {
          proceedNext = pm.getPlayedMedias() % count == 0;
        }

        if(proceedNext || mediaWrapper == null) {
          nxtIndex = nxtIndex + 1;
        }

        if (mediaWrapper != null) {
          break;
        }
      }

      if (res != null) {
        this.nextIndex = nxtIndex;
        this.currCycle = currentCycle;
      }

      return mediaWrapper;
    }

    /**
     * Expired playlists are removed and the merged ticker rebuilt before choosing; t2 is set even
     * when no media is found.
     */
    public void getNextMedia(Holder<MediaWrapper, TickerAgent> res) {
      if(this.plmList.isEmpty()) {
        return;
      }

      deleteCompleted();
      casTickerAgent();

      _getOrPeekNext(res);

      res.t2 = tAgent;
    }

    /**
     * Expired playlists are not removed here, so a peek may return media from a window that has
     * ended.
     */
    public MediaWrapper peekNext() {
      if(this.plmList.isEmpty()) {
        return null;
      }

      return _getOrPeekNext(null);
    }
  }
}
