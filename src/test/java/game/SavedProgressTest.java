package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// With progress saved, start offers new game (after a warning) or continue, which restores it.
public class SavedProgressTest
{
  @Test
  public void continueRestoresTheSavedStageFighterLivesAndCheckpoint()
  {
    boot();
    waitForScreen(76, 20000);
    // Saved through the program's own format: stage 2 past its checkpoint, JIMMY, 1 continue, 3 lives.
    int[] slots = (int[]) get("saveSlots");
    slots[5] = 1 + 3;
    slots[6] = 1;
    slots[7] = 1;
    slots[8] = 3;
    call("saveGame");
    key(FIRE);
    waitForScreen(83, 3000);
    key(FIRE);
    waitForScreen(102, 3000);
    key(RIGHT_SOFT);
    waitForScreen(83, 3000);
    keys(FIRE, FIRE);
    waitForScreen(98, 3000);
    key(RIGHT_SOFT);
    waitForScreen(83, 3000);
    keys(DOWN, FIRE);
    waitForScreen(64, 30000);
    assertEquals("stage", 1, getInt("stage"));
    assertEquals("fighter", 1, ((Byte) get("character")).intValue());
    assertEquals("continues", 1, ((Byte) get("continues")).intValue());
    assertEquals("lives", 3, ((Byte) get("lives")).intValue());
    short[] checkpoint = ((short[][]) get("checkpoints"))[1];
    Actor player = (Actor) get("player");
    assertEquals(35, player.health);
    assertEquals(checkpoint[3], player.posX);
    assertEquals(checkpoint[0] * 8 / 10, getInt("viewX"));
  }
}
