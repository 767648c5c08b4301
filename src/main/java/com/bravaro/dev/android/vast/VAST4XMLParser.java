/*
 * Reads a VAST XML response into a VASTMediaList. A generic descent helper follows a fixed path of
 * element names (VAST, Ad, InLine, then Creatives, Creative, Linear, MediaFiles) and passes each
 * child start tag at the end of the path to a callback, skipping any other element whole. The
 * InLine callback stores ad system, serving id, title and impression in fields. Each Linear's
 * MediaFiles yields one media, the largest-area file, added to a list shared across the parse.
 * Because results build up in instance fields, one instance gathers what one parse call reads.
 */
package com.bravaro.dev.android.vast;

import android.util.Xml;

import com.bravaro.dev.android.MediaEndListener;
import com.bravaro.dev.android.media.Structure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VAST4XMLParser implements VASTParser {
    /**
     * A null namespace makes require and getAttributeValue skip namespace matching, which fits
     * namespace processing being turned off in parse.
     */
    private static final String NS = null;
    private final List<Structure.VASTMedia> list = new ArrayList<>();
    private String adSystem;

    private String adServingId;
    private String impressionUrl;
    private String impressionId;
    private String adTitle;

    @Override
    public VASTMediaList parse(InputStream in, String mId, long sequence, VASTMediaStateManager.VASTMediaState vmState) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves to the root start tag so readVASTList's require check sees it; any
            // other root element fails with an XmlPullParserException.
            parser.nextTag();
            readVASTList(parser);
        }finally {
            if (null != in) {
                in.close();
            }
        }

        // A response with no Linear MediaFiles yields null rather than an empty list, which the
        // handler logs as no ads.
        if (list.isEmpty()) {
            return null;
        }

        return new VASTMediaList(mId, adSystem, list, impressionUrl, adServingId, adTitle, sequence, vmState);
    }

    private void readVASTList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Every Ad's InLine is visited, so the scalar fields end up with the values of the last Ad
        // that has them, while media from all Ads collect in list.
        parse(parser, new String[]{"VAST","Ad","InLine"}, 0, parser1 -> parseInLine(parser1));
    }

    private void parseInLine(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) return;
        String name = parser.getName();
        switch (name) {
            case "AdSystem":
                adSystem = readTextLabel(parser, "AdSystem");
                break;
            case "AdServingId":
                adServingId = readTextLabel(parser, "AdServingId");
                break;
            case "AdTitle":
                adTitle = readTextLabel(parser, "AdTitle");
                break;
            case "Impression":
                // The id attribute must be read before readTextLabel, because that call moves the
                // parser off the start tag and a later require would fail.
                impressionId = getAttribValue(parser, "Impression", "id");
                impressionUrl = readTextLabel(parser, "Impression");
                break;
            case "Creatives":
                parse(parser, new String[]{"Creatives"}, 0, parser1 -> parseCreatives(parser1));
                break;
            default:
                skip(parser);
                break;
        }
    }

    private void parseCreatives(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) return;
        // A fresh builder per Creative keeps media files of different creatives apart.
        VASTMediaBuilder builder = new VASTMediaBuilder();
        if (parser.getName().equals("Creative")) {
            builder.id = getAttribValue(parser, "Creative", "id");
            builder.adId = getAttribValue(parser, "Creative", "adId");
            parse(parser, new String[]{"Creative", "Linear"}, 0, parser1 -> parseLinear(parser1, builder));
        } else {
            skip(parser);
        }
    }

    private void parseLinear(XmlPullParser parser, VASTMediaBuilder builder) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) return;
        String name = parser.getName();
        if (name.equals("Duration")) {
            String duration = readTextLabel(parser,"Duration");
            builder.duration = parseDuration(duration);
        } else if (name.equals("MediaFiles")) {
            parse(parser, new String[]{"MediaFiles"}, 0, parser1 -> parseMediaFile(parser1, builder));
            // build runs as soon as MediaFiles closes, so a Duration element is only counted if it
            // comes before MediaFiles in the Linear.
            list.add(builder.build());
        } else {
            skip(parser);
        }
    }

    /**
     * Converts HH:MM:SS with optional fraction to whole seconds: "00:01:30.500" gives 30 + 1*60 +
     * 0*3600 = 90. Fewer than three colon-separated parts throws ArrayIndexOutOfBoundsException,
     * and non-numeric parts throw NumberFormatException.
     */
    private int parseDuration(String duration) {
        String[] split = duration.split(":", 3);
        return Integer.parseInt(split[2].split("\\.")[0]) +
                ((Integer.parseInt(split[1])) * 60 ) +
                ((Integer.parseInt(split[0])) * 3600) ;
    }

    private void parseMediaFile(XmlPullParser parser, VASTMediaBuilder builder) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) return;
        String name = parser.getName();
        VASTMediaRes res = new VASTMediaRes();

        if (name.equals("MediaFile")) {
            res.delivery = getAttribValue(parser, "MediaFile", "delivery");
            res.id = getAttribValue(parser, "MediaFile", "id");
            // A missing width or height passes null to Integer.parseInt, which throws
            // NumberFormatException and ends the whole parse.
            res.width = Integer.parseInt(getAttribValue(parser, "MediaFile", "width"));
            res.height = Integer.parseInt(getAttribValue(parser, "MediaFile", "height"));
            res.type = getAttribValue(parser, "MediaFile", "type");
            // A missing isCacheable attribute reads as false.
            res.isCacheable = Boolean.parseBoolean(getAttribValue(parser, "MediaFile", "isCacheable"));
            // Attributes are read first because readTextLabel leaves the parser on the MediaFile
            // end tag.
            res.url = readTextLabel(parser,"MediaFile");
            builder.list.add(res);
        } else {
            skip(parser);
        }
    }

    private String getAttribValue(XmlPullParser parser, String tag, String attrib) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NS, tag);
        String value = parser.getAttributeValue(NS,attrib);
        return value == null ? null : value.trim();
    }

    /**
     * Expects the parser on the start tag and leaves it on the matching end tag; an element with
     * child elements fails the end-tag check.
     */
    private String readTextLabel(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NS, tag);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NS, tag);
        return result;
    }

    /**
     * For an empty element next() returns END_TAG at once, so the result stays "" and the parser
     * already sits on the end tag; otherwise nextTag moves past the text to it.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result.trim();
    }

    interface Parser {
        void parser(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    /**
     * At the last index each child start tag goes to the callback, which must consume its element
     * to the end tag or the END_TAG test would stop at the wrong level. With tags
     * {"Creative","Linear"} from depth 0, a Linear child recurses to depth 1, whose children go to
     * parseLinear, and other children of Creative are skipped.
     */
    private void parse(XmlPullParser parser, String[] tags, int depth, Parser parse) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, tags[depth]);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (depth == tags.length - 1) {
                parse.parser(parser);
            } else if (parser.getName().equals(tags[depth + 1])) {
                parse(parser, tags, depth + 1, parse);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Consumes the current element and all its descendants by counting nesting depth, leaving the
     * parser on the matching end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static class VASTMediaBuilder {
        private String id;
        private String adId;
        private int duration;
        List<VASTMediaRes> list = new ArrayList<>();

        /**
         * Keeps the file with the largest width*height, ties keeping the earlier one: 640x360
         * (230400) against 1280x720 (921600) picks the second.
         */
        private Structure.VASTMedia build() {
            if (list.isEmpty()) return null;
            VASTMediaRes currRes = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                if ((currRes.width * currRes.height) < (list.get(i).width * list.get(i).height)) {
                    currRes = list.get(i);
                }
            }

            return createMedia(currRes);
        }

        private Structure.VASTMedia createMedia(VASTMediaRes res) {
            // Non-cacheable files keep the remote url; for cacheable ones the result of addToCache
            // is used, and null there leads to the fallback below.
            String url = res.isCacheable ? VASTMediaUtil.addToCache(res.url) : res.url;
            MediaEndListener listener = null;

            if (url == null) {
                // On fallback an image type such as "image/png" becomes "image/stream-png"; other
                // types stay as they are.
                res.type = (res.type.startsWith("image/")) ? "image/stream-" + res.type.substring(6) : res.type;
                url = res.url;
            } else if (!res.type.startsWith("image/")) {
                res.type = "video";
                listener = new VASTMediaEndListener(url);
            }

            return new Structure.VASTMedia(res.width, res.height, res.delivery, res.id, res.type, duration, null, url, id, adId, listener);
        }
    }

    static class VASTMediaEndListener implements MediaEndListener {
        private final String url;

        VASTMediaEndListener(String url) {
            this.url = url;
        }
        @Override
        public void onEnd(boolean skipped, long played, long elapsed) {
            // The file is released whether or not playback was skipped.
            SSPCacheManager.getInstance().releaseFile(url);
        }
    }

    private static class VASTMediaRes {
        private String delivery;
        private int height;
        private int width;
        private String id;
        private String type;
        private boolean isCacheable;
        private String url;
    }
}
