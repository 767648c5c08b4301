/*
 * Holds one handler per feed type in a static map and keeps, for each feed id, weakly referenced
 * listeners that are told when new feed data arrives. reInit schedules a pooled task that marks
 * every handler not ready and builds FeedInfo entries from the FEEDS media. It calls a handler's
 * init only when its set of feed ids differs from the stored list, then marks it ready. getFeeds
 * refuses to serve a type until its handler is ready. Subclasses build FeedData through
 * createFeedData, which turns relative image paths into file Uris, and access to the listener map
 * is synchronized on that map.
 */
package com.bravaro.dev.android.media;

import android.net.Uri;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.util.PooledExecutors;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedsHandler
{
	private static final String TAG = FeedsHandler.class.getName();
	/**
	 * Maps a feed id to its listener wrappers; the map and its lists are only touched while
	 * holding a lock on this map.
	 */
	private static final Map<Long, List<EventListenerWR>> FEEDS_LISTENER = new HashMap<>();
	/**
	 * Feed list from the last completed reInit, used as the baseline for change detection; a null
	 * list is read as an empty set.
	 */
	private static List<FeedInfo> feedInfoList = null;
	/**
	 * True from the moment a reInit task is scheduled until _reInit finishes.
	 */
	private static final AtomicBoolean initSch = new AtomicBoolean(false);
	/**
	 * Every FeedType constant has an entry here, and each handler is shared by all feeds of its
	 * type.
	 */
	private static final Map<FeedType, FeedsHandler> FEEDS_MAP = new HashMap<FeedType, FeedsHandler>(4)
	{{
		put(FeedType.FACEBOOK, new FBHandler());
		put(FeedType.TWITTER, new TwitterHandler());
		put(FeedType.INSTAGRAM, new InstagramHandler());
		put(FeedType.RSS, new RSSHandler());
		put(FeedType.RSS_TICKER, new RSSTickerHandler());
	}};

	protected final String basePath;
	protected final String imgBasePath;
	private final String imgRelBase;
	protected final String feedPath;
	protected final FeedType feedType;
	/**
	 * Volatile because the reInit task thread writes it and getFeeds reads it on caller threads.
	 */
	private volatile boolean initCalled = false;

	FeedsHandler(FeedType type, String basePath)
	{
		this.feedType = type;
		this.basePath = basePath;
		// For example, a basePath ending in "rw_feeds/twitter" gives "rw_feeds/twitter/handle_img"
		// under the same root.
		imgBasePath = FilenameUtils.concat(basePath, "handle_img");
		// Uses the name of the type's folder, e.g. "/rw_feeds/twitter/handle_img".
		imgRelBase = "/rw_feeds/"+FilenameUtils.getName(basePath)+"/handle_img";
		feedPath = FilenameUtils.concat(basePath, "feeds.js");
	}

	static void setFeedInfoList(List<FeedInfo> feedInfoList)
	{
		FeedsHandler.feedInfoList = feedInfoList;
	}

	/**
	 * A null value passes through as null, and text that is not a number makes parseFloat throw
	 * NumberFormatException.
	 */
	private static Float getFloat(String data)
	{
		if(data == null)
			return null;
		else
			return Float.parseFloat(data);
	}

	/**
	 * FilenameUtils.concat returns its second argument when that argument is rooted, so a relative
	 * path such as "/rw_feeds/rss/handle_img/h1/a.jpg" comes back from getAbsFromRelativeImgPath
	 * unchanged.
	 */
	private Uri getFilePathForRelImagePath(String relImagePath)
	{
		if(relImagePath == null || relImagePath.isEmpty())
		{
			return null;
		}
		String baseImagePath = getAbsFromRelativeImgPath(relImagePath);
		File rwFeedsPath = new File(StoragePaths.rwFeedsPath());
		// The leading separator is stripped so the path is joined under the parent of the rw_feeds
		// directory, e.g. "/rw_feeds/rss/handle_img/h1/a.jpg" becomes
		// "<parent>/rw_feeds/rss/handle_img/h1/a.jpg".
		return Uri.parse(FilenameUtils.concat(rwFeedsPath.getParent(), baseImagePath.substring(1)));
	}

	/**
	 * Absent string keys become null through optString, and a missing time becomes 0.
	 */
	Feeds.FeedData createFeedData(JSONObject data)
	{
		return new Feeds.FeedData(
			data.optString("user_name", null),
			getFilePathForRelImagePath(data.optString("user_pic", null)),
			data.optString("message", null),
			getFilePathForRelImagePath(data.optString("img", null)),
			getFloat(data.optString("rating", null)),
			data.optString("title", null),
			data.optLong("time", 0L)
		);
	}

	/**
	 * Throws while the handler's initCalled flag is false: before the first reInit finishes, while
	 * a reInit is running, or after that handler's init failed.
	 */
	public static Feeds getFeeds(Structure.Media media) throws JSONException, IOException
	{
		FeedInfo feedInfo = new FeedInfo(media);
		final FeedsHandler feedsHandler = FEEDS_MAP.get(feedInfo.type);
		if(!feedsHandler.initCalled)
			throw new ExceptionSuit.ZMRuntimeException("Not yet ready");
		return feedsHandler.createFeeds(feedInfo);
	}

	protected abstract Feeds createFeeds(final FeedInfo feedInfo) throws JSONException, IOException;

	/**
	 * Keeps only this handler's type; entries with the same feedId collapse into one, because
	 * FeedInfo equality compares only feedId.
	 */
	private Set<FeedInfo> getFeedInfos(final List<FeedInfo> feedInfoList)
	{
		if(feedInfoList == null)
			return Collections.emptySet();
		Set<FeedInfo> result = new HashSet<>();
		for(FeedInfo feedInfo : feedInfoList)
		{
			if(feedInfo.type != feedType)
				continue;
			result.add(feedInfo);
		}
		return result;
	}

	protected String getImgPath(String handleId)
	{
		return getImgPath(handleId, null);
	}

	/**
	 * For example, handleId "h1" with fileName "a.jpg" gives imgBasePath/h1/a.jpg, and a null
	 * fileName gives the handle's folder.
	 */
	protected String getImgPath(String handleId, String fileName)
	{
		String result = FilenameUtils.concat(imgBasePath, handleId);
		if(fileName != null)
			result = FilenameUtils.concat(result, fileName);
		return result;
	}

	/**
	 * Gives a path such as "/rw_feeds/twitter/handle_img/h1/a.jpg", which
	 * getFilePathForRelImagePath later resolves to a file.
	 */
	protected String getRelativeImgPath(String handleId, String fileName)
	{
		return FilenameUtils.concat(FilenameUtils.concat(imgRelBase, handleId), fileName);
	}

	protected String getAbsFromRelativeImgPath(String relImagePath)
	{
		return FilenameUtils.concat(basePath, relImagePath);
	}

	/**
	 * Only one reInit task is pending at a time. A call that finds one already pending schedules
	 * itself again after 20 seconds with its own media list, so its list is not lost.
	 */
	public static void reInit(final Collection<Structure.Media> mediaList)
	{
		if(initSch.compareAndSet(false, true))
			PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("FeedsReInit", 0,
				TimeUnit.SECONDS, () -> _reInit(mediaList)));
		else
		{
			LogHandler.i(TAG, "reInit", "Schedule running, will retry after 20 sec");
			PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("FeedsReInitRetry", 20,
				TimeUnit.SECONDS, () -> reInit(mediaList)));
		}
	}

	private static void _reInit(final Collection<Structure.Media> mediaList)
	{
		Collection<FeedsHandler> instances = FEEDS_MAP.values();
		for(FeedsHandler feedsHandler : instances)
			feedsHandler.initCalled = false;
		List<FeedInfo> feedInfoList = getAllFeedsInfo(mediaList);
		for(FeedsHandler feedsHandler : instances)
		{
			try
			{
				Set<FeedInfo> newFeedsInfo = feedsHandler.getFeedInfos(feedInfoList);
				// Compares old and new ids for this type. For example, old {1,2} and new {2,3}
				// have the same size, but 1 is missing, so init runs; a feed that changes only its
				// handle name keeps its id and does not trigger init.
				boolean callInit = feedsHandler.hasChanges(feedsHandler.getFeedInfos(FeedsHandler.feedInfoList),
					newFeedsInfo);
				if(callInit)
					feedsHandler.init(newFeedsInfo);
				// Reached only if init did not throw, so a handler that failed stays not ready
				// until a later reInit succeeds.
				feedsHandler.initCalled = true;
			}
			catch(Exception ex)
			{
				LogHandler.e(TAG, "reInit", "Exception while trying to init "+feedsHandler, ex);
			}
		}
		// The baseline is replaced even if some handlers failed to init.
		FeedsHandler.feedInfoList = feedInfoList;
		initSch.set(false);
	}

	private boolean hasChanges(final Set<FeedInfo> one, final Set<FeedInfo> two)
	{
		if(one.size() != two.size())
			return true;
		for(FeedInfo feedInfo : one)
		{
			if(!two.contains(feedInfo))
				return true;
		}
		return false;
	}

	/**
	 * Media of other types are skipped; if parsing any entry throws, the loop stops and the
	 * entries parsed so far are returned.
	 */
	private static List<FeedInfo> getAllFeedsInfo(final Collection<Structure.Media> mediaList)
	{
		List<FeedInfo> feedInfoList = new ArrayList<>();
		try
		{
			for(Structure.Media media : mediaList)
			{
				if(media.getType() != Structure.MediaType.FEEDS)
					continue;
				feedInfoList.add(new FeedInfo(media));
			}
		}
		catch(Exception ex)
		{
			LogHandler.e(TAG, "getAllFeedsInfo", "Exception while trying to get Feeds", ex);
		}
		return feedInfoList;
	}

	abstract void init(final Set<FeedInfo> newFeedsInfo)
		throws IOException, JSONException;

	protected abstract String getFeedNamePrefix(final FeedInfo feedInfo);

	protected final void notifyNewFeedData(long feedId, Feeds.FeedData feedData)
	{
		final List<EventListenerWR> wrListeners;
		final List<EventListenerWR> snapshot;
		synchronized (FEEDS_LISTENER)
		{
			wrListeners = FEEDS_LISTENER.get(feedId);
			if(wrListeners == null)
				return;
			// The copy lets callbacks run without holding the lock, so a listener can call
			// register or deRegister from onNewFeed.
			snapshot = new ArrayList<>(wrListeners);
		}
		Iterator<EventListenerWR> iterator = snapshot.iterator();
		boolean nullDetected = false;
		while(iterator.hasNext())
		{
			EventListener masterListener = iterator.next().get();
			if(masterListener == null)
			{
				nullDetected = true;
				iterator.remove();
			}
			else
				masterListener.onNewFeed(feedData);
		}
		if(nullDetected)
		{
			synchronized(FEEDS_LISTENER)
			{
				// Cleared wrappers are also removed from the live list, which the copy does not
				// touch.
				Iterator<EventListenerWR> liveIterator = wrListeners.iterator();
				while(liveIterator.hasNext())
				{
					if(liveIterator.next().get() == null)
						liveIterator.remove();
				}
				List<EventListenerWR> latestListener = FEEDS_LISTENER.get(feedId);
				// The entry is dropped only if it still maps to this same list, because a
				// deRegister followed by a register may have replaced it.
				if (wrListeners.isEmpty() && latestListener == wrListeners)
					FEEDS_LISTENER.remove(feedId);
			}
		}
	}

	public static void register(long feedId, final EventListener eventListener)
	{
		synchronized (FEEDS_LISTENER)
		{
			List<EventListenerWR> wrListeners = FEEDS_LISTENER.get(feedId);
			if (wrListeners == null)
			{
				wrListeners = new ArrayList<>();
				FEEDS_LISTENER.put(feedId, wrListeners);
			}
			// Registering the same listener twice adds two wrappers, so it is called twice for
			// each feed.
			wrListeners.add(new EventListenerWR(eventListener));
		}
	}

	public static void deRegister(final EventListener eventListener, long feedId)
	{
		synchronized(FEEDS_LISTENER)
		{
			List<EventListenerWR> wrListeners = FEEDS_LISTENER.get(feedId);
			if(wrListeners == null)
				return;
			// Matches through EventListenerWR.equals, so only the first wrapper whose referent
			// equals the listener is removed.
			wrListeners.remove(new EventListenerWR(eventListener));
			if(wrListeners.isEmpty())
				FEEDS_LISTENER.remove(feedId);
		}
	}

	/**
	 * Constant names are matched against the upper-cased "type" string of a media resource.
	 */
	public enum FeedType
	{
		FACEBOOK(0xFF1D1B1B, '\uf09a'),
		TWITTER(0xFF1D1B1B, '\uf099'),
		INSTAGRAM(0xFF1D1B1B, '\uf16d'),
		RSS(0xFF1D1B1B, '\uf09e'),
		RSS_TICKER(0xFF1D1B1B, '\uf09e');

		final int backgroundColor;
		public final char fontCode;

		FeedType(int backgroundColor, char fontCode)
		{
			this.backgroundColor = backgroundColor;
			this.fontCode = fontCode;
		}
	}

	public static class FeedInfo
	{
		public final String handleId;
		public final String handleName;
		public final FeedType type;
		public final long feedId;

		/**
		 * Reads handle_id, handle_name and id from the query of the resource's "url", with
		 * handle_name URL-decoded as UTF-8. A non-numeric id throws NumberFormatException, and an
		 * unknown type throws IllegalArgumentException from valueOf.
		 */
		public FeedInfo(final Structure.Media media)
			throws JSONException, UnsupportedEncodingException
		{
			final Uri uri = Uri.parse(media.getResource().getString("url"));
			handleId = uri.getQueryParameter("handle_id");
			handleName = URLDecoder.decode(uri.getQueryParameter("handle_name"),
				StandardCharsets.UTF_8.name());
			feedId = Long.parseLong(uri.getQueryParameter("id"));
			type = FeedType.valueOf(media.getResource().getString("type").toUpperCase(Locale.ENGLISH));
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FeedInfo feedInfo = (FeedInfo) o;
			return feedId == feedInfo.feedId;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(feedId);
		}
	}

	public interface EventListener
	{
		void onNewFeed(final Feeds.FeedData feedData);
	}

	/**
	 * Weak references keep registration from holding listeners in memory; equals returns false
	 * once this wrapper's referent is cleared, so cleared wrappers never match.
	 */
	private static class EventListenerWR extends WeakReference<EventListener>
	{
		public EventListenerWR(EventListener referent)
		{
			super(referent);
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj == this)
				return true;
			if(!(obj instanceof EventListenerWR))
				return false;
			EventListenerWR wr = (EventListenerWR) obj;
			EventListener l1 = get();
			EventListener l2 = wr.get();
			if(l1 == null)
				return false;
			else
				return l1.equals(l2);
		}
	}
}
