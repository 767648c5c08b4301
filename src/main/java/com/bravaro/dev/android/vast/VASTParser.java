/*
 * Contract for turning a VAST response stream into a VASTMediaList for one media id and sequence,
 * with access to that media's VASTMediaState.
 */
package com.bravaro.dev.android.vast;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public interface VASTParser {
    VASTMediaList parse(InputStream inputStream, String mediaId, long sequence, VASTMediaStateManager.VASTMediaState vastMediaState) throws XmlPullParserException, IOException;
}
