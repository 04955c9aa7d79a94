package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Pause from play by the left soft key or by hiding the MIDlet; sound toggle; quit asks yes/no.
public class PauseTest
{
  @Test
  public void pauseResumesWhereItWasOrQuitsWithTheScoreRecorded() throws Exception
  {
    Actor player = Fight.newGame(0);
    // MicroEmulator pauses and resumes the MIDlet when its window is iconified and restored.
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    waitForScreen(70, 3000);
    keys(DOWN, FIRE);
    waitForScreen(84, 3000);
    key(FIRE); // "no" is highlighted first
    waitForScreen(68, 3000);
    assertSame("play goes on with the same player", player, get("player"));

    key(LEFT_SOFT);
    waitForScreen(70, 3000);
    key(RIGHT);
    assertEquals("sound off", 0, getInt("soundOn"));
    keys(DOWN, FIRE);
    waitForScreen(84, 3000);
    key(RIGHT_SOFT);
    waitForScreen(70, 3000);
    key(FIRE);
    waitForScreen(84, 3000);
    set("score", Integer.valueOf(4321));
    keys(UP, FIRE);
    waitForScreen(76, 10000);
    int[] saved = savedSlots();
    assertEquals("sound setting saved", 0, saved[2]);
    assertEquals("score entered in the table", 4321, saved[12]);
  }
}
