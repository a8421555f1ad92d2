package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Main;

// On its own: after quitting, the host has let the MIDlet go.
public class QuitTest {
    @Test
    public void theRightSoftKeyInTheFrontEndQuitsAndSavesTheSettings() throws Exception {
        // This runs on its own, since after the quit the host has let the MIDlet go.
        Harness.start();
        // An earlier save: the quit's own replaces it.
        Main.saveSettings();
        GameScreen.instance.keyPressed(Harness.SOFT_RIGHT);
        // The front end's step returns no next state, which ends the loop.
        assertFalse(Harness.frames(1));
        assertNull(Main.instance);
        // Settings: the running flag and the language slot.
        RecordStore store = RecordStore.openRecordStore("SYS", false);
        assertEquals(1, store.getNumRecords());
        // The record holds 1 for the running flag and 0 for the language slot.
        assertArrayEquals(new byte[] { 1, 0 }, store.getRecord(1));
    }
}
