// Stand-in for the Nokia UI API's Sound: a tone of a frequency and a length. There is no speaker
// here, so play only records the tone and reports SOUND_PLAYING until it would have ended.
package com.nokia.mid.sound;

public class Sound
{
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int FORMAT_TONE = 1;

  public static volatile int plays;
  public static volatile int lastFrequency;

  private final int frequency;
  private final long duration;
  private long endsAt;

  public Sound(int frequency, long duration)
  {
    this.frequency = frequency;
    this.duration = duration;
  }

  public int getState()
  {
    return System.currentTimeMillis() < endsAt ? SOUND_PLAYING : SOUND_STOPPED;
  }

  public void play(int loop)
  {
    endsAt = System.currentTimeMillis() + duration * loop;
    plays++;
    lastFrequency = frequency;
  }
}
