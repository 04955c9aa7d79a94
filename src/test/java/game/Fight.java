package game;

import java.util.ArrayList;
import java.util.List;

// Helpers for the play tests: start a game, reach the actors, press keys in step with the frames.
final class Fight
{
  static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_5 = 53, KEY_6 = 54, STAR = 42;

  // Boots, picks a fighter (0 BILLY, 1 JIMMY) from the main menu and waits for play.
  static Actor newGame(int fighter)
  {
    Emulator.boot();
    Emulator.waitForScreen(76, 30000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(98, 5000);
    if (fighter == 1) {
      Emulator.key(Emulator.RIGHT);
    }
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(68, 30000);
    return player();
  }

  static Actor player()
  {
    return (Actor) Emulator.get("player");
  }

  // The live actors of one list: 0 player, 2 enemies and stage objects, 4 items, 5 effects.
  static List<Actor> layer(int list)
  {
    List<Actor> actors = new ArrayList<Actor>();
    for (Actor a = ((SpriteManager) Emulator.get("spriteManager")).firstInList(list); a != null; a = a.next) {
      actors.add(a);
    }
    return actors;
  }

  // Stops every enemy's AI, sends all but the first far off, and sets the first dx ahead of the
  // player at its depth, facing it. An AI-less fighter keeps acting on the input it is given.
  static Actor foe(int dx)
  {
    Actor player = player();
    Actor first = null;
    for (Actor a : layer(2)) {
      a.aiFlags |= 32;
      a.inputCode = 0;
      place(a, first == null ? player.posX + dx : player.posX + 400, player.posZ);
      a.facing = dx > 0 ? 1 : 0;
      if (first == null) {
        first = a;
      }
    }
    Emulator.waitFrames(1);
    return first;
  }

  static void place(Actor a, int x, int z)
  {
    a.posX = x;
    a.fixedX = x << 16;
    a.posZ = z;
    a.fixedZ = z << 16;
  }

  // Presses and releases at once; the game ORs the press into its next frame, which this waits for.
  static void tap(int code)
  {
    Emulator.display().keyPressed(code);
    Emulator.display().keyReleased(code);
    Emulator.waitFrames(1);
  }

  static void hold(int code, int frames)
  {
    Emulator.display().keyPressed(code);
    Emulator.waitFrames(frames);
    Emulator.display().keyReleased(code);
    Emulator.waitFrames(1);
  }

  // Waits up to the given number of frames for the condition; false when it never held.
  static boolean within(int frames, java.util.concurrent.Callable<Boolean> condition) throws Exception
  {
    for (int i = 0; i < frames; i++) {
      if (condition.call().booleanValue()) {
        return true;
      }
      Emulator.waitFrames(1);
    }
    return condition.call().booleanValue();
  }
}
