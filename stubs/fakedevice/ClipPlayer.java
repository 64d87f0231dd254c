/*
 * Stand-in for the phone's speaker: a Player for an audio clip (Manager.createPlayer(InputStream,
 * type)). It plays no sound; it runs for the clip's length and then reports END_OF_MEDIA and goes back
 * to PREFETCHED, as MMAPI does. The length comes from the bytes where the format tells it: WAV (RIFF
 * header: data size / byte rate) and AMR-NB ("#!AMR\n", 20 ms per frame); any other clip runs for
 * DEFAULT_LENGTH ms.
 */
package fakedevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

public class ClipPlayer extends BasePlayer {

    /** run time in ms of a clip whose format gives no length */
    public static final long DEFAULT_LENGTH = 1000;

    private final long length;     // ms
    private long mediaTime;        // ms, at the last stop
    private long startedAt;        // System.currentTimeMillis() at start, while STARTED
    private int loops = 1;         // -1 = for ever
    private int loopsLeft;
    private TimerTask end;

    public ClipPlayer(InputStream in, String type) throws IOException {
        super(type);
        byte[] clip = readAll(in);
        long ms = wavLength(clip);
        if (ms < 0) {
            ms = amrLength(clip);
        }
        length = ms < 0 ? DEFAULT_LENGTH : ms;
    }

    protected void doStart() {
        if (mediaTime >= length) {
            mediaTime = 0;
        }
        if (loopsLeft == 0) {
            loopsLeft = loops;
        }
        startedAt = System.currentTimeMillis();
        end = new TimerTask() {
            public void run() {
                reachedEnd();
            }
        };
        timer.schedule(end, length - mediaTime);
    }

    protected void doStop() {
        end.cancel();
        mediaTime = Math.min(length, mediaTime + System.currentTimeMillis() - startedAt);
    }

    private synchronized void reachedEnd() {
        if (state != STARTED) {
            return;
        }
        mediaTime = length;
        if (loopsLeft > 0) {
            loopsLeft--;
        }
        if (loopsLeft != 0) {
            // another round of the loop count
            post(PlayerListener.END_OF_MEDIA, new Long(length * 1000));
            mediaTime = 0;
            doStart();
            return;
        }
        state = PREFETCHED;
        post(PlayerListener.END_OF_MEDIA, new Long(length * 1000));
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        long ms = Math.max(0, Math.min(length, now / 1000));
        if (state == STARTED) {
            end.cancel();
            mediaTime = ms;
            doStart();
        } else {
            mediaTime = ms;
        }
        return ms * 1000;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        long ms = mediaTime;
        if (state == STARTED) {
            ms = Math.min(length, mediaTime + System.currentTimeMillis() - startedAt);
        }
        return ms * 1000;
    }

    public long getDuration() {
        checkOpen();
        return length * 1000;
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (count == 0 || state == STARTED) {
            throw count == 0 ? (RuntimeException) new IllegalArgumentException()
                    : new IllegalStateException();
        }
        loops = count;
        loopsLeft = 0;
    }

    protected Control findControl(String name) {
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** ms of a RIFF/WAVE clip, -1 when it is not one */
    private static long wavLength(byte[] b) {
        if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) {
            return -1;
        }
        long byteRate = -1;
        int i = 12;
        while (i + 8 <= b.length) {
            long size = le32(b, i + 4);
            if (tag(b, i, "fmt ") && i + 20 <= b.length) {
                byteRate = le32(b, i + 16);
            } else if (tag(b, i, "data")) {
                if (byteRate <= 0) {
                    return -1;
                }
                size = Math.min(size, b.length - i - 8);
                return size * 1000 / byteRate;
            }
            if (size > b.length) {
                return -1;
            }
            i += 8 + size + (size & 1);
        }
        return -1;
    }

    // AMR-NB frame bytes (header byte included) for frame types 0..15
    private static final int[] AMR_FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    /** ms of an AMR-NB file clip, -1 when it is not one */
    private static long amrLength(byte[] b) {
        if (b.length < 6 || !tag(b, 0, "#!AMR\n")) {
            return -1;
        }
        long frames = 0;
        int i = 6;
        while (i < b.length) {
            i += AMR_FRAME[(b[i] >> 3) & 0x0f];
            frames++;
        }
        return frames * 20;
    }

    private static boolean tag(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (b[at + i] != (byte) s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16
                | (b[at + 3] & 0xffL) << 24;
    }
}
