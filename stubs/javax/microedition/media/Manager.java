/*
 * Stand-in for JSR-135's Manager, which in microemu-midp plays wav and midi but has no camera or
 * microphone. It stands first on the class path so that the app reaches it. Capture locators get
 * a stand-in camera or microphone (CapturePlayer); recordings in the formats those write
 * (audio/amr, audio/3gp) play on a stand-in player (RecordingPlayer); wav and midi are handed on
 * to MicroEmulator's own players. The phone's capture properties are in stubs/phone.properties.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    private Manager() {
    }

    /** The content types that capture:// gives: what the stand-in camera and microphone write. */
    public static String[] getSupportedContentTypes(String protocol) {
        if ("capture".equals(protocol)) {
            return new String[] {"audio/amr", "video/3gpp"};
        }
        return new String[] {"audio/x-wav", "audio/midi", "audio/amr", "audio/3gp"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CapturePlayer(true);
        }
        if ("capture://audio".equals(locator)) {
            return new CapturePlayer(false);
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/amr".equals(type) || "audio/3gp".equals(type)) {
            return new RecordingPlayer(stream, type);
        }
        Player player;
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            throw new MediaException("no player for " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
