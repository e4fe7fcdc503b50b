/**
 * Drives one actor of a two-side match as a mode and action state machine. tick() first applies
 * input for the selected unit and any route following, then dispatches on mode. In modes 0 and 1
 * it finishes any turn toward targetFacing before running the action queued by moveTo,
 * pursueTarget, attackAt, fireAt, escort, flank or holdPosition. Static fields carry shared match
 * state: focus (the unit claimFocus last marked engaged), previousFocus and reserve, and per-side
 * entries in claims, reserved and hold. Helpers return results through static stepX/stepY and
 * rallyX/rallyY/rallyLane, so callers read them before the next helper call, and refreshGrid must
 * run before movement because it derives baseDir, stepSize, spread and laneOffset.
 */
public final class Unit extends Actor {
  public Team side;
  public Team opponent;
  public int slot;
  /**
   * Step length used by stepMove, followUnit and the sliding pause; setTurnParams sets it to 1536
   * + (1 - gridU) * 128, so gridU 0 gives 1664 and gridU 3 gives 1280.
   */
  public int baseDir;
  /**
   * Replaces baseDir as the step length while this unit is engaged; setTurnParams keeps it 256
   * below baseDir.
   */
  public int slowTurnDir;
  /**
   * Step length chaseUnit uses along the ball's velocity; a third of baseDir, so 1664 gives 554.
   */
  public int fineTurnDir;
  /**
   * Pause length in frames, 4 + gridY * 4, so 4 to 16 after the clamp; tick and processInput pause
   * for a half or a quarter of it.
   */
  public int stepSize;
  /**
   * Widens the fire aim in fireAt and inView, adds random extra to the fire phase, and is the ball
   * speed processInput tolerates before a catch can fail.
   */
  public int spread;
  /**
   * Margin added around the checkTargetBox box, and the distance limit for escorting in
   * engageLeader and handleInput.
   */
  public int laneOffset;
  public int idleFrames;
  public int homeDir;
  /**
   * Never written here; canEngage, engageLeader, pursueAndAttack, chooseTarget and findClosestUnit
   * compare it with thresholds such as 1024 and 20480.
   */
  public int distance;
  /**
   * While true, stepMove does not start a fresh step toward the target, so the unit keeps its
   * previous velocity.
   */
  public boolean active;
  public int gridX;
  public int gridY;
  public int gridU;
  public int gridV;
  public boolean arrived;
  public boolean pendingMove;
  /**
   * Arrival radius for action 1: setTurnParams seeds it with baseDir, stepMove sets 512 outside
   * mode 1 and then 256 + step / 2 whenever it computes a new step.
   */
  private int maxReach;
  /**
   * Value of Game.frameCounter that canAct must reach; delayMove sets it and every new target sets
   * it back to 0.
   */
  public long nextTime;
  /**
   * Top-level state switched on by tick: 0 idle, 1 set by stepMove, 2 to 4 by beginAction or
   * startCharge, 5 by searchLeader, 6 by defend, 7 by startChase, 8 by handOff or seizeSpot, 9 by
   * pause.
   */
  public int mode;
  /**
   * Queued action tick runs once facing equals targetFacing: 0 reset, 1 stepMove, 2 to 4
   * beginAction, 5 searchLeader, 6 defend, 8 seizeSpot; 7 starts a chase before any turn is taken.
   */
  private int action;
  public int facing;
  public int targetFacing;
  private int targetX;
  private int targetY;
  /**
   * Meaning depends on action: for action 1, 0 walks to the target and 3 steps along facing;
   * pursueTarget stores -1; attackAt and fireAt store the value beginAction later passes to kick.
   */
  private int phase;
  /**
   * -1 off; 0 follows the opponent at routeIndex through Team markers; 1 keeps running to the
   * ball; 3 presses and escorts on arrival. claimFocus and select set it back to -1.
   */
  public int turnState;
  private int routeIndex;
  public int queuedAction;
  public int bufferedDir;
  /**
   * Frame at which a mode 9 pause ends and tick resets the unit.
   */
  private long stunUntil;
  /**
   * Kick target saved by beginAction and tick so the delayed kick of stance 109 set up by
   * startCharge can reuse it.
   */
  private int lastX;
  private int lastY;
  /**
   * Rolled by searchLeader; while true engageLeader cannot win the ball.
   */
  public static boolean panic;
  public static int rallyX;
  public static int rallyY;
  public static int rallyLane;
  public static int aimMinY;
  public static int aimMaxY;
  public static int expectedX;
  public static int expectedY;
  public static int expectedZ;
  private static int hitCount;
  /**
   * Written by startChase: -2 for a boosted chase, -1 otherwise, then 2, 3 or 4 depending on the
   * stance chosen; processInput only tries a catch while it is at least -1.
   */
  private static int pendingMode;
  public static boolean inputLocked;
  public boolean selected;
  public static Unit selectedUnit;
  public static int dragMode;
  public static int dragStrength;
  public static int dragBonus;
  public static long cooldownUntil;
  private static int lastDirPress;
  /**
   * Direction pressed while claimed or with turnState 1; resolveSelection aims with it instead of
   * facing and then resets it to -1.
   */
  private static int pendingFace = -1;
  public boolean engaged;
  public static Unit focus;
  public static Unit previousFocus;
  public static Unit reserve;
  /**
   * Ticks the current holder has kept focus, reset by claimFocus; in mode 8 a selected holder past
   * 50 is forced to kick.
   */
  public static int engagedTicks;
  /**
   * Ticks since releaseFocus, advanced only by previousFocus while not engaged; canEngage and
   * canHarass treat fewer than 3 as a guard window.
   */
  public static int guardTicks;
  public boolean claimed;
  /**
   * One claimed unit per side index; claimSlot replaces the old claimant and releaseAllSlots
   * empties both entries.
   */
  public static Unit[] claims = new Unit[2];
  private int claimStage;
  private int claimTicks;
  public static boolean hadRoute;
  private boolean faceChanged;
  public int stance;
  /**
   * Scratch output of setStepFromDir, setStepTowards and setStepScaled, overwritten by the next
   * call.
   */
  public static int stepX;
  public static int stepY;
  public int damage;
  public int maxHealth;
  public int cooldown;
  public int ammo;
  public int speedBonus;
  public int shieldTicks;
  public int extraValue;
  public int scoreValue;
  public int range;
  public int tileCount;
  public int stamina;
  public int skill;
  public int power;
  public int accuracy;
  public int reaction;
  public int morale;
  public boolean runStarted;
  /**
   * Per side index, the unit reserveSlot marked as runner; pursueTarget aims at it and claimFocus
   * clears it.
   */
  public static Unit[] reserved = new Unit[2];
  public static int[] reservedX = new int[2];
  /**
   * Per-side runner request, set by a tap of key 256 or at random for controller 1 sides, consumed
   * once in tick mode 2.
   */
  public static boolean[] hold = new boolean[2];

  public Unit() {
    // -1 leaves route following off until setRouteIndex is called.
    idleFrames = 5;
    turnState = -1;
  }

  /**
   * Reads six squad entries at side.index * 66 + slot * 6, so side 1 slot 2 starts at 78; entries
   * 0 to 3 seed the grid values and entry 4 chooses how setTurnParams shifts them.
   */
  public final void refreshGrid() {
    int base = this.side.index * 66 + this.slot * 6;
    this.gridU = Game.squadData[base + 0];
    this.gridV = Game.squadData[base + 1];
    this.gridX = Game.squadData[base + 2];
    this.gridY = Game.squadData[base + 3];
    Game.squadNames[this.slot] = Game.playerNames[0][this.slot];
    // Entry 4 of 0 lowers all four grid values by 1, 2 raises them by 1, 3 raises them by 4, and
    // any other value leaves them as read before clamping.
    if(Game.squadData[base + 4] == 0) {
      this.setTurnParams(1, 1, 1, 1);
    } else if(Game.squadData[base + 4] == 2) {
      this.setTurnParams(-1, -1, -1, -1);
    } else if(Game.squadData[base + 4] == 3) {
      this.setTurnParams(-4, -4, -4, -4);
    } else {
      this.setTurnParams(0, 0, 0, 0);
    }

  }

  /**
   * Subtracts the deltas, passes each grid value through Game.clamp(…, 0, 3), then derives the
   * step lengths and ranges; delta -4 with gridU 1 gives 5, clamped to 3.
   */
  private void setTurnParams(int dGridX, int dGridY, int dGridU, int dGridV) {
    this.gridX -= dGridX;
    this.gridY -= dGridY;
    this.gridU -= dGridU;
    this.gridV -= dGridV;
    this.gridX = Game.clamp(this.gridX, 0, 3);
    this.gridY = Game.clamp(this.gridY, 0, 3);
    this.gridU = Game.clamp(this.gridU, 0, 3);
    this.gridV = Game.clamp(this.gridV, 0, 3);
    // Example: gridU 1 gives baseDir 1536, slowTurnDir 1280 and fineTurnDir 512; gridY 2 gives
    // stepSize 12.
    this.baseDir = 1536 + (1 - this.gridU) * 128;
    this.maxReach = this.baseDir;
    this.slowTurnDir = this.baseDir - 256;
    this.fineTurnDir = this.baseDir / 3;
    this.stepSize = 4 + this.gridY * 4;
    // Slot 0 has its own formulas: gridX 3 gives spread 4352 - 1152 = 3200 and gridY 2 gives
    // laneOffset 0; other slots get spread 2304 at gridX 3 and laneOffset 3840 at gridY 0.
    if(this.slot == 0) {
      this.spread = 4352 - this.gridX * 384;
      this.laneOffset = 512 - this.gridY * 256;
    } else {
      this.spread = 0 + this.gridX * 768;
      this.laneOffset = 2304 + (3 - this.gridY) * 512;
    }

  }

  public final boolean canAct() {
    // Latches arrived once a move target lies within maxReach; acting then also needs the facing
    // reached, the delay passed and the animation finished or looping.
    if(this.action == 1 && Game.approxHypot(this.targetX - this.x, this.targetY - this.y) <= this.maxReach) {
      this.arrived = true;
    }

    return this.facing == this.targetFacing && (this.action == 0 || this.arrived) && Game.frameCounter >= this.nextTime && (animDone || looping);
  }

  public final void resetTarget(boolean full) {
    // A full reset also drops mode to 0, aims at the current facing and forces stance 0 with
    // faceChanged so the frame is redrawn; the short form only drops the action. Both clear the
    // delay.
    if(full) {
      this.mode = 0;
      this.action = 0;
      this.targetFacing = this.facing;
      this.faceChanged = true;
      this.setState(0);
      this.arrived = false;
    } else {
      this.action = 0;
    }

    this.nextTime = 0L;
  }

  public final void delayMove(int frames) {
    // resetTarget clears nextTime, so the delay has to be set after it.
    this.resetTarget(false);
    this.nextTime = Game.frameCounter + (long)frames;
  }

  /**
   * Facing only turns toward targets farther than 1024, so short moves keep the current facing;
   * phase 0 with pendingMove makes stepMove compute one fresh velocity toward the target.
   */
  public final void moveTo(int tx, int ty) {
    int dir = directionOf(tx - this.x, ty - this.y);
    int dist = Game.approxHypot(this.x - tx, this.y - ty);
    this.action = 1;
    if(dist > 1024) {
      this.targetFacing = dir;
    }

    this.targetX = tx;
    this.targetY = ty;
    this.phase = 0;
    this.arrived = false;
    this.pendingMove = true;
    this.nextTime = 0L;
  }

  /**
   * Same as moveTo with a 512 turning threshold, so moderate moves also turn the unit.
   */
  public final void moveToIfFar(int tx, int ty) {
    int dir = directionOf(tx - this.x, ty - this.y);
    this.action = 1;
    if(Game.approxHypot(this.x - tx, this.y - ty) > 512) {
      this.targetFacing = dir;
    }

    this.targetX = tx;
    this.targetY = ty;
    this.phase = 0;
    this.arrived = false;
    this.pendingMove = true;
    this.nextTime = 0L;
  }

  /**
   * Phase 3 makes stepMove step along the new facing instead of toward targetX/targetY.
   */
  private void setFacing(int dir) {
    this.targetFacing = dir;
    this.phase = 3;
    this.action = 1;
    this.arrived = false;
    this.nextTime = 0L;
  }

  public final void turnTo(int dir) {
    // -1 means turn back to homeDir; units on controller 1 sides also lose their queued action.
    this.targetFacing = dir != -1?dir:this.homeDir;
    if(this.side.controller == 1) {
      this.resetTarget(false);
    }

  }

  public final void pursueTarget(int tx, int ty) {
    this.action = 2;
    this.targetX = tx;
    this.targetY = ty;
    // A runner reserved for this side replaces the given target with its position.
    if(reserved[this.side.index] != null) {
      this.targetX = reserved[this.side.index].x;
      this.targetY = reserved[this.side.index].y;
    }

    // In Team.state 0, when side.forwardX of the target is not negative or a runner exists, the
    // target is led along x toward the attack direction: with a runner by 13107 or 21845 at
    // random, otherwise by a quarter of the distance capped so distance plus lead stays within
    // 65536; distance 40000 leads 10000 and 60000 leads 5536. The result is clamped to ±132608.
    if(Team.state == 0 && (this.side.forwardX(this.targetX) >= 0 || reserved[this.side.index] != null)) {
      int lead;
      if(reserved[this.side.index] != null) {
        if(Game.randomRange(0, 1) != 0) {
          lead = 65536 / 5;
        } else {
          lead = 65536 / 3;
        }
      } else {
        int dist = Game.approxHypot(this.targetX - this.x, this.targetY - this.y);
        lead = dist >> 2;
        if(lead > 65536 - dist) {
          lead = 65536 - dist;
        }
      }

      if(!this.side.attacksRight) {
        lead = -lead;
      }

      int newX = this.targetX + lead;
      if(newX >= 132608) {
        newX = 132608;
      } else if(newX <= -132608) {
        newX = -132608;
      }

      this.targetX = newX;
    }

    this.phase = -1;
    int dir;
    // Turns only when the target direction is more than one step from facing, so small corrections
    // keep the current run.
    if(Team.state == 0 && !sameDirection(dir = directionOf(this.targetX - this.x, this.targetY - this.y), this.facing)) {
      this.targetFacing = dir;
    }

  }

  /**
   * beginAction later passes this delay from phase to kick as its fourth argument; facing turns on
   * any mismatch, but only in Team.state 0.
   */
  public final void attackAt(int tx, int ty, int delay) {
    this.action = 3;
    this.targetX = tx;
    this.targetY = ty;
    this.phase = delay;
    if(Team.state == 0) {
      int dir = directionOf(tx - this.x, ty - this.y);
      if(dir != this.facing) {
        this.targetFacing = dir;
      }
    }

  }

  public final void fireAt(int base) {
    int dir;
    // In matchMode 99 a hint is rescheduled 25 frames ahead before anything else.
    if(Game.matchMode == 99) {
      Team.hintUntil = Game.frameCounter + 25L;
      Team.hintVisible = false;
    }

    // inView both decides whether firing is possible and fills aimMinY/aimMaxY; a controller 0
    // side maps radarX linearly onto that range, 83 giving aimMinY and 124 giving aimMaxY, while
    // other sides pick at random in it widened by spread. Out of view the fire becomes an attack
    // toward the point chooseTarget(facing, 2) stored.
    if(this.inView()) {
      this.action = 4;
      this.targetX = this.side.attacksRight?135168:-135168;
      if(this.side.controller == 0) {
        this.targetY = aimMinY + (aimMaxY - aimMinY) * (Game.radarX - 83) / 41;
      } else {
        this.targetY = Game.randomRange(aimMinY - this.spread, aimMaxY + this.spread);
      }

      // phase adds up to spread of random extra to the caller's base.
      this.phase = base + Game.randomRange(0, this.spread);
    } else {
      this.action = 3;
      this.chooseTarget(this.facing, 2);
      this.targetX = rallyX;
      this.targetY = rallyY;
      this.phase = 0;
    }

    if(Team.state == 0) {
      dir = directionOf(this.targetX - this.x, this.targetY - this.y);
      if(!sameDirection(dir, this.facing)) {
        this.targetFacing = dir;
      }
    }

  }

  public final void escort() {
    // escort and flank do nothing while the opponent's keeper is in mode 8.
    if(this.opponent.keeper.mode != 8) {
      this.action = 5;
    }

  }

  public final void flank() {
    if(this.opponent.keeper.mode != 8) {
      this.action = 6;
    }

  }

  public final void holdPosition() {
    this.action = 7;
  }

  /**
   * Turns on route following; tick then tracks the opponent unit at this index.
   */
  public final void setRouteIndex(int index) {
    this.turnState = 0;
    this.routeIndex = index;
  }

  public final void clearRoute() {
    this.turnState = -1;
  }

  public final void tick() {
    if(this.claimed) {
      this.claimTicks++;
    }

    if(this.selected) {
      this.handleInput();
    }

    // The engaged unit adds to the shared engagedTicks; only the last released holder advances
    // guardTicks.
    if(this.engaged) {
      engagedTicks++;
    } else if(previousFocus == this) {
      guardTicks++;
    }

    // Route following: assignMarker sets Team.markX/markY for the marked opponent, and the unit
    // walks there when in stance 1 or more than 2560 away.
    if(this.turnState == 0) {
      Unit target = this.opponent.units[this.routeIndex];
      this.side.assignMarker(target.slot, Team.teams[this.side.index].markStyle);
      if(this.stance == 1 || Game.approxHypot(Team.markX - this.x, Team.markY - this.y) > 2560) {
        this.moveToIfFar(Team.markX, Team.markY);
      }
    }

    switch(this.mode) {
    case 0:
    case 1:
      // While a non-looping animation plays, stances 2 to 7 can still be cut short by canHarass or
      // canEngage; stances 8 and 10 only keep the ball attached when engaged.
      if(!animDone && !looping) {
        if(this.stance == 2 || this.stance == 3 || this.stance == 4 || this.stance == 5 || this.stance == 6 || this.stance == 7) {
          if(this.canHarass()) {
            this.handOff();
            return;
          }

          if(this.canEngage()) {
            this.resolveSelection();
            return;
          }
          break;
        }

        if(this.stance != 8 && this.stance != 10 || !this.engaged) {
          break;
        }

        carryBall(this);
        return;
      }

      // Once the animation ends, stance 8 without the ball pauses, a hold action starts a chase,
      // and a pending turn is taken one turnStep per tick before the action runs.
      if(this.stance == 8 && !this.engaged) {
        this.pause(this.stepSize);
        return;
      }

      if(this.action == 7) {
        this.startChase(false);
        return;
      }

      if(this.targetFacing != this.facing) {
        if(this.canHarass()) {
          this.handOff();
          return;
        }

        if(this.canEngage()) {
          this.resolveSelection();
          return;
        }

        this.turnStep();
        return;
      }

      switch(this.action) {
      case 0:
        this.reset();
        break;
      case 1:
        this.stepMove();
        break;
      case 2:
        this.beginAction(2, false);
        break;
      case 3:
        this.beginAction(3, false);
        break;
      case 4:
        this.beginAction(4, false);
        break;
      case 5:
        this.searchLeader();
        break;
      case 6:
        this.defend();
        break;
      case 8:
        this.seizeSpot();
        break;
      default:
        break;
      }

      // After the action, canHarass and canEngage get another chance in the same tick.
      if(this.canHarass()) {
        this.handOff();
        return;
      }

      if(this.canEngage()) {
        this.resolveSelection();
        return;
      }
      break;
    case 2:
    case 3:
    case 4:
      // Stance 109 places the ball 3072 ahead at height 3840 on frame 2 and kicks it toward
      // lastX/lastY with phase, completing the delayed kick startCharge set up.
      if(this.engaged && this.mode == 3 && this.stance == 109 && this.frame == 2) {
        setStepFromDir(3072, this.facing);
        Actor.ball.x = this.x + stepX;
        Actor.ball.y = this.y + stepY;
        Actor.ball.z = 3840;
        this.releaseFocus();
        this.kick(1, this.lastX, this.lastY, this.phase, -1, -1);
      }

      if(animDone) {
        // After a kick animation a unit beyond y ±86016 walks back to that line; otherwise it
        // pauses for half its stepSize.
        if(this.y > 86016) {
          this.reset();
          this.moveToIfFar(this.x, 86016);
          return;
        }

        if(this.y < -86016) {
          this.reset();
          this.moveToIfFar(this.x, -86016);
          return;
        }

        this.pause(this.stepSize >> 1);
        return;
      }

      if(this.mode != 2) {
        break;
      }

      // On controller 1 sides a kick whose target advances can randomly request a runner; hold,
      // from here or a key tap, is consumed once by reserveSlot.
      if(this.side.controller == 1 && this.side.advance(this.lastX) > 0 && Game.randomRange(0, 9) <= 4 && reserved[this.side.index] == null) {
        hold[this.side.index] = true;
      }

      if(hold[this.side.index]) {
        hold[this.side.index] = false;
        this.reserveSlot();
        return;
      }
      break;
    case 5:
      // Modes 5 and 6 resolve the challenge during early frames (below 2 or 3) and after the
      // animation pause while anyone still holds focus, else reset.
      if(animDone) {
        if(focus != null) {
          this.pause(this.stepSize);
          return;
        }

        this.reset();
        return;
      }

      if(this.frame < 2) {
        this.engageLeader();
        return;
      }
      break;
    case 6:
      if(animDone) {
        if(focus != null) {
          this.pause(this.stepSize);
          return;
        }

        this.reset();
        return;
      }

      if(this.frame < 3) {
        this.pursueAndAttack();
        return;
      }
      break;
    case 7:
      this.processInput();
      return;
    case 8:
      // Mode 8 drops its action once the ball is gone; a selected holder past 50 engaged ticks is
      // forced to kick toward the point chooseTarget act 3 stores.
      if(!this.engaged) {
        this.resetTarget(false);
      }

      if(this.selected && engagedTicks > 50) {
        this.chooseTarget(this.facing, 3);
        this.attackAt(rallyX, rallyY, 3840);
      }

      if(!animDone) {
        break;
      }

      // Stances 103 and 104 end in stance 107 with the ball held and input unlocked; 107 moves on
      // to seizeSpot, 108 outside the penalty area under refereeMode 0 calls sendHelp, and a
      // queued attack starts the charge toward its target.
      if(this.stance != 104 && this.stance != 103) {
        if(this.stance == 107) {
          this.seizeSpot();
          return;
        }

        if(Game.refereeMode == 0 && this.stance == 108 && Team.state == 0 && !this.side.inPenaltyArea(this.x, this.y)) {
          this.sendHelp();
          return;
        }

        if(this.action == 3) {
          this.lastX = this.targetX;
          this.lastY = this.targetY;
          this.startCharge();
          return;
        }
        break;
      }

      Actor.keeperHolding = true;
      inputLocked = false;
      this.setState(107);
      return;
    case 9:
      if(!animDone) {
        break;
      }

      // Mode 9 keeps the unit still in stance 0 until stunUntil passes, then resets it.
      this.vy = 0;
      this.vx = 0;
      if(this.stunUntil <= Game.frameCounter) {
        this.reset();
        return;
      }

      this.setState(0);
      break;
    default:
      break;
    }

  }

  public final void reset() {
    this.vx = 0;
    this.vy = 0;
    this.mode = 0;
    this.action = 0;
    this.targetFacing = this.facing;
    this.setState(0);
    // carryBall keeps the ball attached when this unit still holds it.
    if(this.engaged) {
      carryBall(this);
    }

  }

  private void stepMove() {
    // The arrival check runs only for phase 0; outside mode 1 the radius shrinks to 512, and on
    // arrival the unit snaps onto the target and resets.
    if ( this.phase == 0 ) {
      if ( this.mode != 1 ) {
        this.maxReach = 512;
      }

      if ( Game . approxHypot( this.targetX - this.x, this.targetY - this.y ) <= this.maxReach ) {
        this.arrived = true;
        this.x = this.targetX;
        this.y = this.targetY;
      }

      // Overshoot check: arrived once the next step would move away from the target
      if ( !this.arrived && !this.selected && this.engaged ) {
        this.arrived = Game . approxHypot( this.targetX - ( this.x + this.vx ), this.targetY - ( this.y + this.vy ) ) > Game . approxHypot( this.targetX - this.x, this.targetY - this.y );
      }

      if ( this.arrived ) {
        this.reset();
        return;
      }
    }

    int dir;
    // Phase 0 computes one velocity per moveTo (pendingMove) unless active, and later ticks keep
    // it; phase 3 steps along facing when engaged or turned away from homeDir, otherwise toward
    // the ball.
    if ( this.phase == 0 ) {
      dir = -1;
      if ( this.pendingMove && !this.active ) {
        dir = this.engaged ? this.slowTurnDir : this.baseDir;
        setStepTowards( dir, this.targetX - this.x, this.targetY - this.y );
        this.pendingMove = false;
      }

      this.setState( 1 );
    } else if ( this.phase == 3 ) {
      dir = this.engaged ? this.slowTurnDir : this.baseDir;
      if ( this.engaged || this.facing != this.homeDir ) {
        setStepFromDir( dir, this.facing );
      } else {
        setStepTowards( dir, ball.x - this.x, ball.y - this.y );
      }

      this.setState( 1 );
    } else {
      dir = -1;
    }

    // A new step sets the arrival radius to 256 + step / 2, e.g. 1024 for 1536; except at facings
    // 3 and 7, vector and radius are then multiplied by (step * radarScale >> 8) and divided by
    // Game.approxDist of the vector.
    if ( dir != -1 ) {
      this.maxReach = 256 + ( dir >> 1 );
      this.vx = stepX;
      this.vy = stepY;
      int len;
      if ( this.facing != 3 && this.facing != 7 && ( len = Game.approxDist( this.vx, this.vy ) ) != 0 ) {
        int scaled = dir * Game . radarScale >> 8;
        this.vx = this.vx * scaled / len;
        this.vy = this.vy * scaled / len;
        this.maxReach = this.maxReach * scaled / len;
      }
    }

    // Outside Team.state 0 facing snaps to the velocity direction instead of turning through
    // turnStep.
    if ( Team . state != 0 && this.facing != directionOf( this.vx, this.vy ) && ( this.vx != 0 || this.vy != 0 ) ) {
      if ( this.phase == 0 || this.phase == 3 ) {
        this.facing = directionOf( this.vx, this.vy );
        this.setState( this.stance );
      }
    }

    this.mode = 1;
    this.action = 1;
    if ( this.engaged ) {
      carryBall( this );
    }
  }

  /**
   * Heads for the ball at baseDir and consumes pendingMove so stepMove does not compute another
   * step.
   */
  private void followUnit() {
    setStepTowards( this.baseDir, ball.x - this.x, ball.y - this.y );
    this.vx = stepX;
    this.vy = stepY;
    this.pendingMove = false;
    this.setState( 1 );
  }

  /**
   * Runs along the ball's own velocity at fineTurnDir, not toward its position.
   */
  private void chaseUnit() {
    setStepTowards( this.fineTurnDir, ball.vx, ball.vy );
    this.vx = stepX;
    this.vy = stepY;
    this.setState( 1 );
  }

  /**
   * angleDiff gives -3 to 4 and ±3 is folded to ±2: 4 reverses at once with stance 7, ±2 turns two
   * steps with stance 4 or 5 when engaged, ±1 turns one step; only single steps of an unclaimed
   * unit keep velocity. dir stays 4 except for single steps, and an engaged unit steers toward a
   * point 1024 ahead at that rate.
   */
  private void turnStep() {
    int dir = 4;
    int delta = Unit . angleDiff( this.facing, this.targetFacing );
    if ( ( delta != 1 && delta != -1 ) || this.claimed ) {
      this.vx = 0;
      this.vy = 0;
    }

    if ( delta == 3 ) {
      delta = 2;
    } else if ( delta == -3 ) {
      delta = -2;
    }
    switch ( delta ) {
      case -3:
      case 3:
      case 4:
        this.faceChanged = true;
        this.setState( 7 );
        dir = 4;
        this.facing = this .facing + delta & 7;
        break;
      case -2:
        if ( this.engaged ) {
          this.faceChanged = true;
          this.setState( 4 );
        }

        this.facing = this .facing - 2 & 7;
        break;
      case -1:
      case 1:
        this.facing = this .facing + delta & 7;
        dir = 1;
        break;
      case 2:
        if ( this.engaged ) {
          this.faceChanged = true;
          this.setState( 5 );
        }

        this.facing = this .facing + 2 & 7;
        break;
      default:
        break;
    }

    if ( this.engaged ) {
      setStepFromDir( 1024, this.facing );
      this.steerTo( this.x + this.vx + stepX, this.y + this.vy + stepY, dir );
    }
  }

  /**
   * Stance 16 slides along facing at baseDir with friction one fifth of the velocity against it;
   * other stances stop dead. Mode 9 then holds, facing homeDir, until stunUntil.
   */
  private void pause(int durationFrames) {
    this.stunUntil = Game.frameCounter + (long)durationFrames;
    if (this . stance == 16 ) {
      setStepFromDir( this.baseDir, this.facing );
      this . vx = stepX;
      this . vy = stepY;
      this . frictionX = -this . vx / 5;
      this . frictionY = -this . vy / 5;
    } else {
      this . vx = 0;
      this . vy = 0;
      this . frictionY = 0;
      this . frictionX = 0;
    }
    this . mode = 9;
    this . action = 0;
    this . facing = this . homeDir;
    this . targetFacing = this . homeDir;
    if ( animDone ) {
      this.setState( 0 );
    }
  }

  /**
   * Team.callFoul(7, …) is made for the other side index (1 - index) at this position, skipped
   * under refereeMode 2 and outside Team.state 0.
   */
  private void sendHelp() {
    if ( Game . refereeMode == 2 ) {
      return;
    }

    if ( Team . state == 0 ) {
      Team . callFoul( 7, 1 - this.side.index, this.x, this.y );
    }
  }

  private boolean canEngage() {
    if (focus != null) {
      return false;
    }
    // For 3 ticks after a release, units of the side opposite the last holder, and the last holder
    // itself, are blocked; its teammates are not.
    if ( guardTicks < 3 ) {
      if ( previousFocus != null && previousFocus.side.index != this.side.index ) {
        return false;
      }
      if ( previousFocus == this ) {
        return false;
      }
    }

    if ( Team . state != 0 ) {
      return false;
    }

    // Within 20480: close (at most 1024) with a low ball (z at most 3584) wins outright, a high
    // ball whose path point is also high loses, otherwise Actor.canReach decides.
    if ( this.distance < 20480 ) {
      if ( this.distance <= 1024 && ball.z <= 3584 ) {
        return true;
      } else if ( ball.z > 3584 && pathZ[ Actor.pathIndex ] > 3584 ) {
        return false;
      } else {
        boolean reachable = Actor.canReach( this . x, this . y, 0 );
        // A teammate of the last holder, with touchState 0, gets one step of lookahead: the next
        // position must be reachable and the path point must lie in the 1024 sector
        // Game.isInsideSector tests between the two positions.
        if ( !reachable && touchState == 0 && previousFocus != null && previousFocus.side.index == this.side.index ) {
          int nx = this . x + this . vx;
          int ny = this . y + this . vy;
          if ( canReach( nx, ny, 0 ) && Game.isInsideSector( pathX[ Actor.pathIndex ], pathY[ Actor.pathIndex ], this . x, this . y, nx, ny, 1024 ) ) {
            reachable = true;
          }
        }

        return reachable;
      }
    } else {
      return false;
    }
  }

  /**
   * prepareFollow takes the ball first; then a reserved runner of this side receives a pass and is
   * cleared, or a selected holder runs its queued action: 2 passes unless key 256 is still held, 3
   * attacks with the edge fallback when no teammate matched, 4 fires with a random base up to
   * 8448.
   */
  private void resolveSelection() {
    int dir = directionOf( ball.vx, ball.vy );
    int cur;
    if ( this.vx == 0 && this.vy == 0 ) {
      cur = dir;
    } else {
      cur = directionOf( this.vx, this.vy );
    }

    int delta = Math . abs( angleDiff( cur, dir ) );
    int sel = this . queuedAction;
    int faceDir;
    if ( pendingFace == - 1 ) {
      faceDir = this.facing;
    } else {
      faceDir = pendingFace;
    }

    this . prepareFollow();
    if ( reserved[this.side.index] != null && reserved[this.side.index] != this) {
      Unit runner = reserved[this.side.index];
      this.pursueTarget(runner.x, runner.y);
      reserved[this.side.index] = null;
    } else if (this.selected && this.engaged && sel != -1) {
      if (sel == 2) {
        if (!Game.isHeld(256)) {
          this.chooseTarget(faceDir, 0);
          this.pursueTarget(rallyX, rallyY);
        }
      } else if (sel == 3) {
        if (!this.chooseTarget(faceDir, 1) && this.isOnEdge()) {
          dragStrength = 8;
          this.retreatToEdge();
        }

        this.attackAt(rallyX, rallyY, 3840);
      } else if (sel == 4) {
        this.fireAt(Game.randomRange(0, 8448));
      }
    }

    pendingFace = -1;
  }

  private void prepareFollow() {
    int mult;
    // A still ball uses multiplier 2; a ball moving two or more steps off facing gets stance 8 and
    // multiplier 4, first being pulled 1024 in front when close with touchState 0; a ball
    // facesPoint accepts gets stance 10 and multiplier 4.
    if ( ball . vx == 0 && ball . vy == 0 ) {
      mult = 2;
    } else if ( Math . abs( angleDiff( this.facing, directionOf( ball.vx, ball.vy ) ) ) >= 2 ) {
      if ( this.distance < 1024 && touchState == 0 ) {
        setStepFromDir( 1024, this.facing );
        ball.x = this.x + stepX;
        ball.y = this.y + stepY;
      }

      this.setState( 8 );
      mult = 4;
    } else if ( this . facesPoint( ball . x, ball . y ) ) {
      this . setState( 10 );
      mult = 4;
    } else {
      mult = 2;
    }

    // The unit claims focus, then steers toward a point 1024 ahead plus its velocity times the
    // multiplier.
    setStepFromDir( 1024, this.facing );
    this . claimFocus();
    this . steerTo( this.x + stepX + this.vx * mult, this.y + stepY + this.vy * mult, mult );
  }

  private void beginAction(int newMode, boolean indicator) {
    // Without the indicator only the holder proceeds, and outside Team.state 0 a holder farther
    // than 1024 follows the ball instead.
    if (!indicator) {
      if (!this.engaged) {
        return;
      }

      if (this.distance > 1024 && Team.state != 0) {
        this.followUnit();
        return;
      }
    }

    this.vy = 0;
    this.vx = 0;
    // The branch is chosen by ball z - vz: the set-piece taker enters stance 46 at 5120, up to
    // 2048 uses stances 11, 12 or 18 with kick types 0, 1, 2, up to 6144 lifts the ball to 6144,
    // and anything higher is chased. Each kicking branch first sets Team.state to 0 and clears
    // setPieceActive.
    int height = ball.z - ball.vz;
    if (Actor.setPieceReady && Team.setPieceTaker == this) {
      Team.state = 0;
      Team.setPieceActive = false;
      this.mode = newMode;
      this.facing = directionOf(this.targetX - this.x, this.targetY - this.y);
      this.setState(46);
      this.releaseFocus();
      Actor.setPieceReady = false;
      ball.z = 5120;
      // For the set-piece taker only mode 3 kicks here; other modes just enter stance 46.
      if (this.mode == 3) {
        this.lastX = this.targetX;
        this.lastY = this.targetY;
        this.kick(0, this.lastX, this.lastY, 0, -1, -1);
      }
    } else if (height <= 2048) {
      Team.state = 0;
      Team.setPieceActive = false;
      this.mode = newMode;
      if (newMode == 2) {
        this.setState(11);
      } else if (newMode == 3) {
        this.setState(12);
      } else if (newMode == 4) {
        this.setState(18);
      }

      this.releaseFocus();
      if (newMode == 2) {
        this.kick(0, this.targetX, this.targetY, 0, -1, -1);
        Game.playSound(1);
      } else if (newMode == 3) {
        this.kick(1, this.targetX, this.targetY, this.phase, -1, -1);
        Game.playSound(1);
      } else if (newMode == 4) {
        this.kick(2, this.targetX, this.targetY, this.phase, -1, -1);
        Game.playSound(2);
      }

      this.lastX = this.targetX;
      this.lastY = this.targetY;
    } else if (height <= 6144) {
      Team.state = 0;
      Team.setPieceActive = false;
      ball.z = 6144;
      if (indicator) {
        this.claimFocus();
      }

      this.mode = newMode;
      this.setState(13);
      this.releaseFocus();
      if (newMode == 2 || newMode == 3) {
        this.kick(0, this.targetX, this.targetY, 0, -1, -1);
        Game.playSound(1);
      } else if (newMode == 4) {
        this.kick(2, this.targetX, this.targetY, this.phase, -1, -1);
        Game.playSound(2);
      }

      this.lastX = this.targetX;
      this.lastY = this.targetY;
    } else {
      this.chaseUnit();
    }

    // targetFacing follows facing so tick does not start a turn after the kick.
    this.targetFacing = this.facing;
  }

  private void searchLeader() {
    // Acts only while an opponent holds focus, otherwise the action is dropped; slot 0 inside its
    // penalty area starts a boosted chase instead.
    if (focus != null && focus.side.index != this.side.index) {
      if (this.slot == 0 && this.side.inPenaltyArea(this.x, this.y)) {
        this.facing = this.homeDir;
        this.targetFacing = this.facing;
        this.startChase(true);
        pendingMode = -2;
      } else {
        int i;
        // A slide (stance 16) needs an unselected moving unit whose squad entry 3 beats the
        // holder's entry 2 by at least 2 and a passing draw; otherwise the unit stops facing
        // homeDir in stance 14. Either way it tries engageLeader at once.
        if (!this.selected && this.mode == 1 && Game
            .squadData[this.side.index * 66 + this.slot * 6 + 3]
            - Game.squadData[focus.side.index * 66 + focus.slot * 6 + 2] >= 2
            && Game.randomRange(0, 9) < 5) {
          this.setState(16);
        } else {
          this.vx = 0;
          this.vy = 0;
          this.facing = this.homeDir;
          this.targetFacing = this.facing;
          this.setState(14);
        }

        this.mode = 5;
        // panic is off against a holder in mode 0; otherwise the threshold is 50 plus 25 per point
        // gridY exceeds the holder's gridX, e.g. gridY 3 against gridX 1 gives 100, and panic
        // needs a draw above it.
        if (focus.mode == 0) {
          panic = false;
        } else {
          i = 50;
          if (this.gridY - focus.gridX > 0) {
            i += (this.gridY - focus.gridX) * 25;
          }

          panic = Game.randomRange(0, 99) > i;
        }

        this.engageLeader();
      }
    } else {
      this.action = 0;
    }

  }

  private void engageLeader() {
    if (focus != null && focus.side.index != this.side.index) {
      boolean flag;
      // Slot 0 in its penalty area only needs distance at most 3072; others need distance within
      // the larger of laneOffset and 3584 (laneOffset 3840 gives 3840), ball z at most 3584 and
      // facing within one step of homeDir.
      if (this.slot == 0 && this.side.inPenaltyArea(this.x, this.y)) {
        flag = this.distance <= 3072;
      } else {
        if (focus.slot == 0) {
          this.facing = this.homeDir;
        }

        flag = 3584 <= this.laneOffset ? this.distance <= this.laneOffset : this.distance <= 3584;
        flag = flag && ball.z <= 3584 && sameDirection(this.facing, this.homeDir);
        // Facing the same way as the holder adds a random check on controller 0 sides, and panic
        // cancels the win.
        if (flag && sameDirection(focus.facing, this.facing)) {
          flag = this.side.controller != 0?true:Game.randomRange(0, 9) < Game.pickByTab(8, 4, 2);
        }

        if (flag && panic) {
          flag = false;
        }

        int i;
        // A holder within 3584 that facesPoint this unit and faces the same way may instead be
        // stopped, and sendHelp is called.
        if (flag && Game.approxHypot(this.x - focus.x, this.y - focus.y) < 3584
            && focus.facesPoint(this.x, this.y) && sameDirection(this.facing, focus.facing)
            && ((i = Game.randomRange(0, 9)) < 5 && this.side.controller == 1 || i < 2 && this.side.controller == 0)) {
          flag = false;
          focus.setState(16);
          focus.vx = 0;
          focus.vy = 0;
          this.sendHelp();
        }
      }

      // On success, or always under refereeMode 6, the holder is stunned 5 frames and releases the
      // ball.
      if (flag || Game.refereeMode == 6) {
        focus.setState(16);
        focus.pause(5);
        focus.releaseFocus();
        if (this.mode == 7) {
          this.claimFocus();
          // previousFocus is the former holder: its releaseFocus stored it, and claimFocus finds
          // focus null so leaves it. A chasing unit keeps the ball, with a chance of sendHelp when
          // within one step of that holder's facing.
          if (Math.abs(angleDiff(this.facing, previousFocus.facing)) <= 1
              && Game.randomRange(0, 9) < 2) {
            this.sendHelp();
          }
        } else {
          Unit bounceFrom = null;
          // Otherwise a head-on meeting may deflect the ball off either unit, else it is kicked
          // 5120 ahead with kick type 5, and a selected unit keeps running to it.
          if (this.facing == (previousFocus.facing + 4 & 7)) {
            if (Game.randomRange(0, 1) == 0) {
              bounceFrom = previousFocus;
            } else {
              bounceFrom = this;
            }
          }

          this.claimFocus();
          this.releaseFocus();
          if (bounceFrom != null) {
            ball.vx = 4608;
            ball.vy = 4608;
            deflectOff(bounceFrom);
          } else {
            setStepFromDir(5120, this.facing);
            this.kick(5, ball.x + stepX, ball.y + stepY, 0, -1, -1);
          }

          if (this.selected && Team.state == 0) {
            this.turnState = 1;
          }
        }
      }

    } else {
      this.action = 0;
    }
  }

  private void defend() {
    if (focus != null && focus.side.index != this.side.index) {
      // Lunges 1024 along facing through setStepScaled, halved from a standstill, with friction a
      // twentieth of the velocity against it; enters mode 6 in stance 15 and resolves the first
      // frame immediately.
      setStepScaled(1024, this.facing);
      this.vx = stepX;
      this.vy = stepY;
      if (this.mode == 0) {
        this.vx >>= 1;
        this.vy >>= 1;
      }

      this.frictionX = -this.vx / 20;
      this.frictionY = -this.vy / 20;
      this.mode = 6;
      this.setState(15);
      this.pursueAndAttack();
      Game.playSound(3);
    } else {
      this.action = 0;
    }
  }

  private void pursueAndAttack() {
    if (focus != null && focus.side.index != this.side.index) {
      // Wins when facing within one step of homeDir, within 4352 and ball z at most 2048, unless
      // the holder facesPoint this unit and faces the same way, which stops the holder and calls
      // sendHelp.
      boolean flag = sameDirection(this.homeDir, this.facing)
          && this.distance <= 4352 && ball.z <= 2048;
      if (flag && focus.facesPoint(this.x, this.y) && sameDirection(this.facing, focus.facing)) {
        focus.setState(16);
        focus.vx = 0;
        focus.vy = 0;
        this.sendHelp();
        flag = false;
      }

      // On a win the holder's velocity is halved and it is stunned and released; if it does not
      // face this unit a random draw may deflect the ball, else it is kicked ahead with a lead of
      // six times this unit's velocity.
      if (flag) {
        focus.setState(16);
        focus.vx >>= 1;
        focus.vy >>= 1;
        Unit bounceFrom = null;
        if (!focus.facesPoint(this.x, this.y) && Game.randomRange(0, 2) == 0) {
          if (Game.randomRange(0, 1) == 0) {
            bounceFrom = focus;
          } else {
            bounceFrom = this;
          }
        }

        focus.pause(5);
        focus.releaseFocus();
        this.claimFocus();
        this.releaseFocus();
        if (bounceFrom != null) {
          ball.vx = 4608;
          ball.vy = 4608;
          deflectOff(bounceFrom);
        } else {
          setStepFromDir(5120, this.facing);
          this.kick(5, ball.x + stepX + this.vx * 6,
              ball.y + stepY + this.vy * 6,
              0, -1, -1);
        }
      }

    } else {
      this.action = 0;
    }
  }

  // Picks the nearest teammate (or a teammate's destination) in the given direction
  // within the distance band of the action and stores it in rallyX/rallyY/rallyLane.
  // Returns false when only a fallback point in that direction was stored.
  public final boolean chooseTarget(int dir, int act) {
    int minDist;
    int maxDist;
    int fallbackDist;
    boolean counterAttack;
    // Distance bands per act: 0 searches 12288 to 65536 and also mates' destinations, 7 extends to
    // 131072, 1 and 6 look far, 4 near; 3 skips the search, and acts not listed return false
    // without touching rally.
    if (act == 0) {
      minDist = 12288;
      maxDist = 65536;
      fallbackDist = 25600;
      counterAttack = true;
    } else if (act == 7) {
      minDist = 12288;
      maxDist = 131072;
      fallbackDist = 25600;
      counterAttack = false;
    } else if (act == 1) {
      minDist = 30720;
      maxDist = 122880;
      fallbackDist = 76800;
      counterAttack = false;
    } else if (act != 2 && act != 5) {
      if (act == 3) {
        setStepFromDir(122880, dir);
        rallyX = ball.x + stepX;
        rallyY = ball.y + stepY;
        rallyLane = -1;
        return false;
      }

      if (act == 4) {
        minDist = 6144;
        maxDist = 131072;
        fallbackDist = 25600;
        counterAttack = false;
      } else {
        if (act != 6) {
          return false;
        }

        minDist = 61440;
        maxDist = 122880;
        fallbackDist = 76800;
        counterAttack = false;
      }
    } else {
      // Acts 2 and 5 scale with dragStrength: 4 gives 20480 raised to 30720, max 51200 and
      // fallback 35840; 12 gives 102400 to 122880 after the cap with fallback 117760, since the
      // fallback uses the band before clamping.
      minDist = 10240 * (dragStrength - 2);
      maxDist = minDist + 30720;
      fallbackDist = minDist + maxDist >> 1;
      if (minDist < 30720) {
        minDist = 30720;
      }

      if (maxDist > 122880) {
        maxDist = 122880;
      }

      counterAttack = false;
    }

    // bestDist 0 means nothing found; every band's minimum is positive, so a real match never
    // stores 0.
    int bestDist = 0;
    int fallbackSlot = -1;
    int fbX = 0;
    int fbY = 0;

    for (int other = 0; other < 11; other++) {
      // Acts 4 and 6 skip the focus slot and slot 0 and read focus.slot, so they need a non-null
      // focus.
      if (other != this.slot && ((act != 4 && act != 6) || (focus.slot != other && other != 0))) {
        Unit mate = this.side.units[other];

        for (int pass = 0; pass < 2; pass++) {
          int px, py, face, dist;
          // Pass 0 uses the mate's position: for acts 4 and 6 direction and distance from this
          // unit, otherwise the reverse of the mate's homeDir and the mate's own distance. Pass 1,
          // only for act 0, uses destinations of mates with range 2 or 3, measured from the ball.
          if (pass == 0) {
            px = mate.x;
            py = mate.y;
            if (act != 4 && act != 6) {
              face = mate.homeDir + 4 & 7;
              dist = mate.distance;
            } else {
              face = directionOf(px - this.x, py - this.y);
              dist = Game.approxHypot(px - this.x, py - this.y);
            }
          } else {
            if (!counterAttack) {
              continue;
            }

            if (mate.range != 3 && mate.range != 2) {
              continue;
            }

            if (mate.destX == 0 && mate.destY == 0) {
              continue;
            }

            px = mate.destX;
            py = mate.destY;
            face = directionOf(px - Actor.ball.x, py - Actor.ball.y);
            dist = Game.approxHypot(px - Actor.ball.x, py - Actor.ball.y);
          }

          // Acts 4 and 6 accept a direction within one step; others need an exact match.
          if (act == 4 || act == 6) {
            if (!sameDirection(face, dir)) {
              continue;
            }
          } else if (face != dir) {
            continue;
          }

          // Act 5 remembers the last direction match, whatever its distance, as its fallback.
          if (act == 5) {
            fbX = px;
            fbY = py;
            fallbackSlot = other;
          }

          if ((dist >= minDist && dist <= maxDist) && (bestDist == 0 || dist < bestDist)) {
            rallyX = px;
            rallyY = py;
            rallyLane = other;
            bestDist = dist;
          }
        }
      }
    }

    if (bestDist == 0) {
      // Act 5 then aims fallbackDist toward that mate and still returns true; every other miss
      // goes fallbackDist along dir and returns false.
      if (act == 5 && fallbackSlot != -1) {
        setStepTowards(fallbackDist, fbX - Actor.ball.x >> 4, fbY - Actor.ball.y >> 4);
        rallyX = ball.x + stepX;
        rallyY = ball.y + stepY;
        rallyLane = -1;
        return true;
      } else {
        setStepFromDir(fallbackDist, dir);
        rallyX = ball.x + stepX;
        rallyY = ball.y + stepY;
        rallyLane = -1;
        return false;
      }
    } else {
      return true;
    }
  }

  public final boolean inView() {
    int screenY = this . side . forwardX( this . x );
    // Only a unit at least 53248 forward by side.forwardX is in view; it then sets the aim window
    // aimMinY..aimMaxY around y / 4.
    if ( screenY >= 53248 ) {
      int fc = this . facing;
      // Sides attacking left mirror facing, swapping 1 and 7, 2 and 6, 3 and 5 while 0 and 4 stay.
      if ( !this . side . attacksRight ) { fc = 8 - fc & 7; }
      // The half-width grows as the unit stands farther back: forward 135168 gives 24, 53248 gives
      // 53, plus 16 for facings 0 and 4 or 32 for 5 to 7, then times 256 plus 2 * spread; 24 with
      // spread 0 gives ±6144.
      int centerY = 24 + 29 * ( 135168 - screenY ) / 81920;
      if ( fc == 0 || fc == 4 ) {
        centerY += 16;
      } else if ( fc == 5 || fc == 6 || fc == 7 ) {
        centerY += 32;
      }
      centerY <<= 8;
      // The centre shifts by 8192 for facings 0 and 4 and by 4096 for 1, 3, 5, 7, negative for 0,
      // 1 and 7.
      int frontBack = this . y >> 2;
      if ( fc == 0 ) {
        frontBack -= 8192;
      } else if ( fc == 4 ) {
        frontBack += 8192;
      } else if ( fc == 1 || fc == 7 ) {
        frontBack -= 4096;
      } else if ( fc == 3 || fc == 5 ) {
        frontBack += 4096;
      }

      centerY += this . spread * 2;
      aimMinY = frontBack - centerY;
      aimMaxY = frontBack + centerY;
      // In Team.state 8 a controller 0 side gets 7680 extra each way and other sides a fixed
      // ±10240.
      if (Team . state == 8 ) {
        if (this.side.controller == 0) {
          aimMinY -= 7680;
          aimMaxY += 7680;
        } else {
          aimMinY = -10240;
          aimMaxY = 10240;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  public static Unit findClosestUnit(int teamIndex, boolean includeKeeper) {
    // Starts from slot 10 and scans slots 0 (or 1 without includeKeeper) to 9 with a strict
    // comparison, so ties keep slot 10 or the lower slot.
    Unit closest = Team.teams[teamIndex].units[10];
    int best = closest.distance;
    int index = includeKeeper?0:1;

    for (; index < 10; ++index ) {
      Unit candidate;
      if ((candidate = Team.teams[teamIndex].units[index]).distance < best ) {
        best = candidate.distance;
        closest = candidate;
      }
    }

    return closest;
  }

  private void processInput() {
    // Only stances 100 to 106 try a catch, and with touchState 9 only when a draw from 0 to 9 is
    // at most 7.
    if ( this . stance >= 100 && this . stance <= 106 && ( touchState != 9 || touchState == 9 && Game . randomRange( 0, 9 ) <= 7 ) ) {
      // A catch needs nobody holding focus, no boosted chase pending and the ball passing through
      // checkTargetBox.
      if ( focus == null && pendingMode >= -1 && this . checkTargetBox() ) {
        int ballSpeed = Game.approxHypot( Actor.ball.vx, Actor.ball.vy );
        boolean attack = true;
        boolean backStab = this . stance >= 100 && this . stance <= 106;
        // landY is the landing y shifted right by 8; beyond ±12 it lands far or near relative to
        // the attack direction, and stances 101, 104, 106 for near or 100, 103, 105 for far count
        // as wrongWay.
        int landY = ball.destY >> 8;
        boolean landsFar;
        if ( landY > 12 && !this.side.attacksRight || landY < -12 && this.side.attacksRight ) {
          landsFar = true;
        } else {
          landsFar = false;
        }

        landY = ball.destY >> 8;
        boolean landsNear;
        if ( landY > 12 && this.side.attacksRight || landY < -12 && !this.side.attacksRight ) {
          landsNear = true;
        } else {
          landsNear = false;
        }

        boolean wrongWay;
        if ( !landsNear || this . stance != 101 && this . stance != 104 && this . stance != 106 ) {
          if ( landsFar && ( this . stance == 100 || this . stance == 103 || this . stance == 105 ) ) {
            wrongWay = true;
          } else {
            wrongWay = false;
          }
        } else {
          wrongWay = true;
        }

        // A ball faster than spread can be lost: always when wrongWay, otherwise when
        // randomRange(0, 4) falls below min(excess / 1792, 2) + 2, e.g. excess 4000 gives count 2.
        if ( ( reserve == null || reserve.side.index != this.side.index ) && ( backStab || this.canEngage() ) ) {
          int excess = ballSpeed - this.spread;
          if ( excess > 0 ) {
            if ( wrongWay ) {
              attack = false;
            } else {
              int count = excess / 1792;
              if ( count > 2 ) {
                count = 2;
              }

              if ( Game.randomRange( 0, 4 ) < count + 2 ) {
                attack = false;
              }
            }
          }
        }

        // A catch moves the ball onto the unit with its velocity and no vertical speed; stances
        // 100 and 101 set height 2048, 105 and 106 keep it, others use the unit's z. A failed
        // catch may deflect the ball off this unit, always when wrongWay.
        if (attack) {
          Actor.ball.x = this.x;
          Actor.ball.y = this.y;
          if (this.stance != 100 && this.stance != 101) {
            if (this.stance != 105 && this.stance != 106) {
              Actor.ball.z = this.z;
            }
          } else {
            Actor.ball.z = 2048;
          }

          Actor.ball.vx = this.vx;
          Actor.ball.vy = this.vy;
          Actor.ball.vz = 0;
          this.claimFocus();
        } else if (Game.randomRange(0, 3) > 0 || wrongWay) {
          Actor.deflectOff(this);
          this.claimFocus();
          this.releaseFocus();
        }
      } else if (pendingMode < -1 && (this.stance == 103 || this.stance == 104) && this.frame < 2) {
        this.engageLeader();
      }

      hitCount++;
    }

    // The holder is moved onto the ball position.
    if (this.engaged) {
      this.setPosition(ball.x, ball.y);
      Actor.keeperHolding = true;
    }

    if (this.animDone) {
      // After the animation facing snaps: 103 maps facing 2 to 3 and 6 to 7, 104 maps 2 to 7 and 6
      // to 3, and 100, 101, 105, 106 face 0 or 2 by the sign of x; all then hold stance 107.
      if (this.stance == 100 || this.stance == 101 || this.stance == 105
          || this.stance == 106
          || this.stance >= 102 && this.stance <= 104) {
        this.vx = 0;
        this.vy = 0;
        if (this.stance == 103) {
          this.targetFacing = this.facing = (this.facing - 1 & 7) / 2 * 2 + 3 & 7;
        } else if (this.stance == 104) {
          this.targetFacing = this.facing = (this.facing - 1 & 7) / 2 * 2 + 7 & 7;
        } else if (this.stance != 100 && this.stance != 105) {
          if (this.stance == 101 || this.stance == 106) {
            this.targetFacing = this.facing = this.x <= 0 ? 0 : 2;
          }
        } else {
          this.targetFacing = this.facing = this.x <= 0 ? 2 : 0;
        }

        this.setState(107);
        return;
      }

      // Stance 107 with the ball goes to seizeSpot; without it the unit pauses a quarter of
      // stepSize, other stances half.
      if (this.stance == 107) {
        if (this.engaged) {
          this.seizeSpot();
          return;
        }

        this.pause(this.stepSize >> 2);
        return;
      }

      this.pause(this.stepSize >> 1);
    }
  }

  private boolean checkTargetBox() {
    int left, right, top, bottom;
    // The stance picks a lateral half-width and height band; laneOffset widens it sideways and,
    // when positive, vertically, e.g. stance 102 with 512 gives ±2048 and 0 to 6656 after the
    // bottom is clamped at 0.
    if (stance == 102) {
      left = -1536;
      right = 1536;
      top = 6144;
      bottom = 0;
    } else if (stance != 100 && stance != 101) {
      if (stance != 103 && stance != 104) {
        if (stance != 105 && stance != 106) {
          left = -1536;
          right = 1536;
          top = 6144;
          bottom = 0;
        } else {
          left = -3072;
          right = 3072;
          top = 8704;
          bottom = 6144;
        }
      } else {
        left = -3072;
        right = 3072;
        top = 6144;
        bottom = 0;
      }
    } else {
      left = -1536;
      right = 1536;
      top = 12800;
      bottom = 0;
    }

    left = left - this.laneOffset;
    right = right + this.laneOffset;
    if (this.laneOffset > 0) {
      top += this.laneOffset;
      bottom -= this.laneOffset;
    }

    if (bottom < 0) {
      bottom = 0;
    }

    // Controller 1 sides get an adjustment from Game.pickByTab; facings 0 and 4 lay the box across
    // x, others across y.
    if (this.side.controller == 1) {
      left += Game.pickByTab(256, 0, -256);
      right -= Game.pickByTab(256, 0, -256);
    }

    return this.facing != 0 && this.facing != 4?
        Actor.ball.passesThrough(3, this.x, this.y + left, this.y + right, this.z + top, this.z + bottom) :
        Actor.ball.passesThrough(2, this.y, this.x + left, this.x + right, this.z + top, this.z + bottom);
  }

  private void startChase(boolean useBoost) {
    // Aims at expectedX/Y/Z when nobody holds focus, else at the ball, and picks a stance by
    // distance, height above 6144 and the sign of rel.
    if (Game.matchMode == 99 && !Team.diveRequested) {
      return;
    }

    hitCount = 0;
    pendingMode = useBoost ? -2 : -1;
    this.vx = 0;
    this.vy = 0;
    this.mode = 7;
    int tx = focus == null ? expectedX : Actor.ball.x;
    int ty = focus == null ? expectedY : Actor.ball.y;
    int tz = focus == null ? expectedZ : Actor.ball.z;
    this.facing = this.targetFacing = this.homeDir;
    int dist = Game.approxHypot(tx - this.x, ty - this.y);
    int selfDir = this.homeDir;
    int rel = angleDiff(this.facing, directionOf(tx - this.x, ty - this.y));
    // Without boost: under 3072 dives in place (102 under 1536) with pendingMode 2; 5120 to 10240
    // adds sideways velocity with pendingMode 3; 10240 or more only picks 103 or 104. Boosted
    // chases and 3072 to 5120 step 256 forward and choose 105/106 (mode 4) or 103/104 (mode 3).
    if (!useBoost && dist < 3072) {
      if (tz > 6144) {
        if (rel == 0) {
          if (this.x > 0) {
            this.setState(Actor.ball.vy <= 0 ? 100 : 101);
          } else {
            this.setState(Actor.ball.vy <= 0 ? 101 : 100);
          }
        } else {
          this.setState(rel >= 0 ? 100 : 101);
        }
      } else if (dist < 1536) {
        this.setState(102);
      } else {
        this.setState(rel >= 0 ? 103 : 104);
      }

      pendingMode = 2;
    } else if (!useBoost && dist >= 5120) {
      if (dist < 10240) {
        if (Team.diveRequested) {
          if (Team.diveDirection == 1) {
            this.vy = 1024;
          } else if (Team.diveDirection == -1) {
            this.vy = -1024;
          }

          this.vx = tx <= 0 ? 512 : -512;
        } else {
          setStepFromDir(256, selfDir);
          this.vx = stepX;
          this.vy = stepY;
        }

        if (tz > 6144) {
          this.setState(rel >= 0 ? 100 : 101);
        } else {
          this.setState(rel >= 0 ? 103 : 104);
        }

        pendingMode = 3;
      } else {
        this.setState(rel >= 0 ? 103 : 104);
      }
    } else {
      if (useBoost) {
        setStepFromDir(256, this.facing);
      } else {
        setStepFromDir(256, selfDir);
      }

      this.vx = stepX;
      this.vy = stepY;
      if (tz > 6144) {
        this.setState(rel >= 0 ? 105 : 106);
        pendingMode = 4;
      } else {
        this.setState(rel >= 0 ? 103 : 104);
        pendingMode = 3;
      }
    }

    // A dive request is used once.
    Team.diveRequested = false;
  }

  private boolean canHarass() {
    // Only slot 0, after the guard window, in its penalty area, within 2048 of the ball at height
    // under 3072, facing less than three steps from homeDir, with no holder and no reserve from
    // its own side.
    return this.slot == 0 && guardTicks >= 3 && Team.state == 0 && focus == null
        && (reserve == null || reserve.side.index != this.side.index)
        && this.side.inPenaltyArea(this.x, this.y) && this.distance < 2048
        && Math.abs(angleDiff(this.homeDir, this.facing)) < 3 && ball.z < 3072;
  }

  private void handOff() {
    // Velocity is zeroed first so the copied ball velocity stops the ball on the unit; tick clears
    // inputLocked when the stance 103/104 animation ends in mode 8.
    this.vx = 0;
    this.vy = 0;
    this.mode = 8;
    this.action = this.mode;
    this.setState(angleDiff(this.facing, this.homeDir) >= 0 ? 103 : 104);
    Actor.ball.x = this.x;
    Actor.ball.y = this.y;
    Actor.ball.z = this.z;
    Actor.ball.vx = this.vx;
    Actor.ball.vy = this.vy;
    Actor.ball.vz = this.vz;
    inputLocked = true;
    this.claimFocus();
  }

  private void seizeSpot() {
    // Pins the ball at height 6144, faces the attack direction (2 or 6) and holds in stance 108.
    this.vx = 0;
    this.vy = 0;
    this.setPosition(this.x, this.y);
    Actor.ball.z = 6144;
    this.mode = 8;
    this.action = this.mode;
    this.facing = this.side.attacksRight ? 2 : 6;
    this.targetFacing = this.facing;
    Actor.keeperHolding = true;
    this.setState(108);
  }

  private void startCharge() {
    // Stance 109 in mode 3 makes tick kick at frame 2 toward lastX/lastY.
    this.facing = this.side.attacksRight ? 2 : 6;
    this.targetFacing = this.facing;
    this.mode = 3;
    this.action = 3;
    this.setState(109);
  }

  public static boolean isPlayerEngaged() {
    // True after slot 0 releases the ball from stance 109, until guardTicks first advances.
    return focus == null && previousFocus != null && previousFocus.slot == 0
        && previousFocus.stance == 109 && guardTicks == 0;
  }

  public final void select() {
    // The previous selection loses its buffered input and action; slot 0 keeps its own action when
    // selected, and dragMode and lastDirPress restart.
    if (selectedUnit != this) {
      if (selectedUnit != null) {
        selectedUnit.bufferedDir = -1;
        selectedUnit.queuedAction = -1;
        selectedUnit.selected = false;
        selectedUnit.resetTarget(false);
      }

      this.selected = true;
      selectedUnit = this;
      if (this.slot != 0) {
        this.resetTarget(false);
      }

      lastDirPress = -1;
      dragMode = 0;
      this.turnState = -1;
      Game.selectionChanged = true;
    }
  }

  public static void deselectAll() {
    if (selectedUnit != null) {
      selectedUnit.bufferedDir = -1;
      selectedUnit.queuedAction = -1;
      selectedUnit.selected = false;
      selectedUnit.resetTarget(false);
      selectedUnit = null;
    }

    dragMode = 0;
  }

  private void handleInput() {
    // Runs in Team.state 0 outside matchMode 99, or during a set piece after 2 event ticks; while
    // a controller 1 holder keeps keeperHolding the unit walks to the origin.
    if ((Team.state == 0 && Game.matchMode != 99) || (Team.setPieceActive && Team.eventTicks > 2)) {
      if (keeperHolding && focus.side.controller == 1) {
        this.moveToIfFar(0, 0);
        return;
      }

      if (this.turnState == 3 && Game.anyKeyPressed()) {
        this.turnState = -1;
      }

      int power;
      // Tapping key 256 requests a runner for this side, except from slot 0 or while one is
      // pending.
      if (Game.wasKeyTapped(256) && reserved[this.side.index] == null && !hold[this.side.index]
          && this.slot != 0) {
        hold[this.side.index] = true;
      }

      // dragMode 2 charges by 2 while Game.isHeld(512), up to 12; on release chooseTarget act 2
      // uses the charge as its band, then the holder attacks or the action is queued.
      if (dragMode == 2) {
        if (Game.isHeld(512) && dragStrength < 12) {
          dragStrength += 2;
          if (dragStrength > 12) {
            dragStrength = 12;
          }
        } else {
          if (!this.chooseTarget(this.targetFacing, 2) && this.isOnEdge()) {
            this.retreatToEdge();
          }

          if (this.engaged) {
            this.attackAt(rallyX, rallyY, 0);
          } else {
            this.queuedAction = 3;
          }

          dragMode = 0;
          cooldownUntil = Game.frameCounter + 15L;
        }
      } else if (dragMode == 3) {
        // dragMode 3 charges by 3 with 1024 held; on release it fires with base 0 below 12, or
        // 8448 * power / 12 where power is 12 minus 0 to 3, e.g. 9 gives 6336. Both modes start a
        // 15 frame cooldown.
        if (Game.isHeld(1024) && dragStrength < 12) {
          dragStrength += 3;
          if (dragStrength > 12) {
            dragStrength = 12;
          }
        } else {
          if (this.engaged) {
            if (dragStrength < 12) {
              this.fireAt(0);
            } else {
              power = dragStrength - Game.randomRange(0, 3);
              this.fireAt(8448 * power / 12);
            }
          } else {
            this.queuedAction = 4;
          }

          dragMode = 0;
          cooldownUntil = Game.frameCounter + 15L;
        }
      } else if (!Team.setPieceActive && Game.isKeyPressed(1792)) {
        if (this.slot == 0 && this.mode == 8
            && (this.stance == 107 || this.stance == 108)) {
          this.chooseTarget(this.facing, 3);
          this.attackAt(rallyX, rallyY, 3840);
        } else if (this.claimed) {
          if (Game.isKeyPressed(256)) {
            this.queuedAction = 2;
          } else if (Game.isKeyPressed(512)) {
            dragMode = 2;
            dragStrength = 4;
          } else if (Game.isKeyPressed(1024)) {
            // At x ≤ -44032 for a side attacking right (≥ 44032 otherwise) key 1024 attacks
            // instead of starting a fire charge.
            if (this.side.attacksRight ? this.x <= -44032 : this.x >= 44032) {
              this.queuedAction = 3;
            } else {
              dragMode = 3;
              dragStrength = 1;
            }
          }
        } else if (this.engaged) {
          if (Game.isKeyPressed(256)) {
            System.out.println("=bbbbbbbbbb");
            // With a pass receiver set, the pass goes to Team.passX/passY and a receiver already
            // within 1024 of that point is reset.
            if (Team.passReceiver == null) {
              this.chooseTarget(this.targetFacing, 0);
              this.pursueTarget(rallyX, rallyY);
            } else {
              this.pursueTarget(Team.passX, Team.passY);
              if (Game.approxHypot(Team.passReceiver.x - Team.passX, Team.passReceiver.y - Team.passY) <= 1024) {
                Team.passReceiver.reset();
              }
            }
          } else if (Game.isKeyPressed(512)) {
            dragMode = 2;
            dragStrength = 4;
          } else if (Game.isKeyPressed(1024)) {
            if (this.side.attacksRight ? this.x <= -44032 : this.x >= 44032) {
              this.chooseTarget((byte) (this.side.attacksRight?2:6), 1);
              this.attackAt(rallyX, rallyY, 3840);
            } else {
              dragMode = 3;
              dragStrength = 1;
            }
          }
        } else if (focus != null && this.side != focus.side) {
          if (this.opponent.keeper.mode != 8) {
            if (Game.isKeyPressed(256)) {
              System.out.println("=ccccccccccccc");
              if (this.distance <= 3584) {
                this.escort();
              } else {
                this.turnState = 3;
                this.side.setMarking(this.slot, focus.slot);
                this.moveToIfFar(Team.pressX, Team.pressY);
              }
            } else if (Game.isKeyPressed(512)) {
              this.flank();
            } else if (Game.isKeyPressed(1024)) {
              this.flank();
            }
          }
        } else {
          this.turnState = 1;
          if (Game.isKeyPressed(256)) {
            this.queuedAction = 2;
            System.out.println("=ddddddddddddddddd");
          } else if (Game.isKeyPressed(512)) {
            this.queuedAction = 3;
          } else if (Game.isKeyPressed(1024)) {
            this.queuedAction = 4;
          }
        }
      }

      if (this.action == 1 || this.action == 0) {
        int dir = -1;

        int key;
        // isHeld(1 << k) for k 0 to 7 gives direction k + 1 & 7, a later k overriding, so k 7
        // gives 0.
        for (key = 0; key <= 7; key++) {
          if (Game.isHeld(1 << key)) {
            dir = key + 1 & 7;
          }
        }

        if (dir != -1 && (this.turnState == 1 || this.claimed)) {
          pendingFace = dir;
        }

        if (this.claimed) {
          this.updateClaim(dir);
          return;
        }

        // Holding 256 without a new press makes a unit without the ball escort when within
        // laneOffset of a holder, or run at the ball.
        if (Game.isHeld(256) && !Game.isKeyPressed(256) && !this.engaged) {
          System.out.println("=eeeeeeeeeeeee");
          if (this.distance < this.laneOffset && focus != null) {
            this.escort();
            return;
          }

          this.moveToIfFar(ball.x, ball.y);
          return;
        }

        if (this.turnState == 1) {
          this.moveToIfFar(ball.x, ball.y);
          if (dir != -1) {
            this.bufferedDir = dir;
            return;
          }
        } else if (this.turnState == 3) {
          if (this.arrived || this.distance < 3584) {
            this.escort();
            this.turnState = -1;
            return;
          }
        } else {
          // A direction press with a loose ball starts chasing; with someone holding focus it
          // clears queued input, cancels a nudge and turns through setFacing.
          if (dir != -1) {
            if (focus == null) {
              this.turnState = 1;
              this.bufferedDir = dir;
            } else {
              this.bufferedDir = -1;
              this.queuedAction = -1;
              if (dragMode == 4) {
                dragMode = 0;
                dragStrength = 0;
              }

              this.setFacing(dir);
            }

            lastDirPress = dir;
            return;
          }

          // After release while moving, a holder that pressed a direction keeps stepping that way
          // for up to 6 more ticks (dragMode 4), then stops; others stop at once.
          if (this.mode == 1) {
            if (dragMode == 0) {
              if (lastDirPress != -1 && this.engaged) {
                dragMode = 4;
                dragStrength = 0;
                this.setFacing(lastDirPress);
                return;
              }

              this.resetTarget(false);
              return;
            }

            if (dragMode == 4) {
              if (dragStrength < 6) {
                ++dragStrength;
                this.setFacing(lastDirPress);
                return;
              }

              dragMode = 0;
              lastDirPress = -1;
              this.resetTarget(false);
              return;
            }
          } else if (this.mode == 0 && !this.engaged && !this.claimed
              && this.facing != this.homeDir) {
            this.turnTo(-1);
          }
        }
      }
      return;
    }
  }

  private void retreatToEdge() {
    // Tries act 5 toward x = side.forwardX(135168), y 0; if nothing matches, act 2 along direction
    // 4 when y ≤ 0, else 0.
    int dir = directionOf(this.side.forwardX(135168) - this.x, 0 - this.y);
    byte fallbackDir = (byte)(this.y <= 0?4:0);
    if (!this.chooseTarget(dir, 5)) {
      this.chooseTarget(fallbackDir, 2);
    }

  }

  public final void claimFocus() {
    // Clears the side's reservation when this is the runner or not claimed; the old holder becomes
    // previousFocus.
    if (reserved[this.side.index] != null
        && (reserved[this.side.index] == this || !this.claimed)) {
      hold[this.side.index] = false;
      reserved[this.side.index] = null;
    }

    if (focus != null) {
      focus.engaged = false;
      previousFocus = focus;
    }

    this.engaged = true;
    focus = this;
    engagedTicks = 0;
    if (this.side.controller == 0) {
      this.checkTargetBox();
    }

    // Releases both claims and clears queued input and turnState of all 22 units of both teams;
    // when the opponent is controller 0, the closest non-keeper unit of team 0 is selected.
    releaseAllSlots();
    hadRoute = false;

    for (int i = 0; i < 11; i++) {
      Team.homeTeam.units[i].bufferedDir = -1;
      Team.homeTeam.units[i].queuedAction = -1;
      Team.homeTeam.units[i].turnState = -1;
      Team.awayTeam.units[i].bufferedDir = -1;
      Team.awayTeam.units[i].queuedAction = -1;
      Team.awayTeam.units[i].turnState = -1;
    }

    if (this.opponent.controller == 0) {
      findClosestUnit(0, false).select();
    }

  }

  public final void releaseFocus() {
    // Any unit but slot 0 records the holder in reserve; guardTicks restarts the 3 tick guard
    // window canEngage and canHarass check.
    if (this.slot == 0 && focus == this) {
      keeperHolding = false;
    }

    this.engaged = false;
    if (this.slot != 0) {
      reserve = focus;
    }

    previousFocus = focus;
    focus = null;
    guardTicks = 0;
  }

  public final void claimSlot() {
    // Stage 1 starts updateClaim; only one claimant per side index is kept.
    if (!this.claimed) {
      if (claims[this.side.index] != null) {
        claims[this.side.index].claimed = false;
      }

      this.claimed = true;
      this.claimTicks = 0;
      this.claimStage = 1;
      claims[this.side.index] = this;
    }
  }

  public static void releaseAllSlots() {
    if (claims[0] != null) {
      claims[0].claimed = false;
      claims[0].claimStage = 0;
      claims[0] = null;
    }

    if (claims[1] != null) {
      claims[1].claimed = false;
      claims[1].claimStage = 0;
      claims[1] = null;
    }

  }

  private void updateClaim(int dir) {
    // Stage 1 heads once for a grounded ball, else its landing point, exact at skillLevel 1 and
    // otherwise offset by up to 8 << 8 each way. Stage 2 waits for arrival and then turns home
    // when allowed, stage 3 waits for the animation, and stage 4 follows a grounded ball.
    switch (claimStage) {
    case 1:
      if (ballGrounded) {
        moveToIfFar(ball.x, ball.y);
      } else if (this.side.skillLevel == 1) {
        moveToIfFar(ball.destX, ball.destY);
      } else {
        moveToIfFar(ball.destX + (Game.randomRange(-8, 8) << 8),
            ball.destY + (Game.randomRange(-8, 8) << 8));
      }

      claimStage = 2;
      return;
    case 2:
      if (this.arrived) {
        if (this.facing != this.homeDir && this.targetFacing != this.homeDir
            && !Actor.inZone(this.x, this.y, 4) && !this.canEngage()) {
          this.turnTo(-1);
        }

        claimStage = 3;
        return;
      }

      if (ballGrounded) {
        moveToIfFar(ball.x, ball.y);
        return;
      }
      break;
    case 3:
      if (animDone || looping) {
        claimStage = 4;
        return;
      }
      break;
    case 4:
      if (ballGrounded) {
        moveToIfFar(ball.x, ball.y);
        return;
      }

      if (selected) {
        // A selected unit runs to the ball on a direction near homeDir while touchState is 0.
        if (Actor.touchState == 0 && dir != -1 && sameDirection(dir, this.homeDir)) {
          moveToIfFar(ball.x, ball.y);
        }

        if (hadRoute) {
          this.arrived = false;
        }
      }
      break;
    default:
      break;
    }

  }

  /**
   * Stores stance, marks stances 0 and 1 as looping and maps the stance to a base animation index,
   * then picks a direction offset and mirror flag from facing.
   */
  private void setState(int newStance) {
    this . stance = newStance;
    this . looping = this . stance == 0 || this . stance == 1;
    int anim = 0;

    switch ( newStance ) {
      case 0:
        // Stance 0 uses animation 39 for the event unit of Team.state 3 from its third event tick.
        if ( Team . state == 3 && this . side . index == Team . eventTeam && this . slot == Team . eventSlot && Team . eventTicks >= 3 ) {
          anim = 39;
        } else {
          anim = 0;
        }
        break;
      case 1:
        anim = 22;
        break;
      case 4:
      case 5:
        anim = 15;
        break;
      case 6:
      case 7:
        if ( this . engaged ) { anim = 19; }
        break;
      case 8:
      case 10:
        anim = 10;
        break;
      case 11:
        anim = 5;
        break;
      case 12:
        anim = 34;
        break;
      case 14:
        anim = 5;
        break;
      case 15:
        anim = 29;
        break;
      case 16:
        anim = 27;
        break;
      case 18:
        anim = 34;
        break;
      case 46:
        anim = 41;
        break;
      case 102:
        anim = 0;
        break;
      case 103:
      case 104:
        anim = 6;
        break;
      case 105:
      case 106:
        anim = 0;
        break;
      case 107:
        anim = 2;
        break;
      case 108:
        anim = 4;
        break;
      case 109:
        anim = 35;
        break;
      default:
        break;
    }

    // Slot 0 draws stances 0 to 46 and 109 from sprite sheet 0 and the rest from sheet 1, with
    // stance 107 without the ball shown as stance 0; a sheet change forces a redraw.
    if ( this . slot == 0 ) {
      if ( this . engaged && ( newStance == 0 || newStance == 1 ) ) {
        keeperHolding = false;
      }

      SpriteSheet tmpS;
      if ( newStance >= 0 && newStance <= 46 ) {
        tmpS = SpriteSheet . sprites[ 0 ];
      } else if ( newStance == 107 && !this . engaged ) {
        newStance = 0;
        anim = 0;
        tmpS = SpriteSheet . sprites[ 0 ];
      } else if ( newStance == 109 ) {
        tmpS = SpriteSheet . sprites[ 0 ];
      } else {
        tmpS = SpriteSheet . sprites[ 1 ];
      }

      if ( this . sheet != tmpS ) {
        this . faceChanged = true;
        this . sheet = tmpS;
      }
    }

    // dirIdx is facing - 1 wrapped to 0..7 and facings 6, 7 and 0 are mirrored: facing 0 gives 7,
    // mirrored to 1, the index facing 2 uses.
    int dirIdx = this . facing - 1 & 7;
    boolean flip = dirIdx > 4 ? true : false;
    boolean doAnim = true;
    switch ( newStance ) {
      case 0:
        if ( anim == 39 ) {
          if ( this . y > 0 ) {
            flip = true;
          } else {
            flip = false;
            anim = 40;
          }
          dirIdx = 0;
        } else {
          if ( flip ) {
            dirIdx = 8 - dirIdx;
          }
        }
        break;
      case 1:
      case 8:
      case 10:
      case 11:
      case 12:
      case 14:
      case 15:
      case 18:
      case 102:
      case 107:
        if ( flip ) {
          dirIdx = 8 - dirIdx;
        }
        break;
      // Stances 4 and 5 use four frames, 16 and 46 two by side, 100 to 106 four with fixed
      // mirroring, and 108 and 109 add 1 or 2 to the animation when mirrored; stances with no case
      // leave the frame unchanged.
      case 4:
        dirIdx >>= 1;
        flip = dirIdx == 3;
        break;
      case 5:
        dirIdx = 4 - ( dirIdx >> 1 ) & 3;
        flip = dirIdx != 3;
        break;
      case 6:
      case 7:
        if ( flip ) {
          dirIdx = 8 - dirIdx >> 1;
        } else {
          dirIdx >>= 1;
        }
        break;
      case 16:
      case 46:
        if ( this . facing > 2 && this . facing <= 7 ) {
          dirIdx = 1;
        } else {
          dirIdx = 0;
        }
        break;
      case 100:
      case 103:
      case 105:
        dirIdx /= 2;
        flip = false;
        break;
      case 101:
      case 104:
      case 106:
        dirIdx = 4 - ( dirIdx >> 1 ) & 3;
        flip = true;
        break;
      case 108:
        dirIdx = 0;
        if ( flip ) {
          anim++;
        }
        break;
      case 109:
        dirIdx = 0;
        if ( flip ) {
          anim += 2;
        }
        break;
      default:
        doAnim = false;
        break;
    }

    // faceChanged or a mirror change makes setFrame refresh, and faceChanged is cleared
    // afterwards.
    if (doAnim) {
      if (this.flipped != flip) {
        this.faceChanged = true;
      }

      this.flipped = flip;
      this.setFrame(anim + dirIdx, this.faceChanged);
      this.faceChanged = false;
    }

  }

  /**
   * Half-plane test relative to this unit chosen by facing; facing 0 accepts points with larger y,
   * facing 2 points with smaller x.
   */
  public final boolean facesPoint(int xPos, int yPos) {
    int i = xPos - this.x;
    int j = yPos - this.y;
    switch (this.facing) {
      case 0:
        return j > 0;

      case 1:
        return j > i;

      case 2:
        return i < 0;

      case 3:
        return j < -i;

      case 4:
        return j < 0;

      case 5:
        return j < i;

      case 6:
        return i > 0;

      case 7:
        return j > -i;

      default:
        return false;
    }
  }

  /**
   * Half-plane test for an explicit dir: 0 larger x, 2 larger y, 4 smaller x, 6 smaller y, odd
   * dirs by a sum or difference of the offsets.
   */
  public final boolean isInDirection(int xPos, int yPos, int dir) {
    int i = xPos - this.x;
    int j = yPos - this.y;
    switch (dir) {
      case 0:
        return i > 0;

      case 1:
        return j > -i;

      case 2:
        return j > 0;

      case 3:
        return j > i;

      case 4:
        return i < 0;

      case 5:
        return j < -i;

      case 6:
        return j < 0;

      case 7:
        return j < i;

      default:
        return false;
    }
  }

  /**
   * Maps a vector to 0..7: 0 for negative y, 2 positive x, 4 positive y, 6 negative x, and a zero
   * vector gives 0. The slope |dy * 256 / dx| picks an axis at 618 or more or 106 or less and a
   * diagonal between, e.g. (256, -256) gives slope 256 and direction 1.
   */
  public static int directionOf(int dx, int dy) {
    if(dx == 0) {
      return dy <= 0?0:4;
    } else if(dy == 0) {
      return dx <= 0?6:2;
    } else {
      int slope;
      if((slope = (dy << 8) / dx) < 0) {
        slope = -slope;
      }

      if(slope >= 618) {
        return dy <= 0?0:4;
      } else if(slope <= 106) {
        return dx <= 0?6:2;
      } else if(dx > 0) {
        return dy <= 0?1:3;
      } else {
        return dy <= 0?7:5;
      }
    }
  }

  /**
   * Signed steps in -3..4: 7 to 1 gives -6 + 8 = 2, and 1 to 6 gives 5 - 8 = -3.
   */
  public static int angleDiff(int from, int to) {
    int diff;
    return (diff = to - from) > 4 ? diff - 7 - 1 : (diff < -3 ? diff + 7 + 1 : diff);
  }

  /**
   * True for equal or adjacent directions, including the wrap between 0 and 7.
   */
  public static boolean sameDirection(int a, int b) {
    int diff;
    return ((diff = b - a) < 2 && diff > -2) || diff == 7 || diff == -7;
  }

  /**
   * Diagonals use amount * 362 >> 9 per axis, so 1024 gives 724; a dir outside 0..7 leaves
   * stepX/stepY unchanged.
   */
  public static void setStepFromDir(int amount, int dir) {
    int comp;
    switch (dir) {
      case 0:
        stepX = 0;
        stepY = -amount;
        return;

      case 1:
        stepX = comp = amount * 362 >> 9;
        stepY = -comp;
        return;

      case 2:
        stepX = amount;
        stepY = 0;
        return;

      case 3:
        stepX = comp = amount * 362 >> 9;
        stepY = comp;
        return;

      case 4:
        stepX = 0;
        stepY = amount;
        return;

      case 5:
        stepX = -(comp = amount * 362 >> 9);
        stepY = comp;
        return;

      case 6:
        stepX = -amount;
        stepY = 0;
        return;

      case 7:
        stepX = -(comp = amount * 362 >> 9);
        stepY = -comp;
        return;

      default:
        break;
    }
  }

  /**
   * Scales (dx, dy) to length amount using Game.approxHypot; a zero vector gives a zero step.
   */
  public static void setStepTowards(int amount, int dx, int dy) {
    int len;
    if ((len = Game.approxHypot(dx, dy)) == 0) {
      stepX = 0;
      stepY = 0;
    } else {
      stepX = amount * dx / len;
      stepY = amount * dy / len;
    }
  }

  /**
   * After setStepFromDir the step is rescaled to amount * radarScale >> 8 over its Game.approxDist
   * length.
   */
  private static void setStepScaled(int amount, int dir) {
    setStepFromDir(amount, dir);
    int scaled = amount * Game.radarScale >> 8;
    int len;
    if ((len = Game.approxDist(stepX, stepY)) != 0) {
      stepX = stepX * scaled / len;
      stepY = stepY * scaled / len;
    }
  }

  /**
   * True beyond x 44032 in the attack direction and at least 23296 from y 0.
   */
  private boolean isOnEdge() {
    return (this.side.attacksRight ? this.x >= 44032 : this.x <= -44032) &&
        (this.y >= 23296 || this.y <= -23296);
  }

  /**
   * Marks this unit as its side's runner and records its x; setting animDone lets the next tick
   * treat it as free, facing side.attackDirection(2).
   */
  private void reserveSlot() {
    reserved[this.side.index] = this;
    reservedX[this.side.index] = this.x;
    this.runStarted = true;
    this.action = 1;
    this.mode = 1;
    this.animDone = true;
    this.targetFacing = this.side.attackDirection(2);
    this.facing = this.side.attackDirection(2);
  }
}
