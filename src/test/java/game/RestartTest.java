package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Persistence and exit: two real starts of the MIDlet, each in its own JVM, in MicroEmulator with
// file record stores under a fresh user.home and --quit; and an exit in this JVM.
public class RestartTest
{
  @Test
  public void settingsChosenBeforeExitAreInForceAfterARestart() throws Exception
  {
    File home = Files.createTempDirectory("ddhome").toFile();
    try {
      // Settings: difficulty up to HARD, sound off, vibration off; back; EXIT. --quit ends the
      // JVM only when the MIDlet is destroyed.
      assertEquals("", run(home, "change"));
      // After the restart the play code reads the saved values, and a new game takes its damage
      // tier from the difficulty.
      assertEquals("2 0 0 4", run(home, "check"));
    } finally {
      Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  // In this JVM, without --quit: after EXIT MicroEmulator shows its launcher, and the game
  // thread has ended.
  @Test
  public void exitEndsTheGameThread()
  {
    boot();
    waitForScreen(76, 30000);
    keys(UP, FIRE);
    sleep(1000);
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        assertFalse("the game thread runs on", frame.getClassName().equals("game.GameCanvas")
            && frame.getMethodName().equals("run"));
      }
    }
  }

  private static String run(File home, String phase) throws Exception
  {
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
        RestartTest.class.getName(), phase);
    builder.redirectErrorStream(true);
    File log = new File(home, phase + ".log");
    builder.redirectOutput(log);
    Process process = builder.start();
    boolean ended = process.waitFor(120, TimeUnit.SECONDS);
    process.destroyForcibly();
    assertTrue(phase + ": the JVM ends", ended);
    assertEquals(phase + ": exit status", 0, process.exitValue());
    StringBuilder result = new StringBuilder();
    for (String line : Files.readAllLines(log.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
      if (line.startsWith("RESULT ")) {
        result.append(line.substring(7));
      }
    }
    return result.toString();
  }

  // The child JVM: MicroEmulator's own headless launcher, driven by key presses.
  public static void main(String[] args) throws Exception
  {
    org.microemu.app.Headless.main(new String[] { "--rms", "file", "--quit", "--appclassloader", "system",
        "--resizableDevice", "128", "128", "game.DoubleDragon", "--propertiesjad", "src/main/jad/game.jad" });
    reach(76);
    if (args[0].equals("change")) {
      press(DOWN, FIRE, RIGHT, DOWN, RIGHT, DOWN, RIGHT, RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
      sleep(20000);
      System.out.println("RESULT still running");
    } else {
      int[] slots = (int[]) get("saveSlots");
      press(FIRE, FIRE);
      reach(77);
      System.out.println("RESULT " + slots[1] + " " + getInt("soundOn") + " " + slots[4] + " "
          + get("damageTier"));
    }
    System.out.flush();
    Runtime.getRuntime().halt(0);
  }

  // Each key is acted on in a frame of its own (this launcher reports no frames: count the game's).
  private static void press(int... codes)
  {
    for (int i = 0; i < codes.length; i++) {
      int frame = getInt("frameCount");
      key(codes[i]);
      while (getInt("frameCount") < frame + 2) {
        sleep(10);
      }
    }
  }

  private static void reach(int code)
  {
    for (int i = 0; i < 600 && screen() != code; i++) {
      sleep(50);
    }
  }
}
