/*
 * Runs a side-scrolling fighting game on a 128 by 128 canvas, with every screen and game object
 * driven by one static state machine. Texts, tables, palettes, sprite sheets and tile maps come
 * from resources and application properties. A thread started by startThread paces frames at about
 * 8 per second, advances whichever resource loader is active, and repaints. Paint hands the
 * Graphics to static fields and updates the single screen actor, whose state code dispatch maps to
 * a menu, loading or play handler. During play, updatePlay turns key bits into command bits,
 * updates the actors, spawns scheduled objects, applies deferred state changes, redraws dirty
 * tiles and sprites, and resolves hits between queued attackers and targets; settings, progress
 * and high scores persist as fifteen little-endian ints in a record store.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the canvas itself is the game thread's body; startThread creates that
 * thread and shutdown stops it by clearing gameThread.
 */
public class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Strings filled from application properties T0, T1 and T2 by readProperty in the constructor;
   * every label, menu entry and page of text is looked up here by a fixed index.
   */
  private static String[] texts;
  /**
   * Set by the constructor. It supplies application properties, its class opens data files through
   * getResourceAsStream, and it is asked to quit from the main menu.
   */
  private static DoubleDragon midlet = null;
  private static GameCanvas instance = null;
  /**
   * Replaced at the start of every paint. The static drawing helpers all go through it, so they
   * only produce output when reached from paint, which is where the screen actor is updated.
   */
  private static Graphics graphics = null;
  /**
   * Wrapper on the same Graphics, used for the 4444 ARGB pixel copies of tiles, sprites and
   * scrolled strips; refreshed together with graphics.
   */
  private static DirectGraphics directGraphics = null;
  private static Font font;
  /**
   * The run loop keeps going only while this still refers to the thread executing it, so assigning
   * a new thread or null ends the old loop after its current frame.
   */
  private static volatile Thread gameThread;
  private static int frameCount = 0;

  /**
   * Byte image of saveSlots as written to record 1: slot n occupies bytes 4n to 4n+3, lowest byte
   * first, for 60 bytes in total.
   */
  private static byte[] saveRecord = new byte[60];

  /**
   * Indexed by saveSlots[1] (0 to 2); compared against a 4-bit random value, so each
   * entry is a chance out of 16.
   */
  private static final int[] attackChance = { 3, 3, 6 };

  /**
   * ANDed with a random value when an enemy is 30 to 50 units from the player along x; a nonzero
   * result lets it attack. Each mask has one bit set, so the chance is one half for every
   * saveSlots[1] value.
   */
  private static final int[] evadeMask = { 4, 4, 1 };

  /**
   * Chance out of 16, indexed by saveSlots[1], that updateAi starts a timed move along x; entry 0
   * means it never happens at that setting.
   */
  private static final int[] fleeChance = { 0, 1, 2 };
  /**
   * One string per digit, so numbers can be drawn digit by digit with a fixed advance; also
   * indexed directly by single-digit values in drawRatio and the continue screen.
   */
  private static final String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
  /**
   * Width of the digit 0 in the small system font, measured once and used to lay out the
   * high-score table.
   */
  private static int digitWidth;
  /**
   * Left edge of the camera in screen pixels. World x converts to screen x as x * 8 / 10, so world
   * positions are compared with viewX * 10 / 8 throughout.
   */
  private static int viewX;
  /**
   * Camera x the playfield was last drawn at. updateCamera shifts the existing pixels by the
   * difference from viewX instead of repainting every tile.
   */
  private static int drawnViewX;
  /**
   * Number of 13-tile map columns in the loaded stage, read from the map data; each column is 10
   * world units and 8 screen pixels wide.
   */
  private static int mapWidth;
  /**
   * texts index drawn at the bottom left by drawLabels; the value 1 means nothing is drawn there.
   * rightLabel works the same way for the bottom right.
   */
  private static int leftLabel = 1;
  private static int rightLabel = 1;
  /**
   * Vibration length in frames asked for by game events; updateVibration starts it when no
   * vibration is running and then zeroes it.
   */
  private static int vibrationRequest;
  private static int vibrationFrames;
  /**
   * Tile numbers of the stage map, stored column by column with 13 tiles per column, filled by
   * loadMapData.
   */
  private static byte[] mapTiles = new byte[1391];

  /**
   * Tile pixels in 4444 ARGB, 64 shorts per 8 by 8 tile, so tile number t starts at t * 64.
   */
  private static short[] tilePixels = new short[1984];
  /**
   * One byte per screen tile cell in a 17-column by 13-row grid; 0 means drawTiles must repaint
   * the cell, 1 that it is up to date.
   */
  private static byte[] tileDrawn = new byte[221];

  /**
   * Scratch buffer for one 8 by 104 pixel column while updateCamera shifts the playfield sideways.
   */
  private static short[] stripPixels = new short[832];

  /**
   * Frame records and part lists of all sprite sheets for one stage, each sheet starting at its
   * frameDataOffsets entry; updateLoading sizes it to the largest stage's total.
   */
  private static byte[] frameData = null;

  /**
   * Per stage and sheet column, where that sheet's frame data starts in frameData. Sheets of
   * different stages reuse the same space, so only the current stage's sheets are valid at a time.
   */
  private static int[][] frameDataOffsets = new int[3][7];
  /**
   * Palette-mapped pixels of the current stage's sprite sheets; like frameData it is shared
   * between stages and refilled by loadSpriteSheets.
   */
  private static short[] spritePixels;
  /**
   * Per stage and sheet column, where that sheet's pixels start in spritePixels; each start is
   * rounded up to a multiple of the sheet's row width.
   */
  private static int[][] pixelOffsets = new int[3][7];

  /**
   * Per stage and sheet column, the first short of the sheet's raw file. It is the scan length
   * given to drawPixels, and a sheet holds that many pixels times its second short.
   */
  private static int[][] sheetWidths = new int[3][7];
  /**
   * Current row of cameraSegments; updateCamera advances it each time a cleared wave raises
   * gameFlags bit 1.
   */
  private static int segmentIndex;
  /**
   * Next row of spawnSchedule to spawn; it only moves forward, and a checkpoint restart sets it
   * from checkpoints.
   */
  private static int spawnCursor;
  /**
   * Defeats still needed before the wave counts as cleared; set by a spawn entry of -1 and counted
   * down in updateKnockedDown.
   */
  private static int waveKillsLeft;
  /**
   * Flags from the -1 spawn entry: bit 1 makes defeats count toward waveKillsLeft, bit 32 stores
   * progress with packState when the wave is cleared.
   */
  private static int waveFlags;
  /**
   * Seconds added to the countdown when the wave's camera segment is left; shifted left by 4
   * because countdown runs 16 ticks per displayed second.
   */
  private static int waveTimeBonus;
  /**
   * Bits shared across the game loop: 1 advances the camera segment, 2 marks the countdown run out
   * or the player dying, 4 ends play, 8 marks the canvas hidden and 16 is set on shutdown. It
   * starts at 8 so the first showNotify runs its resume steps.
   */
  private static int gameFlags = 8;

  private static int score;

  /**
   * Score at the previous updateScore call, so an extra-life threshold is noticed only on the call
   * where it is crossed.
   */
  private static int prevScore;

  /**
   * Score last drawn by drawStatus; -1 forces a redraw. shownTime and shownLives work the same
   * way.
   */
  private static int shownScore;

  /**
   * Play timer in ticks, 16 per displayed second, so the start value 1440 shows as 90;
   * tickCountdown lowers it once per play frame.
   */
  private static int countdown;

  private static int shownTime;

  /**
   * Current stage, 0 to 2 during play; stageClearScreen raises it to 3 after the last stage. It
   * indexes checkpoints, rewardScores and the per-stage sprite tables.
   */
  private static int stage;

  /**
   * Remaining extra lives, capped at 9 by updateScore; updateCombat uses one up on each respawn.
   */
  private static byte lives;

  private static byte shownLives;

  /**
   * Continues left; the continue screen spends one and shows the value as a single digit.
   */
  private static byte continues;

  /**
   * Selected character, 0 or 1 from the character select screen. It picks maxHealth, the
   * damageScales rows and the palette of sheet column 1.
   */
  private static byte character;

  /**
   * Column of damageScales used for damage; set from baseDamageTiers by the saveSlots[1] setting
   * and raised by updateTier as the score grows, up to 7.
   */
  private static byte damageTier;

  /**
   * Consecutive hits by the player; updateCombat resets it once comboTimer has run down to 0.
   */
  private static int comboHits;

  /**
   * Frames the current combo stays alive; each player hit sets it to 10 and any enemy hit sets it
   * to 0.
   */
  private static int comboTimer;

  /**
   * 1 when sounds may play, 0 when muted; toggled in the settings and pause menus and written to
   * saveSlots[2] on each save.
   */
  private static int soundOn = 1;
  /**
   * Progress of the first data load: 0 not started, 1 while run calls updateLoading each frame, 2
   * when done. Vibration is only serviced once it reaches 2. stageLoadState and tutorialLoadState
   * follow the same 0, 1, 2 scheme.
   */
  private static int loadState = 0;
  private static int stageLoadState = 0;
  private static int tutorialLoadState = 0;
  /**
   * Actor whose counter the run loop's loader steps advance; set by beginLoading, beginStage or
   * beginTutorial, which also draw the progress bar from that counter.
   */
  private static Actor activeHost = null;
  /**
   * Manager of all game actors. Its spawn calls here pass a dispatch code and a list number: 0 for
   * the player, 1 and 3 for the two controller actors, 2 for enemies, hazards and approach
   * objects, 4 for items and 5 for effects.
   */
  private static SpriteManager spriteManager = null;
  /**
   * Holds the one screen actor; updating it from paint runs the current screen's handler.
   */
  private static SpriteManager screenManager = null;
  private static Actor player = null;
  /**
   * Spawned with code 36 (updateCombat) in list 1. Its modeFlags bits are 1 for a dizzy actor
   * outside list 0 this frame, 2 for a respawn in progress, 4 for the post-respawn blink and 8 for
   * an idle prompt on screen.
   */
  private static Actor combatController = null;
  /**
   * Spawned with code 37 (updateDizzyLatch) in list 3. Its modeFlags bit 1 is set when a list-0
   * actor is dizzy, and bit 2 is the copy of bit 1 taken when updateDizzyLatch last ran.
   */
  private static Actor focusActor = null;
  /**
   * The screen actor; its state selects the current screen through dispatch. It is spawned with
   * code 62, the code of loadSettings, and its dirty flag asks screens to redraw everything.
   */
  private static Actor screenActor = null;
  /**
   * The 16 columns match the 16 entries of attackers and keyHistory.
   */
  private static Actor[][] actorSlots = new Actor[3][16];
  /**
   * Number of actors registered in each draw layer this frame; zeroed by resetLists at the start
   * of each frame.
   */
  private static int[] actorCounts = new int[3];
  /**
   * Anim and state changes held back until applyPending runs after all actors have updated, so
   * both actors of a grab or throw switch in the same frame. The three arrays share the index.
   */
  private static Actor[] pendingActors = new Actor[16];
  private static int[] pendingStates = new int[16];
  private static int[] pendingAnims = new int[16];
  /**
   * Actors whose current frame can be hit, collected by queueTarget; attackers holds those whose
   * frame can hit, collected by queueAttacker. checkCollisions tests every pair.
   */
  private static Actor[] hitTargets = new Actor[16];
  private static Actor[] attackers = new Actor[16];
  private static int pendingCount;
  private static int targetCount;
  private static int attackerCount;
  /**
   * Starts with one index per actor type pointing further into this same array, where that type's
   * per-animation script addresses begin.
   */
  private static short[] scriptOffsets = null;

  /**
   * Animation scripts. Its first two bytes per actor type are a big-endian base offset, and script
   * bytes are stored with a bias of 100.
   */
  private static byte[] scriptData = null;

  /**
   * Starts with one unsigned base index per actor type; animRecords[base + anim] is that
   * animation's frame record number in the sheet, or -1 for none.
   */
  private static byte[] animRecords;

  /**
   * Per actor type, held item type and script frame parameter: four bytes giving the held item's
   * depth, x and y offsets and the frame it shows, negative to hide it.
   */
  private static byte[][][][] holdOffsets = new byte[4][4][][];

  /**
   * Current stage's ground cells indexed by map column and depth row, 10 world units each; each
   * cell holds a flag (0 walkable, 1 blocked, 4 or 5 deadly) and a height above the floor line at
   * y 116.
   */
  private static short[][][] groundMap;
  /**
   * Camera limit rows for the current stage: a camera x that activates the row, the left limit (-1
   * for none) and the right limit (-1 for the map end), all in screen pixels. A row of -1 values
   * ends the table.
   */
  private static short[][] cameraSegments;
  /**
   * Current stage's spawn rows: world x at which the row fires, then the entry, x, z, flags and
   * parameter passed to spawnEntry.
   */
  private static short[][] spawnSchedule;
  private static short[][][] stage1Ground;
  private static short[][][] stage2Ground;
  private static short[][][] stage3Ground;
  private static short[][] stage1Spawns;
  private static short[][] stage2Spawns;
  private static short[][] stage3Spawns;
  /**
   * Persistent settings and progress. Slot 0 holds the marker 103, 1 a setting from 0 to 2, 2 the
   * sound flag, 4 the vibration flag, 5 the stage (plus 3 once its checkpoint is passed, 0 for no
   * game in progress), 6 to 8 character, continues and lives, 9 to 13 the high scores and 14 a
   * completion bit.
   */
  private static int[] saveSlots = new int[15];

  /**
   * Bits of keys held right now; keyReleased clears a bit when its key goes up.
   */
  private static int keysDown;

  /**
   * Bits of keys pressed since the last frame that consumed input; each screen zeroes it and
   * keysReleased at the end of its frame.
   */
  private static int keysPressed;

  private static int keysReleased;

  /**
   * Ring of the last 16 frames' keysPressed values, newest at historyPos, scanned backward by
   * matchCombo.
   */
  private static int[] keyHistory = new int[16];
  private static int historyPos;
  /**
   * Command bits built each frame by computeInputCode and copied to the player's inputCode: 1 and
   * 2 move along x, 4 and 8 in depth, and the higher bits request actions.
   */
  private static int playerInput;
  /**
   * Stage-one camera rows of activation x, left limit and right limit in screen pixels, ended by a
   * row of -1 values; -1 in a limit means no limit on that side.
   */
  private static final short[][] stage1Segments = {
    { 0, -1, 232 }, { 232, 232, 480 }, { 472, 472, 640 }, 
    { -1, -1, -1 } };

  /**
   * Stage-two camera rows, in the same layout as stage1Segments.
   */
  private static final short[][] stage2Segments = {
    { 0, 0, 144 }, { 144, 144, 272 }, { 232, 232, 440 }, { 440, -1, 608 }, { 560, 560, 855 }, 
    { -1, -1, -1 } };

  /**
   * Laid out like stage1Segments: ascending rows ended by a row of -1 values.
   */
  private static final short[][] stage3Segments = {{ 0, -1, 136 }, { 216, 216, 416 }, { 488, 488, 640 }, { 640, 640, 791 }, { -1, -1, -1 }};

  /**
   * Walk speed per actor type in 16.16 fixed point; 393216 is 6.0, so such an actor moves 6 world
   * units per frame.
   */
  public static final int[] speedTable = { 393216, 327680, 262144, 393216, 196608, 393216 };

  /**
   * Raw pixel files of the seven sprite sheets, indexed by sheet column; each begins with a row
   * width and a count, followed by one palette index byte per pixel.
   */
  private static String[] spriteRawPaths = { "/SpriteItems.raw", "/SpriteBilly.raw", "/SpriteZako.raw", "/SpriteBurnov.raw", 
    "/SpriteLinda.raw", "/SpriteWilly.raw", "/SpriteAbobo.raw" };

  /**
   * Frame data files for the same seven sheets; each begins with the byte count of its data and a
   * second short that is skipped, followed by the bytes copied into frameData.
   */
  private static String[] spriteBinPaths = { "/SpriteItems.bin", "/SpriteBilly.bin", "/SpriteZako.bin", "/SpriteBurnov.bin", 
    "/SpriteLinda.bin", "/SpriteWilly.bin", "/SpriteAbobo.bin" };

  /**
   * Names of the application properties that hold palettes as three-hex-digit colours;
   * paletteIndex chooses which one a sheet or the tile map uses.
   */
  private static String[] paletteKeys = 
  { 
    "T9", 
    "T12", 
    "T14", 
    "T13",
    "T15", 
    "T19", 
    "T20", 
    "T16", 
    "T10", 
    "T17", 
    "T11", 
    "T18"
  };
  /**
   * Sheet column used by each actor type when drawing; types 6, 7 and 8 all draw from column 0.
   */
  private static byte[] kindSheets = { 1, 2, 6, 4, 3, 5, 0, 0, 0 };

  /**
   * One row per stage. Each column matches the same index in spriteRawPaths and spriteBinPaths,
   * so all three must keep seven entries in the same order.
   */
  private static byte[][] stageSheets = { 
    { 1, 1, 1, 0, 1, 0, 1 }, 
    { 1, 1, 1, 1, 1, 0, 0 }, 
    { 1, 1, 1, 0, 0, 1, 1 } };

  /**
   * Palette per stage and sheet column, used by paletteIndex for all columns but 1; column 0 is
   * also the tile map's palette.
   */
  private static int[][] paletteIndices = { 
    { 0, -1, 7, 5, 2, 6, 8 }, 
    { 0, -1, 9, 5, 4, -1, -1 }, 
    { 0, -1, 11, -1, -1, 6, 10 } };
  /**
   * Shared read position for readScript; it always holds the index just before the next byte to
   * read.
   */
  private static int scriptCursor;
  /**
   * Knockback motions for hit reactions 3 to 7, each row a 16.16 horizontal speed, upward speed
   * and gravity; the first row launches at 3.0 sideways and 36.0 upward with gravity 16.0.
   */
  private static int[][] knockbackForces = { 
    { 196608, -2359296, 1048576 }, 
    { 655360, -1572864, 983040 }, 
    { 655360, -1441792, 983040 }, 
    { 524288, -2621440, 1048576 }, 
    { 196608, -2621440, 1048576 } };

  private static Random random = new Random();
  /**
   * State codes the screen actor jumps to for each main-menu row, in the order of texts[10]
   * onward; 107 quits the application.
   */
  private static final int[] mainMenuTargets = { 106, 85, 89, 94, 95, 107 };
  /**
   * State codes for the three help-menu rows, whose labels are texts[27] onward.
   */
  private static final int[] helpMenuTargets = { 99, 88, 92 };

  private static final int[] keyMap = { 0, 4, 5, 1, 2, 3 };

  // Each row: input bit to set, history length to scan, then the key sequence ending with Integer.MIN_VALUE.
  private static final int[][] comboSequences = {
    { 8192, 8, 4, 1, 4, Integer.MIN_VALUE, 0 }, 
    { 512, 4, 32768, 32768, Integer.MIN_VALUE, 0, 0 }, 
    { 256, 4, 65536, 65536, Integer.MIN_VALUE, 0, 0 } };

  private static final int[] yOffsets = { 95, 65 };
  /**
   * Full health per character; the status bar scales its 31-pixel fill against this value.
   */
  private static final int[] maxHealth = { 50, 35 };

  /**
   * Two lists of nine spots for random hazards, chosen by the hazard's counter; each row is an x
   * and a height above the floor line.
   */
  private static short[][][] spawnerSpots;

  /**
   * Animations for approach objects by side (row 0 from updateApproach, row 1 from
   * updateApproachLeft) and by saveSlots[1].
   */
  private static final int[][] attackAnims = {
    { 7, 5, 2 }, 
    { 8, 6, 4 } };
  /**
   * Score awarded for clearing stage 0, 1 or 2.
   */
  private static final int[] rewardScores = { 3000, 5000, 10000 };
  /**
   * Indexed by saveSlots[1], so that value must stay in 0..2.
   */
  private static final byte[] baseDamageTiers = { 0, 3, 4 };

  /**
   * Damage multipliers in sixteenths. Row character * 2 is used when enemies deal damage and row
   * character * 2 + 1 when the player does; the column is damageTier.
   */
  private static short[][] damageScales;

  /**
   * Per stage: the world x past which the checkpoint counts, then the segmentIndex, spawnCursor,
   * player x and player depth to restart from.
   */
  private static short[][] checkpoints;

  /**
   * Per spawn entry: actor type, health and held item type (negative for none); type 8 makes a
   * lone item instead of an enemy.
   */
  private static short[][] spawnTypes;

  /**
   * Follow-up spawns for defeated actors spawned with flag 2, each row holding the five arguments
   * of spawnEntry.
   */
  private static short[][] chainSpawns;

  /**
   * Per attackKind: the reaction and animation for a grounded victim, the same pair for an
   * airborne one, and a direction value.
   */
  private static short[][] hitReactions;

  /**
   * Per attackId: base damage and the score the player earns for the hit.
   */
  private static short[][] attackTable;

  /**
   * Per item type, the pickup rectangle relative to the item: x offset, depth offset, width and
   * depth.
   */
  private static short[][] pickupBoxes;

  /**
   * Per actor type, a bit mask of the item types that actor can pick up, tested with 1 <<
   * itemType.
   */
  private static short[] pickupMasks;

  /**
   * Per item type, the attack box used while the item is in flight: x, y, z, width, height and
   * depth, then attackKind and attackId.
   */
  private static short[][] itemAttacks;

  private static final int[] actionFrames = { 
    50, 15, 50, 
    15, 70, 100 };
  /**
   * These map lists are indexed in step with each other, one entry per map.
   */
  private static final String[] mapBinPaths = { "/MapData1.bin", "/MapData2.bin", "/MapData3.bin" };
  private static final String[] mapRawPaths = { "/MapData1.raw", "/MapData2.raw", "/MapData3.raw" };
  /**
   * The single open data stream. openResource replaces it and closeResource nulls it, so files are
   * read strictly one at a time.
   */
  private static DataInputStream resourceStream = null;

  /**
   * Ground flag values for the top bits of a ground-map byte in readTable: 0 walkable, 1 blocked,
   * 4 and 5 deadly.
   */
  private static short[] tileTypes = { 0, 1, 4, 5 };
  /**
   * Extra offsets for each stacked copy of a type-6 actor drawn with animation 0; stackOffsetsY is
   * the matching y shift.
   */
  private static int[] stackOffsetsX = { 23, 7, 7 };
  private static int[] stackOffsetsY = { 39, 7, 7 };
  /**
   * Extra x offsets, per frame, for the copies of a type-6 actor in its other animations;
   * pairOffsetsXLeft is used when it faces left and pairOffsetsY gives the y offsets.
   */
  private static int[] pairOffsetsX = { 28, 24, 28, 32 };
  private static int[] pairOffsetsXLeft = { -29, -24, -29, -32 };

  private static int[] pairOffsetsY = { 43, 0, 43, 
    4 };
  /**
   * Two tone sounds: index 0 is played for item bounces and slides, index 1 for hits and attacks.
   */
  private static Sound[] sounds;

  /**
   * Maps a stage and sheet column to an index into paletteKeys.
   */
  private static int paletteIndex(int stageIndex, int sheet)
  {
    int paletteId;
    // Column 1 ignores the table, which holds -1 there. It picks palette 1, or 3 when character is
    // non-zero.
    if (sheet == 1) {
      paletteId = 1;
      if (character != 0) {
        paletteId = 3;
      }
    }
    else {
      paletteId = paletteIndices[stageIndex][sheet];
    }return paletteId;
  }

  // Converts one hex digit character ('0'-'9', 'a'-'f') to its value.
  private static byte hexValue(char ch) {
    // Digits map straight to 0 to 9; a lower-case letter lands 39 past its value, so 'c' gives 99
    // - 48 - 39 = 12.
    byte value = (byte)(ch - '0');
    if (value > 9) {
      value = (byte)(value - 39);
    }
    return value;
  }

  // Decodes an application property made of 3-digit hex groups into a table.
  private static short[] loadPalette(int stageIndex, int sheet) {
    short[] palette = null;
    String property = midlet.getAppProperty(paletteKeys[paletteIndex(stageIndex, sheet)]);
    // Only a length of the form 3n + 1 is decoded, into n colours from the first 3n characters;
    // the final character is not read. Any other length returns null.
    if ((property.length() - 1) % 3 == 0) {
      palette = new short[(property.length() - 1) / 3];

      int pos = 0;
      for (int idx = 0; idx < palette.length; idx++)
      {
        // Three digits form one 12-bit colour, high nibble first: "f80" gives 0xF80.
        short color = (short)((hexValue(property.charAt(pos++)) << 8 & 0xF00) | 
          (hexValue(property.charAt(pos++)) << 4 & 0xF0) | 
          hexValue(property.charAt(pos++)) & 0xF);
        // Entry 0 keeps alpha 0, so palette index 0 is transparent in 4444 ARGB; every other entry
        // gets full alpha, turning 0xF80 into 0xFF80.
        if (idx != 0) {
          color = (short)(color | 0xF000);
        }palette[idx] = color;
      }
    }
    return palette;
  }

  /**
   * Builds the managers, texts, stage tables, screen actor and sounds; sprites and maps are loaded
   * later, step by step, from the run loop.
   */
  public GameCanvas(DoubleDragon app) {
    midlet = app;
    instance = this;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    try {
      // screenManager holds the single screen actor; spriteManager gets six lists of up to sixteen
      // actors for the game objects.
      screenManager = new SpriteManager(this, 1, 1);
      spriteManager = new SpriteManager(this, 6, 16);

      // Room for 206 strings; each readProperty call appends its strings and returns the next free
      // index, so T0 to T2 fill the array in order.
      texts = new String[206];
      int next = 0;
      for (int k = 0; k < 3; k++)
        next = readProperty("T" + k, next, texts);
      // Stage tables are read here, before the first frame, because setStage and the spawn code
      // depend on them.
      loadStageTables();

      digitWidth = font.stringWidth(digits[0]);
      // The screen actor is spawned with code 62, whose handler reads the save and begins the
      // resource load.
      screenActor = screenManager.spawn(62, 0);
      historyPos = 0;
      keysReleased = 0;
      keysPressed = 0;
      keysDown = 0;
      loadSounds();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Frame loop. Each pass runs at most one loader step, then repaints and waits for paint to
   * finish, so loading and drawing never overlap.
   */
  public synchronized void run()
  {
    try {
      while (gameThread == Thread.currentThread()) {
        long frameStart = System.currentTimeMillis();
        System.gc();

        if (loadState == 2) {
          updateVibration();
        }
        // Only the first active loader in this order is advanced, by one step of its host actor's
        // counter.
        if (loadState == 1) {
          updateLoading(activeHost);
        }
        else if (stageLoadState == 1) {
          updateStageTransition(activeHost);
        }
        else if (tutorialLoadState == 1) {
          updateTutorialLoading(activeHost);
        }
        // serviceRepaints blocks until paint has run, so the measured frame time includes drawing.
        repaint();
        serviceRepaints();
        frameCount++;
        long frameTime = System.currentTimeMillis() - frameStart;

        // Frame pacing: about 8 frames per second.
        if (frameTime < 125L) {
          Thread.sleep(125L - frameTime);
        } else {
          Thread.yield();
        }
      }
    }
    catch (InterruptedException e) {
    }
  }

  /**
   * Stores the Graphics for the static drawing helpers and updates the screen actor, whose handler
   * draws the current screen.
   */
  public void paint(Graphics g) {
    try {
      // The screen is fixed at 128 by 128 pixels; every layout constant in the class assumes this
      // size.
      g.setClip(0, 0, 128, 128);
      g.setFont(font);
      graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      // Any exception thrown while the screen handler runs is caught here, and that frame is left
      // as far as it got.
      screenManager.updateAll();
    } catch (Exception ex) {
    }
  }
  /**
   * Starting again replaces gameThread, which makes any loop still running end after its current
   * frame.
   */
  public void startThread() {
    gameThread = new Thread(this);
    if (gameThread != null)
      gameThread.start();
  }

  public void shutdown() {
    // Bit 16 is set before saving. Nulling gameThread ends run's loop after its current frame.
    gameFlags |= 16;
    saveGame();
    gameThread = null;
    System.gc();
  }

  /**
   * Called when the canvas is hidden: forces a full redraw later, marks the hidden state for
   * showNotify and saves the record.
   */
  public void hideNotify() {
    screenActor.dirty = true;
    gameFlags |= 8;
    saveGame();
    System.gc();
  }

  /**
   * Clears input so a key held while hidden does not stay down. If the canvas was hidden during
   * play (state 68), the game resumes in the pause menu (state 70) with its first row selected.
   */
  public void showNotify() {
    keysReleased = 0;
    keysDown = 0;
    keysPressed = 0;
    if ((gameFlags & 0x8) == 0) return;
    if (screenActor.state == 68) {
      screenActor.counter = 0;
      screenActor.state = 70;
    }
    screenActor.dirty = true;
    gameFlags &= ~8;
  }

  /**
   * Selects the current stage's ground map, camera rows and spawn schedule. With load set it also
   * reads the stage's tile pixels and map and marks every tile for redraw.
   */
  private static void setStage(int stageIndex, boolean load) {
    drawnViewX = 0;
    viewX = 0;
    // A stage outside 0 to 2 keeps the previous tables, but viewX and drawnViewX are still reset.
    if (stageIndex == 0) {
      groundMap = stage1Ground;
      cameraSegments = stage1Segments;
      spawnSchedule = stage1Spawns;
    } else if (stageIndex == 1) {
      groundMap = stage2Ground;
      cameraSegments = stage2Segments;
      spawnSchedule = stage2Spawns;
    } else if (stageIndex == 2) {
      groundMap = stage3Ground;
      cameraSegments = stage3Segments;
      spawnSchedule = stage3Spawns;
    }
    if (load) {
      loadMapData(stageIndex);
      resetTileFlags();
    }
  }

  /**
   * Draws the loading screen with a bar 100 pixels wide at full progress; done 3 of 9 gives a
   * 33-pixel bar.
   */
  private static void drawProgress(int done, int total) {
    clearScreen();
    graphics.setColor(16777215);

    graphics.drawRect(13, 58, 103, 13);
    graphics.setColor(16711680);
    graphics.fillRect(15, 60, done * 100 / total, 10);
    graphics.setColor(16777215);

    // texts[0] is drawn under the bar on every loading screen.
    graphics.drawString(texts[0], 64, 98, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Reads record 1 into saveSlots. Returns true only when the store opens and holds a 60-byte
   * record; an absent store makes openRecordStore throw, which is caught and gives false.
   */
  private static boolean loadSave()
  {
    try {
      RecordStore store = RecordStore.openRecordStore("ddsav", false);
      if (store == null) {
        return false;
      }
      if (store.getNumRecords() == 0) {
        return false;
      }
      // The record must be exactly 15 four-byte slots. Any other size or any exception leaves
      // saveSlots unchanged up to that point and returns false.
      if (store.getRecord(1, saveRecord, 0) != 60) {
        return false;
      }
      // Each of the 15 slots is a little-endian 32-bit value.
      for (int slot = 0; slot < 15; slot++) {
        int byte0 = saveRecord[slot * 4 + 0];
        if (byte0 < 0) {
          byte0 |= 128;
        }
        // Masking with 0xFF turns each signed byte into 0 to 255 before shifting. Bytes 0x10,
        // 0x27, 0, 0 give 0x2710, which is 10000.
        int partial0 = (byte0 & 0xFF) << 0;
        int byte1 = saveRecord[slot * 4 + 1];
        if (byte1 < 0) {
          byte1 |= 128;
        }
        int partial1 = partial0 | (byte1 & 0xFF) << 8;
        int byte2 = saveRecord[slot * 4 + 2];
        if (byte2 < 0) {
          byte2 |= 128;
        }
        int partial2 = partial1 | (byte2 & 0xFF) << 16;
        int byte3 = saveRecord[slot * 4 + 3];
        if (byte3 < 0) {
          byte3 |= 128;
        }
        saveSlots[slot] = (partial2 | (byte3 & 0xFF) << 24);
      }
      store.closeRecordStore();
      return true;
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * Writes all fifteen slots to record 1, creating the store and the record when needed, and
   * returns whether it got that far.
   */
  private static boolean saveGame()
  {
    // Slot 3 is always saved as 0, and slot 2 always carries soundOn.
    saveSlots[3] = 0;
    saveSlots[2] = soundOn;
    try {
      RecordStore store = RecordStore.openRecordStore("ddsav", true);
      if (store == null) {
        return false;
      }
      for (int slot = 0; slot < 15; slot++) {
        int value = saveSlots[slot];
        // Little-endian, mirroring loadSave: 103 is written as bytes 0x67, 0, 0, 0.
        saveRecord[(slot * 4 + 0)] = ((byte)(value >> 0 & 0xFF));
        saveRecord[(slot * 4 + 1)] = ((byte)(value >> 8 & 0xFF));
        saveRecord[(slot * 4 + 2)] = ((byte)(value >> 16 & 0xFF));
        saveRecord[(slot * 4 + 3)] = ((byte)(value >> 24 & 0xFF));
      }
      // A new store gets record 1 added first, so the setRecord below always has a record to
      // overwrite.
      if (store.getNumRecords() == 0) {
        store.addRecord(saveRecord, 0, 60);
      }
      store.setRecord(1, saveRecord, 0, 60);
      store.closeRecordStore();
      return true;
    }
    catch (Exception ex) {
    }
    return false;
  }

  private static void packState()
  {
    int packedLevel = stage;
    // Progress is compared in scaled units, so a viewX of 80 counts as 100. Adding 3 to the
    // stored level marks the threshold as passed while keeping level % 3.
    if (saveSlots[5] == stage && viewX * 10 / 8 > checkpoints[stage][0]) {
      packedLevel += 3;
    }
    saveSlots[5] = packedLevel;
    // Slots 6 to 8 are overwritten with the current character, continues and lives on every call.
    saveSlots[6] = character;
    saveSlots[7] = continues;
    saveSlots[8] = lives;
  }

  private static void saveAtCheckpoint() {
    // The save happens only once per level. After packState adds 3, slot 5 no longer equals stage.
    if (saveSlots[5] == stage && viewX * 10 / 8 > checkpoints[stage][0]) {
      packState();
      saveGame();
    }
  }

  /**
   * Restores the stage, character, continues and lives stored by packState. A stage stored with
   * the checkpoint offset of 3 is reduced back to 0 to 2, and setupStage reads saveSlots[5] again
   * to decide whether to start from the checkpoint.
   */
  private static void unpackState() {
    stage = saveSlots[5];
    if (stage >= 3) {
      stage = saveSlots[5] % 3;
    }
    character = (byte)saveSlots[6];
    continues = (byte)saveSlots[7];
    lives = (byte)saveSlots[8];
  }

  // Registers the actor in its draw layer and places its attached child from the frame data.
  private static void registerForDraw(int layer, Actor actor) {
    // Each layer holds at most 16 actors, and extra actors are skipped for this frame. Bit 2 in
    // flagBits keeps an actor out of its layer.
    if ((actorCounts[layer] < 16) && ((actor.flagBits & 0x2) == 0)) {
      actorSlots[layer][actorCounts[layer]] = actor;
      actorCounts[layer] += 1;
    }
    // The held item is positioned by its holder here, after the holder's script step, so it
    // follows every move the holder made this frame.
    if (actor.child != null)
      if (actor.frameParam < 0) {
        actor.child.flagBits |= 2;
      }
      else {
        // The entry is {depth, x, y, frame}. A negative frame, or a holder hidden by bit 2, hides
        // the item through its own bit 2.
        byte[] frame = holdOffsets[actor.type][actor.itemType][actor.frameParam];
        byte offsetZ = frame[0];
        int offsetX = frame[1];
        byte offsetY = frame[2];
        byte childFrame = frame[3];
        if ((childFrame >= 0) && ((actor.flagBits & 0x2) == 0)) {
          actor.child.facing = actor.facing;
          actor.child.frame = childFrame;
          if (actor.facing != 0) {
            offsetX = -offsetX;
          }
          // The item's screen offset should be offsetX - offsetX / 5 pixels, but x * 8 / 10 rounds
          // down. When rounding would leave it one pixel short, the item moves one world unit
          // further. For posX 0 and offsetX 7, 7 * 8 / 10 = 5 while 6 is wanted, so the item goes
          // to x 8, which shows at 6. Multiples of 5 scale exactly and skip this.
          int adjust = 0;
          if (offsetX % 5 != 0) {
            if (offsetX > 0) {
              if (actor.posX * 8 / 10 == (actor.posX + offsetX) * 8 / 10 - (offsetX - offsetX / 5) + 1) {
                adjust = 1;
              }
            }
            else if ((offsetX < 0) && 
              (actor.posX * 8 / 10 == (actor.posX + offsetX) * 8 / 10 - (offsetX - offsetX / 5) - 1)) {
              adjust = -1;
            }
          }

          setX(actor.child, actor.posX + offsetX + adjust);
          setY(actor.child, actor.posY + offsetY);
          // offsetZ is taken from the raw 16.16 depth, so it only nudges fixedZ; that changes the
          // depth sort in drawActors without moving posZ.
          setRawZ(actor.child, actor.fixedZ - offsetZ);
        }
        else {
          actor.child.flagBits |= 2;
        }
      }
    // Frame flag 32 flips bit 2 on every call, so the actor is left out of its layer on alternate
    // frames and appears to blink; otherwise it is made visible again.
    if ((actor.frameFlags & 0x20) != 0)
      actor.flagBits ^= 2;
    else
      actor.flagBits &= ~2;
  }

  /**
   * Draws one play frame: scroll and tiles, then sprites, a line at y 116 under the playfield, the
   * status bar and the bottom labels. It also saves once the checkpoint is passed.
   */
  private static void drawFrame()
  {
    updateCamera();

    drawActors();

    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);
    graphics.drawLine(0, 116, 127, 116);
    updateScore();
    drawStatus();
    saveAtCheckpoint();

    // Play frames always show label texts[5] at the bottom left and nothing at the right.
    leftLabel = 5;
    rightLabel = 1;
    drawLabels();
  }

  /**
   * Redraws only the parts of the 12-pixel status bar whose value changed, except the health bar,
   * which is redrawn on every call.
   */
  private static void drawStatus()
  {
    graphics.setColor(0);

    // A dirty screen clears the bar and sets all shown values to -1, which no real value equals,
    // so every part is redrawn below.
    if (screenActor.dirty) {
      graphics.fillRect(0, 0, 128, 12);
      shownLives = -1;
      shownScore = -1;
      shownTime = -1;
    }

    if (lives != shownLives) {
      shownLives = lives;
      // Frame 2 of item-sheet animation 5 is the icon left of the lives count.
      drawIcon(5, 0, 2, 43, 6);

      graphics.setColor(0);
      graphics.fillRect(51, 0, 15, 12);
      graphics.setColor(16777215);

      graphics.drawString("" + lives, 52, 2, Graphics.TOP | Graphics.LEFT);
    }

    if (score != shownScore) {
      shownScore = score;

      graphics.setColor(0);

      graphics.fillRect(65, 0, 42, 12);

      graphics.setColor(16777215);

      graphics.drawString("" + score, 106, 2, Graphics.TOP | Graphics.RIGHT);
    }

    // Ticks become whole seconds: 1440 >> 4 = 90. Below 10 seconds the background behind the
    // number changes colour.
    int timeLeft = countdown >> 4;
    if (timeLeft != shownTime) {
      shownTime = timeLeft;

      int color = 48059;
      if (timeLeft < 10) {
        color = 16711935;
      }
      graphics.setColor(color);

      graphics.fillRect(113, 0, 15, 12);

      graphics.setColor(16777215);

      graphics.drawString(Integer.toString(timeLeft), 126, 2, Graphics.TOP | Graphics.RIGHT);
    }

    drawHealthBar(player.health, player.lastDamage, maxHealth[character]);
  }

  /**
   * Draws the health bar inside a 34 by 11 outline: a 31-pixel fill split into remaining health,
   * the damage just taken, and black for the rest. With max 50, health 25 and damage 10, the parts
   * are 15, 6 and 10 pixels wide starting at x 2.
   */
  private static void drawHealthBar(int yellow, int red, int max)
  {
    graphics.setColor(16777215);

    graphics.drawRect(0, 0, 34, 11);
    int yellowWidth = 0;
    int redWidth = 0;
    if (yellow > 0) {
      yellowWidth = 31 * yellow / max;
      if (yellowWidth > 0) {
        graphics.setColor(16776960);

        graphics.fillRect(2, 2, yellowWidth, 8);
      }
    }

    if (red > 0) {
      redWidth = 31 * red / max;
      if (redWidth > 0) {
        graphics.setColor(16711680);

        graphics.fillRect(yellowWidth + 2, 2, redWidth, 8);
      }
    }

    graphics.setColor(0);

    graphics.fillRect(yellowWidth + redWidth + 2, 2, (34 - (yellowWidth + redWidth + 2)) - 1, 8);
  }

  // Caps the score and awards an extra life at 20000 and every 50000 points.
  private static void updateScore()
  {
    // The score is capped at six digits.
    if (score > 999999) {
      score = 999999;
    }
    // Crossing 20000 and crossing a multiple of 50000 are tested in one else-if chain, so at most
    // one life is given per call. Going from 45000 to 55000 adds one life.
    if ((prevScore < 20000) && (score >= 20000)) {
      lives = (byte)(lives + 1);
      if (lives > 9) {
        lives = 9;
      }
    }
    else if (score / 50000 > prevScore / 50000) {
      lives = (byte)(lives + 1);
      if (lives > 9) {
        lives = 9;
      }
    }
    // prevScore holds the score from the previous call. Only a crossing since that call is counted.
    prevScore = score;
  }

  /**
   * Runs the handler for an actor's state code and returns its result: 0 normally, 2 from handlers
   * whose actor has finished or left the view. An unknown code puts the actor into the idle state
   * 1 with anim 0.
   */
  public static int dispatch(int code, Actor actor)
  {
    switch (code) {
    case 1:
      return updateStanding(actor);
    case 2:
      return updateWalking(actor);
    case 3:
      return updatePunchCombo(actor);
    case 4:
      return updateAttack(actor);
    case 5:
      return updateBlock(actor);
    case 6:
      return updateDirectionInput(actor);
    case 7:
      return updateDashAttack(actor);
    case 8:
      return updateAttack(actor);
    case 9:
      return updateAirborne(actor);
    case 10:
      return updateAirAttack(actor);
    case 11:
      return updateLanding(actor);
    case 12:
      return updateFlinch(actor);
    case 13:
      return updateDizzy(actor);
    case 14:
      return updateKnockback(actor);
    case 15:
      return updateFallDown(actor);
    case 16:
      return updateGrabbed(actor);
    case 17:
      return updateBeingThrown(actor);
    case 18:
      return updateLifted(actor);
    case 19:
      return updateKnockedDown(actor);
    case 20:
      return updateGetUp(actor);
    case 23:
      return updateJumpKick(actor);
    case 24:
      return updateGrabStart(actor);
    case 25:
      return updateGrabHold(actor);
    case 26:
      return updateGrabThrow(actor);
    case 27:
      return updateGrabHit(actor);
    case 28:
      return updateAirSpecial(actor);
    case 29:
      return updateLunge(actor);
    case 30:
      return updateEnemyThrow(actor);
    case 31:
      return updateLiftAttack(actor);
    case 32:
      return updatePlayerDying(actor);
    // State 33 does nothing and draws nothing; a dead player waits here until updateCombat resets
    // its state.
    case 33:
      return 0;
    case 34:
      return updatePickUp(actor);
    case 35:
      return updateUseItem(actor);
    case 36:
      return updateCombat(actor);
    case 37:
      return updateDizzyLatch(actor);
    case 38:
      return updateHitSpark(actor);
    case 39:
      return updateIdlePrompt(actor);
    case 40:
      return updateAttachedEffect(actor);
    case 41:
      return updateItemRest(actor);
    case 42:
      return updateItemFly(actor);
    case 43:
      return updateItemFall(actor);
    case 44:
      return updateItemBounce(actor);
    case 45:
      return updateItemSlide(actor);
    case 46:
      return updateApproach(actor);
    case 47:
      return updateApproachLeft(actor);
    case 48:
      return updateRandomHazard(actor);
    case 49:
      return updateEndingActor(actor);
    case 62:
      return loadSettings(actor);
    case 63:
      return showIntroText(actor);
    case 64:
      return showStageTitle(actor);
    case 65:
      return stageClearScreen(actor);
    case 66:
      return startNewGame(actor);
    case 67:
      return setupStage(actor);
    case 68:
      return updatePlay(actor);
    case 69:
      return updateContinueMenu(actor);
    case 70:
      return updatePauseMenu(actor);
    case 71:
      return beginTitle(actor);
    case 74:
      return beginLoading(actor);
    case 75:
      return enterMenu(actor);
    case 76:
      return mainMenu(actor);
    case 77:
      return beginStage(actor, 0);
    case 78:
      return beginStage(actor, 1);
    case 79:
      return beginStage(actor, 2);
    case 80:
      return initGameOver(actor);
    case 81:
      return gameOverScreen(actor);
    case 82:
      return initStartMenu(actor);
    case 83:
      return startMenu(actor);
    case 84:
      return updateQuitMenu(actor);
    case 85:
      return initSettingsMenu(actor);
    case 86:
      return updateSettingsMenu(actor);
    case 88:
      return creditsScreen(actor);
    case 89:
      return initHelpMenu(actor);
    case 90:
      return helpMenu(actor);
    case 91:
      return initTutorial(actor);
    case 92:
      return beginTutorial(actor);
    case 93:
      return tutorialScreen(actor);
    case 94:
      return aboutScreen(actor);
    case 95:
      return initScores(actor);
    case 96:
      return scoresScreen(actor);
    case 97:
      return initCharacterSelect(actor);
    case 98:
      return characterSelect(actor);
    case 99:
      return initHelp(actor);
    case 100:
      return helpScreen(actor);
    case 101:
      return initEnding(actor);
    case 102:
      return newGameWarning(actor);
    case 103:
      return endingScreen(actor);
    case 104:
      return initBlank(actor);
    case 105:
      return blankScreen(actor);
    case 106:
      return selectStart(actor);
    // Code 107, the last main-menu row, asks the midlet to quit.
    case 107:
      midlet.quit();
      return 0;
    default:
      actor.anim = 0;
      actor.state = 1;
      return 0;
    }
  }

  /**
   * Label text comes from texts, with 1 meaning none; the right label is right-aligned with a
   * 4-pixel margin.
   */
  private static void drawLabels()
  {
    graphics.setColor(14910753);
    if (leftLabel != 1)
      graphics.drawString(texts[leftLabel], 4, 118, Graphics.TOP | Graphics.LEFT);
    if (rightLabel != 1)
      graphics.drawString(texts[rightLabel], 128 - font.stringWidth(texts[rightLabel]) - 4, 118, Graphics.TOP | Graphics.LEFT);
  }

   /**
    * saveSlots[9..13] hold five scores, highest first. A new score goes above the first
    * strictly lower entry and the last entry falls off; a tie ranks below the existing score.
    * Returns the slot 0..4, or -1 when the score beats none.
    */
   private static int insertHighScore(int score) {
      int newPos = -1;

      for(int i = 0; i < 5; ++i) {
         if(saveSlots[9 + i] < score) {
            for(int j = 4; j > i; --j) {
               saveSlots[9 + j] = saveSlots[9 + j - 1];
            }

            saveSlots[9 + i] = score;
            newPos = i;
            break;
         }
      }

      return newPos;
   }

   /**
    * Requires child non-null. child is cleared only at the end because both branches write
    * through it.
    */
   private static void dropHeldItem(Actor actor) {
      // An item of type 2 is flung 6 units a frame with an upward speed of 7.0 and gravity of
      // about 3.6, and bounces in state 44; other items drop in state 43, moving 2.0 a frame
      // toward the side the holder faces, 4.0 upward with gravity 4.0.
      if(actor.itemType == 2) {
         int speed = 6;
         if(actor.facing != 0) {
            speed = -6;
         }

         actor.child.velX = speed << 16;
         actor.child.accelX = 0;
         setVerticalMotion(actor.child, -458752, 237568);
         actor.child.counter = 0;
         actor.child.limit = 0;
         actor.child.state = 44;
         actor.child.anim = 0;
      } else {
         actor.child.frameFlags = 0;
         actor.child.counter = 0;
         if(actor.itemType == 3) {
            actor.child.counter = 5;
         }

         int vx = -131072;
         if(actor.facing == 0) {
            vx = 131072;
         }

         setHorizontalVelocity(actor.child, vx);
         setVerticalMotion(actor.child, -262144, 262144);
         actor.child.state = 43;
      }

      actor.child = null;
      actor.itemType = -1;
   }

   /**
    * Requires target non-null. While bit 1024 is still set, the target is first put into
    * state 6 and its script is advanced at once.
    */
   private static void releaseGrabbed(Actor actor) {
      if((actor.target.flagBits & 1024) != 0) {
         actor.target.anim = 9;
         actor.target.state = 6;
         runScript(actor.target);
      }

      // ~1052 clears bits 4, 8, 16 and 1024 of the released actor.
      actor.target.flagBits &= ~1052;
      actor.target = null;
   }

   private static void tickCountdown() {
      // Flag bit 2 marks the countdown as expired, so the timeout branch runs once. lastDamage
      // keeps the value lost when health is forced to 0.
      if((gameFlags & 2) == 0) {
         --countdown;
         if(countdown == 0) {
            gameFlags |= 2;
            player.anim = 34;
            player.state = 32;
            // Eight frames of vibration, 600 ms, as on the other death paths.
            vibrationRequest = 8;
            player.lastDamage = player.health;
            player.health = 0;
            // Whatever the player holds or grabs is let go first, so no item or victim stays
            // attached to the dying player.
            if(player.child != null) {
               dropHeldItem(player);
            }

            if(player.target != null) {
               releaseGrabbed(player);
            }

         }
      }
   }

   private static void updateTier() {
      // Base tier plus one per full 30000 points, capped at 7. With saveSlots[1] = 1 and
      // score 95000, the tier is 3 + 3 = 6.
      damageTier = baseDamageTiers[saveSlots[1]];
      damageTier = (byte)(damageTier + score / 30000);
      if(damageTier >= 8) {
         damageTier = 7;
      }

   }

   /**
    * Clears the screen and draws the header texts[104] and the current labels; every menu screen
    * starts with this.
    */
   private static void drawMenuBackground() {
      clearScreen();
      graphics.setColor(16776960);
      graphics.drawString(texts[104], 64, 13, Graphics.TOP | Graphics.HCENTER);
      drawLabels();
   }

   /**
    * Moves by whole units: fixedX is rebuilt from posX, dropping any fraction. keepInBoundsX gets
    * the old x so it can tell which side to push back to.
    */
   private static void moveHorizontal(Actor actor, int dx) {
      int oldX = actor.posX;
      actor.posX += dx;
      actor.fixedX = actor.posX << 16;
      keepInBoundsX(actor, oldX);
   }

   /**
    * Velocity is applied before acceleration is added, so velX 6.0 with accelX -2.0 moves 6, then
    * 4, then 2 units.
    */
   private static void stepHorizontal(Actor actor) {
      int oldX = actor.posX;
      actor.fixedX += actor.velX;
      actor.posX = actor.fixedX >> 16;
      keepInBoundsX(actor, oldX);
      actor.velX += actor.accelX;
   }

   private static void moveVertical(Actor actor, int dy) {
      actor.posY += dy;
      actor.fixedY = actor.posY << 16;
   }

   /**
    * No collision here; callers test isOnGround after stepping and snap to the floor.
    */
   private static void stepVertical(Actor actor) {
      actor.fixedY += actor.velY;
      actor.posY = actor.fixedY >> 16;
      actor.velY += actor.accelY;
   }

   private static void moveDepth(Actor actor, int dz) {
      int oldZ = actor.posZ;
      actor.posZ += dz;
      actor.fixedZ = actor.posZ << 16;
      keepInBoundsZ(actor, oldZ);
   }

   private static void stepDepth(Actor actor) {
      int oldZ = actor.posZ;
      actor.fixedZ += actor.velZ;
      actor.posZ = actor.fixedZ >> 16;
      keepInBoundsZ(actor, oldZ);
      actor.velZ += actor.accelZ;
   }

   /**
    * Steps x and y only; depth motion is stepped separately through stepDepth.
    */
   private static void stepPhysics(Actor actor) {
      stepHorizontal(actor);
      stepVertical(actor);
   }

   private static void setPosition(Actor actor, int x, int y, int z) {
      setX(actor, x);
      setY(actor, y);
      setZ(actor, z);
   }

   private static void setX(Actor actor, int x) {
      actor.posX = x;
      actor.fixedX = x << 16;
   }

   private static void setY(Actor actor, int y) {
      actor.posY = y;
      actor.fixedY = y << 16;
   }

   private static void setZ(Actor actor, int z) {
      actor.posZ = z;
      actor.fixedZ = z << 16;
   }

   /**
    * Raw setters take 16.16 values and derive the integer part by an arithmetic shift, so a raw -1
    * gives -1, rounding toward negative infinity.
    */
   private static void setRawPosition(Actor actor, int x, int y, int z) {
      setRawX(actor, x);
      setRawY(actor, y);
      setRawZ(actor, z);
   }

   private static void setRawX(Actor actor, int x) {
      actor.fixedX = x;
      actor.posX = x >> 16;
   }

   private static void setRawY(Actor actor, int y) {
      actor.fixedY = y;
      actor.posY = y >> 16;
   }

   private static void setRawZ(Actor actor, int z) {
      actor.fixedZ = z;
      actor.posZ = z >> 16;
   }

   /**
    * Places the actor's feet on the floor of its ground cell: y 116 minus the cell height, minus a
    * lift for item types 0, 1 and 3. Outside the map y is left unchanged.
    */
   private static void snapToFloor(Actor actor) {
      int tileX = actor.posX / 10;
      int tileZ = actor.posZ / 10;
      if(tileX >= 0 && tileZ >= 0 && tileX < mapWidth && tileZ < 6) {
         int heightOffset = 0;
         if(actor.type == 8) {
            if(actor.itemType == 0) {
               heightOffset = 6;
            } else if(actor.itemType == 1) {
               heightOffset = 7;
            } else if(actor.itemType == 3) {
               heightOffset = 10;
            }
         }

         int y = 116 - heightOffset - groundMap[tileX][tileZ][1];
         setY(actor, y);
      }
   }

   /**
    * Sets velocity and acceleration on all axes in one call, with zero depth acceleration. The
    * order is the x, y and z speeds, then the x and y accelerations.
    */
   private static void setMotion(Actor actor, int vx, int vy, int vz, int ax, int ay) {
      actor.velX = vx;
      actor.accelX = ax;
      actor.velY = vy;
      actor.accelY = ay;
      actor.velZ = vz;
      actor.accelZ = 0;
   }

   private static void setHorizontalVelocity(Actor actor, int vx) {
      actor.velX = vx;
      actor.accelX = 0;
   }

   private static void setHorizontalMotion(Actor actor, int vx, int ax) {
      actor.velX = vx;
      actor.accelX = ax;
   }

   private static void setVerticalMotion(Actor actor, int vy, int ay) {
      actor.velY = vy;
      actor.accelY = ay;
   }

   /**
    * Stops x and depth motion only; vertical speed and gravity are left to the falling and landing
    * code.
    */
   private static void clearMotion(Actor actor) {
      actor.accelZ = 0;
      actor.velZ = 0;
      actor.accelX = 0;
      actor.velX = 0;
   }

   // Reads the next value of an animation script, advancing the shared read position.
   private static int readScript(int kind, int anim) {
      // The script base for kind is a big-endian 16-bit offset stored at scriptData[kind * 2].
      int offset = (scriptData[kind << 1] << 8) + (scriptData[(kind << 1) + 1] & 255);
      // The address is found in two steps: scriptOffsets[kind] says where that kind's list starts
      // within scriptOffsets, and the entry anim places beyond it is the script's start. For kind
      // 1 and anim 3 that is scriptOffsets[scriptOffsets[1] + 3].
      int address = scriptOffsets[scriptOffsets[kind] + anim];
      // scriptCursor is pre-incremented, so it must hold the index before the wanted byte. Bytes
      // are biased by 100, giving -100..155; negative values are opcodes.
      return (scriptData[offset + address + (++scriptCursor)] & 255) - 100;
   }

   /**
    * scriptCursor is the shared cursor for readScript, so nothing between setting it here and
    * saving scriptPos may read another actor's script.
    */
   private static void runScript(Actor actor) {
      // lastAttacker stops one attack animation from hitting the same victim twice; the memory is
      // dropped once the attacker's animation changes.
      if(actor.lastAttacker != null && actor.lastAttacker.anim != actor.lastAttackerAnim) {
         actor.lastAttacker = null;
         actor.lastAttackerAnim = -1;
      }

      // Clears bit 64, the blocked flag set by keepInBoundsX and keepInBoundsZ, so it reflects
      // only this step's moves.
      actor.flagBits &= ~64;
      // While the animation is unchanged, an ended script (frame flag 1) holds its last frame, and
      // otherwise frameDelay counts down; a delay of 2 advances the script on every third call.
      if(actor.anim == actor.lastAnim) {
         if((actor.frameFlags & 1) != 0) {
            return;
         }

         --actor.frameDelay;
         if(actor.frameDelay >= 0) {
            return;
         }
      } else {
         // A new animation restarts at position 0 with its frame flags cleared.
         actor.lastAnim = actor.anim;
         actor.scriptPos = 0;
         actor.frameFlags = 0;
      }

      int kind = actor.type;
      int anim = actor.anim;
      scriptCursor = actor.scriptPos - 1;
      // Opcodes are tested in this fixed order, so within one step they must appear as -2, -3, -4,
      // -7, -5. An opcode out of order ends the step, and the next step starts with it.
      int op = readScript(kind, anim);
      // -2: jump to another script position
      if(op == -2) {
         scriptCursor = readScript(kind, anim) - 1;
         op = readScript(kind, anim);
      }

      // -3: body box
      if(op == -3) {
         // Body-box x offset and width are scaled by 8/10 like screen coordinates; the other
         // body-box values and the whole hit box are used as stored.
         actor.bodyBoxX = 8 * readScript(kind, anim) / 10;
         actor.bodyBoxY = readScript(kind, anim);
         actor.bodyBoxZ = readScript(kind, anim);
         actor.bodyBoxWidth = 8 * readScript(kind, anim) / 10;
         actor.bodyBoxHeight = readScript(kind, anim);
         actor.bodyBoxDepth = readScript(kind, anim);
         op = readScript(kind, anim);
      }

      // -4: hit box
      if(op == -4) {
         actor.hitX = readScript(kind, anim);
         actor.hitY = readScript(kind, anim);
         actor.hitZ = readScript(kind, anim);
         actor.hitWidth = readScript(kind, anim);
         actor.hitHeight = readScript(kind, anim);
         actor.hitDepth = readScript(kind, anim);
         actor.attackKind = readScript(kind, anim);
         op = readScript(kind, anim);
      }

      if(op == -7) {
         actor.attackId = readScript(kind, anim);
         op = readScript(kind, anim);
      }

      // -5: move by an offset, mirrored when facing left
      if(op == -5) {
         int vx = readScript(kind, anim);
         if(actor.facing != 0) {
            vx = -vx;
         }

         moveHorizontal(actor, vx);
         moveVertical(actor, readScript(kind, anim));
         moveDepth(actor, readScript(kind, anim));
         op = readScript(kind, anim);
      }

      // A non-negative value starts a frame record of four values: delay, frame flags, sprite
      // frame and frame parameter. The position after it is saved for the next step.
      if(op >= 0) {
         actor.frameDelay = op;
         actor.frameFlags = readScript(kind, anim);
         actor.frame = readScript(kind, anim);
         actor.frameParam = readScript(kind, anim);
         actor.scriptPos = ++scriptCursor;
      } else {
         // -1 ends the script. A negative value that is no opcode is skipped, and the next step
         // starts after it.
         if(op == -1) {
            actor.frameFlags |= 1;
            ++scriptCursor;
         } else if(op == -6 || op < -7) {
            ++scriptCursor;
         }

         actor.scriptPos = scriptCursor;
      }
   }

   /**
    * Actors with bit 128 are protected: they are not queued while blinkTimer runs, and when it
    * reaches 0 bits 128 and 2048 are cleared. Otherwise only frames with flag 8 can be hit. Actors
    * beyond 16 are not queued.
    */
   private static void queueTarget(Actor actor) {
      if((actor.flagBits & 128) != 0) {
         if(actor.blinkTimer > 0) {
            --actor.blinkTimer;
         } else {
            actor.flagBits &= ~2176;
         }
      } else if(targetCount < 16 && (actor.frameFlags & 8) != 0) {
         hitTargets[targetCount] = actor;
         ++targetCount;
      }

   }

   /**
    * Only frames with flag 4 can hit; flying items set this flag themselves each frame.
    */
   private static void queueAttacker(Actor actor) {
      if(attackerCount < 16 && (actor.frameFlags & 4) != 0) {
         attackers[attackerCount] = actor;
         ++attackerCount;
      }

   }

   /**
    * Entries past 16 in one frame are dropped.
    */
   private static void queuePending(int anim, int state, Actor actor) {
      if(pendingCount < 16) {
         pendingActors[pendingCount] = actor;
         pendingStates[pendingCount] = state;
         pendingAnims[pendingCount] = anim;
         ++pendingCount;
      }

   }

   /**
    * Called at the start of each play or tutorial frame; pendingCount is reset only here.
    */
   private static void resetLists() {
      for(int i = 0; i < 3; ++i) {
         actorCounts[i] = 0;
      }

      attackerCount = 0;
      targetCount = 0;
      pendingCount = 0;
   }

   /**
    * combatController and focusActor must be non-null. Looks in lists 0 and 2 for a flag-16 actor within 8
    * depth units and 0..40 px ahead in the actor's facing direction.
    */
   static boolean isDizzyActorAhead(Actor actor) {
      // The scan only runs while a dizzy actor was reported through either controller's bit 1.
      // Lists 0 and 2 hold the player and enemies, and the depth test accepts a gap of up to 8
      // units.
      if((combatController.modeFlags & 1) != 0 || (focusActor.modeFlags & 1) != 0) {
         for(int k = 0; k <= 2; k += 2) {
            for(Actor other = spriteManager.firstInList(k); other != null; other = other.next) {
               if((other.flagBits & 16) != 0 && other.posZ - 4 <= actor.posZ + 4 && other.posZ + 4 >= actor.posZ - 4) {
                  if(actor.facing == 0) {
                     if(other.posX <= actor.posX + 40 && other.posX >= actor.posX) {
                        return true;
                     }
                  } else if(other.posX >= actor.posX - 40 && other.posX <= actor.posX) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * held is placed offset px from holder and pushed out of walls, then holder is placed from
    * held's final x, so the gap stays exactly offset even against a wall. held takes holder's
    * height and depth, with fixedZ
    * one raw unit larger while posZ stays equal.
    */
   private static void attachBehind(Actor holder, Actor held, int offset) {
      int oldX = held.posX;
      setX(held, holder.posX + offset);
      keepInBoundsX(held, oldX);
      setX(holder, held.posX - offset);
      held.posY = holder.posY;
      held.fixedY = holder.fixedY;
      held.posZ = holder.posZ;
      held.fixedZ = holder.fixedZ + (1);
   }

   /**
    * Uses the same depth window as isDizzyActorAhead, plus equal height. The other actor must face back
    * toward this one and be within 20 px. On success the two are set 15 px apart.
    */
   private static Actor findGrabTarget(Actor actor) {
      if((combatController.modeFlags & 1) != 0 || (focusActor.modeFlags & 1) != 0) {
         for(int k = 0; k <= 2; k += 2) {
            for(Actor other = spriteManager.firstInList(k); other != null; other = other.next) {
               if((other.flagBits & 16) != 0 && other.posZ - 4 <= actor.posZ + 4 && other.posZ + 4 >= actor.posZ - 4 && other.posY == actor.posY) {
                  if(actor.facing == 0) {
                     if(other.facing == 1 && other.posX <= actor.posX + 20 && other.posX >= actor.posX) {
                        attachBehind(actor, other, 15);
                        return other;
                     }
                  } else if(other.facing == 0 && other.posX >= actor.posX - 20 && other.posX <= actor.posX) {
                     attachBehind(actor, other, -15);
                     return other;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the first list-4 item with bit 256 clear whose itemType bit is in
    * pickupMasks[kind] and whose rectangle strictly contains the actor's x and depth; edges do
    * not count. An actor already holding an item gets null.
    */
   private static Actor findPickupItem(Actor actor) {
      if(actor.child != null) {
         return null;
      } else {
         int xA = actor.posX;
         int zA = actor.posZ;

         for(Actor item = spriteManager.firstInList(4); item != null; item = item.next) {
            if((item.flagBits & 256) == 0 && (1 << item.itemType & pickupMasks[actor.type]) != 0) {
               // Each pickupBoxes row, per item type, holds: x offset, depth offset, width,
               // depth.
               int xB = item.posX + pickupBoxes[item.itemType][0];
               int zB = item.posZ + pickupBoxes[item.itemType][1];
               int xB2 = xB + pickupBoxes[item.itemType][2];
               int zB2 = zB + pickupBoxes[item.itemType][3];
               if(xA > xB && xA < xB2 && zA > zB && zA < zB2) {
                  return item;
               }
            }
         }

         return null;
      }
   }

   private static boolean isPlayerInReach(Actor attacker) {
      // Only a free player can be grabbed: not in a respawn, not protected by bits 128 or 2048,
      // holding nothing and grabbing no one.
      if(player != null && (combatController.modeFlags & 2) == 0 && (player.flagBits & 2176) == 0 && player.child == null && player.target == null) {
         int disX = player.posX - attacker.posX;
         int disZ = Math.abs(player.posZ - attacker.posZ);
         // The player counts as in reach when 1 to 23 units in front of the attacker or at exactly
         // the same x, less than 6 apart in depth and at the same height.
         if((disX <= -24 || disX >= 0 || attacker.facing != 1) && (disX >= 24 || disX <= 0 || attacker.facing != 0) && disX != 0 || disZ >= 6 || attacker.posY != player.posY) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Only kind 0 reacts. Input bit 2 sets facing 0 (positive x) and bit 1 sets facing 1. When the
    * second bit tested with a direction is set and the actor faces the other way, it only turns
    * and starts no step. itemType 2 skips tryGrab and passes 32 instead of 1.
    */
   private static void applyControls(Actor actor) {
      if(actor.type == 0) {
         if((actor.inputCode & 2) != 0) {
            if(actor.itemType == 2) {
               if((actor.inputCode & 32768) == 0 || actor.facing == 0) {
                  startWalkRight(actor, 32);
               }

               actor.facing = 0;
            } else if(!tryGrab(actor, true)) {
               if((actor.inputCode & 32768) == 0 || actor.facing == 0) {
                  startWalkRight(actor, 1);
               }

               actor.facing = 0;
            }
         } else if((actor.inputCode & 1) != 0) {
            if(actor.itemType == 2) {
               if((actor.inputCode & 16384) == 0 || actor.facing == 1) {
                  startWalkLeft(actor, 32);
               }

               actor.facing = 1;
            } else if(!tryGrab(actor, true)) {
               if((actor.inputCode & 16384) == 0 || actor.facing == 1) {
                  startWalkLeft(actor, 1);
               }

               actor.facing = 1;
            }
         } else if((actor.inputCode & 4) != 0) {
            if(actor.itemType == 2) {
               startWalkUp(actor, 32);
            } else if(!tryGrab(actor, true)) {
               startWalkUp(actor, 1);
            }
         } else if((actor.inputCode & 8) != 0) {
            if(actor.itemType == 2) {
               startWalkDown(actor, 32);
            } else if(!tryGrab(actor, true)) {
               startWalkDown(actor, 1);
            }
         }
      }

   }

   /**
    * Records this frame's presses even when none were made; the zero entries mark idle frames,
    * which matchCombo skips.
    */
   private static void pushHistory(int keyCode) {
      ++historyPos;
      historyPos &= 15;
      keyHistory[historyPos] = 0;
      keyHistory[historyPos] = keyCode;
   }

   private static void clearHistory() {
      for(int i = 0; i < 16; ++i) {
         keyHistory[i] = 0;
      }

   }

   /**
    * Held or just-pressed keys set direction bits 1/2 and 4/8, adding 16384/32768 when keysReleased
    * has the same key. Two key groups feed the same bits, and within a pair the first key wins.
    * Action bits come only from keysPressed, and at most one is set, in this priority order.
    */
   private static void computeInputCode() {
      playerInput = 0;
      if((keysDown & 32768 | keysPressed & 32768) != 0) {
         playerInput |= 1;
         if((keysReleased & 32768) != 0) {
            playerInput |= 16384;
         }
      } else if((keysDown & 65536 | keysPressed & 65536) != 0) {
         playerInput |= 2;
         if((keysReleased & 65536) != 0) {
            playerInput |= 32768;
         }
      }

      if((keysDown & 8192 | keysPressed & 8192) != 0) {
         playerInput |= 4;
      } else if((keysDown & 16384 | keysPressed & 16384) != 0) {
         playerInput |= 8;
      }

      if((keysDown & 16 | keysPressed & 16) != 0) {
         playerInput |= 1;
         if((keysReleased & 16) != 0) {
            playerInput |= 16384;
         }
      } else if((keysDown & 32 | keysPressed & 32) != 0) {
         playerInput |= 2;
         if((keysReleased & 32) != 0) {
            playerInput |= 32768;
         }
      }

      if((keysDown & 2 | keysPressed & 2) != 0) {
         playerInput |= 4;
      } else if((keysDown & 128 | keysPressed & 128) != 0) {
         playerInput |= 8;
      }

      if((keysPressed & 8) != 0) {
         playerInput |= 16;
      } else if((keysPressed & 64) != 0) {
         playerInput |= 32;
      } else if((keysPressed & 1024) != 0) {
         playerInput |= 1024;
      } else if((keysPressed & 256) != 0) {
         playerInput |= 2048;
      } else if((keysPressed & 1) != 0) {
         playerInput |= 64;
      } else if((keysPressed & 512) != 0) {
         playerInput |= 4096;
      } else if((keysPressed & 4) != 0) {
         playerInput |= 128;
      }

      // Combo matching runs after the single-frame bits are set, so a matched combo adds its bit
      // on top of them.
      matchCombo();
      if(player != null) {
         player.inputCode = playerInput;
      }

   }

   // Scans the recent key history for each combo; a match sets its input bit and clears the history.
   private static void matchCombo() {
      int expected = 0;

      for(int i = 0; i < 3; ++i) {
         // The scan starts at the newest entry and walks back; empty frames are skipped but still
         // use up the window of comboSequences[i][1] frames. An entry must equal the expected key
         // exactly, so a frame with two keys pressed breaks the sequence. For row 0, the newest
         // press must be 4, the one before it 1 and the one before that 4, all within 8 frames.
         int pos = historyPos + 16;
         int idx = 0;

         for(int k = 0; k < comboSequences[i][1]; ++k) {
            int key = keyHistory[pos & 15];
            expected = comboSequences[i][2 + idx];
            if(expected == Integer.MIN_VALUE) {
               break;
            }

            if(key == 0) {
               --pos;
            } else {
               if(key != expected) {
                  break;
               }

               ++idx;
               if(idx == 5) {
                  expected = Integer.MIN_VALUE;
                  break;
               }

               --pos;
            }
         }

         // Rows are tried in order and the first match wins; the history is cleared so the same
         // presses cannot match again.
         if(expected == Integer.MIN_VALUE) {
            playerInput |= comboSequences[i][0];
            clearHistory();
            break;
         }
      }

   }

   /**
    * Starts a fall from rest with gravity 16.0 when the actor's feet are above its floor, as after
    * walking off a ledge.
    */
   private static void startFall(Actor actor) {
      if(!isOnGround(actor)) {
         setVerticalMotion(actor, 0, 1048576);
         actor.anim = 6;
         actor.state = 9;
         runScript(actor);
      }

   }

   /**
    * Returns the floor y under the actor, which is smaller for higher ground; off the map the base
    * floor 116 is returned.
    */
   private static int getHeightAt(Actor actor) {
      int tileX = actor.posX / 10;
      int tileZ = actor.posZ / 10;
      return tileX >= 0 && tileZ >= 0 && tileX < mapWidth && tileZ < 6?116 - groundMap[tileX][tileZ][1]:116;
   }

   /**
    * A cell blocks when its flag is 1 or its floor top is above the actor's feet. The actor is
    * pushed back to the edge of the cell it moved into: walking right from 48 to 52, into blocked
    * cell 5 (x 50 to 59), puts it at 49. Bit 64 reports the block to the caller.
    */
   private static void keepInBoundsX(Actor actor, int oldX) {
      int tileX = actor.posX / 10;
      int tileZ = actor.posZ / 10;
      if(tileX >= 0 && tileZ >= 0) {
         if(tileX < mapWidth && tileZ < 6) {
            if(groundMap[tileX][tileZ][0] == 1 || 116 - groundMap[tileX][tileZ][1] < actor.posY) {
               if(actor.posX > oldX) {
                  setX(actor, tileX * 10 - 1);
               } else if(actor.posX < oldX) {
                  setX(actor, (tileX + 1) * 10);
               }

               actor.flagBits |= 64;
            }
         } else {
            setX(actor, mapWidth * 10 - 1);
            actor.flagBits |= 64;
         }
      } else {
         setX(actor, 0);
         actor.flagBits |= 64;
      }

   }

   /**
    * Depth is confined to 0 to 59, the six rows of the ground map; blocked cells push back in
    * depth the same way keepInBoundsX does along x.
    */
   private static void keepInBoundsZ(Actor actor, int oldZ) {
      int tileX = actor.posX / 10;
      int tileZ = actor.posZ / 10;
      if(actor.posZ < 0) {
         setZ(actor, 0);
         actor.flagBits |= 64;
      } else if(actor.posZ >= 60) {
         setZ(actor, 59);
         actor.flagBits |= 64;
      } else if(tileX >= 0 && tileX < mapWidth) {
         if(groundMap[tileX][tileZ][0] == 1 || 116 - groundMap[tileX][tileZ][1] < actor.posY) {
            int diffZ = actor.posZ - oldZ;
            if(diffZ > 0) {
               setZ(actor, tileZ * 10 - 1);
            } else if(diffZ < 0) {
               setZ(actor, (tileZ + 1) * 10);
            }

            actor.flagBits |= 64;
         }

      }
   }

    // Tile types 4 and 5 take all health from an actor standing on them.
    private static int resolveTile(Actor actor) {
        int cellX = actor.posX / 10;
        int cellZ = actor.posZ / 10;
        if ((cellX < 0) || (cellZ < 0) || (cellX >= mapWidth) || (cellZ >= 6)) return 0;
        if (groundMap[cellX][cellZ][0] == 4 && actor.posY >= getHeightAt(actor)) {
            actor.lastDamage = actor.health;
            actor.health = 0;
        } else if (groundMap[cellX][cellZ][0] == 5 && actor.posY >= getHeightAt(actor)) {
            actor.lastDamage = actor.health;
            actor.health = 0;
        }
        return groundMap[cellX][cellZ][0];
    }

    private static int getTile(int x, int z, boolean heightLayer) {
        int cellX = x / 10;
        int cellZ = z / 10;
        // Off the map, the flag layer (heightLayer false) reads 1, meaning blocked, and the height layer
        // reads 0. Callers treat a flag of 0 as walkable, so map edges act as walls.
        int result = !heightLayer ? 1 : 0;
        if ((cellX < 0) || (cellZ < 0) || (cellX >= mapWidth) || (cellZ >= 6)) return result;
        return groundMap[cellX][cellZ][heightLayer ? 1 : 0];
    }

    private static int getTileFlag(int x, int z) {
        return getTile(x, z, false);
    }

    /**
     * Ground is reached when posY is at or below the floor line; item type 3 counts as landed 8
     * units higher.
     */
    private static boolean isOnGround(Actor actor) {
        boolean onGround = false;
        int cellX = actor.posX / 10;
        int cellZ = actor.posZ / 10;
        int offset = 0;
        if (actor.type == 8 && actor.itemType == 3) offset = 8;
        if ((cellX >= 0) && (cellZ >= 0) && (cellX < mapWidth) && (cellZ < 6)) {
            onGround = actor.posY >= (116 - offset - groundMap[cellX][cellZ][1]);
        } else {
            onGround = actor.posY >= (116 - offset);
        }
        return onGround;
    }

    /**
     * Sidesteps in depth when the way ahead is blocked: first toward greater depth, then toward
     * smaller. If both are blocked inputCode keeps its value.
     */
    private static void turnAtEdge(Actor actor) {
        if (getTileFlag(actor.posX, actor.posZ + 6) == 0) actor.inputCode = 4; else if (getTileFlag(actor.posX, actor.posZ - 6) == 0) actor.inputCode = 8;
    }

    /**
     * Steers an enemy toward the player along x. A type-1 actor facing a higher floor 5 units
     * ahead jumps; otherwise it walks if the cell 10 units ahead is open and sidesteps when it is
     * not.
     */
    private static void chooseDirection(Actor actor, int dx) {
        int probeX = 5;
        int aheadX = 10;
        int dir = 2;
        if (dx <= 0) {
            probeX = -probeX;
            aheadX = -aheadX;
            dir = 1;
        }
        if (getTile(actor.posX + probeX, actor.posZ, true) > (116 - actor.posY) && actor.type == 1) {
            actor.inputCode = 128;
        } else if (getTileFlag(actor.posX + aheadX, actor.posZ) == 0) {
            actor.inputCode = dir;
        } else {
            turnAtEdge(actor);
        }
    }

    /**
     * Starts a ten-frame move along x toward the player's side (bit 128 for +x, bit 64 for -x)
     * with chance fleeChance / 16, unless the cooldown bit 256 is running.
     */
    private static void updateFleeState(Actor actor, int dx) {
        // Bit 256 is a cooldown counted down in counter, which blocks new flee movement until it
        // expires.
        if ((actor.aiFlags & 256) != 0) {
            actor.counter--;
            if (actor.counter <= 0) actor.aiFlags &= (~256);
        } else if ((nextRandom() & 0xF) < fleeChance[saveSlots[1]]) {
            if (dx > 0) actor.aiFlags |= 128;
            else actor.aiFlags |= 64;
            actor.counter = 10;
        }
    }

    /**
     * Chooses an enemy's command in inputCode each frame from its distance to the player. Beyond
     * 50 units along x it walks closer, from 31 to 50 it may attack, a running timed move
     * continues, a depth gap over 5 is closed first, and close up it picks a random action.
     */
    private static void updateAi(Actor actor) {
        Actor target = player;
        // Bit 32 freezes the actor's AI entirely; the tutorial and ending set it on their second
        // character.
        if ((actor.aiFlags & 32) != 0) return;
        int dx = target.posX - actor.posX;
        int dz = target.posZ - actor.posZ;
        // Bit 4 holds the actor idle until counter runs out. Bit 512 additionally clears its command
        // once when the wait starts.
        if ((actor.aiFlags & 4) != 0) {
            if ((actor.aiFlags & 512) != 0) {
                actor.inputCode = 0;
                actor.aiFlags &= (~512);
            }
            actor.counter--;
            if (actor.counter > 0) return;
            actor.aiFlags &= (~(4 | 512));
        }
        // flagBits bit 16 puts the actor into a two-tick wait with no command.
        if ((actor.flagBits & 16) != 0) {
            actor.aiFlags |= 4;
            actor.counter = 2;
            actor.inputCode = 0;
            return;
        }
        actor.inputCode = 0;
        // Beyond 50 units in X the actor only attacks when holding an item and within 5 units in
        // Z, with an attackChance[saveSlots[1]]/16 chance; otherwise it walks.
        if (Math.abs(dx) > 50) {
            actor.aiFlags &= (~(0x80 | 0x40));
            if (actor.child != null && dz < 5 && dz > -5 && (nextRandom() & 0xF) < attackChance[saveSlots[1]]) {
                if (actor.child != null) {
                    if (actor.itemType == 0) actor.inputCode = 16; else if (actor.itemType == 1) actor.inputCode = 4096;
                } else if (actor.type == 5) actor.inputCode = 4096;
            }
            if (actor.inputCode == 0) chooseDirection(actor, dx);
        } else if (Math.abs(dx) > 30) {
            actor.aiFlags &= (~(0x80 | 0x40));
            if (dz < 5 && dz > -5 && (nextRandom() & evadeMask[saveSlots[1]]) != 0) {
                if (actor.child != null) {
                    actor.inputCode = 16;
                    if (actor.itemType == 1) actor.inputCode = 4096;
                } else if (actor.type == 5 || actor.type == 4) {
                    actor.inputCode = 4096;
                }
            }
            if (actor.inputCode == 0) chooseDirection(actor, dx);
        } else if ((actor.aiFlags & 128) != 0) {
            // A timed move waits while counter is 8 or more, then bit 128 walks toward +x and bit
            // 64 toward -x while the path is open. When counter reaches 0 the move ends and bit
            // 256 starts a ten-frame cooldown.
            actor.counter--;
            if (actor.counter == 0) {
                actor.aiFlags &= (~(0x80 | 0x40));
                actor.aiFlags |= 256;
                actor.counter = 10;
                return;
            } else if (getTileFlag(actor.posX + 10, actor.posZ) == 0 && actor.counter < 8) {
                actor.inputCode = 2;
                return;
            }
            turnAtEdge(actor);
        } else if ((actor.aiFlags & 64) != 0) {
            actor.counter--;
            if (actor.counter == 0) {
                actor.aiFlags &= (~(0x80 | 0x40));
                actor.aiFlags |= 256;
                actor.counter = 10;
                return;
            } else if (getTileFlag(actor.posX - 10, actor.posZ) == 0 && actor.counter < 8) {
                actor.inputCode = 1;
                return;
            }
            turnAtEdge(actor);
        } else if (dz > 5 || dz < -5) {
            if ((actor.aiFlags & 256) != 0) {
                actor.counter--;
                if (actor.counter == 0) actor.aiFlags &= (~256);
            } else if ((nextRandom() & 0xF) < fleeChance[saveSlots[1]]) {
                if (dx > 0) actor.aiFlags |= 128;
                else actor.aiFlags |= 64;
                actor.counter = 8;
                return;
            }
            if (dz > 5) {
                if (getTileFlag(actor.posX, actor.posZ + 6) == 0) {
                    actor.inputCode = 4;
                    return;
                }
            } else if (getTileFlag(actor.posX, actor.posZ - 6) == 0) {
                actor.inputCode = 8;
                return;
            }
            if (getTileFlag(actor.posX + 10, actor.posZ) == 0 && dx > 0) {
                actor.inputCode = 2;
                return;
            } else if (getTileFlag(actor.posX - 10, actor.posZ) == 0 && dx < 0) {
                actor.inputCode = 1;
                return;
            }
        } else {
            actor.facing = 0;
            if (dx < 0) actor.facing = 1;
            // While the player is in animations 14 to 18 or 34, the actor does not attack and only
            // considers a timed move.
            if ((target.anim >= 14 && target.anim <= 18) || (target.anim == 34)) {
                updateFleeState(actor, dx);
            } else {
                // A random value 0 to 15 picks the action: 0 to 2 ask for bits 16 and 32 together,
                // 5 and 6 for 32, 8 and 9 for a jump or a type-dependent attack, 10 and 11 for a
                // grab or attack, 12 for 2048, 14 and 15 for a timed move; 3, 4, 7 and 13 leave it
                // standing.
                switch (nextRandom() & 0xF) {
                    case 0:
                    case 1:
                    case 2:
                        actor.inputCode = 48;
                        break;

                    case 8:
                    case 9:
                        actor.inputCode = 128;
                        if (actor.type != 2 && actor.type != 4 && actor.type != 5) {
                            if (actor.type == 3 || saveSlots[1] == 0) actor.inputCode = 16;
                        } else actor.inputCode = 4096;
                        break;

                    case 10:
                    case 11:
                        if (actor.type == 2 || actor.type == 4) actor.inputCode = 64; else if (actor.type == 5) actor.inputCode = 4096;
                        break;

                    case 12:
                        actor.inputCode = 2048;
                        break;

                    case 5:
                    case 6:
                        actor.inputCode = 32;
                        break;

                    case 14:
                    case 15:
                        updateFleeState(actor, dx);
                        break;
                }
            }
        }
    }

    private static void applyPending() {
        // Each queued anim and state is written into the actor before the script runs.
        // pendingCount is not reset here.
        for (int i = 0; i < pendingCount; i++) {
            pendingActors[i].anim = pendingAnims[i];
            pendingActors[i].state = pendingStates[i];
            runScript(pendingActors[i]);
        }
    }

    private static int getDamage(Actor attacker) {
        // Base damage is scaled by a sixteenths factor from damageScales (row character*2, column
        // damageTier). Example: base 20 with factor 12 gives (20*12)>>4 = 15, and a factor of 16
        // gives full damage.
        return (attackTable[attacker.attackId][0] * damageScales[character << 1][damageTier]) >> 4;
    }

    // Tests every attacker's attack box against every hittable actor's body box and applies the hit.
    private static void checkCollisions() {
        Actor victim;
        Actor attacker;
        int atkX, atkX2;
        int atkY, atkY2;
        int atkZ, atkZ2;
        int defX, defX2;
        int defY, defY2;
        int defZ, defZ2;
        short reaction;
        short reactionAnim;
        short atkDir;
        victim = null;
        attacker = null;
        for (int i = 0; i < attackerCount; i++) {
            attacker = attackers[i];
            for (int i2 = 0; i2 < targetCount; i2++) {
                victim = hitTargets[i2];
                // An actor never hits itself, nor the victim it already hit with the same
                // animation.
                if (attacker == victim) continue;
                if (attacker == victim.lastAttacker) continue;
                // Same-team hits need attacker frame flag 2, and a victim frame with flag 128 can
                // only be hit by an attacker frame with flag 64.
                if (attacker.team == victim.team && (attacker.frameFlags & 2) == 0) continue;
                if ((victim.frameFlags & 128) != 0 && (attacker.frameFlags & 64) == 0) continue;
                // When facing is nonzero the box is mirrored about posX. Example: posX 50,
                // hitX 10, width 8 gives 60..68 facing 0, and 32..40 otherwise.
                if (attacker.facing == 0) atkX = attacker.posX + attacker.hitX;
                else atkX = attacker.posX - attacker.hitX - attacker.hitWidth;
                atkX2 = atkX + attacker.hitWidth;
                atkY = attacker.posY + attacker.hitY;
                atkY2 = atkY + attacker.hitHeight;
                atkZ = attacker.posZ + attacker.hitZ;
                atkZ2 = atkZ + attacker.hitDepth;
                if (victim.facing == 0) defX = victim.posX + victim.bodyBoxX;
                else defX = victim.posX - victim.bodyBoxX - victim.bodyBoxWidth;
                defX2 = defX + victim.bodyBoxWidth;
                defY = victim.posY + victim.bodyBoxY;
                defY2 = defY + victim.bodyBoxHeight;
                defZ = victim.posZ + victim.bodyBoxZ;
                defZ2 = defZ + victim.bodyBoxDepth;
                // Boxes that only touch at an edge still count as overlapping, since only strict
                // gaps reject the pair.
                if (atkX > defX2 || defX > atkX2 || atkZ > defZ2 || defZ > atkZ2 || atkY > defY2 || defY > atkY2) continue;
                // The hit becomes attackKind 5 when the player is hit while focusActor has bit 2
                // set, or when a victim in animation 12 is struck with kind 1, 2 or 3. The changed
                // kind stays on the attacker until its script or item table sets a new one.
                if ((player == victim) && (focusActor.modeFlags & 2) != 0 || (victim.anim == 12 && (attacker.attackKind == 1 || attacker.attackKind == 2 || attacker.attackKind == 3))) {
                    attacker.attackKind = 5;
                }
                // Any hit clears focusActor bit 2.
                focusActor.modeFlags &= (~2);
                // Any held item is knocked loose before the reaction runs. itemType 2 items are
                // flung at 8 px horizontally; others are dropped at 4 px, and itemType 3 items get
                // timer 5.
                if (victim.child != null) {
                    if (victim.itemType == 2) {
                        int vs = 8;
                        if (victim.facing != 0) {
                            vs = -vs;
                        }
                        victim.child.velX = vs << 16;
                        victim.child.accelX = 0;
                        setVerticalMotion(victim.child, -8 << 16, 5 << 16);
                        victim.child.counter = 0;
                        victim.child.limit = 0;
                        victim.child.state = 44;
                        victim.child.anim = 0;
                    } else {
                        victim.child.frameFlags = 0;
                        victim.child.counter = 0;
                        if (victim.itemType == 3) {
                            victim.child.counter = 5;
                        }
                        int vs = 4 << 16;
                        if (victim.facing != 0) {
                            vs = -vs;
                        }
                        setHorizontalVelocity(victim.child, vs);
                        setVerticalMotion(victim.child, -6 << 16, 8 << 16);
                        victim.child.state = 43;
                    }
                    victim.child = null;
                    victim.itemType = -1;
                }
                // Targets above their floor height (airborne) use hitReactions columns 2 and 3;
                // grounded targets use columns 0 and 1.
                if (victim.posY < getHeightAt(victim)) {
                    reaction = hitReactions[attacker.attackKind][2];
                    reactionAnim = hitReactions[attacker.attackKind][3];
                } else {
                    reaction = hitReactions[attacker.attackKind][0];
                    reactionAnim = hitReactions[attacker.attackKind][1];
                }
                atkDir = hitReactions[attacker.attackKind][4];
                // A player facing opposite to the attacker in animation 35, 36 or 37 turns
                // reactions 1 and 2 into reaction 9, state 5, which deals no damage.
                if (victim.type == 0 && victim.facing != attacker.facing) {
                    switch (victim.anim) {
                        case 35:
                            if (reaction == 1) {
                                reaction = 9;
                                reactionAnim = 36;
                            } else if (reaction == 2) {
                                reaction = 9;
                                reactionAnim = 37;
                            }
                            break;

                        case 36:
                        case 37:
                            if (reaction == 1 || reaction == 2) {
                                reaction = 9;
                                reactionAnim = 35;
                            }
                            break;
                    }
                }
                // A victim that was holding someone lets go first.
                if (victim.target != null) releaseGrabbed(victim);
                victim.flagBits &= (~0x10);
                // Only reaction 1 keeps the previous flagBits 4 and 8 and the timer; every
                // other reaction resets them.
                if (reaction != 1) {
                    victim.flagBits &= (~0xc);
                    victim.timer = 0;
                }
                switch (reaction) {
                    case 1:
                        if (attacker.anim == 3) {
                            victim.flagBits |= 4;
                        } else if (attacker.anim == 4) {
                            victim.flagBits |= 8;
                        }
                        victim.timer = 10;
                        victim.anim = reactionAnim;
                        victim.state = 12;
                        runScript(victim);
                        // The victim is pushed 1.0 a frame away from the attacker, slowing by 0.25
                        // each frame, so it stops after 4 frames.
                        if (attacker.facing != 0) setHorizontalMotion(victim, -1 << 16, 1 << 14); else setHorizontalMotion(victim, 1 << 16, -4096 << 2);
                        break;

                    case 2:
                        victim.anim = reactionAnim;
                        victim.state = 13;
                        runScript(victim);
                        // Reaction 2 pushes 2.0 a frame and slows by 1.0, stopping after 2 frames.
                        if (attacker.facing != 0) setHorizontalMotion(victim, -2 << 16, 1 << 16); else setHorizontalMotion(victim, 2 << 16, -1 << 16);
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        victim.anim = reactionAnim;
                        victim.state = 14;
                        runScript(victim);
                        // Reactions 3 to 7 map to knockbackForces rows 0 to 4. The table must keep
                        // exactly five rows for this range.
                        int forceRow = reaction - 3;
                        int xv = knockbackForces[forceRow][0];
                        if (attacker.facing != 0) {
                            xv = -xv;
                        }
                        setMotion(victim, xv, knockbackForces[forceRow][1], 0, 0, knockbackForces[forceRow][2]);
                        break;

                    case 8:
                        victim.anim = reactionAnim;
                        victim.state = 15;
                        runScript(victim);
                        int xv1 = 4 << 16;
                        if (attacker.facing != 0) {
                            xv1 = -xv1;
                        }
                        setMotion(victim, xv1, -6 << 16, 0, 0, 10 << 16);
                        break;

                    case 9:
                        victim.anim = reactionAnim;
                        victim.state = 5;
                        runScript(victim);
                        // Reaction 9 slides the victim 1.0 a frame, slowing by 0.5, for 2 frames.
                        if (attacker.facing != 0) setHorizontalMotion(victim, -1 << 16, 1 << 15); else setHorizontalMotion(victim, 1 << 16, -4096 << 3);
                        break;
                }
                if (reaction != 9) {
                    victim.lastDamage = victim.health;
                    // Hits by the player, or by actors with flagBits 0x200, add score, use the
                    // odd damageScales row and extend the combo. All other hits use the even row
                    // and end the combo timer.
                    if (attacker == player || (attacker.flagBits & 0x200) != 0) {
                        score += attackTable[attacker.attackId][1];
                        victim.health -= (attackTable[attacker.attackId][0] * damageScales[1 + (character << 1)][damageTier]) >> 4;
                        comboHits++;
                        comboTimer = 10;
                    } else {
                        victim.health -= getDamage(attacker);
                        comboTimer = 0;
                    }
                    if (victim.health < 0) {
                        victim.health = 0;
                    }
                    victim.lastDamage -= victim.health;
                }
                // Every hit plays the higher tone, including those turned into reaction 9.
                playSound(1);
                victim.lastAttacker = attacker;
                victim.lastAttackerAnim = attacker.anim;
                // The hit spark appears at the centre of the victim's body box as a type-7 effect
                // in list 5.
                Actor spark = spriteManager.spawn(38, 5);
                if (spark != null) {
                    spark.anim = 0;
                    spark.posX = defX + (victim.bodyBoxWidth >> 1);
                    spark.posY = defY + (victim.bodyBoxHeight >> 1);
                    spark.posZ = victim.posZ;
                    spark.fixedX = spark.posX << 16;
                    spark.fixedY = spark.posY << 16;
                    spark.fixedZ = victim.fixedZ;
                    // lastAnim -1 differs from any anim, so the spark's first script step starts
                    // its animation from position 0.
                    spark.lastAnim = -1;
                    spark.team = 3;
                    spark.health = 10;
                    spark.type = 7;
                }
                // Team-2 attackers with itemType 0 are removed once they land a hit.
                if (attacker.team == 2 && attacker.itemType == 0) {
                    spriteManager.remove(attacker);
                }
            }
        }
    }

    public void keyPressed(int key) {
        switch (key) {
            case -7:
                // keysDown tracks keys currently held, keysPressed collects presses and keysReleased
                // collects releases. Digit keys use bits 0 to 9, star uses 1024, and codes -1 to
                // -7 use 0x2000 to 0x80000.
                keysDown |= 0x80000;
                keysPressed |= 0x80000;
                break;
            case -6:
                keysDown |= 0x40000;
                keysPressed |= 0x40000;
                break;
            case -5:
                keysDown |= 0x20000;
                keysPressed |= 0x20000;
                break;
            case -4:
                keysDown |= 0x10000;
                keysPressed |= 0x10000;
                break;
            case -3:
                keysDown |= 0x8000;
                keysPressed |= 0x8000;
                break;
            case -2:
                keysDown |= 0x4000;
                keysPressed |= 0x4000;
                break;
            case -1:
                keysDown |= 0x2000;
                keysPressed |= 0x2000;
                break;
            case KEY_STAR:
                keysDown |= 1024;
                keysPressed |= 1024;
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // Digit keys map to bits by their distance from KEY_NUM0, so KEY_NUM3 gives 1 << 3
                // = 8.
                int keyBit = 1 << (key - KEY_NUM0);
                keysDown |= keyBit;
                keysPressed |= keyBit;
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors keyPressed with the same bit layout: the key's bit leaves keysDown and is added to
     * keysReleased.
     */
    public void keyReleased(int key) {
        switch (key) {
            case -7:
                keysDown &= (~0x80000);
                keysReleased |= 0x80000;
                break;
            case -6:
                keysDown &= (~0x40000);
                keysReleased |= 0x40000;
                break;
            case -5:
                keysDown &= (~0x20000);
                keysReleased |= 0x20000;
                break;
            case -4:
                keysDown &= (~0x10000);
                keysReleased |= 0x10000;
                break;
            case -3:
                keysDown &= (~0x8000);
                keysReleased |= 0x8000;
                break;
            case -2:
                keysDown &= (~0x4000);
                keysReleased |= 0x4000;
                break;
            case -1:
                keysDown &= (~0x2000);
                keysReleased |= 0x2000;
                break;
            case KEY_STAR:
                keysDown &= (~1024);
                keysReleased |= 1024;
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                int keyBit = 1 << (key - KEY_NUM0);
                keysDown &= (~keyBit);
                keysReleased |= keyBit;
                break;
            default:
                break;
        }
    }

    /**
     * Draws value right-aligned with the last digit at x + 6 digit widths and earlier digits
     * further left; 305 puts 5 at x + 6w, 0 at x + 5w and 3 at x + 4w. Zero is drawn as a single
     * digit and negative values draw nothing.
     */
    private static void drawNumber(int x, int y, int value) {
        int width = font.stringWidth(digits[0]);
        int remaining = value;
        int count = 0;
        if (value == 0) {
            graphics.drawString(digits[0], x + width * (6 - count), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        while (remaining > 0) {
            graphics.drawString(digits[remaining % 10], x + width * (6 - count), y, Graphics.TOP | Graphics.LEFT);
            remaining /= 10;
            count++;
        }
    }

    /**
     * Draws "< current/total >" centred over seven digit widths on the label row; both numbers
     * must be single digits since they index digits.
     */
    private static void drawRatio(int current, int total) {
        int width = font.stringWidth(digits[0]);
        int startX = (128 - width * 7) >> 1;
        int y = 118;
        graphics.setColor(0xffff00);
        graphics.drawString("< ", startX + width * 0, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(digits[current], startX + width * 2, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("/", startX + width * 3 + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(digits[total], startX + width * 4, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(" >", startX + width * 5, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawMenuCursor(int y, int textWidth) {
        // Callers pass the row's offset from the first menu row at y 33, so the icons sit 5 pixels
        // below that row's top.
        y += 38;
        // The two halves sit symmetrically about the screen centre. Example: textWidth 60 gives a
        // left half at x 24 and a right half at x 104.
        textWidth = (128 - textWidth) / 2 - 10;
        drawIcon(5, 0, 0, textWidth, y);
        drawIcon(5, 0, 1, 128 - textWidth, y);
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Returns the magnitude of a random int; callers take its low bits or a remainder.
     */
    private static int nextRandom() {
        int rand = random.nextInt();
        if (rand < 0) {
            rand = -rand;
        }
        return rand;
    }

    /**
     * Ending characters only play their scripts and draw in layer 0.
     */
    private static int updateEndingActor(Actor actor) {
        runScript(actor);
        registerForDraw(0, actor);
        return 0;
    }

   /**
    * Picks punch anim 3, or 4 when flagBits bit 1 is set, and then starts state 3.
    */
   private static void startPunch(Actor actor) {
      actor.anim = 3;
      if((actor.flagBits & 1) != 0) {
         actor.anim = 4;
      }

      actor.state = 3;
      runScript(actor);
   }

   /**
    * Only item types 0-3 have a use animation. Any other type, including -1 after a release, leaves
    * the actor unchanged. Types 1 and 3 also play sound 1.
    */
   private static void startUseItem(Actor actor) {
      int anim = -1;
      if(actor.itemType == 0) {
         anim = 25;
      } else if(actor.itemType == 1) {
         anim = 26;
         playSound(1);
      } else if(actor.itemType == 2) {
         anim = 29;
      } else if(actor.itemType == 3) {
         anim = 33;
         playSound(1);
      }

      if(anim != -1) {
         actor.anim = anim;
         actor.state = 35;
         runScript(actor);
      }

   }

   /**
    * Turns the player's command bits into an action, testing them in the order 16, 32, 1024, 2048,
    * 64, 4096 and 128, so only the first present one acts. Each branch stops sideways and depth
    * motion first.
    */
   private static void updateActorAction(Actor actor) {
      if((actor.inputCode & 16) != 0) {
         clearMotion(actor);
         if(actor.child != null) {
            startUseItem(actor);
         } else {
            // With no item held, an overlapping item is picked up. Only if none overlaps is the
            // dizzy-actor check tried, and idle is the fallback.
            Actor item = findPickupItem(actor);
            if(item != null) {
               actor.child = item;
               actor.anim = 24;
               if(item.itemType == 2) {
                  actor.anim = 28;
               }

               actor.state = 34;
               // While an item is held, itemType mirrors the item's itemType. The later checks against
               // itemType 2 rely on this.
               actor.itemType = actor.child.itemType;
               // Bit 256 marks the item as held.
               actor.child.flagBits |= 256;
               runScript(actor);
            } else if(isDizzyActorAhead(actor)) {
               if(actor.facing != 0) {
                  // The dash toward a dizzy actor starts at 10.0 and slows by 2.5 a frame,
                  // covering 10 + 7.5 + 5 + 2.5 = 25 units.
                  setHorizontalMotion(actor, -655360, 163840);
               } else {
                  setHorizontalMotion(actor, 655360, -163840);
               }

               actor.anim = 38;
               actor.state = 7;
               runScript(actor);
            } else {
               startPunch(actor);
            }
         }
      } else if((actor.inputCode & 32) != 0) {
         // When holding itemType 2 and no dizzy actor is ahead, neither branch below runs, so the only effect is
         // stopping motion.
         clearMotion(actor);
         if(actor.child == null && isDizzyActorAhead(actor)) {
            actor.anim = 41;
            actor.state = 4;
            runScript(actor);
         } else if(actor.itemType != 2) {
            actor.anim = 5;
            actor.state = 4;
            runScript(actor);
         }
      } else if((actor.inputCode & 1024) != 0 && actor.itemType != 2) {
         clearMotion(actor);
         // Releasing the item resets its frameFlags and counter. It also sets itemType back to -1, so
         // startUseItem and the itemType checks see no item.
         if(actor.child != null) {
            actor.child.frameFlags = 0;
            actor.child.counter = 0;
            if(actor.itemType == 3) {
               actor.child.counter = 5;
            }

            int speed = 262144;
            if(actor.facing != 0) {
               speed = -speed;
            }

            setHorizontalVelocity(actor.child, speed);
            // The item gets an upward push of -393216 = -6 * 65536 along with the horizontal
            // throw speed.
            setVerticalMotion(actor.child, -393216, 524288);
            actor.child.state = 43;
            actor.child = null;
            actor.itemType = -1;
         }

         actor.anim = 35;
         actor.state = 5;
         runScript(actor);
      } else if((actor.inputCode & 2048) != 0 && actor.itemType != 2) {
         clearMotion(actor);
         // Bit 2048 enters state 6, updateDirectionInput, with anim 9.
         actor.anim = 9;
         actor.state = 6;
         runScript(actor);
      } else if((actor.inputCode & 64) != 0 && actor.child == null) {
         clearMotion(actor);
         actor.anim = 40;
         // Bit 64 with empty hands starts attack anim 40 in state 8.
         actor.state = 8;
         runScript(actor);
      } else if((actor.inputCode & 4096) != 0) {
         clearMotion(actor);
         if(actor.itemType == 1) {
            playSound(1);
            actor.anim = 27;
            actor.state = 35;
            runScript(actor);
         } else if(actor.child == null) {
            // Bit 4096 uses a held type-1 item with anim 27; with nothing held it starts attack
            // anim 42.
            actor.anim = 42;
            actor.state = 8;
            runScript(actor);
         }
      } else if((actor.inputCode & 128) != 0 && actor.itemType != 2) {
         // Same jump as startJump: forward speed from speedTable, upward -1441792 = -22 *
         // 65536.
         int speed = speedTable[actor.type];
         if(actor.facing != 0) {
            speed = -speed;
         }

         setMotion(actor, speed, -1441792, 0, 0, 1048576);
         actor.anim = 6;
         actor.state = 9;
         runScript(actor);
         stepHorizontal(actor);
         stepVertical(actor);
      }

   }

   /**
    * Grabs only when a dizzy actor faces this one and the actor holds nothing. Returns false
    * otherwise, so callers can fall back to plain movement.
    */
   private static boolean tryGrab(Actor actor, boolean clearFlags) {
      Actor target = findGrabTarget(actor);
      if(target != null && actor.child == null) {
         // The grabber goes to state 24 (updateGrabStart) with anim 46 and the target to state 16
         // with anim 20, both applied after all actors have updated.
         queuePending(46, 24, actor);
         queuePending(20, 16, target);
         // ~28 clears bits 4, 8 and 16. Bit 1024 then marks the target as carried.
         target.flagBits &= ~28;
         target.flagBits |= 1024;
         target.timer = 0;
         actor.target = target;
         if(clearFlags) {
            actor.flagBits &= ~28;
            actor.timer = 0;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Walk helpers use horizontal velocity and stepHorizontal. The up and down helpers below use
    * the depth velocity and step through stepDepth instead.
    */
   private static void startWalkRight(Actor actor, int anim) {
      setHorizontalVelocity(actor, speedTable[actor.type]);
      actor.anim = anim;
      actor.state = 2;
      runScript(actor);
      stepHorizontal(actor);
   }

   private static void startWalkLeft(Actor actor, int anim) {
      setHorizontalVelocity(actor, -speedTable[actor.type]);
      actor.anim = anim;
      actor.state = 2;
      runScript(actor);
      stepHorizontal(actor);
   }

   private static void startWalkUp(Actor actor, int anim) {
      actor.velZ = speedTable[actor.type];
      actor.accelZ = 0;
      actor.anim = anim;
      actor.state = 2;
      runScript(actor);
      stepDepth(actor);
   }

   private static void startWalkDown(Actor actor, int anim) {
      actor.velZ = -speedTable[actor.type];
      actor.accelZ = 0;
      actor.anim = anim;
      actor.state = 2;
      runScript(actor);
      stepDepth(actor);
   }

   /**
    * Facing 0 pairs with positive speed and facing 1 with negative, as in walkLeft.
    */
   private static void walkRight(Actor actor) {
      actor.facing = 0;
      setHorizontalVelocity(actor, speedTable[actor.type]);
      stepHorizontal(actor);
   }

   private static void walkLeft(Actor actor) {
      actor.facing = 1;
      setHorizontalVelocity(actor, -speedTable[actor.type]);
      stepHorizontal(actor);
   }

   private static void walkUp(Actor actor) {
      actor.velZ = speedTable[actor.type];
      actor.accelZ = 0;
      stepDepth(actor);
   }

   private static void walkDown(Actor actor) {
      actor.velZ = -speedTable[actor.type];
      actor.accelZ = 0;
      stepDepth(actor);
   }

   /**
    * Same item logic as the bit-16 branch of updateActorAction, but without the dizzy-actor
    * case.
    */
   private static void attackOrPickUp(Actor actor) {
      if(actor.child != null) {
         startUseItem(actor);
      } else {
         Actor item = findPickupItem(actor);
         if(item != null) {
            actor.child = item;
            actor.anim = 24;
            if(item.itemType == 2) {
               actor.anim = 28;
            }

            actor.state = 34;
            actor.itemType = actor.child.itemType;
            actor.child.flagBits |= 256;
            runScript(actor);
         } else {
            startPunch(actor);
         }
      }

   }

   /**
    * Jumps forward at walk speed with upward speed 22.0 and gravity 16.0, stepping once at once.
    * The actor rises 22 then 6 units, so the peak is 28 units up on the second step.
    */
   private static void startJump(Actor actor) {
      int speed = speedTable[actor.type];
      if(actor.facing != 0) {
         speed = -speed;
      }

      setMotion(actor, speed, -1441792, 0, 0, 1048576);
      actor.anim = 6;
      actor.state = 9;
      runScript(actor);
      stepHorizontal(actor);
      stepVertical(actor);
   }

   /**
    * Heavy types always use animation 28 to pick up, whatever the item's type.
    */
   private static void attackOrPickUpHeavy(Actor actor) {
      if(actor.child != null) {
         actor.anim = 29;
         actor.state = 35;
         runScript(actor);
      } else {
         Actor item = findPickupItem(actor);
         if(item != null) {
            actor.child = item;
            actor.anim = 28;
            actor.state = 34;
            actor.itemType = actor.child.itemType;
            actor.child.flagBits |= 256;
            runScript(actor);
         } else {
            startPunch(actor);
         }
      }

   }

   /**
    * Type 4 lunges in state 29, starting at 10.0 and slowing by 2.5 a frame; other heavy types
    * attack in place in state 8. Both use anim 34.
    */
   private static void startHeavyAttack(Actor actor) {
      if(actor.type == 4) {
         actor.anim = 34;
         if(actor.facing != 0) {
            setHorizontalMotion(actor, -655360, 163840);
         } else {
            setHorizontalMotion(actor, 655360, -163840);
         }

         actor.state = 29;
         runScript(actor);
      } else {
         actor.anim = 34;
         actor.state = 8;
         runScript(actor);
      }

   }

   /**
    * Only types 2 and 4 can grab. For any other type nothing changes, so callers must gate on type
    * or on isPlayerInReach.
    */
   private static void startSideGrab(Actor actor) {
      if(actor.type == 2) {
         // Type 2 grabs the player 14 units in front and throws it: the player is launched at 10.0
         // toward and past the grabber, 22.0 upward with gravity 8.0, and faces the grabber.
         queuePending(35, 30, actor);
         queuePending(21, 17, player);
         // ~28 clears bits 4, 8 and 16 on both actors, as in tryGrab.
         actor.flagBits &= ~28;
         actor.timer = 0;
         player.flagBits &= ~28;
         player.flagBits |= 1024;
         player.timer = 0;
         actor.target = player;
         if(actor.facing != 0) {
            setX(actor.target, actor.posX - 14);
            player.facing = 0;
            setMotion(actor.target, 655360, -1441792, 0, 0, 524288);
         } else {
            setX(actor.target, actor.posX + 14);
            player.facing = 1;
            setMotion(actor.target, -655360, -1441792, 0, 0, 524288);
         }

         setY(actor.target, actor.posY);
         // Depth is one raw unit deeper than the grabber, so the player draws just behind it.
         setRawZ(actor.target, actor.fixedZ + 1);
         // ~8 clears only bit 8.
         actor.frameFlags &= ~8;
      } else if(actor.type == 4) {
         // Type 4 lifts the player 18 units in front and 15 up; updateLiftAttack keeps it there.
         queuePending(35, 31, actor);
         queuePending(22, 18, player);
         actor.flagBits &= ~28;
         actor.timer = 0;
         player.flagBits &= ~28;
         player.flagBits |= 1024;
         player.timer = 0;
         actor.target = player;
         if(actor.facing != 0) {
            setX(actor.target, actor.posX - 18);
            player.facing = 0;
         } else {
            setX(actor.target, actor.posX + 18);
            player.facing = 1;
         }

         setY(actor.target, actor.posY - 15);
         setRawZ(actor.target, actor.fixedZ + 1);
         actor.frameFlags &= ~8;
      }

   }

   private static void attackOrPickUpType3(Actor actor) {
      if(actor.child != null) {
         actor.anim = 33;
         actor.state = 35;
         runScript(actor);
         playSound(1);
      } else {
         Actor item = findPickupItem(actor);
         if(item != null) {
            actor.child = item;
            actor.anim = 24;
            actor.state = 34;
            actor.itemType = actor.child.itemType;
            actor.child.flagBits |= 256;
            runScript(actor);
         } else {
            startPunch(actor);
         }
      }

   }

   /**
    * Returns true only when one of direction bits 1, 2, 4 or 8 was handled. Holding a type-2
    * item swaps walk animation 1 for 32.
    */
   private static boolean tryStartMove(Actor actor) {
      int anim = -1;
      if((actor.inputCode & 2) != 0) {
         actor.facing = 0;
         anim = 1;
         if(actor.itemType == 2) {
            anim = 32;
         }

         startWalkRight(actor, anim);
      } else if((actor.inputCode & 1) != 0) {
         actor.facing = 1;
         anim = 1;
         if(actor.itemType == 2) {
            anim = 32;
         }

         startWalkLeft(actor, anim);
      } else if((actor.inputCode & 4) != 0) {
         anim = 1;
         if(actor.itemType == 2) {
            anim = 32;
         }

         startWalkUp(actor, anim);
      } else if((actor.inputCode & 8) != 0) {
         anim = 1;
         if(actor.itemType == 2) {
            anim = 32;
         }

         startWalkDown(actor, anim);
      }

      return anim != -1;
   }

   /**
    * Zeroes velocity that points against the facing, which is how deceleration ends: facing +x at
    * 10.0 with accelX -2.5 goes 10, 7.5, 5, 2.5, 0 and is held at 0 from then on.
    */
   private static void stopSliding(Actor actor) {
      if(actor.facing == 0) {
         if(actor.velX < 0) {
            setHorizontalVelocity(actor, 0);
         }
      } else if(actor.velX > 0) {
         setHorizontalVelocity(actor, 0);
      }

   }

   /**
    * Idle handler. After the script step, enemies in list 2 get an AI command, then the type
    * decides what the command starts: the player through applyControls and updateActorAction, type
    * 1 with movement tested before actions, types 2, 4 and 5 with heavy attacks and grabs, type 3
    * with a short list.
    */
   private static int updateStanding(Actor actor) {
      runScript(actor);
      if(actor.list == 2) {
         updateAi(actor);
      }

      switch(actor.type) {
      case 0:
         applyControls(actor);
         updateActorAction(actor);
         break;
      case 1:
         if(!tryStartMove(actor)) {
            if((actor.inputCode & 16) != 0) {
               attackOrPickUp(actor);
            } else if((actor.inputCode & 32) != 0 && actor.itemType != 2) {
               actor.anim = 5;
               actor.state = 4;
               runScript(actor);
            } else if((actor.inputCode & 2048) != 0 && actor.itemType != 2) {
               actor.anim = 9;
               actor.state = 6;
               runScript(actor);
            } else if((actor.inputCode & 4096) != 0 && actor.itemType == 1) {
               playSound(1);
               actor.anim = 27;
               actor.state = 35;
               runScript(actor);
            } else if((actor.inputCode & 128) != 0 && actor.itemType != 2) {
               startJump(actor);
            }
         }
         break;
      case 2:
      case 4:
      case 5:
         if(!tryStartMove(actor)) {
            if((actor.inputCode & 16) != 0) {
               attackOrPickUpHeavy(actor);
            } else if((actor.inputCode & 32) != 0 && actor.child == null) {
               actor.anim = 5;
               actor.state = 4;
               runScript(actor);
            } else if((actor.inputCode & 2048) != 0 && actor.child == null) {
               actor.anim = 9;
               actor.state = 6;
               runScript(actor);
            } else if((actor.inputCode & 4096) != 0 && actor.child == null) {
               startHeavyAttack(actor);
            } else if((actor.inputCode & 64) != 0 && actor.child == null && isPlayerInReach(actor)) {
               startSideGrab(actor);
            }
         }
         break;
      case 3:
         if((actor.inputCode & 2) != 0) {
            actor.facing = 0;
            startWalkRight(actor, 1);
         } else if((actor.inputCode & 1) != 0) {
            actor.facing = 1;
            startWalkLeft(actor, 1);
         } else if((actor.inputCode & 4) != 0) {
            startWalkUp(actor, 1);
         } else if((actor.inputCode & 8) != 0) {
            startWalkDown(actor, 1);
         } else if((actor.inputCode & 16) != 0) {
            attackOrPickUpType3(actor);
         } else if((actor.inputCode & 32) != 0) {
            actor.anim = 5;
            actor.state = 4;
            runScript(actor);
         } else if((actor.inputCode & 2048) != 0) {
            actor.anim = 9;
            actor.state = 6;
            runScript(actor);
         }
      }

      // Walking or being pushed off a ledge is caught here, after any new action was started.
      startFall(actor);
      registerForDraw(1, actor);
      queueTarget(actor);
      // The timer counts down only while anim is 0. Any other animation clears bits 4, 8, 16
      // and the timer at once.
      if(actor.timer != 0 && actor.anim == 0) {
         --actor.timer;
      } else {
         actor.flagBits &= ~28;
         actor.timer = 0;
      }

      return 0;
   }

   /**
    * Mirrors updateStanding but tests action bits before direction bits, so here an action wins
    * over movement.
    */
   private static int updateWalking(Actor actor) {
      runScript(actor);
      if(actor.list == 2) {
         updateAi(actor);
      }

      switch(actor.type) {
      case 0:
         if((actor.inputCode & 2) != 0) {
            if(!tryGrab(actor, false)) {
               if((actor.inputCode & 32768) == 0 || actor.facing == 0) {
                  setHorizontalVelocity(actor, speedTable[actor.type]);
                  stepHorizontal(actor);
               }

               actor.facing = 0;
            }
         } else if((actor.inputCode & 1) != 0) {
            if(!tryGrab(actor, false)) {
               if((actor.inputCode & 16384) == 0 || actor.facing == 1) {
                  setHorizontalVelocity(actor, -speedTable[actor.type]);
                  stepHorizontal(actor);
               }

               actor.facing = 1;
            }
         } else if((actor.inputCode & 4) != 0) {
            if(!tryGrab(actor, false)) {
               actor.velZ = speedTable[actor.type];
               actor.accelZ = 0;
               stepDepth(actor);
            }
         } else if((actor.inputCode & 8) != 0) {
            if(!tryGrab(actor, false)) {
               actor.velZ = -speedTable[actor.type];
               actor.accelZ = 0;
               stepDepth(actor);
            }
         } else {
            // With no direction bit set, motion stops and the idle pose shows the hold animation
            // 30 or 31 when an item is held.
            clearMotion(actor);
            actor.anim = 0;
            if(actor.child != null) {
               actor.anim = 30;
               if(actor.itemType == 2) {
                  actor.anim = 31;
               }
            }

            actor.state = 1;
            runScript(actor);
         }

         updateActorAction(actor);
         break;
      case 1:
         if((actor.inputCode & 16) != 0) {
            clearMotion(actor);
            attackOrPickUp(actor);
         } else if((actor.inputCode & 32) != 0 && actor.itemType != 2) {
            clearMotion(actor);
            actor.anim = 5;
            actor.state = 4;
            runScript(actor);
         } else if((actor.inputCode & 2048) != 0 && actor.itemType != 2) {
            clearMotion(actor);
            actor.anim = 9;
            actor.state = 6;
            runScript(actor);
         } else if((actor.inputCode & 4096) != 0 && actor.itemType == 1) {
            playSound(1);
            clearMotion(actor);
            actor.anim = 27;
            actor.state = 35;
            runScript(actor);
         } else if((actor.inputCode & 128) != 0 && actor.itemType != 2) {
            startJump(actor);
            stepHorizontal(actor);
            stepVertical(actor);
         } else if((actor.inputCode & 2) != 0) {
            walkRight(actor);
         } else if((actor.inputCode & 1) != 0) {
            walkLeft(actor);
         } else if((actor.inputCode & 4) != 0) {
            walkUp(actor);
         } else if((actor.inputCode & 8) != 0) {
            walkDown(actor);
         } else {
            clearMotion(actor);
            actor.anim = 0;
            if(actor.child != null) {
               actor.anim = 30;
               if(actor.itemType == 2) {
                  actor.anim = 31;
               }
            }

            actor.state = 1;
            runScript(actor);
         }
         break;
      case 2:
      case 4:
      case 5:
         if((actor.inputCode & 16) != 0) {
            clearMotion(actor);
            attackOrPickUpHeavy(actor);
         } else if((actor.inputCode & 32) != 0 && actor.child == null) {
            clearMotion(actor);
            actor.anim = 5;
            actor.state = 4;
            runScript(actor);
         } else if((actor.inputCode & 2048) != 0 && actor.child == null) {
            clearMotion(actor);
            actor.anim = 9;
            actor.state = 6;
            runScript(actor);
         } else if((actor.inputCode & 4096) != 0 && actor.child == null) {
            clearMotion(actor);
            startHeavyAttack(actor);
         } else if((actor.inputCode & 64) != 0 && actor.child == null && isPlayerInReach(actor)) {
            clearMotion(actor);
            startSideGrab(actor);
         } else if((actor.inputCode & 2) != 0) {
            walkRight(actor);
         } else if((actor.inputCode & 1) != 0) {
            walkLeft(actor);
         } else if((actor.inputCode & 4) != 0) {
            walkUp(actor);
         } else if((actor.inputCode & 8) != 0) {
            walkDown(actor);
         } else {
            clearMotion(actor);
            actor.anim = 0;
            if(actor.child != null) {
               actor.anim = 31;
            }

            actor.state = 1;
            runScript(actor);
         }
         break;
      case 3:
         if((actor.inputCode & 16) != 0) {
            clearMotion(actor);
            attackOrPickUpType3(actor);
         } else if((actor.inputCode & 32) != 0) {
            clearMotion(actor);
            actor.anim = 5;
            actor.state = 4;
            runScript(actor);
         } else if((actor.inputCode & 2048) != 0) {
            clearMotion(actor);
            actor.anim = 9;
            actor.state = 6;
            runScript(actor);
         } else if((actor.inputCode & 2) != 0) {
            walkRight(actor);
         } else if((actor.inputCode & 1) != 0) {
            walkLeft(actor);
         } else if((actor.inputCode & 4) != 0) {
            walkUp(actor);
         } else if((actor.inputCode & 8) != 0) {
            walkDown(actor);
         } else {
            clearMotion(actor);
            actor.anim = 0;
            if(actor.child != null) {
               actor.anim = 30;
            }

            actor.state = 1;
            runScript(actor);
         }
      }

      startFall(actor);
      registerForDraw(1, actor);
      queueTarget(actor);
      return 0;
   }

	/**
	 * Each update handler runs the actor's script first, then reacts to its event bits. On frameFlags
	 * bit 1 it usually sets anim 0 with state 1 and runs the script again, so the new animation
	 * takes effect in the same frame.
	 */
	private static int updatePunchCombo(Actor actor)
	{
		runScript(actor);
		if (actor.list == 2)
		{
			updateAi(actor);
		}
		// A press of input 0x10 is only recorded in aiFlags bit 1 below. It is acted on at the
		// next frameFlags bit 1, and then cleared, so an early press is buffered rather than lost.
		if ((actor.frameFlags & 1) != 0)
		{
			// Bit 1 of flagBits flips at each punch end, so the next startPunch alternates between
			// anims 3 and 4.
			actor.flagBits ^= 1;

			if ((actor.aiFlags & 1) != 0)
			{
				switch (actor.type)
				{
				case 0:
					// The player strikes a dizzy actor ahead with a dash at 8.0, slowing by 2.0 a
					// frame, instead of punching again.
					if (isDizzyActorAhead(actor))
					{
						if (actor.facing != 0)
						{
							setHorizontalMotion(actor, -524288, 131072);
						}
						else
						{
							setHorizontalMotion(actor, 524288, -131072);
						}
						actor.anim = 38;
						actor.state = 7;
						runScript(actor);
					}
					else
					{
						startPunch(actor);
					}
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					startPunch(actor);
					break;
				}
			}
			else
			{
				actor.anim = 0;
				actor.state = 1;
				runScript(actor);
				applyControls(actor);
			}
			actor.aiFlags &= ~1;
		}
		// This check runs after the frameFlags block, so a press on the frame the frameFlags bit fires is
		// held for the next one.
		if ((actor.inputCode & 0x10) != 0)
		{
			actor.aiFlags |= 1;
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	/**
	 * Shared by states 4 and 8: plays the attack and, when the script ends, returns to idle, or to
	 * the holding idle when an item is held.
	 */
	private static int updateAttack(Actor actor)
	{
		runScript(actor);
		if (actor.list == 2)
		{
			updateAi(actor);
		}
		if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 0;
			if (actor.child != null)
			{
				actor.anim = 30;
				if (actor.itemType == 2)
					actor.anim = 31;
			}
			actor.state = 1;
			runScript(actor);
			applyControls(actor);
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	private static int updateUseItem(Actor actor)
	{
		Actor child = actor.child;
		int speed;
		int offsetX;
		int offsetY;
		int offsetZ;
		runScript(actor);
		stepHorizontal(actor);
		if (actor.list == 2)
		{
			updateAi(actor);
		}
		if ((actor.frameFlags & 16) != 0)
		{
			// Items 0 and 1 fly straight at 12 units a frame in state 42, starting their spin at
			// the current frame; item 2 is tossed 8.0 sideways and 8.0 upward with gravity 5.0 and
			// bounces in state 44.
			switch (actor.itemType)
			{
			case 0:
			case 1:
				speed = 12;
				if (actor.facing != 0)
					speed = -speed;
				actor.child.velX = speed << 16;
				actor.child.accelX = 0;
				child.counter = child.frame;
				actor.child.state = 42;
				break;

			case 2:
				speed = 8;
				if (actor.facing != 0)
					speed = -speed;
				actor.child.velX = speed << 16;
				actor.child.accelX = 0;

				setVerticalMotion(actor.child, -524288, 327680);
				stepHorizontal(actor.child);
				stepVertical(actor.child);

				child.counter = 0;
				child.limit = 0;
				actor.child.state = 44;
				break;
			}
			// Bit 512 marks the item as thrown by the player, so checkCollisions scores its hits
			// and uses the player's damage row.
			if (actor == player)
				child.flagBits |= 512;
			child.anim = 0;

			// The release offset comes from holdOffsets[type][itemType][frameParam] as bytes {z, x,
			// y}. Only x is mirrored by facing. A negative frame skips repositioning, and the
			// child keeps its current place.
			if (actor.frameParam >= 0)
			{
				byte[] attachOffsets = holdOffsets[actor.type][actor.itemType][actor.frameParam];
				offsetZ = attachOffsets[0];
				offsetX = attachOffsets[1]; // x offset
				offsetY = attachOffsets[2]; // y offset
				actor.child.facing = actor.facing;
				if (actor.facing != 0)
					offsetX = -offsetX;
				setX(actor.child, actor.posX + offsetX);
				setY(actor.child, actor.posY + offsetY);
				setRawZ(actor.child, actor.fixedZ - offsetZ);
			}
			// Clearing child and itemType makes the frameFlags-16 release run only once. It also
			// means the frameFlags-1 block below sees no child and picks anim 0 rather than 30.
			actor.child = null;
			actor.itemType = -1;
		}
		if ((actor.frameFlags & 1) != 0)
		{
			setHorizontalVelocity(actor, 0);
			actor.anim = 0;
			if (actor.child != null)
				actor.anim = 30;
			actor.state = 1;
			runScript(actor);
			applyControls(actor);
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	/**
	 * Handler for state 5, entered on bit 1024 or by reaction 9: slides out any push, returns to
	 * idle at the script end, and can be left early with a punch (bit 16) or bit 1024.
	 */
	private static int updateBlock(Actor actor)
	{
		runScript(actor);
		stepHorizontal(actor);
		// Once horizontal motion stops, accelX is dropped as well, so no sideways drift remains.
		if (actor.velX == 0)
			actor.accelX = 0;
		if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 0;
			actor.state = 1;
			runScript(actor);
		}
		if (actor.inputCode != 0)
		{
			if ((actor.inputCode & 0x10) != 0)
			{
				startPunch(actor);
			}
			else if ((actor.inputCode & 0x400) != 0)
			{
				actor.anim = 0;
				actor.state = 1;
				runScript(actor);
			}
		}
		startFall(actor);
		registerForDraw(1, actor);
		queueTarget(actor);
		return 0;
	}

	/**
	 * Handler for state 6, entered on bit 2048 with anim 9. Direction bits walk, except that a
	 * reversal bit with the actor facing the other way only returns to idle; without a direction,
	 * bit 2048 returns to idle and an empty-handed player may start a dash strike (bit 16) or a
	 * jump kick (bit 32).
	 */
	private static int updateDirectionInput(Actor actor)
	{
		runScript(actor);
		if (actor.list == 2)
		{
			updateAi(actor);
		}
		if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 0;
			if (actor.child != null)
				actor.anim = 30;
			actor.state = 1;
			runScript(actor);
		}
		if ((actor.inputCode & 0x2) != 0)
		{
			if ((actor.inputCode & 0x8000) != 0 && actor.facing != 0)
			{
				actor.anim = 0;
				if (actor.child != null)
					actor.anim = 30;
				actor.state = 1;
				runScript(actor);
			}
			else
			{
				startWalkRight(actor, 1);
			}
			actor.facing = 0;
		}
		else if ((actor.inputCode & 1) != 0)
		{
			if ((actor.inputCode & 0x4000) != 0 && actor.facing != 1)
			{
				actor.anim = 0;
				if (actor.child != null)
					actor.anim = 30;
				actor.state = 1;
				runScript(actor);
			}
			else
			{
				startWalkLeft(actor, 1);
			}
			actor.facing = 1;
		}
		else if ((actor.inputCode & 0x4) != 0)
		{
			startWalkUp(actor, 1);
		}
		else if ((actor.inputCode & 0x8) != 0)
		{
			startWalkDown(actor, 1);
		}
		else if ((actor.inputCode & 0x800) != 0)
		{
			actor.anim = 0;
			if (actor.child != null)
				actor.anim = 30;
			actor.state = 1;
			runScript(actor);
		}
		else if (actor.type == 0 && actor.child == null)
		{
			if ((actor.inputCode & 0x10) != 0)
			{
				if (actor.facing != 0)
				{
					setHorizontalMotion(actor, -655360, 163840);
				}
				else
				{
					setHorizontalMotion(actor, 655360, -163840);
				}
				playSound(1);
				actor.anim = 39;
				actor.state = 7;
				runScript(actor);
			}
			else if ((actor.inputCode & 0x20) != 0)
			{
				if (actor.facing != 0)
				{
					// The jump kick starts at 10.0 forward slowing by 2.5, and 32.0 upward with
					// gravity 26.0, so it rises 32 then 6 units.
					setMotion(actor, -655360, -2097152, 0, 163840, 1703936);
				}
				else
				{
					setMotion(actor, 655360, -2097152, 0, -163840, 1703936);
				}
				playSound(1);
				actor.anim = 43;
				actor.state = 23;
				runScript(actor);
			}
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		return 0;
	}

	private static int updateAirborne(Actor actor)
	{
		// attackStarted tracks whether a jump attack started this frame. Landing clears it, so the
		// actor is not queued as an attacker on the landing frame.
		boolean attackStarted = false;

		runScript(actor);
		if (actor.list == 2)
		{
			updateAi(actor);
		}
		if ((actor.inputCode & 0x20) != 0)
		{
			actor.anim = 8;
			actor.state = 10;
			runScript(actor);
			attackStarted = true;
		}
		else if ((actor.inputCode & 0x2000) != 0 && actor.type == 0 && actor.child == null)
		{
			actor.anim = 50;
			actor.state = 28;
			runScript(actor);
			attackStarted = true;
			// The air special adds 16.0 of upward speed to the current one and switches to a
			// lighter gravity of 6.0.
			setVerticalMotion(actor, actor.velY - 1048576, 393216);
		}
		stepHorizontal(actor);
		stepVertical(actor);
		if (isOnGround(actor))
		{
			snapToFloor(actor);
			// On landing the actor slides with a deceleration of 8.0 a frame against its facing;
			// updateLanding stops it once the speed would reverse.
			actor.accelX = -524288;
			if (actor.facing != 0)
			{
				actor.accelX = -actor.accelX;
			}
			actor.accelY = 0;
			actor.velY = 0;
			actor.anim = 7;
			actor.state = 11;
			runScript(actor);
			attackStarted = false;
		}
		registerForDraw(1, actor);
		queueTarget(actor);

		if (attackStarted)
		{
			queueAttacker(actor);
		}
		return 0;
	}

	/**
	 * Flinch after a light hit. Bits 4 and 8 are set by reaction-1 hits from punch anims 3 and 4,
	 * so a victim hit by both kinds of punch becomes dizzy.
	 */
	private static int updateFlinch(Actor actor)
	{
		runScript(actor);
		stepHorizontal(actor);
		if (actor.velX == 0)
		{
			actor.accelX = 0;
		}
		// States 4 and 8 must both be set. Setting bit 16 also marks the opposite-side focusActor
		// or combatController through modeFlags bit 1.
		if ((actor.flagBits & 4) != 0 && (actor.flagBits & 8) != 0)
		{
			actor.flagBits |= 16;

			if (actor.list == 0)
			{
				focusActor.modeFlags |= 1;
			}
			else
			{
				combatController.modeFlags |= 1;
			}
		}
		// A type-0 actor with no health left skips the normal frameFlags handling and goes straight to
		// anim 34, holding vibrationRequest at 8.
		if (actor.type == 0 && actor.health == 0)
		{
			actor.anim = 34;
			actor.state = 32;
			runScript(actor);
			vibrationRequest = 8;
		}
		else if ((actor.frameFlags & 1) != 0)
		{
			// When the flinch ends with both bits set, the victim goes into the dizzy state 13
			// with anim 12 and the bits are spent.
			if ((actor.flagBits & 4) != 0 && (actor.flagBits & 8) != 0)
			{
				actor.anim = 12;
				actor.state = 13;
				runScript(actor);
				actor.flagBits &= ~0xC;
				actor.timer = 0;
			}
			else
			{
				actor.anim = 0;
				actor.state = 1;
				runScript(actor);
			}
		}
		startFall(actor);
		registerForDraw(1, actor);
		queueTarget(actor);
		--actor.timer;
		return 0;
	}

	/**
	 * Dizzy actors mark themselves with bit 16 every frame and report it through a controller's
	 * bit 1, which makes isDizzyActorAhead and findGrabTarget scan for them. The mark is removed
	 * at the script end.
	 */
	private static int updateDizzy(Actor actor)
	{
		runScript(actor);
		actor.flagBits |= 16;

		if (actor.list == 0)
		{
			focusActor.modeFlags |= 1;
		}
		else
		{
			combatController.modeFlags |= 1;
		}
		stepHorizontal(actor);
		if (actor.velX == 0)
		{
			actor.accelX = 0;
		}
		if (actor.type == 0 && actor.health == 0)
		{
			actor.anim = 34;
			actor.state = 32;
			runScript(actor);
			vibrationRequest = 8;
		}
		else if ((actor.frameFlags & 1) != 0)
		{
			actor.flagBits &= ~16;
			actor.anim = 0;
			actor.state = 1;
			runScript(actor);
		}
		startFall(actor);
		registerForDraw(1, actor);
		queueTarget(actor);
		return 0;
	}

	/**
	 * Flight after a strong hit; bit 2048 stays set while airborne. Hitting a wall (bit 64)
	 * rebounds at a quarter of the speed with a small hop; touching ground checks for deadly
	 * tiles, bounces once at a quarter of the speed and passes to state 15.
	 */
	private static int updateKnockback(Actor actor)
	{
		runScript(actor);
		actor.flagBits |= 2048;
		stepPhysics(actor);
		if ((actor.flagBits & 64) != 0)
		{
			setHorizontalVelocity(actor, -(actor.velX >> 2));
			setVerticalMotion(actor, -393216, 1048576);
			actor.anim = 16;
			actor.state = 15;
			runScript(actor);

			// The one-frame vibration applies to the player, or to an actor whose aiFlags bit 16 is
			// set and whose health is exhausted.
			if ((actor == player) || ((actor.aiFlags & 16) != 0 && actor.health == 0))
			{
				vibrationRequest = 1;
			}
		}
		if (isOnGround(actor))
		{
			resolveTile(actor);
			snapToFloor(actor);
			setHorizontalVelocity(actor, actor.velX >> 2);
			setVerticalMotion(actor, -131072, 131072);
			actor.state = 15;
			runScript(actor);
		}
		queueAttacker(actor);
		queueTarget(actor);
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Falling part of a knockdown; it is not queued as a target, so it cannot be hit. Wall contact
	 * rebounds as in updateKnockback, and landing clears motion and goes to the knocked-down state
	 * 19 with anim 14.
	 */
	private static int updateFallDown(Actor actor)
	{
		runScript(actor);
		actor.flagBits |= 2048;
		stepHorizontal(actor);
		stepVertical(actor);
		if ((actor.flagBits & 64) != 0)
		{
			setHorizontalVelocity(actor, -(actor.velX >> 2));
			setVerticalMotion(actor, -393216, 1048576);
			actor.anim = 16;
			actor.state = 15;
			runScript(actor);

			if ((actor == player) || ((actor.aiFlags & 16) != 0 && actor.health == 0))
			{
				vibrationRequest = 1;
			}
		}
		if (isOnGround(actor))
		{
			resolveTile(actor);
			snapToFloor(actor);
			clearMotion(actor);
			actor.anim = 14;
			if (actor.anim == 16)
				actor.anim = 17;
			actor.state = 19;
			runScript(actor);

			if ((actor == player) || ((actor.aiFlags & 16) != 0 && actor.health == 0))
			{
				vibrationRequest = 1;
			}
		}
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Position and timing come from the grabbing actor; this only steps the script and draws.
	 */
	private static int updateGrabbed(Actor actor)
	{
		runScript(actor);
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Thrown actors move only on frames flagged 16 and are queued as attackers, so their frames
	 * can hit other actors.
	 */
	private static int updateBeingThrown(Actor actor)
	{
		runScript(actor);
		actor.flagBits |= 2048;
		if ((actor.frameFlags & 16) != 0)
		{
			stepPhysics(actor);
			if ((actor.flagBits & 64) != 0)
			{
				setHorizontalVelocity(actor, -(actor.velX >> 2));
				setVerticalMotion(actor, -393216, 1048576);
				actor.anim = 16;
				actor.state = 15;
				runScript(actor);
			}
			if (isOnGround(actor))
			{
				resolveTile(actor);
				snapToFloor(actor);
				setHorizontalVelocity(actor, actor.velX >> 2);
				setVerticalMotion(actor, -131072, 131072);
				actor.anim = 14;
				actor.state = 15;
				runScript(actor);
			}
		}
		queueAttacker(actor);
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Held until the script ends, then sent into the knockback state 14 with anim 13.
	 */
	private static int updateLifted(Actor actor)
	{
		actor.flagBits |= 2048;
		runScript(actor);
		if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 13;
			actor.state = 14;
			runScript(actor);
			int speedX = -655360;
			if (actor.facing != 0)
			{
				speedX = -speedX;
			}
			// The launch uses -10.0 horizontal and -24.0 (-1572864) vertical, with the
			// horizontal part mirrored by facing.
			setMotion(actor, speedX, -1572864, 0, 0, 983040);
		}
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Dash strike: slides with its deceleration until stopSliding halts it, and can hit and be hit
	 * while it lasts.
	 */
	private static int updateDashAttack(Actor actor)
	{
		runScript(actor);
		stepHorizontal(actor);
		stopSliding(actor);
		if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 0;
			actor.state = 1;
			runScript(actor);
			applyControls(actor);
		}
		startFall(actor);
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	/**
	 * Heavy lunge: moves only on frames flagged 16, then returns to idle at the script end.
	 */
	private static int updateLunge(Actor actor)
	{
		runScript(actor);
		if ((actor.frameFlags & 16) != 0)
		{
			stepHorizontal(actor);
			stopSliding(actor);
		}
		if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 0;
			actor.state = 1;
			runScript(actor);
		}
		startFall(actor);
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	/**
	 * Airborne attack: keeps the jump's motion and lands like updateAirborne, sliding with a
	 * deceleration of 8.0.
	 */
	private static int updateAirAttack(Actor actor)
	{
		runScript(actor);
		stepPhysics(actor);
		if (isOnGround(actor))
		{
			snapToFloor(actor);
			actor.accelX = -524288;
			if (actor.facing != 0)
			{
				actor.accelX = -actor.accelX;
			}
			actor.accelY = 0;
			actor.velY = 0;
			actor.anim = 7;
			actor.state = 11;
			runScript(actor);
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	/**
	 * Landing slide. After returning to idle at the script end, a deadly tile under the actor
	 * takes its health; a player then dies in state 32, any other actor is knocked down in state
	 * 19, and a held item is removed.
	 */
	private static int updateLanding(Actor actor)
	{
		runScript(actor);
		stepHorizontal(actor);
		stopSliding(actor);
		if ((actor.frameFlags & 1) != 0)
		{
			setHorizontalVelocity(actor, 0);
			actor.anim = 0;
			if (actor.child != null)
				actor.anim = 30;
			actor.state = 1;
			runScript(actor);
			applyControls(actor);
		}
		resolveTile(actor);
		if (actor.health == 0)
		{
			if (actor.child != null)
			{
				spriteManager.remove(actor.child);
			}
			clearMotion(actor);
			if (actor.type == 0)
			{
				actor.anim = 34;
				actor.state = 32;
				vibrationRequest = 8;
			}
			else
			{
				actor.anim = 14;
				actor.state = 19;
			}
			runScript(actor);
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		return 0;
	}

	private static int updateKnockedDown(Actor actor)
	{
		runScript(actor);
		// A downed actor drops its item at its own position.
		if (actor.child != null)
		{
			setPosition(actor.child, actor.posX, actor.posY, actor.posZ);
			dropHeldItem(actor);
		}
		// With health left the actor gets up through state 20 with anim 18 at the script end.
		if (actor.health > 0)
		{
			if ((actor.frameFlags & 1) != 0)
			{
				actor.anim = 18;
				if (actor.anim == 14)
					actor.anim = 15;
				actor.state = 20;
				runScript(actor);
			}
		}
		else if (actor.type != 0)
		{
			// A defeated enemy blinks through frame flag 32 until its script ends, when its defeat
			// is counted and 2 is returned.
			actor.frameFlags |= 32;
			if ((actor.frameFlags & 1) != 0)
			{
				// Each defeat while waveFlags bit 1 is set counts waveKillsLeft down. At zero or below
				// it sets gameFlags bit 1 and resets waveKillsLeft and waveFlags, so the countdown ends
				// only once.
				if ((waveFlags & 1) != 0)
				{
					waveKillsLeft--;
					if (waveKillsLeft <= 0)
					{
						gameFlags |= 1;
						if ((waveFlags & 32) != 0)
						{
							packState();
						}
						waveKillsLeft = 0;
						waveFlags = 0;
					}
				}
				if ((actor.aiFlags & 8) != 0)
				{
					// The defeat of an actor spawned with flag 2 triggers the chainSpawns row
					// stored in its limit.
					spawnTableEntry(actor);
				}
				else if ((actor.aiFlags & 16) != 0)
				{
					// Defeating an actor spawned with flag 4 ends the stage: the screen actor
					// moves to stageClearScreen (state 65) with counter 0.
					screenActor.counter = 0;
					leftLabel = 1;
					rightLabel = 1;
					drawLabels();
					screenActor.state = 65;
					vibrationRequest = 8;
				}
				// Returning 2 skips registerForDraw for this actor. It is the only path in these
				// handlers that returns anything but 0.
				return 2;
			}
		}
		else if ((actor.frameFlags & 1) != 0)
		{
			actor.anim = 34;
			actor.state = 32;
			runScript(actor);
			vibrationRequest = 8;
		}
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * At the script end the actor returns to idle protected: bit 128 with blinkTimer 1 keeps it
	 * out of the target list for two more checks.
	 */
	private static int updateGetUp(Actor actor)
	{
		runScript(actor);
		if ((actor.frameFlags & 1) != 0)
		{
			actor.blinkTimer = 1;
			actor.flagBits |= 128;

			actor.anim = 0;
			actor.state = 1;
			runScript(actor);
			applyControls(actor);
		}
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Lands without setting a new deceleration, so the kick's own slowdown of 2.5 a frame
	 * continues into the landing slide.
	 */
	private static int updateJumpKick(Actor actor)
	{
		runScript(actor);
		stepPhysics(actor);
		if (isOnGround(actor))
		{
			snapToFloor(actor);
			actor.accelY = 0;
			actor.velY = 0;
			actor.anim = 7;
			actor.state = 11;
			runScript(actor);
		}
		registerForDraw(1, actor);
		queueTarget(actor);
		queueAttacker(actor);
		return 0;
	}

	/**
	 * Opening of a grab: on frames flagged 16 the victim is pulled to 20 units in front. At the
	 * script end both move to the hold, the grabber to state 25 with anim 49 and the victim to
	 * anim 23.
	 */
	private static int updateGrabStart(Actor actor)
	{
		Actor victim = actor.target;
		int offset;
		runScript(actor);
		if ((actor.frameFlags & 16) != 0)
		{
			offset = 20;
			if (actor.facing != 0)
				offset = -offset;
			setX(actor.target, actor.posX + offset);
		}

		if ((actor.frameFlags & 1) != 0)
		{
			queuePending(49, 25, actor);
			queuePending(23, 16, actor.target);
			// Clearing mask 28 removes victim state bits 4, 8 and 16 together.
			victim.flagBits &= ~28;
		}
		queueTarget(actor);
		registerForDraw(1, actor);
		return 0;
	}

	/**
	 * Grab hold, driven by the grabber's command bits. Bit 16 throws the victim over the grabber
	 * (states 26 and 17); bit 32 strikes it (state 27).
	 */
	private static int updateGrabHold(Actor actor)
	{
		Actor victim = actor.target;
		int spX;
		runScript(actor);
		if ((actor.inputCode & 0x10) != 0)
		{
			victim.flagBits &= ~28;
			queuePending(47, 26, actor);
			queuePending(21, 17, actor.target);

			spX = 20;
			if (actor.facing != 0)
				spX = -spX;
			setX(actor.target, actor.posX + spX);

			// 655360 is 10.0 in 16.16. It is mirrored by the victim's facing, while the 20-unit
			// placement just above follows this actor's facing.
			spX = 655360;
			if (victim.facing != 0)
			{
				spX = -spX;
			}
			setMotion(actor.target, spX, -1441792, 0, 0, 524288);
		}
		else
		{
			if ((actor.inputCode & 0x20) != 0)
			{
				queuePending(48, 27, actor);

				if ((victim.flagBits & 4) != 0 && (victim.flagBits & 8) != 0)
				{
					// The launch sends the victim 4.0 away and 32.0 upward with gravity 12.0 into
					// state 14, and drops the carry bit 1024.
					queuePending(13, 14, actor.target);
					spX = 262144;
					if (actor.facing != 0)
					{
						spX = -spX;
					}
					setMotion(actor.target, spX, -2097152, 0, 0, 786432);
					victim.flagBits |= 16;

					victim.flagBits &= ~1024;
				}
				else
				{
					queuePending(22, 16, actor.target);
					// Each strike counts in the victim's bits: with bit 4 already set, flagBits +
					// 4 carries into bit 8, so 4 + 4 = 8 adds bit 8; from 0 it adds nothing here
					// and bit 4 is set below. The third strike, with both set, launches the
					// victim.
					victim.flagBits |= victim.flagBits + 4 & ~4;
					victim.flagBits |= 4;
				}
			}
			// Only without a throw is the grabber queued as a target, so it cannot be hit on the
			// frame the throw starts.
			queueTarget(actor);
		}
		registerForDraw(1, actor);
		return 0;
	}

	private static int updateGrabThrow(Actor actor)
	{
		Actor victim = actor.target;
		runScript(actor);
		if ((actor.frameFlags & 1) != 0)
		{
			// lastDamage is loaded with health before the hit and has the clamped health subtracted
			// afterwards. It ends up holding the amount actually removed, which is never more than
			// the health the victim had.
			victim.lastDamage = victim.health;
			if (actor == player)
			{
				score += attackTable[actor.attackId][1];
				// The product is scaled before the shift, since * binds tighter than >>. So the
				// multiplier is in sixteenths: a base of 10 with a multiplier of 24 removes
				// 10*24>>4 = 15 health, and a multiplier of 16 leaves the base unchanged.
				victim.health -= (attackTable[actor.attackId][0] * damageScales[1 + (character << 1)][damageTier] >> 4);
				comboHits++;
				comboTimer = 10;
			}
			else
			{
				victim.health -= getDamage(actor);
				comboTimer = 0;
			}
			// Health is floored at zero here, so the lastDamage difference below is never more than
			// the health the victim had.
			if (victim.health < 0)
				victim.health = 0;
			victim.lastDamage -= victim.health;
			setHorizontalVelocity(actor, 0);
			actor.anim = 0;
			actor.state = 1;
			runScript(actor);

			// The thrower turns around, since the victim was thrown over it.
			actor.facing ^= 1;
			victim.flagBits &= ~1024;
			// The link to the victim is cleared last, after the victim's state bit 1024 and this
			// actor's facing have been updated through it.
			actor.target = null;
		}
		registerForDraw(1, actor);
		return 0;
	}

    private static int updateGrabHit(Actor actor) {
        Actor target = actor.target;

        // On script frames carrying frameFlags bit 16, the hit lands: an effect is spawned 12 units
        // ahead of the attacker, mirrored by facing, and the target loses health.
        if ((actor.frameFlags & 16) != 0) {
            // The effect sits 18 units up and one raw depth unit in front of the attacker, so it
            // draws over it.
            Actor effect = spriteManager.spawn(38, 5);

            if (effect != null) {
                effect.anim = 0;
                int offset = 12;

                if (actor.facing != 0) {
                    offset = -offset;
                }

                effect.posX = actor.posX + offset;
                effect.posY = actor.posY - 18;
                effect.posZ = actor.posZ;
                effect.fixedX = effect.posX << 16;
                effect.fixedY = effect.posY << 16;
                effect.fixedZ = actor.fixedZ - 1;
                effect.lastAnim = -1;
                effect.team = 3;
                effect.health = 10;
                effect.type = 7;
            }

            target.lastDamage = target.health;

            if (actor == player) {
                score += attackTable[actor.attackId][1];
                // Multiply happens before the shift, so the damageScales entry scales damage in
                // sixteenths (16 means full damage). character picks odd row 1 or 3. For example,
                // base 4 times entry 24 gives 96, and 96 >> 4 is 6.
                target.health -= attackTable[actor.attackId][0] * damageScales[1 + (character << 1)][damageTier] >> 4;
                comboHits++;
                // A player hit keeps the combo alive for 10 frames. Enemy hits set comboTimer to
                // 0, so updateCombat zeroes comboHits on its next run.
                comboTimer = 10;
            } else {
                target.health -= getDamage(actor);
                comboTimer = 0;
            }

            if (target.health < 0) {
                target.health = 0;
            }

            target.lastDamage -= target.health;
            playSound(1);
        }

        // The hit test above reads frame flags from the previous script step; the script advances
        // only after it.
        runScript(actor);

        // When the script ends, a target with flagBits bit 16 is released (bits 4, 8 and 16 cleared)
        // and the attacker returns to idle. Otherwise both actors are queued with pending entries.
        if ((actor.frameFlags & 1) != 0) {
            if ((target.flagBits & 16) != 0) {
                target.flagBits &= ~28;
                actor.anim = 0;
                actor.state = 1;
                runScript(actor);
                actor.target = null;
            } else {
                queuePending(49, 25, actor);
                queuePending(23, 16, actor.target);
            }
        }

        queueTarget(actor);
        registerForDraw(1, actor);
        return 0;
    }

    private static int updateAirSpecial(Actor actor) {
        runScript(actor);
        stepPhysics(actor);

        if (isOnGround(actor)) {
            snapToFloor(actor);
            actor.accelX = -524288;

            if (actor.facing != 0) {
                actor.accelX = -actor.accelX;
            }

            actor.accelY = 0;
            actor.velY = 0;
            actor.anim = 7;
            actor.state = 11;
            runScript(actor);
        }

        registerForDraw(1, actor);
        queueTarget(actor);
        queueAttacker(actor);
        return 0;
    }

    /**
     * Enemy throw finish: damage is dealt once at the script end, with no score or combo, and the
     * player is released.
     */
    private static int updateEnemyThrow(Actor actor) {
        Actor target = actor.target;
        runScript(actor);

        if ((actor.frameFlags & 1) != 0) {
            target.lastDamage = target.health;
            target.health -= getDamage(actor);

            if (target.health < 0) {
                target.health = 0;
            }

            target.lastDamage -= target.health;
            comboTimer = 0;
            setHorizontalVelocity(actor, 0);
            actor.anim = 0;
            actor.state = 1;
            runScript(actor);
            target.flagBits &= ~1024;
            actor.target = null;
        }

        registerForDraw(1, actor);
        return 0;
    }

    /**
     * Lift attack: frames flagged 4 raise the victim to 29 units in front and 21 up and deal
     * damage; frames without flags 4 or 16 hold it at 18 in front and 15 up, and frames flagged 16
     * leave it to its own motion.
     */
    private static int updateLiftAttack(Actor actor) {
        Actor target = actor.target;
        runScript(actor);

        if ((actor.frameFlags & 4) != 0) {
            int offset = 29;

            if (actor.facing != 0) {
                offset = -offset;
            }

            setX(actor.target, actor.posX + offset);
            setY(actor.target, actor.posY - 21);
            target.lastDamage = target.health;
            target.health -= getDamage(actor);

            if (target.health < 0) {
                target.health = 0;
            }

            target.lastDamage -= target.health;
            comboTimer = 0;
            playSound(1);
        } else if ((actor.frameFlags & 16) == 0) {
            int offset = 18;

            if (actor.facing != 0) {
                offset = -offset;
            }

            setX(actor.target, actor.posX + offset);
            setY(actor.target, actor.posY - 15);
        }

        if ((actor.frameFlags & 1) != 0) {
            setHorizontalVelocity(actor, 0);
            actor.anim = 0;
            actor.state = 1;
            runScript(actor);
            target.flagBits &= ~1024;
            actor.target = null;
        }

        registerForDraw(1, actor);
        return 0;
    }

    private static int updatePlayerDying(Actor actor) {
        runScript(actor);
        // Flag bit 2 stays set while the player is dying and is cleared by the respawn sequence.
        gameFlags |= 2;

        if ((actor.frameFlags & 1) != 0) {
            combatController.modeFlags |= 2;
            combatController.modeCounter = 0;
            actor.state = 33;
            return 0;
        }

        registerForDraw(1, actor);
        return 0;
    }

    /**
     * After picking up, the actor idles holding the item: anim 30, or 31 for item type 2.
     */
    private static int updatePickUp(Actor actor) {
        runScript(actor);

        if ((actor.frameFlags & 1) != 0) {
            actor.anim = 30;

            if (actor.itemType == 2) {
                actor.anim = 31;
            }

            actor.state = 1;
            runScript(actor);
        }

        queueTarget(actor);
        registerForDraw(1, actor);
        return 0;
    }

    /**
     * Copies bit 1 into bit 2 and clears bit 1, so bit 2 holds whether a list-0 actor reported
     * being dizzy since the previous call.
     */
    private static int updateDizzyLatch(Actor actor) {
        if ((actor.modeFlags & 1) != 0) {
            actor.modeFlags |= 2;
        } else {
            actor.modeFlags &= ~2;
        }

        actor.modeFlags &= ~1;
        return 0;
    }

    /**
     * Sparks last one run of their script; returning 2 at its end retires them.
     */
    private static int updateHitSpark(Actor actor) {
        runScript(actor);

        if ((actor.frameFlags & 1) != 0) {
            return 2;
        }

        registerForDraw(1, actor);
        return 0;
    }

    /**
     * The idle prompt is the anim-1 effect that updateCombat spawns; clearing bit 8 at its end
     * lets a new prompt appear later.
     */
    private static int updateIdlePrompt(Actor actor) {
        runScript(actor);

        if ((actor.frameFlags & 1) != 0) {
            if (actor.anim == 1) {
                combatController.modeFlags &= ~8;
            }

            return 2;
        }

        registerForDraw(0, actor);
        return 0;
    }

    /**
     * Follows its target exactly by copying raw coordinates each frame; drawActors shows anim 2 of
     * these effects 10 pixels higher.
     */
    private static int updateAttachedEffect(Actor actor) {
        runScript(actor);
        setRawPosition(actor, actor.target.fixedX, actor.target.fixedY, actor.target.fixedZ);

        if ((actor.frameFlags & 1) != 0) {
            return 2;
        }

        registerForDraw(0, actor);
        return 0;
    }

    /**
     * Resting item: the frame shows the counter, such as the spin phase left by a throw. While
     * held, bit 256 freezes it and the holder positions it.
     */
    private static int updateItemRest(Actor actor) {
        // flagBits bit 256 freezes the displayed frame.
        if ((actor.flagBits & 256) == 0) {
            actor.frame = actor.counter;
        }

        registerForDraw(1, actor);
        return 0;
    }

    /**
     * Flying item of type 0 or 1: moves straight without wall checks, cycles frames 7 down to 0,
     * and attacks with the itemAttacks box for its type.
     */
    private static int updateItemFly(Actor actor) {
        actor.fixedX += actor.velX;
        actor.posX = actor.fixedX >> 16;
        actor.velX += actor.accelX;
        actor.frame = actor.counter;
        actor.counter--;
        actor.counter &= 7;
        // Each itemAttacks row is x, y, z, width, height, depth, attackKind and attackId.
        actor.hitX = itemAttacks[actor.itemType][0];
        actor.hitY = itemAttacks[actor.itemType][1];
        actor.hitZ = itemAttacks[actor.itemType][2];
        actor.hitWidth = itemAttacks[actor.itemType][3];
        actor.hitHeight = itemAttacks[actor.itemType][4];
        actor.hitDepth = itemAttacks[actor.itemType][5];
        actor.attackKind = itemAttacks[actor.itemType][6];
        actor.attackId = itemAttacks[actor.itemType][7];
        actor.frameFlags |= 4;
        queueAttacker(actor);
        registerForDraw(1, actor);

        // leaves once it is off the visible stretch of the stage
        if (viewX * 10 / 8 > actor.posX || (viewX + 128) * 10 / 8 < actor.posX) {
            return 2;
        }

        return 0;
    }

    /**
     * Falling item: lands on the floor and rests in state 41 with no anim; landing clears all
     * flagBits, including the thrown-by-player bit 512.
     */
    private static int updateItemFall(Actor actor) {
        stepPhysics(actor);
        actor.frame = actor.counter;

        if (actor.itemType == 0) {
            actor.frame = 0;
        }

        if (actor.itemType != 3) {
            actor.counter--;
            actor.counter &= 7;
        }

        if (isOnGround(actor)) {
            snapToFloor(actor);
            actor.velY = 0;
            actor.accelY = 0;
            actor.frameFlags = 0;
            actor.flagBits = 0;
            actor.state = 41;
            actor.anim = -1;
            actor.counter = 0;

            if (actor.itemType == 3) {
                actor.counter = 5;
            }
        }

        registerForDraw(1, actor);
        return 0;
    }

    /**
     * Bouncing item: limit counts bounces. Landing with limit 0 bounces at 10.0 upward, with limit
     * 1 at 5.0, and with limit 2 it starts sliding in state 45 with a deceleration of 2.0.
     */
    private static int updateItemBounce(Actor actor) {
        stepPhysics(actor);

        // flagBits bit 64 mirrors the motion and flips facing. The bit is cleared so the reversal
        // runs once each time it is set.
        if ((actor.flagBits & 64) != 0) {
            setHorizontalVelocity(actor, -actor.velX);
            actor.facing ^= 1;
            actor.flagBits &= ~64;
            playSound(0);
        }

        // The frame follows vertical speed: 6 while rising, 7 falling slowly, 4 falling faster
        // than 4.0, and 5 on the landing frame.
        actor.frame = 6;

        if (actor.velY > 262144) {
            actor.frame = 4;
        } else if (actor.velY > 0) {
            actor.frame = 7;
        }

        actor.hitX = itemAttacks[actor.itemType][0];
        actor.hitY = itemAttacks[actor.itemType][1];
        actor.hitZ = itemAttacks[actor.itemType][2];
        actor.hitWidth = itemAttacks[actor.itemType][3];
        actor.hitHeight = itemAttacks[actor.itemType][4];
        actor.hitDepth = itemAttacks[actor.itemType][5];
        actor.attackKind = itemAttacks[actor.itemType][6];
        actor.attackId = itemAttacks[actor.itemType][7];
        actor.frameFlags |= 4;

        if (isOnGround(actor)) {
            snapToFloor(actor);

            if (actor.limit == 2) {
                actor.velY = 0;
                actor.accelY = 0;
                actor.accelX = -131072;

                if (actor.facing != 0) {
                    actor.accelX = -actor.accelX;
                }

                actor.limit = 0;
                actor.state = 45;
            } else {
                setVerticalMotion(actor, -(655360 >> actor.limit), 327680);
                actor.limit++;
            }

            actor.frame = 5;
            playSound(0);
        }

        queueAttacker(actor);
        registerForDraw(1, actor);
        return 0;
    }

    /**
     * Sliding item: reverses at walls, spins through frames 0 to 3 in the direction it moves, and
     * keeps its attack box until it stops.
     */
    private static int updateItemSlide(Actor actor) {
        stepHorizontal(actor);

        if ((actor.flagBits & 64) != 0) {
            setHorizontalMotion(actor, -actor.velX, -actor.accelX);
            actor.facing ^= 1;
            actor.flagBits &= ~64;
            playSound(0);
        }

        stopSliding(actor);
        actor.frame = actor.counter;

        // The slide ends once velX reaches 0. Action -1 with state 41 is the same resting setup
        // that updateItemFall uses on landing.
        if (actor.velX == 0) {
            actor.frameFlags = 0;
            actor.flagBits = 0;
            actor.state = 41;
            actor.anim = -1;
        } else {
            if (actor.facing != 0) {
                actor.counter--;
            } else {
                actor.counter++;
            }

            actor.counter &= 3;
        }

        actor.hitX = itemAttacks[actor.itemType][0];
        actor.hitY = itemAttacks[actor.itemType][1];
        actor.hitZ = itemAttacks[actor.itemType][2];
        actor.hitWidth = itemAttacks[actor.itemType][3];
        actor.hitHeight = itemAttacks[actor.itemType][4];
        actor.hitDepth = itemAttacks[actor.itemType][5];
        actor.attackKind = itemAttacks[actor.itemType][6];
        actor.attackId = itemAttacks[actor.itemType][7];
        actor.frameFlags |= 4;
        queueAttacker(actor);
        registerForDraw(1, actor);
        return 0;
    }

    /**
     * Object spawned by entry -3: retired once 300 world units behind the camera's left edge, and
     * switches to an attack anim while the player is 31 to 129 units ahead of it.
     */
    private static int updateApproach(Actor actor) {
        if (actor.posX + 300 < viewX * 10 / 8) {
            return 2;
        }

        runScript(actor);
        actor.anim = 1;

        // The attack action is used only while the player is 30 to 130 units ahead.
        // saveSlots[1] must stay within 0..2 to index attackAnims.
        if (player.posX > actor.posX + 30 && player.posX < actor.posX + 130) {
            actor.anim = attackAnims[0][saveSlots[1]];
        }

        registerForDraw(2, actor);
        queueAttacker(actor);
        return 0;
    }

    /**
     * Mirror of updateApproach for entry -4: idle anim 3, attack anim while the player is 31 to
     * 129 units away on its -x side.
     */
    private static int updateApproachLeft(Actor actor) {
        if (actor.posX + 300 < viewX * 10 / 8) {
            return 2;
        }

        runScript(actor);
        actor.anim = 3;

        if (player.posX > actor.posX - 130 && player.posX < actor.posX - 30) {
            actor.anim = attackAnims[1][saveSlots[1]];
        }

        registerForDraw(2, actor);
        queueAttacker(actor);
        return 0;
    }

    private static int updateRandomHazard(Actor actor) {
        if (actor.posX + 200 < viewX * 10 / 8) {
            return 2;
        }

        // Action -1 means waiting. After limit frames, the object is placed at one of nine random
        // spawnerSpots rows, with Y measured up from 116.
        if (actor.anim == -1) {
            actor.aux++;

            if (actor.aux == actor.limit) {
                int index = nextRandom() % 9;
                setPosition(actor, spawnerSpots[actor.counter][index][0], 116 - spawnerSpots[actor.counter][index][1], 30);
                actor.anim = 0;
                // lastAnim -1 restarts the hazard's script from its beginning on the next step.
                actor.lastAnim = -1;
            }
        } else {
            runScript(actor);

            if ((actor.frameFlags & 1) != 0) {
                actor.anim = -1;
                actor.aux = 0;
                // The next wait is 5 to 12 frames. aux must be zeroed here because the check
                // compares for equality.
                actor.limit = (nextRandom() & 7) + 5;
            } else {
                registerForDraw(2, actor);
                queueAttacker(actor);
            }
        }

        return 0;
    }

    private static int updateCombat(Actor actor) {
        // Bit 1 is cleared first, so only this frame's dizzy reports set it again.
        actor.modeFlags &= ~1;

        // comboHits survives only while comboTimer is positive; one call with the timer at 0
        // resets it.
        if (comboTimer > 0) {
            comboTimer--;
        } else {
            comboHits = 0;
        }

        // idleTicks grows only on frames where list 2 is empty, the player is in action 0
        // and screenActor is in state 68. Any other frame resets it.
        if (!spriteManager.hasAny(2) && (actor.modeFlags & 8) == 0 && player != null && player.anim == 0 && screenActor.state == 68) {
            actor.idleTicks++;
        } else {
            actor.idleTicks = 0;
        }

        // Bit 8 is set only when the effect actually spawns. A failed spawn is retried on the next
        // frame, and a successful one is not repeated until bit 8 is cleared, which updateIdlePrompt
        // does on combatController.
        if (actor.idleTicks >= 12 && (actor.modeFlags & 8) == 0) {
            Actor effect = spriteManager.spawn(39, 5);

            if (effect != null) {
                effect.anim = 1;
                effect.lastAnim = -1;
                effect.team = 3;
                effect.type = 7;
                actor.modeFlags |= 8;
            }
        }

        // Bit 2 runs a respawn sequence, which updatePlayerDying starts by setting this bit on combatController
        // and zeroing its counter. At count 9, lives is consumed, or the stage-end bit 4 is
        // raised when it is already 0. At count 10, the player is reset.
        if ((actor.modeFlags & 2) != 0) {
            actor.modeCounter++;

            // Count 9 takes a life, or with none left raises gameFlags bit 4 so updatePlay ends
            // play.
            if (actor.modeCounter == 9) {
                if (lives == 0) {
                    gameFlags |= 4;
                } else {
                    lives--;
                }
            } else if (actor.modeCounter == 10) {
                player.state = 1;
                player.anim = 0;
                // The player reappears 50 units right of the camera's left edge in world units.
                // Its depth depends on the stage.
                setX(player, viewX * 10 / 8 + 50);
                int respawnZ = 20;

                if (stage == 1) {
                    respawnZ = 40;
                } else if (stage == 2) {
                    respawnZ = 25;
                }

                setZ(player, respawnZ);
                snapToFloor(player);
                player.lastAnim = -1;
                player.frameFlags = 0;
                // The respawned player starts protected by bit 128 with blinkTimer 20, and
                // modeFlags bit 4 starts the blink below.
                player.flagBits = 128;
                player.timer = 0;
                player.facing = 0;
                player.team = 0;
                player.knockCount = 0;
                player.health = maxHealth[character];
                player.lastDamage = 0;
                player.child = null;
                player.type = 0;
                player.blinkTimer = 20;
                actor.modeCounter = 0;
                actor.modeFlags &= ~2;
                actor.modeFlags |= 4;
                gameFlags &= ~2;
                // Respawning restores the full timer, shown as 90.
                countdown = 1440;
            }
        }

        // For 20 frames, flagBits bit 2 is set on odd counts. At the end, bits 128 and 2048 (2176)
        // are cleared, which includes the 128 set at respawn.
        if ((actor.modeFlags & 4) != 0) {
            if ((actor.modeCounter & 1) != 0) {
                player.flagBits |= 2;
            }

            actor.modeCounter++;

            if (actor.modeCounter == 20) {
                actor.modeFlags &= ~4;
                player.flagBits &= ~2176;
                actor.modeCounter = 0;
            }
        }

        return 0;
    }

    /**
     * Stage loading screen: draws progress from host.counter out of 9 while updateStageTransition
     * advances the counter each run-loop frame; counter 7 loads the map, 8 the sprites, and 9
     * moves on to setupStage.
     */
    private static int beginStage(Actor host, int level) {
        stage = level;
        leftLabel = 1;
        rightLabel = 1;
        drawLabels();
        drawProgress(host.counter, 9);
        activeHost = host;

        // stageLoadState is raised from 0 to 1. startNewGame resets it to 0.
        if (stageLoadState == 0) {
            stageLoadState = 1;
        }

        return 0;
    }

    /**
     * Starts the title: clears the screen and moves to showIntroText.
     */
    private static int beginTitle(Actor actor) {
        clearScreen();
        actor.counter = 0;
        actor.aux = 0;
        actor.state = 63;
        return 0;
    }

    private static int loadSettings(Actor actor) {
        // stored records carry the marker 103 in their first slot; otherwise defaults are written
        if (!loadSave() || saveSlots[0] != 103) {
            soundOn = 1;
            saveSlots[0] = 103;
            saveSlots[1] = 1;
            saveSlots[2] = 1;
            saveSlots[3] = 1;
            saveSlots[4] = 1;
            saveSlots[5] = 0;
            saveSlots[6] = 0;
            saveSlots[7] = 2;
            saveSlots[8] = 2;
            saveSlots[9] = 10000;
            saveSlots[10] = 7000;
            saveSlots[11] = 5000;
            saveSlots[12] = 3000;
            saveSlots[13] = 1000;
            saveSlots[14] = 0;
            saveGame();
        }

        // soundOn is always taken from slot 2, overriding the value of 1 set above.
        soundOn = saveSlots[2];
        // Moves on to beginLoading (state 74) with counter 0.
        actor.counter = 0;
        actor.aux = 0;
        actor.limit = 2;
        actor.state = 74;
        return 0;
    }

    /**
     * Shows the wrapped text for five frames, then clears input and enters the main menu.
     */
    private static int showIntroText(Actor actor) {
        clearScreen();
        graphics.setColor(16777215);
        drawWrappedText(25);

        if (actor.counter == 5) {
            actor.counter = 0;
            actor.aux = 0;
            actor.limit = 0;
            keysPressed = 0;
            keysReleased = 0;
            actor.state = 75;
        }

        actor.counter++;
        return 0;
    }

    /**
     * Resets the selection and draws the main menu in the same frame.
     */
    private static int enterMenu(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 76;
        mainMenu(actor);
        return 0;
    }

    /**
     * One play frame. Input is read first, actors update, scheduled spawns and the view clamp
     * follow, deferred changes apply, the frame is drawn, and hits are resolved last, so reactions
     * show on the next frame.
     */
    private static int updatePlay(Actor actor) {
        resetLists();
        pushHistory(keysPressed);
        computeInputCode();

        // Key bit 262144 (code -6) pauses; the rest of this frame still runs before the pause
        // screen takes over.
        if ((keysPressed & 262144) != 0) {
            actor.counter = 0;
            actor.dirty = true;
            stopVibration();
            actor.state = 70;
        }

        tickCountdown();
        spriteManager.updateAll();
        spawnScheduledObjects();
        clampToView(player);
        applyPending();
        drawFrame();

        if (player.lastDamage > 0) {
            player.lastDamage--;
        }

        actor.dirty = false;

        // Flag bit 4 ends play: continues 0 clears sprites and goes to state 80, and other values go to
        // state 69. The HUD is drawn only while play continues.
        if ((gameFlags & 4) != 0) {
            if (continues == 0) {
                spriteManager.clearAll();
                actor.counter = 0;
                actor.aux = 0;
                actor.state = 80;
            } else {
                actor.counter = 79;
                actor.aux = 0;
                actor.state = 69;
            }
        } else {
            checkCollisions();
        }

        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int setupStage(Actor actor) {
        resetLists();
        spriteManager.clearAll();
        drawnViewX = 0;
        viewX = 0;
        segmentIndex = 0;
        spawnCursor = 0;
        waveKillsLeft = 0;
        waveFlags = 0;
        // The player is spawned first, then combatController and focusActor. Each spawn is dereferenced at
        // once.
        player = spriteManager.spawn(1, 0);
        player.anim = 0;
        player.posX = 20;
        player.posY = 116;
        player.posZ = 10;

        // When slot 5 is at least 3, the stage starts from the camera, spawnCursor and player position
        // in checkpoints[stage] instead of the defaults.
        if (saveSlots[5] >= 3) {
            viewX = checkpoints[stage][0] * 8 / 10;
            segmentIndex = checkpoints[stage][1];
            spawnCursor = checkpoints[stage][2];
            player.posX = checkpoints[stage][3];
            player.posZ = checkpoints[stage][4];
        }

        player.fixedX = player.posX << 16;
        player.fixedY = 7602176;
        player.fixedZ = player.posZ << 16;
        player.lastAnim = -1;
        player.team = 0;
        player.health = maxHealth[character];
        player.type = 0;
        combatController = spriteManager.spawn(36, 1);
        combatController.modeFlags = 0;
        focusActor = spriteManager.spawn(37, 3);
        focusActor.modeFlags = 0;
        comboHits = 0;
        comboTimer = 0;
        countdown = 1440;
        gameFlags = 0;
        clearHistory();
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 64;
        resetTileFlags();
        return 0;
    }

    private static int showStageTitle(Actor actor) {
        spriteManager.updateAll();
        drawFrame();
        int top = 34;
        graphics.setColor(0);
        // The banner is 14 pixels tall, starting 3 above the text, which is
        // centred on the 128-wide screen.
        graphics.fillRect(0, top - 3, 128, 14);
        graphics.setColor(16750848);
        graphics.drawString(texts[203 + stage], 64, top, Graphics.TOP | Graphics.HCENTER);
        actor.counter++;

        if (actor.counter == 5) {
            actor.counter = 0;
            actor.aux = 0;
            actor.dirty = true;
            actor.state = 68;
            resetTileFlags();
        }

        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int startNewGame(Actor actor) {
        gameFlags = 0;
        prevScore = 0;
        score = 0;
        shownScore = -1;
        // The baseDamageTiers value picked by slot 1 (0, 3 or 4) becomes damageTier, which is also
        // the damage column used in updateGrabHit.
        damageTier = baseDamageTiers[saveSlots[1]];
        actor.counter = 0;
        actor.aux = 0;
        stageLoadState = 0;

        // stage selects the stage's starting state: 78 for 1, 79 for 2, and 77 otherwise.
        switch (stage) {
            case 1:
                actor.state = 78;
                break;
            case 2:
                actor.state = 79;
                break;
            default:
                actor.state = 77;
                break;
        }

        return 0;
    }

    // Draws a vertical menu from texts[textBase..] and switches to the chosen entry's screen.
    private static int runMenu(Actor actor, int[] targets, int textBase, int backScreen, int backCounter) {
        int length = targets.length;
        actor.aux = -1;
        if ((keysPressed & 0x2000) != 0) {
            actor.aux = actor.counter;
            actor.counter = --actor.counter < 0 ? length - 1 : actor.counter;
        }
        if ((keysPressed & 0x4000) != 0) {
            actor.aux = actor.counter;
            actor.counter = ++actor.counter >= length ? 0 : actor.counter;
        }
        drawMenuBackground();
        for (int i = 0; i < length; i++) {
            graphics.setColor(i == actor.counter ? 16776960 : 16777215);
            // Each entry is centred on x 64, with rows 12 pixels apart
            // from y 33.
            graphics.drawString(texts[textBase + i], 64, 33 + i * 12, Graphics.TOP | Graphics.HCENTER);
        }
        drawMenuCursor(actor.counter * 12, font.stringWidth(texts[textBase + actor.counter]));
        if (actor.state == 76) {
            drawIcon(6, 0, 0, 112, 120);
        }
        if (((keysPressed & 0x20000) != 0 || (keysPressed & 0x40000) != 0) && actor.counter < length) {
            actor.state = targets[actor.counter];
            actor.counter = 0;
        }
        if (backScreen > 0 && (keysPressed & 0x80000) != 0) {
            actor.dirty = true;
            actor.counter = Math.max(0, backCounter);
            actor.state = backScreen;
        }
        // Every screen clears keysPressed and keysReleased at the end of its frame, so one press is
        // acted on only once.
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int mainMenu(Actor actor) {
        leftLabel = 3;
        rightLabel = 1;
        return runMenu(actor, mainMenuTargets, 10, -1, -1);
    }

    private static int startMenu(Actor actor) {
        actor.aux = -1;
        if ((keysPressed & 0x2000) != 0) {
            actor.aux = actor.counter;
            actor.counter = --actor.counter < 0 ? 1 : actor.counter;
        }
        if ((keysPressed & 0x4000) != 0) {
            actor.aux = actor.counter;
            actor.counter = ++actor.counter >= 2 ? 0 : actor.counter;
        }
        leftLabel = 3;
        rightLabel = 4;
        drawMenuBackground();
        for (int i = 0; i < 2; i++) {
            int color = 16777215;
            if (i == actor.counter) {
                color = 16776960;
            }
            graphics.setColor(color);
            graphics.drawString(texts[17 + i], 64, 33 + i * 12, Graphics.TOP | Graphics.HCENTER);
        }
        drawMenuCursor(actor.counter * 12, font.stringWidth(texts[17 + actor.counter]));
        // Confirm takes priority over back. Entry 0 goes to 102. Entry 1 calls unpackState and
        // then goes to 66.
        if ((keysPressed & 0x20000) == 0 && (keysPressed & 0x40000) == 0) {
            if ((keysPressed & 0x80000) != 0) {
                actor.state = 75;
            }
        } else {
            switch (actor.counter) {
                case 0:
                    actor.state = 102;
                    break;
                case 1:
                    actor.dirty = true;
                    unpackState();
                    actor.state = 66;
                    break;
                default:
                    break;
            }
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int newGameWarning(Actor actor) {
        leftLabel = 3;
        rightLabel = 4;
        drawMenuBackground();
        graphics.setColor(16777215);
        for (int i = 0; i < 3; i++) {
            graphics.drawString(texts[21 + i], 64, 33 + i * 12, Graphics.TOP | Graphics.HCENTER);
        }
        if ((keysPressed & 0x20000) == 0 && (keysPressed & 0x40000) == 0) {
            if ((keysPressed & 0x80000) != 0) {
                actor.counter = 0;
                actor.aux = 0;
                actor.dirty = true;
                actor.state = 83;
            }
        } else {
            actor.state = 97;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int initGameOver(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.state = 81;
        leftLabel = 1;
        rightLabel = 1;
        drawLabels();
        return 0;
    }

    private static int gameOverScreen(Actor actor) {
        clearScreen();
        if (actor.counter < 0 || actor.counter > 3) {
            graphics.setColor(16711680);
            graphics.drawString("GAME OVER", 64, 64, Graphics.TOP | Graphics.HCENTER);
            if (actor.counter < 20) {
                graphics.setColor(0);
                graphics.fillRect(0, 64, 160 - (actor.counter << 3), 12);
                graphics.fillRect(actor.counter << 3, 52, 160, 12);
            }
        }
        leftLabel = 1;
        rightLabel = 1;
        drawLabels();
        actor.counter++;
        if (actor.counter == 50 || actor.counter > 5 && (keysPressed & 0x20000) != 0) {
            // insertHighScore gives the row of a new high score, or a negative value. counter 1 with aux
            // = row tells scoresScreen to highlight that row and to wait for confirm. Records are
            // saved on both paths.
            actor.aux = insertHighScore(score);
            if (actor.aux >= 0) {
                actor.counter = 1;
            } else {
                actor.counter = 0;
                actor.aux = 0;
            }
            actor.limit = 0;
            if (actor.counter != 0) {
                actor.dirty = true;
                actor.state = 96;
            } else {
                actor.counter = 0;
                actor.limit = 0;
                actor.state = 71;
            }
            saveGame();
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int initStartMenu(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 83;
        return 0;
    }

    private static int initSettingsMenu(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 86;
        leftLabel = 1;
        rightLabel = 4;
        drawMenuBackground();
        return 0;
    }

    private static int initHelpMenu(Actor actor) {
        actor.counter = 0;
        actor.dirty = true;
        actor.state = 90;
        helpMenu(actor);
        return 0;
    }

    private static int helpMenu(Actor actor) {
        leftLabel = 3;
        rightLabel = 4;
        return runMenu(actor, helpMenuTargets, 27, 76, 2);
    }

    private static int aboutScreen(Actor actor) {
        if ((keysPressed & 0xa000) != 0) {
            actor.counter ^= 1;
            actor.dirty = true;
        }
        if ((keysPressed & 0x14000) != 0) {
            actor.counter ^= 1;
            actor.dirty = true;
        }
        int textBase = actor.counter == 0 ? 104 : 111;
        actor.dirty = true;
        if (actor.dirty) {
            actor.dirty = false;
            leftLabel = 1;
            rightLabel = 4;
            drawMenuBackground();
            graphics.setColor(16777215);
            if (textBase != 104) {
                drawWrappedText(33);
            } else {
                for (int line = 0; line < 6; line++) {
                    if (textBase == 104) {
                        if (line == 1) {
                            graphics.drawString("v " + midlet.getAppProperty("MIDlet-Version"), 64, 33 + line * 12, Graphics.TOP | Graphics.HCENTER);
                            continue;
                        }
                        if (line == 2) {
                            continue;
                        }
                    }
                    graphics.drawString(texts[textBase + line], 64, 33 + line * 12, Graphics.TOP | Graphics.HCENTER);
                }
            }
            drawRatio(actor.counter + 1, 2);
        }
        if ((keysPressed & 0x80000) != 0) {
            actor.counter = 3;
            actor.dirty = true;
            actor.state = 76;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    // Word-wraps texts[111..116] to 128 pixels, one 12-pixel row per line, starting at top.
    private static void drawWrappedText(int top) {
        String line = "";
        int row = 0;
        for (int para = 0; para < 6; para++) {
            String text = texts[111 + para];
            int length = text.length();
            int pos = 0;
            while (pos < length) {
                int space = text.indexOf(' ', pos);
                String candidate = line + (line.equals("") ? "" : " ")
                        + (space > 0 ? text.substring(pos, space) : text.substring(pos));
                int tooWide = font.stringWidth(candidate) > 128 ? 1 : 0;
                int lastWord = space < 0 && para + 1 == 6 && tooWide == 0 ? 1 : 0;
                if (tooWide == 0 && lastWord == 0) {
                    line = candidate;
                    pos = space >= 0 ? space + 1 : length;
                    continue;
                }
                graphics.drawString(lastWord != 0 ? candidate : line, 64, top + row * 12, Graphics.TOP | Graphics.HCENTER);
                line = "";
                row++;
                if (lastWord != 0) {
                    break;
                }
            }
        }
    }

    private static int initScores(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 96;
        return 0;
    }

    private static int scoresScreen(Actor actor) {
        if (actor.dirty) {
            actor.dirty = false;
            clearScreen();
            leftLabel = 3;
            rightLabel = 1;
            if (actor.counter == 0) {
                leftLabel = 1;
                rightLabel = 4;
            }
            drawMenuBackground();
        }
        // saveSlots[9..13] hold the five scores shown beside texts[187..191]. The names
        // start 5 character widths left of centre, and the numbers end one character width left of
        // it.
        int left = 64 - 5 * digitWidth;
        for (int i = 0; i < 5; i++) {
            if (actor.counter != 0 && actor.aux == i) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16776960);
            }
            int y = 33 + i * 12;
            graphics.drawString(texts[187 + i], left, y, Graphics.TOP | Graphics.LEFT);
            drawNumber(64 - digitWidth, y, saveSlots[9 + i]);
        }
        if ((keysPressed & 0x80000) != 0 && actor.counter == 0) {
            actor.counter = 4;
            actor.dirty = true;
            actor.state = 76;
        }
        if (((keysPressed & 0x40000) != 0 || (keysPressed & 0x20000) != 0) && actor.counter == 1) {
            actor.counter = 0;
            actor.aux = 0;
            actor.limit = 0;
            actor.state = 71;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int initTutorial(Actor actor) {
        damageTier = 0;
        stage = 0;
        prevScore = 0;
        score = 0;
        gameFlags = 0;
        shownScore = -1;
        resetLists();
        spriteManager.clearAll();
        drawnViewX = 0;
        viewX = 0;
        mapWidth = 16;
        waveFlags = 0;
        waveKillsLeft = 0;
        spawnCursor = 0;
        segmentIndex = 0;
        player = spriteManager.spawn(1, 0);
        player.anim = 0;
        player.posX = 20;
        player.posY = 116;
        player.posZ = 10;
        player.fixedX = player.posX << 16;
        player.fixedY = player.posY << 16;
        player.fixedZ = player.posZ << 16;
        player.lastAnim = -1;
        player.team = 0;
        player.health = 30000;
        player.type = 0;
        // combatController and focusActor are spawned with flag 0. The four items share kind 8 and team 2
        // and differ only by variant and by posX and posZ.
        combatController = spriteManager.spawn(36, 1);
        combatController.modeFlags = 0;
        focusActor = spriteManager.spawn(37, 3);
        focusActor.modeFlags = 0;
        Actor second = spriteManager.spawn(1, 2);
        second.anim = 0;
        second.posX = 140;
        second.posY = 116;
        second.posZ = 10;
        second.fixedX = second.posX << 16;
        second.fixedY = second.posY << 16;
        second.fixedZ = second.posZ << 16;
        second.lastAnim = -1;
        second.aiFlags = 32;
        second.facing = 1;
        second.team = 1;
        second.health = 30000;
        second.child = null;
        second.type = 1;
        Actor item1 = spriteManager.spawn(41, 4);
        item1.anim = -1;
        item1.posX = 50;
        item1.posY = 116;
        item1.posZ = 20;
        item1.fixedX = item1.posX << 16;
        item1.fixedY = item1.posY << 16;
        item1.fixedZ = item1.posZ << 16;
        item1.lastAnim = -1;
        item1.team = 2;
        item1.type = 8;
        item1.itemType = 2;
        Actor item2 = spriteManager.spawn(41, 4);
        item2.anim = -1;
        item2.posX = 80;
        item2.posY = 116;
        item2.posZ = 5;
        item2.fixedX = item2.posX << 16;
        item2.fixedY = item2.posY << 16;
        item2.fixedZ = item2.posZ << 16;
        item2.lastAnim = -1;
        item2.team = 2;
        item2.type = 8;
        item2.itemType = 0;
        Actor item3 = spriteManager.spawn(41, 4);
        item3.anim = -1;
        item3.posX = 100;
        item3.posY = 116;
        item3.posZ = 25;
        item3.fixedX = item3.posX << 16;
        item3.fixedY = item3.posY << 16;
        item3.fixedZ = item3.posZ << 16;
        item3.lastAnim = -1;
        item3.counter = 5;
        item3.team = 2;
        item3.type = 8;
        item3.itemType = 3;
        Actor item4 = spriteManager.spawn(41, 4);
        item4.anim = -1;
        item4.posX = 120;
        item4.posY = 116;
        item4.posZ = 5;
        item4.fixedX = item4.posX << 16;
        item4.fixedY = item4.posY << 16;
        item4.fixedZ = item4.posZ << 16;
        item4.lastAnim = -1;
        item4.team = 2;
        item4.type = 8;
        item4.itemType = 1;
        gameFlags = 0;
        actor.counter = 0;
        actor.aux = 0;
        actor.limit = 0;
        tutorialLoadState = 0;
        actor.state = 93;
        return 0;
    }

    private static int tutorialScreen(Actor actor) {
        resetLists();
        pushHistory(keysPressed);
        computeInputCode();
        spriteManager.updateAll();
        updateCamera();
        clampToView(player);
        applyPending();
        clearScreen();
        graphics.setColor(16777215);
        int textOffset = actor.aux * 5;
        if (actor.aux > 5) {
            textOffset--;
        }
        for (int i = 0; i < 4; i++) {
            graphics.drawString(texts[39 + textOffset + i], 2, 12 * i + 2, Graphics.TOP | Graphics.LEFT);
        }
        drawActors();
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawLine(0, 116, 127, 116);
        leftLabel = 7;
        rightLabel = 4;
        drawLabels();
        checkCollisions();
        player.health = 30000;
        if ((keysPressed & 0x80000) != 0) {
            spriteManager.clearAll();
            actor.limit = 2;
            actor.counter = 2;
            actor.state = 90;
        } else if (((keysPressed & 0x20000) != 0 || (keysPressed & 0x40000) != 0) && ++actor.aux > 6) {
            actor.aux = 0;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int beginTutorial(Actor actor) {
        leftLabel = 1;
        rightLabel = 1;
        drawLabels();
        drawProgress(actor.counter, 9);
        activeHost = actor;
        // tutorialLoadState stays 0 only until the first game frame. initTutorial resets it to 0.
        if (tutorialLoadState == 0) {
            tutorialLoadState = 1;
        }
        return 0;
    }

    private static int initCharacterSelect(Actor actor) {
        actor.counter = 0;
        actor.dirty = true;
        actor.state = 98;
        characterSelect(actor);
        return 0;
    }

    private static int characterSelect(Actor actor) {
        // Either key toggles between the two characters. The chosen index, 0 or 1, becomes
        // character.
        if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x10000) != 0) {
            actor.counter ^= 1;
        }
        if (actor.dirty) {
            actor.dirty = false;
            leftLabel = 3;
            rightLabel = 4;
            drawMenuBackground();
            graphics.setColor(16777215);
            graphics.drawString(texts[91], 64, 33, Graphics.TOP | Graphics.HCENTER);
        }
        drawIcon(4, 0, 0, 36, 68);
        drawIcon(4, 0, 1, 92, 68);
        graphics.setColor(actor.counter == 0 ? 16777215 : 8355711);
        graphics.drawString("BILLY", 36, 92, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(actor.counter == 0 ? 8355711 : 16777215);
        graphics.drawString("JIMMY", 92, 92, Graphics.TOP | Graphics.HCENTER);
        if ((keysPressed & 0x20000) == 0 && (keysPressed & 0x40000) == 0) {
            if ((keysPressed & 0x80000) != 0) {
                // The back target depends on the flag that endingScreen clears: 75 while it is 0,
                // otherwise 82.
                if (saveSlots[5] == 0) {
                    actor.state = 75;
                } else {
                    actor.state = 82;
                }
            }
        } else {
            // lives, continues, stage and character are assigned before packState, so they are
            // already set when it runs.
            lives = 2;
            continues = 2;
            stage = 0;
            character = (byte) actor.counter;
            packState();
            actor.state = 66;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int creditsScreen(Actor actor) {
        if (actor.dirty) {
            leftLabel = 1;
            rightLabel = 4;
            drawMenuBackground();
            graphics.setColor(16777215);
            for (int i = 0; i < 6; i++) {
                graphics.drawString(texts[31 + i], 64, 33 + i * 12, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if ((keysPressed & 0x80000) != 0) {
            actor.counter = 1;
            actor.dirty = true;
            actor.state = 90;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int helpScreen(Actor actor) {
        if ((keysPressed & 0xa000) != 0) {
            if (--actor.counter < 0) {
                actor.counter = 4;
            }
            actor.dirty = true;
        }
        if ((keysPressed & 0x14000) != 0) {
            if (++actor.counter >= 5) {
                actor.counter = 0;
            }
            actor.dirty = true;
        }
        if (actor.dirty) {
            leftLabel = 1;
            rightLabel = 4;
            drawMenuBackground();
            graphics.setColor(16776960);
            int titleIndex = actor.counter < 7 ? 0 : 1;
            graphics.drawString(texts[137 + titleIndex], 64, 33, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            for (int i = 0; i < 5; i++) {
                graphics.drawString(texts[143 + 6 * actor.counter + i], 64, 33 + (i + 1) * 12, Graphics.TOP | Graphics.HCENTER);
            }
            drawRatio(actor.counter + 1, 5);
        }
        if ((keysPressed & 0x80000) != 0) {
            actor.counter = 0;
            actor.dirty = true;
            actor.state = 90;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int initHelp(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 100;
        return 0;
    }

    private static int initEnding(Actor actor) {
        damageTier = 0;
        stage = 0;
        prevScore = 0;
        gameFlags = 0;
        shownScore = -1;
        resetLists();
        spriteManager.clearAll();
        waveFlags = 0;
        waveKillsLeft = 0;
        spawnCursor = 0;
        segmentIndex = 0;
        drawnViewX = 0;
        viewX = 0;
        player = spriteManager.spawn(49, 0);
        Actor hero = player;
        hero.anim = 51;
        hero.posX = 65;
        hero.posY = 85;
        hero.fixedX = hero.posX << 16;
        hero.fixedY = hero.posY << 16;
        hero.lastAnim = -1;
        hero.team = 0;
        hero.health = 30000;
        hero.type = 0;
        Actor second = spriteManager.spawn(49, 0);
        second.anim = 51;
        second.posX = 95;
        second.posY = 85;
        second.fixedX = second.posX << 16;
        second.fixedY = second.posY << 16;
        second.lastAnim = -1;
        second.aiFlags = 32;
        second.facing = 1;
        second.team = 1;
        second.health = 30000;
        second.type = 0;
        actor.counter = 0;
        actor.aux = 0;
        actor.limit = 0;
        actor.dirty = true;
        actor.state = 103;
        return 0;
    }

    private static int endingScreen(Actor actor) {
        resetLists();
        if (actor.dirty) {
            actor.dirty = false;
            clearScreen();
        }
        if (actor.aux < 3) {
            // fade in, hold, fade out for each page of the ending text
            if (actor.counter < 3) {
                graphics.setColor(4144959 + actor.counter * 4210752);
            } else if (actor.counter < 21) {
                graphics.setColor(16777215);
            } else if (actor.counter < 24) {
                graphics.setColor(16777215 - (actor.counter - 20) * 4210752);
                if (actor.counter == 23) {
                    actor.dirty = true;
                }
            }
            if (actor.counter++ < 24) {
                for (int i = 0; i < 5; i++) {
                    graphics.drawString(texts[119 + actor.aux * 5 + i], 64, 33 + i * 12, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (actor.counter > 28) {
                actor.counter = 0;
                actor.aux++;
            }
        } else {
            actor.dirty = false;
            spriteManager.updateAll();
            clearScreen();
            if (actor.counter >= 15) {
                graphics.setColor(16777215);
                graphics.drawString(texts[178], 64, 20, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[179], 64, 40, Graphics.TOP | Graphics.HCENTER);
            }
            drawActors();
            // After 50 frames of the closing scene, a synthetic confirm press is injected, so the
            // ending finishes without input.
            if (actor.counter > 50) {
                keysPressed |= 0x20000;
            }
            actor.counter++;
        }
        leftLabel = 1;
        rightLabel = 1;
        drawLabels();
        if ((keysPressed & 0x20000) != 0) {
            if (actor.aux < 3) {
                actor.dirty = true;
                actor.aux++;
                actor.counter = 3;
            } else if (actor.aux >= 3 && actor.counter > 15) {
                spriteManager.clearAll();
                actor.counter = 0;
                actor.aux = 0;
                actor.limit = 0;
                // Clearing saveSlots[5] and saving it changes the branch taken by
                // selectStart and by the back key in characterSelect on later runs.
                saveSlots[5] = 0;
                saveGame();
                actor.state = 80;
            }
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int blankScreen(Actor actor) {
        if (actor.dirty) {
            actor.dirty = false;
            leftLabel = 1;
            rightLabel = 4;
            drawMenuBackground();
        }
        if ((keysPressed & 0x80000) != 0) {
            actor.counter = 3;
            actor.dirty = true;
            actor.state = 90;
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int initBlank(Actor actor) {
        actor.counter = 0;
        actor.aux = 0;
        actor.dirty = true;
        actor.state = 105;
        blankScreen(actor);
        return 0;
    }

    private static int selectStart(Actor actor) {
        // Screens without their own init choose their entry screen from the persisted
        // saveSlots[5] flag.
        if (saveSlots[5] == 0) {
            return initCharacterSelect(actor);
        }
        return initStartMenu(actor);
    }

	private static void loadSpriteSheets(int setIndex) {
		for (int i = 0; i < 7; i++) {
			if (stageSheets[setIndex][i] == 1) {
				int count;
				try {
					openResource(spriteRawPaths[i]);
					resourceStream.readUnsignedShort();
					count = resourceStream.readUnsignedShort();
					short[] palette = loadPalette(setIndex, i);

					// Each sheet fills frameSize times frameCount shorts from its aligned start in
					// pixelOffsets. The frame size read just above is skipped because sheetWidths
					// already holds it. Each byte of pixel data is mapped through the palette.
					for (int k = 0; k < sheetWidths[setIndex][i] * count; ++k) {
						spritePixels[pixelOffsets[setIndex][i] + k] = palette[resourceStream.readUnsignedByte()];
					}

					closeResource();
					openResource(spriteBinPaths[i]);
					count = resourceStream.readUnsignedShort();
					resourceStream.readUnsignedShort();

					for (int k = 0; k < count; ++k) {
						frameData[frameDataOffsets[setIndex][i] + k] = resourceStream.readByte();
					}

					closeResource();
				} catch (IOException e) {
				}
			}
		}

	}

	private static void resetTileFlags() {
		clearTileFlags();
	}

	private static void clearTileFlags() {
		// A 17-by-13 grid fills exactly the 221 bytes of tileDrawn.
		for (int col = 0; col < 17; ++col) {
			for (int row = 0; row < 13; ++row) {
				tileDrawn[col + row * 17] = 0;
			}
		}

	}

	// Keeps the actor inside the visible horizontal range of the screen
	private static void clampToView(Actor actor) {
		// World x is scaled by 8/10 to get screen x. For example, posX 100 with viewX 80 gives
		// screen x 0, which is pulled back to posX 110 so that screen x becomes 8. Screen x is
		// held within 8..119.
		int screenX = actor.posX * 8 / 10 - viewX;
		if (screenX < 8) {
			setX(actor, actor.posX + (8 - screenX) * 10 / 8);
			registerForDraw(1, actor);
		} else if (screenX > 119) {
			setX(actor, actor.posX - (screenX - 119) * 10 / 8);
			registerForDraw(1, actor);
		}

	}

	private static int beginLoading(Actor actor) {
		leftLabel = 1;
		rightLabel = 1;
		drawLabels();
		drawProgress(actor.counter, 9);
		activeHost = actor;
		if (loadState == 0) {
			loadState = 1;
		}

		return 0;
	}

	// Spawns every scheduled entry whose position has scrolled into view
	private static void spawnScheduledObjects() {
		// The right edge of the 128-pixel view is converted back to world units; viewX 0 gives
		// 160. The table must be sorted by ascending x and end in a row with a negative x. The
		// cursor only moves forward, so each row spawns once.
		int spawnX = (viewX + 128) * 10 / 8;

		while (true) {
			int entryX = spawnSchedule[spawnCursor][0];
			if (entryX < 0) {
				break;
			}

			if (spawnX < entryX) {
				break;
			}

			spawnEntry(spawnSchedule[spawnCursor][1], spawnSchedule[spawnCursor][2], spawnSchedule[spawnCursor][3], spawnSchedule[spawnCursor][4],
					   spawnSchedule[spawnCursor][5]);
			++spawnCursor;
		}

	}

	private static void spawnTableEntry(Actor actor) {
		int tableIndex = actor.limit & 65535;
		spawnEntry(chainSpawns[tableIndex][0], chainSpawns[tableIndex][1], chainSpawns[tableIndex][2], chainSpawns[tableIndex][3], chainSpawns[tableIndex][4]);
	}

	// Entries >= 0 index the spawn table; negative entries are special codes
	private static void spawnEntry(int entry, int x, int z, int spawnFlags, int param) {
		// Rows of spawnTypes hold actor type, health and item type. A type of 8 spawns
		// only a static sprite object. Entry -1 sets waveKillsLeft, waveFlags and waveTimeBonus, -3
		// and -4 drop items, and -5 and -6 spawn a random hazard. Any other negative entry does
		// nothing.
		if (entry >= 0) {
			short entryType = spawnTypes[entry][0];
			short entryHealth = spawnTypes[entry][1];
			short entryItem = spawnTypes[entry][2];
			Actor actor;
			if (entryType == 8) {
				actor = spriteManager.spawn(41, 4);
				setX(actor, x);
				setZ(actor, z);
				snapToFloor(actor);
				actor.anim = -1;
				actor.lastAnim = -1;
				actor.itemType = entryItem;
				actor.team = 2;
				actor.type = 8;
			} else {
				actor = spriteManager.spawn(1, 2);
				actor.anim = 0;
				if (entryItem == 2) {
					actor.anim = 31;
				}

				setX(actor, x);
				setZ(actor, z);
				if ((spawnFlags & 16) != 0) {
					setY(actor, -84);
				} else {
					snapToFloor(actor);
				}

				actor.lastAnim = -1;
				Actor extra;
				if ((spawnFlags & 2) != 0) {
					actor.aiFlags = 8;
					actor.limit = param;
				} else if ((spawnFlags & 4) != 0) {
					actor.aiFlags = 16;
					extra = spriteManager.spawn(40, 5);
					if (extra != null) {
						extra.anim = 2;
						extra.lastAnim = -1;
						extra.team = 3;
						extra.type = 7;
						extra.target = actor;
					}
				} else {
					actor.aiFlags = 0;
				}

				actor.facing = 0;
				actor.team = 1;
				actor.knockCount = 0;
				actor.lastAttacker = null;
				actor.health = entryHealth;
				actor.lastDamage = 0;
				actor.type = entryType;
				if (entryItem >= 0) {
					extra = spriteManager.spawn(41, 4);
					extra.anim = -1;
					extra.lastAnim = -1;
					extra.flagBits = 256;
					extra.itemType = entryItem;
					extra.team = 2;
					extra.type = 8;
					actor.child = extra;
					actor.itemType = entryItem;
				}
			}
		} else if (entry == -1) {
			waveKillsLeft = x;
			waveFlags = spawnFlags;
			waveTimeBonus = param;
		} else if (entry != -3 && entry != -4) {
			if (entry == -5 || entry == -6) {
				Actor hazard = spriteManager.spawn(48, 2);
				hazard.anim = -1;
				// The first wait is 1..8 frames.
				hazard.limit = (nextRandom() & 7) + 1;
				if (entry == -6) {
					hazard.counter = 1;
				}

				setX(hazard, x);
				setZ(hazard, z);
				setY(hazard, 116);
				hazard.lastAnim = -1;
				hazard.team = 3;
				hazard.type = 6;
			}
		} else {
			Actor item;
			if (entry == -3) {
				item = spriteManager.spawn(46, 2);
				item.anim = 1;
				item.facing = 0;
			} else {
				item = spriteManager.spawn(47, 2);
				item.anim = 3;
				item.facing = 1;
			}

			setX(item, x);
			setZ(item, z);
			setY(item, 116);
			item.lastAnim = -1;
			item.team = 3;
			item.type = 6;
		}

	}

	private static int updateSettingsMenu(Actor actor) {
		if ((keysPressed & 8192) != 0) {
			actor.aux = actor.counter;
			--actor.counter;
			if (actor.counter < 0) {
				actor.counter = 2;
			}
		}

		if ((keysPressed & 16384) != 0) {
			actor.aux = actor.counter;
			++actor.counter;
			if (actor.counter >= 3) {
				actor.counter = 0;
			}
		}

		leftLabel = 1;
		rightLabel = 4;
		drawMenuBackground();
		if (actor.dirty) {
			int lineY = 0;
			String label = " ";

			for (int line = 0; line < 3; ++line) {
				int color = 16777215;
				if (line == actor.counter) {
					color = 16776960;
				}

				graphics.setColor(color);
				int width;
				if (line == 0) {
					graphics.drawString(texts[20], 64, 33, Graphics.TOP | Graphics.HCENTER);
					label = texts[82 + saveSlots[1]];
					graphics.drawString(label, 64, 45, Graphics.TOP | Graphics.HCENTER);
					width = Math.max(font.stringWidth(texts[20]), font.stringWidth(label));
					lineY = 39;
				} else {
					if (line == 1) {
						// soundOn only ever holds 0 or 1, so this picks texts[95] or texts[96].
						// Both directions therefore just toggle it.
						label = texts[94 + soundOn + 1];
						lineY = 57;
					} else if (line == 2) {
						label = texts[87 + saveSlots[4]];
						lineY = 69;
					}

					graphics.drawString(label, 64, lineY, Graphics.TOP | Graphics.HCENTER);
					width = font.stringWidth(label);
				}

				if (line == actor.counter) {
					drawMenuCursor(lineY - 33, width);
				}
			}
		}

		int selection = -1;
		if ((keysPressed & 32768) != 0 || (keysPressed & 65536) != 0) {
			selection = actor.counter;
		}

		switch (selection) {
			case 0:
				actor.aux = actor.counter;
				if ((keysPressed & 32768) != 0) {
					--saveSlots[1];
					if (saveSlots[1] < 0) {
						saveSlots[1] = 2;
					}
				} else {
					++saveSlots[1];
					if (saveSlots[1] >= 3) {
						saveSlots[1] = 0;
					}
				}

				actor.counter = selection;
				actor.dirty = true;
				break;
			case 1:
				actor.aux = actor.counter;
				if ((keysPressed & 32768) != 0) {
					--soundOn;
					if (soundOn < 0) {
						soundOn = 1;
					}

					actor.dirty = true;
				}

				if ((keysPressed & 65536) != 0) {
					++soundOn;
					if (soundOn >= 2) {
						soundOn = 0;
					}

					actor.dirty = true;
				}

				actor.counter = selection;
				actor.dirty = true;
				break;
			case 2:
				actor.aux = actor.counter;
				saveSlots[4] ^= 1;
				actor.counter = selection;
				actor.dirty = true;
				break;
			default:
				if ((keysPressed & 524288) != 0) {
					actor.counter = 1;
					actor.aux = 0;
					actor.dirty = true;
					actor.state = 76;
				}
		}

		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

	private static int stageClearScreen(Actor actor) {
		if (actor.counter == 0) {
			// The reward is added once, on the first frame. stage selects 3000, 5000 or 10000 and
			// must be in 0..2 here.
			score += rewardScores[stage];
		}

		if (actor.dirty) {
			clearScreen();
		}

		drawFrame();
		graphics.setColor(0);
		graphics.fillRect(0, 116, 128, 12);
		leftLabel = 1;
		rightLabel = 1;
		drawLabels();
		int top = 34;
		int lineY = top;
		graphics.setColor(0);
		if (stage == 2) {
			graphics.fillRect(0, top - 3, 128, 32);
			graphics.setColor(16776960);
			graphics.drawString(texts[173], 64, lineY, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(16777215);
			lineY += 9;
			graphics.drawString(texts[174], 64, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += 9;
			graphics.drawString(texts[175] + " " + rewardScores[stage],
								64, lineY, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.fillRect(0, top - 3, 128, 23);
			graphics.setColor(16777215);
			graphics.drawString(texts[187 + stage] + texts[176], 64, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += 9;
			graphics.drawString(texts[175] + " " + rewardScores[stage],
								64, lineY, Graphics.TOP | Graphics.HCENTER);
		}

		actor.dirty = false;
		if (actor.aux != 0) {
			clearScreen();
		}

		++actor.counter;
		// After 20 frames the screen advances stage to the next one. Reaching stage 3 sets the
		// completion bit and resets levels 5..8 instead of packing stage state.
		if (actor.counter == 20) {
			spriteManager.clearAll();
			++stage;
			drawnViewX = 0;
			viewX = 0;
			actor.counter = 0;
			actor.aux = 0;
			actor.limit = 0;
			stageLoadState = 0;
			switch (stage) {
				case 0:
					actor.state = 77;
					break;
				case 1:
					actor.state = 78;
					break;
				case 2:
					actor.state = 79;
					break;
				case 3:
					actor.state = 101;
			}

			if (stage < 3) {
				packState();
			} else {
				saveSlots[14] |= 1;
				saveSlots[5] = 0;
				saveSlots[6] = 0;
				saveSlots[7] = 2;
				saveSlots[8] = 2;
			}

			saveGame();
		}

		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

	private static void loadMapData(int stageIndex) {
		int count;
		try {
			openResource(mapRawPaths[stageIndex]);
			count = resourceStream.readUnsignedShort();
			short[] palette = loadPalette(stageIndex, 0);

			for (int i = 0; i < 8 * count; ++i) {
				tilePixels[i] = palette[resourceStream.readUnsignedByte()];
			}

			closeResource();
		} catch (IOException e) {
		}

		try {
			openResource(mapBinPaths[stageIndex]);
			count = resourceStream.readUnsignedShort();
			mapWidth = resourceStream.readUnsignedByte();
			readBytes(mapTiles, count);
			closeResource();
		} catch (IOException e) {
		}

	}

	private static void openResource(String path) {
		// A stream left open by a failed read is closed first.
		if (resourceStream != null) {
			closeResource();
		}
		resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
	}

	private static void closeResource() {
		// The collection request lets the stream be reclaimed before the next resource is opened.
		try {
			resourceStream.close();
		} catch (IOException e) {
		}
		resourceStream = null;
		System.gc();
	}

	private static void readBytes(byte[] target, int length) {
		try {
			resourceStream.readFully(target, 0, length);
		} catch (IOException e) {
		}

	}

	private static void readShorts(short[] target, int length) {
		try {
			for (int i = 0; i < length; ++i) {
				target[i] = resourceStream.readShort();
			}
		} catch (IOException e) {
		}

	}

	private static void updateLoading(Actor actor) {
		int size;
		int set;
		switch (actor.counter) {
			case 1:
				try {
					openResource("/dd.bin");
					// dd.bin holds three length-prefixed blocks: bytes, bytes, then shorts, read
					// in that order. readHoldOffsets continues from the same stream, so it must run
					// before the stream is dropped.
					size = resourceStream.readUnsignedShort();
					animRecords = new byte[size];
					readBytes(animRecords, size);
					size = resourceStream.readUnsignedShort();
					scriptData = new byte[size];
					readBytes(scriptData, size);
					size = resourceStream.readUnsignedShort();
					scriptOffsets = new short[size];
					readShorts(scriptOffsets, size);
					readHoldOffsets();
					closeResource();
				} catch (IOException e) {
				}

				++actor.counter;
				break;
			case 2:
				size = 0;

				int offset;
				int sprite;
				// Lay out the pixel buffer so that each sheet starts on a frame boundary
				for (set = 0; set < 3; ++set) {
					offset = 0;

					for (sprite = 0; sprite < 7; ++sprite) {
						if (stageSheets[set][sprite] == 1) {
							try {
								openResource(spriteRawPaths[sprite]);
								int frameSize = resourceStream.readUnsignedShort();
								if (offset % frameSize != 0) {
									offset += frameSize - offset % frameSize;
								}

								pixelOffsets[set][sprite] = offset;
								sheetWidths[set][sprite] = frameSize;
								offset += frameSize * resourceStream.readUnsignedShort();
								closeResource();
							} catch (IOException e) {
							}
						}
					}

					if (offset > size) {
						size = offset;
					}
				}

				spritePixels = new short[size];
				size = 0;

				for (set = 0; set < 3; ++set) {
					offset = 0;

					for (sprite = 0; sprite < 7; ++sprite) {
						if (stageSheets[set][sprite] == 1) {
							try {
								openResource(spriteBinPaths[sprite]);
								frameDataOffsets[set][sprite] = offset;
								offset += resourceStream.readUnsignedShort();
								closeResource();
							} catch (IOException e) {
							}
						}
					}

					if (offset > size) {
						size = offset;
					}
				}

				frameData = new byte[size];
				++actor.counter;
				break;
			case 3:
				loadSpriteSheets(0);
				++actor.counter;
				break;
			case 4:
				++actor.counter;
				break;
			case 5:
				++actor.counter;
				break;
			case 9:
				loadState = 2;
				actor.counter = 0;
				actor.aux = 0;
				actor.limit = 0;
				actor.state = 71;
				break;
			default:
				++actor.counter;
		}

	}

	private static void updateStageTransition(Actor actor) {
		switch (actor.counter) {
			case 7:
				setStage(stage, true);
				++actor.counter;
				break;
			case 8:
				loadSpriteSheets(stage);
				++actor.counter;
				break;
			case 9:
				stageLoadState = 2;
				actor.state = 67;
				break;
			default:
				++actor.counter;
		}

	}

	private static void updateTutorialLoading(Actor actor) {
		switch (actor.counter) {
			case 7:
				setStage(0, false);
				++actor.counter;
				break;
			case 8:
				loadSpriteSheets(0);
				++actor.counter;
				break;
			case 9:
				tutorialLoadState = 2;
				actor.counter = 0;
				actor.aux = 0;
				actor.state = 91;
				break;
			default:
				++actor.counter;
		}

	}

	private static int updateContinueMenu(Actor actor) {
		if ((keysPressed & 24576) != 0) {
			actor.aux ^= 1;
		}

		if (actor.dirty) {
			clearScreen();
			resetTileFlags();
		}

		drawFrame();
		graphics.setColor(0);
		graphics.fillRect(0, 116, 128, 12);
		leftLabel = 3;
		rightLabel = 1;
		drawLabels();
		int top = 34;
		graphics.setColor(0);
		graphics.fillRect(0, top - 3, 128, 41);
		int labelWidth = Math.max(font.stringWidth(texts[182]), font.stringWidth(texts[183]));
		int labelX = 128 - labelWidth >> 1;
		int lineY = top;
		graphics.setColor(16777215);
		graphics.drawString(texts[182], labelX - 2, lineY, Graphics.TOP | Graphics.LEFT);
		// The countdown shows phase / 8, so phase must stay below 80 to index the ten digits. continues
		// must likewise stay within 0..9.
		graphics.drawString(digits[actor.counter >> 3], labelX + labelWidth, lineY, Graphics.TOP | Graphics.LEFT);
		lineY += 9;
		graphics.drawString(texts[183], labelX - 2, lineY, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(digits[continues], labelX + labelWidth, lineY, Graphics.TOP | Graphics.LEFT);
		lineY += 9;
		graphics.setColor(actor.aux == 0 ? 8355711 : 16776960);
		graphics.drawString(texts[99], 64, lineY, Graphics.TOP | Graphics.HCENTER);
		lineY += 9;
		graphics.setColor(actor.aux == 1 ? 8355711 : 16776960);
		graphics.drawString(texts[100], 64, lineY, Graphics.TOP | Graphics.HCENTER);
		actor.dirty = false;
		if (((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0) && actor.aux == 1) {
			insertHighScore(score);
			packState();
			saveGame();
			--continues;
			gameFlags &= ~4;
			lives = 2;
			prevScore = 0;
			score = 0;
			shownScore = -1;
			damageTier = baseDamageTiers[saveSlots[1]];
			actor.dirty = true;
			actor.state = 68;
			resetTileFlags();
			graphics.setColor(0);
			graphics.fillRect(0, 116, 128, 12);
		}

		--actor.counter;
		if (actor.counter == 0 || ((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0)
				&& actor.aux == 0) {
			spriteManager.clearAll();
			actor.counter = 0;
			actor.aux = 0;
			actor.limit = 0;
			actor.state = 80;
		}

		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

    private static int updatePauseMenu(Actor actor) {
        if ((keysPressed & 0x2000) != 0) actor.counter ^= 1;
        if ((keysPressed & 0x4000) != 0) actor.counter ^= 1;
        if (actor.dirty) {
            clearScreen();
            resetTileFlags();
        }
        drawFrame();
        final int top = 34;
        graphics.setColor(0);
        graphics.fillRect(0, top - 3, 128, 32);
        final int anchor = Graphics.TOP | Graphics.HCENTER;
        int textX = 64;
        int textY = top;
        int color = 0xFFFFFF;
        graphics.setColor(16777215);
        graphics.drawString(texts[94], textX, textY, anchor);
        if (actor.counter == 0) color = 0xFFFF00;
        graphics.setColor(color);
        graphics.drawString(texts[94 + soundOn + 1], textX, textY += 9, anchor);
        color = 16777215;
        if (actor.counter != 0) color = 0xFFFF00;
        graphics.setColor(color);
        graphics.drawString(texts[98], textX, textY += 9, anchor);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 128, 12);
        leftLabel = 3;
        rightLabel = 4;
        drawLabels();

        if (actor.counter == 0) {
            if ((keysPressed & 0x8000) != 0) {
                // Left and right wrap soundOn within 0 and 1.
                if (--soundOn < 0) {
                    soundOn = 1;
                }
                actor.dirty = true;
            }
            if ((keysPressed & 0x10000) != 0) {
                if (++soundOn >= 2) {
                    soundOn = 0;
                }
                actor.dirty = true;
            }
            if ((keysPressed & 0xE0000) != 0) {
                actor.dirty = true;
                actor.state = 68;
                resetTileFlags();
                graphics.setColor(0);
                graphics.fillRect(0, 116, 128, 12);
            }
        } else if ((keysPressed & 0x60000) != 0) {
            actor.dirty = true;
            actor.state = 84;
        } else if ((keysPressed & 0x80000) != 0) {
            actor.dirty = true;
            actor.state = 68;
            resetTileFlags();
            graphics.setColor(0);
            graphics.fillRect(0, 116, 128, 12);
        }

        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int updateQuitMenu(Actor actor) {
        if ((keysPressed & 0x2000) != 0) {
            actor.dirty = true;
            actor.counter ^= 1;
        }
        if ((keysPressed & 0x4000) != 0) {
            actor.dirty = true;
            actor.counter ^= 1;
        }
        if (actor.dirty) {
            clearScreen();
            resetTileFlags();
        }

        drawFrame();
        final int yStart = (4 * 8) + (4 / 2);
        graphics.setColor(0);
        graphics.fillRect(0, yStart - 3, 128, 32);
        // Menu
        final int anchor = Graphics.TOP | Graphics.HCENTER;
        int textX = 64;
        int textY = yStart;
        graphics.setColor(16777215);

        graphics.drawString(texts[98], textX, textY, anchor);

        graphics.setColor((actor.counter == 0) ? 16776960 : 16777215);

        textY += 9;
        graphics.drawString(texts[99], textX, textY, anchor);

        graphics.setColor((actor.counter == 0) ? 16777215 : 16776960);

        textY += 9;
        graphics.drawString(texts[100], textX, textY, anchor);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 128, 12);

        leftLabel = 3;
        rightLabel = 4;
        drawLabels();

        if (actor.counter == 0) {
            if ((keysPressed & 0x60000) != 0) {
                spriteManager.clearAll();
                insertHighScore(score);
                saveGame();
                actor.counter = 0;
                actor.aux = 0;
                actor.state = 71;
            }

        } else if ((keysPressed & 0x60000) != 0) {
            actor.dirty = true;
            actor.state = 68;
            resetTileFlags();
            graphics.setColor(0);
            graphics.fillRect(0, 116, 128, 12);
        }

        if ((keysPressed & 0x80000) != 0) {
            actor.counter = 1;
            actor.dirty = true;
            actor.state = 70;
        }

        keysPressed = 0;
        keysReleased = 0;

        return 0;
    }

    private static void loadStageTables() {
        try {
            openResource("/stmaps");

            spawnerSpots = new short[2][][];

            spawnerSpots[0] = (short[][]) readTable(1);
            spawnerSpots[1] = (short[][]) readTable(1);

            damageScales = (short[][]) readTable(1);
            checkpoints = (short[][]) readTable(1);
            spawnTypes = (short[][]) readTable(2);
            chainSpawns = (short[][]) readTable(1);
            hitReactions = (short[][]) readTable(2);
            attackTable = (short[][]) readTable(1);

            pickupBoxes = (short[][]) readTable(2);

            pickupMasks = (short[]) readTable(0);

            itemAttacks = (short[][]) readTable(2);
            stage1Spawns = (short[][]) readTable(1);
            stage2Spawns = (short[][]) readTable(1);
            stage3Spawns = (short[][]) readTable(1);
            stage1Ground = (short[][][]) readTable(3);
            stage2Ground = (short[][][]) readTable(3);
            stage3Ground = (short[][][]) readTable(3);
        } catch (Exception ex) {
        }
        closeResource();
    }

    private static Object readTable(final int type) {
        Object result = null;
        try {
            switch (type) {
                case 0: {
                    final short count = resourceStream.readShort();
                    final short[] array = new short[count];
                    for (int i = 0; i < count; ++i) {
                        array[i] = resourceStream.readByte();
                    }
                    result = array;
                    break;
                }
                case 1:
                case 2: {
                    final byte count = resourceStream.readByte();
                    final short[][] array = new short[count][];
                    for (int i = 0; i < count; ++i) {
                        final byte length = resourceStream.readByte();
                        final short[] row = new short[length];
                        for (int j = 0; j < length; ++j) {
                            if (type == 2) {
                                row[j] = resourceStream.readByte();
                            } else {
                                row[j] = resourceStream.readShort();
                            }
                        }
                        array[i] = row;
                    }
                    result = array;
                    break;
                }
                // Type 3 is a list of six-step entries. Each step byte is split into
                // tileTypes[byte >> 5] and a code in its low 5 bits. For example, 0x45 (69)
                // gives tileTypes[2] = 4 and code 5, stored as 5 * 5 = 25. Codes 31, 30 and 29
                // stand for 9999, -100 and -10.
                case 3: {
                    final byte count = resourceStream.readByte();
                    final short[][][] array = new short[count][][];
                    for (int i = 0; i < count; ++i) {
                        short value = resourceStream.readByte();
                        if (value < 0) {
                            // A negative value reuses the earlier entry -value - 1.
                            array[i] = array[-value - 1];
                        } else {
                            final short[][] entry = new short[6][2];
                            array[i] = entry;
                            for (int step = 0; step < 6; ++step) {
                                if (step != 0) {
                                    value = resourceStream.readByte();
                                }
                                entry[step][0] = tileTypes[value >> 5];
                                final short code = (short) (value & 0x1F);
                                if (code == 31) {
                                    value = 9999;
                                } else if (code == 30) {
                                    value = -100;
                                } else if (code == 29) {
                                    value = -10;
                                } else {
                                    value = (short) (code * 5);
                                }
                                entry[step][1] = value;
                            }
                        }
                    }
                    result = array;
                    break;
                }
                default:
                    break;
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * All 16 sizes come first and all offset rows after them, so the two passes cannot be merged. A
     * size of 0 leaves a null slot that gets no data. Each non-null slot takes size × 4 bytes.
     */
    private static void readHoldOffsets() {
        try {
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    final int size;
                    if ((size = resourceStream.readUnsignedShort()) == 0) {
                        holdOffsets[i][j] = null;
                    } else {
                        holdOffsets[i][j] = new byte[size][4];
                    }
                }
            }
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    if (holdOffsets[i][j] != null) {
                        for (int k = 0, length = holdOffsets[i][j].length; k < length; ++k) {
                            for (int l = 0; l < 4; ++l) {
                                holdOffsets[i][j][k][l] = resourceStream.readByte();
                            }
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Moves the camera to follow the player, scrolls the pixels already on screen, and marks the
     * uncovered tiles for redraw. drawnViewX holds the camera x the screen was last drawn at,
     * until the end of this method.
     */
    private static void updateCamera() {
        final int scaledX = player.posX * 8 / 10;
        if (scaledX - 72 > viewX) {
            viewX = scaledX - 72;
        } else if (scaledX - 56 < viewX) {
            viewX = scaledX - 56;
        }

        int min = drawnViewX;
        int max = mapWidth * 8;
        if (segmentIndex >= 0) {
            // Bit 0 of gameFlags advances to the next camera segment once. An entry whose first value
            // is -1 ends the table, so segmentIndex never moves past it.
            if ((gameFlags & 1) != 0) {
                gameFlags &= ~1;
                countdown += waveTimeBonus << 4;

                if (countdown > 1440) {
                    // Caps countdown at 1440 however large waveTimeBonus << 4 gets.
                    countdown = 1440;
                }

                if (cameraSegments[segmentIndex][0] != -1) {
                    ++segmentIndex;
                }
                updateTier();
            }
            if (drawnViewX >= cameraSegments[segmentIndex][0] ||
                    viewX + 128 >= cameraSegments[segmentIndex][2]) {
                min = cameraSegments[segmentIndex][1];
                if (min == -1) {
                    min = drawnViewX;
                }
                max = cameraSegments[segmentIndex][2];
                if (max == -1) {
                    max = mapWidth * 8;
                }
            }
        }
        if (viewX < min) {
            viewX = min;
        } else if (viewX > max - 128) {
            viewX = max - 128;
        }
        // The level is mapWidth columns of 8 pixels and 16 columns fit on screen, so the camera
        // stays within 0 to (mapWidth - 16) * 8.
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX > (mapWidth - 16) * 8) {
            viewX = (mapWidth - 16) * 8;
        }

        // Scroll the image already drawn and mark the newly exposed columns for redraw.
        if (viewX > drawnViewX) {
            graphics.setClip(0, 0, 128, 128);

            int srcX;
            int dstX;
            for (srcX = viewX - drawnViewX, dstX = 0; srcX <= 120; srcX += 8, dstX += 8) {
                directGraphics.getPixels(stripPixels, 0, 8, srcX, 12, 8, 104, DirectGraphics.TYPE_USHORT_4444_ARGB);
                directGraphics.drawPixels(stripPixels, false, 0, 8, dstX, 12, 8, 104, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            for (int cell = 16, row = 0; row < 13; cell += 17, ++row) {
                tileDrawn[cell] = 0;
            }

            final int shiftCols = (viewX - drawnViewX) / 8 + 1;
            for (int col = shiftCols; col < 17; ++col) {
                for (int cell = col, row = 0; row < 13; cell += 17, ++row) {
                    if (tileDrawn[cell] == 0) {
                        for (int offset = 1; offset <= shiftCols; ++offset) {
                            tileDrawn[cell - offset] = 0;
                        }
                    }
                }
            }
        } else if (viewX < drawnViewX) {
            graphics.setClip(0, 0, 128, 128);

            int srcX;
            int dstX;
            for (srcX = 120 - (drawnViewX - viewX), dstX = 120; srcX >= 0; srcX -= 8, dstX -= 8) {
                directGraphics.getPixels(stripPixels, 0, 8, srcX, 12, 8, 104, DirectGraphics.TYPE_USHORT_4444_ARGB);
                directGraphics.drawPixels(stripPixels, false, 0, 8, dstX, 12, 8, 104, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            for (int cell = 0, row = 0; row < 13; cell += 17, ++row) {
                tileDrawn[cell] = 0;
            }

            final int shiftCols = (drawnViewX - viewX) / 8 + 1;
            for (int col = 16 - shiftCols; col >= 0; --col) {
                for (int cell = col, row = 0; row < 13; cell += 17, ++row) {
                    if (tileDrawn[cell] == 0) {
                        for (int offset = 1; offset <= shiftCols; ++offset) {
                            tileDrawn[cell + offset] = 0;
                        }
                    }
                }
            }
        }
        drawnViewX = viewX;
        drawTiles();
    }

    /**
     * mapTiles is stored column by column, 13 tiles per column. Each tile is 64 pixels (8 × 8) of
     * tilePixels. Only cells marked 0 are painted, and each is then set to 1. When the camera is
     * aligned to a tile, 16 columns fill the view; otherwise a 17th partial column is needed.
     */
    private static void drawTiles() {
        int tileIndex = viewX / 8 * 13;
        int x = -(viewX % 8);
        int columns = 17;
        if (x % 8 == 0) {
            --columns;
        }
        for (int col = 0; col < columns; ++col) {
            int y = 12;
            int cell = col;
            for (int row = 0; row < 13; ++row) {
                if (tileDrawn[cell] == 0) {
                    tileDrawn[cell] = 1;
                    directGraphics.drawPixels(tilePixels, false, 4 * 16 * ((0xFF) & mapTiles[tileIndex]), 8, x, y, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                ++tileIndex;
                y += 8;
                cell += 17;
            }
            x += 8;
        }
    }

    private static void drawActors() {
        try {
            // Selection sort of group 1 by fixedZ, largest first, so the deepest actors draw first.
            for (int i = 0; i < actorCounts[1] - 1; i++) {
                int deepest = i;
                for (int j = i + 1; j < actorCounts[1]; j++) {
                    if (actorSlots[1][deepest].fixedZ < actorSlots[1][j].fixedZ) {
                        deepest = j;
                    }
                }
                if (i != deepest) {
                    final Actor swap = actorSlots[1][i];
                    actorSlots[1][i] = actorSlots[1][deepest];
                    actorSlots[1][deepest] = swap;
                }
            }

            graphics.setClip(0, 12, 128, 104);

            for (int layer = 0; layer < 3; layer++) {
                for (int slot = 0; slot < actorCounts[layer]; slot++) {
                    final Actor actor = actorSlots[layer][slot];
                    int x = actor.posX * 8 / 10 - viewX;
                    int y = 116 - (116 - (actor.posY - actor.posZ)) * 8 / 10;

                    int anim = actor.anim;

                    if (actor.type == 8) {
                        anim = actor.itemType;
                    }

                    int frame = actor.frame;
                    if (frame != -1) {
                        x++;
                        y -= 15;

                        int copies = 1;
                        if (actor.type == 6) {
                            if (anim == 0) {
                                copies += frame;
                            } else {
                                ++copies;
                                anim = 1;
                            }
                        }
                        // animRecords[kind], read unsigned, is the base index for that kind's
                        // animations. A result of -1 means the animation has no sprite.
                        final byte record = animRecords[anim + (0xFF & animRecords[actor.type])];

                        if (record != -1) {
                            final byte sheet = kindSheets[actor.type];
                            final int recordPos = record * 6 + frameDataOffsets[stage][sheet];
                            int nextPartList;
                            int partList = nextPartList = (frameData[recordPos + 0] << 8)
                                    + (0xFF & frameData[recordPos + 1])
                                    + actor.facing * frameData[recordPos + 3] * 2
                                    + frame * frameData[recordPos + 2] * 2
                                    + frameDataOffsets[stage][sheet];

                            for (int copy = 0; copy < copies; ++copy) {
                                if (actor.type == 7) {
                                    if (anim == 1) {
                                        x = 64;
                                        y = 17;
                                    } else if (anim == 2) {
                                        y -= 10;
                                    }
                                } else if (actor.type == 6) {
                                    partList = nextPartList;
                                    if (anim == 0) {
                                        x += stackOffsetsX[copy];
                                        y += stackOffsetsY[copy];
                                        nextPartList -= frameData[recordPos + 2] * 2;
                                    } else {
                                        if (actor.facing == 0) {
                                            x += pairOffsetsX[frame];
                                        } else {
                                            x += pairOffsetsXLeft[frame];
                                        }
                                        y += pairOffsetsY[frame++];
                                        nextPartList += frameData[recordPos + 2] * 2;
                                    }
                                }

                                for (int part = frameData[recordPos + 2] - 1; part >= 0; --part) {
                                    int partPos = (frameData[partList++] << 8) +
                                            (0xFF & frameData[partList++]) +
                                            frameDataOffsets[stage][sheet];
                                    final int pixelOffset = ((frameData[partPos++] << 8) + (0xFF & frameData[partPos++]) & 0xFFFF)
                                            + pixelOffsets[stage][sheet];
                                    final int partLeft = x + frameData[partPos++];
                                    int partTop = y + frameData[partPos++];
                                    final int partRight = partLeft + frameData[partPos++];
                                    int partBottom = partTop + frameData[partPos++];
                                    directGraphics.drawPixels(spritePixels, true, pixelOffset, sheetWidths[stage][sheet], partLeft, partTop,
                                            partRight - partLeft, partBottom - partTop, (frameData[partPos++] << 8) + (0xFF & frameData[partPos++]), DirectGraphics.TYPE_USHORT_4444_ARGB);

                                    // Mark the tile cells covered by this part for redraw.
                                    int left = partLeft + viewX % 8;
                                    int right = partRight + viewX % 8;
                                    partTop -= 12;
                                    partBottom -= 12;
                                    if (left < 0) {
                                        left = 0;
                                    }
                                    if (right > 128) {
                                        right = 128;
                                    }
                                    if (partTop < 0) {
                                        partTop = 0;
                                    }
                                    if (partBottom >= 104) {
                                        partBottom = 103;
                                    }
                                    final int col0 = left >> 3;
                                    final int col1 = right >> 3;
                                    final int row0 = partTop >> 3;
                                    final int row1 = partBottom >> 3;
                                    if (col1 >= col0 && row1 >= row0) {
                                        int topCell = row0 * 17 + col0;

                                        for (int col = col0; col <= col1; ++col) {
                                            for (int cell = topCell++, row = row0; row <= row1; cell += 17, ++row) {
                                                tileDrawn[cell] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    private static void drawIcon(final int anim, final int facing, final int frame, final int x, final int y) {
        final byte record;
        if ((record = animRecords[anim + (0xFF & animRecords[8])]) != -1) {
            final byte sheet = kindSheets[8];
            final int recordPos = record * 6 + frameDataOffsets[0][sheet];
            int partList = (frameData[recordPos + 0] << 8)
                    + (0xFF & frameData[recordPos + 1])
                    + facing * frameData[recordPos + 3] * 2
                    + frame * frameData[recordPos + 2] * 2
                    + frameDataOffsets[0][sheet];

            for (int i = frameData[recordPos + 2] - 1; i >= 0; --i) {
                int partPos = (frameData[partList++] << 8) +
                        (0xFF & frameData[partList++]) +
                        frameDataOffsets[0][sheet];
                directGraphics.drawPixels(spritePixels, true,
                        ((frameData[partPos++] << 8) + (0xFF & frameData[partPos++]) & 0xFFFF) + pixelOffsets[0][sheet],
                        sheetWidths[0][sheet], x + frameData[partPos++], y + frameData[partPos++], frameData[partPos++],
                        frameData[partPos++], (frameData[partPos++] << 8) + (0xFF & frameData[partPos++]), DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

        }
    }

    /**
     * Runs only while saveSlots[4] is nonzero. vibrationRequest holds a pending request and
     * vibrationFrames the frames left. The duration is frames × 75 ms; for example, 4 frames vibrate
     * for 300 ms. A failed start is ignored, and the count still runs down to stopVibra.
     */
    private static void updateVibration() {
        if (saveSlots[4] != 0) {
            if (vibrationFrames == 0) {
                if (vibrationRequest > 0) {
                    // Start the pending vibration request.
                    vibrationFrames = vibrationRequest;
                    vibrationRequest = 0;
                    try {
                        DeviceControl.startVibra(80, vibrationFrames * 75);
                    } catch (IllegalStateException ex) {
                    }
                }
            } else if (vibrationFrames > 0 && --vibrationFrames == 0) {
                vibrationRequest = 0;
                DeviceControl.stopVibra();
            }
        }
    }

    private static void stopVibration() {
        DeviceControl.stopVibra();
        vibrationRequest = 0;
        vibrationFrames = 0;
    }

    /**
     * Splits an application property into strings stored from target[next] onward, and returns the
     * next free index. '$' reads as '!'. '%' followed by a character adds 128 to it, so "%A"
     * becomes char 193, while "% " stays a space. '{' ends each string, and text after the last
     * '{' is dropped. The property must exist.
     */
    private static int readProperty(final String key, int next, final String[] target) {
        final String value;
        final int length;
        final char[] chars = new char[length = (value = midlet.getAppProperty(key)).length()];
        for (int i = 0; i < length; ++i) {
            char c;
            if ((c = value.charAt(i)) == '$') {
                c = '!';
            }
            chars[i] = c;
        }
        int end = 0;
        for (int j = 0; j < length; ++j) {
            char c = chars[j];
            if (c == '%') {
                c = chars[++j];
                if (c != ' ') {
                    c += 128;
                }
            }
            if (c != '{') {
                chars[end++] = c;
            } else {
                target[next++] = new String(chars, 0, end);
                end = 0;
            }
        }
        System.gc();
        return next;
    }

    private static void loadSounds() {
        sounds = new Sound[2];
        try {
            sounds[0] = new Sound(660, 300L);
            sounds[1] = new Sound(880, 300L);
        } catch (NullPointerException ignored) {
        }
    }

    private static void playSound(final int tone) {
        // The main menu toggles soundOn between 0 and 1, and tones play only at 1. A call is
        // dropped rather than queued unless both sounds report SOUND_STOPPED.
        if (soundOn == 1) {
            try {
                for (int i = 0; i < 2; ++i) {
                    if (sounds[i].getState() != Sound.SOUND_STOPPED) {
                        return;
                    }
                }
                sounds[tone].play(1);
            } catch (NullPointerException ignored) {
            }
        }
    }
}
