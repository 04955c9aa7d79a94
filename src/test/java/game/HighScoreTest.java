package game;

import static game.Emulator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// The high-score table behind J14: a game-over score goes above the first lower score, a tie ranks
// below, the fifth falls off; the new row is saved and shown in red, and confirm leaves the table.
public class HighScoreTest
{
  @Test
  public void gameOverInsertsBelowTiesAndSaves()
  {
    boot();
    waitForScreen(76, 30000);
    gameOver(7000, 2, new int[] { 10000, 7000, 7000, 5000, 3000 });
    gameOver(20000, 0, new int[] { 20000, 10000, 7000, 7000, 5000 });
    gameOver(5000, -1, new int[] { 20000, 10000, 7000, 7000, 5000 });
  }

  // From the main menu, ends a game with the score; the table shows the new row, or is skipped.
  private static void gameOver(int score, int row, int[] table)
  {
    set("score", Integer.valueOf(score));
    screenActor().state = 80;
    waitForScreen(81, 5000);
    waitFrames(8);
    key(FIRE);
    if (row >= 0) {
      waitForScreen(96, 5000);
      for (int i = 0; i < 5; i++) {
        assertEquals("row " + i + " red", i == row, pixels(0xFF0000, 0, 33 + i * 12, 128, 12) > 0);
      }
      assertTrue(shows("SELECT", 4, 118, 20));
      key(FIRE);
    }
    waitForScreen(76, 10000);
    assertArrayEquals(table, Arrays.copyOfRange(savedSlots(), 9, 14));
  }
}
