/*
 * Part of the JSR-135 stand-in (see Manager): plays a recording of the formats the stand-in
 * microphone writes (audio/amr, audio/3gp). It reads the whole stream, and while started its
 * media time runs up to a duration that follows the stream's length; then it ends with
 * END_OF_MEDIA. Nothing is heard.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class RecordingPlayer implements Player {

    private final String type;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long position;
    private long startedAt;
    private Thread clock;

    RecordingPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = stream.read()) != -1) bytes.write(b);
        byte[] data = bytes.toByteArray();
        if (data.length <= CapturePlayer.AMR_HEADER.length) throw new MediaException("no sound in the stream");
        this.type = type;
        duration = (data.length - CapturePlayer.AMR_HEADER.length) * 1000000L / CapturePlayer.AUDIO_RATE;
    }

    public void realize() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) return;
        if (position >= duration) position = 0;
        state = STARTED;
        startedAt = System.currentTimeMillis();
        tell(PlayerListener.STARTED, new Long(position));
        final long left = duration - position;
        clock = new Thread() {
            public void run() {
                try {
                    Thread.sleep(left / 1000);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (RecordingPlayer.this) {
                    if (clock != this || state != STARTED) return;
                    position = duration;
                    state = PREFETCHED;
                }
                tell(PlayerListener.END_OF_MEDIA, new Long(duration));
            }
        };
        clock.start();
    }

    public synchronized void stop() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
        if (state != STARTED) return;
        position = getMediaTime();
        state = PREFETCHED;
        clock.interrupt();
        clock = null;
        tell(PlayerListener.STOPPED, new Long(position));
    }

    public void deallocate() {
        // A started player is left as it is, and a closed one gives no IllegalStateException,
        // unlike JSR-135.
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (clock != null) clock.interrupt();
        clock = null;
        state = CLOSED;
        tell(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException("not realized");
        boolean running = state == STARTED;
        if (running) stop();
        position = Math.max(0, Math.min(now, duration));
        if (running) start();
        return position;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) return Math.min(duration, position + (System.currentTimeMillis() - startedAt) * 1000);
        return position;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The count is ignored, so the recording never loops, and 0 is not refused with
     * IllegalArgumentException as it is in JSR-135.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control getControl(String type) {
        // Every name gives null and the state is not checked, where JSR-135 throws
        // IllegalStateException while the player is unrealized or closed.
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    private void tell(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
