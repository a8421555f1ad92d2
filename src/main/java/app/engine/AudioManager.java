/*
 * Plays sound and music clips through the MIDP media API from a lazily created singleton. load
 * reads a .wav, .amr or .mid resource fully into memory and builds a realized, prefetched Player
 * at the current volume. It stores the player in the next of 12 static slots and returns that slot
 * number. play and playLoop stop the clip recorded in currentIndex before starting the requested
 * slot. Everything is skipped while PlayState.soundEnabled is false or gain is 0.
 */
package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioManager {
    /**
     * The static initializer sets this to 100 before the constructor runs, so volume starts at 100
     * unless defaultVolume is changed before the first getInstance.
     */
    public static int defaultVolume;
    private static AudioManager instance;
    public static int volume;
    public static Player[] players;
    /**
     * Highest slot number claimed so far, or -1 before the first load; each load call advances it,
     * even one that then fails, so slot numbers follow call order.
     */
    private static int lastSlot;
    public static int currentIndex;
    private int gain;
    
    private AudioManager() {
        this.gain = 40;
        AudioManager.players = new Player[12];
        AudioManager.currentIndex = -1;
        AudioManager.lastSlot = -1;
        AudioManager.volume = AudioManager.defaultVolume;
    }
    
    public static AudioManager getInstance() {
        if (AudioManager.instance == null) {
            AudioManager.instance = new AudioManager();
        }
        return AudioManager.instance;
    }
    
    public final void playLoop(int index) {
        if (!PlayState.soundEnabled) {
            return;
        }
        if (this.gain == 0) {
            return;
        }
        this.play(index, true);
    }
    
    public final void play(int index, boolean loop) {
        if (!PlayState.soundEnabled) {
            return;
        }
        if (this.gain == 0) {
            return;
        }
        if (index < 0 || index >= 12) {
            return;
        }
        // checkCurrent first clears currentIndex if that player already stopped, so only a clip
        // still running is stopped here.
        if (checkCurrent() != -1) {
            stopPlayer(AudioManager.currentIndex);
        }
        boolean success = false;
        int attempts = 0;
        // Up to five tries are made; after the fifth MediaException the clip stays silent and
        // currentIndex remains -1.
        while (!success && attempts < 5) {
            try {
                // A loop count of -1 repeats until stopped; realize and prefetch return at once
                // when the player is already in that state, as it is after createPlayer.
                AudioManager.players[index].setLoopCount(loop ? -1 : 1);
                AudioManager.players[index].realize();
                AudioManager.players[index].prefetch();
                AudioManager.players[index].start();
                AudioManager.currentIndex = index;
                success = true;
            }
            catch (MediaException e) {
                e.printStackTrace();
                ++attempts;
            }
        }
    }
    
    private static int checkCurrent() {
        // A current player that has stopped on its own is forgotten.
        if (AudioManager.currentIndex != -1 && AudioManager.players[AudioManager.currentIndex].getState() != Player.STARTED) {
            AudioManager.currentIndex = -1;
        }
        return AudioManager.currentIndex;
    }
    
    public final void stopAll() {
        // lastSlot can pass 11 after extra load calls; stopPlayer ignores indexes outside 0 to 11.
        for (int i = 0; i <= AudioManager.lastSlot; ++i) {
            stopPlayer(i);
        }
    }
    
    private static void stopPlayer(int index) {
        if (index < 0 || index >= 12) {
            return;
        }
        boolean success = false;
        while (!success) {
            try {
                AudioManager.players[index].stop();
                success = true;
            }
            catch (Exception e) {
                // Any exception, including one from an empty slot, ends the attempt, which lets
                // stopAll walk every slot up to lastSlot.
                success = true;
            }
        }
        // Cleared whichever slot was stopped, so stopping any slot forgets the current clip.
        AudioManager.currentIndex = -1;
    }
    
    public final int load(String filename) {
        ++AudioManager.lastSlot;
        if (filename == null) {
            return -1;
        }
        // Once lastSlot reaches 12, every later load returns -1.
        if (AudioManager.lastSlot >= 12) {
            return -1;
        }
        // The name must contain a dot; the extension keeps the dot and is lowercased, so "Hit.WAV"
        // gives ".wav".
        final String ext = filename.substring(filename.lastIndexOf('.')).toLowerCase();
        if (ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) {
            byte[] data = null;
            try {
                final DataInputStream dis = FileLoader.open(filename);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final byte[] buf = new byte[100];
                int len;
                // Copies the resource in 100-byte chunks; an IOException leaves data null and
                // leads to the not-found message.
                while ((len = dis.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                dis.close();
                data = baos.toByteArray();
            }
            catch (IOException ex) {}
            if (data != null) {
                return createPlayer(ext, data);
            }
            System.out.println("ERR: " + filename + " not found");
        }
        return -1;
    }
    
    private static int createPlayer(String ext, byte[] data) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            Player player;
            if (ext.equals(".mid")) {
                player = Manager.createPlayer(bais, "audio/midi");
            }
            else {
                player = Manager.createPlayer(bais, "audio/" + ext.substring(1));
            }
            player.realize();
            player.prefetch();
            final VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(AudioManager.volume);
            }
            // The player fills the slot that load just claimed; on any exception the slot stays
            // empty and -1 is returned.
            AudioManager.players[AudioManager.lastSlot] = player;
            return AudioManager.lastSlot;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    static {
        AudioManager.defaultVolume = 100;
    }
}
