/*
 * Runs the shared AudioRecorder against HostExample's looping fake microphone. It checks that a
 * pause and a resume yield one WAV whose header and data match the tone fed in, that the reported
 * level follows mean-square power, and that calls out of order throw. Every test ends with the
 * recorder stopped, because getInstance hands each test the same object.
 */
package uni.dcloud.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioRecorder's rules, with the microphone of HostExample. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final AudioRecorder recorder = AudioRecorder.getInstance();
    final List<Boolean> written = new CopyOnWriteArrayList<>();

    /** 16-bit samples of a sine wave, 16 to the period. */
    static byte[] tone(int amplitude) {
        // Sixteen shorts make 32 bytes, one whole period that the microphone repeats.
        ByteBuffer pcm = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16; i++) {
            pcm.putShort((short) Math.round(amplitude * Math.sin(2 * Math.PI * i / 16)));
        }
        return pcm.array();
    }

    @Test
    public void oneWavOfBothPartsAsFedInMonoAndStereo() throws Exception {
        for (int channels = 1; channels <= 2; channels++) {
            byte[] pcm = tone(8000);
            HostExample.microphone(pcm);
            // A fresh microphone on each pass restarts the tone at its first byte, and this check
            // relies on that.
            recorder.createDefaultAudio(folder.getRoot().getPath(), "part" + channels, "wav", 8000, channels);
            recorder.startRecord((decibel, startIndex, dbuff, cursize, nwrite) -> { });
            // Real time has to pass, because the fake microphone hands out a chunk only once its
            // play time is over.
            Thread.sleep(625);
            recorder.pauseRecord(written::add);
            String path = folder.getRoot() + "/part" + channels + ".wav";
            // A non-empty first part, and a larger file after stop, show that the second part was
            // added to the same store.
            int firstPart = KJ_AudioModuleTest.wavData(path);
            recorder.startRecord((decibel, startIndex, dbuff, cursize, nwrite) -> { });
            Thread.sleep(625);
            recorder.stopRecord(written::add);
            assertTrue(KJ_AudioModuleTest.wavData(path) > firstPart && firstPart > 0);
            byte[] wav = Files.readAllBytes(Paths.get(path));
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(wav, 0, 4));
            assertEquals("WAVEfmt ", new String(wav, 8, 8));
            assertEquals(1, header.getShort(20));
            assertEquals(channels, header.getShort(22));
            assertEquals(8000, header.getInt(24));
            assertEquals(8000 * channels * 2, header.getInt(28));
            assertEquals(channels * 2, header.getShort(32));
            assertEquals(16, header.getShort(34));
            assertEquals("data", new String(wav, 36, 4));
            for (int i = 44; i < wav.length; i++) {
                // The data equals the tone looped from its start only if every chunk read before
                // and after the pause was written once, in order.
                assertEquals(pcm[(i - 44) % pcm.length], wav[i]);
            }
            // release deleted the .pcm once the WAV was written.
            assertTrue(Files.notExists(Paths.get(folder.getRoot() + "/part" + channels + ".pcm")));
        }
        // One pause and one stop for each of the two channel counts.
        assertEquals(List.of(true, true, true, true), written);
    }

    @Test
    public void decibelIsTheMeanSquareOfTheChunkSoLouderReadsHigher() throws Exception {
        // A sine's mean square is A²/2: 1000 gives about 57.0 and 16000 about 81.1; the 0.1 margin
        // covers the rounding of samples to shorts.
        assertEquals(10 * Math.log10(1000.0 * 1000 / 2), decibelOf(tone(1000)), 0.1);
        assertEquals(10 * Math.log10(16000.0 * 16000 / 2), decibelOf(tone(16000)), 0.1);
    }

    double decibelOf(byte[] pcm) throws Exception {
        HostExample.microphone(pcm);
        List<Double> decibels = new CopyOnWriteArrayList<>();
        recorder.createDefaultAudio(folder.getRoot().getPath(), "level", "wav", 8000, 1);
        recorder.startRecord((decibel, startIndex, dbuff, cursize, nwrite) -> decibels.add(decibel));
        Thread.sleep(625);
        recorder.stopRecord(written::add);
        // Only the first chunk's level is used.
        return decibels.get(0);
    }

    @Test
    public void refusesWhatItCannotDo() {
        assertThrows(IllegalStateException.class, () -> recorder.pauseRecord(written::add));
        assertThrows(IllegalStateException.class, () -> recorder.stopRecord(written::add));
        assertThrows(IllegalStateException.class, () -> recorder.startRecord((decibel, startIndex, dbuff, cursize, nwrite) -> { }));
        // Rate 1 is rejected by AudioRecord, and the assertion below shows release has already
        // reset the status.
        assertThrows(IllegalArgumentException.class, () -> recorder.createDefaultAudio(folder.getRoot().getPath(), "rate", "wav", 1, 1));
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());
        assertTrue(written.isEmpty());
    }
}
