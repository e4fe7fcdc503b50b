/**
 * Runs one footballer per instance through a per-tick state machine, and, with index 1000 and
 * 1001, the runner and chasers of a separate challenge round. Order methods such as moveTo,
 * passTo, aimShot, requestTackle and setScript only set actionState, targets and kickMode. think()
 * starts an order once facing and animation allow, moves the player through stateCode, and calls
 * the reception, kick, tackle and keeper routines that move Actor.player, the object this code
 * places, kicks and catches as the ball. Possession lives in shared statics: gainBall and loseBall
 * keep ballOwner, lastOwner, previousOwner, passTarget and the tick counters consistent, and
 * dirVector, aimVector and canPassTo return their results through static fields that callers read
 * straight after the call. setAnimation turns each logical animation and the current facing into a
 * sprite frame.
 */
public class Player2 extends Actor {
    /**
     * The player's own side; its players, side, tactic and facingRight steer passing, shooting,
     * restarts and stamina awards.
     */
    public Match team;
    /**
     * The other side as this code uses it: passTo and receiveBall scan its eleven players for
     * nearby markers, requestTackle checks its player 0, and spawnBall sets it to the team
     * opposite team.
     */
    public Match squad;
    /**
     * Index of this player in team.players and its row in Engine.squadData; role 0 takes the
     * keeper paths throughout.
     */
    public int role;
    public int lastMoveDist;
    /**
     * Points: 1 per completed pass, 2 per won tackle, shot or keeper save; applyTuning resets it.
     */
    public int scoreCount;
    /**
     * Speeds derived by setSpeedLevel from baseSpeed: runSpeed without the ball, sprintSpeed (256
     * less) when carrying, walkSpeed for side-steps, and kickSpeed and boostSpeed for sprinting
     * without and with the ball.
     */
    public int runSpeed;
    public int sprintSpeed;
    public int walkSpeed;
    public int kickSpeed;
    public int boostSpeed;
    /**
     * turnRate plus the level step; fall durations in think and the tackle code are derived from
     * it.
     */
    public int moveStep;
    public int reachX;
    public int reachY;
    public int maxStamina = 5;
    public int homeDir;
    public int distToBall;
    /**
     * Push flag set by the collision code; while it is set, runToTarget keeps the current velocity
     * instead of re-aiming.
     */
    public boolean hasPendingTurn;
    public int baseSpeed;
    public int turnRate;
    public int dribbleLimit;
    public int kickLimit;
    public int tuningRow = 2;
    /**
     * reachedTarget marks arrival of the current run; needsMove asks runToTarget to aim a new
     * velocity once.
     */
    public boolean reachedTarget;
    public boolean needsMove;
    /**
     * Arrival radius for runs, tied to the last speed runToTarget set.
     */
    private int reachRadius;
    /**
     * Frame count before which canAct reports busy; set by pauseFor.
     */
    private long idleTimeout;
    private long delayEnd;
    /**
     * What the player is doing now, the case think runs: 0 idle, 1 running, 2 to 4 kicking, 5
     * tackle, 6 slide, 7 dive, 8 keeper holding, 9 down, 10 delayed run, 11 script, 12 getting up,
     * 101 to 103 challenge.
     */
    public int stateCode;
    /**
     * The order waiting to run, started from states 0 and 1: 1 move, 2 pass, 3 long kick, 4 shot,
     * 5 tackle, 6 slide, 7 dive, 8 hold, 11 script, 101 to 103 challenge.
     */
    private int actionState;
    /**
     * Direction 0..7 as getDirection returns it; wantedFacing is where turnTowardWanted is
     * heading.
     */
    public int facing;
    public int wantedFacing;
    private int targetX2;
    private int targetY2;
    /**
     * Overloaded by order: the movement style for runs, the script for actionState 11, the
     * receiver index for passes, and the loft or power for long kicks and shots.
     */
    private int kickMode;
    /**
     * -1 none, 0 follow a teammate's shot spot, 1 play the free ball with the held aim, 3 chase to
     * tackle, 10 challenge runner walk-on.
     */
    public int followState = -1;
    private int followIndex;
    /**
     * -1 none, 2 pass, 3 long kick, 4 shot; executePendingAction plays it when the ball arrives.
     */
    public int pendingAction;
    /**
     * Direction to play the ball in on receipt, -1 for none.
     */
    public int aimDir;
    private int shotX;
    private int shotY;
    private long timeoutAt;
    /**
     * Per side: 0 no contest, 1 low ball, 2 high ball, set by tryAirPlay and cleared by startKick
     * after the lunge.
     */
    private static int[] contestState = new int[2];
    /**
     * Per side, the x and y of the trail point where tryAirPlay chose to meet the ball.
     */
    private static int[][] lastContactPos = new int[2][2];
    private int passX;
    private int passY;
    private int passMode;
    private int kickStartZ;
    /**
     * Player whose won tackle receiveBall credits if its own side collects the ball next.
     */
    private static Player2 tackler = null;
    /**
     * Result of canPassTo: the point, and the receiver index (-1 when the point has nobody).
     */
    public static int passTargetX;
    public static int passTargetY;
    public static int passTargetIndex;
    /**
     * y band from computeSideBounds that aimShot picks its target from.
     */
    public static int zoneMinY;
    public static int zoneMaxY;
    /**
     * Ball aim point that startDive uses when nobody holds the ball.
     */
    public static int passAimX;
    public static int passAimY;
    public static int passAimZ;
    /**
     * saveTick counts keeperSave calls during a save animation; a catch is allowed for saveTick in
     * catchStart..catchEnd, while catchStart -1 marks a dive without a window and -2 a tackling
     * dive.
     */
    private static int saveTick;
    private static int catchStart;
    private static int catchEnd;
    public boolean humanControlled = false;
    /**
     * The player under human control, or null; takeControl and releaseControl keep humanControlled
     * in step with it.
     */
    public static Player2 controlledPlayer;
    /**
     * passCounter: 0 none, 2 long-kick charge, 3 shot charge, 4 holding a turn after a carried
     * run; pressCounter is the charge or hold count.
     */
    public static int passCounter;
    public static int pressCounter = 0;
    // Set-piece power that carries the ball to the aimed spot (distance / 10240); 0 when none.
    public static int shotRange;
    public static int kickCounter = 0;
    /**
     * Set 15 frames ahead whenever handleInput releases a charged kick.
     */
    public static long lastBallTime;
    /**
     * Direction last chosen by the human while running, -1 for none.
     */
    private static int pendingPick;
    /**
     * sprinting picks the fast speeds; wantsStop tells toggleSprintCarry to keep the ball at the
     * feet instead of pushing it on.
     */
    public boolean sprinting;
    public boolean wantsStop;
    public boolean hasBall;
    /**
     * The holder of the ball, or null; gainBall and loseBall set it together with hasBall.
     */
    public static Player2 ballOwner;
    /**
     * Player who held the ball before the current holder, or who released it last.
     */
    public static Player2 lastOwner;
    /**
     * A sprinter running onto the ball it pushed ahead; gainBall and loseBall clear it.
     */
    public static Player2 passTarget;
    /**
     * The last outfield player to release the ball; keeper releases leave it unchanged.
     */
    public static Player2 previousOwner;
    public static int tickCount;
    public static int possessionTicks;
    public boolean inSetPiece;
    /**
     * At most one set-piece player per side, indexed by team.side.
     */
    public static Player2[] setPieceDefenders = new Player2[2];
    /**
     * runSetPiece step 1 to 4, or 5 while cushioning a ball in tryAirPlay.
     */
    private int setPieceState;
    private int cushionStartZ;
    private int setPieceTicks;
    /**
     * Set when runSetPiece stops a player short of the landing point; gainBall clears it.
     */
    private static boolean crossPassFlag;
    /**
     * Forces the next frame change in setAnimation to restart the animation.
     */
    private boolean animDirty = false;
    private int animId;
    /**
     * Scratch output of dirVector and the other vector helpers, overwritten by each call.
     */
    public static int velocityX;
    public static int velocityY;
    /**
     * Half width used by inWingZone, in units of 256.
     */
    public static int goalWidth = 192;
    public int goalX;
    public int shotPower;
    public int shotAngle;
    public int shotHeight;
    public int passPower;
    public int passAngle;
    public int passHeight;
    public int tackleRange;
    public int action;
    // The plan Match keeps for each player: the order it chose, the formation base cell and line
    // (0 keeper to 3 forward), the slot, grid, assigned and held cells, and the opponent role to
    // mark, planned and committed.
    public int orderCode;
    public int baseX;
    public int baseY;
    public int lineType;
    public int slotCol;
    public int slotRow;
    public int cellCol;
    public int cellRow;
    public int targetCol;
    public int targetRow;
    public int holdCol;
    public int holdRow;
    public int candidate;
    public int markedCandidate;
    // Appearance variant passed to the second sprite layer.
    public int variant;
    public int controlRange;
    public int contestRange;
    public int speedCap;
    public int accelCap;
    public int extraA;
    public int extraB;
    public int extraC;
    public boolean tackled = false;
    /**
     * The challenge runner (index 1000) from spawnBall; clearBalls sets it back to null.
     */
    public static Player2 ball;
    /**
     * Chasers (index 1001), ballCount of them in use; chaserDistances caches their distance to the
     * runner.
     */
    public static Player2[] looseBalls = new Player2[6];
    private static int[] chaserDistances = new int[6];
    public static int ballCount = 0;
    /**
     * Player the challenge figure under control is about to hit.
     */
    public static Player2 tackleTarget;
    /**
     * Set when a chaser catches the runner; setAnimation uses it to pick the runners' idle frames.
     */
    public static boolean kickOffDone;
    public static int sideScore;
    public static int timerSet;
    public static Player2 kickOffTeam;
    /**
     * Hits counted this round; resetTackled sets -1 and 22 ends the round in updateChallenge.
     */
    public static int ballEvent;

    /**
     * Loads the five per-role tuning values for this side from Engine.squadData, laid out as 66
     * entries per side and 6 per role, so side 1 role 3 starts at 66 + 18 = 84. Entry 0 lowers
     * baseSpeed by 128 per point above 1 (0 gives 1664, 2 gives 1408), entry 1 adds 2 turn steps
     * per point, entries 2 and 3 set the limits, and entry 4 picks the level for setSpeedLevel,
     * which must run after the bases here are set.
     */
    public void applyTuning() {
        scoreCount = 0;
        baseSpeed = 1536 + (1 - Engine.squadData[team.side * 66 + role * 6 + 0]) * 128;
        turnRate = 4 + Engine.squadData[team.side * 66 + role * 6 + 1] * 2;
        if (role == 0) {
            // Keeper limits shrink as the entries grow: entry 2 of 1 gives 3072 and entry 3 of 1
            // gives 256. Outfield players gain 768 of dribbleLimit per point of entry 2 and 512 of
            // kickLimit per point of entry 3 below 3.
            dribbleLimit = 4096 - Engine.squadData[team.side * 66 + role * 6 + 2] * 1024;
            kickLimit = 512 - Engine.squadData[team.side * 66 + role * 6 + 3] * 256;
        } else {
            dribbleLimit = 0 + Engine.squadData[team.side * 66 + role * 6 + 2] * 768;
            kickLimit = 2304 + (3 - Engine.squadData[team.side * 66 + role * 6 + 3]) * 512;
        }

        tuningRow = Engine.squadData[team.side * 66 + role * 6 + 4];
        // Copies the portrait frame that takeControl and hitTarget later pass to
        // Engine.showPortrait.
        Engine.roleFrame[role] = Engine.playerNames[0][role];
        setSpeedLevel(tuningRow);
    }

    /**
     * Derives the speed set from baseSpeed for level 0..4, each level below 4 costing 25 speed.
     * Example: baseSpeed 1536 at level 2 has step 2, so runSpeed 1486, sprintSpeed 1230, walkSpeed
     * 495, kickSpeed 1857 and boostSpeed 1601. The carrying speeds sprintSpeed and boostSpeed sit
     * 256 under their ball-free partners, which runToTarget and resumeRun pick when hasBall is
     * set.
     */
    public void setSpeedLevel(int level) {
        int step = 4 - level;
        runSpeed = baseSpeed - step * 25;
        // reachRadius starts at the run speed; runToTarget overwrites it with a value tied to the
        // speed it actually sets.
        reachRadius = runSpeed;
        sprintSpeed = runSpeed - 256;
        walkSpeed = runSpeed / 3;
        kickSpeed = runSpeed * 5 / 4;
        boostSpeed = kickSpeed - 256;
        moveStep = turnRate + step * 1;
        // reachX widens aimShot's random spread and caps the ball speed a keeper can hold in
        // keeperSave; reachY is the tackle reach in resolveTackle and the margin in ballInReach.
        // Example outfield with dribbleLimit 768, kickLimit 2304 and step 2: reachX 1074, reachY
        // 2100.
        if (role == 0) {
            reachX = dribbleLimit + step * 204;
            reachY = kickLimit - step * 51;
        } else {
            reachX = dribbleLimit + step * 153;
            reachY = kickLimit - step * 102;
        }
    }

    /**
     * Reports whether the player is free for a new order: not in the delayed-run state 10, facing
     * where it wants, either without a run or at its target, past any pause, with its animation
     * finished or looping, and not holding order 13 at the head of its team.actionQueue entry
     * while without the ball.
     */
    public boolean canAct() {
        if (stateCode == 10) {
            return false;
        }
        // A run counts as arrived within 512, so canAct can report free before runToTarget has
        // snapped the player onto the target.
        if (actionState == 1 && Engine.dist(targetX2 - posX, targetY2 - posY) <= 512) {
            reachedTarget = true;
        }
        return facing == wantedFacing
            && (actionState == 0 || reachedTarget)
            && Engine.frameCounter >= idleTimeout
            && (animDone || looping)
            && (team.actionQueue[role][0][0] != 13 || hasBall);
    }

    /**
     * full also drops the state machine to idle and restarts animation 0; otherwise only the
     * pending order is cleared and the current state plays on. Both clear idleTimeout, which
     * cancels any pauseFor.
     */
    public void resetMovement(boolean full) {
        if (full) {
            stateCode = 0;
            actionState = 0;
            wantedFacing = facing;
            // animDirty makes setAnimation restart the frame even when the idle animation is
            // already showing.
            animDirty = true;
            setAnimation(0);
            reachedTarget = false;
        } else {
            actionState = 0;
        }
        idleTimeout = 0;
    }

    /**
     * Stops the current run and blocks canAct until Engine.frameCounter passes the current count
     * plus the given amount, so the value is in frameCounter units.
     */
    public void pauseFor(int ms) {
        resetMovement(false);
        idleTimeout = Engine.frameCounter + ms;
    }

    /**
     * Enters state 10, in which think keeps the player running along its facing through resumeRun
     * until frameCounter passes delayEnd, then hands over to state 1.
     */
    public void delayFor(int ms) {
        delayEnd = Engine.frameCounter + ms;
        stateCode = 10;
    }

    /**
     * Orders a run to a point; think applies it once facing matches wantedFacing, then runToTarget
     * moves the player. diff is the signed turn from facing to the target direction, -3 to 4.
     */
    public void moveTo(int goalX, int goalY) {
        int dir = getDirection(goalX - posX, goalY - posY);
        int diff = angleDiff(facing, dir);
        int dist = Engine.dist(posX - goalX, posY - goalY);

        // Runs straight at the target when already facing it (unless action is 100), when
        // carrying the ball, or when the target is more than 16384 away. Otherwise the player
        // keeps facing homeDir and side-steps (kickMode 1) or backs off (kickMode 2, used for a
        // half-turn difference of 0 or 4).
        if (diff == 0 && action != 100 || hasBall || dist > 16384) {
            actionState = 1;
            // Within 1024 of the target the facing is left alone, so a short last step does not
            // spin the player round.
            if (dist > 1024) {
                wantedFacing = dir;
            }
            targetX2 = goalX;
            targetY2 = goalY;
            kickMode = 0;
        } else {
            actionState = 1;
            wantedFacing = homeDir;
            targetX2 = goalX;
            targetY2 = goalY;
            if (diff != 4 && diff != 0) {
                kickMode = 1;
            } else {
                kickMode = 2;
            }
        }

        // reachedTarget false and needsMove true make runToTarget aim a fresh velocity on its next
        // call; idleTimeout 0 lifts any pause.
        reachedTarget = false;
        needsMove = true;
        idleTimeout = 0;
    }

    /**
     * Variant of moveTo for chasing and set pieces. Its straight-run rule is looser: a turn of up
     * to one step, a facing already off homeDir, the ball, a set piece or a target beyond 12288
     * all allow a direct run.
     */
    public void moveToCareful(int goalX, int goalY, boolean careful) {
        int dir = getDirection(goalX - posX, goalY - posY);
        int diff = angleDiff(facing, dir);

        // Index 1000/1001 marks the challenge runners. They always face the
        // target and never side-step.
        if (index == 1000 || index == 1001) {
            wantedFacing = dir;
            actionState = 1;
            targetX2 = goalX;
            targetY2 = goalY;
            kickMode = careful ? 8 : 0;
        } else if (diff >= -1 && diff <= 1 || homeDir != facing || hasBall || inSetPiece || Engine.dist(posX - goalX, posY - goalY) > 12288) {
            actionState = 1;
            if (Engine.dist(posX - goalX, posY - goalY) > 512) {
                wantedFacing = dir;
            }
            targetX2 = goalX;
            targetY2 = goalY;
            // careful, or a target beyond 51200 in open play, makes the run a sprint (kickMode 8);
            // wantsStop false then makes a carrier push the ball ahead through toggleSprintCarry
            // instead of dribbling.
            if (careful || (Match.state == 0 && Engine.dist(posX - goalX, posY - goalY) > 51200)) {
                sprinting = true;
                wantsStop = false;
                kickMode = 8;
            } else {
                kickMode = 0;
            }
        } else {
            actionState = 1;
            targetX2 = goalX;
            targetY2 = goalY;
            if (diff == 4) {
                kickMode = 2;
            } else {
                kickMode = 1;
            }
        }

        reachedTarget = false;
        needsMove = true;
        idleTimeout = 0;
    }

    /**
     * Turns to a direction and runs along it without a fixed target. A player facing homeDir,
     * without the ball and outside a set piece, who would turn more than one step keeps facing and
     * walks that way instead, with the direction stored in targetX2 for runToTarget's kickMode 4
     * (sideways) or 5 (half turn back). Otherwise it turns and runs in kickMode 3, or 7 when
     * sprinting.
     */
    public void faceDirection(int dir) {
        if (index == 1000 || index == 1001) {
            wantedFacing = dir;
            kickMode = sprinting ? 7 : 3;
        } else {
            int diff = angleDiff(facing, dir);
            if ((diff < -1 || diff > 1) && homeDir == facing && !hasBall && !inSetPiece) {
                wantedFacing = facing;
                targetX2 = dir;
                if (diff == 4) {
                    kickMode = 5;
                } else {
                    kickMode = 4;
                }
            } else {
                wantedFacing = dir;
                kickMode = sprinting ? 7 : 3;
            }
        }

        actionState = 1;
        reachedTarget = false;
        idleTimeout = 0;
    }

    /**
     * Sets only the wanted facing; think turns the player a step or two per call through
     * turnTowardWanted before any run carries on.
     */
    public void setTargetDirection(int dir) {
        if (dir == -1) {
            wantedFacing = homeDir;
        } else {
            wantedFacing = dir;
        }

        // Only for computer teams (tactic 1) does the new facing also cancel the current run.
        if (team.tactic == 1) {
            resetMovement(false);
        }
    }

    public void setAimDir(int aim) {
        aimDir = aim;
    }

    /**
     * Orders a ground pass to a point; the third argument becomes kickMode and then passMode,
     * which startKick reads as the receiver's index in team.players (-1 for none). In open play a
     * pass into the half where team.fieldX is not negative is led ahead of the receiver.
     */
    public void passTo(int targetX2, int targetY2, int kickMode) {
        actionState = 2;
        this.targetX2 = targetX2;
        this.targetY2 = targetY2;

        if (Match.state == 0 && team.fieldX(this.targetX2) >= 0) {
            int dist = Engine.dist(this.targetX2 - posX, this.targetY2 - posY);
            // The lead is a quarter of the pass length, capped so length plus lead stays at 65536.
            // Example: a 40000 pass leads by 10000; a 60000 pass would lead by 15000 but is capped
            // at 5536.
            int step = dist >> 2;

            if (step > 65536 - dist) {
                step = 65536 - dist;
            }
            // The lead is taken along x toward the side team.facingRight points at.
            if (!team.facingRight) {
                step = -step;
            }

            int newX = this.targetX2 + step;
            if (newX >= 132608) {
                newX = 132608;
            } else if (newX <= -132608) {
                newX = -132608;
            }

            // Any of squad's eleven players inside a 7680 box around the led point cancels the
            // lead and keeps the original target.
            boolean blocked = false;
            for (int idx = 0; idx < 11; idx++) {
                if (squad.players[idx].posX >= newX - 7680 && squad.players[idx].posX <= newX + 7680 && squad.players[idx].posY >= this.targetY2 - 7680 && squad.players[idx].posY <= this.targetY2 + 7680) {
                    blocked = true;
                    break;
                }
            }

            if (!blocked) {
                this.targetX2 = newX;
            }
        }

        this.kickMode = kickMode;
    }

    /**
     * Queues a pass for the computer side; executePendingAction sends it to this point when the
     * player next receives the ball.
     */
    public void setShotTarget(int shotX, int shotY) {
        pendingAction = 2;
        this.shotX = shotX;
        this.shotY = shotY;
    }

    /**
     * Orders a lofted kick; kickMode is passed on as passMode to kickBall type 1 at release, and
     * the callers here use 7680.
     */
    public void longKickTo(int targetX2, int targetY2, int kickMode) {
        actionState = 3;
        this.targetX2 = targetX2;
        this.targetY2 = targetY2;
        this.kickMode = kickMode;
    }

    public void aimShot(int extra) {
        // In halfStage 99 each shot restarts the match cooldown 20 ticks ahead.
        if (Engine.halfStage == 99) {
            Match.roundStartTick = Engine.frameCounter + 20;
            Match.roundWon = false;
        }

        // computeSideBounds also fills the y range zoneMinY..zoneMaxY used below.
        // Inside shooting range this aims at the goal line, x ±135168. Otherwise it becomes a long
        // forward kick of 122880 with actionState 3.
        if (computeSideBounds()) {
            // Example for tactic 0: a zone from -10000 to 10000 with radarX 20 past sweepStart
            // aims at -10000 + 20000 * 20 / 41 = -244.
            actionState = 4;
            targetX2 = team.facingRight ? 135168 : -135168;
            if (team.tactic == 0) {
                // The human side (tactic 0) sweeps its aim across the zone over
                // 41 steps of Engine.radarX. The other side picks a random y widened by reachX.
                targetY2 = zoneMinY + (zoneMaxY - zoneMinY) * (Engine.radarX - Engine.sweepStart) / 41;
            } else {
                targetY2 = Engine.randomInRange(zoneMinY - reachX, zoneMaxY + reachX);
            }
            // The extra value, widened by up to reachX, becomes passMode; strikeInFlight and
            // updateKick count a shot as on target only when it is under 10240.
            kickMode = extra + Engine.randomInRange(0, reachX);
        } else {
            actionState = 3;
            targetX2 = posX + (team.facingRight ? 122880 : -122880);
            targetY2 = posY;
            kickMode = 0;
        }
    }

    /**
     * Queues a shot for executePendingAction on the next receipt.
     */
    public void requestShot() {
        pendingAction = 4;
    }

    /**
     * No tackle is ordered while squad's player 0 is in state 8, the holding state keeperCatch and
     * keeperHold set.
     */
    public void requestTackle() {
        if (squad.players[0].stateCode != 8) {
            actionState = 5;
        }
    }

    public void requestSlide() {
        if (squad.players[0].stateCode != 8) {
            actionState = 6;
        }
    }

    /**
     * Ordered dive; think starts it through startDive(false) once the current animation has ended.
     */
    public void requestDive() {
        actionState = 7;
    }

    /**
     * Makes think re-aim every tick at Match.shotX/Y, the spot team.setShot computes for the
     * followed teammate's role, re-issuing the run while the running animation plays or when the
     * spot is more than 2560 away.
     */
    public void followPlayer(int index) {
        followState = 0;
        followIndex = index;
    }

    public void stopFollowing() {
        followState = -1;
    }

    /**
     * Orders a scripted move played by runScripted; kickMode picks the script. Mode 1 turns toward
     * the point and starts a fresh run; modes 1, 2, 3 and 6 round a diagonal facing to the next
     * straight one.
     */
    public void setScript(int targetX2, int targetY2, int kickMode) {
        actionState = 11;
        this.targetX2 = targetX2;
        this.targetY2 = targetY2;
        this.kickMode = kickMode;
        if (kickMode == 1 || kickMode == 3 || kickMode == 6 || kickMode == 2) {
            int dir = facing;
            if (kickMode == 1) {
                dir = getDirection(this.targetX2 - posX, this.targetY2 - posY);
                wantedFacing = dir;
                reachedTarget = false;
                needsMove = true;
                idleTimeout = 0L;
            }
            // Scripted moves only use the four straight directions.
            if ((dir & 1) != 0) {
                // Example: direction 3 becomes 4 and direction 7 becomes 0.
                wantedFacing = dir + 1 & 7;
            }
        }
    }

    // Per-frame update: input, following and the state machine.
    public void think() {
        // setPieceTicks counts calls since joinSetPiece and drives the cushion timing in
        // tryAirPlay.
        if (inSetPiece) {
            setPieceTicks++;
        }
        // Human input runs before the state machine so orders it issues take effect this tick;
        // while a challenge runner exists, the challenge controls replace the normal ones.
        if (humanControlled) {
            if (ball != null) {
                handleChallengeInput();
            } else {
                handleInput();
            }
        }
        // The holder counts tickCount and refreshes zoneMinY/zoneMaxY every tick; the last owner
        // counts possessionTicks while the ball is loose, which receiveBall and canKeeperCatch
        // read as time since release.
        if (hasBall) {
            tickCount++;
            computeSideBounds();
        } else if (lastOwner == this) {
            possessionTicks++;
        }
        // During Match state 15, every fourth tick all normal players turn to face the challenge
        // runner held in ball.
        if (Match.state == 15 && (Match.phaseTicks & 3) == 0 && !hasBall && index != 1000 && index != 1001) {
            setTargetDirection(getDirection(ball.posX - posX, ball.posY - posY));
        }
        if (followState == 0) {
            Player2 followed = squad.players[followIndex];
            team.setShot(followed.role, Match.teams[team.side].tactic);
            if (animId == 1 || Engine.dist(Match.shotX - posX, Match.shotY - posY) > 2560) {
                moveToCareful(Match.shotX, Match.shotY, false);
            }
        }
        // stateCode is what the player is doing now and actionState the order waiting to start;
        // orders begin only from states 0 and 1.
        switch (stateCode) {
            case 0:
            case 1:
                // While a non-looping animation plays in these states, only the turn animations 2
                // to 7 may pick up the ball, and the stumble animations 8 and 10 keep dribbling a
                // held ball.
                if (!animDone && !looping) {
                    if (animId != 2 && animId != 3 && animId != 4 && animId != 5 && animId != 6 && animId != 7) {
                        if (animId != 8 && animId != 10 || !hasBall) {
                            break;
                        }
                        dribbleBall(this);
                        break;
                    }
                    if (canKeeperCatch()) {
                        keeperCatch();
                        break;
                    }
                    if (canReceiveBall()) {
                        receiveBall();
                    }
                    break;
                }
                // Animation 8 ending without the ball (controlBall knocks it ahead during 8) puts
                // the player down for moveStep ticks.
                if (animId == 8 && !hasBall) {
                    fallDown(moveStep);
                    return;
                }
                if (actionState == 7) {
                    startDive(false);
                    break;
                }
                // A pending turn is done before any order, but a catch or reception still gets
                // first try; a sprinter running onto its own pushed ball while facing homeDir does
                // not turn.
                if (wantedFacing != facing) {
                    if (canKeeperCatch()) {
                        keeperCatch();
                        break;
                    }
                    if (canReceiveBall()) {
                        receiveBall();
                        break;
                    }
                    if (sprinting && passTarget == this && facing == homeDir) {
                        break;
                    }
                    turnTowardWanted();
                    break;
                }
                // Orders start only when facing is settled; kick orders go to startKick, which
                // also walks a player up to a dead ball first.
                switch (actionState) {
                    case 0:
                        resetToIdle();
                        break;
                    case 1:
                        runToTarget();
                        break;
                    case 2:
                        startKick(2, false);
                        break;
                    case 3:
                        startKick(3, false);
                        break;
                    case 4:
                        startKick(4, false);
                        break;
                    case 5:
                        startTackle();
                        break;
                    case 6:
                        startSlide();
                        break;
                    case 8:
                        keeperHold();
                        break;
                    case 11:
                        runScripted();
                        break;
                    case 101:
                        playIntro();
                        break;
                    case 102:
                        playHitAnim();
                        break;
                    case 103:
                        playCaughtAnim();
                        break;
                    default:
                        break;
                }
                // After the order, a keeper catch is tried before an ordinary reception, so a
                // keeper in reach catches rather than traps.
                if (canKeeperCatch()) {
                    keeperCatch();
                    break;
                }
                if (canReceiveBall()) {
                    receiveBall();
                }
                break;
            // Kick states 2 to 4: while the animation plays, a holder advances the kick through
            // updateKick; a contested lunge (animations 15 and 35) slows down and may strike the
            // ball in flight.
            case 2:
            case 3:
            case 4:
                if (animDone) {
                    // The turn-around kicks 47 and 49 to 52 and the lunge 35 end with getUp; other
                    // kick animations return to idle.
                    if (animId != 47 && animId != 35 && animId != 49 && animId != 50 && animId != 51 && animId != 52) {
                        resetToIdle();
                        break;
                    }
                    getUp();
                    break;
                }
                if (hasBall) {
                    updateKick();
                    break;
                }
                if (animId != 15 && animId != 35) {
                    break;
                }
                if (frameIndex >= (animId == 15 ? 2 : 2)) {
                    decelerate();
                }
                if (velX == 0 && velY == 0) {
                    break;
                }
                strikeInFlight();
                break;
            // Tackle state: resolveTackle runs during the first two frames; when the animation
            // ends the player goes down if anyone holds the ball at that point (half as long when
            // human-controlled), else returns to idle.
            case 5:
                if (animDone) {
                    scoreTackle();
                    if (ballOwner != null) {
                        fallDown(humanControlled ? moveStep >> 1 : moveStep);
                        break;
                    }
                    resetToIdle();
                    break;
                }
                if (frameIndex < 2) {
                    resolveTackle();
                }
                break;
            // Slide state: the same pattern, with resolveSlide over the first three frames.
            case 6:
                if (animDone) {
                    scoreTackle();
                    if (ballOwner != null) {
                        fallDown(humanControlled ? moveStep >> 1 : moveStep);
                        break;
                    }
                    resetToIdle();
                    break;
                }
                if (frameIndex < 3) {
                    resolveSlide();
                }
                break;
            case 7:
                keeperSave();
                break;
            // Keeper holding: the catch animation 101 leads to 106 with play paused, then
            // keeperHold. A queued long kick becomes a throw, with the pass fields copied first
            // because the release in updateKick reads them. Without the ball any pending run is
            // dropped.
            case 8:
                if (!hasBall) {
                    resetMovement(false);
                }
                if (animDone) {
                    if (animId == 101) {
                        Actor.paused = true;
                        setAnimation(106);
                        break;
                    }
                    if (animId == 106) {
                        keeperHold();
                        break;
                    }
                    if (actionState == 3) {
                        passX = targetX2;
                        passY = targetY2;
                        passMode = kickMode;
                        if (Engine.dist(posX - targetX2, posY - targetY2) < 64000) {
                            keeperThrowShort();
                            break;
                        }
                        keeperThrowLong();
                    }
                }
                break;
            // Down state from fallDown: slides to a stop under drag; animation 17 ends in getUp,
            // others wait for timeoutAt before returning to idle.
            case 9:
                if (animDone) {
                    velY = 0;
                    velX = 0;
                    if (animId == 17) {
                        getUp();
                        break;
                    }
                    if (timeoutAt <= Engine.frameCounter) {
                        resetToIdle();
                        break;
                    }
                    setAnimation(0);
                    break;
                }
                decelerate();
                break;
            // Delayed run: outside turn animations the player keeps running until delayEnd passes.
            // During a turn animation the deadline moves one frame per tick, so the turn does not
            // shorten the run.
            case 10:
                if (animId != 2 && animId != 3 && animId != 4 && animId != 5 && animId != 6 && animId != 7) {
                    if (Engine.frameCounter <= delayEnd) {
                        resumeRun();
                        break;
                    }
                    stateCode = 1;
                    break;
                }
                if (canKeeperCatch()) {
                    keeperCatch();
                } else if (canReceiveBall()) {
                    receiveBall();
                }
                if (!animDone) {
                    delayEnd += 1L;
                    break;
                }
                setAnimation(1);
                break;
            // Scripted state: looping scripts re-run their order each tick once facing is settled;
            // one-shot scripts slow under drag and end in getUp (animation 35) or idle.
            case 11:
                if (looping) {
                    if (animDone) {
                        if (facing != wantedFacing) {
                            turnTowardWanted();
                            break;
                        }
                        switch (actionState) {
                            case 0:
                                resetToIdle();
                                break;
                            case 1:
                                runToTarget();
                                break;
                            case 11:
                                runScripted();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                decelerate();
                if (animDone) {
                    if (animId == 35) {
                        getUp();
                        break;
                    }
                    resetToIdle();
                }
                break;
            // Getting up: animation 48 chains into 31, then the player waits out timeoutAt.
            case 12:
                if (animDone) {
                    if (animId == 48) {
                        setAnimation(31);
                        break;
                    }
                    if (timeoutAt <= Engine.frameCounter) {
                        resetToIdle();
                    }
                }
                break;
            // Challenge intro, hit and caught states each finish when their animation ends; the
            // intro then sets Match step mode 3 and the hit clears tackleTarget.
            case 101:
                if (animDone) {
                    resetToIdle();
                    Match.setStepMode(3);
                }
                break;
            case 102:
                if (animDone) {
                    tackleTarget = null;
                    resetToIdle();
                }
                break;
            case 103:
                if (animDone) {
                    resetToIdle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies one tick of drag, stopping at zero instead of overshooting. Example: velX 1000 with
     * dragX -300 gives 700, 400, 100, then 0.
     */
    private void decelerate() {
        if (velX != 0) {
            if (velX > 0 && velX + dragX < 0 || velX < 0 && velX + dragX > 0) {
                velX = 0;
            } else {
                velX += dragX;
            }
        }
        if (velY != 0) {
            if (velY > 0 && velY + dragY < 0 || velY < 0 && velY + dragY > 0) {
                velY = 0;
            } else {
                velY += dragY;
            }
        }
    }

    /**
     * Returns to idle with zero velocity and wantedFacing equal to facing so no turn is pending; a
     * holder keeps the ball at its feet.
     */
    public void resetToIdle() {
        velX = 0;
        velY = 0;
        stateCode = 0;
        actionState = 0;
        wantedFacing = facing;
        setAnimation(0);
        if (hasBall) {
            dribbleBall(this);
        }
    }

    /**
     * Moves one tick toward targetX2/targetY2 according to kickMode. For the target modes 0, 1, 2
     * and 8 arrival is checked first: within reachRadius the player snaps onto the target and goes
     * idle, and a sprint to target also ends the sprint.
     */
    private void runToTarget() {
        if (kickMode == 0 || kickMode == 1 || kickMode == 2 || kickMode == 8) {
            // A fresh run uses a 512 arrival radius; a running player keeps the radius set with
            // its last speed, so faster runners arrive from farther out instead of overshooting.
            if (stateCode != 1) {
                reachRadius = 512;
            }
            if (Engine.dist(targetX2 - posX, targetY2 - posY) <= reachRadius) {
                reachedTarget = true;
                posX = targetX2;
                posY = targetY2;
            }
            if (reachedTarget) {
                if (kickMode == 8) {
                    sprinting = false;
                    wantsStop = true;
                }
                resetToIdle();
                return;
            }
        }
        int speed = -1;
        switch (kickMode) {
            case 0:
                // The velocity is aimed only when needsMove is set and no collision push is
                // pending, so the direction is fixed at the start of a run and kept on later
                // ticks.
                if (needsMove && !hasPendingTurn) {
                    if (Match.state == 101) {
                        speed = 768;
                    } else {
                        speed = hasBall ? sprintSpeed : runSpeed;
                    }
                    aimVector(speed, targetX2 - posX, targetY2 - posY);
                    needsMove = false;
                }
                setAnimation(1);
                break;
            case 1:
            case 2:
                if (hasBall) {
                    resetToIdle();
                    wantedFacing = facing;
                    return;
                }
                if (needsMove && !hasPendingTurn) {
                    // A goalkeeper with action 103 side-steps at four times walking speed.
                    if (role == 0 && action == 103) {
                        speed = walkSpeed << 2;
                    } else {
                        speed = walkSpeed;
                    }
                    aimVector(speed, targetX2 - posX, targetY2 - posY);
                    needsMove = false;
                }
                if (kickMode == 2) {
                    setAnimation(24);
                    break;
                }
                setAnimation(23);
                break;
            // kickMode 3 runs along facing. Outfield players with no ball holder head straight for
            // Actor.player when facing homeDir; when an opponent holds the ball, the chase spot
            // Match.shotX/Y from team.setShot is within one step of facing, and a human player is
            // not in Match.inFlight, they run at that spot and face it.
            case 3:
                if (index != 1000 && index != 1001) {
                    int runDir = 0;
                    if (ballOwner != null) {
                        team.setShot(ballOwner.role, 1);
                        runDir = getDirection(Match.shotX - posX, Match.shotY - posY);
                    }
                    speed = hasBall ? sprintSpeed : runSpeed;
                    if (ballOwner == null && facing == homeDir) {
                        aimVector(speed, player.posX - posX, player.posY - posY);
                    } else if (humanControlled && Match.inFlight || ballOwner == null || ballOwner.team.side == team.side || Math.abs(angleDiff(facing, runDir)) > 1) {
                        dirVector(speed, facing);
                    } else {
                        aimVector(speed, Match.shotX - posX, Match.shotY - posY);
                        facing = runDir;
                    }
                    setAnimation(1);
                    break;
                }
                speed = hasBall ? sprintSpeed : runSpeed;
                dirVector(speed, facing);
                setAnimation(1);
                break;
            // kickMode 4 and 5 walk sideways or backwards along the direction faceDirection stored
            // in targetX2; a holder cancels the walk instead.
            case 4:
            case 5:
                if (hasBall) {
                    resetToIdle();
                    wantedFacing = facing;
                    return;
                }
                speed = walkSpeed;
                dirVector(speed, targetX2);
                if (kickMode == 5) {
                    setAnimation(24);
                    break;
                }
                setAnimation(23);
                break;
            // kickMode 7 sprints at kickSpeed, or boostSpeed when carrying or running onto its own
            // pushed ball. Players other than challenge figures steer at Actor.player when they
            // are passTarget or face homeDir.
            case 7:
                if (passTarget != this && !hasBall) {
                    speed = kickSpeed;
                } else {
                    speed = boostSpeed;
                }
                if (passTarget != this && facing != homeDir || index == 1000 || index == 1001) {
                    dirVector(speed, facing);
                } else {
                    aimVector(speed, player.posX - posX, player.posY - posY);
                }
                setAnimation(30);
                break;
            // kickMode 8 sprints to the target, at a fixed 1536 in Match state 101.
            case 8:
                if (needsMove && !hasPendingTurn) {
                    if (passTarget != this && !hasBall) {
                        speed = kickSpeed;
                    } else {
                        speed = boostSpeed;
                    }
                    if (Match.state == 101) {
                        speed = 1536;
                    }
                    aimVector(speed, targetX2 - posX, targetY2 - posY);
                    needsMove = false;
                }
                setAnimation(30);
                break;
            default:
                break;
        }
        // The chosen speed is rescaled by Engine.speedScale / 256 and reachRadius scaled the same
        // way. Example: speed 1486 gives radius 743 + 256 = 999; with speedScale 128 both velocity
        // and radius are halved.
        if (speed != -1) {
            reachRadius = (speed >> 1) + 256;
            velX = velocityX;
            velY = velocityY;
            int scaled = speed * Engine.speedScale >> 8;
            int len = Engine.length(velX, velY);
            velX = velX * scaled / len;
            velY = velY * scaled / len;
            reachRadius = reachRadius * scaled / len;
        }
        // Every path through here leaves the player running with the move order kept.
        stateCode = 1;
        actionState = 1;
        // A sprinting holder pushes the ball ahead or, with wantsStop, takes it back; any other
        // holder dribbles.
        if (hasBall) {
            if (stateCode == 1 && sprinting) {
                toggleSprintCarry();
            } else {
                dribbleBall(this);
            }
        }
    }

    /**
     * Walks up to a dead ball at runSpeed before a kick; startKick calls it each tick while the
     * ball is more than 1024 away.
     */
    private void runToBall() {
        aimVector(runSpeed, player.posX - posX, player.posY - posY);
        velX = velocityX;
        velY = velocityY;
        needsMove = false;
        setAnimation(1);
    }

    /**
     * Shadows a high ball by walking along its velocity with animation 24 until it is low enough
     * to kick.
     */
    private void trackBall() {
        aimVector(walkSpeed, player.velX, player.velY);
        velX = velocityX;
        velY = velocityY;
        setAnimation(24);
    }

    /**
     * With wantsStop the sprinter stops pushing and keeps the ball at its feet. Otherwise it
     * releases the ball, becomes passTarget and calls orbitTarget with itself; gainBall later
     * clears passTarget and starts tickCount at 3.
     */
    private void toggleSprintCarry() {
        if (wantsStop) {
            passTarget = null;
            dribbleBall(this);
        } else {
            loseBall();
            passTarget = this;
            orbitTarget(this);
        }
    }

    /**
     * Turns part of the way from facing toward wantedFacing per call. A holder does not turn while
     * the ball is above 1024. A one-step turn keeps the current velocity; bigger turns stop the
     * player. A three-step difference is done as two steps, leaving the last step to a later call.
     */
    private void turnTowardWanted() {
        if (hasBall && Actor.player.posZ > 1024) {
            resetToIdle();
            return;
        }
        int frames = 4;
        int diff = angleDiff(facing, wantedFacing);
        if (diff != 1 && diff != -1) {
            velX = 0;
            velY = 0;
        }
        if (diff == 3) {
            diff = 2;
        } else if (diff == -3) {
            diff = -2;
        }
        // Example: facing 2 with wantedFacing 6 is a half turn (diff 4): a running sprinter or a
        // ball-free runner plays 29 over 5 frames, others play 7, and facing becomes 6.
        switch (diff) {
            case -3:
            case 3:
            case 4:
                if (stateCode == 1 && (sprinting || !hasBall)) {
                    animDirty = true;
                    setAnimation(29);
                    frames = 5;
                } else {
                    animDirty = true;
                    setAnimation(7);
                    frames = 4;
                }
                facing = facing + diff & 7;
                break;
            case -2:
                if (hasBall) {
                    animDirty = true;
                    setAnimation(4);
                } else if (stateCode == 1 && sprinting) {
                    animDirty = true;
                    setAnimation(29);
                    frames = 5;
                }
                facing = facing - 2 & 7;
                break;
            case -1:
            case 1:
                facing = facing + diff & 7;
                frames = 1;
                break;
            case 2:
                if (hasBall) {
                    animDirty = true;
                    setAnimation(5);
                } else if (stateCode == 1 && sprinting) {
                    animDirty = true;
                    setAnimation(29);
                    frames = 5;
                }
                facing = facing + 2 & 7;
                break;
            default:
                break;
        }
        // A holder carries the ball round, gliding it to 1024 in front over the turn's frame
        // count. A computer holder that has finished turning without a move order enters
        // delayFor(5), in which think runs it along the new facing through resumeRun.
        if (hasBall) {
            if (!humanControlled && facing == wantedFacing && actionState != 1) {
                delayFor(5);
            }
            dirVector(1024, facing);
            glideTo(posX + velocityX, posY + velocityY, frames);
        }
    }

    /**
     * Keeps the player moving along facing for the delayed-run state; sprinting picks the faster
     * pair of speeds and animation 30.
     */
    private void resumeRun() {
        int speed;
        if (sprinting) {
            speed = hasBall ? boostSpeed : kickSpeed;
            setAnimation(30);
        } else {
            speed = hasBall ? sprintSpeed : runSpeed;
            setAnimation(1);
        }
        scaledDirVector(speed, facing);
        velX = velocityX;
        velY = velocityY;
        if (hasBall) {
            if (sprinting) {
                toggleSprintCarry();
            } else {
                dribbleBall(this);
            }
        }
    }

    /**
     * Puts the player down (state 9) until timeoutAt. Plain falls stop dead; tackle falls
     * (animations 16 and 17) slide on at 1536 along facing, braking by a fifth or a seventh of
     * that per tick. Example at speedScale 256, facing 2 with 16: velX 1536 and dragX -307 give
     * 1229, 922, 615, 308, 1, then 0.
     */
    private void fallDown(int duration) {
        timeoutAt = Engine.frameCounter + duration;
        if (animId != 16 && animId != 17) {
            velX = 0;
            velY = 0;
            dragY = 0;
            dragX = 0;
        } else {
            int divisor = 5;
            if (animId == 17) {
                divisor = 7;
            }
            scaledDirVector(1536, facing);
            velX = velocityX;
            velY = velocityY;
            dragX = -velX / divisor;
            dragY = -velY / divisor;
        }
        stateCode = 9;
        actionState = 0;
        // The idle frame is set only when no animation is still playing, so a falling animation
        // finishes first.
        if (animDone) {
            setAnimation(0);
        }
    }

    /**
     * Gives the other side a restart. When the inBox test passes for the position mirrored to
     * positive x, the penalty flag is set if the player is at negative x for the side equal to
     * Match.leftTeam, or positive x for the other side; that restart is Match state 8 at x
     * ±114176, y 0. Otherwise it is state 7 at the foul position.
     */
    private void commitFoul() {
        int penalty = 0;
        if (inBox(Math.abs(posX >> 8), posY >> 8, 360, 528, 177, -177)) {
            penalty = team.side == Match.leftTeam ? posX < 0 ? 1 : 0 : posX > 0 ? 1 : 0;
        }
        if (penalty != 0) {
            Match.setState(8, 1 - team.side, Match.leftTeam == team.side ? -114176 : 114176, 0);
        } else {
            Match.setState(7, 1 - team.side, posX, posY);
        }
        Engine.addStat(team.side, Engine.statFouls);
    }

    /**
     * Plays the scripted move chosen by setScript's kickMode, with velocity and x drag cleared
     * first. Mode 1 walks to the target at 1536 with animation 33 and arrives like runToTarget;
     * modes 3 and 4 lunge at 1536 along facing and brake by about a ninth (an eighth on x for mode
     * 4) per tick; the others only set animations.
     */
    private void runScripted() {
        stateCode = 11;
        velY = 0;
        velX = 0;
        velY = 0;
        dragX = 0;
        switch (kickMode) {
            case 1:
                {
                    int speed = kickMode == 1 ? 1536 : 384;
                    // scaledAimVector returns (speed >> 1) + 256 scaled like the velocity: 1024 at
                    // speedScale 256.
                    reachRadius = scaledAimVector(speed, targetX2 - posX, targetY2 - posY, (speed >> 1) + 256);
                    velX = velocityX;
                    velY = velocityY;
                    if (Engine.dist(targetX2 - posX, targetY2 - posY) <= reachRadius) {
                        reachedTarget = true;
                        posX = targetX2;
                        posY = targetY2;
                    }
                    if (reachedTarget) {
                        resetToIdle();
                        return;
                    }
                    if (needsMove && !hasPendingTurn) {
                        needsMove = false;
                    }
                    setAnimation(33);
                    actionState = 11;
                    break;
                }
            case 2:
                setAnimation(32);
                actionState = 11;
                break;
            case 3:
                scaledDirVector(1536, facing);
                velX = velocityX;
                velY = velocityY;
                dragX = -velX / 9;
                dragY = -velY / 9;
                setAnimation(34);
                break;
            case 4:
                scaledDirVector(1536, facing);
                velX = velocityX;
                velY = velocityY;
                dragX = -velX / 8;
                dragY = -velY / 9;
                setAnimation(35);
                actionState = 11;
                break;
            case 5:
                setAnimation(36);
                actionState = 11;
                break;
            case 6:
                setAnimation(37);
                break;
            case 7:
                setAnimation(39);
                break;
            case 9:
                setAnimation(41);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the getting-up state 12. After the turn-around kicks 47 and 49 to 52 the player turns
     * to face the opposite way and plays 48; after a tackle fall (17) or the lunge (35) it plays
     * 31; other animations keep playing.
     */
    private void getUp() {
        stateCode = 12;
        if (animId != 47 && animId != 49 && animId != 50 && animId != 51 && animId != 52) {
            if (animId == 17 || animId == 35) {
                setAnimation(31);
            }
        } else {
            wantedFacing = facing = facing + 4 & 7;
            setAnimation(48);
        }
    }

    /**
     * Tests against the ball's predicted path at this player's position: checkRange through
     * Actor.hitsTrail and checkReach through Actor.hitsTrailSegment, with the zone number passed
     * on as those methods take it.
     */
    public boolean checkRange(int zone) {
        return hitsTrail(posX, posY, zone);
    }

    public boolean checkReach(int zone) {
        return hitsTrailSegment(posX, posY, zone);
    }

    // Whether the ball's predicted path passes within 1 << 10 of (x, y) by trail point steps, so
    // that the ball gets there within steps + 1 ticks.
    public static boolean canReach(int x, int y, int steps) {
        for (int j = 0; j <= steps; j++) {
            if (hitsTrailSegment(x, y, j)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets a set-piece player meet a ball in the air: it cushions it, plays the queued action as
     * the ball arrives, or goes to meet the ball on its predicted path. canReceiveBall calls it
     * each tick for set-piece players who are not passTarget.
     */
    private void tryAirPlay() {
        // On difficulty 1 and 2, computer teams (tactic 1) get no automatic air play.
        if (Engine.difficulty != 2 && Engine.difficulty != 1 || team.tactic != 1) {
            // Nothing happens once Actor.player is at or above 17920.
            if (player.posZ < 17920) {
                // setPieceState 5 lowers the ball over 4 ticks from cushionStartZ to 5121 while it
                // is in reach zone 4. Example: cushionStartZ 9216 at setPieceTicks 2 gives 5121 +
                // 4096*2/4 = 7169.
                if (setPieceState == 5) {
                    if (mode == 1 && checkRange(4)) {
                        if (setPieceTicks <= 4) {
                            player.posZ = 5121 + (cushionStartZ - 5120) * (4 - setPieceTicks) / 4;
                        } else {
                            player.posZ = 5121;
                        }
                    }
                } else if (reachedTarget) {
                    // At the target, the ball must reach a segment that fits the mode: in
                    // Actor.mode 1 segment 4 or 2; otherwise segment 1 for a queued pass and
                    // segment 3 for other queued actions.
                    if (mode != 1 || !checkReach(4) && !checkReach(2)) {
                        if (mode == 1 || pendingAction != 2 || !checkReach(1)) {
                            if (mode == 1 || pendingAction == 2 || !checkReach(3)) {
                                return;
                            }
                        }
                    }
                    // With nothing queued the player cushions the ball, starting from its current
                    // height.
                    if (pendingAction == -1) {
                        setPieceState = 5;
                        cushionStartZ = player.posZ;
                        setPieceTicks = 0;
                    } else {
                        executePendingAction();
                    }
                } else if (pendingAction != -1 && role != 0 && contestState[team.side] == 0) {
                    int ballDist = Engine.dist(player.targetX - posX, player.targetY - posY);
                    int range = (sprinting ? runSpeed : kickSpeed) * 2;
                    if (!ready && canReach(player.targetX, player.targetY, 2) && ballDist > range) {
                        int point;
                        // crossesLine picks which trail point to meet, 2, 1 or 0, by how the
                        // landing point, the player and the ball lie; the meeting point must be
                        // within range + 5120.
                        if (Engine.crossesLine(player.targetX, player.targetY, posX, posY, player.posX, player.posY)) {
                            point = 2;
                        } else if (Engine.crossesLine(posX, posY, player.targetX, player.targetY, player.posX, player.posY)) {
                            point = 1;
                        } else {
                            point = 0;
                        }
                        if (Engine.dist(trailX[point] - posX, trailY[point] - posY) < range + 5120) {
                            lastContactPos[team.side][0] = trailX[point];
                            lastContactPos[team.side][1] = trailY[point];
                            // contestState records whether the ball was below 5120 (1) or higher
                            // (2); startKick reads it to choose the lunge.
                            if (player.posZ < 5120) {
                                contestState[team.side] = 1;
                            } else {
                                contestState[team.side] = 2;
                            }
                            executePendingAction();
                        }
                    }
                }
            }
        }
    }

    /**
     * Open-play reception test: only while nobody holds the ball, and not by the player who
     * released it within the last 3 ticks. The ball must be within 1024 and at most 6656 high, or
     * within 20480 with it or its next trail point at most 6656 high and segment 0 of its path
     * passing this player.
     */
    public boolean canReceiveBall() {
        if (Match.state != 0) {
            return false;
        }
        if (ballOwner != null) {
            return false;
        }
        if (lastOwner == this && possessionTicks < 3) {
            return false;
        }
        if (distToBall < 20480) {
            if (distToBall <= 1024 && player.posZ <= 6656) {
                return true;
            }
            if ((player.posZ <= 6656 || trailZ[0] <= 6656) && checkReach(0)) {
                return true;
            }
        }
        // Set-piece players who cannot receive yet get a chance at an air play.
        if (inSetPiece && this != passTarget) {
            tryAirPlay();
        }
        return false;
    }

    /**
     * Handles the first touch. Credit comes first: a tackler whose own side gains the ball scores
     * 2 and a tackle stat; a completed pass from a teammate in Actor.mode 0 or 1 scores 1 for the
     * passer and adds stamina.
     */
    private void receiveBall() {
        if (tackler != null && tackler.team.side == team.side) {
            tackler.scoreCount += 2;
            Engine.addStat(team.side, Engine.statTackles);
            System.out.println("Sucessful tackle!");
        }
        tackler = null;
        if (lastOwner != this && lastOwner.team.side == team.side && (mode == 0 || mode == 1)) {
            lastOwner.scoreCount++;
            Engine.addStat(team.side, Engine.statPassesCompleted);
            // A pass forward into the x half that team.facingRight points to, with none of squad
            // within 8192 of the ball, earns 20 stamina and, for a human passer, a commentary cue;
            // other completed passes earn 10.
            if ((team.facingRight && lastOwner.posX < posX && posX > 0 || !team.facingRight && lastOwner.posX > posX && posX < 0) && Match.state == 0) {
                int beatDefence = 1;
                for (int idx = 0; idx < 11; idx++) {
                    if (squad.players[idx].distToBall < 8192) {
                        beatDefence = 0;
                        break;
                    }
                }
                if (beatDefence != 0) {
                    if (lastOwner.team.tactic == 0) {
                        Engine.commentaryCue = 1;
                        Actor.goal.setAnimation(Engine.randomInRange(0, 9) < 4 ? 0 : 1, true);
                    }
                    team.addStamina(20);
                } else {
                    team.addStamina(10);
                }
            } else {
                team.addStamina(10);
            }
        }
        // turn is the step count between the ball's direction and this player's movement, or 0
        // when the player is standing still.
        int ballDir = getDirection(player.velX, player.velY);
        int turn = Math.abs(angleDiff(velX == 0 && velY == 0 ? ballDir : getDirection(velX, velY), ballDir));
        // A queued action is played at once as a first-time kick.
        if (executePendingAction()) {
            return;
        }
        int aimed = aimDir != -1 && aimDir != facing ? 1 : 0;
        // A sprinter with no aim keeps pushing the ball ahead.
        if (aimed == 0 && stateCode == 1 && sprinting) {
            gainBall();
            toggleSprintCarry();
            return;
        }
        // A ball released by someone else less than 5 ticks ago (3 in a set piece) is hard to
        // control: a turn under 2 steps fumbles it, otherwise the player knocks it toward aimDir
        // or its facing.
        if (lastOwner != this) {
            if (possessionTicks < (inSetPiece ? 3 : 5)) {
                if (turn < 2) {
                    fumbleBall();
                } else if (aimed != 0) {
                    wantedFacing = aimDir;
                    controlBall(wantedFacing);
                } else {
                    controlBall(facing);
                }
                return;
            }
            if (humanControlled && stateCode == 1 && (player.velX != 0 || player.velY != 0) && turn > 2) {}
        }
        // Otherwise an aimed reception takes the ball and turns toward the aim at once; a ball
        // from someone else above 4096 is chested down outside Actor.mode 4 and 5; the rest is
        // trapped.
        if (aimed != 0) {
            wantedFacing = aimDir;
            gainBall();
            turnTowardWanted();
            actionState = 0;
        } else {
            if (lastOwner != this && player.posZ > 4096 && mode != 4 && mode != 5) {
                chestBall();
                return;
            }
            trapBall();
        }
    }

    /**
     * Loses control: takes and releases the ball so lastOwner and possessionTicks reset, sends it
     * off through kick(this) and goes down for 5 ticks.
     */
    private void fumbleBall() {
        setAnimation(16);
        gainBall();
        loseBall();
        kick(this);
        fallDown(5);
    }

    /**
     * Computer players stop their run first. A slow ball (speed at most 1536) arriving in the
     * facing direction is kept at the feet; otherwise it is knocked ahead along dir as a type 5
     * kick, 2560 with the stumble animation 8, or 4608 when already running (animations 1 and 30).
     */
    private void controlBall(int dir) {
        if (lastOwner != this && team.tactic == 1) {
            resetToIdle();
        }
        if (dir == facing && Engine.dist(player.velX, player.velY) <= 1536) {
            gainBall();
            dribbleBall(this);
        } else if (animId != 1 && animId != 30) {
            dirVector(2560, dir);
            setAnimation(8);
            gainBall();
            loseBall();
            kickBall(5, player.posX + velocityX, player.posY + velocityY, 0);
        } else {
            dirVector(4608, dir);
            gainBall();
            loseBall();
            kickBall(5, player.posX + velocityX, player.posY + velocityY, 0);
        }
    }

    /**
     * Chests the ball down 512 ahead, from a standstill.
     */
    private void chestBall() {
        resetToIdle();
        setAnimation(9);
        gainBall();
        loseBall();
        dirVector(512, facing);
        kickBall(5, player.posX + velocityX, player.posY + velocityY, 0);
    }

    /**
     * Traps the ball and glides it to 1024 in front plus the player's own travel over the trap's
     * frames. Example: running at velX 1000 facing 2 with a 4-frame trap puts it 1024 + 4000 ahead
     * in x.
     */
    private void trapBall() {
        int frames;
        // frames: 2 for a still ball; 4 with animation 8 when the ball comes from two or more
        // steps off the facing, drawn in close first when within 1024 in mode 0; 4 with animation
        // 10 when it comes from behind; else 2.
        if (player.velX == 0 && player.velY == 0) {
            frames = 2;
        } else if (Math.abs(angleDiff(facing, getDirection(player.velX, player.velY))) >= 2) {
            if (distToBall < 1024 && mode == 0) {
                dirVector(1024, facing);
                player.posX = posX + velocityX;
                player.posY = posY + velocityY;
            }
            setAnimation(8);
            frames = 4;
        } else if (isBehind(player.posX, player.posY)) {
            setAnimation(10);
            frames = 4;
        } else {
            frames = 2;
        }
        if (velX == 0 && velY == 0) {
            dirVector(1024, facing);
        } else {
            dirVector(1024, facing);
        }
        gainBall();
        glideTo(posX + velocityX + velX * frames, posY + velocityY + velY * frames, frames);
    }

    /**
     * Plays a queued pass (2), long kick (3) or shot (4) the moment the ball arrives. The order
     * methods overwrite actionState, so the previous value is restored and startKick is called
     * with fromAction true to kick at once. Returns false when nothing is queued.
     */
    private boolean executePendingAction() {
        int savedState = actionState;
        if (pendingAction == 2) {
            if (team.tactic == 0) {
                if (aimDir == -1) {
                    aimDir = facing;
                }
                // The human side passes to a teammate in the aim direction. The computer side uses
                // the point from setShotTarget.
                canPassTo(aimDir, 0);
                passTo(passTargetX, passTargetY, passTargetIndex);
            } else {
                passTo(shotX, shotY, -1);
            }
            actionState = savedState;
            startKick(2, true);
            return true;
        }
        if (pendingAction == 3) {
            if (team.tactic == 0) {
                if (aimDir == -1) {
                    aimDir = facing;
                }
                // A long kick with no teammate in range from a wing position becomes a cross
                // through findCrossTarget.
                if (!canPassTo(aimDir, 2) && inWingZone(posX, posY, !team.facingRight)) {
                    findCrossTarget();
                }
                longKickTo(passTargetX, passTargetY, 7680);
            } else {
                longKickTo(shotX, shotY, 7680);
            }
            actionState = savedState;
            startKick(3, true);
            return true;
        }
        if (pendingAction == 4) {
            // A shot of up to 11776 extra loft. aimShot falls back to a long kick (actionState
            // 3) outside shooting range.
            aimShot(Engine.randomInRange(0, 11776));
            if (actionState == 4) {
                actionState = savedState;
                startKick(4, true);
            } else {
                actionState = savedState;
                startKick(3, true);
            }
            return true;
        }
        return false;
    }

    /**
     * During a contested lunge (animations 15 and 35) with a free ball not last held by this
     * player, strikes the ball when it is within 1536 of a point 4352 or 5120 ahead and below 5120
     * or 8192 respectively; stateCode picks a pass, a lofted kick with passMode, or a shot.
     */
    private void strikeInFlight() {
        if (lastOwner != this && ballOwner == null) {
            if (animId == 15) {
                dirVector(4352, facing);
            } else {
                dirVector(5120, facing);
            }
            if (Engine.dist(posX + velocityX - player.posX, posY + velocityY - player.posY) <= 1536
                    && (animId == 15 && player.posZ < 5120 || animId == 35 && player.posZ < 8192)) {
                gainBall();
                loseBall();
                if (stateCode == 2) {
                    kickBall(0, passX, passY, 0);
                    Engine.addStat(team.side, Engine.statPasses);
                    Engine.playSound(1);
                } else if (stateCode == 3) {
                    kickBall(1, passX, passY, passMode);
                    Engine.addStat(team.side, Engine.statPasses);
                    Engine.playSound(1);
                } else if (stateCode == 4) {
                    kickBall(2, passX, passY, passMode);
                    scoreCount += 2;
                    Engine.addStat(team.side, Engine.statShots);
                    // A shot counts as on target when aimed within y ±9728, with passMode under
                    // 10240, and forward of the shooter.
                    if (passY > -9728 && passY < 9728 && passMode < 10240 && (team.facingRight ? passX > posX : passX < posX)) {
                        Engine.addStat(team.side, Engine.statShotsOnTarget);
                    }
                    Engine.playSound(2);
                }
            }
        }
    }

    /**
     * Begins a kick of type 2 (pass), 3 (long) or 4 (shot) toward targetX2/targetY2. Without
     * fromAction the player needs the ball and, at a dead ball, first walks up to it. fromAction
     * kicks come from executePendingAction as the ball arrives and take the ball here.
     */
    private void startKick(int kickType, boolean fromAction) {
        if (!fromAction) {
            if (!hasBall) {
                actionState = 0;
                return;
            }
            if (Match.state != 0) {
                if (distToBall > 1024) {
                    runToBall();
                    return;
                }
                velX = 0;
                velY = 0;
                needsMove = false;
            }
        }
        // height is the ball's height one step back (posZ minus velZ); a normal kick follows the
        // ball through trackBall while it is above 5120, the order staying in place for the next
        // tick.
        int height = player.posZ - player.velZ;
        kick: {
            // A suspended ball for Match.selectedPlayer is struck with animation 46 straight at
            // the target.
            if (suspended && Match.selectedPlayer == this) {
                stateCode = kickType;
                passX = targetX2;
                passY = targetY2;
                passMode = kickMode;
                facing = getDirection(passX - posX, passY - posY);
                setAnimation(46);
            } else if (!fromAction && height > 5120) {
                trackBall();
            } else {
                // The player stops unless it is a normal shot at a target within one step of
                // facing.
                if (kickType != 4 || fromAction || !isAdjacentDir(facing, getDirection(targetX2 - posX, targetY2 - posY))) {
                    velY = 0;
                    velX = 0;
                }
                stateCode = kickType;
                passX = targetX2;
                passY = targetY2;
                passMode = kickMode;
                kickStartZ = player.posZ;
                // A contest from tryAirPlay: the player faces the recorded contact point,
                // redirects a target that lies behind it, and lunges.
                if (fromAction && contestState[team.side] != 0) {
                    facing = getDirection(lastContactPos[team.side][0] - posX, lastContactPos[team.side][1] - posY);
                    wantedFacing = facing;
                    if (isBehind(passX, passY)) {
                        if (kickType == 2) {
                            canPassTo(facing, 0);
                            passTo(passTargetX, passTargetY, passTargetIndex);
                        } else {
                            canPassTo(facing, 1);
                            longKickTo(passTargetX, passTargetY, 7680);
                        }
                        passX = targetX2;
                        passY = targetY2;
                        passMode = kickMode;
                    }
                    // Far targets are shortened to 16 x 2560 = 40960 along the same line. Example:
                    // a target 80000 away becomes one 40960 away.
                    if (Engine.dist(passX - posX, passY - posY) > 40960) {
                        aimVector(2560, passX - posX, passY - posY);
                        passX = posX + (velocityX << 4);
                        passY = posY + (velocityY << 4);
                    }
                    int dx;
                    int dy;
                    int speed;
                    // The lunge aims at a spot 4352 (low ball) or 5120 (high ball) short of the
                    // contact point on the player's side, at half that distance per tick capped at
                    // twice kickSpeed; if that velocity points backward the player lunges along
                    // facing instead. A drag of a fifth brings it to rest.
                    if (contestState[team.side] == 1) {
                        dirVector(4352, facing + 4 & 7);
                        int contactX = lastContactPos[team.side][0] + velocityX;
                        int contactY = lastContactPos[team.side][1] + velocityY;
                        dx = contactX - posX;
                        dy = contactY - posY;
                        speed = Engine.dist(dx, dy) / 2;
                        setAnimation(15);
                    } else {
                        dirVector(5120, facing + 4 & 7);
                        int contactX = lastContactPos[team.side][0] + velocityX;
                        int contactY = lastContactPos[team.side][1] + velocityY;
                        dx = contactX - posX;
                        dy = contactY - posY;
                        speed = Engine.dist(dx, dy) / 2;
                        setAnimation(35);
                    }
                    if (speed > kickSpeed << 1) {
                        speed = kickSpeed << 1;
                    }
                    aimVector(speed, dx, dy);
                    velX = velocityX;
                    velY = velocityY;
                    if (isAdjacentDir(getDirection(velX, velY), facing + 4 & 7)) {
                        dirVector(speed, facing);
                        velX = velocityX;
                        velY = velocityY;
                    }
                    dragX = -velX / 5;
                    dragY = -velY / 5;
                    contestState[team.side] = 0;
                } else {
                    // In Actor.mode 1 with the ball reaching segment 4 and still above 5120 two
                    // points ahead, the player plays it high with animation 13; a shot needing
                    // more than two steps of turn uses the turn-around kick 47 instead, first
                    // rounding a diagonal facing to the next straight one.
                    if (fromAction && mode == 1 && checkReach(4) && trailZ[2] > 5120) {
                        gainBall();
                        int dx = passX - posX;
                        int dy = passY - posY;
                        if (kickType == 4 && Math.abs(angleDiff(facing, getDirection(dx, dy))) > 2) {
                            switch (facing) {
                                case 1:
                                    facing = 2;
                                    wantedFacing = 2;
                                    break;
                                case 3:
                                    facing = 4;
                                    wantedFacing = 4;
                                    break;
                                case 5:
                                    facing = 6;
                                    wantedFacing = 6;
                                    break;
                                case 7:
                                    facing = 0;
                                    wantedFacing = 0;
                                    break;
                                default:
                                    break;
                            }
                            setAnimation(47);
                            break kick;
                        }
                        if (Engine.dist(dx, dy) > 40960) {
                            aimVector(2560, dx, dy);
                            passX = posX + (velocityX << 4);
                            passY = posY + (velocityY << 4);
                        }
                        setAnimation(13);
                        break kick;
                    }
                    // In mode 1 with a lower ball at segment 2, animation 16 is used; the kick is
                    // abandoned if the other side's set-piece player stands within 1536 of the
                    // line from this player to the ball.
                    if (fromAction && mode == 1 && checkReach(2) && trailZ[1] < 8192 && trailZ[2] > 0) {
                        Player2 defender = setPieceDefenders[1 - team.side];
                        if (defender != null && Engine.nearSegment(defender.posX, defender.posY, posX, posY, player.posX, player.posY, 1536)) {
                            return;
                        }
                        gainBall();
                        if (isBehind(passX, passY)) {
                            if (kickType == 2) {
                                canPassTo(facing, 0);
                                passTo(passTargetX, passTargetY, passTargetIndex);
                            } else {
                                canPassTo(facing, 1);
                                longKickTo(passTargetX, passTargetY, 7680);
                            }
                            passX = targetX2;
                            passY = targetY2;
                            passMode = kickMode;
                        }
                        int dx = passX - posX;
                        int dy = passY - posY;
                        if (Engine.dist(dx, dy) > 40960) {
                            aimVector(2560, dx, dy);
                            passX = posX + (velocityX << 4);
                            passY = posY + (velocityY << 4);
                        }
                        setAnimation(16);
                        break kick;
                    }
                    if (fromAction) {
                        Player2 defender = setPieceDefenders[1 - team.side];
                        if (defender != null && Engine.nearSegment(defender.posX, defender.posY, posX, posY, player.posX, player.posY, 1536)) {
                            return;
                        }
                        gainBall();
                    }
                    // Ordinary kicks pick the animation by the turn to the target; a side kick
                    // turns facing two steps and a back kick takes wantedFacing. Passes, long
                    // kicks and shots with kickMode under 1963 use 19, 11 (12 for a long kick
                    // ahead), 20 and 22; stronger shots use 25, 18, 26 and 28, or 49, 50 and 52
                    // when randomInRange(0, 3) returns 0.
                    switch (angleDiff(facing, getDirection(passX - posX, passY - posY))) {
                        case -3:
                        case -2:
                            if (kickType != 2 && kickType != 3 && (kickType != 4 || kickMode >= 1963)) {
                                if (kickType == 4) {
                                    setAnimation(Engine.randomInRange(0, 3) == 0 ? 49 : 25);
                                }
                            } else {
                                setAnimation(19);
                            }
                            facing = facing - 2 & 7;
                            break;
                        case -1:
                        case 0:
                        case 1:
                            if (kickType != 2 && (kickType != 4 || kickMode >= 1963)) {
                                if (kickType == 3) {
                                    setAnimation(12);
                                    break;
                                }
                                if (kickType == 4) {
                                    setAnimation(18);
                                }
                                break;
                            }
                            setAnimation(11);
                            break;
                        case 2:
                        case 3:
                            if (kickType != 2 && kickType != 3 && (kickType != 4 || kickMode >= 1963)) {
                                if (kickType == 4) {
                                    setAnimation(Engine.randomInRange(0, 3) == 0 ? 50 : 26);
                                }
                            } else {
                                setAnimation(20);
                            }
                            facing = facing + 2 & 7;
                            break;
                        case 4:
                            if (kickType != 2 && kickType != 3 && (kickType != 4 || kickMode >= 1963)) {
                                if (kickType == 4) {
                                    setAnimation(Engine.randomInRange(0, 3) == 0 ? 52 : 28);
                                }
                            } else {
                                setAnimation(22);
                            }
                            facing = wantedFacing;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        wantedFacing = facing;
        // A pass to a teammate running to within 1024 of the pass point stops that teammate so it
        // waits for the ball.
        if (kickType == 2 && passMode != -1 && team.players[passMode].stateCode == 1
                && Engine.dist(team.players[passMode].posX - passX, team.players[passMode].posY - passY) <= 1024) {
            team.players[passMode].resetToIdle();
        }
        // A holder starts advancing the kick this tick.
        if (hasBall) {
            updateKick();
        }
    }

    /**
     * Advances a kick frame by frame and releases the ball at releaseFrame, which depends on the
     * kick animation (1 when not listed). Before release the ball stays at the feet: it is pulled
     * back to its previous position when that is closer, with distToBall and homeDir updated to
     * match.
     */
    private void updateKick() {
        int releaseFrame = 1;
        switch (animId) {
            case 12:
            case 18:
                releaseFrame = 3;
                break;
            case 13:
            case 47:
                releaseFrame = 4;
                break;
            case 15:
                releaseFrame = 2;
                break;
            case 16:
                releaseFrame = 2;
                break;
            case 22:
            case 28:
                releaseFrame = 2;
                break;
            case 25:
            case 26:
                releaseFrame = 2;
                break;
            case 35:
                releaseFrame = 2;
                break;
            case 46:
                releaseFrame = 3;
                break;
            case 49:
            case 50:
                releaseFrame = 2;
                break;
            case 51:
            case 52:
                releaseFrame = 3;
                break;
            case 108:
                releaseFrame = 4;
                break;
            default:
                break;
        }
        int ballDist = Engine.dist(player.prevX - posX, player.prevY - posY);
        int ballDir = getDirection(player.prevX - posX, player.prevY - posY);
        if (distToBall > ballDist) {
            player.posX = player.prevX;
            player.posY = player.prevY;
            distToBall = ballDist;
            homeDir = ballDir;
        }
        if (animId != 13 && animId != 47) {
            if (distToBall < 1024 && Math.abs(angleDiff(facing, homeDir)) <= 1) {
                dirVector(1024, facing);
                player.posX = posX + velocityX;
                player.posY = posY + velocityY;
            }
        } else if (frameIndex < releaseFrame) {
            // For the high kicks 13 and 47 the ball is raised from kickStartZ toward 8192 before
            // release. Example: releaseFrame 4, kickStartZ 4096, frameIndex 1, frameTick 0 gives
            // 8192 - 4096 * 3 / 5 = 5735.
            player.posZ = 8192 + (kickStartZ - 8192) * (releaseFrame + 1 - frameIndex - frameTick - 1) / (releaseFrame + 1);
            if (distToBall < 1024) {
                dirVector(1024, facing);
                player.posX = posX + velocityX;
                player.posY = posY + velocityY;
            }
        } else {
            player.posZ = 8192;
            player.posX = player.prevX;
            player.posY = player.prevY;
        }
        // At release, any dead-ball state ends and Match returns to state 0 before the ball is let
        // go and kicked. A suspended kick by the selected player releases at height 7680 and sends
        // only a long kick, as a ground pass.
        if (frameIndex == releaseFrame) {
            if (Match.state != 0) {
                Match.state = 0;
                Match.inFlight = false;
                Engine.hintVisible = false;
                Engine.setCameraFree(false);
            }
            if (suspended && Match.selectedPlayer == this) {
                loseBall();
                suspended = false;
                player.posZ = 7680;
                if (stateCode == 3) {
                    kickBall(0, passX, passY, 0);
                    Engine.addStat(team.side, Engine.statPasses);
                }
            } else if (animId == 13) {
                loseBall();
                if (stateCode != 2 && stateCode != 3) {
                    if (stateCode == 4) {
                        kickBall(2, passX, passY, passMode);
                        scoreCount += 2;
                        Engine.addStat(team.side, Engine.statShots);
                        if (passY > -9728 && passY < 9728 && passMode < 10240 && (team.facingRight ? passX > posX : passX < posX)) {
                            Engine.addStat(team.side, Engine.statShotsOnTarget);
                        }
                        Engine.playSound(2);
                    }
                } else {
                    kickBall(0, passX, passY, 0);
                    Engine.addStat(team.side, Engine.statPasses);
                    Engine.playSound(1);
                }
            } else {
                loseBall();
                if (stateCode == 2) {
                    kickBall(0, passX, passY, 0);
                    Engine.addStat(team.side, Engine.statPasses);
                    Engine.playSound(1);
                } else if (stateCode == 3) {
                    kickBall(1, passX, passY, passMode);
                    Engine.addStat(team.side, Engine.statPasses);
                    Engine.playSound(1);
                } else if (stateCode == 4) {
                    kickBall(2, passX, passY, passMode);
                    scoreCount += 2;
                    Engine.addStat(team.side, Engine.statShots);
                    if (passY > -9728 && passY < 9728 && passMode < 10240 && (team.facingRight ? passX > posX : passX < posX)) {
                        Engine.addStat(team.side, Engine.statShotsOnTarget);
                    }
                    Engine.playSound(2);
                }
            }
        }
    }

    /**
     * Starts a tackle on an opposing holder; with no such holder the order is dropped. A keeper
     * passing the inBox test dives instead, with catchStart -2 so keeperSave treats the dive as a
     * tackle.
     */
    private void startTackle() {
        if (ballOwner != null && ballOwner.team.side != team.side) {
            if (role == 0 && inBox(Math.abs(posX >> 8), posY >> 8, 360, 528, 177, -177)) {
                facing = homeDir;
                wantedFacing = facing;
                startDive(true);
                catchStart = -2;
            } else {
                // A human holding the tackle button (256 held, not just pressed) makes a standing
                // tackle. A running player within 2560 whose entry 3 rating beats the holder's
                // entry 2 rating by 2 or more may, when randomInRange(0, 1) returns 0, go in with
                // animation 16, keeping its momentum.
                if (Engine.keyHeld(256) && !Engine.isKeyPressed(256) && humanControlled) {
                    velX = 0;
                    velY = 0;
                    setAnimation(14);
                } else if (Engine.dist(ballOwner.posX - posX, ballOwner.posY - posY) <= 2560 && stateCode == 1
                        && Engine.squadData[team.side * 66 + role * 6 + 3] - Engine.squadData[ballOwner.team.side * 66 + ballOwner.role * 6 + 2] >= 2 && Engine.randomInRange(0, 1) == 0) {
                    setAnimation(16);
                } else {
                    velX = 0;
                    velY = 0;
                    setAnimation(14);
                }
                stateCode = 5;
                Engine.addStat(team.side, Engine.statTackleAttempts);
                // The outcome is resolved on the first call as well as in think over the next
                // frame.
                resolveTackle();
            }
            return;
        }
        actionState = 0;
    }

    /**
     * Decides whether the tackle takes the ball. Keepers inside the box test win when the ball is
     * within 2048. Others need the ball within 3584 (holder standing) or reachY, in the facing
     * direction or one step off, and then randomInRange(0, 1) returning something other than 0.
     */
    private void resolveTackle() {
        if (ballOwner != null && ballOwner.team.side != team.side) {
            int won;
            if (role == 0 && inBox(Math.abs(posX >> 8), posY >> 8, 360, 528, 177, -177)) {
                won = distToBall <= 2048 ? 1 : 0;
            } else {
                won = (ballOwner.stateCode == 0 ? distToBall <= 3584 : distToBall <= reachY) && isAdjacentDir(facing, getDirection(Actor.player.posX - posX, Actor.player.posY - posY)) ? 1 : 0;
                if (won != 0 && Engine.randomInRange(0, 1) == 0) {
                    won = 0;
                }
                // From behind (within 3584, on the holder's back side, facing within one step of
                // the holder) a tackle facing exactly the same way fails, and inside the box test
                // it may also give away a foul.
                if (won != 0 && Engine.dist(posX - ballOwner.posX, posY - ballOwner.posY) < 3584 && ballOwner.isBehind(posX, posY) && Math.abs(angleDiff(facing, ballOwner.facing)) <= 1) {
                    if (facing == ballOwner.facing) {
                        won = 0;
                    }
                    if (Engine.randomInRange(0, 4) == 0 && inBox(Math.abs(posX >> 8), posY >> 8, 360, 528, 177, -177)) {
                        commitFoul();
                    }
                }
            }
            // A won tackle floors the holder: animation 17 for 20 ticks or 16 for 5, raised to
            // moveStep * 3 / 4 for a human holder or moveStep * 3 / 2 for a computer one. Example:
            // with moveStep 8 a human holder is down 20 or 6, a computer holder 20 or 12.
            if (won != 0) {
                int downTime;
                if (Engine.randomInRange(0, 3) == 0) {
                    ballOwner.setAnimation(17);
                    downTime = 20;
                } else {
                    ballOwner.setAnimation(16);
                    downTime = 5;
                }
                if (ballOwner.humanControlled) {
                    if (ballOwner.moveStep * 3 / 4 > downTime) {
                        downTime = ballOwner.moveStep * 3 / 4;
                    }
                } else if (ballOwner.moveStep * 3 / 2 > downTime) {
                    downTime = ballOwner.moveStep * 3 / 2;
                }
                ballOwner.fallDown(downTime);
                ballOwner.loseBall();
                // A diving keeper keeps the ball unless it faces within one step of the last
                // holder's facing, in which case it pokes the ball 5120 ahead.
                if (stateCode == 7) {
                    gainBall();
                    if (Math.abs(angleDiff(facing, lastOwner.facing)) <= 1) {
                        dirVector(5120, facing);
                        kickBall(5, player.posX + velocityX, player.posY + velocityY, 0);
                        loseBall();
                    }
                } else {
                    // Outfield winners not behind the old holder may deflect the ball off either
                    // player; otherwise they poke it 5120 ahead. tackler is kept so receiveBall
                    // can credit the tackle if this side collects.
                    Player2 deflector = null;
                    if (!lastOwner.isBehind(posX, posY) && Engine.randomInRange(0, 2) == 0) {
                        if (Engine.randomInRange(0, 1) == 0) {
                            deflector = lastOwner;
                        } else {
                            deflector = this;
                        }
                    }
                    gainBall();
                    loseBall();
                    if (deflector != null) {
                        player.velX = 4608;
                        player.velY = 4608;
                        kick(deflector);
                    } else {
                        dirVector(5120, facing);
                        kickBall(5, player.posX + velocityX, player.posY + velocityY, 0);
                    }
                    tackler = this;
                }
                Engine.playSound(3);
            }
            return;
        }
        actionState = 0;
    }

    /**
     * Awards stamina when a tackle or slide ends in open play. A loose ball whose lastOwner has
     * this role number rewards this team 20 and costs squad 10; an opponent still holding the
     * ball, moving, within 8192 and past this player (smaller x when this team faces right, larger
     * x otherwise) rewards that team 20. Human sides also get commentary.
     */
    private void scoreTackle() {
        if (Match.state == 0) {
            if (ballOwner == null && lastOwner.role == role) {
                if (team.tactic == 0) {
                    Engine.commentaryCue = 3;
                    Actor.goal.setAnimation(Engine.randomInRange(0, 9) < 4 ? 2 : 3, true);
                }
                team.addStamina(20);
                squad.reduceStamina(10);
            } else if (ballOwner != null && ballOwner.animId != 0 && distToBall < 8192 && (!team.facingRight && ballOwner.posX > posX || team.facingRight && ballOwner.posX < posX)) {
                if (ballOwner.team.tactic == 0) {
                    Engine.commentaryCue = 2;
                    Actor.goal.setAnimation(Engine.randomInRange(0, 9) < 4 ? 4 : 5, true);
                }
                ballOwner.team.addStamina(20);
            }
        }
    }

    /**
     * Starts a slide on an opposing holder at 1024 along facing (512 from a standstill), braking
     * by a twentieth per tick, so it runs for about twenty ticks; resolution starts at once and
     * repeats over the first three frames.
     */
    private void startSlide() {
        if (ballOwner != null && ballOwner.team.side != team.side) {
            scaledDirVector(1024, facing);
            velX = velocityX;
            velY = velocityY;
            if (stateCode == 0) {
                velX >>= 1;
                velY >>= 1;
            }
            dragX = -velX / 20;
            dragY = -velY / 20;
            stateCode = 6;
            setAnimation(15);
            Engine.addStat(team.side, Engine.statTackleAttempts);
            resolveSlide();
            Engine.playSound(3);
            return;
        }
        actionState = 0;
    }

    /**
     * A slide wins with no random test when the ball lies in the facing direction or one step off
     * (by homeDir) and within 4352. A slide from behind in the same direction is a foul when the
     * inBox test fails. The holder's speed is halved before it falls.
     */
    private void resolveSlide() {
        decelerate();
        if (ballOwner != null && ballOwner.team.side != team.side) {
            if (isAdjacentDir(homeDir, facing) && distToBall <= 4352) {
                int downTime;
                if (Engine.randomInRange(0, 1) == 0) {
                    ballOwner.setAnimation(17);
                    downTime = 20;
                } else {
                    ballOwner.setAnimation(16);
                    downTime = 5;
                }
                if (ballOwner.isBehind(posX, posY) && Math.abs(angleDiff(facing, ballOwner.facing)) <= 1
                        && !inBox(Math.abs(posX >> 8), posY >> 8, 360, 528, 177, -177)) {
                    commitFoul();
                }
                ballOwner.velX >>= 1;
                ballOwner.velY >>= 1;
                Player2 deflector = null;
                if (!ballOwner.isBehind(posX, posY) && Engine.randomInRange(0, 2) == 0) {
                    if (Engine.randomInRange(0, 1) == 0) {
                        deflector = ballOwner;
                    } else {
                        deflector = this;
                    }
                }
                if (ballOwner.humanControlled) {
                    if (ballOwner.moveStep * 3 / 4 > downTime) {
                        downTime = ballOwner.moveStep * 3 / 4;
                    }
                } else if (ballOwner.moveStep * 3 / 2 > downTime) {
                    downTime = ballOwner.moveStep * 3 / 2;
                }
                ballOwner.fallDown(downTime);
                ballOwner.loseBall();
                gainBall();
                loseBall();
                if (deflector != null) {
                    player.velX = 4608;
                    player.velY = 4608;
                    kick(deflector);
                } else {
                    dirVector(5120, facing);
                    kickBall(5, player.posX + velocityX, player.posY + velocityY, 0);
                }
                tackler = this;
            }
            return;
        }
        actionState = 0;
    }

    // Picks a teammate in the given direction for the pass mode; falls back to a point ahead.
    public boolean canPassTo(int dir, int mode) {
        int minDist;
        int maxDist;
        int fallbackDist;
        int checkRuns;
        // Each mode sets a distance window and a fallback length: mode 0 short passes 12288..65536
        // that also consider teammates' run targets; mode 1 long 30720..122880; mode 3 returns a
        // point 122880 ahead at once; modes 4 (6144..131072) and 6 (61440..122880) measure from
        // this player and accept an adjacent direction.
        if (mode == 0) {
            minDist = 12288;
            maxDist = 65536;
            fallbackDist = 25600;
            checkRuns = 1;
        } else if (mode == 1) {
            minDist = 30720;
            maxDist = 122880;
            fallbackDist = 76800;
            checkRuns = 0;
        } else if (mode != 2 && mode != 5) {
            if (mode == 3) {
                dirVector(122880, dir);
                passTargetX = player.posX + velocityX;
                passTargetY = player.posY + velocityY;
                passTargetIndex = -1;
                return false;
            }
            if (mode == 4) {
                minDist = 6144;
                maxDist = 131072;
                fallbackDist = 25600;
                checkRuns = 0;
            } else {
                if (mode != 6) {
                    return false;
                }
                minDist = 61440;
                maxDist = 122880;
                fallbackDist = 76800;
                checkRuns = 0;
            }
        } else {
            // Modes 2 and 5 scale with the charge in pressCounter. Example: pressCounter 4 gives
            // 20480..51200 and fallback 35840, then the minimum is raised to 30720; pressCounter
            // 12 gives 102400..133120, capped at 122880, with fallback 117760.
            minDist = 10240 * (pressCounter - 2);
            maxDist = minDist + 30720;
            fallbackDist = minDist + maxDist >> 1;
            if (minDist < 30720) {
                minDist = 30720;
            }
            if (maxDist > 122880) {
                maxDist = 122880;
            }
            checkRuns = 0;
        }
        int best = 0;
        int crossIndex = -1;
        int crossX = 0;
        int crossY = 0;
        // Candidates are all teammates but this role, and for modes 4 and 6 not the holder's index
        // either. For the other modes a teammate's direction is the reverse of its homeDir and its
        // distance is distToBall, and the direction must match exactly; the nearest candidate
        // inside the window wins.
        for (int idx = 0; idx < 11; idx++) {
            if (idx != role && (mode != 4 && mode != 6 || ballOwner.role != idx)) {
                Player2 mate = team.players[idx];
                for (int pass = 0; pass < 2; pass++) {
                    int x;
                    int y;
                    int dirTo;
                    int distTo;
                    if (pass == 0) {
                        x = mate.posX;
                        y = mate.posY;
                        if (mode != 4 && mode != 6) {
                            dirTo = mate.homeDir + 4 & 7;
                            distTo = mate.distToBall;
                        } else {
                            dirTo = getDirection(x - posX, y - posY);
                            distTo = Engine.dist(x - posX, y - posY);
                        }
                    } else {
                        // The second pass checks a teammate's run target, measured from
                        // Actor.player, when it has action 2 or 3 and a non-zero target.
                        if (checkRuns == 0 || mate.action != 3 && mate.action != 2 || mate.targetX == 0 && mate.targetY == 0) {
                            continue;
                        }
                        x = mate.targetX;
                        y = mate.targetY;
                        dirTo = getDirection(x - Actor.player.posX, y - Actor.player.posY);
                        distTo = Engine.dist(x - Actor.player.posX, y - Actor.player.posY);
                    }
                    if (mode != 4 && mode != 6 ? dirTo == dir : isAdjacentDir(dirTo, dir)) {
                        // Mode 5 remembers the last teammate in the direction even when out of
                        // range, for the cross fallback.
                        if (mode == 5) {
                            crossX = x;
                            crossY = y;
                            crossIndex = idx;
                        }
                        if (distTo >= minDist && distTo <= maxDist && (best == 0 || distTo < best)) {
                            passTargetX = x;
                            passTargetY = y;
                            passTargetIndex = idx;
                            best = distTo;
                        }
                    }
                }
            }
        }
        // With no pick, mode 5 aims fallbackDist from the ball toward that teammate, the offset
        // divided by 16 keeping its direction; otherwise the point lies fallbackDist from the ball
        // along dir. Among the fallbacks only the mode 5 one returns true.
        if (best == 0) {
            if (mode == 5 && crossIndex != -1) {
                aimVector(fallbackDist, crossX - Actor.player.posX >> 4, crossY - Actor.player.posY >> 4);
                passTargetX = player.posX + velocityX;
                passTargetY = player.posY + velocityY;
                passTargetIndex = -1;
                return true;
            }
            dirVector(fallbackDist, dir);
            passTargetX = player.posX + velocityX;
            passTargetY = player.posY + velocityY;
            passTargetIndex = -1;
            return false;
        }
        return true;
    }

    /**
     * Tests whether the player is in shooting range (team.fieldX(posX) at least 53248) and if so
     * sets zoneMinY..zoneMaxY, the band aimShot picks from. The half-width is 24 units of 256 at
     * depth 135168 and 54 at 53248 before the direction extras, centred on a quarter of posY moved
     * by up to 8192.
     */
    public boolean computeSideBounds() {
        int depth = team.fieldX(posX);
        if (depth >= 53248) {
            int dir = facing;
            if (!team.facingRight) {
                // For teams not facing right the direction is mirrored left to right: 2 and 6
                // swap, as do 1 and 7, and 3 and 5.
                dir = 8 - dir & 7;
            }
            // Example: depth 94208 gives 24 + 30 * 40960 / 81920 = 39; facing 2 with posY 20000
            // then gives centre 5000 and a band from -4984 to 14984.
            int spread = 24 + 30 * (135168 - depth) / 81920;
            if (dir != 0 && dir != 4) {
                if (dir == 5 || dir == 6 || dir == 7) {
                    spread += 32;
                }
            } else {
                spread += 16;
            }
            int halfWidth = spread << 8;
            int centre = posY >> 2;
            if (dir == 0) {
                centre -= 8192;
            } else if (dir == 4) {
                centre += 8192;
            } else if (dir != 1 && dir != 7) {
                if (dir == 3 || dir == 5) {
                    centre += 4096;
                }
            } else {
                centre -= 4096;
            }
            zoneMinY = centre - halfWidth;
            zoneMaxY = centre + halfWidth;
            return true;
        }
        return false;
    }

    /**
     * Nearest player to the ball on a team by distToBall; ties keep the lower index, starting from
     * player 0.
     */
    public static Player2 closestToBall(int teamIndex) {
        Player2 best = Match.teams[teamIndex].players[0];
        int bestDist = best.distToBall;
        for (int idx = 1; idx < 11; idx++) {
            Player2 candidate = Match.teams[teamIndex].players[idx];
            if (candidate.distToBall < bestDist) {
                bestDist = candidate.distToBall;
                best = candidate;
            }
        }
        return best;
    }

    // Keeps the ball carrier and the nearest challenger from overlapping.
    public static void separatePlayers() {
        Player2 challenger = null;
        Player2 holder;
        // With a free ball each side's candidate is its set-piece player or its nearest player;
        // the side that last held the ball supplies the challenger (the away side when nobody
        // has), and the faster runner of the two is then treated as the holder.
        if (ballOwner == null) {
            Player2 homeClosest;
            if (setPieceDefenders[0] == null) {
                homeClosest = closestToBall(0);
            } else {
                homeClosest = setPieceDefenders[0];
            }
            Player2 awayClosest;
            if (setPieceDefenders[1] == null) {
                awayClosest = closestToBall(1);
            } else {
                awayClosest = setPieceDefenders[1];
            }
            if (lastOwner == null) {
                holder = homeClosest;
                challenger = awayClosest;
            } else {
                holder = lastOwner.team.side == 0 ? awayClosest : homeClosest;
                challenger = lastOwner.team.side == 0 ? homeClosest : awayClosest;
            }
            if (holder != null && challenger != null && holder.runSpeed < challenger.runSpeed) {
                Player2 swap = challenger;
                challenger = holder;
                holder = swap;
            }
        } else {
            holder = ballOwner;
            // For human opponents the challenger is the one with action 7. For computer
            // opponents it is the human-controlled player.
            if (ballOwner.squad.tactic == 1) {
                for (int idx = 0; idx < 11; idx++) {
                    if (ballOwner.squad.players[idx].action == 7) {
                        challenger = ballOwner.squad.players[idx];
                        break;
                    }
                }
            } else {
                challenger = controlledPlayer;
            }
            if (challenger == null) {
                challenger = closestToBall(1 - holder.team.side);
            }
        }
        if (holder != null && challenger != null) {
            // Challengers in the slide, tackle-fall or getting-up animations 15, 17 and 31 are
            // left alone.
            if (challenger.animId == 15 || challenger.animId == 17 || challenger.animId == 31) {
                return;
            }
            // Only pairs within 2048 are adjusted.
            if (Engine.length(holder.posX - challenger.posX, holder.posY - challenger.posY) <= 2048) {
                int moved = 0;
                int dirToChallenger = getDirection(challenger.posX - holder.posX, challenger.posY - holder.posY);
                int challengerSpeed = Engine.dist(challenger.velX, challenger.velY);
                // A challenger running into the holder's back faster than the holder is put 1536
                // beside it, on the side it was already on.
                if (holder.isBehind(challenger.posX, challenger.posY)) {
                    int dirToHolder = getDirection(holder.posX - challenger.posX, holder.posY - challenger.posY);
                    if (isAdjacentDir(challenger.facing, dirToHolder) && challengerSpeed > Engine.dist(holder.velX, holder.velY)) {
                        int sideDir;
                        if (challenger.isOnRightSide(holder.posX, holder.posY, challenger.facing)) {
                            sideDir = dirToChallenger + 1 & 7;
                        } else {
                            sideDir = dirToChallenger - 1 & 7;
                        }
                        dirVector(1536, sideDir);
                        challenger.posX = holder.posX + velocityX;
                        challenger.posY = holder.posY + velocityY;
                        challenger.needsMove = true;
                        challenger.hasPendingTurn = true;
                    }
                } else {
                    // Otherwise the challenger is pushed 512 sideways per step until 1536 apart;
                    // when it is dead ahead of the holder, the holder also sidesteps 512 the other
                    // way.
                    int holderDir = holder.facing;
                    int sideDir;
                    if (holder.isOnRightSide(challenger.posX, challenger.posY, holder.facing)) {
                        sideDir = holder.facing + 1 & 7;
                        if (dirToChallenger == holder.facing) {
                            holderDir = holder.facing - 1 & 7;
                        }
                    } else {
                        sideDir = holder.facing - 1 & 7;
                        if (dirToChallenger == holder.facing) {
                            holderDir = holder.facing + 1 & 7;
                        }
                    }
                    dirVector(512, sideDir);
                    challenger.posX += velocityX;
                    challenger.posY += velocityY;
                    moved = 1;
                    if (dirToChallenger == holder.facing) {
                        dirVector(512, holderDir);
                        holder.posX += velocityX;
                        holder.posY += velocityY;
                        holder.needsMove = true;
                        holder.hasPendingTurn = true;
                    }
                    while (Engine.dist(holder.posX - challenger.posX, holder.posY - challenger.posY) < 1536) {
                        dirVector(512, sideDir);
                        challenger.posX += velocityX;
                        challenger.posY += velocityY;
                    }
                }
                // A challenger on the holder's path since last tick is moved beside the holder.
                if (Engine.nearSegment(challenger.posX, challenger.posY, holder.prevX, holder.prevY, holder.posX, holder.posY, 1536)) {
                    int sideDir;
                    if (holder.isOnRightSide(challenger.posX, challenger.posY, holder.facing)) {
                        sideDir = holder.facing + 1 & 7;
                    } else {
                        sideDir = holder.facing - 1 & 7;
                    }
                    dirVector(1536, sideDir);
                    challenger.posX = holder.posX + velocityX;
                    challenger.posY = holder.posY + velocityY;
                    moved = 1;
                }
                // A correction bigger than twice the challenger's speed since its last position is
                // halved toward that position so it does not jump.
                if (Engine.dist(challenger.posX - challenger.prevX, challenger.posY - challenger.prevY) > challengerSpeed << 1) {
                    challenger.posX = (challenger.posX + challenger.prevX) / 2;
                    challenger.posY = (challenger.posY + challenger.prevY) / 2;
                }
                // Finally the pair is forced at least 1536 apart along the line between them.
                if (Engine.dist(challenger.posX - holder.posX, challenger.posY - holder.posY) < 1536) {
                    aimVector(1536, challenger.posX - holder.posX, challenger.posY - holder.posY);
                    challenger.posX = holder.posX + velocityX;
                    challenger.posY = holder.posY + velocityY;
                    moved = 1;
                }
                // A moved challenger gets needsMove and hasPendingTurn set, then turns back to
                // homeDir or drops its move order.
                if (moved != 0) {
                    challenger.needsMove = true;
                    challenger.hasPendingTurn = true;
                    if (challenger.facing != challenger.homeDir) {
                        challenger.setTargetDirection(-1);
                    } else {
                        challenger.resetMovement(false);
                    }
                }
            }
        }
    }

    /**
     * Runs the keeper's dive or catch each tick. During animations 100 to 105 with catchStart not
     * negative and the ball inside ballInReach, the ball is held when free (no holder, last
     * outfield touch not by this side), canReceiveBall passes or saveTick is in the window, and
     * the animation allows: always for 101, never for 104 and 105, otherwise at ball speeds up to
     * reachX. Any other contact parries it with kick(this).
     */
    private void keeperSave() {
        if (animId >= 100 && animId <= 105) {
            if (ballOwner == null && catchStart >= 0 && ballInReach()) {
                int ballSpeed = Engine.dist(Actor.player.velX, Actor.player.velY);
                int caught = 0;
                // The catch window is saveTick between catchStart and catchEnd, and only
                // for anims 100..103.
                int inWindow = saveTick >= catchStart && saveTick <= catchEnd && animId >= 100 && animId <= 103 ? 1 : 0;
                int free = ballOwner == null && (previousOwner == null || previousOwner.team.side != team.side) ? 1 : 0;
                if ((canReceiveBall() || inWindow != 0) && free != 0) {
                    if (animId == 101) {
                        caught = 1;
                    } else if (animId != 104 && animId != 105) {
                        if (ballSpeed <= reachX) {
                            caught = 1;
                        } else {
                            caught = 0;
                        }
                    } else {
                        caught = 0;
                    }
                }
                if (caught != 0) {
                    Actor.player.posX = posX;
                    Actor.player.posY = posY;
                    // Animation 100 holds the ball at 5120; the others at the keeper's own height.
                    if (animId == 100) {
                        Actor.player.posZ = 5120;
                    } else {
                        Actor.player.posZ = posZ;
                    }
                    Actor.player.velX = velX;
                    Actor.player.velY = velY;
                    Actor.player.velZ = 0;
                    gainBall();
                } else {
                    kick(this);
                    gainBall();
                    loseBall();
                }
                scoreCount += 2;
            } else if (catchStart < -1 && (animId == 102 || animId == 103)) {
                if (frameIndex < 2) {
                    resolveTackle();
                }
                int diveDir;
                if (flipX) {
                    diveDir = facing - 2;
                } else {
                    diveDir = facing + 2;
                }
                dirVector(2048, diveDir & 7);
                Actor.player.posX = posX + velocityX;
                Actor.player.posY = posY + velocityY;
            }
            saveTick++;
        }
        // At the end, dives 101 to 103 stop, 102 and 103 leave the keeper facing the dive side, a
        // held ball pauses play and animation 106 follows. 106 and 100 end in keeperHold with the
        // ball or a fall of half moveStep without it; any other animation ends in that fall.
        if (animDone) {
            if (animId >= 101 && animId <= 103) {
                velX = 0;
                velY = 0;
                if (animId == 102 || animId == 103) {
                    int diveDir;
                    if (flipX) {
                        diveDir = facing - 2;
                    } else {
                        diveDir = facing + 2;
                    }
                    facing = diveDir & 7;
                    wantedFacing = facing;
                }
                if (hasBall) {
                    Actor.paused = true;
                }
                setAnimation(106);
            } else if (animId == 106) {
                if (hasBall) {
                    keeperHold();
                } else {
                    fallDown(this.moveStep >> 1);
                }
            } else if (animId == 100) {
                if (hasBall) {
                    keeperHold();
                } else {
                    fallDown(this.moveStep >> 1);
                }
            } else {
                fallDown(this.moveStep >> 1);
            }
        }
    }

    /**
     * Builds the catch box for the current save animation in units of 256 around the keeper,
     * widened on each side by reachY >> 8 with the bottom kept at 0 or above, and asks
     * Actor.player.crossesEdge about it. Example: animation 102 with reachY 2304 spans -41..41
     * sideways and 0..33 high.
     */
    private boolean ballInReach() {
        int minSide;
        int maxSide;
        int maxHeight;
        int minHeight;
        if (animId == 101) {
            minSide = -8;
            maxSide = 8;
            maxHeight = 16;
            minHeight = 0;
        } else if (animId == 100) {
            minSide = -8;
            maxSide = 8;
            maxHeight = 40;
            minHeight = 0;
        } else if (animId != 102 && animId != 103) {
            if (animId != 104 && animId != 105) {
                minSide = -8;
                maxSide = 8;
                maxHeight = 16;
                minHeight = 0;
            } else {
                minSide = -16;
                maxSide = 16;
                maxHeight = 40;
                minHeight = 16;
            }
        } else {
            minSide = -32;
            maxSide = 32;
            maxHeight = 24;
            minHeight = 0;
        }
        int left = minSide - (reachY >> 8);
        int right = maxSide + (reachY >> 8);
        int top = maxHeight + (reachY >> 8);
        int bottom = minHeight - (reachY >> 8);
        if (bottom < 0) {
            bottom = 0;
        }
        // Facings other than 0 and 4 use axis 3 at the keeper's x with the span along y; facings 0
        // and 4 use axis 2 at its y with the span along x.
        if (facing != 0 && facing != 4) {
            return Actor.player.crossesEdge(3, posX >> 8, (posY >> 8) + left, (posY >> 8) + right, (posZ >> 8) + top, (posZ >> 8) + bottom);
        }
        return Actor.player.crossesEdge(2, posY >> 8, (posX >> 8) + left, (posX >> 8) + right, (posZ >> 8) + top, (posZ >> 8) + bottom);
    }

    /**
     * Chooses the save animation and its catch window in saveTick units from the ball's distance,
     * height and side. The ball is Actor.player when someone holds it, else the passAim point;
     * turn < 0 picks the left-side animations 103 and 105.
     */
    private void startDive(boolean forced) {
        saveTick = 0;
        catchStart = forced ? -2 : -1;
        catchEnd = 1;
        velX = 0;
        velY = 0;
        stateCode = 7;
        int ballX;
        int ballY;
        int ballZ;
        if (ballOwner != null) {
            ballX = Actor.player.posX;
            ballY = Actor.player.posY;
            ballZ = Actor.player.posZ;
        } else {
            ballX = passAimX;
            ballY = passAimY;
            ballZ = passAimZ;
        }
        int ballDist = Engine.dist(ballX - this.posX, ballY - this.posY);
        int ballDir = getDirection(ballX - this.posX, ballY - this.posY);
        int toBall = this.homeDir;
        int turn = angleDiff(facing, ballDir);
        // Balls within 2048 get a standing catch, and above height 4096 a high one (100). Balls
        // 5120..10240 away get a short dive that moves 256 per tick. Farther balls get a full dive
        // with no move.
        if (!forced && ballDist < 2048) {
            if (ballZ > 4096) {
                setAnimation(100);
            } else {
                setAnimation(101);
            }
            catchStart = 2;
            catchEnd = 5;
        } else if (!forced && ballDist >= 5120) {
            if (ballDist < 10240) {
                dirVector(256, toBall);
                velX = velocityX;
                velY = velocityY;
                if (turn < 0) {
                    setAnimation(103);
                    catchStart = 3;
                    catchEnd = 8;
                } else {
                    setAnimation(102);
                    catchStart = 3;
                    catchEnd = 8;
                }
            } else if (turn < 0) {
                setAnimation(103);
            } else {
                setAnimation(102);
            }
        } else {
            // Forced dives and balls 2048..5119 away move 256 per tick, toward the ball or along
            // facing when forced: high balls get 104/105 with window 4..7, low ones 102/103 with
            // 3..8.
            if (forced) {
                dirVector(256, facing);
            } else {
                dirVector(256, toBall);
            }
            velX = velocityX;
            velY = velocityY;
            if (turn < 0) {
                if (ballZ > 4096) {
                    setAnimation(105);
                    catchStart = 4;
                    catchEnd = 7;
                } else {
                    setAnimation(103);
                    catchStart = 3;
                    catchEnd = 8;
                }
            } else if (ballZ > 4096) {
                setAnimation(104);
                catchStart = 4;
                catchEnd = 7;
            } else {
                setAnimation(102);
                catchStart = 3;
                catchEnd = 8;
            }
        }
    }

    /**
     * Keeper catch test in open play: role 0, the ball released at least 3 ticks ago, no holder
     * and no last outfield touch by its own side, the keeper inside the box test, and the ball
     * within 2048, below 3072 and within two steps of facing by homeDir.
     */
    public boolean canKeeperCatch() {
        if (Match.state != 0) {
            return false;
        }
        if (role != 0) {
            return false;
        }
        if (possessionTicks < 3) {
            return false;
        }
        int free = ballOwner == null && (previousOwner == null || previousOwner.team.side != team.side) ? 1 : 0;
        boolean insideBox = inBox(Math.abs(posX >> 8), posY >> 8, 360, 528, 177, -177);
        int close = distToBall < 2048 && Math.abs(angleDiff(homeDir, facing)) < 3 && player.posZ < 3072 ? 1 : 0;
        return free != 0 && insideBox && close != 0;
    }

    /**
     * Catches the ball in place: state and order 8, animation 101, the ball moved onto the keeper
     * with its zeroed velocity; think then leads through 106 into keeperHold.
     */
    private void keeperCatch() {
        velX = 0;
        velY = 0;
        stateCode = 8;
        actionState = stateCode;
        setAnimation(101);
        Actor.player.posX = posX;
        Actor.player.posY = posY;
        Actor.player.posZ = posZ;
        Actor.player.velX = velX;
        Actor.player.velY = velY;
        Actor.player.velZ = velZ;
        gainBall();
    }

    /**
     * Holds the ball at height 8192 with play paused, Actor.mode 6 and the keeper facing 2 or 6 by
     * team.facingRight in animation 107; a long-kick order then becomes a throw in think's state
     * 8.
     */
    private void keeperHold() {
        velX = 0;
        velY = 0;
        Actor.player.velX = 0;
        Actor.player.velY = 0;
        Actor.player.posX = posX;
        Actor.player.posY = posY;
        Actor.player.posZ = 8192;
        Actor.mode = 6;
        stateCode = 8;
        actionState = stateCode;
        facing = team.facingRight ? 2 : 6;
        wantedFacing = facing;
        Actor.paused = true;
        setAnimation(107);
    }

    /**
     * Throw set-up: faces along the team direction and plays animation 108, whose release at frame
     * 4 in updateKick sends a type 1 kick to passX/passY with passMode.
     */
    private void keeperThrowShort() {
        facing = team.facingRight ? 2 : 6;
        wantedFacing = facing;
        stateCode = 3;
        actionState = 3;
        setAnimation(108);
    }

    private void keeperThrowLong() {
        facing = team.facingRight ? 2 : 6;
        wantedFacing = facing;
        stateCode = 3;
        actionState = 3;
        setAnimation(108);
    }

    /**
     * Hands human control to this player: the previous one loses its aim, queued action, sprint
     * and move order. Outfield players also drop their own move so the human starts from rest; the
     * keeper keeps its order.
     */
    public void takeControl() {
        if (controlledPlayer != this) {
            if (controlledPlayer != null) {
                controlledPlayer.aimDir = -1;
                controlledPlayer.pendingAction = -1;
                controlledPlayer.humanControlled = false;
                controlledPlayer.sprinting = false;
                controlledPlayer.resetMovement(false);
            }
            humanControlled = true;
            controlledPlayer = this;
            if (role != 0) {
                resetMovement(false);
            }
            pendingPick = -1;
            sprinting = false;
            wantsStop = true;
            // Charges, turn holds and following are cleared so nothing queued for the old player
            // carries over.
            passCounter = 0;
            followState = -1;
            Engine.showPortrait(Engine.roleFrame[role]);
        }
    }

    /**
     * Drops human control; a controlled holder lets the ball go except in Match states 6, 7 and 8,
     * the restart states joinSetPiece and commitFoul set.
     */
    public static void releaseControl() {
        if (controlledPlayer != null) {
            if (controlledPlayer.hasBall && Match.state != 7 && Match.state != 6 && Match.state != 8) {
                controlledPlayer.loseBall();
            }
            controlledPlayer.aimDir = -1;
            controlledPlayer.pendingAction = -1;
            controlledPlayer.humanControlled = false;
            controlledPlayer.resetMovement(false);
            controlledPlayer = null;
        }
    }

    /**
     * Reads human input for the controlled player in open play outside halfStage 99, or while
     * Match.inFlight. Buttons are key bits 256, 512 and 1024 (1792 tests any of them) and
     * direction keys bits 0 to 7; buttons are handled first, then movement.
     */
    private void handleInput() {
        if (Match.state == 0 && Engine.halfStage != 99 || Match.inFlight) {
            // Any key cancels a chase started by the tackle button.
            if (followState == 3 && Engine.anyKeyPressed()) {
                followState = -1;
            }
            // passCounter 2 charges a long kick while 512 is held, pressCounter rising from 4 to
            // at most 12; on release canPassTo mode 2 sizes it from pressCounter. Example:
            // released at 8, the window is 61440..92160.
            if (passCounter == 2) {
                if (Engine.keyHeld(512) && pressCounter != 12) {
                    pressCounter++;
                } else {
                    if (!canPassTo(wantedFacing, 2) && inWingZone(posX, posY, !team.facingRight)) {
                        findCrossTarget();
                    }
                    if (hasBall) {
                        longKickTo(passTargetX, passTargetY, 7680);
                    } else {
                        pendingAction = 3;
                    }
                    passCounter = 0;
                    lastBallTime = Engine.frameCounter + 15L;
                }
            } else if (passCounter == 3) {
                if (Engine.keyHeld(1024) && pressCounter != 12) {
                    pressCounter++;
                } else {
                    if (hasBall) {
                        aimShot(11776 * pressCounter / 12);
                    } else {
                        pendingAction = 4;
                    }
                    passCounter = 0;
                    lastBallTime = Engine.frameCounter + 15L;
                }
            } else if (!Match.inFlight && Engine.isKeyPressed(1792)) {
                // A keeper holding the ball (animation 106 or 107) throws 122880 along facing on
                // any button.
                if (role == 0 && stateCode == 8 && (animId == 106 || animId == 107)) {
                    canPassTo(facing, 3);
                    longKickTo(passTargetX, passTargetY, 7680);
                } else if (followState != 1 && !inSetPiece && this != passTarget) {
                    if (hasBall) {
                        if (Engine.isKeyPressed(256)) {
                            if (Match.pressTarget == null) {
                                canPassTo(wantedFacing, 0);
                                passTo(passTargetX, passTargetY, passTargetIndex);
                            } else {
                                passTo(Match.kickAimX, Match.kickAimY, Match.pressTarget.role);
                                if (Engine.dist(Match.pressTarget.posX - Match.kickAimX, Match.pressTarget.posY - Match.kickAimY) <= 1024) {
                                    Match.pressTarget.resetToIdle();
                                }
                            }
                        } else if (Engine.isKeyPressed(512)) {
                            passCounter = 2;
                            pressCounter = 4;
                        } else if (Engine.isKeyPressed(1024)) {
                            passCounter = 3;
                            pressCounter = 1;
                        }
                    } else if (ballOwner != null && team != ballOwner.team) {
                        if (squad.players[0].stateCode != 8) {
                            if (Engine.isKeyPressed(256)) {
                                if (distToBall <= 3584) {
                                    requestTackle();
                                } else {
                                    followState = 3;
                                    team.aimAtBall(role);
                                    moveToCareful(Match.kickTargetX, Match.kickTargetY, false);
                                }
                            } else if (Engine.isKeyPressed(512)) {
                                requestSlide();
                            } else if (Engine.isKeyPressed(1024)) {
                                requestSlide();
                            }
                        }
                    } else if (distToBall < 10240) {
                        followState = 1;
                        if (Engine.isKeyPressed(256)) {
                            pendingAction = 2;
                        } else if (Engine.isKeyPressed(512)) {
                            pendingAction = 3;
                        } else if (Engine.isKeyPressed(1024)) {
                            pendingAction = 4;
                        }
                    }
                } else if (Engine.isKeyPressed(256)) {
                    pendingAction = 2;
                } else if (Engine.isKeyPressed(512)) {
                    passCounter = 2;
                    pressCounter = 4;
                } else if (Engine.isKeyPressed(1024)) {
                    passCounter = 3;
                    pressCounter = 1;
                }
            }
            // Movement only while idle or running. The highest held direction bit wins, bit b
            // giving direction (b + 1) & 7; a double tap starts a sprint and a release stops it.
            if (actionState == 1 || actionState == 0) {
                int dir = -1;
                for (int bit = 0; bit <= 7; bit++) {
                    if (Engine.keyHeld(1 << bit)) {
                        dir = bit + 1 & 7;
                    }
                    if (Engine.keyDoubleTapped(1 << bit)) {
                        sprinting = true;
                        wantsStop = false;
                    }
                    if (Engine.isKeyReleased(1 << bit)) {
                        sprinting = false;
                        wantsStop = true;
                    }
                }
                if (inSetPiece) {
                    runSetPiece(dir);
                } else if (Engine.keyHeld(256) && !Engine.isKeyPressed(256) && !hasBall) {
                    if (distToBall < 3584 && ballOwner != null) {
                        requestTackle();
                    } else {
                        moveToCareful(player.posX, player.posY, false);
                    }
                } else if (followState == 1) {
                    moveToCareful(player.posX, player.posY, false);
                    if (dir != -1) {
                        setAimDir(dir);
                    }
                } else if (followState == 3) {
                    // A chase ends in a tackle on arrival or once within 3584.
                    if (reachedTarget || distToBall < 3584) {
                        requestTackle();
                        followState = -1;
                    }
                } else if (dir != -1) {
                    if (this == passTarget) {
                        faceDirection(facing);
                        if (dir != facing) {
                            wantsStop = true;
                            aimDir = dir;
                            followState = 1;
                        } else {
                            wantsStop = false;
                        }
                    } else if (ballOwner == null && distToBall < 10240) {
                        followState = 1;
                        setAimDir(dir);
                    } else {
                        aimDir = -1;
                        pendingAction = -1;
                        if (passCounter == 4) {
                            passCounter = 0;
                            pressCounter = 0;
                        }
                        faceDirection(dir);
                        pendingPick = dir;
                    }
                } else if (stateCode == 1) {
                    if (this == passTarget) {
                        faceDirection(homeDir);
                        wantsStop = true;
                        pressCounter = 6;
                    } else if (passCounter == 0) {
                        if (pendingPick != -1 && hasBall) {
                            passCounter = 4;
                            pressCounter = 0;
                            faceDirection(pendingPick);
                            wantsStop = true;
                        } else {
                            resetMovement(false);
                            sprinting = false;
                        }
                    } else if (passCounter == 4) {
                        if (pressCounter < 6) {
                            pressCounter++;
                            faceDirection(pendingPick);
                        } else {
                            passCounter = 0;
                            pendingPick = -1;
                            resetMovement(false);
                            sprinting = false;
                        }
                    }
                } else if (stateCode == 0 && !hasBall && !inSetPiece && facing != homeDir) {
                    setTargetDirection(-1);
                }
            }
        }
    }

    /**
     * Cross fallback: a mode 5 pick toward the point (team.fieldX(135168), 0), else a mode 2 pass
     * toward y 0, direction 0 for positive y and 4 otherwise.
     */
    private void findCrossTarget() {
        int goalDir = getDirection(team.fieldX(135168) - posX, 0 - posY);
        int fallbackDir = posY > 0 ? 0 : 4;
        if (!canPassTo(goalDir, 5)) {
            canPassTo(fallbackDir, 2);
        }
    }

    /**
     * Makes this player the holder. The previous holder becomes lastOwner; tickCount restarts at
     * 0, or 3 when the ball was being pushed ahead by a sprinter; a human-side player takes
     * control; set-piece players are released and every player's aim, queue and following are
     * cleared, so queued actions must be read before this runs, as executePendingAction does.
     */
    public void gainBall() {
        if (ballOwner != null) {
            ballOwner.hasBall = false;
            lastOwner = ballOwner;
        }
        hasBall = true;
        ballOwner = this;
        tickCount = 0;
        if (passTarget != null) {
            passTarget = null;
            tickCount = 3;
        }
        if (team.tactic == 0) {
            takeControl();
        }
        clearSetPieceDefenders();
        crossPassFlag = false;
        for (int idx = 0; idx < 11; idx++) {
            Match.homeTeam.players[idx].aimDir = -1;
            Match.homeTeam.players[idx].pendingAction = -1;
            Match.homeTeam.players[idx].followState = -1;
            Match.awayTeam.players[idx].aimDir = -1;
            Match.awayTeam.players[idx].pendingAction = -1;
            Match.awayTeam.players[idx].followState = -1;
        }
        // Sprinting carries on only while Engine.sprintHeld reports the sprint input held.
        if (!Engine.sprintHeld()) {
            sprinting = false;
        }
    }

    /**
     * Releases the ball. A call by a player that is not the holder prints a stack trace and still
     * clears the fields. A keeper unpauses play, and only outfield players become previousOwner,
     * so the own-side checks in canKeeperCatch and keeperSave look past keeper touches.
     */
    public void loseBall() {
        if (ballOwner == null || ballOwner != this || !hasBall) {
            try {
                throw new Exception("lose ball called error");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (role == 0 && ballOwner == this) {
            paused = false;
        }
        hasBall = false;
        if (role != 0) {
            previousOwner = ballOwner;
        }
        lastOwner = ballOwner;
        ballOwner = null;
        passTarget = null;
        possessionTicks = 0;
    }

    /**
     * Enters a set piece for this player's side, replacing any earlier player from that side, and
     * resets the cushion timing and runSetPiece to step 1. Joining while Match.isOffside holds
     * gives the other side a restart in Match state 6 and records an offside.
     */
    public void joinSetPiece() {
        if (!inSetPiece) {
            if (setPieceDefenders[team.side] != null) {
                setPieceDefenders[team.side].inSetPiece = false;
            }
            inSetPiece = true;
            contestState[team.side] = 0;
            setPieceTicks = 0;
            setPieceState = 1;
            if (setPieceDefenders[team.side] != this && Match.isOffside(this)) {
                Match.pendingMark = this;
                Match.setState(6, 1 - team.side, posX, posY);
                Engine.addStat(team.side, Engine.statOffsides);
            }
            setPieceDefenders[team.side] = this;
            sprinting = false;
            wantsStop = true;
        }
    }

    /**
     * Releases both sides' set-piece players; gainBall calls it on every change of holder.
     */
    public static void clearSetPieceDefenders() {
        if (setPieceDefenders[0] != null) {
            setPieceDefenders[0].inSetPiece = false;
            setPieceDefenders[0].setPieceState = 0;
            setPieceDefenders[0] = null;
        }
        if (setPieceDefenders[1] != null) {
            setPieceDefenders[1].inSetPiece = false;
            setPieceDefenders[1].setPieceState = 0;
            setPieceDefenders[1] = null;
        }
    }

    /**
     * Set-piece steps for the human player: 1 heads for the ball or its landing point
     * player.targetX/Y, 2 waits to arrive and turns to homeDir unless the ball is already
     * reachable, 3 waits for the animation, 4 keeps chasing once ready.
     */
    public void runSetPiece(int dir) {
        if (dir != -1) {
            setAimDir(dir);
        }
        switch (setPieceState) {
            case 1:
                if (ready) {
                    moveToCareful(player.posX, player.posY, true);
                } else if (humanControlled && team.fieldX(player.targetX) > 92160 && Math.abs(player.targetY) < 45312 && Engine.randomInRange(0, 2) == 0) {
                    moveToCareful(player.targetX - team.fieldX(5120), player.targetY, true);
                    crossPassFlag = true;
                } else {
                    moveToCareful(player.targetX, player.targetY, true);
                }
                setPieceState = 2;
                break;
            case 2:
                if (reachedTarget) {
                    if (facing != homeDir && wantedFacing != homeDir && !checkRange(4) && !canReceiveBall()) {
                        setTargetDirection(-1);
                    }
                    setPieceState = 3;
                    break;
                }
                if (ready) {
                    aimDir = -1;
                    pendingAction = -1;
                    moveToCareful(player.posX, player.posY, true);
                }
                break;
            case 3:
                if (!animDone && !looping) {
                    break;
                }
                setPieceState = 4;
                break;
            case 4:
                if (ready) {
                    moveToCareful(player.posX, player.posY, true);
                }
                if (humanControlled) {
                    if (mode == 0 && dir != -1 && isAdjacentDir(dir, homeDir)) {
                        moveToCareful(player.posX, player.posY, false);
                    }
                    if (crossPassFlag) {
                        reachedTarget = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a logical animation to a sprite frame: base picks the first frame of the set, offset
     * and mirror pick the direction from facing. It also sets looping for the repeating
     * animations, and keepers switch between SpriteSheet.sprites 0 and 1.
     */
    private void setAnimation(int anim) {
        this.animId = anim;
        looping = this.animId == 0 || this.animId == 1 || this.animId == 23 || this.animId == 24 || this.animId == 30 || this.animId == 32
                || this.animId == 33 || this.animId == 36 || this.animId == 39 || this.animId == 41;
        int base = 0;
        switch (anim) {
            // The idle base depends on role and Match state: keepers 10, open play 0, the selected
            // kick-off player 126 or 114, and the challenge runner and chasers their own sets.
            case 0:
                if (role == 0) {
                    base = 10;
                    break;
                }
                if (Match.state == 0) {
                    base = 0;
                    break;
                }
                if (team.side == Match.kickoffSide && role == Match.selectedIndex && Match.phase >= 3) {
                    base = Match.state == 3 ? 126 : 114;
                    break;
                }
                if (index == 1001) {
                    if (Match.state == 14) {
                        base = 125;
                        break;
                    }
                    if (Match.state == 16) {
                        base = kickOffDone ? 125 : 114;
                        break;
                    }
                    base = stateCode == 9 ? 0 : 114;
                    break;
                }
                if (index == 1000 && kickOffDone) {
                    base = 132;
                }
                break;
            case 1:
                base = 42;
                break;
            case 2:
            case 3:
                // Animations 2 and 3 are logged and, having no direction rule below, never reach
                // the frame setter.
                Engine.log("turn90 action when without ball");
                break;
            case 4:
            case 5:
                if (hasBall) {
                    base = 35;
                    break;
                }
                Engine.log("turn90 action when without ball");
                break;
            case 6:
            case 7:
                if (hasBall) {
                    base = 39;
                    break;
                }
                base = 72;
                break;
            case 8:
                base = 20;
                break;
            case 9:
                base = 25;
                break;
            case 10:
                base = 20;
                break;
            case 11:
                base = 15;
                break;
            case 12:
                base = 67;
                break;
            case 13:
                base = 52;
                break;
            case 14:
                base = 30;
                break;
            case 15:
                base = 62;
                break;
            case 16:
                base = 57;
                break;
            case 17:
                base = 101;
                break;
            case 18:
                base = 67;
                break;
            case 19:
            case 20:
                base = 75;
                break;
            case 21:
            case 22:
                base = 87;
                break;
            case 23:
                base = 10;
                break;
            case 24:
                base = 47;
                break;
            case 25:
            case 26:
                base = 79;
                break;
            case 27:
            case 28:
                base = 90;
                break;
            case 29:
                base = 106;
                break;
            case 30:
                base = 109;
                break;
            case 31:
                base = 96;
                break;
            case 32:
                base = 130;
                break;
            case 33:
                base = 137;
                break;
            case 34:
                base = 141;
                break;
            case 35:
                base = 145;
                break;
            case 36:
                base = 132;
                break;
            case 37:
                base = 139;
                break;
            case 39:
                base = 114;
                break;
            case 41:
                base = 120;
                break;
            case 46:
                base = 128;
                break;
            case 47:
                base = 150;
                break;
            case 48:
                base = 152;
                break;
            case 49:
            case 50:
                base = 83;
                break;
            case 51:
            case 52:
                base = 93;
                break;
            case 100:
                base = 15;
                break;
            case 101:
                base = 0;
                break;
            case 102:
            case 103:
                base = 28;
                break;
            case 104:
            case 105:
                base = 22;
                break;
            case 106:
                if (hasBall) {
                    base = 5;
                    break;
                }
                base = 96;
                break;
            case 107:
                base = 20;
                break;
            case 108:
                base = 26;
                break;
            case 200:
                base = 119;
                break;
            case 201:
                base = 120;
                break;
            default:
                break;
        }
        // Keepers draw animations 1 to 99, and 106 without the ball, from sheet 0 and the rest
        // from sheet 1; a sheet change forces a restart.
        if (role == 0) {
            SpriteSheet set;
            if (anim > 0 && anim < 100) {
                set = SpriteSheet.sprites[0];
            } else if (anim == 106 && !hasBall) {
                set = SpriteSheet.sprites[0];
            } else {
                set = SpriteSheet.sprites[1];
            }
            if (sprite != set) {
                animDirty = true;
                sprite = set;
            }
        }
        // Five-direction sets: facings 1 to 5 map to offsets 0 to 4, and facings 6, 7 and 0 mirror
        // offsets 3, 2 and 1. Example: facing 0 gives offset 7, mirrored to 1; facing 6 gives 5,
        // mirrored to 3.
        int offset = facing - 1 & 7;
        boolean mirror = offset > 4;
        int valid = 1;
        switch (anim) {
            case 0:
                if (base == 126) {
                    if (posY > 0) {
                        mirror = true;
                    } else {
                        mirror = false;
                        base = 127;
                    }
                    offset = 0;
                    break;
                }
                if (base == 125) {
                    mirror = false;
                    offset = 0;
                    break;
                }
                if (mirror) {
                    offset = 8 - offset;
                }
                break;
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 30:
            case 31:
            case 35:
            case 36:
            case 39:
            case 41:
            case 48:
            case 100:
            case 101:
            case 106:
            case 201:
                if (mirror) {
                    offset = 8 - offset;
                }
                break;
            // Quarter-turn kicks use offset >> 1, from 0 to 3, unmirrored; the group below
            // reverses that order and mirrors.
            case 4:
            case 19:
            case 25:
            case 49:
                offset >>= 1;
                mirror = false;
                break;
            case 5:
            case 20:
            case 26:
            case 50:
                offset = 4 - (offset >> 1) & 3;
                mirror = true;
                break;
            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
            case 29:
            case 51:
            case 52:
                if (mirror) {
                    offset = 8 - offset >> 1;
                    break;
                }
                offset >>= 1;
                break;
            // Two-frame sets: offset 1 for facings 3 to 6, 0 otherwise, mirrored for facings 0 and
            // 5 to 7.
            case 32:
            case 33:
            case 34:
            case 37:
            case 46:
                mirror = facing > 4 || facing == 0;
                if (facing > 2 && facing < 7) {
                    offset = 1;
                    break;
                }
                offset = 0;
                break;
            // Animation 47 swaps both: offset 0 for facings 3 to 6, mirrored for facings 1 to 4.
            case 47:
                mirror = facing > 0 && facing < 5;
                if (facing > 2 && facing < 7) {
                    offset = 0;
                    break;
                }
                offset = 1;
                break;
            case 102:
            case 104:
                offset /= 2;
                mirror = false;
                break;
            case 103:
            case 105:
                offset = 4 - (offset >> 1) & 3;
                mirror = true;
                break;
            // Throws have one frame each way, the mirrored one stored right after the base.
            case 107:
            case 108:
                offset = 0;
                if (mirror) {
                    base++;
                }
                break;
            case 200:
                mirror = false;
                offset = 0;
                break;
            default:
                valid = 0;
                break;
        }
        // Only animations with a direction rule reach Actor's frame setter, passing animDirty to
        // force a restart; animDirty is then cleared.
        if (valid != 0) {
            flipX = mirror;
            setAnimation(base + offset, animDirty);
            animDirty = false;
        }
    }

    /**
     * Whether a point lies in the half-plane behind the player's facing. Example: facing 1
     * (up-right), a point at (-1, +1) from the player gives dy 1 > dx -1, so it is behind.
     */
    public boolean isBehind(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        switch (facing) {
            case 0:
                return dy > 0;
            case 1:
                return dy > dx;
            case 2:
                return dx < 0;
            case 3:
                return dy < -dx;
            case 4:
                return dy < 0;
            case 5:
                return dy < dx;
            case 6:
                return dx > 0;
            case 7:
                return dy > -dx;
            default:
                return false;
        }
    }

    /**
     * Whether a point lies to the right of direction dir, with y growing downward. Example: for
     * dir 2 (right), a point with dy > 0 is on the right.
     */
    public boolean isOnRightSide(int x, int y, int dir) {
        int dx = x - posX;
        int dy = y - posY;
        switch (dir) {
            case 0:
                return dx > 0;
            case 1:
                return dy > -dx;
            case 2:
                return dy > 0;
            case 3:
                return dy > dx;
            case 4:
                return dx < 0;
            case 5:
                return dy < -dx;
            case 6:
                return dy < 0;
            case 7:
                return dy < dx;
            default:
                return false;
        }
    }

    // Maps a vector to one of eight directions: 0 up, 2 right, 4 down, 6 left.
    public static int getDirection(int dx, int dy) {
        if (dx == 0) {
            return dy > 0 ? 4 : 0;
        }
        if (dy == 0) {
            return dx > 0 ? 2 : 6;
        }
        // The slope is dy/dx in 1/256 units; 618 and 106 are tan 67.5° and tan 22.5° times 256, so
        // each direction covers a 45° sector. Example: (100, -150) gives slope -384, between the
        // two limits, with dx > 0 and dy < 0: direction 1.
        int slope = (dy << 8) / dx;
        int absSlope = slope >= 0 ? slope : -slope;
        if (absSlope >= 618) {
            return dy > 0 ? 4 : 0;
        }
        if (absSlope <= 106) {
            return dx > 0 ? 2 : 6;
        }
        if (dx > 0) {
            return dy > 0 ? 3 : 1;
        }
        return dy > 0 ? 5 : 7;
    }

    // Signed number of steps to turn from one direction to another, in -3..4.
    public static int angleDiff(int from, int to) {
        // Example: from 7 to 1 gives -6 + 8 = 2; from 1 to 6 gives 5 - 8 = -3; from 0 to 4 stays
        // 4.
        int diff = to - from;
        if (diff > 4) {
            return diff - 7 - 1;
        }
        if (diff < -3) {
            return diff + 7 + 1;
        }
        return diff;
    }

    /**
     * True for the same direction or one step either way, including the wrap between 7 and 0.
     */
    public static boolean isAdjacentDir(int first, int second) {
        int diff = second - first;
        return diff == 0 || diff == 1 || diff == -1 || diff == 7 || diff == -7;
    }

    // Stores a vector of the given length in one of the eight directions into velocityX/velocityY.
    public static void dirVector(int speed, int dir) {
        switch (dir) {
            case 0:
                velocityX = 0;
                velocityY = -speed;
                break;
            case 1:
                {
                    // Diagonals scale by 362/512, about 1/sqrt(2), so the length stays near speed.
                    // Example: 1024 gives 724 on each axis.
                    int diagonal = speed * 362 >> 9;
                    velocityX = diagonal;
                    velocityY = -diagonal;
                    break;
                }
            case 2:
                velocityX = speed;
                velocityY = 0;
                break;
            case 3:
                {
                    int diagonal = speed * 362 >> 9;
                    velocityX = diagonal;
                    velocityY = diagonal;
                    break;
                }
            case 4:
                velocityX = 0;
                velocityY = speed;
                break;
            case 5:
                {
                    int diagonal = speed * 362 >> 9;
                    velocityX = -diagonal;
                    velocityY = diagonal;
                    break;
                }
            case 6:
                velocityX = -speed;
                velocityY = 0;
                break;
            case 7:
                {
                    int diagonal = speed * 362 >> 9;
                    velocityX = -diagonal;
                    velocityY = -diagonal;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Vector of length about speed along (dx, dy), stored in velocityX/velocityY; a zero offset
     * gives a zero vector. Example: speed 1000 toward (3, 4) with Engine.dist returning 5 gives
     * (600, 800).
     */
    public static void aimVector(int speed, int dx, int dy) {
        int len = Engine.dist(dx, dy);
        if (len == 0) {
            velocityX = 0;
            velocityY = 0;
        } else {
            velocityX = speed * dx / len;
            velocityY = speed * dy / len;
        }
    }

    /**
     * dirVector rescaled to speed * Engine.speedScale / 256 using Engine.length; at speedScale 256
     * the length is unchanged.
     */
    public static void scaledDirVector(int speed, int dir) {
        dirVector(speed, dir);
        int scaled = speed * Engine.speedScale >> 8;
        int len = Engine.length(velocityX, velocityY);
        if (len != 0) {
            velocityX = velocityX * scaled / len;
            velocityY = velocityY * scaled / len;
        }
    }

    /**
     * Like scaledDirVector for an offset, also returning radius scaled by the same ratio, or 0
     * when radius or the vector is zero.
     */
    public static int scaledAimVector(int speed, int dx, int dy, int radius) {
        aimVector(speed, dx, dy);
        int scaled = speed * Engine.speedScale >> 8;
        int len = Engine.length(velocityX, velocityY);
        if (len != 0) {
            velocityX = velocityX * scaled / len;
            velocityY = velocityY * scaled / len;
        }
        if (radius != 0 && len != 0) {
            return radius * scaled / len;
        }
        return 0;
    }

    /**
     * Wing box on one side: |x| between goalWidth << 8 (49152) and 135168 and |y| between 45312
     * and 86016; leftSide picks negative x.
     */
    public static boolean inWingZone(int x, int y, boolean leftSide) {
        if (leftSide) {
            return x < -(goalWidth << 8) && x > -135168 && Math.abs(y) > 45312 && Math.abs(y) < 86016;
        }
        return x > goalWidth << 8 && x < 135168 && Math.abs(y) > 45312 && Math.abs(y) < 86016;
    }

    /**
     * Sets up a challenge runner or chaser: fixed hit box and sprite, role 1, facing toward y 0,
     * and the speed set derived from one value the same way setSpeedLevel does.
     */
    private void initRunner(int speed) {
        mobility = 0;
        type = 0;
        hitLeft = -11;
        hitTop = -28;
        hitRight = 13;
        hitBottom = 6;
        sprite = SpriteSheet.sprites[0];
        role = 1;
        facing = posY > 0 ? 0 : 4;
        wantedFacing = facing;
        this.runSpeed = speed;
        reachRadius = this.runSpeed;
        sprintSpeed = this.runSpeed - 256;
        walkSpeed = this.runSpeed / 3;
        kickSpeed = this.runSpeed * 5 / 4;
        boostSpeed = kickSpeed - 256;
    }

    /**
     * Creates the challenge runner at a random x within ±67584 on y 88576 or -88576, with speed
     * 1280 and index 1000, on the home team when its tactic is 0, else the away team; does nothing
     * if a runner exists.
     */
    public static void spawnBall() {
        if (ball != null) {
            return;
        }
        Player2 runner = new Player2();
        runner.posX = Engine.randomInRange(-67584, 67584);
        runner.posY = Engine.randomInRange(0, 1) == 0 ? 88576 : -88576;
        runner.initRunner(1280);
        runner.index = 1000;
        if (Match.homeTeam.tactic == 0) {
            runner.team = Match.homeTeam;
            runner.squad = Match.awayTeam;
        } else {
            runner.team = Match.awayTeam;
            runner.squad = Match.homeTeam;
        }
        ball = runner;
        kickOffDone = false;
    }

    /**
     * Adds a chaser (index 1001) on the runner's squad side, up to 6. Each is offset (ballCount -
     * 1) * 3840 in x from the runner, so the first sits at -3840.
     */
    public static void spawnLooseBall() {
        if (ballCount >= 6) {
            return;
        }
        Player2 chaser = new Player2();
        chaser.posX = ball.posX + ((ballCount - 1) * 15 << 8);
        chaser.posY = ball.posY > 0 ? 85760 : -85760;
        chaser.initRunner(1024);
        chaser.index = 1001;
        chaser.team = ball.squad;
        chaser.squad = ball.team;
        looseBalls[ballCount] = chaser;
        ballCount++;
    }

    public static void clearBalls() {
        ball = null;
        for (int idx = 0; idx < 6; idx++) {
            looseBalls[idx] = null;
        }
        ballCount = 0;
        tackleTarget = null;
    }

    /**
     * Clears every match player's tackled mark before a challenge round and resets the hit count
     * to -1.
     */
    public static void resetTackled() {
        for (int side = 0; side < 2; side++) {
            for (int idx = 0; idx < 11; idx++) {
                Match.teams[side].players[idx].tackled = false;
            }
        }
        ballEvent = -1;
        Match.pendingStep = -1;
    }

    public static void awardTime() {
        if (ball != null) {
            // Time bonus. Example: exitTimer 600 gives (60 - 30)/10 = 3 plus the hits counted in
            // sideScore.
            timerSet = (60 - Match.exitTimer * 50 / 1000) / 10 + sideScore;
            ball.team.addStamina(timerSet);
        }
    }

    /**
     * Starts a round: counters reset, Match.exitTimer 1200, and the runner taken under control and
     * walked to y ±43008, with followIndex reused as that y and followState 10, before
     * updateChallenge starts the intro.
     */
    public static void startChallenge() {
        kickOffTeam = Match.selectedPlayer;
        ballEvent = 0;
        sideScore = 0;
        tackleTarget = null;
        Match.exitTimer = 1200;
        Match.pendingStep = -1;
        timerSet = 0;
        ball.takeControl();
        ball.followState = 10;
        ball.followIndex = ball.posY > 0 ? 43008 : -43008;
        ball.moveToCareful(ball.posX, ball.followIndex, true);
    }

    /**
     * Keeps challenge figures from running into each other: any visible, unpushed figure within
     * 2560 in this one's direction, one step either way, is moved 512 to the side away from its
     * approach and stopped, while this one carries on at 512 along facing. hasPendingTurn marks
     * the pushed figure, and updateChaserDistances clears it for the runner and chasers.
     */
    private void avoidCollisions() {
        if (visible && !hasPendingTurn) {
            int dir = this.facing;
            for (int idx = 0; idx <= ballCount; idx++) {
                Player2 other;
                if (idx == ballCount) {
                    other = Player2.ball;
                } else {
                    other = looseBalls[idx];
                }
                if (other.visible && !other.hasPendingTurn && other != this && Engine.length(other.posX - posX, other.posY - posY) <= 2560
                        && Math.abs(angleDiff(getDirection(other.posX - posX, other.posY - posY), dir)) <= 1) {
                    int sideDir;
                    if (isOnRightSide(other.posX - other.velX, other.posY - other.velY, dir)) {
                        sideDir = dir + 1 & 7;
                    } else {
                        sideDir = dir - 1 & 7;
                    }
                    dirVector(512, sideDir);
                    other.velX = 0;
                    other.velY = 0;
                    other.posX += velocityX;
                    other.posY += velocityY;
                    other.hasPendingTurn = true;
                    dirVector(512, dir);
                    velX = velocityX;
                    velY = velocityY;
                    needsMove = true;
                    other.needsMove = true;
                }
            }
        }
    }

    /**
     * Runs the push for all 22 match players, then the runner and the chasers; only the runner and
     * chasers get pushed.
     */
    private static void avoidAllCollisions() {
        for (int side = 0; side < 2; side++) {
            for (int idx = 0; idx < 11; idx++) {
                Match.teams[side].players[idx].avoidCollisions();
            }
        }
        ball.avoidCollisions();
        for (int idx = 0; idx < ballCount; idx++) {
            looseBalls[idx].avoidCollisions();
        }
    }

    /**
     * Caches each chaser's distance to the runner and clears the push flags before the tick's
     * pushes.
     */
    private static void updateChaserDistances() {
        if (ball == null) {
            return;
        }
        for (int idx = 0; idx < ballCount; idx++) {
            chaserDistances[idx] = Engine.dist(looseBalls[idx].posX - ball.posX, looseBalls[idx].posY - ball.posY);
            looseBalls[idx].hasPendingTurn = false;
        }
        ball.hasPendingTurn = false;
    }

    /**
     * Per-tick challenge driver: state 14 waits for the runner's walk-on and then starts its
     * intro, state 15 plays the round, and state 16 stops every figure.
     */
    public static void updateChallenge() {
        if (Match.state == 14) {
            updateChaserDistances();
            avoidAllCollisions();
            if (ball.followState == 10 && ball.reachedTarget) {
                ball.followState = -1;
                ball.startIntro();
            }
        } else if (Match.state == 15) {
            int outside = ball.posX >= -135168 && ball.posX <= 135168 && ball.posY >= -86016 && ball.posY <= 86016 ? 0 : 1;
            // The round ends on 22 hits, when Match.exitTimer runs out, or when the runner leaves
            // x ±135168 by y ±86016.
            if (ballEvent == 22 || Match.exitTimer <= 0 || outside != 0) {
                Match.endRound();
                return;
            }
            updateChaserDistances();
            for (int idx = 0; idx < ballCount; idx++) {
                // Chasers far behind and off screen are moved back to the screen edge.
                if (!looseBalls[idx].visible && chaserDistances[idx] > 23040 && ball.isBehind(looseBalls[idx].posX, looseBalls[idx].posY)) {
                    switch (ball.facing) {
                        case 0:
                        case 6:
                        case 7:
                            // screenToWorld converts a point 20 beyond the screen edge chosen by
                            // the runner's facing into Engine.isoX/isoY; it is used only inside
                            // ±528 by ±336, then scaled by 256 to world units.
                            Engine.screenToWorld(Engine.camX - 20, Engine.camY + (Engine.screenH >> 1));
                            break;
                        case 1:
                            Engine.screenToWorld(Engine.camX + (Engine.screenW >> 1), Engine.camY - 20);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            Engine.screenToWorld(Engine.camX + Engine.screenW + 20, Engine.camY + (Engine.screenH >> 1));
                            break;
                        case 5:
                            Engine.screenToWorld(Engine.camX + (Engine.screenW >> 1), Engine.camY + Engine.screenH + 20);
                            break;
                        default:
                            break;
                    }
                    if (Engine.isoX >= -528 && Engine.isoX <= 528 && Engine.isoY >= -336 && Engine.isoY <= 336) {
                        looseBalls[idx].posX = Engine.isoX << 8;
                        looseBalls[idx].posY = Engine.isoY << 8;
                        chaserDistances[idx] = Engine.dist(looseBalls[idx].posX - ball.posX, looseBalls[idx].posY - ball.posY);
                    }
                }
                // Chasers steer every fourth tick: within 2048 they catch the runner, within 12800
                // they chase it, and farther away chasers 1, 2 and 3 head for 10240 ahead of it
                // (straight, one step right, one step left) while the others chase directly.
                if ((Match.phaseTicks & 3) == 0) {
                    if (chaserDistances[idx] < 2048) {
                        looseBalls[idx].caught();
                    } else if (chaserDistances[idx] < 12800) {
                        looseBalls[idx].moveToCareful(ball.posX, ball.posY, true);
                    } else {
                        switch (idx) {
                            case 1:
                                dirVector(10240, ball.facing);
                                looseBalls[idx].moveToCareful(ball.posX + velocityX, ball.posY + velocityY, true);
                                break;
                            case 2:
                                dirVector(10240, ball.facing + 1 & 7);
                                looseBalls[idx].moveToCareful(ball.posX + velocityX, ball.posY + velocityY, true);
                                break;
                            case 3:
                                dirVector(10240, ball.facing + 7 & 7);
                                looseBalls[idx].moveToCareful(ball.posX + velocityX, ball.posY + velocityY, true);
                                break;
                            default:
                                looseBalls[idx].moveToCareful(ball.posX, ball.posY, true);
                                break;
                        }
                    }
                }
            }
            avoidAllCollisions();
        } else if (Match.state == 16) {
            ball.resetMovement(false);
            for (int idx = 0; idx < ballCount; idx++) {
                looseBalls[idx].resetMovement(false);
            }
        }
    }

    /**
     * Challenge controls in state 15: a held direction always sprints at kickSpeed, and a chaser
     * (index 1001) stops instead of leaving x ±137728, y ±88576. Button 256 hits tackleTarget;
     * otherwise the first untackled player within 7680 that faces this figure within one step
     * becomes the target, squad first, then team.
     */
    private void handleChallengeInput() {
        if (Match.state != 15) {
            return;
        }
        if (actionState == 1 || actionState == 0) {
            int dir = -1;
            for (int bit = 0; bit <= 7; bit++) {
                if (Engine.keyHeld(1 << bit)) {
                    dir = bit + 1 & 7;
                }
            }
            if (dir != -1) {
                sprinting = true;
                wantsStop = false;
                dirVector(sprinting ? kickSpeed : runSpeed, dir);
                int nextX = posX + velocityX;
                int nextY = posY + velocityY;
                if (index == 1001 && (nextX < -137728 || nextX > 137728 || nextY < -88576 || nextY > 88576)) {
                    resetMovement(true);
                    sprinting = false;
                    wantsStop = true;
                } else {
                    faceDirection(dir);
                }
            } else {
                resetMovement(false);
                sprinting = false;
                wantsStop = true;
            }
        }
        if (Engine.isKeyPressed(256)) {
            hitTarget();
        } else if (tackleTarget == null) {
            for (int idx = 0; idx < 11; idx++) {
                Player2 candidate = ball.squad.players[idx];
                if (!candidate.tackled && Engine.length(posX - candidate.posX, posY - candidate.posY) <= 7680
                        && Math.abs(angleDiff(candidate.facing, getDirection(posX - candidate.posX, posY - candidate.posY))) < 2) {
                    tackleTarget = candidate;
                    break;
                }
            }
            if (tackleTarget == null) {
                for (int idx = 0; idx < 11; idx++) {
                    Player2 candidate = ball.team.players[idx];
                    if (!candidate.tackled && Engine.length(posX - candidate.posX, posY - candidate.posY) <= 7680
                            && Math.abs(angleDiff(candidate.facing, getDirection(posX - candidate.posX, posY - candidate.posY))) < 2) {
                        tackleTarget = candidate;
                        break;
                    }
                }
            }
            if (tackleTarget != null) {
                hitTarget();
            }
        }
    }

    /**
     * Starts the hit animation (order 102) and, for an untackled target, marks it tackled, shows
     * its portrait, turns toward it when more than a step off, and counts the hit in ballEvent and
     * sideScore.
     */
    public void hitTarget() {
        actionState = 102;
        if (tackleTarget != null && !tackleTarget.tackled) {
            tackleTarget.tackled = true;
            Engine.showPortrait(Engine.roleFrame[tackleTarget.role]);
            int dir = getDirection(tackleTarget.posX - posX, tackleTarget.posY - posY);
            if (Math.abs(angleDiff(facing, dir)) > 1) {
                wantedFacing = dir;
            }
            ballEvent++;
            sideScore++;
        }
        if (humanControlled) {
            Engine.commentaryCue = 4;
            Actor.goal.setAnimation(Engine.randomInRange(0, 9) < 4 ? 8 : 9, true);
        }
    }

    private void playHitAnim() {
        stateCode = 102;
        velY = 0;
        velX = 0;
        setAnimation(201);
    }

    /**
     * Order 103: playCaughtAnim then sets kickOffDone and ends the round.
     */
    public void caught() {
        actionState = 103;
        if (humanControlled) {
            Engine.commentaryCue = 4;
            Actor.goal.setAnimation(Engine.randomInRange(0, 9) < 4 ? 8 : 9, true);
        }
    }

    private void playCaughtAnim() {
        stateCode = 103;
        velY = 0;
        velX = 0;
        setAnimation(14);
        kickOffDone = true;
        Match.endRound();
    }

    /**
     * Turns to direction 1 and queues the intro, which plays once the turn is done.
     */
    private void startIntro() {
        wantedFacing = 1;
        actionState = 101;
    }

    /**
     * Only the runner (index 1000) plays intro animation 200; state 101 then sets Match step mode
     * 3 when it ends.
     */
    private void playIntro() {
        stateCode = 101;
        if (index != 1000) {
            resetToIdle();
        } else {
            setAnimation(200);
        }
    }
}
