/*
 * STAND-IN for MMAPI's Manager, put before MicroEmulator's on the class path. MicroEmulator's
 * Manager answers null for every locator, so a phone's camera ("capture://") cannot be had; this
 * one gives "capture://" the stand-in camera (devices.CameraPlayer), opens other locators through
 * the Generic Connection Framework, and hands sound on to MicroEmulator's own players and tone
 * generator.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[]{"audio/x-wav", "audio/midi", "image/jpeg", "image/png"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[]{"capture", "file", "http"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            return new devices.CameraPlayer(locator);
        }
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        String name = locator.toLowerCase();
        String type = name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/midi";
        return createPlayer(connection.openInputStream(), type);
    }

    /** Sound goes to MicroEmulator's players, as its own Manager does. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        throw new MediaException("No player for " + type);
    }

    private static final PCTone TONE = new PCTone();

    /** Tones go to MicroEmulator's tone generator, as with its own Manager. */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        TONE.play(note, duration, volume);
    }
}
