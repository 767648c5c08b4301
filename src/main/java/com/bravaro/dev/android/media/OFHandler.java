/*
 * Keeps a JSON feeds file on disk with one entry per feed id under "handles"; each entry has a
 * "data" array of entries, an optional "meta" object and a folder of downloaded images. init must
 * run first. It syncs the file with the given feed set, fills metaDataMap through the subclass's
 * initMeta, and registers new feeds with FeedsNotification, whose callbacks later call addNewFeeds
 * and onMetaChange. addNewFeeds passes each entry through the subclass's transform, then onNew
 * appends the results, prunes to MAX_STREAMS, persists and deletes images that no entry names.
 * Every read-modify-write of the file runs under lock, which init also holds while it changes
 * metaDataMap.
 */
package com.bravaro.dev.android.media;

import android.net.Uri;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.notification.FeedsNotification;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OFHandler extends FeedsHandler{
    private static  final String TAG ="OFHandler";

    /**
     * Prefix that readFeeds strips when the file starts with it, so a file written as a script
     * assignment still parses; this class itself writes plain JSON.
     */
    private static final String FEEDS_JSON_VAR ="var feeds = ";
    /**
     * Cap on the entries prune keeps in one feed's data array.
     */
    static final int MAX_STREAMS = 10;
    /**
     * Guards the feeds file and, during init, metaDataMap; synchronized is reentrant, so readFeeds
     * and persist can lock again from inside a locked caller.
     */
    private final  Object lock = new Object();
    /**
     * Feed id to its MetaData; a feed counts as registered while it has an entry here, and
     * addNewFeeds drops batches for feeds that have none.
     */
    private final Map<Long, MetaData> metaDataMap = new HashMap<>();
    OFHandler(FeedType type, String feedPathPrefix){
       super(type,feedPathPrefix);
    }

    /**
     * Syncs the file and image folders with feedInfoSet: every feed in the set gets a handle entry
     * and a folder, every handle not in the set is deregistered and removed, and feeds without
     * MetaData are registered after the lock is released.
     */
    @Override
    void init(Set<FeedInfo> feedInfoSet) throws IOException, JSONException {
        Set<FeedInfo> feedInfoToRegister = new HashSet<>();
        File feedFile = new File(feedPath);
        Set<Long> currentFeeds = new HashSet<>();

        synchronized (lock) {
            // A missing file starts as an empty handles object; an empty or unparsable file also
            // comes back empty from readFeeds.
            JSONObject jsonObject = feedFile.exists() ? readFeeds() : new JSONObject("{\"handles\":{}}");
            //initialize map of old streams
            JSONObject handles = jsonObject.getJSONObject("handles");
            boolean newFeedDiscovered = false;
            for (FeedInfo info : feedInfoSet) {
                String feedIdAsString = Long.toString(info.feedId);
                JSONObject data = handles.optJSONObject(feedIdAsString);
                // A new handle starts with an empty data array plus its name and id, and gets its
                // image folder created.
                if(data == null){
                    newFeedDiscovered = true;
                    data = new JSONObject("{\"data\":[]}");
                    handles.put(feedIdAsString, data);
                    data.put("handle_name", info.handleName);
                    data.put("handle_id", info.handleId);
                    createHandleFolder(feedIdAsString);
                }

                MetaData meta = metaDataMap.get(info.feedId);
                // Only feeds not yet in metaDataMap are registered, so calling init again with the
                // same set registers nothing twice.
                if(meta == null){
                    meta = initMeta(info.feedId, data);
                    metaDataMap.put(info.feedId, meta);
                    feedInfoToRegister.add(info);
                }
                currentFeeds.add(info.feedId);
            }
            // Removing through the key iterator drops the handle from the object that gets
            // written; the flag then forces a write even when no feed was added.
            Iterator<String> iterator = handles.keys();
            while(iterator.hasNext()){
                String next = iterator.next();
                long key = Long.parseLong(next);
                if(!currentFeeds.contains(key)){
                    deRegister(key);
                    iterator.remove();
                    newFeedDiscovered = true;
                }
            }
            if(newFeedDiscovered){
                FileUtils.write(feedFile, jsonObject.toString(), StandardCharsets.UTF_8);
            }
        }

        // Each image folder name is parsed as a feed id, and folders whose id is not in the
        // current set are deleted with their contents, including folders of feeds removed above.
        File basePath = new File(imgBasePath);
        String[] handleFolders = basePath.list();
        for (String handleFolder : handleFolders){
            if(!currentFeeds.contains(Long.parseLong(handleFolder))){
                File file = new File(imgBasePath, handleFolder);
                FileUtils.deleteDirectory(file);
            }
        }

        // Runs outside the lock; MetaData for these feeds is already in the map, so callbacks
        // arriving right away can find it.
        registerFor(feedInfoToRegister);
    }

    /**
     * Forgets the feed's MetaData and asks FeedsNotification to drop it by meta.id; the result is
     * only logged.
     */
    private void deRegister(long feedId){
        MetaData meta = metaDataMap.remove(feedId);
        if (meta == null) {
            LogHandler.e(TAG, "deRegister", "Missing entry in MetaDataMap for feedId "+feedId);
            return;
        }
        FeedsNotification.getInstance().deRegister(meta.id, result -> {
            if(!result.isSuccess()){
                LogHandler.e(TAG, "deRegister$Callback", "failure result "+result+" while deRegistering feed "+feedId);
                return;
            }
            LogHandler.i(TAG, "deRegistering$Callback", Long.toString(feedId));
        });
    }

    /**
     * Registers one FeedsCallback per feed, bound to that feed's MetaData and this handler and
     * passed as both callback arguments.
     */
    private void registerFor(Set<FeedInfo> feedInfo) {
        for (FeedInfo next : feedInfo) {
            MetaData metaData = getMetaData(next.feedId);
            FeedsCallback callback = new FeedsCallback(metaData, this);
            FeedsNotification.getInstance().register(next.feedId, callback, callback);
            LogHandler.i(TAG, "registerFor", Long.toString(next.feedId));
        }
    }

    /**
     * Builds a Feeds view from the file: the name is the subclass prefix plus handle_name, and
     * entries keep their order in the data array. Throws JSONException if the feed has no handle
     * entry.
     */
    @Override
    protected Feeds createFeeds(FeedInfo feedInfo) throws JSONException, IOException {
        MetaData metaData = getMetaData(feedInfo.feedId);
        JSONObject jsonObject = readFeeds();
        JSONObject handle = jsonObject.getJSONObject("handles").getJSONObject(metaData.feedIdStr);
        JSONArray data = handle.getJSONArray("data");
        String namePrefix = getFeedNamePrefix(feedInfo);
        String feedName = namePrefix + handle.getString("handle_name");
        List<Feeds.FeedData> feedDataList = new ArrayList<>(data.length());
        for (int i = 0, len = data.length(); i < len; i++) {
            feedDataList.add(createFeedData(data.getJSONObject(i)));
        }
        return new Feeds(feedInfo, feedName, metaData, feedDataList);
    }

    /**
     * Stores an image in the feed's folder under the last segment of the URL path and returns its
     * relative path; a path /a/b/pic.jpg gives pic.jpg. If that name already exists nothing is
     * downloaded, so two URLs ending in the same name share one file.
     */
    String casImg(MetaData metaData, String imgUrl) throws IOException, URISyntaxException, JSONException, HTTPException {
        String imgName = new File(Uri.parse(imgUrl).getPath()).getName();
        File target = new File(getImgPath(metaData.feedIdStr, imgName));
        String ret = getRelativeImgPath(metaData.feedIdStr, imgName);
        if(target.exists()){
            return ret;
        }
        ZMIOUtil.writeToFile(Uri.parse(imgUrl), target);
        return ret;
    }

   /**
    * Builds the subclass's MetaData from the feed's handle entry; init calls it once for each feed
    * id not yet in metaDataMap.
    */
   abstract MetaData initMeta(long id, JSONObject jsonObject) throws JSONException;

    /**
     * Stores newMeta under the handle's "meta" key and updates the in-memory MetaData only after
     * the write succeeds; failures are logged and not thrown, so callers never see them.
     */
    void onMetaChange(JSONObject newMeta, MetaData metaData) {
        try {
            synchronized (lock) {
                JSONObject jsonObject = readFeeds();
                jsonObject.getJSONObject("handles").getJSONObject(metaData.feedIdStr).put("meta", newMeta);
                persist(jsonObject);
                metaData.updateMeta(newMeta);
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "onMetaChange", "Exception while trying to pull new data for feed " + metaData.id, e);
        }
    }

    /**
     * The new content goes to a ".part" file first; callers hold lock, so one write uses it at a
     * time. The delete and move run under lock, so readFeeds never sees a missing or half-written file.
     */
    private void persist(JSONObject jsonObject) throws IOException {

        File newFeed = new File(this.feedPath + ".part");
        FileUtils.write(newFeed, jsonObject.toString(), StandardCharsets.UTF_8);
        File oldFeed = new File(this.feedPath);
        synchronized (lock) {
            // moveFile fails when the target exists, so the old file is deleted first.
            FileUtils.deleteQuietly(oldFeed);
            FileUtils.moveFile(newFeed, oldFeed);
        }
    }


    /**
     * Appends the transformed entries and raises the feed's pointer to the highest "pointer" seen;
     * a stored 5 with new entries of 7 and 3 gives 7. It then prunes, persists and deletes images
     * that no remaining entry names.
     */
    private void onNew(JSONArray newData, MetaData metaData) {
        try {
            synchronized (lock) {
                JSONObject jsonObject = readFeeds();
                JSONObject root = jsonObject.getJSONObject("handles").getJSONObject(metaData.feedIdStr);
                JSONArray data = root.getJSONArray("data");
                for (int i = 0, len = newData.length(); i < len; i++) {
                   JSONObject feed = newData.getJSONObject(i);
                   data.put(feed);
                    metaData.setPointer(Math.max(metaData.getPointer(), feed.getLong("pointer")));
                }
                prune(root);
                persist(jsonObject);
                // Runs after prune, so images that belonged only to pruned entries are removed
                // too.
                delStrayPics(metaData.feedIdStr, jsonObject);
            }
       } catch (Exception e) {
            LogHandler.e(TAG, "onNew", "Exception while trying to pull new data for feed " + metaData.id, e);
        }
    }

    /**
     * Keeps only files named by a user_pic or img value in the stored entries, matched by file
     * name alone; every other file in the feed's folder is deleted.
     */
    private void delStrayPics(String feedIdStr, JSONObject jsonObject) throws IOException, JSONException {
        String imgPath = getImgPath(feedIdStr);
        Set<String> keepers = new HashSet<>();
        JSONArray data = jsonObject.getJSONObject("handles").getJSONObject(feedIdStr).getJSONArray("data");
        for(int i=0; i< data.length(); i++){
            JSONObject feed = data.getJSONObject(i);
            if (feed.optString("user_pic", null) != null) {
                keepers.add(FilenameUtils.getName(feed.getString("user_pic")));
            }
            String path = feed.optString("img", null);
            if(path != null){
                keepers.add(FilenameUtils.getName(path));
            }
        }
        File dir = new File(imgPath);
        File[] files = dir.listFiles();
        for (File file : files) {
            if(!keepers.contains(file.getName())){
                FileUtils.forceDelete(file);
            }
        }


    }

    /**
     * Caps data at MAX_STREAMS entries, keeping the highest pointers and one entry per pointer
     * value; arrays of MAX_STREAMS or fewer are left as they are, duplicates included.
     */
    void prune(JSONObject root) throws JSONException {
        JSONArray data = root.getJSONArray("data");
        if (data.length() > MAX_STREAMS) {
            List<PointerSorter> pointerSorters = new ArrayList<>(data.length());
            for (int i = 0, length = data.length(); i < length; i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                pointerSorters.add(new PointerSorter(jsonObject.getLong("pointer"), jsonObject));
            }

            // Sorts highest pointer first; the sort is stable, so among equal pointers the
            // earliest-appended entry comes first and is the one kept.
            Collections.sort(pointerSorters);
            root.remove("data");
            data = new JSONArray();
            root.put("data", data);
            // Equal pointers sit next to each other after sorting, so comparing with the last kept
            // pointer drops repeats; pointers 12, 11, 11, 10 keep 12, 11, 10, and filling stops at
            // ten kept entries.
            long prev = -1;
            int count = 0;
            while (data.length() < MAX_STREAMS && count < pointerSorters.size()) {
                if (prev != pointerSorters.get(count).data.getLong("pointer")) {
                    data.put(pointerSorters.get(count).data);
                    prev = pointerSorters.get(count).data.getLong("pointer");
                }
                count++;
            }

        }
    }

    /**
     * Pairs an entry with its pointer; compareTo is reversed so a larger pointer sorts first.
     */
    private class PointerSorter implements Comparable<PointerSorter> {
        private final long pointer;
        private final JSONObject data;

        private PointerSorter(long pointer, JSONObject data) {
            this.pointer = pointer;
            this.data = data;
        }

        @Override
        public int compareTo(PointerSorter o) {
            if (o.pointer == this.pointer) {
                return 0;
            }
            if (this.pointer < o.pointer) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Turns a raw entry into the form stored in the file and handed to listeners; an IOException
     * from it aborts a whole addNewFeeds batch, while other exceptions skip only that entry.
     */
    abstract JSONObject transform(JSONObject jsonObject, MetaData metaData) throws JSONException, IOException, URISyntaxException, HTTPException;


    private MetaData getMetaData(long feedId) {
        return metaDataMap.get(feedId);
    }

    private void createHandleFolder(String handleId) throws IOException {
        String pathname = FilenameUtils.concat(imgBasePath, handleId);
        FileUtils.forceMkdir(new File(pathname));
    }

    /**
     * Reads and parses the whole file under lock. An empty file or JSON that fails to parse is
     * logged and returned as an empty handles object, so callers then find no handle for any feed.
     */
    private JSONObject readFeeds() throws IOException, JSONException {
        synchronized (lock) {
            try (FileInputStream fileInputStream = new FileInputStream(feedPath)) {
                String jsonData = IOUtils.toString(fileInputStream, StandardCharsets.UTF_8);
                if (jsonData == null || jsonData.isEmpty()) {
                    LogHandler.e(TAG, "readFeeds", "!!! Critical !!! "+feedPath+" feeds file is empty", new Exception());
                    return new JSONObject("{\"handles\":{}}");
                }
                int index =0;
                if(jsonData.startsWith(FEEDS_JSON_VAR)){
                    index = FEEDS_JSON_VAR.length();
                }

                try{
                    return new JSONObject(jsonData.substring(index));
                } catch (JSONException e) {
                    LogHandler.e(TAG, "readFeeds", "Unable to parse "+jsonData+" start "+index, e);
                    return new JSONObject("{\"handles\":{}}");
                }
            }
        }
    }

    /**
     * Drops the batch if the feed is no longer in metaDataMap. Each entry is transformed and
     * listeners are notified of it at once, but the file is updated only once, after the loop,
     * through onNew.
     */
    void addNewFeeds(JSONArray feedsToAdd, MetaData metaData) throws JSONException, IOException {
        if(metaDataMap.get(metaData.id) == null){
            return;
        }
        JSONArray newFeeds = new JSONArray();
        for(int i = 0, len = feedsToAdd.length(); i < len; i++){
            JSONObject jsonObject = feedsToAdd.getJSONObject(i);
            try {
                JSONObject transformed = transform(jsonObject, metaData);
                newFeeds.put(transformed);
                notifyNewFeedData(metaData.id, createFeedData(transformed));
            } catch (IOException e) {
                throw e;
            }catch (Exception e){
                LogHandler.e(TAG, "addNewFeeds", "exception while transforming "+ jsonObject, e);
            }
        }
        if(newFeeds.length() > 0){
            onNew(newFeeds, metaData);
        }
    }
}
