package game;

import java.util.Vector;

/**
 * A pool of actors shared by a number of lists. Each list links its live actors through
 * Actor.next in spawn order; every frame each live actor is run once by its dispatch code.
 */
class SpriteManager
{
  private final Actor[] heads;
  private final int capacity;
  private int live;
  // Actors already run in the current pass, so a walk that restarts stays correct.
  private final Vector visited = new Vector();

  SpriteManager(GameCanvas canvas, int lists, int capacity)
  {
    heads = new Actor[lists];
    this.capacity = capacity;
  }

  // A fresh actor at the tail of the list, or null when the pool is used up.
  Actor spawn(int code, int list)
  {
    if (live == capacity) {
      return null;
    }
    Actor actor = new Actor();
    actor.state = code;
    actor.list = list;
    if (heads[list] == null) {
      heads[list] = actor;
    } else {
      Actor last = heads[list];
      while (last.next != null) {
        last = last.next;
      }
      last.next = actor;
    }
    live++;
    return actor;
  }

  // Runs each live actor once; handlers may spawn and remove while the lists are walked.
  void updateAll()
  {
    visited.removeAllElements();
    for (int list = 0; list < heads.length; list++) {
      Actor actor = heads[list];
      while (actor != null) {
        if (visited.contains(actor)) {
          actor = actor.next;
          continue;
        }
        visited.addElement(actor);
        if (GameCanvas.dispatch(actor.state, actor) == 2) {
          remove(actor);
        }
        actor = heads[list];
      }
    }
  }

  void clearAll()
  {
    for (int list = 0; list < heads.length; list++) {
      heads[list] = null;
    }
    live = 0;
  }

  // Unlinks a live actor; its own next stays, so a caller walking the list can go on.
  void remove(Actor actor)
  {
    Actor prev = null;
    for (Actor a = heads[actor.list]; a != null; prev = a, a = a.next) {
      if (a == actor) {
        if (prev == null) {
          heads[actor.list] = a.next;
        } else {
          prev.next = a.next;
        }
        live--;
        return;
      }
    }
  }

  Actor firstInList(int list)
  {
    return heads[list];
  }

  boolean hasAny(int list)
  {
    return heads[list] != null;
  }
}
