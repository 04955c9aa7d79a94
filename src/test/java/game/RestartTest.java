package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// J11 persistence and J15: two real starts of the MIDlet, each in its own JVM, in MicroEmulator with
// file record stores under a fresh user.home and --quit.
public class RestartTest
{
  @Test
  public void settingsChosenBeforeExitAreInForceAfterARestart() throws Exception
  {
    File home = Files.createTempDirectory("ddhome").toFile();
    // Settings: difficulty up to HARD, sound off, vibration off; back; EXIT. --quit ends the JVM
    // only when the MIDlet is destroyed.
    assertEquals("", run(home, "change"));
    // After the restart the play code reads the saved values, and a new game takes its damage
    // tier from the difficulty.
    assertEquals("2 0 0 4", run(home, "check"));
  }

  private static String run(File home, String phase) throws Exception
  {
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
        RestartTest.class.getName(), phase);
    builder.redirectErrorStream(true);
    Process process = builder.start();
    StringBuilder result = new StringBuilder();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    for (String line; (line = out.readLine()) != null;) {
      if (line.startsWith("RESULT ")) {
        result.append(line.substring(7));
      }
    }
    assertTrue(phase + ": the JVM ends", process.waitFor(120, TimeUnit.SECONDS));
    assertEquals(phase + ": exit status", 0, process.exitValue());
    return result.toString();
  }

  // The child JVM: MicroEmulator's own headless launcher, driven by key presses.
  public static void main(String[] args) throws Exception
  {
    org.microemu.app.Headless.main(new String[] { "--rms", "file", "--quit", "--appclassloader", "system",
        "--resizableDevice", "128", "128", "game.DoubleDragon", "--propertiesjad", "src/main/jad/game.jad" });
    reach(76);
    if (args[0].equals("change")) {
      keys(DOWN, FIRE, RIGHT, DOWN, RIGHT, DOWN, RIGHT, RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
      sleep(20000);
      System.out.println("RESULT still running");
    } else {
      int[] slots = (int[]) get("difficultyLevels");
      keys(FIRE, FIRE);
      reach(77);
      System.out.println("RESULT " + slots[1] + " " + getInt("bestScore") + " " + slots[4] + " "
          + get("curLaneIndex"));
    }
    System.out.flush();
    Runtime.getRuntime().halt(0);
  }

  private static void reach(int code)
  {
    for (int i = 0; i < 600 && screen() != code; i++) {
      sleep(50);
    }
  }
}
