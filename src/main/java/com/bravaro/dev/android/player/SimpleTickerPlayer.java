/*
 * Builds ticker entries from a JSON file at the media wrapper's URI, parsed once and cached in
 * root. getTickers reads an optional config.direction, then turns each entry of the "data" object
 * into a (text, bitmap) tuple in sorted key order. getBM decodes each optional base64 logo.
 * getMetaJson hands back the config object, or null on any read or parse failure, and no overall
 * logo is supplied.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.FrameLayout;

import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleTickerPlayer extends AbstractTickerPlayer{

  private JSONObject root;
  private boolean dirRightToLeft = true;

  public SimpleTickerPlayer(Context ctx, FrameLayout parent, MediaHandler.Props props, MediaWrapper mw) {
    super(ctx, parent, props, mw);
  }

  /**
   * The parsed document is cached; if reading or parsing throws, root stays null and the next call
   * tries again.
   */
  private JSONObject getRoot() throws IOException, JSONException {
    if (root != null) return root;
    File file = new File(mw.getUri());

    return root = new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
  }

  @Override Enumeration<ZMIOUtil.Tuple<String, Bitmap>> getTickers() throws IOException, JSONException {
    JSONObject root = getRoot();
    // Direction is read from the full document before the local variable is rebound to "data".
    // Rebinding the local leaves the cached field intact.
    computeDirection(root);

    root = root.getJSONObject("data");

    Iterator<String> keys = root.keys();

    List<String> keyList = new ArrayList<>();
    while(keys.hasNext()) keyList.add(keys.next());
    // Keys sort as strings, so "10" comes before "2"; entry order follows that sort, not the
    // file's order.
    Collections.sort(keyList);
    ArrayList<ZMIOUtil.Tuple<String, Bitmap>> _list = new ArrayList<>(keyList.size());
    for(int i = 0; i < keyList.size(); ++i) {
      JSONObject obj = root.getJSONObject(keyList.get(i));
      _list.add(new ZMIOUtil.Tuple<>(obj.getString("text"), getBM(obj)));
    }

    return Collections.enumeration(_list);
  }

  /**
   * "r" gives right-to-left and any other value gives left-to-right. A missing config or direction
   * keeps the current value, which starts as true.
   */
  private void computeDirection(JSONObject sjson) throws JSONException {
    if (sjson.has("config")) {
      JSONObject config = sjson.getJSONObject("config");
      if (config.has("direction")) {
        dirRightToLeft = config.getString("direction").equals("r");
      }
    }
  }

  /**
   * A missing or empty "logo" yields no bitmap.
   */
  private Bitmap getBM(JSONObject json) throws JSONException {
    if (!json.has("logo")) return null;
    String curr = json.getString("logo");
    if (curr.isEmpty()) return null;
    // strip a data-URI prefix such as "data:image/png;base64,"
    curr = curr.substring(curr.indexOf(',') + 1);
    byte[] decodedString = Base64.decode(curr, Base64.DEFAULT);
    // BitmapFactory returns null when the bytes are not a decodable image.
    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
  }

  @Override boolean isDirRightToLeft() { return dirRightToLeft; }

  @Override JSONObject getMetaJson() {
    try {
      // Any exception, including a read or parse failure, falls through to the null return.
      return getRoot().optJSONObject("config");
    } catch (Exception e) {}
    return null;
  }

  @Override Bitmap getLogo() { return null; }
}
