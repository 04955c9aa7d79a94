package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

// With sound and vibration on (the defaults) a hit plays a tone and a death asks for the
// vibra; with both off neither reaches the stand-ins.
public class SoundTest
{
  @Test
  public void hitsAndDeathsFollowTheSettings() throws Exception
  {
    Fight.newGame(0);
    int plays = Sound.plays, vibra = DeviceControl.vibraRequests;
    hitAndDie();
    assertTrue("tone on a hit", Sound.plays > plays);
    assertTrue("vibra on a death", DeviceControl.vibraRequests > vibra);

    Emulator.set("soundOn", Integer.valueOf(0)); // sound off
    ((int[]) Emulator.get("saveSlots"))[4] = 0; // vibration off
    plays = Sound.plays;
    vibra = DeviceControl.vibraRequests;
    hitAndDie();
    assertEquals("no tone", plays, Sound.plays);
    assertEquals("no vibra", vibra, DeviceControl.vibraRequests);
  }

  private static void hitAndDie() throws Exception
  {
    final Actor player = Fight.player();
    Fight.within(40, () -> player.state == 1 && (player.flagBits & 128) == 0);
    final Actor enemy = Fight.foe(22);
    final int health = enemy.health;
    Fight.tap(Fight.KEY_3);
    assertTrue("hit", Fight.within(8, () -> enemy.health < health));
    Emulator.set("countdown", Integer.valueOf(2));
    assertTrue("death", Fight.within(40, () -> player.state == 33));
    Emulator.waitFrames(4);
  }
}
