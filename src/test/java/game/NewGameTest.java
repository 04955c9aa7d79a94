package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A new game with no save: the fighter chosen sets the health maximum, stage 1 loads, its
// title shows, then play starts with the fighter drawn.
public class NewGameTest
{
  @Test
  public void jimmyStartsStageOneWithHisHealthAndIsDrawn()
  {
    Emulator.boot();
    Emulator.waitForScreen(76, 30000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(98, 5000);
    Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
    Emulator.waitForScreen(64, 20000);
    assertTrue("stage title banner", Emulator.pixels(0xFF9900, 0, 31, 128, 14) > 20);
    Emulator.waitForScreen(68, 5000);
    Actor player = Fight.player();
    assertEquals("JIMMY", 1, ((Byte) Emulator.get("character")).intValue());
    assertEquals("JIMMY's health", 35, player.health);
    assertEquals("stage 1", 0, Emulator.getInt("stage"));
    assertEquals("lives", 2, ((Byte) Emulator.get("lives")).intValue());
    assertEquals("continues", 2, ((Byte) Emulator.get("continues")).intValue());
    // JIMMY's palette is green; his 12x28 box stands on the floor at the left.
    assertTrue("JIMMY drawn", Emulator.pixels(0x00FF00, 0, 60, 64, 56) > 300);
  }
}
