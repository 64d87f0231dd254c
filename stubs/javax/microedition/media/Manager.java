/*
 * Stands in for MicroEmulator 2.0.4's javax.microedition.media.Manager (microemu-midp), which gives no
 * player for the camera (createPlayer(String) returns null) and plays clips only through the PC's
 * sound device. Compiled into target/classes, this class comes before the jar on the class path (and
 * the emulator loads javax.* from there, --appclassloader system or not). Stand-ins for the phone's
 * devices (package fakedevice):
 * - createPlayer("capture://image" / "capture://video") -> a camera Player with a VideoControl;
 * - createPlayer(InputStream, type) for an audio type (or null) -> a Player that runs for the clip's
 *   length without sound and then reports END_OF_MEDIA.
 * The rest answers as the emulator's Manager: no supported content types or protocols, null for any
 * other locator or type, playTone through the emulator's PC tone generator.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.audio.PCTone;

import fakedevice.CameraPlayer;
import fakedevice.ClipPlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (locator.startsWith("capture://image") || locator.startsWith("capture://video")) {
            return new CameraPlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        if (type == null || type.startsWith("audio/")) {
            return new ClipPlayer(stream, type);
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
