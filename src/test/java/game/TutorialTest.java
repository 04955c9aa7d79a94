package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

// The tutorial: from the help menu a practice stage loads with a dummy and the four weapons;
// fire turns the seven hint pages, health never runs out, and back returns to the help menu.
public class TutorialTest
{
  @Test
  public void practiceStageFromTheHelpMenu() throws Exception
  {
    Emulator.boot();
    Emulator.waitForScreen(76, 30000);
    Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
    Emulator.waitForScreen(90, 5000);
    Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
    Emulator.waitForScreen(93, 20000);
    Actor dummy = Fight.layer(2).get(0);
    assertEquals("one dummy", 1, Fight.layer(2).size());
    assertEquals("the dummy stands still", 32, dummy.aiFlags & 32);
    Set<Integer> weapons = new TreeSet<Integer>();
    for (Actor item : Fight.layer(4)) {
      weapons.add(Integer.valueOf(item.itemType));
    }
    assertEquals("four weapons", "[0, 1, 2, 3]", weapons.toString());
    assertTrue("hint text", Emulator.pixels(0xFFFFFF, 0, 2, 128, 46) > 100);

    Fight.player().health = 1;
    Emulator.waitFrames(2);
    assertEquals("health topped up", 30000, Fight.player().health);

    for (int page = 1; page <= 7; page++) {
      final int next = page % 7;
      Fight.tap(Emulator.FIRE);
      assertTrue("page " + next, Fight.within(4, () -> Emulator.screenActor().aux == next));
    }
    Emulator.key(Emulator.RIGHT_SOFT);
    Emulator.waitForScreen(90, 5000);
    assertEquals("cursor on the tutorial", 2, Emulator.screenActor().counter);
  }
}
