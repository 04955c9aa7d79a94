package game;

/**
 * One game object: the screen controller, a fighter, an item or an effect. SpriteManager hands
 * it out fresh and links it into one of its lists; GameCanvas.dispatch runs it by its state.
 */
class Actor
{
  // Dispatch and lists
  Actor next;
  int list;
  int state;

  // Animation script
  int anim;
  int lastAnim;
  int scriptPos;
  int frameDelay;
  int frameFlags;
  int frame;
  int frameParam;

  // Position, in pixels and in 16.16 fixed point
  int posX;
  int posY;
  int posZ;
  int fixedX;
  int fixedY;
  int fixedZ;

  // Motion, in 16.16 fixed point
  int velX;
  int accelX;
  int velY;
  int accelY;
  int velZ;
  int accelZ;

  // Kind and team
  int facing;
  int type;
  int team;
  int itemType;
  Actor child;

  // Control and status
  int inputCode;
  int aiFlags;
  int flagBits;
  int timer;
  int blinkTimer;

  // Health and hits
  int health;
  int lastDamage;
  Actor target;
  Actor lastAttacker;
  int lastAttackerAnim;

  // Body (hurt) box
  int bodyBoxX;
  int bodyBoxY;
  int bodyBoxZ;
  int bodyBoxWidth;
  int bodyBoxHeight;
  int bodyBoxDepth;

  // Attack box and attack
  int hitX;
  int hitY;
  int hitZ;
  int hitWidth;
  int hitHeight;
  int hitDepth;
  int attackKind;
  int attackId;

  // General counters
  int counter;
  int aux;
  int limit;
  boolean dirty;

  // Controller actors
  int modeFlags;
  int modeCounter;
  int idleTicks;

  int knockCount;
}
