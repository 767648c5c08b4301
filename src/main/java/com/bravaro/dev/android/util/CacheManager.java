package com.bravaro.dev.android.util;

import android.os.SystemClock;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.Constants;
import com.bravaro.dev.android.LogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

//	Manages the cache files
public class CacheManager {
	private static final String TAG = CacheManager.class.getName();
	private static final CacheManager INSTANCE = new CacheManager();
	private boolean initialized = false;
	private int MAX_CACHE_FILES;
	private long maxLastModified;
	private long maxAllowedCacheSize;
	private final LinkedList<File> fileList = new LinkedList<File> ();
	private long currentSize = 0;
	
	private synchronized void init() {
		if (initialized) {
			return;
		}
		final AgentProfile agentProfile = AgentProfile.getInstance();
		MAX_CACHE_FILES = agentProfile.getMediaMaxCacheFiles();
		final long start = SystemClock.uptimeMillis();
		long initialCacheSize = AgentPref.getInstance().getCacheAllocation();
		if (initialCacheSize == 0) {
			//	means cache never calculated
			initialCacheSize = setupCache(agentProfile);
		}
		maxAllowedCacheSize = initialCacheSize;
		if (maxAllowedCacheSize > 0){
			buildMetaData();
		} else {
			LogHandler.i(TAG, "init", "Not enough space for cache");
		}

		final long tookMs = SystemClock.uptimeMillis() - start;
		LogHandler.i(TAG, "init", "Took " + tookMs + "ms to init. currentSize=" + currentSize +
				" maxAllowedCacheSize=" + maxAllowedCacheSize + " currentFiles=" + fileList.size() +
				" maxCacheFiles=" + MAX_CACHE_FILES);
		initialized = true;
	}
	
	private long setupCache(final AgentProfile iAgentProfile) {
		final long freeExternalStorageSize = Constants.getExternalStats().getAvailableBytes();
		final int cachePercentage = iAgentProfile.getCachePercentage();
		final long maxCacheSize = iAgentProfile.getMaxCacheSize();
		
		final long initialCacheSize = Math.min((freeExternalStorageSize * cachePercentage) / 100L, maxCacheSize);
		AgentPref.getInstance().setCacheAllocation(initialCacheSize);
		return initialCacheSize;
	}
	
	private CacheManager() {
	
	}
	
	public static CacheManager getInstance() {
		return INSTANCE;
	}
	
	private void deleteFolder(final File iFolder) {
		try {
			FileUtils.deleteDirectory(iFolder);
		}
		catch (IOException iE) {
			LogHandler.e(TAG, "deleteFolder", "Exception while trying to delete "
							+ iFolder.getAbsolutePath(), iE);
		}
	}
	
	private void buildMetaData() {
		final File folder = new File(Constants.CACHE_FOLDER);
		final File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		
		for (final File file : files) {
			if (!file.isFile()) {
				LogHandler.e(TAG, "buildMetaData", "Non-file "
						+ file.getAbsolutePath() + " present inside cache. Going to delete it");
				deleteFolder(file);
			} else {
				fileList.add(file);
				currentSize += file.length();
			}
		}

		Collections.sort(fileList, (left, right) -> {
			return Long.compare(left.lastModified(), right.lastModified());
		});
		//	Right side will have the most recent modified date
		maxLastModified = fileList.isEmpty() ? 0 : fileList.getLast().lastModified();
	}
	
	private void cauLastModified(final File iFile) {
		final long currentLastModified = iFile.lastModified();
		if (currentLastModified < maxLastModified) {
			//	It is possible device time is messed. So if last modified of this file is below max last modified
			//	of any file in cache, we will try to fake its last modified. This is used during creation of meta data
			//	to sort

			//	Keep the new file after every cached file while staying close to the current time
			final long expectedLastModified =
					Math.max(maxLastModified + 1, System.currentTimeMillis());
			final boolean updatedStatus = iFile.setLastModified(expectedLastModified);
			maxLastModified = expectedLastModified;
			LogHandler.i(TAG, "cauLastModified", "Updated last modified for "
					+ iFile.getName() + " to " + expectedLastModified + " updateStatus " + updatedStatus);
		} else {
			maxLastModified = iFile.lastModified();
		}
	}

	private void deleteExtraFiles() throws IOException {
		//	Delete any extra files if exist
		while ((fileList.size() >= (MAX_CACHE_FILES - 1))) {
			final File oldestFile = fileList.remove();
			final long fileSize = oldestFile.length();
			if (!FileUtils.deleteQuietly(oldestFile)) {
				throw new IOException("Unable to evicted file " + oldestFile.getName() + " from cache");
			}
			currentSize -= fileSize;
			LogHandler.i(TAG, "deleteExtraFiles", "Evicted file " + oldestFile.getName()
					+ " from cache. currentSize=" + currentSize);
		}
	}

	//	The expectation is when this method is called, we would have a cache set.
	private void chkAndShrinkToAccommodate (final long iFileSize) throws IOException {
		deleteExtraFiles();
		while (currentSize + iFileSize > maxAllowedCacheSize) {
			//	Need to shrink
			final File oldestFile = fileList.getFirst();
			final long fileSize = oldestFile.length();
			if (!oldestFile.delete()) {
				throw new IOException("Unable to evict file " + oldestFile.getName() + " from cache");
			}
			fileList.remove();
			currentSize -= fileSize;
			LogHandler.i(TAG, "chkAndShrinkToAccommodate", "Evicted " + oldestFile.getName()
					+ " from cache currentSize=" + currentSize + " sizeNeeded=" + iFileSize
					+ " files=" + fileList.size());
		}
	}

	//	Moves the file to cache and evicts older files to make space if necessary.
	//	Files that can't be cached are deleted
	public void camToCache(final File iFile) {
		if (!initialized) {
			init();
		}
		final boolean canMoveToCache = iFile.isFile() && (iFile.length() < maxAllowedCacheSize);
		if (canMoveToCache) {
			moveToCache(iFile);
		} else {
			final String msg = iFile.isDirectory() ? "Deleted Folder " : "Can't cache File " +
					"currentSize=" + currentSize + " fileSize=" + iFile.length() + " maxCacheSize="
					+ maxAllowedCacheSize + " ";
			final boolean delStatus = FileUtils.deleteQuietly(iFile);
			LogHandler.i(TAG, "camToCache", msg + iFile + " status="
					+ delStatus);
		}
	}

	private void moveToCache(final File iFile) {
		try {
			chkAndShrinkToAccommodate(iFile.length());
			final File newPlace = new File(Constants.CACHE_FOLDER, iFile.getName());
			FileUtils.moveFile(iFile, newPlace);
			cauLastModified(newPlace);
			fileList.add(newPlace);
			currentSize += newPlace.length();
			LogHandler.i(TAG, "moveToCache", "Moved file " + iFile.getName()
					+ " to cache");
		}
		catch (Exception iE) {
			final boolean delStatus = FileUtils.deleteQuietly(iFile);
			LogHandler.e(TAG, "moveToCache", "Exception while moving file " + iFile.getName()
					+ " to cache. Deleted it, status=" + delStatus, iE);
		}
	}

	public boolean hasFile(final String iFileName) {
		if (!initialized) {
			init();
		}
		final File file = new File(Constants.CACHE_FOLDER, iFileName);
		boolean isPresent = false;
		try {
			isPresent = file.isFile();
		}
		catch (Exception iE) {
			//	Just Ignore
		}
		return isPresent;
	}

	private void removeFileFromList(final String iFileName) {
		//	Linear search by name
		for (int i = 0; i < fileList.size(); i++) {
			final File file =fileList.get(i);
			if (file.getName().equals(iFileName)) {
				fileList.remove(i);
				break;
			}
		}
	}

	public void moveFileFromCache (final String iFileName, final String iDestinationFolder) {
		if (!initialized) {
			init();
		}

		final File file = new File(Constants.CACHE_FOLDER, iFileName);
		final File destFile = new File(iDestinationFolder, iFileName);
		try {
			final boolean moveStatus = file.renameTo(destFile);
			if (!moveStatus) {
				throw new IOException("Unable to move. Status failure");
			} else {
				removeFileFromList(iFileName);
				currentSize = currentSize - destFile.length();
				LogHandler.i(TAG, "moveFileFromCache", "Moved file " + iFileName + " from cache to "
						+ destFile.getAbsolutePath());
			}
		}
		catch (Exception iE) {
			LogHandler.e(TAG, "moveFileFromCache", "Unable to move file "
					+ file.getAbsolutePath() + " from cache to " + destFile, iE);
		}
	}
}
