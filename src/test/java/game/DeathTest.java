package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Health at 0 plays the death, spends a life, and the player comes back blinking with full
// health and a new timer.
public class DeathTest
{
  @Test
  public void aKnockOutSpendsALifeAndRespawnsBlinking() throws Exception
  {
    final Actor player = Fight.newGame(0);
    Actor enemy = Fight.foe(22);
    Emulator.set("countdown", Integer.valueOf(1000));
    player.health = 1;
    enemy.inputCode = 32; // kicks while idle
    assertTrue("death", Fight.within(40, () -> player.state == 32));
    enemy.inputCode = 0;
    assertTrue("respawn", Fight.within(40, () -> player.state == 1));
    assertEquals("a life spent", 1, ((Byte) Emulator.get("lives")).intValue());
    assertEquals("full health", 50, player.health);
    assertTrue("new timer", Emulator.getInt("countdown") > 1400);
    assertTrue("cannot be hit", (player.flagBits & 128) != 0);
    int shown = 0, hidden = 0;
    for (int i = 0; i < 8; i++) {
      Emulator.waitFrames(1);
      if (Emulator.pixels(0x0000FF, 0, 12, 128, 104) > 0) {
        shown++;
      } else {
        hidden++;
      }
    }
    assertTrue("blinks", shown > 0 && hidden > 0);
  }
}
