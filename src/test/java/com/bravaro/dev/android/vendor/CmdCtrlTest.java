package com.bravaro.dev.android.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ADWApiManager;
import android.app.Application;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.android.server.hisense.IHisenseAidlInterface;
import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.StoragePaths;
import com.ralsadex.tv.api.ITvApi;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Each back-end as CmdCtrlFactory.getCmdCtrl() picks it for the device's
 * maker, driving its device: broadcasts, the vendor services (stand-ins), root (the su stand-in's log), the
 * local TCP and REST services. The board SDKs' native libraries are played by the shadows below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CmdCtrlTest.SmdtLib.class, CmdCtrlTest.AdwRom.class})
public class CmdCtrlTest {
    /** The SMDT board library (JNI of SmdtManager): present or not; keeps the backlight it is given. */
    @Implements(value = SmdtManager.class, isInAndroidSdk = false)
    public static class SmdtLib {
        static boolean present;
        static int backLight = 1;

        @Implementation
        protected static String version() {
            if (!present) throw new UnsatisfiedLinkError("no libsmdt");
            return "smdt";
        }

        @Implementation
        protected static int setBackLight(int onOff) {
            backLight = onOff;
            return 0;
        }
    }

    /** Whether the ROM has the ADW API (a board without it has no such class). */
    @Implements(value = ADWApiManager.class, isInAndroidSdk = false)
    public static class AdwRom {
        static boolean present;

        @Implementation
        protected long GetDeviceRamSize() {
            if (!present) throw new NoClassDefFoundError("android/app/ADWApiManager");
            return 2L << 30;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File suLog = new File(System.getenv("SU_LOG"));
    private final List<AutoCloseable> servers = new ArrayList<>();
    private long suMark;

    @Before
    public void setUp() {
        ContextHolder.getInstance().setContext(app);
        SmdtLib.present = true;
        AdwRom.present = true;
        suMark = suLog.length();
    }

    @After
    public void tearDown() throws Exception {
        AgentPref.getInstance().setSonyProfessionalDisplay(false);
        for (AutoCloseable server : servers) server.close();
    }

    private static CmdCtrl ctrl(String manufacturer, String model) {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        CmdCtrl c = CmdCtrlFactory.getCmdCtrl();
        shadowOf(Looper.getMainLooper()).idle(); // vendor services bind
        return c;
    }

    private String suSince() throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(suLog, "r")) {
            byte[] b = new byte[(int) (f.length() - suMark)];
            f.seek(suMark);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    private List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void picksTheBackEndOfEachDevice() {
        String[][] rows = {
                // maker, model, vendor API present, Sony professional set, chosen class
                {"Hisilicon", "x", "y", "y", "HisiliconCmdCtrl"},
                {"TPV", "x", "y", "n", "TPVCmdCtrl"},
                {"Shimeta", "x", "n", "n", "SMDTCmdCtrl"},
                {"rockchip", "x", "y", "y", "RockchipAWDCmdCtrl"},
                {"Rockchip", "x", "n", "n", "RockchipCmdCtrl"},
                {"Sony", "x", "y", "y", "SonyProfessionalCmdCtrl"},
                {"Amlogic", "WYST-T972", "y", "y", "SonyProfessionalCmdCtrl"},
                {"Sony", "x", "y", "n", "SonyCmdCtrl"},
                {"TCL Multimedia", "x", "y", "n", "TCLCmdCtrl"},
                {"Vestel", "x", "y", "n", "VestelCmdCtrl"},
                {"Allwinner", "x", "y", "n", "SMDTCmdCtrl"},
                {"allwinner", "x", "n", "n", "GenericCmdCtrl"},
                {"IAdea", "x", "y", "n", "IadeaCmdCtrl"},
                {"Hisense", "x", "y", "n", "HisenseCmdCtrl"},
                {"Amlogic", "wyst-t972", "y", "n", "T972AmlogicCmdCtrl"},
                {"Amlogic", "X96", "y", "n", "GenericCmdCtrl"},
                {"robolectric", "x", "y", "n", "GenericCmdCtrl"},
        };
        for (String[] row : rows) {
            SmdtLib.present = AdwRom.present = row[2].equals("y");
            AgentPref.getInstance().setSonyProfessionalDisplay(row[3].equals("y"));
            assertEquals(Arrays.toString(row), row[4], ctrl(row[0], row[1]).getClass().getSimpleName());
        }
    }

    @Test
    public void volumeSetOnTheTenStepScaleReadsBack() {
        CmdCtrl c = ctrl("robolectric", "x");
        for (int level = 0; level <= 10; level++) {
            c.setVolume(app, level);
            assertEquals(level, c.getVolume(app));
        }
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void broadcastBackEndsTurnTheScreenOffAndReboot() throws Exception {
        long nextOn = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3);
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(nextOn);

        CmdCtrl hisilicon = ctrl("Hisilicon", "x");
        long now = System.currentTimeMillis();
        hisilicon.setScreenOFF(app, nextOn);
        hisilicon.reboot(app);
        List<Intent> sent = broadcasts();
        assertEquals(3, sent.size());
        assertEquals("com.tpv.action.SetPowerOnTime", sent.get(0).getAction());
        assertEquals(on.get(Calendar.HOUR_OF_DAY), sent.get(0).getIntExtra("hour", -1));
        assertEquals(on.get(Calendar.MINUTE), sent.get(0).getIntExtra("minute", -1));
        assertEquals("com.tpv.action.SetPowerOffTime", sent.get(1).getAction());
        Calendar off = Calendar.getInstance();
        off.setTimeInMillis(now + TimeUnit.MINUTES.toMillis(1));
        assertEquals(off.get(Calendar.HOUR_OF_DAY), sent.get(1).getIntExtra("hour", -1));
        assertEquals(off.get(Calendar.MINUTE), sent.get(1).getIntExtra("minute", -1));
        assertEquals("cms.intent.action.REBOOT", sent.get(2).getAction());

        CmdCtrl tpv = ctrl("TPV", "x");
        assertThrows(RuntimeException.class, () -> tpv.setScreenOFF(app, nextOn));
        tpv.reboot(app);
        sent = broadcasts();
        assertEquals(1, sent.size());
        assertEquals("php.intent.action.REBOOT", sent.get(0).getAction());
        assertTrue((sent.get(0).getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);

        SmdtLib.present = AdwRom.present = false;
        CmdCtrl rockchip = ctrl("rockchip", "x");
        rockchip.setScreenOFF(app, nextOn);
        rockchip.reboot(app);
        sent = broadcasts();
        assertEquals(2, sent.size());
        assertEquals("android.intent.action.gotosleep", sent.get(0).getAction());
        assertEquals("android.intent.action.sleep", sent.get(1).getAction());

        CmdCtrl t972 = ctrl("Amlogic", "WYST-T972");
        t972.setScreenOFF(app, System.currentTimeMillis() + 5000); // on again before it could go off
        assertEquals(0, broadcasts().size());
        now = System.currentTimeMillis();
        t972.setScreenOFF(app, nextOn);
        t972.reboot(app);
        sent = broadcasts();
        assertEquals(2, sent.size());
        off.setTimeInMillis(now + TimeUnit.SECONDS.toMillis(15));
        Calendar[] when = {on, off};
        for (int i = 0; i < 2; i++) {
            Intent intent = sent.get(i);
            assertEquals("android.intent.action.setpoweronoff", intent.getAction());
            assertEquals(i + 1, intent.getIntExtra("mAttribute", -1));
            assertEquals(when[i].get(Calendar.YEAR), intent.getIntExtra("year", -1));
            assertEquals(when[i].get(Calendar.MONTH), intent.getIntExtra("month", -1));
            assertEquals(when[i].get(Calendar.DAY_OF_MONTH), intent.getIntExtra("day", -1));
            assertEquals(when[i].get(Calendar.HOUR_OF_DAY), intent.getIntExtra("hour", -1));
            assertEquals(when[i].get(Calendar.MINUTE), intent.getIntExtra("minute", -1));
        }
        assertEquals("reboot\nreboot\n", suSince().replace("ls\n", ""));
    }

    @Test
    public void sdkBackEndsDriveTheirVendorServices() throws Exception {
        long nextOn = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3);
        Object tv = ITvApi.Stub.asInterface(null);
        CmdCtrl tcl = ctrl("TCL Multimedia", "x");
        tcl.setScreenOFF(app, nextOn);
        tcl.reboot(app);
        assertEquals(true, ReflectionHelpers.getField(tv, "suspended"));
        assertEquals(true, ReflectionHelpers.getField(tv, "rebootRequested"));

        Object hisense = IHisenseAidlInterface.Stub.asInterface(null);
        CmdCtrl hisenseCtrl = ctrl("Hisense", "x");
        hisenseCtrl.setScreenOFF(app, nextOn);
        hisenseCtrl.reboot(app);
        assertEquals(1, (int) ReflectionHelpers.getField(hisense, "screenState"));
        assertEquals(true, ReflectionHelpers.getField(hisense, "rebootRequested"));
        StoragePaths.init(new File(app.getFilesDir(), "ext").getPath(), app.getFilesDir().getPath()); // the snaps' temp folder
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        for (File snap : Arrays.asList(tcl.takeImgSnap("snap_1"), hisenseCtrl.takeImgSnap("snap_2"))) {
            Bitmap shot = BitmapFactory.decodeFile(snap.getPath());
            assertEquals(snap.getName(), screen.widthPixels + "x" + screen.heightPixels, shot.getWidth() + "x" + shot.getHeight());
        }

        ctrl("rockchip", "x").setScreenOFF(app, nextOn);
        assertEquals(false, ReflectionHelpers.getStaticField(ADWApiManager.class, "sLcdOn"));

        ctrl("Shimeta", "x").setScreenOFF(app, nextOn);
        assertEquals(0, SmdtLib.backLight);
    }

    /** Serves one request line per connection on a localhost port, answering reply(line). */
    private List<String> serve(int port, Function<String, String> reply) throws IOException {
        List<String> got = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        servers.add(server);
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    got.add(line);
                    s.getOutputStream().write(reply.apply(line).getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return got;
    }

    @Test
    public void vestelSpeaksItsTextProtocol() throws Exception {
        List<String> got = serve(1986, line -> line.equals("GETMUTE") ? "MUTE OFF\n" : "OK\n");
        CmdCtrl vestel = ctrl("Vestel", "x");
        vestel.setScreenOFF(app, 0);
        vestel.reboot(app);
        assertEquals(Arrays.asList("TOF", "GETMUTE", "SETMUTE", "reboot"), got);
    }

    @Test
    public void sonyProfessionalMutesPictureThenSoundOverSimpleIpControl() throws Exception {
        String ok = "*SA%s0000000000000000\n";
        String[] pictureAnswer = {"*SNPOWR0000000000000001\n" + String.format(ok, "PMUT")}; // a notice comes first
        List<String> got = serve(20060, line -> line.startsWith("*SCPMUT") ? pictureAnswer[0] : String.format(ok, "AMUT"));
        AgentPref.getInstance().setSonyProfessionalDisplay(true);
        CmdCtrl sony = ctrl("Sony", "x");
        sony.setScreenOFF(app, 0);
        assertEquals(Arrays.asList("*SCPMUT0000000000000001", "*SCAMUT0000000000000001"), got);

        pictureAnswer[0] = "*SAPMUTFFFFFFFFFFFFFFFF\n"; // the display refuses
        got.clear();
        assertThrows(IOException.class, () -> sony.setScreenOFF(app, 0));
        assertEquals(Arrays.asList("*SCPMUT0000000000000001"), got);
    }

    @Test
    public void iadeaCallsItsRestApiWithOneToken() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 5);
        servers.add(() -> server.stop(0));
        server.createContext("/v2/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            got.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] out = (exchange.getRequestURI().getPath().endsWith("oauth2/token")
                    ? "{\"access_token\":\"t1\",\"expires_in\":3600}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        CmdCtrl iadea = ctrl("iadea", "x");
        iadea.setScreenOFF(app, 0);
        iadea.reboot(app);
        assertEquals(3, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("POST /v2/oauth2/token "));
        JSONObject grant = new JSONObject(got.get(0).substring(got.get(0).indexOf('{')));
        assertEquals("password", grant.getString("grant_type"));
        assertEquals("admin", grant.getString("username"));
        assertEquals("", grant.getString("password"));
        assertTrue(got.get(1), got.get(1).startsWith("POST /v2/hardware/display?access_token=t1 "));
        JSONObject power = new JSONObject(got.get(1).substring(got.get(1).indexOf('{')));
        assertEquals("0", power.getString("id"));
        assertEquals("standby", power.getString("power"));
        assertTrue(got.get(2), got.get(2).startsWith("POST /v2/task/reboot?access_token=t1 "));
    }

    @Test
    public void genericRunsRootCommands() throws Exception {
        CmdCtrl generic = ctrl("robolectric", "x");
        generic.setScreenOFF(app, 0);
        generic.reboot(app);
        assertEquals("input keyevent KEYCODE_POWER\nreboot\n", suSince().replace("ls\n", ""));
    }
}
