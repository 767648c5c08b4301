/*
 * Turns Facebook feed entries into local form for the OFHandler pipeline. It obtains a Graph API
 * access token for each feed, downloads the profile pictures and post images that entries refer to
 * into the feed's image folder, and rewrites each entry to point at the saved files. Tokens are
 * cached on each feed's FBMeta, so the token exchange runs only until it succeeds once for that
 * feed. The machine id returned by Facebook is kept in a field and persisted through AgentPref, so
 * later exchanges can send it back.
 */
package com.bravaro.dev.android.media;

import android.net.Uri;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.RestURL;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class FBHandler extends OFHandler {
    private static final String FB_GRAPH_VERSION = "v2.5";
    private String machineId;

    FBHandler(){
        super(FeedsHandler.FeedType.FACEBOOK, StoragePaths.externalFbPath());
        machineId = AgentPref.getInstance().getFBMachineId();
    }

    /**
     * Every Graph request is built on this versioned base URI, so paths that callers append come
     * after the version segment.
     */
    private Uri.Builder getFBBaseUri() {
        return Uri.parse("https://graph.facebook.com/" + FB_GRAPH_VERSION).buildUpon();
    }

    /**
     * Paths that callers append after this still land before the query string, because Uri.Builder
     * keeps path and query apart.
     */
    private Uri.Builder getSignedUri(FBMeta md) throws JSONException, IOException, URISyntaxException, HTTPException {
        String accessToken = getToken(md);
        return getFBBaseUri().appendQueryParameter("access_token", accessToken);
    }

    private JSONObject getJson(Uri uri) throws IOException, JSONException, URISyntaxException, HTTPException {
        return ZMIOUtil.getJson(uri);
    }
    
    @Override
    MetaData initMeta(long feedId, JSONObject feedInfo) throws JSONException {
        return new FBMeta(feedInfo, feedId);
    }

    /**
     * Works in two steps. First, the feed's token config from the server supplies an OAuth code,
     * which is exchanged for a user token. Then, for sub types other than GROUPS, the user token
     * is used to read the page's own token from the handleId node, while GROUPS uses the user
     * token as it is. The result is cached on md, so later calls for the same feed skip the
     * network.
     */
    private String getToken(FBMeta md) throws IOException, URISyntaxException, JSONException, HTTPException {
        if(md.authToken != null)
            return md.authToken;

        JSONObject config = getJson(RestURL.feedToken(feedType, md.id));
        final String subType = config.getString("sub_type");
        //STEP1: get User Token
        Uri.Builder fbUserReq = getFBBaseUri()
            .appendPath("oauth")
            .appendPath("access_token")
            .appendQueryParameter("code", config.getString("code"))
            .appendQueryParameter("redirect_uri", config.getString("redirect_uri"))
            .appendQueryParameter("client_id", config.getString("client_id"));

        // The saved machine id is sent back only after one has been received.
        if (machineId != null)
            fbUserReq.appendQueryParameter("machine_id", machineId);

        JSONObject resp = getJson(fbUserReq.build());
        String token = resp.getString("access_token");
        setMachineId(resp.optString("machine_id"));
        JSONObject jPageToken = !(subType.equals("GROUPS"))?
                getJson(getFBBaseUri()
                    .appendPath(md.handleId)
                    .appendQueryParameter("fields","access_token")
                    .appendQueryParameter("access_token", token)
                    .build()):
                resp;
        //STEP2: GET PAGE TOKEN
        md.authToken = jPageToken.getString("access_token");
        return md.authToken;
    }

    /**
     * Pictures are cached by feed id and user id: when the file already exists, its relative path
     * is returned with no request, so a changed picture is not fetched again.
     */
    private String casProfilePic(FBMeta md, String user_id) throws JSONException, IOException, URISyntaxException, HTTPException {
        File pic = new File(getImgPath(md.feedIdStr, user_id));
        String relPath = getRelativeImgPath(md.feedIdStr, user_id);
        if(pic.exists()) return relPath;
        ZMIOUtil.writeToFile(
                getSignedUri(md)
                        .appendPath(user_id)
                        .appendPath("picture")
                        .appendQueryParameter("redirect","true")
                        .appendQueryParameter("type", "large")
                        .build(),
                pic
        );
        return relPath;
    }

    /**
     * Unlike profile pictures, the image URL is looked up first: the first entry of the node's
     * images array gives the source that is downloaded. An empty array makes getJSONObject(0)
     * throw JSONException.
     */
    private String casPic(FBMeta md, String id) throws JSONException, IOException, URISyntaxException, HTTPException {
        File pic = new File(getImgPath(md.feedIdStr, id));
        String relPath = getRelativeImgPath(md.feedIdStr, id);
        if (pic.exists()) return relPath;
        JSONObject img = getJson(getSignedUri(md)
                .appendPath(id)
                .appendQueryParameter("fields", "images")
                .appendQueryParameter("type", "large").build());
        ZMIOUtil.writeToFile(Uri.parse(img.getJSONArray("images").getJSONObject(0).getString("source")),pic);
        return relPath;
    }

    @Override
    JSONObject transform(JSONObject feed, MetaData md) throws JSONException, IOException, URISyntaxException, HTTPException {
        JSONObject feedData = new JSONObject();
        Iterator<String> feedKeys = feed.keys();
        while (feedKeys.hasNext()) {
            String key = feedKeys.next();
            Object value = feed.get(key);
            if (key.equals("user_id")) {
                feedData.put("user_pic", casProfilePic((FBMeta) md, feed.getString("user_id")));
            } else if (key.equals("img")) {
                value = casPic((FBMeta) md, feed.getString("img"));
            }
            feedData.put(key, value);
        }
        return feedData;
    }

    /**
     * Persists only a non-null id that differs from the current one, so an unchanged id causes no
     * preference write.
     */
    private void setMachineId(String newMachineId) {
        if(newMachineId != null && !newMachineId.equals(machineId)) {
            AgentPref.getInstance().setFBMachineId(newMachineId);
            machineId = newMachineId;
        }
    }

    @Override
    protected String getFeedNamePrefix(FeedsHandler.FeedInfo fi) {
        return "";
    }

    private static class FBMeta extends MetaData {
        /**
         * Holds the page or group token once obtained; it is null until getToken first succeeds
         * for this feed.
         */
        String authToken;

        FBMeta(JSONObject metaData, long id) throws JSONException {
            super(metaData, id);
        }
    }
}
