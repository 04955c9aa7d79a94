package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In play the keypad walks in x and depth, and a punch on an adjacent enemy lowers its
// health and raises the score and the combo count.
public class PlayTest
{
  @Test
  public void walkThenPunchAnEnemy() throws Exception
  {
    final Actor player = Fight.newGame(0);
    int x = player.posX, z = player.posZ;
    Fight.hold(Fight.KEY_5, 3);
    assertTrue("5 walks right", player.posX > x);
    Fight.hold(Fight.KEY_1, 3);
    assertTrue("1 walks into depth", player.posZ > z);

    final Actor enemy = Fight.foe(22);
    Fight.tap(Fight.KEY_3);
    assertTrue("hit", Fight.within(8, () -> enemy.health < 20));
    assertEquals("punch damage", 17, enemy.health);
    assertEquals("punch score", 10, Emulator.getInt("score"));
    assertEquals("combo", 1, Emulator.getInt("comboHits"));
    assertEquals("the enemy reels", 12, enemy.state);
  }
}
