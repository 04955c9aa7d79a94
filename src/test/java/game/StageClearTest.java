package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Beating a stage's boss gives the bonus, saves progress and loads the next stage; after the
// third the ending plays, then GAME OVER and the score's row in the table.
public class StageClearTest
{
  private static final int[] BOSS_ENTRY = { 5, 7, 9 };
  private static final int[] BONUS = { 3000, 5000, 10000 };

  @BeforeClass
  public static void start()
  {
    boot();
    waitForScreen(76, 20000);
  }

  @Test
  public void eachBossClearsItsStageAndTheLastLeadsToTheEnding()
  {
    keys(FIRE, FIRE);
    for (int stage = 0; stage < 3; stage++) {
      waitForScreen(68, 30000);
      assertEquals(stage, getInt("stage"));
      int before = knockOutBoss(BOSS_ENTRY[stage]);
      waitForScreen(65, 10000);
      waitForScreen(stage < 2 ? 78 + stage : 103, 10000);
      assertEquals("bonus added once", before + BONUS[stage], getInt("score"));
      int[] saved = savedSlots();
      assertEquals("progress saved", stage < 2 ? stage + 1 : 0, saved[5]);
      assertEquals("completion", stage < 2 ? 0 : 1, saved[14] & 1);
    }
    for (int i = 0; i < 8 && screen() == 103; i++) {
      key(FIRE);
      sleep(400);
    }
    waitForScreen(81, 15000);
    sleep(1000);
    key(FIRE);
    waitForScreen(96, 5000);
    assertEquals("the new best score is highlighted", 0, screenActor().aux);
    assertTrue("row 0 drawn red", redPixels(33, 45) > 10);
    assertEquals("other rows are not", 0, redPixels(45, 93));
    assertEquals(getInt("score"), savedSlots()[9]);
    key(FIRE);
    waitForScreen(76, 10000);
  }

  // Progress is packed into slots 5-8; slot 5 carries +3 once the camera is past the stage's
  // checkpoint, and unpacking strips it.
  @Test
  public void packingMarksThePassedCheckpoint()
  {
    int[] slots = (int[]) get("saveSlots");
    int[] kept = (int[]) slots.clone();
    short[][] checkpoints = (short[][]) get("checkpoints");
    set("stage", Integer.valueOf(1));
    set("character", Byte.valueOf((byte) 1));
    set("continues", Byte.valueOf((byte) 1));
    set("lives", Byte.valueOf((byte) 5));
    slots[5] = 1;
    set("viewX", Integer.valueOf(checkpoints[1][0] * 8 / 10));
    call("packState");
    assertEquals("not past yet", 1, slots[5]);
    set("viewX", Integer.valueOf(checkpoints[1][0] * 8 / 10 + 1));
    call("packState");
    assertEquals(4, slots[5]);
    assertEquals(1, slots[6]);
    assertEquals(1, slots[7]);
    assertEquals(5, slots[8]);
    set("stage", Integer.valueOf(0));
    set("lives", Byte.valueOf((byte) 0));
    call("unpackState");
    assertEquals(1, getInt("stage"));
    assertEquals(5, ((Byte) get("lives")).intValue());
    System.arraycopy(kept, 0, slots, 0, 15);
    set("stage", Integer.valueOf(0));
    set("viewX", Integer.valueOf(0));
  }

  private static int redPixels(int top, int bottom)
  {
    int count = 0;
    for (int y = top; y < bottom; y++) {
      for (int x = 0; x < 128; x++) {
        int rgb = frame().getRGB(x, y);
        count += (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 80 ? 1 : 0;
      }
    }
    return count;
  }

  // Spawns the stage's boss beside the player with the program's own spawn row, keeps it still
  // with one health point and kicks it down; returns the score once it is down.
  private static int knockOutBoss(int entry)
  {
    Actor player = (Actor) get("player");
    call("spawnEntry", Integer.valueOf(entry), Integer.valueOf(player.posX + 28), Integer.valueOf(player.posZ),
        Integer.valueOf(4), Integer.valueOf(0));
    Actor boss = ((SpriteManager) get("spriteManager")).firstInList(2);
    while ((boss.aiFlags & 16) == 0) {
      boss = boss.next;
    }
    boss.aiFlags |= 32;
    boss.health = 1;
    for (int i = 0; i < 30 && boss.health > 0; i++) {
      int dx = boss.posX - player.posX;
      if (dx > 30 || dx < 0) {
        key(dx > 0 ? RIGHT : LEFT);
      }
      key('6');
    }
    assertTrue("the boss is down", boss.health <= 0);
    return getInt("score");
  }
}
