/*
 * Part of the JSR-135 stand-in (see Manager): a camera (capture://video) or a microphone
 * (capture://audio). The camera's VideoControl takes snapshots that it draws itself, JPEG or PNG
 * at the size asked; its RecordControl writes a 3GP-like stream, the microphone's an AMR stream,
 * that grows with the time recorded.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl, RecordControl {

    /** Bytes a second: AMR-NB 12.2 kbit/s for sound, a little more for video. */
    static final int AUDIO_RATE = 1600, VIDEO_RATE = 8000;
    static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    static final byte[] VIDEO_HEADER = {0, 0, 0, 20, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0, '3', 'g', 'p', '4'};

    private final boolean video;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private OutputStream stream;
    private Thread recorder;
    private volatile boolean recording;
    private int shots;

    CapturePlayer(boolean video) {
        this.video = video;
    }

    // Player

    public void realize() throws MediaException {
        check();
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    /**
     * Unlike JSR-135, where start on a started player is ignored, this stub sends STARTED again on
     * every call, and its STARTED and STOPPED events carry null where the spec gives the media
     * time as a Long.
     */
    public void start() throws MediaException {
        prefetch();
        state = STARTED;
        tell(PlayerListener.STARTED, null);
    }

    public void stop() throws MediaException {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.STOPPED, null);
        }
    }

    /**
     * A started player drops straight to REALIZED here with no STOPPED event, whereas JSR-135 has
     * deallocate stop a started player first.
     */
    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) state = REALIZED;
    }

    public void close() {
        stopRecord();
        state = CLOSED;
        tell(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        check();
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return video ? "video/3gpp" : "audio/amr";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Only the text after the last dot is matched, so any package prefix is accepted, and the
     * state is not checked, where JSR-135 throws IllegalStateException for an unrealized or closed
     * player.
     */
    public Control getControl(String type) {
        String name = type.substring(type.lastIndexOf('.') + 1);
        if (name.equals("RecordControl") || name.equals("VideoControl") && video) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        return video ? new Control[] {this, this} : new Control[] {this};
    }

    private void check() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    private void tell(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    // VideoControl: the viewfinder is the picture getSnapshot would take.

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public int getDisplayWidth() {
        // A fixed width, whatever the display.
        return 160;
    }

    public void setVisible(boolean visible) {
    }

    /** "encoding=jpeg" or "encoding=png", with "&width=W&height=H"; null is PNG at 320 x 240. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException("not realized");
        String format = "png";
        int width = 320, height = 240;
        if (imageType != null) {
            String[] parts = imageType.split("&");
            for (int i = 0; i < parts.length; i++) {
                String[] pair = parts[i].split("=");
                if (pair.length != 2) throw new MediaException("bad image type " + imageType);
                if (pair[0].equals("encoding")) format = pair[1];
                else if (pair[0].equals("width")) width = Integer.parseInt(pair[1]);
                else if (pair[0].equals("height")) height = Integer.parseInt(pair[1]);
            }
        }
        if (!format.equals("jpeg") && !format.equals("png")) throw new MediaException("no encoding " + format);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        shots++;
        g.setColor(new Color(0x87B5E0));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x4F8A3C));
        g.fillRect(0, height * 2 / 3, width, height / 3);
        g.setColor(new Color(0xF2C230));
        g.fillOval(width / 8 + (shots * width / 10) % (width / 2), height / 8, height / 4, height / 4);
        g.dispose();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, format.equals("jpeg") ? "jpg" : "png", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    // RecordControl: a thread writes the stream while recording.

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public synchronized void startRecord() {
        // With no stream set this returns silently, where JSR-135 throws IllegalStateException;
        // recording also begins without the player being started.
        if (recording || stream == null) return;
        recording = true;
        final OutputStream out = stream;
        recorder = new Thread() {
            public void run() {
                int rate = video ? VIDEO_RATE : AUDIO_RATE;
                byte[] chunk = new byte[rate / 50];
                long frame = 0;
                try {
                    out.write(video ? VIDEO_HEADER : AMR_HEADER);
                    while (recording) {
                        chunk[0] = video ? (byte) 0x47 : (byte) 0x3C;
                        for (int i = 1; i < chunk.length; i++) chunk[i] = (byte) (frame * 31 + i);
                        out.write(chunk);
                        frame++;
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    recording = false;
                }
            }
        };
        recorder.start();
    }

    public void stopRecord() {
        recording = false;
        Thread thread = recorder;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder = null;
        }
    }

    public void commit() throws IOException {
        stopRecord();
        if (stream != null) stream.flush();
        stream = null;
    }
}
