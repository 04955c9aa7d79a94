package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Camera segments and waves: stage 1's first segment holds the camera until both enemies of its
// wave are down; that opens the next segment and adds the wave's time bonus. The camera never
// scrolls back.
public class WaveTest
{
  @Test
  public void aClearedWaveOpensTheNextSegment() throws Exception
  {
    final Actor player = Fight.newGame(0);
    Fight.foe(300);
    Fight.hold(Emulator.RIGHT, 45);
    assertEquals("segment 0 ends at 232", 232 - 128, Emulator.getInt("viewX"));
    assertEquals("wave 0 kills", 2, Emulator.getInt("waveKillsLeft"));

    Emulator.set("countdown", Integer.valueOf(1000));
    for (final Actor enemy : Fight.layer(2)) {
      Fight.within(30, () -> player.state == 1);
      Fight.place(enemy, player.posX + 22, player.posZ);
      enemy.facing = 1;
      enemy.health = 1;
      Fight.tap(Fight.KEY_6);
      assertTrue("down for good", Fight.within(40, () -> !Fight.layer(2).contains(enemy)));
    }
    assertEquals("next segment", 1, Emulator.getInt("segmentIndex"));
    assertTrue("time bonus", Emulator.getInt("countdown") > 1000);

    Fight.hold(Emulator.RIGHT, 12);
    int camera = Emulator.getInt("viewX");
    assertTrue("scrolls on", camera > 232 - 128);
    Fight.hold(Emulator.LEFT, 12);
    assertEquals("never back", camera, Emulator.getInt("viewX"));
    assertEquals("the scrolled wall matches the map", 0, wrongWallPixels());
  }

  // Tile rows 3 and 4 of the wall, where nobody walks: lit windows, framed in the wall colour, in
  // map columns 2 and 3 of every 8, as the generator lays them out.
  private static int wrongWallPixels()
  {
    int camera = Emulator.getInt("viewX"), wrong = 0;
    java.awt.image.BufferedImage frame = Emulator.frame();
    for (int y = 36; y < 52; y++) {
      for (int x = 0; x < 128; x++) {
        int px = camera + x, i = px % 8, j = (y - 12) % 8;
        boolean lit = (px / 8 % 8 == 2 || px / 8 % 8 == 3) && i % 7 != 0 && j % 7 != 0;
        if ((frame.getRGB(x, y) & 0xFFFFFF) != (lit ? 0xFFFF00 : 0x555555)) {
          wrong++;
        }
      }
    }
    return wrong;
  }
}
