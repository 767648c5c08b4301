/*
 * Contract for one configured display check, which HTMLAppHandler runs for each validators entry.
 */
package com.bravaro.dev.android.media;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface HTMLAppValidator {
    boolean isValid(final Structure.Media media, final JSONObject o) throws JSONException, IOException;
}
