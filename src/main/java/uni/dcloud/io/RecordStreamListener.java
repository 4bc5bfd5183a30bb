/*
 * Listener passed to AudioRecorder.startRecord; the module reads only its decibel argument.
 */
package uni.dcloud.io;

public interface RecordStreamListener {
    public void recordOfByte(double decibel, int startIndex, byte[] dbuff, int cursize, int nwrite);
}
