package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Walking past a stage's checkpoint saves the stage with the checkpoint mark.
public class CheckpointTest
{
  @Test
  public void passingTheCheckpointSavesIt()
  {
    Fight.newGame(0);
    // The first two waves are taken as beaten: the camera is on its third segment, the schedule
    // past their rows, and the player a little before the checkpoint.
    short[] checkpoint = ((short[][]) get("checkpoints"))[0];
    set("segmentIndex", Integer.valueOf(checkpoint[1]));
    set("spawnCursor", Integer.valueOf(checkpoint[2]));
    set("viewX", Integer.valueOf(checkpoint[0] * 8 / 10 - 20));
    call("setX", get("player"), Integer.valueOf(checkpoint[0] + 40));
    waitFrames(3);
    assertEquals("not yet", 0, savedSlots()[5]);
    display().keyPressed(RIGHT);
    sleep(2000);
    display().keyReleased(RIGHT);
    assertEquals("stage 1 with the checkpoint mark", 3, savedSlots()[5]);
  }
}
