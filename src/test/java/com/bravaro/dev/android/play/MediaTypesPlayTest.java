package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.media3.ui.PlayerView;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaAgentFactory;
import com.bravaro.dev.android.testing.PlayScreen;
import com.bravaro.dev.android.testing.StandIn;
import com.bravaro.dev.android.util.ZMUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;

/** Each media type plays from the stored media meta and its files, then the next item follows. */
@RunWith(RobolectricTestRunner.class)
public class MediaTypesPlayTest {
    private static final String RED = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";
    private static final File BLUE_PNG = new File("stubs/server/example/media/102.png");
    @Rule
    public StandIn standIn = new StandIn(true);
    private PlayScreen screen;
    private long started;

    @Before
    public void screen() throws Exception {
        screen = new PlayScreen();
    }

    @After
    public void destroy() {
        if (screen.handler != null) {
            screen.handler.destroy();
        }
    }

    /** Stores a playlist of the media (for its duration), then red.png (for 30 s), and starts playing it. */
    private void start(String media, int seconds) throws Exception {
        PlayScreen.writeMedia(RED, PlayScreen.examplePng());
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":" + seconds + ",\"media\":\"" + new JSONObject(media).getString("id") + "\"},"
                + "{\"play_order\":2,\"duration\":30,\"media\":\"101\"}]}],"
                + "\"media_list\":[" + media + "," + RED + "],\"campaign\":{}}");
        screen.start();
    }

    /** The media plays (is prepared and shown). */
    private void playing(String media) throws Exception {
        String name = new JSONObject(media).getString("name");
        assertTrue(screen.run(20000, () -> screen.played.contains(name)));
        started = System.currentTimeMillis();
    }

    private void play(String media, int seconds) throws Exception {
        start(media, seconds);
        playing(media);
    }

    private void nextAfter(int seconds) throws Exception {
        nextAfter("red.png", seconds);
    }

    /**
     * The next item follows the item once it has played for the given seconds (and its transition: the fallback of
     * 1.5 s, since Robolectric draws nothing and so runs no animation), not after the 10 s back-off of an error.
     */
    private void nextAfter(String next, int seconds) throws Exception {
        assertTrue(screen.run(seconds * 1000L + 7000, () -> screen.played.contains(next)));
        long took = System.currentTimeMillis() - started;
        assertTrue("next after " + took + " ms", took >= seconds * 1000L - 300);
        started = System.currentTimeMillis();
    }

    /** What the page does: calls the player's interface. */
    private static void page(WebView w, String call, Object... args) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("zmInterface");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(call) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no " + call);
    }

    private View shown() {
        return ((ViewFlipper) screen.view(R.id.flipper)).getCurrentView();
    }

    private Bitmap shownImage() {
        ImageSwitcher switcher = shown().findViewById(R.id.image_switcher);
        return ((BitmapDrawable) ((ImageView) switcher.getCurrentView()).getDrawable()).getBitmap();
    }

    private static int color(File png) {
        return BitmapFactory.decodeFile(png.getPath()).getPixel(5, 5);
    }

    private static File file(String media) throws Exception {
        return new File(ZMUtil.getMediaPath(new Structure.Media(new JSONObject(media))));
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** The WebView was told to load the page (the host finishes it once it answers). */
    private WebView pageLoaded(String url) throws Exception {
        WebView[] w = new WebView[1];
        assertTrue(screen.run(5000, () -> (w[0] = webView(screen.view(R.id.flipper))) != null
                && url.equals(shadowOf(w[0]).getLastLoadedUrl())));
        return w[0];
    }

    /** An 8 kHz 8-bit mono WAV of the given length. */
    private static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        return b.array();
    }

    @Test
    public void imageShowsTheFile() throws Exception {
        String blue = "{\"id\":\"102\",\"name\":\"blue.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        PlayScreen.writeMedia(blue, FileUtils.readFileToByteArray(BLUE_PNG));
        play(blue, 2);
        assertEquals(color(BLUE_PNG), shownImage().getPixel(5, 5));
        nextAfter(2);
    }

    @Test
    public void imageFolderOfAZipShowsEachImageForTheDuration() throws Exception {
        String zip = "{\"id\":\"103\",\"name\":\"pics.zip\",\"type\":\"IMAGE\",\"resource\":{}}";
        File dir = new File(FilenameUtils.removeExtension(file(zip).getPath()));
        FileUtils.copyFile(BLUE_PNG, new File(dir, "a.png"));
        FileUtils.copyFile(new File("stubs/server/example/media/101.png"), new File(dir, "b.png"));
        play(zip, 2);
        int first = shownImage().getPixel(5, 5);
        assertTrue(screen.run(4000, () -> shownImage().getPixel(5, 5) != first));
        nextAfter(4);
    }

    @Test
    public void imageUrlIsFetched() throws Exception {
        FileUtils.copyFile(BLUE_PNG, new File(standIn.folder, "files/blue.png"));
        play("{\"id\":\"104\",\"name\":\"remote\",\"type\":\"IMAGE_URL\",\"resource\":{\"url\":\"https://localhost:"
                + StandIn.port() + "/files/blue.png\"}}", 2);
        assertEquals(color(BLUE_PNG), shownImage().getPixel(5, 5));
        nextAfter(2);
    }

    @Test
    public void pdfShowsEachPage() throws Exception {
        String pdf = "{\"id\":\"105\",\"name\":\"doc.pdf\",\"type\":\"PDF\",\"resource\":{}}";
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            doc.addPage(new PDPage(new PDRectangle(100, 200)));
            file(pdf).getParentFile().mkdirs();
            doc.save(file(pdf));
        }
        play(pdf, 2);
        assertTrue(shownImage().getWidth() > shownImage().getHeight());
        assertTrue(screen.run(4000, () -> shownImage().getWidth() < shownImage().getHeight()));
        nextAfter(4);
    }

    @Test
    public void aMissingFileSkipsToTheNextItem() throws Exception {
        String gone = "{\"id\":\"106\",\"name\":\"gone.png\",\"type\":\"IMAGE\",\"resource\":{}}";
        PlayScreen.writeMedia(RED, PlayScreen.examplePng());
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":5,\"media\":\"106\"},{\"play_order\":2,\"duration\":30,\"media\":\"101\"}]}],"
                + "\"media_list\":[" + gone + "," + RED + "],\"campaign\":{}}");
        screen.start();
        long start = System.currentTimeMillis();
        assertTrue(screen.run(15000, () -> screen.played.contains("red.png")));
        assertFalse(screen.played.contains("gone.png"));
        // after the 10 s back-off of a failed item
        assertTrue(System.currentTimeMillis() - start >= 9500);
    }

    @Test
    public void videoPlaysTheFileToItsEnd() throws Exception {
        String mp4 = "{\"id\":\"114\",\"name\":\"clip.mp4\",\"type\":\"VIDEO\",\"resource\":{}}";
        String clip = "{\"id\":\"107\",\"name\":\"clip.wav\",\"type\":\"VIDEO\",\"resource\":{}}";
        // 4 s of 160x90 H.264 video, high profile (longer than the 3 s the player waits for its first frame), then
        // 2 s of audio alone
        PlayScreen.writeMedia(mp4, FileUtils.readFileToByteArray(new File("src/test/data/h264.mp4")));
        PlayScreen.writeMedia(clip, wav(2));
        PlayScreen.writeMedia(RED, PlayScreen.examplePng());
        // a playlist of its own: the player keeps its place in each playlist, and the other tests share playlist 1
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Clips\",\"pl_id\":2,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":60,\"media\":\"114\"},{\"play_order\":2,\"duration\":60,\"media\":\"107\"},"
                + "{\"play_order\":3,\"duration\":30,\"media\":\"101\"}]}],"
                + "\"media_list\":[" + mp4 + "," + clip + "," + RED + "],\"campaign\":{}}");
        screen.start();
        playing(mp4);
        PlayerView video = (PlayerView) shown();
        assertTrue(screen.run(3000, () -> video.getPlayer() != null && video.getPlayer().getVideoSize().width == 160));
        assertEquals(Uri.fromFile(file(mp4)), video.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        nextAfter("clip.wav", 4);
        PlayerView audio = (PlayerView) shown();
        assertTrue(screen.run(3000, () -> audio.getPlayer() != null));
        assertEquals(Uri.fromFile(file(clip)), audio.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        nextAfter(2);
    }

    @Test
    public void streamPlaysForTheDuration() throws Exception {
        FileUtils.writeByteArrayToFile(new File(standIn.folder, "files/live.wav"), wav(30));
        String url = "https://localhost:" + StandIn.port() + "/files/live.wav";
        play("{\"id\":\"108\",\"name\":\"live\",\"type\":\"STREAM\",\"resource\":{\"url\":\"" + url + "\"}}", 2);
        PlayerView view = (PlayerView) shown();
        assertTrue(screen.run(3000, () -> view.getPlayer() != null && view.getPlayer().isPlaying()));
        assertEquals(Uri.parse(url), view.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        nextAfter(2);
    }

    @Test
    public void webPageLoadsTheUrlWithItsHeaders() throws Exception {
        String url = "https://localhost:" + StandIn.port() + "/files/page.html";
        String page = "{\"id\":\"109\",\"name\":\"page\",\"type\":\"EURL\",\"resource\":{\"url\":\"" + url
                + "\",\"meta\":{\"headers\":{\"X-Screen\":\"lobby\"}}}}";
        start(page, 2);
        WebView web = pageLoaded(url);
        assertEquals("lobby", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Screen"));
        playing(page);
        nextAfter(2);
    }

    @Test
    public void htmlBundleIsServedFromLocalhost() throws Exception {
        String html = "{\"id\":\"110\",\"name\":\"menu.zip\",\"type\":\"HTML\",\"resource\":{}}";
        File dir = new File(FilenameUtils.removeExtension(file(html).getPath()));
        FileUtils.write(new File(dir, "index.html"), "<p>Menu of the day</p>", StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "media/dish.txt"), "Soup", StandardCharsets.UTF_8);
        start(html, 2);
        pageLoaded("http://localhost:8989/media/110/index.html?language=English");
        assertEquals("<p>Menu of the day</p>", IOUtils.toString(
                new URL("http://localhost:8989/media/110/index.html?language=English"), StandardCharsets.UTF_8));
        // and a file in the app's own media folder
        assertEquals("Soup", IOUtils.toString(new URL("http://localhost:8989/media/110/media/dish.txt"), StandardCharsets.UTF_8));
        // the server also serves the app's pages, the welcome page among them
        assertTrue(IOUtils.toString(new URL("http://localhost:8989/welcome.html"), StandardCharsets.UTF_8).contains("Welcome"));
        playing(html);
        nextAfter(2);
    }

    @Test
    public void htmlAppGetsItsDataFromTheServer() throws Exception {
        String app = "{\"id\":\"111\",\"name\":\"board.zip\",\"type\":\"HTML_APP\",\"resource\":{"
                + "\"url\":\"https://localhost/app?id=77\",\"conf\":{\"ver\":1,\"validators\":[],\"fetch\":{\"type\":\"one_time\"}}}}";
        FileUtils.write(new File(standIn.folder, "app/html/77.json"), "{\"version\":3,\"rows\":[\"Gate 4\"]}", StandardCharsets.UTF_8);
        File dir = new File(FilenameUtils.removeExtension(file(app).getPath()));
        FileUtils.write(new File(dir, "index.html"), "<p>Board</p>", StandardCharsets.UTF_8);
        File data = new File(ZMUtil.getHTMLAppDataJsonPath(new Structure.Media(new JSONObject(app))));
        // the data is fetched once the schedule holds the app (as after the sync that brought it)
        PlayScreen.writeMeta("{\"playlist\":[],\"media_list\":[" + app + "],\"campaign\":{}}");
        MediaAgentFactory.createMediaAgent(() -> { });
        assertTrue(screen.run(10000, data::isFile));
        start(app, 2);
        String url = "http://localhost:8989/media/111/data.json";
        assertEquals("Gate 4", new JSONObject(IOUtils.toString(new URL(url), StandardCharsets.UTF_8)).getJSONArray("rows").get(0));
        WebView web = pageLoaded("http://localhost:8989/media/111/index.html?language=English");
        page(web, "onLoad");
        playing(app);
        nextAfter(2);
    }

    @Test
    public void youtubeLoadsThePlayerPageAndCuesTheVideo() throws Exception {
        String yt = "{\"id\":\"112\",\"name\":\"promo\",\"type\":\"YOUTUBE\",\"resource\":{\"id\":\"vid42\"}}";
        start(yt, 2);
        WebView web = pageLoaded("https://media-agent.example/agent/youtube.html");
        // a page beyond this machine, which the host does not reach: it finishes here
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://media-agent.example/agent/youtube.html");
        page(web, "zmOnPlayerReady");
        assertTrue(screen.run(2000, () -> "cueVideo(\"vid42\", 'hd720')".equals(shadowOf(web).getLastEvaluatedJavascript())));
        page(web, "zmOnPlayerStateChange", 5);
        playing(yt);
        // at the end of the duration the player stops the video, then blanks the page
        assertTrue(screen.run(5000, () -> "stopVideo()".equals(shadowOf(web).getLastEvaluatedJavascript())));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        nextAfter(2);
    }

    @Test
    public void gifPlaysTheFile() throws Exception {
        String gif = "{\"id\":\"113\",\"name\":\"wave.gif\",\"type\":\"IMAGE\",\"resource\":{}}";
        file(gif).getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", file(gif));
        play(gif, 2);
        GifDrawable shown = (GifDrawable) ((ImageView) shown()).getDrawable();
        assertEquals(40, shown.getIntrinsicWidth());
        assertTrue(shown.isRunning());
        nextAfter(2);
    }
}
