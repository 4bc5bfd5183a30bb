/*
 * Drives the module's JS-facing calls through the host helpers. Each test gets a freshly loaded
 * module with RECORD_AUDIO granted, the amplitude-8000 tone as its microphone and durations read
 * from the temporary folder, and each test ends with stop(null). start's callback collects the
 * per-second ticks in ticks, and other answers go to answers, read through lastAnswer and
 * status(). wavData checks a written file's header sizes against its length and returns the PCM
 * byte count that the assertions compare.
 */
package uni.dcloud.io;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.dcloud.io.HostExample.grantRecordAudio;
import static uni.dcloud.io.HostExample.runFor;
import static uni.dcloud.io.HostExample.startRequestedService;

import android.app.Activity;
import android.app.Notification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through KJ_AudioModule, with the host pieces of HostExample. */
@RunWith(RobolectricTestRunner.class)
public class KJ_AudioModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    KJ_AudioModule module;
    final List<JSONObject> ticks = new ArrayList<>();
    final List<JSONObject> answers = new ArrayList<>();
    final JSCallback answer = data -> answers.add((JSONObject) data);

    @Before
    public void loadPlugin() {
        module = HostExample.loadPlugin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        HostExample.microphone(AudioRecorderTest.tone(8000));
        HostExample.mediaDurations(folder.getRoot().getPath());
    }

    @After
    public void stopRecording() {
        module.stop(null);
    }

    JSONObject options(boolean isService) {
        // 8000 Hz mono is 16000 bytes a second, so one second of recording means at least 16000
        // data bytes.
        return JSON.parseObject("{\"sampleRate\":8000,\"numberOfChannels\":1}")
                .fluentPut("filePath", folder.getRoot().getPath()).fluentPut("isService", isService);
    }

    void start(JSONObject options) {
        module.start(options, data -> ticks.add((JSONObject) data));
    }

    JSONObject lastAnswer() {
        return answers.get(answers.size() - 1);
    }

    String status() {
        module.getStatus(answer);
        return lastAnswer().getString("result");
    }

    @Test
    public void appHookHandsTheApplicationToTheServiceStart() throws Exception {
        // isService true makes start ask for houtaiService instead of recording at once.
        start(options(true));
        assertEquals(KJ_AudioModule.houtaiService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The process died and the system restarts the sticky service: no module is left.
        Field last = KJ_AudioModule.class.getDeclaredField("_default");
        // The field is private, so it is reached by reflection; with it null, the restarted
        // service has to stop itself.
        last.setAccessible(true);
        last.set(null, null);
        assertTrue(shadowOf(Robolectric.buildService(KJ_AudioModule.houtaiService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void startShowsTheDefaultNotificationAndTicksWithTheInputsDecibel() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // An afternoon hour here, so that a 12-hour file name would show.
        int hour = (18 - (int) (System.currentTimeMillis() / 3_600_000 % 24) + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (hour > 14 ? "-" + (24 - hour) : "+" + hour)));
        String name = folder.getRoot() + "/" + new SimpleDateFormat("yyyyMMddHH").format(new Date());
        start(options(true));
        // Restored right after start, so only the file name sees the shifted zone.
        TimeZone.setDefault(zone);
        Notification notification = shadowOf(startRequestedService()).getLastForegroundNotification();
        assertEquals("录音服务", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("运行中...", notification.extras.getString(Notification.EXTRA_TEXT));
        // Two whole seconds of ticks with 100 ms to spare.
        runFor(Duration.ofMillis(2100));
        assertEquals(2, ticks.size());
        assertEquals(List.of(true, true), List.of(ticks.get(0).get("result"), ticks.get(1).get("result")));
        assertEquals(List.of(1, 2), List.of(ticks.get(0).get("second"), ticks.get(1).get("second")));
        // Amplitude 8000 has a mean square of 3.2e7, and 10·log10 of that is about 75.05.
        assertEquals(75, ticks.get(1).getDoubleValue("decibel"), 0.1);
        module.stop(answer);
        assertTrue(lastAnswer().getString("filePathName").startsWith(name));
        // With no format in the options, the test expects the .wac extension.
        assertTrue(lastAnswer().getString("filePathName").endsWith(".wac"));
    }

    @Test
    public void withoutPermissionStartFailsAndAsksThenAGrantStarts() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
        start(options(false));
        assertEquals(1, ticks.size());
        assertEquals(false, ticks.get(0).get("result"));
        assertEquals("没有 RECORD_AUDIO 权限", ticks.get(0).get("error"));
        // The failure arrives as a tick with second 0, before any time has been counted.
        assertEquals(0, ticks.get(0).get("second"));
        Activity page = (Activity) module.mWXSDKInstance.getContext();
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // The grant result alone starts the recording, with no second call to start.
        grantRecordAudio(module);
        assertEquals("STATUS_START", status());
    }

    @Test
    public void pauseWritesTheWavSoFarAndClearsTheNotification() throws Exception {
        start(options(true));
        KJ_AudioModule.houtaiService service = startRequestedService();
        runFor(Duration.ofMillis(1200));
        module.pause(answer);
        assertEquals(true, lastAnswer().get("result"));
        // 1.2 s of recording is reported as a whole 1 second.
        assertEquals(1, lastAnswer().get("duration"));
        assertTrue(wavData(lastAnswer().getString("filePathName")) >= 16000);
        assertNull(shadowOf(service).getLastForegroundNotification());
        runFor(Duration.ofMillis(1100));
        // Still one tick: pausing stops the per-second timer.
        assertEquals(1, ticks.size());
    }

    @Test
    public void resumeGoesOnCountingEvenOnASilentInput() throws Exception {
        // Resume before any start answers with the same error that stop uses.
        module.resume(answer);
        assertEquals(false, lastAnswer().get("result"));
        assertEquals("录音尚未开始", lastAnswer().get("error"));
        // Two zero bytes make every sample 0, so the level comes out as negative infinity.
        HostExample.microphone(new byte[2]);
        start(options(false));
        runFor(Duration.ofMillis(1100));
        module.pause(data -> { });
        module.resume(answer);
        assertEquals(true, lastAnswer().get("result"));
        runFor(Duration.ofMillis(1100));
        // The count continues from the pause instead of starting again at 1.
        assertEquals(2, ticks.get(1).get("second"));
        assertEquals(Double.NEGATIVE_INFINITY, ticks.get(1).getDoubleValue("decibel"), 0);
    }

    @Test
    public void stopWritesOneWavOfAllPartsAndIsReadyForANewStart() throws Exception {
        start(options(true));
        KJ_AudioModule.houtaiService service = startRequestedService();
        runFor(Duration.ofMillis(1200));
        module.pause(data -> { });
        module.resume(data -> { });
        runFor(Duration.ofMillis(1200));
        module.stop(answer);
        assertEquals(true, lastAnswer().get("result"));
        // Two parts of 1.2 s each count as 2 seconds and at least 32000 bytes in one WAV.
        assertEquals(2, lastAnswer().get("duration"));
        assertTrue(wavData(lastAnswer().getString("filePathName")) >= 32000);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After stop, a new start without the service goes straight to START.
        start(options(false));
        assertEquals("STATUS_START", status());
    }

    @Test
    public void getStatusNamesEachState() throws Exception {
        assertEquals("STATUS_NO_READY", status());
        start(options(true));
        // With the service asked for, recording waits in READY until houtaiService starts.
        assertEquals("STATUS_READY", status());
        startRequestedService();
        assertEquals("STATUS_START", status());
        module.pause(data -> { });
        assertEquals("STATUS_PAUSE", status());
        module.stop(data -> { });
        assertEquals("STATUS_NO_READY", status());
    }

    @Test
    public void mistakesAnswerFalse() {
        // Without filePath, start fails through its tick callback instead of throwing.
        start(options(false).fluentRemove("filePath"));
        assertEquals(false, ticks.get(0).get("result"));
        assertFalse(ticks.get(0).getString("error").isEmpty());
        // A WAV that can't be written: pause and stop still answer.
        start(options(false).fluentPut("format", "wav/missing"));
        // wavPath points into a folder that does not exist, so writeWav fails and both pause and
        // the first stop answer false; the recorder is still released, so the second stop finds
        // nothing to stop.
        module.pause(answer);
        assertEquals(false, lastAnswer().get("result"));
        module.stop(answer);
        assertEquals(false, lastAnswer().get("result"));
        module.stop(answer);
        assertEquals("录音尚未开始", lastAnswer().get("error"));
    }

    /** The WAV's data size, checked against its header and the file's length. */
    static int wavData(String path) throws IOException {
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size must be the length minus 8, and the data size the length minus 44.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
        return wav.length - 44;
    }
}
