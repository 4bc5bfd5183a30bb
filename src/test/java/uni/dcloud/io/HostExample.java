/*
 * Plays the host around the plug-in. It loads the module the way the runtime does, grants the
 * audio permission and starts the requested service. It also feeds a looping PCM source to every
 * AudioRecord and gives MediaPlayer each WAV's duration from its header. The other tests share
 * these static helpers, and run() chains them into one session set by the mic and options system
 * properties, printing every callback.
 */
package uni.dcloud.io;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the app runtime, Android and the device around the plug-in under Robolectric,
 * and does nothing of the plug-in's own work. Run by the README's command:
 * mvn -q test -Dtest=HostExample -Dmic=&lt;WAV or raw 16-bit PCM&gt; -Doptions='&lt;start's JSON&gt;'
 * The tests use its host pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The runtime's part: the app hook at app start, then a module on a page of the entry Activity. */
    static KJ_AudioModule loadPlugin() {
        new KJ_Audio_AppProxy().onCreate(RuntimeEnvironment.getApplication());
        KJ_AudioModule module = new KJ_AudioModule();
        // setup() takes the Activity through its start-up, so the page can request permissions.
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        return module;
    }

    /** The user grants RECORD_AUDIO and the runtime passes the result to the module. */
    static void grantRecordAudio(KJ_AudioModule module) {
        // The shadow grant comes first, so permission checks made after the callback also succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        module.onRequestPermissionsResult(100, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The system starts the service that was asked for, if any. */
    static KJ_AudioModule.houtaiService startRequestedService() {
        // Taking the intent consumes it, so a later call returns null unless another start was
        // asked for.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null
                : Robolectric.buildService(KJ_AudioModule.houtaiService.class, intent).create().startCommand(0, 1).get();
    }

    /** The microphone: plays pcm, looped, in real time. */
    static void microphone(byte[] pcm) {
        // The source provider is static, and the position lives in this provider, so every
        // AudioRecord made after this call, including a recorder resumed after a pause, continues
        // the same loop.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            int position;

            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        // The chunk is there once its time has passed; stop() ends the wait with nothing.
                        long end = System.nanoTime() + size * 1_000_000_000L / (record.getSampleRate() * record.getChannelCount() * 2);
                        while (System.nanoTime() < end) {
                            // Returns 0 once recording stops, so stop() ends a blocked read
                            // quickly and readData writes nothing for it.
                            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                return 0;
                            }
                            LockSupport.parkNanos(5_000_000);
                        }
                        for (int i = 0; i < size; i++, position = (position + 1) % pcm.length) {
                            data[offset + i] = pcm[position];
                        }
                        return size;
                    }
                };
            }
        });
    }

    /** MediaPlayer learns the duration of a file in folder from its WAV header. */
    static void mediaDurations(String folder) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The folder is listed at each lookup, so WAVs written after this call are found.
            for (File file : new File(folder).listFiles()) {
                if (source.equals(DataSource.toDataSource(folder + "/" + file.getName()))) {
                    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                    try (InputStream in = new FileInputStream(file)) {
                        in.readNBytes(header.array(), 0, 44);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    // Offset 40 holds the data size and offset 28 the byte rate; 32000 bytes at
                    // 16000 per second give 2000 ms.
                    return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0);
                }
            }
            // A source outside the folder gets null.
            return null;
        });
    }

    /** Lets the given time pass, in real time and on the main looper alike. */
    static void runFor(Duration duration) throws InterruptedException {
        // Advances in 100 ms steps and counts up to the next whole step: 2100 ms is 21 steps and
        // 1250 ms is 13.
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The PCM data of a WAV file, or the file itself when it is raw PCM. */
    static byte[] pcmOf(byte[] file) {
        ByteBuffer bytes = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length >= 12 && bytes.getInt(0) == 0x46464952) { // "RIFF"
            // Walks the chunks from offset 12, each an 8-byte header followed by its stated size.
            for (int at = 12; at + 8 <= file.length; at += 8 + bytes.getInt(at + 4)) {
                if (bytes.getInt(at) == 0x61746164) { // "data"
                    // The end is clamped to the file, so a size larger than what is there gives
                    // what is there.
                    return Arrays.copyOfRange(file, at + 8, (int) Math.min(file.length, at + 8L + bytes.getInt(at + 4)));
                }
            }
        }
        // Anything without a RIFF data chunk is taken as raw PCM.
        return file;
    }

    @Test
    public void run() throws Exception {
        JSONObject options = JSON.parseObject(System.getProperty("options"));
        microphone(pcmOf(Files.readAllBytes(Paths.get(System.getProperty("mic")))));
        // filePath in the options must be the folder the WAVs go to, or MediaPlayer gets no
        // durations.
        mediaDurations(options.getString("filePath"));
        KJ_AudioModule module = loadPlugin();
        JSCallback print = System.out::println;

        module.start(options, print);
        Activity page = (Activity) module.mWXSDKInstance.getContext();
        System.out.println("permission requested: " + Arrays.toString(shadowOf(page).getLastRequestedPermission().requestedPermissions));
        grantRecordAudio(module);
        KJ_AudioModule.houtaiService service = startRequestedService();
        // Null when the options asked for no service.
        if (service != null) {
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        runFor(Duration.ofSeconds(3));
        module.getStatus(print);
        module.pause(print);
        module.getStatus(print);
        module.resume(print);
        runFor(Duration.ofSeconds(3));
        module.stop(print);
        module.getStatus(print);
    }
}
