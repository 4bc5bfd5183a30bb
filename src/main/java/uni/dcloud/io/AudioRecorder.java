/*
 * Records 16-bit PCM from the microphone through one shared AudioRecord. A reader thread appends
 * each chunk to a .pcm file and reports its level to a listener. createDefaultAudio must come
 * first; startRecord runs the reader, and pauseRecord or stopRecord ends it before writeWav copies
 * the whole .pcm behind a new WAV header. The volatile status is the only signal between the
 * caller's thread and the reader. A pause keeps the device and the .pcm, so resumed audio goes on
 * in the same file; stopRecord's release deletes both.
 */
package uni.dcloud.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records the microphone as 16-bit PCM into a store beside the recording, and writes the WAV of
 * everything recorded so far on pause and stop.
 */
public class AudioRecorder {

    /**
     * NO_READY until createDefaultAudio, READY after it, START while the reader runs, PAUSE after
     * pause or stop, and NO_READY again once release runs.
     */
    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE
    }

    public interface PCMToWAVListener {
        void callBack(boolean b);
    }

    private static AudioRecorder instance;

    /**
     * The reader thread polls this in its loop while other threads write it, so without volatile
     * the reader might never see START change and would never leave its loop.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private int bufferSize;
    private Thread readThread;
    private File pcmFile;
    private OutputStream pcmOut;
    private String wavPath;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Prepares the microphone and the PCM store in filePath. While paused it keeps what was
     * recorded, and the WAV takes the new name.
     */
    public void createDefaultAudio(String filePath, String fileName, String format, int sampleRate, int numberOfChannels) throws IOException {
        if (status == Status.STATUS_START) {
            throw new IllegalStateException("正在录音");
        }
        if (status != Status.STATUS_PAUSE) {
            // Frees any earlier AudioRecord, deletes any earlier .pcm and resets status, so
            // preparing twice in READY throws away the first store.
            release();
            int channelConfig = numberOfChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            // Twice the minimum: still a whole number of frames.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
            // An unsupported rate makes this throw IllegalArgumentException before any file is
            // opened, and status stays NO_READY from the release above.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            pcmFile = new File(filePath + "/" + fileName + ".pcm");
            // Truncates any file of that name, so a new recording never continues an old store.
            pcmOut = new FileOutputStream(pcmFile);
            status = Status.STATUS_READY;
        }
        wavPath = filePath + "/" + fileName + "." + format;
    }

    /**
     * Works from READY or PAUSE; from PAUSE the same device and stream are reused and the new
     * reader continues the file.
     */
    public void startRecord(RecordStreamListener listener) {
        if (status == Status.STATUS_NO_READY) {
            throw new IllegalStateException("录音尚未初始化");
        }
        if (status == Status.STATUS_START) {
            throw new IllegalStateException("正在录音");
        }
        audioRecord.startRecording();
        // Set before the thread starts, so the reader's loop condition already holds on its first
        // check.
        status = Status.STATUS_START;
        readThread = new Thread(() -> readData(listener));
        readThread.start();
    }

    public void pauseRecord(PCMToWAVListener listener) {
        if (status != Status.STATUS_START) {
            throw new IllegalStateException("没有在录音");
        }
        stopReading();
        listener.callBack(writeWav());
    }

    public void stopRecord(PCMToWAVListener listener) throws IOException {
        if (status == Status.STATUS_START) {
            stopReading();
        } else if (status != Status.STATUS_PAUSE) {
            throw new IllegalStateException("录音尚未开始");
        }
        boolean written = writeWav();
        release();
        listener.callBack(written);
    }

    /**
     * The order matters: the status flip ends the reader's loop, stop() lets a pending read
     * return, and the join makes sure every chunk is in the file before writeWav reads its length.
     */
    private void stopReading() {
        status = Status.STATUS_PAUSE;
        audioRecord.stop();
        try {
            readThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void readData(RecordStreamListener listener) {
        byte[] buffer = new byte[bufferSize];
        // FileOutputStream writes straight through, so the length counts every byte from earlier
        // parts, and nwrite gives the listener the running total across resumes.
        int nwrite = (int) pcmFile.length();
        try {
            while (status == Status.STATUS_START) {
                int cursize = audioRecord.read(buffer, 0, bufferSize);
                // Zero or a negative error code is skipped; only real data reaches the file and
                // the listener.
                if (cursize > 0) {
                    pcmOut.write(buffer, 0, cursize);
                    nwrite += cursize;
                    // Runs on the reader thread with a start index of 0 and the reused buffer.
                    listener.recordOfByte(decibel(buffer, cursize), 0, buffer, cursize, nwrite);
                }
            }
        } catch (IOException e) {
            Log.e("AudioRecorder", "PCM write failed", e);
        }
    }

    /** 10·log10 of the mean square of the chunk's 16-bit little-endian samples. */
    private static double decibel(byte[] data, int size) {
        double sum = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            // The low byte is masked and the high byte keeps its sign; bytes 0x18, 0xFC give
            // 0xFC18, which the short cast reads as -1000.
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += (double) sample * sample;
        }
        // A sine of amplitude 1000 has a mean square of 500000, giving about 57.0; an all-zero
        // chunk gives log10(0), which is negative infinity.
        return 10 * Math.log10(sum / (size / 2));
    }

    /** Writes a 44-byte RIFF/WAVE header and all the PCM recorded so far to wavPath. */
    private boolean writeWav() {
        long dataSize = pcmFile.length();
        int channels = audioRecord.getChannelCount();
        int sampleRate = audioRecord.getSampleRate();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the data plus the 36 header bytes after it; fmt is 16 bytes, format 1 means
        // PCM, and at 8000 Hz mono the byte rate is 16000 and each frame is 2 bytes.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataSize))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        // The WAV is rebuilt whole on every call. A path that can't be opened, such as one in a
        // missing folder, logs and returns false instead of throwing.
        try (InputStream in = new FileInputStream(pcmFile); OutputStream out = new FileOutputStream(wavPath)) {
            out.write(header.array());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e("AudioRecorder", "WAV write failed", e);
            return false;
        }
    }

    /** Frees the microphone and removes the PCM store. */
    private void release() throws IOException {
        status = Status.STATUS_NO_READY;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (pcmOut != null) {
            pcmOut.close();
            pcmOut = null;
            // The store is deleted only when a stream was open, that is, after a
            // createDefaultAudio that succeeded.
            pcmFile.delete();
        }
    }
}
