/**
 * Runs one side's outfield and goalkeeper AI on a 33 x 21 cell grid, and also the static restart
 * and set-piece state machine that both sides share. Each frame the static updateState recomputes
 * possession, attack direction and a refocus flag. Each team's tick then reads those flags and
 * replans: updateAll or setupSetPiece stamps players into the occupancy grid and gives each one an
 * order code and a target cell. applyOrders turns changed orders into per-player action queues,
 * which tick pops and runQueued hands to Player2. World positions are fixed point with 8 fraction
 * bits, and a cell is 32 units wide, measured in the team's own frame where its goal is column
 * -16. The static fields (state, phase, phaseTicks, selectedPlayer and the aim scratch values) are
 * shared by both instances.
 */
public class Match {
    /**
     * Both sides, indexed by side number. initTeam reads teams[1 - sideIndex], so both entries and
     * their players must exist before either side is initialised.
     */
    public static Match[] teams;
    public static Match homeTeam;
    public static Match awayTeam;
    public Match opponent;     // 对方队伍
    /**
     * Side index of the team on the left. In gameMode 99 it is flipped between undecided state-8
     * rounds, together with both facingRight flags.
     */
    public static int leftTeam;
    /**
     * When false, every grid conversion negates both world axes (a half turn). All team logic can
     * then treat its own goal as column -16 and its attack as running toward column 16, whichever
     * end it defends.
     */
    public boolean facingRight;
    public Player2[] players = new Player2[11];
    public int side;           // 0=主队,1=客队
    /**
     * A value of 0 makes this side take key input at restarts and gets it the pickControlledPlayer
     * and ratePassReceiver work in tick. Nonzero sides choose kicks, presses and keeper dives
     * automatically and use the difficulty scaling of commit delays.
     */
    public int tactic;
    public int attackDirection = -1;    // -1 = defend, 1 = attack
    public int formation;              // formation index
    /**
     * Set by updateGridPos and cleared at the end of tick. nearestPlayer reads the cellCol and
     * cellRow cached under this flag, so they are only current inside the tick that computed them.
     */
    private boolean gridReady;
    // x/y step per direction 0..7
    private static final int[] directionOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    /**
     * Ball cell in the team frame, set at the start of updateAll and setupSetPiece.
     * refreshTargets, chooseTarget, pickPlayer and the run placement all measure from it.
     */
    private int gridX;
    private int gridY;
    // 33 x 21 occupancy grid, column -16..16, row -10..10
    private byte[] occupancyGrid = new byte[693];
    /**
     * For each player, how many cells it may stray from its slot: [0] toward -x, [1] toward +x,
     * [2] toward -y, [3] toward +y. loadTeam fills them from the formation record, and inRangeBox and
     * refreshTargets read them.
     */
    public byte[][] playerRanges = new byte[11][4];
    /**
     * Set to 1 when the attacking ball owner's row is 0 or more, else 0. chooseTarget(0) sends
     * wide runners to that touchline, and refreshTargets pushes already-wide players further out
     * on that side.
     */
    private int sideOfPitch = 0;
    /**
     * Output cell of chooseTarget. Callers immediately look up the nearest free player to it and
     * place that player there.
     */
    private static int markX;
    private static int markY;
    /**
     * Output of setShot: a world point between an opponent and this team's goal. Callers use it as
     * the spot for marking orders and pressing runs.
     */
    public static int shotX;
    public static int shotY;
    /**
     * Results of the static computeAim, which has two numbers to return. Callers read them
     * straight after the call, before the next call overwrites them.
     */
    private static int aimTmpX;
    private static int aimTmpY;
    /**
     * Set when a player's order or target changed during a replan. applyOrders clears it once the
     * change is committed to the player's action and queue.
     */
    private boolean[] needsUpdate = new boolean[11];
    /**
     * Set by tick when it sees refocus, and cleared by updateAll, setupSetPiece and arrangeRestart
     * once they replan. setState clears it on both teams, so a new restart never inherits a
     * pending refresh.
     */
    private boolean refreshed = false;
    /**
     * Copied from pendingFromOwner when a refresh starts. While it is set, updateAll skips the
     * attacking runs and the defensive press and marking. Unordered players whose running action
     * is 2, 4, 7 or 8 keep that action as their order.
     */
    private boolean paused = false;
    /**
     * Records whether a presser (order 7) was already placed during this defensive replan, so that
     * the tickCount rule does not add a second one.
     */
    private boolean presserPlaced = false;
    /**
     * Frames since the current refresh began. Defending sides replan when it reaches 3.
     */
    private int refreshTicks;
    /**
     * Intercept point ahead of the ball owner, written by aimAtBall and read by pressBall.
     */
    public static int kickTargetX;
    public static int kickTargetY;
    /**
     * Once Player2.tickCount reaches this value, a defending side with nonzero tactic sends its
     * nearest outfielder to the ball cell as a presser, even when no presser was placed the normal
     * way.
     */
    public static int presserThreshold = 30;
    /**
     * Frames a committed presser (action 7) has waited near the owner. applyOrders compares it
     * with 30, 45 or 60, depending on the owner's column.
     */
    public int waitCount = 0;
    /**
     * Reset to 1 when a press order is committed. Set to 0 when a timed press is skipped because
     * the owner is moving in the presser's own facing.
     */
    public int waitFlag = 1;
    /**
     * Countdown before a changed positional order may be committed. It is filled from the distance
     * to the ball in updateAll and refreshPlayers, and consumed by shouldHold.
     */
    private int[] delayTicks = new int[11];
    /**
     * Set by shouldHold when committing now would send the player back across the ball or make a
     * queued player turn sharply. While it is set, commits are refused on every 20th frame; on
     * other frames the checks are simply run again.
     */
    private boolean[] deferred = new boolean[11];
    /**
     * The ball holder's five choices, each stored as [action kind, weight, target x, target y].
     * Row 0 holds kind 5, row 1 kind 3, row 2 kind 1, row 3 kind 500 and row 4 kind 4. findOption
     * fills the weights and targets, and applyOrders maps the chosen kind to queued actions.
     */
    private static int[][] optionTable = new int[5][4];
    /**
     * Opponents within 96 units of the holder, found by findOption, each as [direction from the
     * holder in the team frame, distance in units]. Only the first candidateCount rows are valid,
     * and isBlocked scans exactly those.
     */
    private int[][] candidates = new int[10][2];
    private static int candidateCount = 0;
    /**
     * Holder position flags set by findOption. isBack means behind column -4. wideLeft means
     * column 12 or more and row -7 or less; wideRight means column 12 or more and row 7 or more.
     * They bias the weights in pickTarget and the early exits in isBlocked.
     */
    private boolean isBack;
    private boolean wideLeft;
    private boolean wideRight;
    /**
     * Target of the option picked by the last pickTarget call. findOption copies it into optionTable
     * straight away.
     */
    private static int bestX = 0;
    private static int bestY = 0;
    /**
     * Base weight of the kind-5 option while the holder is behind the last line. It keeps dropping
     * while the holder keeps choosing kind 5 there, also drops when the holder stands in an
     * opponent cell or behind column -8, and is never used below 1.
     */
    private int markRank = 5;
    /**
     * True when pickTarget for kind 5 chose one of the two far spots. runQueued then always moves an
     * action-5 player with the careful flag when difficulty is nonzero.
     */
    private boolean frontPass = false;
    /**
     * Column, in the team frame, of whichever is furthest toward the attacking end: the ball or an
     * opposing outfielder. It is recomputed by furthestX every tick, and assignPosition and inRangeBox
     * hold attackers near it.
     */
    private int lineCol = 0;
    /**
     * Flips on each replan, so that every updateAll is followed by one refreshPlayers pass, either
     * in the same frame or in the next.
     */
    private boolean refreshOwed = false;
    public static int kickAimX = 0;
    public static int kickAimY = 0;
    /**
     * Intended receiver of the human side's pass, or null. The matching pressMode is 3 when the
     * receiver is offside, 2 when an opponent stands on the pass line near the aim point, 1 for a
     * forward ball into the opposing half, and 0 otherwise.
     */
    public static Player2 pressTarget = null;
    public static int pressMode = 0;
    /**
     * Slot 0 holds the action currently running, or -1 as a start sentinel, and queued actions
     * follow it. With four slots, at most three actions can be queued after a clear.
     */
    public int[][][] actionQueue = new int[11][4][4];   // action queue [player_idx][queue_idx][code,p1,p2,p3]
    private int[] queueLength = new int[11];           // action queue length per player
    private static boolean sideChanged = false;
    /**
     * True in the frame possession moves between side 0, side 1 and nobody (2). It always forces a
     * refocus.
     */
    private static boolean ownerChanged = false;
    /**
     * Ball owner position and facing at the last refocus. updateState refocuses when the owner
     * moves 96 units away from this position, or turns while its stateCode is nonzero.
     */
    private static int anchorX = 0;
    private static int anchorY = 0;
    private static int anchorFacing = 0;
    /**
     * Loose-ball target recorded at the last refocus. A change of target triggers the next
     * refocus.
     */
    private static int lastBallX = 0;
    private static int lastBallY = 0;
    /**
     * True when the current refocus came only from the owner turning. tick copies it into paused,
     * and saveAnchor keeps the old anchor position while it is set.
     */
    private static boolean pendingFromOwner = false;
    /**
     * Set by updateState in the frames when teams should replan. Each updateState starts by
     * clearing it.
     */
    private static boolean refocus = false;
    /**
     * Frames since the last refocus. More than 30 in open play, or more than 120 during a restart
     * past phase 0, forces a refocus.
     */
    private static int idleCount = 0;
    /**
     * Side owning the ball, or 2 when nobody does. It is compared with prevBallSide to detect
     * changes of possession.
     */
    private static int ballSide = 2;
    private static int prevBallSide = ballSide;
    /**
     * Formation columns read from the record. In setLineFrom, frontLine caps the ball column used
     * while attacking and backLine floors it while defending.
     */
    public int frontLine;
    public int backLine;
    /**
     * Frames the keeper has held the ball in action 102, checked against a 24 to 32 frame wait
     * while the game is paused.
     */
    private long holdTicks = 0L;
    /**
     * Frames the keeper has spent in action 100 since it last repositioned; it repositions again
     * after more than 4.
     */
    private long idleTicks = 0L;
    /**
     * State shared by both teams. 0 is running play. 1 to 9 are entered through setState, each
     * with its own phases in updateSetPiece; 14 to 16 step through the cutscene, and 101 to 103
     * form a chained opening sequence. The value is -1 before the first setState.
     */
    public static int state = -1;
    public static int prevState = state;
    /**
     * True in the first updateSetPiece call after state or phase changed. updateState then forces
     * a refocus.
     */
    private static boolean stateChanged = false;
    public static boolean cutscenePending = false;
    /**
     * Restart state parked while states 14 to 16 run. State 16 restores it.
     */
    private static int savedState;
    public static int pendingStep = -1;
    public static int stepMode;
    /**
     * Side given the restart by setState. While state is nonzero, this side attacks and the other
     * defends.
     */
    public static int kickoffSide;
    /**
     * teams[kickoffSide], cached by setState for the static phase logic.
     */
    private static Match activeTeam;
    /**
     * Index and player that take the current restart. Phase 2 of updateSetPiece places it at the
     * ball.
     */
    public static int selectedIndex;
    public static Player2 selectedPlayer;
    /**
     * Restart ball spot passed to setState. For states 6 and 7 its x is clamped.
     */
    private static int ballTargetX;
    private static int ballTargetY;
    /**
     * Step within a restart. 0 and 1 are waits, 2 places the players and the ball, and 3 waits for
     * the taker or the AI's choice. 4 lets a human pick a receiver, 5 to 8 handle camera moves,
     * the choice of kick and power charging, and 9 performs the kick.
     */
    public static int phase;
    public static int prevPhase = phase;
    /**
     * Frames in the current phase. Phase 2 sets it to 10000, so phase 3 can wait 30 or 50 frames
     * by comparing against 10030 or 10050.
     */
    public static int phaseTicks;
    /**
     * Keys allowed in phase 4. Aiming is always allowed, passing is blocked in states 1 to 3, and
     * shooting needs states 6 to 8 with the owner in shot range.
     */
    private static boolean allowAim;
    private static boolean allowPass;
    private static boolean allowShot;
    /**
     * Screen position of the pass receiver that the camera moves to in phases 3 and 4.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Field point, in fixed point, under the camera focus. It is the kick target in phase 9.
     */
    private static int camX;
    private static int camY;
    /**
     * True when a nonzero-tactic side takes a state 3 to 7 restart.
     */
    public static boolean inFlight;
    /**
     * Armed by setState for state 8 and consumed by the keeper's first dive decision in action
     * 103. cornerSide (-1, 0 or 1) then picks the dive row; it is set from keys in phase 3, or at
     * random when the keeper's side has tactic 1.
     */
    public static boolean cornerKick;
    public static int cornerSide;
    /**
     * Count of state-8 rounds in gameMode 99. Its halves pick the taker, (10 - count / 2 + 11) %
     * 11, and its parity decides between keeper and outfielder.
     */
    public static int possessionCount;
    /**
     * Result of each gameMode 99 round, indexed by possessionCount % 10. The first ten entries are
     * also padded with projected results to decide an early winner.
     */
    public static boolean[] roundResults = new boolean[10];
    public static boolean roundWon;
    public static long roundStartTick;
    public static boolean skipRequested = false;
    /**
     * Set by setState for some state-1 and state-9 restarts. arrangeRestart then builds the
     * choreography around passReceiver, and the marker sprites are placed by its quarter of the
     * pitch.
     */
    public static boolean passToCandidate = false;
    public static Player2 passReceiver = null;
    /**
     * Number of defenders in a state 6 or 7 wall, 0 when no wall is built. It counts players 10
     * downward.
     */
    public static int setPieceCount;
    /**
     * While false, phase 2 of state 1 hands over to Engine.changeState(2) and a dialog and returns
     * true without placing anyone. It is set back to false once placement runs.
     */
    public static boolean handledKick = false;
    public static int transitionSpeed = 8;
    public static boolean replayReady = false;
    public static int ownCount = 0;
    public static int otherCount = 0;
    /**
     * Argument of the final action 200 for restart receivers and joiners, set by arrangeRestart to
     * 2 or 9. crossType (0 to 2) chooses whether a move and a 200 with argument 3 or 4 come first.
     */
    public int passType = 0;
    public int crossType = 0;
    /**
     * Player given order 203 in phase 0 of state 6, if it belongs to this side.
     */
    public static Player2 pendingMark = null;
    /**
     * Counted down in state 15. endRound runs when it reaches 0.
     */
    public static int exitTimer;
    public int stamina = 55;        // current stamina
    /**
     * Stamina band from -2 to 2. It is added to each player's tuningRow whenever the band changes.
     */
    public int staminaLevel = 0;
    /**
     * Engine.minutesShown value at the last drain. Any advance since then drains once more.
     */
    public long lastStaminaTick = 0L;
    // Stamina limits
    private static final int STAMINA_MIN = 0;
    /**
     * Cap applied by addStamina. The floor of 0 is enforced by both updateStamina and
     * reduceStamina.
     */
    private static final int STAMINA_MAX = 110;
    /**
     * Stamina lost each time Engine.minutesShown advances; from the starting 55, eleven drains reach 0.
     */
    private static final int STAMINA_DRAIN_RATE = 5;

    /**
     * lineType values assigned in loadTeam. The keeper gets 0, and setLineFrom and refreshTargets
     * branch on them.
     */
    private static final int DEFENDER = 1;
    private static final int MIDFIELDER = 2;
    private static final int FORWARD = 3;

    /**
     * Links a side to its opponent and players, gives the keeper order 100 and its runSpeed,
     * numbers every role by array index, then loads this side's formation. It writes squad and
     * opponent from the other entry, so both teams and all 22 players must already exist.
     */
    public static void initTeam(int sideIndex) {
        teams[sideIndex].side = sideIndex;
        teams[sideIndex].opponent = teams[1 - sideIndex];
        teams[sideIndex].players[0].orderCode = 100;  // keeper
        teams[sideIndex].players[0].runSpeed = 1536;
        for (int i = 0; i < 11; i++) {
            teams[sideIndex].players[i].team = teams[sideIndex];
            teams[sideIndex].players[i].squad = teams[1 - sideIndex];
            teams[sideIndex].players[i].role = i;
        }
        // Side 0 takes its formation slot from Engine.leftSetting and side 1 from
        // Engine.rightSetting.
        if (sideIndex == 0) {
            teams[sideIndex].loadTeam(Engine.leftSetting);
        } else {
            teams[sideIndex].loadTeam(Engine.rightSetting);
        }
    }

    public void loadTeam(int slot) {
        // Reads a 67-byte formation record from Engine.formData. Bytes 1 and 2 hold the defender
        // and midfielder counts as digit characters. From byte 5 there are six bytes per
        // outfielder: x, y and the four range values. Bytes 65 and 66 hold frontLine and backLine.
        formation = slot;
        int defCount = Engine.formData[slot * 67 + 1] - 48;  // defender count
        // midCount is cumulative: counts '4' and '4' give defCount 4 and midCount 8, so roles 1 to
        // 4 defend, roles 5 to 8 are midfield and roles 9 and 10 are forwards.
        int midCount = defCount + Engine.formData[slot * 67 + 2] - 48;
        int dataStart = slot * 67 + 5;
        // The keeper is fixed on its own goal column at row 0, whatever the record says.
        players[0].baseX = -16;  // keeper
        players[0].baseY = 0;
        players[0].lineType = 0;
        for (int i = 1; i < 11; i++) {
            int k = i - 1;
            Player2 p = players[i];
            p.baseX = Engine.formData[dataStart + k * 6];      // x
            p.baseY = Engine.formData[dataStart + k * 6 + 1];  // y
            playerRanges[i][0] = Engine.formData[dataStart + k * 6 + 2];
            playerRanges[i][1] = Engine.formData[dataStart + k * 6 + 3];
            playerRanges[i][2] = Engine.formData[dataStart + k * 6 + 4];
            playerRanges[i][3] = Engine.formData[dataStart + k * 6 + 5];
            // extraB and extraC are the two ends that setLineFrom interpolates between. extraB is
            // four columns ahead of the base. extraC keeps a share of the base's distance from
            // column -16: half for defenders, 2/3 for midfielders, 3/4 for forwards. Example: a
            // forward at baseX 8 gets extraB 12 and extraC 24 * 3 / 4 - 16 = 2.
            p.extraB = p.baseX + 4;
            if (i <= defCount) {
                p.extraC = (p.baseX + 16) / 2 - 16;
                p.lineType = DEFENDER;
            } else if (i <= midCount) {
                p.extraC = (p.baseX + 16) * 2 / 3 - 16;
                p.lineType = MIDFIELDER;
            } else {
                p.extraC = (p.baseX + 16) * 3 / 4 - 16;
                p.lineType = FORWARD;
            }
        }
        frontLine = Engine.formData[slot * 67 + 65];
        backLine = Engine.formData[slot * 67 + 66];
        byte[] bytes = new byte[7];
        for (int i = 0; i < bytes.length; i++) {
            if (i % 2 == 1) {
                bytes[i] = '-';
            } else {
                bytes[i] = Engine.formData[67 * formation + 1 + i / 2];
            }
        }
        // Display names indexed by formation, which must lie in 0..13 to index this table. Indices
        // 0 to 2 are empty and are shown as the first real name.
        String[] names = {"", "", "", "4-4-2-A", "4-4-2-B", "4-4-2-C", "4-3-3-A", "4-3-3-B",
                "4-3-3-C", "3-5-2-A", "3-5-2-B", "3-5-2-C", "4-2-4", "2-1-7"};
        if (names[formation].equals("")) {
            names[formation] = "4-4-2-A";
        }
        Engine.dialogNames[side] = names[formation];
    }

    /**
     * Returns v in the team's attack direction: unchanged when facing right, negated otherwise.
     */
    public int fieldX(int v) {
        return facingRight ? v : -v;
    }

    /**
     * Maps a world direction 0..7 into the team frame. It is its own inverse, so it also maps
     * back. Facing right leaves it unchanged; otherwise it turns half a circle, matching toGrid's
     * negation of both axes. Example: for a left-facing team, world direction 6 becomes 2, toward
     * the opposing goal.
     */
    private int oppositeDir(int dir) {
        if (facingRight) {
            return dir;
        }
        return dir + 4 & 7;
    }

    /**
     * Converts a world fixed-point value to a team-frame cell. It drops 8 fraction bits, adds 16
     * and shifts by 5, which rounds to the nearest 32-unit cell. Example: 40960 is 160 units, and
     * (160 + 16) >> 5 = 5. For a left-facing team the same value gives (-160 + 16) >> 5 = -5.
     */
    private int toGrid(int v) {
        return ((facingRight ? v : -v) >> 8) + (1 << 4) >> 5;
    }

    /**
     * Inverse of toGrid for cell centres: the cell times 32 units times 256, negated for a
     * left-facing team. Example: cell 5 gives 40960.
     */
    public int toWorld(int cell) {
        return facingRight ? cell << 13 : -(cell << 13);
    }

    /**
     * Same as toWorld but shifted by a random -16..16 units first. Two players sent to one cell
     * usually get slightly different points inside it.
     */
    private int randomWorld(int cell) {
        return facingRight ? (cell << 5) + Engine.randomInRange(-16, 16) << 8 : -((cell << 5) + Engine.randomInRange(-16, 16) << 8);
    }

    /**
     * Caches every player's current team-frame cell in cellCol and cellRow, using the same
     * rounding as toGrid, and marks the cache valid for nearestPlayer.
     */
    private void updateGridPos() {
        gridReady = true;
        for (int i = 0; i < 11; i++) {
            Player2 p = players[i];
            p.cellCol = ((facingRight ? p.posX : -p.posX) >> 8) + (1 << 4) >> 5;
            p.cellRow = ((facingRight ? p.posY : -p.posY) >> 8) + (1 << 4) >> 5;
        }
    }

    /**
     * ORs value into every cell of a square of half-size radius around (cx, cy), or writes 0 when
     * value is 0, after clipping to the 33 x 21 grid. A shape direction 0..7 reshapes the square.
     * With grow, it is stretched one cell past its edge in that direction; without grow, only the
     * part on that side of the centre is kept. Example: radius 2 and shape 2 give columns
     * cx..cx+2, or cx-2..cx+3 with grow.
     */
    private void markArea(int cx, int cy, int radius, int value, int shape, boolean grow) {
        int left = -radius;
        int top = left;
        int right = radius;
        int bottom = right;
        if (shape != -1) {
            if (grow) {
                int ox = (radius + 1) * directionOffsets[shape * 2];
                int oy = (radius + 1) * directionOffsets[shape * 2 + 1];
                if (left > ox) {
                    left = ox;
                }
                if (top > oy) {
                    top = oy;
                }
                if (right < ox) {
                    right = ox;
                }
                if (bottom < oy) {
                    bottom = oy;
                }
            } else {
                int ox = radius * directionOffsets[shape * 2];
                int oy = radius * directionOffsets[shape * 2 + 1];
                if (left < ox) {
                    left += ox;
                }
                if (top < oy) {
                    top += oy;
                }
                if (right > ox) {
                    right += ox;
                }
                if (bottom > oy) {
                    bottom += oy;
                }
            }
        }
        // Clamps the offsets so the box stays within columns -16..16 and rows -10..10. A centre
        // off the grid collapses the box onto the nearest edge, so nothing is written outside the
        // array.
        int minX = -16 - cx;
        int maxX = 16 - cx;
        int minY = -10 - cy;
        int maxY = 10 - cy;
        if (left < minX) {
            left = minX;
        } else if (left > maxX) {
            left = maxX;
        }
        if (right < minX) {
            right = minX;
        } else if (right > maxX) {
            right = maxX;
        }
        if (top < minY) {
            top = minY;
        } else if (top > maxY) {
            top = maxY;
        }
        if (bottom < minY) {
            bottom = minY;
        } else if (bottom > maxY) {
            bottom = maxY;
        }
        // Starts at the top-left cell of the box. rowSkip, which is 21 minus the box height, jumps
        // from just below the bottom row to the top row of the next column.
        int index = (cx + left + 16) * 21 + (top + cy + 10);
        int rowSkip = 21 + top - bottom - 1;
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                if (value == 0) {
                    this.occupancyGrid[index++] = 0;
                } else {
                    this.occupancyGrid[index++] |= value;
                }
            }
            index += rowSkip;
        }
    }

    /**
     * Gives an outfielder with no specific order a target cell near its slot. The usual result is
     * the slot pushed toward the ball by the player's range on that side, then bent by line and
     * restart rules, then placed in the nearest free cell. Example: defending, slot (0, 2),
     * direction toward the ball 2 and range [1] of 3 give (3, 2).
     */
    private void refreshTargets(int idx) {
        Player2 p = players[idx];
        int curCol = p.slotCol;
        int curRow = p.slotRow;
        int dir = Player2.getDirection(gridX - curCol, gridY - curRow);
        int tx;
        int ty;
        // When attacking with the ball cell inside this player's own range box, the player simply
        // holds its slot.
        if (attackDirection == 1 && onPitch(gridX, gridY) && inRangeBox(idx, gridX, gridY)) {
            tx = p.slotCol;
            ty = p.slotRow;
        } else {
            // Directions 4 to 7 take the -x range and 0 to 3 the +x range. Directions 2 to 6 take
            // the +y range and the rest the -y range. The sign from directionOffsets then sets
            // which way each step goes, and a zero component cancels the range.
            byte rx = dir > 3 ? playerRanges[idx][0] : playerRanges[idx][1];
            byte ry = dir >= 2 && dir <= 6 ? playerRanges[idx][3] : playerRanges[idx][2];
            tx = curCol + directionOffsets[2 * dir] * rx;
            ty = curRow + directionOffsets[2 * dir + 1] * ry;
        }
        // Defending midfielders never target a column ahead of their slot; a target level with the
        // slot is pulled back by the -x range. Attacking midfielders are the mirror case: never
        // behind the slot, and stepped forward by the +x range when level.
        if (p.lineType == MIDFIELDER && attackDirection == -1) {
            if (tx > p.slotCol) {
                tx = p.slotCol;
            } else if (tx == p.slotCol) {
                tx = p.slotCol - playerRanges[idx][0];
            }
        } else if (p.lineType == MIDFIELDER && attackDirection == 1) {
            if (tx < p.slotCol) {
                tx = p.slotCol;
            } else if (tx == p.slotCol) {
                tx = p.slotCol + playerRanges[idx][1];
            }
        }
        // In open-play attack, when the target is no more than four columns behind the ball, a
        // player already beyond row 5 on the ball's touchline side goes further out by its range.
        if (state == 0 && attackDirection == 1 && tx >= gridX - 4) {
            if (curRow > 5 && sideOfPitch == 1) {
                ty = curRow + playerRanges[idx][3];
            } else if (curRow < -5 && sideOfPitch == 0) {
                ty = curRow - playerRanges[idx][2];
            }
        }
        // In state 4 a defending target must stay behind the column of opposing player 2's target.
        // That column is converted through world coordinates into this team's frame.
        if (state == 4 && attackDirection == -1 && tx >= toGrid(opponent.toWorld(opponent.players[2].targetCol))) {
            tx = toGrid(opponent.toWorld(opponent.players[2].targetCol)) - 1;
        }
        // Open play accepts only cells inside the player's range box and keeps tryPlace's fallback
        // if none is found. Restarts retry without that check.
        if (state == 0) {
            tryPlace(idx, tx, ty, true);
        } else if (!tryPlace(idx, tx, ty, true)) {
            tryPlace(idx, tx, ty, false);
        }
    }

    /**
     * Picks a run cell into markX and markY. It returns false only for kind 2, when no opponent
     * qualifies or the cell falls off the pitch. Kind 0 gives a wide cell near lineCol on the
     * ball's touchline side (rows 8..10 or -10..-8). Kind 1 gives a central cell (rows -3..3).
     * Kind 2 gives a cell beside and beyond an opponent close to the ball.
     */
    private boolean chooseTarget(int kind) {
        switch (kind) {
            case 0:
                // When lineCol is 14 or more the column is fixed to 12..13. Otherwise it lies
                // between the greater of lineCol - 2 and the ball column, and lineCol + 1.
                // Example: lineCol 6 with the ball at column 2 gives columns 4 to 7.
                if (lineCol >= 14) {
                    markX = Engine.randomInRange(12, 13);
                } else {
                    markX = Engine.randomInRange(Math.max(lineCol - 2, gridX), lineCol + 1);
                }
                if (sideOfPitch == 1) {
                    markY = Engine.randomInRange(8, 10);
                    break;
                }
                markY = Engine.randomInRange(-10, -8);
                break;
            case 1:
                if (lineCol >= 14) {
                    markX = Engine.randomInRange(12, 13);
                } else {
                    // Central runs may start from up to four columns behind lineCol, two more than
                    // wide runs, but still not behind the ball column.
                    markX = Engine.randomInRange(Math.max(lineCol - 4, gridX), lineCol + 1);
                }
                markY = Engine.randomInRange(-3, 3);
                break;
            case 2: {
                Player2 ball = Player2.ballOwner;
                int found = -1;
                // Takes the first opposing outfielder whose distToBall is at most 96 and whose
                // direction to the ball agrees with the owner's facing, per Player2.isAdjacentDir.
                for (int i = 1; i < 11; i++) {
                    Player2 p = opponent.players[i];
                    if (p.distToBall <= 96 && Player2.isAdjacentDir(ball.facing, p.homeDir)) {
                        found = i;
                        break;
                    }
                }
                if (found == -1) {
                    return false;
                }
                Player2 target = opponent.players[found];
                // The cell is the opponent's cell plus two steps at a right angle to the owner's
                // facing (the side chosen by isOnRightSide), plus two steps along that facing, all
                // in the team frame.
                int baseDir = oppositeDir(ball.facing);
                markX = toGrid(target.posX);
                markY = toGrid(target.posY);
                Player2.dirVector(2, baseDir + (Player2.ballOwner.isOnRightSide(target.posX, target.posY, Player2.ballOwner.facing) ? -2 : 2) + 8 & 7);
                markX += Player2.velocityX;
                markY += Player2.velocityY;
                Player2.dirVector(2, baseDir);
                markX += Player2.velocityX;
                markY += Player2.velocityY;
                if (!onPitch(markX, markY)) {
                    return false;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Marking spot for opposing player target. It calls computeAim on the line from this team's
     * goal centre (x = ∓133120, y = 0) to the opponent, stopping distance * 32 units short of the
     * opponent, or 16 units when distance is 0. Example: distance 2 puts the spot 64 units from
     * the opponent toward the goal.
     */
    public void setShot(int target, int distance) {
        computeAim(distance == 0 ? 16 : distance << 5, facingRight ? -133120 : 133120, 0, opponent.players[target].posX, opponent.players[target].posY);
        shotX = aimTmpX;
        shotY = aimTmpY;
    }

    // point at the given distance before (x1, y1) on the line from (x0, y0)
    private static void computeAim(int distance, int x0, int y0, int x1, int y1) {
        // Lengths are taken in whole units after dropping 8 fraction bits. Example: from (0, 0) to
        // (100 << 8, 0) with distance 40, dist is 100 and step 40, so the result is (60 << 8, 0).
        // Coincident points return (x1, y1).
        int dist = Engine.dist(x1 - x0 >> 8, y1 - y0 >> 8);
        if (dist == 0) {
            aimTmpX = x1;
            aimTmpY = y1;
        } else {
            int stepX = distance * (x1 - x0 >> 8) / dist;
            int stepY = distance * (y1 - y0 >> 8) / dist;
            aimTmpX = x1 - (stepX << 8);
            aimTmpY = y1 - (stepY << 8);
        }
    }

    /**
     * True when the player's current cell lies within left and right columns and up and down rows
     * of (col, row). A negative right, as findOption passes -2, requires the player to stand at
     * least that many columns short of col.
     */
    private boolean isSpotOk(int idx, int col, int row, int left, int right, int up, int down) {
        return toGrid(players[idx].posX) >= col - left && toGrid(players[idx].posX) <= col + right && toGrid(players[idx].posY) >= row - up
                && toGrid(players[idx].posY) <= row + down;
    }

    /**
     * Box test anchored at 0. Callers add offsets, so inField(cellCol - markX + 6, ..., 8, ...)
     * accepts cellCol from markX - 6 to markX + 2.
     */
    private boolean inField(int x, int y, int maxX, int maxY) {
        return x >= 0 && y >= 0 && x <= maxX && y <= maxY;
    }

    /**
     * True when (x, y) lies inside the player's slot box given by playerRanges; when attacking, x
     * must also be no more than one column past lineCol. Example: slot column 4 with ranges [0] =
     * 2 and [1] = 3 accepts columns 2 to 7, or only up to 6 when lineCol is 5.
     */
    private boolean inRangeBox(int idx, int x, int y) {
        int rx = players[idx].slotCol;
        int ry = players[idx].slotRow;
        byte[] r = playerRanges[idx];
        if (x >= rx - r[0] && x <= rx + r[1] && y >= ry - r[2] && y <= ry + r[3]) {
            if (attackDirection == -1) {
                return true;
            }
            return x <= lineCol + 1;
        }
        return false;
    }

    /**
     * True when the player stands at column 11 or beyond within 6 rows of centre, in front of the
     * goal it attacks. findOption then drops the two far spots and gives the kind-500 option its
     * chance.
     */
    private boolean inFrontOfGoal(int idx) {
        int col = toGrid(players[idx].posX);
        int row = toGrid(players[idx].posY);
        return col >= 11 && row >= -6 && row <= 6;
    }

    /**
     * True for cells of the 33 x 21 grid: columns -16..16, rows -10..10.
     */
    private boolean onPitch(int x, int y) {
        return x <= 16 && x >= -16 && y <= 10 && y >= -10;
    }

    // searches rings around (x, y) for a free cell
    private boolean tryPlace(int idx, int x, int y, boolean check) {
        // The requested cell wins outright when it is on the pitch, unclaimed and, if check is
        // set, inside the player's range box.
        int cell = (x + 16) * 21 + y + 10;
        if (onPitch(x, y) && occupancyGrid[cell] == 0 && (!check || inRangeBox(idx, x, y))) {
            assignPosition(idx, x, y);
            return true;
        }
        // Otherwise the search walks square rings of radius 1 to 8 in open play, or 1 to 16. Each
        // ring starts at (x, y - r), goes r steps toward +x, then 2r steps each along +y, -x and
        // -y, and r steps back to the start: 8r cells. gi follows the grid index, and onPitch is
        // tested before gi is used.
        int rings = state == 0 ? 8 : 16;
        for (int r = 1; r <= rings; r++) {
            int startX = x;
            int startY = y - r;
            int dir = 2;
            int dx = 1;
            int dy = 0;
            int steps = 0;
            int limit = r;
            int cx = startX;
            int cy = startY;
            int gi = cell - r;
            do {
                if (onPitch(cx, cy) && occupancyGrid[gi] == 0 && (!check || inRangeBox(idx, cx, cy))) {
                    // In state 4 a defending side also rejects cells that are not behind opposing
                    // player 2's target column, matching the bend in refreshTargets.
                    if (state != 4) {
                        assignPosition(idx, cx, cy);
                        return true;
                    }
                    if (attackDirection != -1 || cx < toGrid(opponent.toWorld(opponent.players[2].targetCol))) {
                        assignPosition(idx, cx, cy);
                        return true;
                    }
                }
                // After the first r steps, every side of the ring is 2r long, and adding 2 to dir
                // turns a quarter.
                if (steps == limit) {
                    dir = dir + 2 & 7;
                    dx = directionOffsets[dir << 1];
                    dy = directionOffsets[(dir << 1) + 1];
                    steps = 0;
                    limit = r << 1;
                }
                cx += dx;
                cy += dy;
                if (dir == 0) {
                    gi--;
                } else if (dir == 4) {
                    gi++;
                } else if (dir == 2) {
                    gi += 21;
                } else if (dir == 6) {
                    gi -= 21;
                }
                if (gi != (cx + 16) * 21 + cy + 10) {
                    Engine.log("grid index calculate error");
                }
                steps++;
            } while (cx != startX || cy != startY);
        }
        // When nothing free is found, the requested cell is still assigned if it is on the pitch,
        // and the slot otherwise. The method returns false so the caller may retry with other
        // rules.
        if (onPitch(x, y)) {
            assignPosition(idx, x, y);
        } else {
            assignPosition(idx, players[idx].slotCol, players[idx].slotRow);
        }
        return false;
    }

    /**
     * Returns the player with the smallest Manhattan cell distance to (x, y) among those not yet
     * ordered this replan: order 0, the keeper's 100, or 12 outside open play. The keeper's
     * distance counts half. Only distances below 40 qualify; if none do, index 0 is returned, even
     * with skipKeeper set. Example: a keeper 10 cells away scores 5 and beats an outfielder 6
     * away.
     */
    private int nearestPlayer(int x, int y, boolean skipKeeper) {
        if (!gridReady) {
            Engine.log("grid coordinates have not been calculated");
        }
        int best = 40;
        int bestIdx = 0;
        for (int i = skipKeeper ? 1 : 0; i < 11; i++) {
            Player2 p = players[i];
            if (p.orderCode == 0 || p.orderCode == 100 || state != 0 && p.orderCode == 12) {
                int dx = x - p.cellCol;
                int dy = y - p.cellRow;
                int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);
                if (i == 0) {
                    dist >>= 1;
                }
                if (best > dist) {
                    best = dist;
                    bestIdx = i;
                }
            }
        }
        return bestIdx;
    }

    /**
     * Chooses who goes for a loose ball: the pass receiver when it is on this side, otherwise the
     * nearest player to the ball cell. The keeper is considered only when the ball is at column
     * -13 or less and within 3 rows of centre.
     */
    private int pickPlayer() {
        int idx;
        if (Player2.passTarget != null && Player2.passTarget.team.side == side) {
            idx = Player2.passTarget.role;
        } else {
            idx = nearestPlayer(gridX, gridY, gridX > -13 || Math.abs(gridY) > 3);
        }
        return idx;
    }

    /**
     * Commits a target cell. A column beyond lineCol is pulled back to lineCol on a 0..9 roll of 6
     * or less, so most such targets end level with the line. Space is then claimed around the
     * requested cell, not the pulled-back one: radius 0 in restart phase 0, 1 when defending, 2
     * otherwise. Players placed later avoid that space.
     */
    private void assignPosition(int idx, int x, int row) {
        if (x > lineCol && Engine.randomInRange(0, 9) <= 6) {
            players[idx].targetCol = lineCol;
        } else {
            players[idx].targetCol = x;
        }
        players[idx].targetRow = row;
        int mode = 2;
        if (phase == 0 && state != 0) {
            mode = 0;
        } else if (attackDirection == -1) {
            mode = 1;
        }
        markArea(x, row, mode, side + 1, -1, false);
    }

    /**
     * Full open-play replan. It recomputes cells and the ball cell, reloads the grid, clears
     * outfield orders and claims space around opponents when attacking. Special orders then go out
     * through nearestPlayer and tryPlace: chaser 1, holder 5, runs 2, 3 and 4, presser 7 and
     * marker 8. Everyone else gets refreshTargets, and each player's commit need and delay are
     * worked out.
     */
    private void updateAll() {
        updateGridPos();
        refreshed = false;
        gridX = 0;
        gridY = 0;
        // The ball cell is the owner's cell. A loose ball uses its target cell instead, moved four
        // columns in the attack direction while a pass is travelling.
        if (Player2.ballOwner != null) {
            gridX = toGrid(Player2.ballOwner.posX);
            gridY = toGrid(Player2.ballOwner.posY);
            // While Actor.paused, the lines are set from a fixed column (backLine + 6 when
            // defending, frontLine - 4 when attacking) instead of following the ball.
            if (Actor.paused) {
                setLineFrom(attackDirection == -1 ? backLine + 6 : frontLine - 4);
            }
        } else if (Player2.passTarget == null) {
            gridX = toGrid(Actor.player.targetX);
            gridY = toGrid(Actor.player.targetY);
        } else {
            gridX = toGrid(Actor.player.targetX) + attackDirection * 4;
            gridY = toGrid(Actor.player.targetY);
        }
        // Copying Engine.spriteData back resets the grid, wiping the marks of the previous replan.
        System.arraycopy(Engine.spriteData, 0, occupancyGrid, 0, 693);
        // The keeper's order is set first, and the outfield orders are then cleared to 0, so
        // nearestPlayer sees every outfielder as available.
        resetKeeperOrder();
        for (int i = 1; i < 11; i++) {
            players[i].orderCode = 0;
        }
        // Attacking sides mark, with the opponent's bit, the half of a radius-2 box lying ahead of
        // each opponent's facing. tryPlace then avoids those cells for runs.
        if (attackDirection == 1) {
            int mark = 2 - side;
            for (int i = 0; i < 11; i++) {
                Player2 p = opponent.players[i];
                markArea(toGrid(p.posX), toGrid(p.posY), 2, mark, oppositeDir(p.facing), false);
            }
        }
        // Loose ball: one player goes for it with order 1. If the pick is the keeper it gets 101
        // instead, and a defending side also sends the next nearest player. joinSetPiece is called
        // only when no pass is travelling and the player was not the last owner.
        if (Player2.ballOwner == null) {
            int idx = pickPlayer();
            Player2 p = players[idx];
            if (Player2.passTarget == null && p != Player2.lastOwner) {
                p.joinSetPiece();
            }
            if (p.role == 0) {
                p.orderCode = 101;
                if (attackDirection == -1) {
                    p = players[pickPlayer()];
                    p.orderCode = 1;
                }
            } else {
                p.orderCode = 1;
            }
            // An attacking chaser runs to the ball's exact target. A defending one aims at a
            // jittered point in the target's cell, or in the ball's own cell while a pass travels.
            if (attackDirection == 1) {
                p.targetX = Actor.player.targetX;
                p.targetY = Actor.player.targetY;
            } else if (Player2.passTarget == null) {
                p.targetX = randomWorld(toGrid(Actor.player.targetX));
                p.targetY = randomWorld(toGrid(Actor.player.targetY));
            } else {
                p.targetX = randomWorld(toGrid(Actor.player.posX));
                p.targetY = randomWorld(toGrid(Actor.player.posY));
            }
            // Claims this side's space around the ball, stretched one cell toward the chaser's
            // facing.
            markArea(gridX, gridY, 2, side + 1, oppositeDir(p.facing), true);
        } else if (attackDirection == 1) {
            // When this side holds the ball, the holder gets order 5, and its queue is dropped
            // unless its running action is 1 or 5. The ball cell is claimed toward the holder's
            // facing.
            int holder = Player2.ballOwner.role;
            if (holder != 0) {
                players[holder].orderCode = 5;
                if (players[holder].action != 1 && players[holder].action != 5) {
                    clearQueue(holder);
                }
            }
            markArea(gridX, gridY, 2, side + 1, oppositeDir(players[holder].facing), true);
        }
        if (Player2.ballOwner != null && !Actor.paused) {
            if (attackDirection == 1) {
                if (toGrid(Player2.ballOwner.posY) >= 0) {
                    sideOfPitch = 1;
                } else {
                    sideOfPitch = 0;
                }
                // rowsA counts wide runs (kind 0, order 2) and rowsB central runs (kind 1, order
                // 4). Beyond column 11 and 7 or more rows from centre, all three runs go central.
                int rowsA;
                int rowsB;
                if (Math.abs(gridY) < 7) {
                    if (gridX > 4) {
                        rowsA = 1;
                        rowsB = 2;
                    } else {
                        rowsA = 1;
                        rowsB = 2;
                    }
                } else if (gridX > 11) {
                    rowsA = 0;
                    rowsB = 3;
                } else {
                    rowsA = 1;
                    rowsB = 2;
                }
                // A support run beside the opponent nearest the ball (order 3) is given only if
                // the nearest teammate is within 6 columns behind, 2 ahead and 4 rows of that
                // cell.
                if (Player2.ballOwner != null && chooseTarget(2)) {
                    int near = nearestPlayer(markX, markY, true);
                    if (inField(players[near].cellCol - markX + 6, players[near].cellRow - markY + 4, 8, 8)) {
                        players[near].orderCode = 3;
                        tryPlace(near, markX, markY, false);
                    }
                }
                // Runs are skipped while paused. Wide runners may come from up to 16 columns
                // behind or 1 ahead, within 3 rows; central runners from up to 8 behind or 1
                // ahead, within 2 rows.
                if (!paused) {
                    for (int i = 0; i < rowsA; i++) {
                        chooseTarget(0);
                        int near = nearestPlayer(markX, markY, true);
                        if (inField(players[near].cellCol - markX + 16, players[near].cellRow - markY + 3, 17, 6)) {
                            players[near].orderCode = 2;
                            tryPlace(near, markX, markY, false);
                        }
                    }
                    for (int i = 0; i < rowsB; i++) {
                        chooseTarget(1);
                        int near = nearestPlayer(markX, markY, true);
                        if (inField(players[near].cellCol - markX + 8, players[near].cellRow - markY + 2, 9, 4)) {
                            players[near].orderCode = 4;
                            tryPlace(near, markX, markY, false);
                        }
                    }
                }
            } else {
                // When defending, rowsA and rowsB only act as switches, set by ball column: 1/1
                // behind column -8, 2/1 up to column 3, 3/0 beyond. The presser needs rowsA != 3
                // and rowsB != 0, opponent marking needs rowsA != 3, and opponents in action 2 are
                // marked only when rowsA is 1.
                int rowsA;
                int rowsB;
                if (gridX < -8) {
                    rowsA = 1;
                    rowsB = 1;
                } else if (gridX < 4) {
                    rowsA = 2;
                    rowsB = 1;
                } else {
                    rowsA = 3;
                    rowsB = 0;
                }
                if (!paused) {
                    presserPlaced = false;
                    // Sides with nonzero tactic send a presser (order 7) to the ball cell when a
                    // teammate is within 6 columns behind, 2 ahead and 6 rows of it.
                    if (tactic != 0 && rowsA != 3 && rowsB != 0) {
                        int cx = gridX;
                        int cy = gridY;
                        if (onPitch(cx, cy)) {
                            int near = nearestPlayer(cx, cy, true);
                            if (inField(players[near].cellCol - cx + 6, players[near].cellRow - cy + 6, 8, 12)) {
                                players[near].orderCode = 7;
                                tryPlace(near, cx, cy, false);
                                presserPlaced = true;
                            }
                        }
                    }
                    // One player marks the owner (order 8, with the owner's role as candidate) on
                    // the spot 128 units from the owner toward this team's goal.
                    setShot(Player2.ballOwner.role, 4);
                    int sx = toGrid(shotX);
                    int sy = toGrid(shotY);
                    if (onPitch(sx, sy)) {
                        int near = nearestPlayer(sx, sy, true);
                        if (inField(players[near].cellCol - sx + 6, players[near].cellRow - sy + 4, 8, 8)) {
                            players[near].orderCode = 8;
                            players[near].candidate = Player2.ballOwner.role;
                            tryPlace(near, sx, sy, false);
                        }
                    }
                }
                // Once the owner has held the ball for presserThreshold kicks and no presser was
                // placed, the nearest outfielder presses wherever it is.
                if (Player2.tickCount >= presserThreshold && !presserPlaced && tactic != 0) {
                    int near = nearestPlayer(gridX, gridY, true);
                    players[near].orderCode = 7;
                    tryPlace(near, gridX, gridY, false);
                    presserPlaced = true;
                }
                // Other opponents are marked 64 units goalward when they are central (|row| < 5)
                // and between two columns behind and one ahead of their own lineCol, or when they
                // are in action 4, or in action 2 with rowsA at 1.
                if (rowsA != 3) {
                    for (int i = 1; i < 11; i++) {
                        Player2 p = opponent.players[i];
                        int act = p.action;
                        if (opponent.toGrid(p.posX) >= opponent.lineCol - 2 && opponent.toGrid(p.posX) <= opponent.lineCol + 1 && Math.abs(toGrid(p.posY)) < 5
                                || act == 2 && rowsA == 1 || act == 4) {
                            setShot(i, 2);
                            int sx = toGrid(shotX);
                            int sy = toGrid(shotY);
                            if (onPitch(sx, sy)) {
                                int near = nearestPlayer(sx, sy, true);
                                if (inField(players[near].cellCol - sx + 6, players[near].cellRow - sy + 6, 8, 12)) {
                                    players[near].orderCode = 8;
                                    players[near].candidate = i;
                                    tryPlace(near, sx, sy, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // In gameMode 99 every order is overwritten with -1 before commits are worked out.
        if (Engine.halfStage == 99) {
            for (int i = 0; i < 11; i++) {
                players[i].orderCode = -1;
            }
        }
        // Apply commands to players and calculate movement
        for (int i = 1; i < 11; i++) {
            Player2 p = players[i];
            // Players with both order 0 and action 0 are left alone. Those with order 0 and a
            // running action get refreshTargets, or while paused keep a running action 2, 4, 7 or
            // 8 as their order.
            if (p.orderCode != 0 || p.action != 0) {
                if (p.orderCode == 0) {
                    if (!paused) {
                        refreshTargets(i);
                    } else if (p.action == 4 || p.action == 2 || p.action == 8 || p.action == 7) {
                        p.orderCode = p.action;
                    }
                }
                // A commit is needed when the order differs from the running action. With the same
                // order, 5, 1 and 7 never recommit, 8 recommits only when the marked opponent
                // changed, and the rest when the target cell moved.
                if (p.action != p.orderCode) {
                    needsUpdate[i] = true;
                } else {
                    int code = p.orderCode;
                    if (code != 5 && code != 1 && code != 7) {
                        if (code == 8) {
                            needsUpdate[i] = p.markedCandidate != p.candidate;
                        } else {
                            needsUpdate[i] = p.holdCol != p.targetCol || p.holdRow != p.targetRow;
                        }
                    } else {
                        needsUpdate[i] = false;
                    }
                }
                // The delay is one frame per 32 units from the ball, clamped to 1..15. Attacking
                // divides it by 4. Defending adds 6 and halves the sum when the ball is at column
                // 8 or less or difficulty is 2. Tactic 1 then doubles it at difficulty 0 and
                // halves it at 2. Example: 320 units gives 10, so 2 when attacking, (10 + 6) / 2 =
                // 8 when defending.
                if (needsUpdate[i]) {
                    int delay = p.distToBall >> 13;
                    if (delay == 0) {
                        delay = 1;
                    } else if (delay >= 15) {
                        delay = 15;
                    }
                    if (attackDirection == 1) {
                        delay >>= 2;
                    } else {
                        delay += 6;
                        if (toGrid(Actor.player.posX) <= 8 || Engine.difficulty == 2) {
                            delay >>= 1;
                        }
                    }
                    delayTicks[i] = delay;
                    if (this.tactic == 1) {
                        if (Engine.difficulty == 0) {
                            delayTicks[i] = delayTicks[i] << 1;
                        } else if (Engine.difficulty == 2) {
                            delayTicks[i] = delayTicks[i] >> 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lighter pass that follows each replan. It refreshes the cells, retargets only outfielders
     * with both order 0 and action 0, and applies the same commit test and delay as updateAll.
     */
    private void refreshPlayers() {
        updateGridPos();
        for (int i = 1; i < 11; i++) {
            Player2 p = players[i];
            if (p.orderCode == 0 && p.action == 0) {
                if (!paused) {
                    refreshTargets(i);
                } else if (p.action == 4 || p.action == 2 || p.action == 8 || p.action == 7) {
                    p.orderCode = p.action;
                }
                if (p.action != p.orderCode) {
                    needsUpdate[i] = true;
                } else {
                    int code = p.orderCode;
                    if (code != 5 && code != 1 && code != 7) {
                        if (code == 8) {
                            needsUpdate[i] = p.markedCandidate != p.candidate;
                        } else {
                            needsUpdate[i] = p.holdCol != p.targetCol || p.holdRow != p.targetRow;
                        }
                    } else {
                        needsUpdate[i] = false;
                    }
                }
                if (needsUpdate[i]) {
                    int delay = p.distToBall >> 13;
                    if (delay == 0) {
                        delay = 1;
                    } else if (delay >= 15) {
                        delay = 15;
                    }
                    if (attackDirection == 1) {
                        delay >>= 2;
                    } else {
                        delay += 6;
                        if (toGrid(Actor.player.posX) <= 8 || Engine.difficulty == 2) {
                            delay >>= 1;
                        }
                    }
                    delayTicks[i] = delay;
                    if (this.tactic == 1) {
                        if (Engine.difficulty == 0) {
                            delayTicks[i] = delayTicks[i] << 1;
                        } else if (Engine.difficulty == 2) {
                            delayTicks[i] = delayTicks[i] >> 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a defending outfielder tackles now: in open play, within 20 units of an
     * opposing owner, and not paused. It refuses if any of its four queue slots holds 7 or 8, or
     * if it faces the same way as the owner. One step of angle goes ahead on a 1..10 roll of 5 or
     * less, larger angles always. Inside kickRange it queues idle then 7, otherwise pressBall;
     * true means it queued something.
     */
    private boolean tryTackle(int idx) {
        Player2 p = players[idx];
        if (Player2.ballOwner != null && p.distToBall <= 5120 && Player2.ballOwner.team.side != p.team.side && !Actor.paused && state == 0) {
            for (int i = 0; i < 4; i++) {
                if (actionQueue[idx][i][0] == 7 || actionQueue[idx][i][0] == 8) {
                    return false;
                }
            }
            int angle = Player2.angleDiff(Player2.ballOwner.facing, p.facing);
            if (angle == 0) {
                return false;
            }
            if (angle != -1 && angle != 1 || Engine.randomInRange(1, 10) > 5) {
                clearQueue(idx);
                if (p.distToBall <= p.reachY) {
                    queueIdle(idx);
                    queueAction(idx, 7, -1, -1, -1);
                } else {
                    pressBall(idx);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Queues a run to the aimAtBall intercept point, unless that point lies directly behind the
     * player (angle 4). It follows with action 8 when the player's direction to the ball differs
     * from the owner's facing, the facings differ by more than one step, and a 1..10 roll is at
     * most 4. Otherwise it follows with idle and then 7.
     */
    private void pressBall(int idx) {
        aimAtBall(idx);
        if (Player2.angleDiff(players[idx].facing, Player2.getDirection(kickTargetX - players[idx].posX, kickTargetY - players[idx].posY)) == 4) {
            return;
        }
        int angle = Player2.angleDiff(Player2.ballOwner.facing, players[idx].facing);
        queueAction(idx, 1, kickTargetX, kickTargetY, -1);
        if (players[idx].homeDir != Player2.ballOwner.facing && Engine.randomInRange(1, 10) <= 4 && (angle < -1 || angle > 1)) {
            queueAction(idx, 8, -1, -1, -1);
        } else {
            queueIdle(idx);
            queueAction(idx, 7, -1, -1, -1);
        }
    }

    /**
     * Intercept point: the owner's position plus 5, 7 or 9 frames of its velocity, plus the
     * dirVector(512) step along its facing. The frame count grows with the angle between the
     * owner's facing and the direction from the ball to the player: within one step 5, two steps
     * 7, more 9. Example: velocity 256 in x and the player straight ahead give 1280 plus that
     * step.
     */
    public void aimAtBall(int idx) {
        int angle = Player2.angleDiff(players[idx].homeDir + 4 & 7, Player2.ballOwner.facing);
        int offset;
        if (-1 <= angle && angle <= 1) {
            offset = 5;
        } else if (-2 <= angle && angle <= 2) {
            offset = 7;
        } else {
            offset = 9;
        }
        kickTargetX = Player2.ballOwner.posX + Player2.ballOwner.velX * offset;
        kickTargetY = Player2.ballOwner.posY + Player2.ballOwner.velY * offset;
        Player2.dirVector(512, Player2.ballOwner.facing);
        kickTargetX += Player2.velocityX;
        kickTargetY += Player2.velocityY;
    }

    /**
     * Turns orders into queued actions for all 11 players. Human-controlled players get action -1
     * and, outside open play, a jittered target. The keeper takes its order directly and runs
     * updateKeeper in open play or past restart phase 0. In open play, positional outfield orders
     * wait for shouldHold; the others commit at once. The switch on the resulting action then
     * fills the queue, and handled marks a fresh commit that usually replaces it.
     */
    private void applyOrders() {
        for (int i = 0; i < 11; i++) {
            Player2 p = players[i];
            if (p.humanControlled) {
                p.action = -1;
                if (state != 0) {
                    p.targetX = randomWorld(p.holdCol);
                    p.targetY = randomWorld(p.holdRow);
                }
            } else {
                int handled = 0;
                if (i == 0 && needsUpdate[i] && (state == 0 || phase != 0)) {
                    handled = 1;
                    p.action = p.orderCode;
                    needsUpdate[i] = false;
                } else if (p.orderCode != 5 && p.orderCode != 1 && p.orderCode != 3 && p.orderCode != 7 && p.orderCode != 8 && state == 0) {
                    if (needsUpdate[i]) {
                        if (p.action == 5 || p.action == 1 || p.action == 7 || p.action == 8 || p.action == -1 || p.orderCode == 3) {
                            clearQueue(i);
                            p.action = p.orderCode;
                        }
                        if (shouldHold(i)) {
                            p.action = p.orderCode;
                            p.holdCol = p.targetCol;
                            p.holdRow = p.targetRow;
                            p.targetX = randomWorld(p.holdCol);
                            p.targetY = randomWorld(p.holdRow);
                            handled = 1;
                        }
                    }
                } else {
                    p.action = p.orderCode;
                    if (needsUpdate[i]) {
                        handled = 1;
                        // Order 1 keeps the chaser's exact target from updateAll instead of a
                        // jittered cell.
                        if (p.orderCode != 1) {
                            p.holdCol = p.targetCol;
                            p.holdRow = p.targetRow;
                            p.targetX = randomWorld(p.holdCol);
                            p.targetY = randomWorld(p.holdRow);
                        }
                        if (p.orderCode == 8) {
                            p.markedCandidate = p.candidate;
                        }
                    }
                }
                if (handled != 0) {
                    needsUpdate[i] = false;
                }
                if (i == 0 && (state == 0 || phase != 0)) {
                    updateKeeper(p, p.distToBall);
                } else {
                    switch (p.action) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 10:
                            // Positional actions. A defender first tries tryTackle, and a fresh
                            // commit runs to the target and idles. With an empty queue: an
                            // attacker beyond lineCol steps back one column every 20th frame; one
                            // within 64 units of the ball sidesteps at right angles to the owner's
                            // facing every 5th frame; after a turn-only refocus, a player shifts
                            // one cell along the owner's facing if it stays in range.
                            if (attackDirection == -1 && tryTackle(i)) {
                                break;
                            }
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 1, p.targetX, p.targetY, -1);
                                queueIdle(i);
                                break;
                            }
                            if (queueLength[i] == 0) {
                                if (Player2.ballOwner != null) {
                                    if (attackDirection == 1) {
                                        if (toGrid(p.posX) > lineCol && Engine.frameCounter % 20L == 0L) {
                                            int tx = lineCol - 1;
                                            int ty = toGrid(p.posY);
                                            if (onPitch(tx, ty)) {
                                                queueAction(i, 1, randomWorld(tx), randomWorld(ty), -1);
                                                queueIdle(i);
                                            }
                                            break;
                                        }
                                        if (p.distToBall <= 16384 && Engine.frameCounter % 5L == 0L) {
                                            boolean facing = Player2.ballOwner.isOnRightSide(p.posX, p.posY, Player2.ballOwner.facing);
                                            int dir = oppositeDir(Player2.ballOwner.facing) + (facing ? 2 : -2) & 7;
                                            int tx = toGrid(p.posX) + directionOffsets[2 * dir];
                                            int ty = toGrid(p.posY) + directionOffsets[2 * dir + 1];
                                            if (onPitch(tx, ty)) {
                                                queueAction(i, 1, randomWorld(tx), randomWorld(ty), -1);
                                                queueIdle(i);
                                            }
                                            break;
                                        }
                                    }
                                    if (state == 0 && pendingFromOwner) {
                                        int tx = toGrid(p.posX) + directionOffsets[2 * oppositeDir(Player2.ballOwner.facing)];
                                        int ty = toGrid(p.posY) + directionOffsets[2 * oppositeDir(Player2.ballOwner.facing) + 1];
                                        if (onPitch(tx, ty) && inRangeBox(p.role, tx, ty)) {
                                            queueAction(i, 1, randomWorld(tx), randomWorld(ty), -1);
                                            queueIdle(i);
                                        }
                                    }
                                    break;
                                }
                                // With a loose ball and nothing queued, the player just idles.
                                queueIdle(i);
                            }
                            break;
                        // Action 1 for sides with nonzero tactic. Unless the ball's path to trail
                        // point 4 passes it or canReceiveBall holds, it chases the ball: trailX[4]
                        // when the queue is empty, the ball's position otherwise, refreshed only
                        // while the ball is still or Actor.ready is set. Otherwise, once the queue
                        // is empty, it takes an option from findOption.
                        case 1: {
                            if (tactic == 0) {
                                break;
                            }
                            if (!p.checkRange(4) && !p.canReceiveBall()) {
                                if (handled != 0) {
                                    clearQueue(i);
                                    queueAction(i, 1, p.targetX, p.targetY, -1);
                                    break;
                                }
                                if (queueLength[i] == 0) {
                                    if (Actor.player.velX == 0 && Actor.player.velY == 0 || Actor.ready) {
                                        clearQueue(i);
                                        queueAction(i, 1, Actor.trailX[4], Actor.trailY[4], -1);
                                    }
                                    break;
                                }
                                if (Actor.player.velX == 0 && Actor.player.velY == 0 || Actor.ready) {
                                    clearQueue(i);
                                    queueAction(i, 1, Actor.player.posX, Actor.player.posY, -1);
                                }
                                break;
                            }
                            if (queueLength[i] != 0) {
                                break;
                            }
                            // markRank starts at 1 when Actor.mode is 1 and at 9 otherwise. That
                            // becomes the kind-5 weight if the holder is behind the last line.
                            if (Actor.mode == 1) {
                                markRank = 1;
                            } else {
                                markRank = 9;
                            }
                            int option = findOption(p);
                            clearQueue(i);
                            // kind chooses the lead-in: 0 queues 13, 1 queues 9 (setAimDir toward
                            // the target) and then 13, 2 queues neither. A 0..9 roll of 0..4 gives
                            // 0; 5..7 gives 0 when already facing the target and 1 otherwise; 8..9
                            // gives 2, or 1 for option kind 5. Actor.mode 1 forces the roll to 9,
                            // and option kind 4 keeps 0.
                            int kind = 0;
                            if (optionTable[option][0] != 4) {
                                int roll = Engine.randomInRange(0, 9);
                                if (Actor.mode == 1) {
                                    roll = 9;
                                }
                                if (roll <= 4) {
                                    kind = 0;
                                } else if (roll <= 7) {
                                    if (Player2.getDirection(optionTable[option][2] - p.posX, optionTable[option][3] - p.posY) == p.facing) {
                                        kind = 0;
                                    } else {
                                        kind = 1;
                                    }
                                } else {
                                    kind = 2;
                                    if (optionTable[option][0] == 5) {
                                        kind = 1;
                                    }
                                }
                            }
                            if (kind == 1) {
                                queueAction(i, 9, optionTable[option][2], optionTable[option][3], -1);
                            }
                            if (kind != 2) {
                                queueAction(i, 13, -1, -1, -1);
                            }
                            // Option kinds map to actions. 1 becomes 3, or 10 then 13 for kind 2.
                            // 3 becomes 2, or 10 then 13 for kind 2. 4 clears the queue. 5 becomes
                            // a move 1. 500 becomes 4 with a random 0..11776 argument, or 11 with
                            // a random argument then 13 for kind 2.
                            switch (optionTable[option][0]) {
                                case 1:
                                    if (kind != 2) {
                                        queueAction(i, 3, optionTable[option][2], optionTable[option][3], -1);
                                        break;
                                    }
                                    queueAction(i, 10, optionTable[option][2], optionTable[option][3], -1);
                                    queueAction(i, 13, -1, -1, -1);
                                    break;
                                case 3: {
                                    int near = 0;
                                    int other = 1;
                                    if (other < 11) {
                                        if (Engine.dist(opponent.players[other].posX - p.posX, opponent.players[other].posY - p.posY) <= 16384) {
                                        }
                                        near = 1;
                                    }
                                    if (near != 0 && kind == 2) {
                                        queueAction(i, 10, optionTable[option][2], optionTable[option][3], -1);
                                        queueAction(i, 13, -1, -1, -1);
                                        break;
                                    }
                                    queueAction(i, 2, optionTable[option][2], optionTable[option][3], -1);
                                    break;
                                }
                                case 4:
                                    clearQueue(i);
                                    break;
                                case 5:
                                    queueAction(i, 1, optionTable[option][2], optionTable[option][3], -1);
                                    break;
                                case 500:
                                    if (kind != 2) {
                                        queueAction(i, 4, -1, -1, Engine.randomInRange(0, 11776));
                                        break;
                                    }
                                    queueAction(i, 11, -1, -1, Engine.randomInRange(0, 40) << 8);
                                    queueAction(i, 13, -1, -1, -1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Action 5, the holder. A nonzero-tactic holder replans only when its
                        // queue is empty, or holds nothing but a running move 1 that canAct allows
                        // to interrupt. markRank drifts: choosing kind 5 behind the line lowers
                        // it, with any value above 5 dropping straight to 4. Any other choice
                        // resets it to 5, and kind 4 adds one more.
                        case 5: {
                            if (tactic == 0 || queueLength[i] != 0 && (queueLength[i] != 1 || actionQueue[i][0][0] != 1 || !p.canAct())) {
                                break;
                            }
                            int option = findOption(p);
                            if (optionTable[option][0] == 5 && toGrid(p.posX) < lineCol - 1) {
                                if (markRank > 5) {
                                    markRank = 4;
                                } else {
                                    markRank--;
                                }
                            } else {
                                markRank = 5;
                            }
                            if (optionTable[option][0] == 4) {
                                markRank++;
                            }
                            switch (optionTable[option][0]) {
                                case 1:
                                    queueAction(i, 3, optionTable[option][2], optionTable[option][3], -1);
                                    break;
                                case 3:
                                    queueAction(i, 2, optionTable[option][2], optionTable[option][3], -1);
                                    break;
                                case 4:
                                    queueAction(i, 12, -1, -1, 5);
                                    break;
                                case 5:
                                    queueAction(i, 1, optionTable[option][2], optionTable[option][3], -1);
                                    break;
                                case 500:
                                    queueAction(i, 4, -1, -1, Engine.randomInRange(0, 11776));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Action 7, the presser. A fresh commit clears the queue and resets
                        // waitCount and waitFlag; otherwise waitCount rises. More than 100 units
                        // from the ball, the presser runs to the spot 64 units goalward of the
                        // owner and turns toward its marked opponent. Closer, it targets the owner
                        // and, after 60, 45 or 30 frames (the owner's column above 0, from -8 to
                        // 0, below -8), calls pressBall unless the owner moves in the presser's
                        // own facing.
                        case 7: {
                            if (attackDirection == -1 && tryTackle(i) || Player2.ballOwner == null) {
                                break;
                            }
                            if (handled != 0) {
                                clearQueue(i);
                                waitCount = 0;
                                waitFlag = 1;
                            } else {
                                waitCount++;
                            }
                            int dist = p.distToBall >> 8;
                            if (queueLength[i] != 0) {
                                break;
                            }
                            if (dist > 100) {
                                setShot(Player2.ballOwner.role, 2);
                                queueAction(i, 1, shotX, shotY, -1);
                                queueAction(i, 6, -1, -1, Player2.getDirection(opponent.players[p.markedCandidate].posX - p.targetX, opponent.players[p.markedCandidate].posY - p.targetY));
                                break;
                            }
                            p.followPlayer(Player2.ballOwner.role);
                            int ownerCol = toGrid(Player2.ballOwner.posX);
                            if (waitCount >= 60 && ownerCol > 0 || waitCount >= 45 && ownerCol >= -8 && ownerCol <= 0 || waitCount >= 30 && ownerCol < -8) {
                                waitCount = 0;
                                if (Player2.ballOwner.facing == p.facing && Player2.ballOwner.stateCode != 0) {
                                    waitFlag = 0;
                                    break;
                                }
                                pressBall(i);
                            }
                            break;
                        }
                        // Action 8, the marker. A fresh commit runs to its target. With an empty
                        // queue it re-aims on the marked opponent: 96 units goalward when marking
                        // the owner, 32 when the opponent is at column -11 or less and |row| < 5,
                        // otherwise 64.
                        case 8:
                            if (attackDirection == -1 && tryTackle(i) || Player2.ballOwner == null) {
                                break;
                            }
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 1, p.targetX, p.targetY, -1);
                                queueIdle(i);
                                break;
                            }
                            if (queueLength[i] == 0) {
                                if (Player2.ballOwner != null && p.markedCandidate == Player2.ballOwner.role) {
                                    setShot(p.markedCandidate, 3);
                                } else {
                                    int col = toGrid(opponent.players[p.markedCandidate].posX);
                                    int row = toGrid(opponent.players[p.markedCandidate].posY);
                                    if (col <= -11 && Math.abs(row) < 5) {
                                        setShot(p.markedCandidate, 1);
                                    } else {
                                        setShot(p.markedCandidate, 2);
                                    }
                                }
                                queueAction(i, 1, shotX, shotY, -1);
                                queueIdle(i);
                            }
                            break;
                        // Restart actions. 9 and 200 drop the queue on commit, 11 idles, and 12
                        // waits 15 to 25 frames and then moves to the target.
                        case 9:
                            if (handled != 0) {
                                clearQueue(i);
                            }
                            break;
                        case 11:
                            if (handled != 0) {
                                clearQueue(i);
                                queueIdle(i);
                            }
                            break;
                        case 12:
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 12, -1, -1, Engine.randomInRange(15, 25));
                                queueAction(i, 1, p.targetX, p.targetY, -1);
                            }
                            break;
                        case 200:
                            if (handled != 0) {
                                clearQueue(i);
                            }
                            break;
                        // 201 is the restart receiver. It waits, then either moves and does a 200
                        // with argument 3 or 4 (per crossType), or does a direct 200 to the
                        // target. Later, with an empty queue, it repeats 200 with passType.
                        case 201:
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 12, -1, -1, Engine.randomInRange(15, 25));
                                if (crossType == 1) {
                                    queueAction(i, 1, p.targetX, p.targetY, 1);
                                    queueAction(i, 200, -1, -1, 3);
                                    break;
                                }
                                if (crossType == 2) {
                                    queueAction(i, 1, p.targetX, p.targetY, 1);
                                    queueAction(i, 200, -1, -1, 4);
                                    break;
                                }
                                queueAction(i, 200, p.targetX, p.targetY, 1);
                                break;
                            }
                            if (queueLength[i] == 0) {
                                queueAction(i, 200, -1, -1, passType);
                            }
                            break;
                        // 202 is for players joining the receiver. They wait 25 to 35 frames, move
                        // to the target, then do 200 with 3 or 4 per crossType. Afterwards, each
                        // empty queue first turns them toward the last owner if it is a teammate,
                        // then does 200 with passType.
                        case 202:
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 12, -1, -1, Engine.randomInRange(25, 35));
                                queueAction(i, 1, p.targetX, p.targetY, -1);
                                if (crossType == 1) {
                                    queueAction(i, 200, -1, -1, 3);
                                    break;
                                }
                                if (crossType == 2) {
                                    queueAction(i, 200, -1, -1, 4);
                                }
                                break;
                            }
                            if (queueLength[i] == 0) {
                                if (Player2.lastOwner != null && Player2.lastOwner.team.side == side) {
                                    p.wantedFacing = Player2.getDirection(Player2.lastOwner.posX - p.posX, Player2.lastOwner.posY - p.posY);
                                }
                                queueAction(i, 200, -1, -1, passType);
                            }
                            break;
                        // 203 waits, then does 200 with argument 5 or 6 on a 0..9 roll below 5. In
                        // state 1 the keeper also repositions through placeKeeper, and outfielders
                        // walk to their extraC column at their current row.
                        case 203:
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 12, -1, -1, Engine.randomInRange(15, 35));
                                if (Engine.randomInRange(0, 9) < 5) {
                                    queueAction(i, 200, -1, -1, 5);
                                } else {
                                    queueAction(i, 200, -1, -1, 6);
                                }
                                if (state == 1) {
                                    if (i == 0) {
                                        if (placeKeeper()) {
                                            queueAction(i, 1, p.targetX, p.targetY, -1);
                                        }
                                        break;
                                    }
                                    queueAction(i, 1, toWorld(p.extraC), p.posY, -1);
                                }
                            }
                            break;
                        // 205 is used when a round may be over. If it is, the leading side does
                        // 200 with 3 in gameMode 99 or 2 otherwise, the trailing side does 200
                        // with 6, and a draw adds nothing. Everyone then moves to the target.
                        case 205:
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 12, -1, -1, Engine.randomInRange(15, 45));
                                if (Engine.isMatchOver()) {
                                    if (Engine.goalCounts[side][Engine.rankIndex] > Engine.goalCounts[1 - side][Engine.rankIndex]) {
                                        if (Engine.halfStage == 99) {
                                            queueAction(i, 200, -1, -1, 3);
                                        } else {
                                            queueAction(i, 200, -1, -1, 2);
                                        }
                                    } else if (Engine.goalCounts[side][Engine.rankIndex] < Engine.goalCounts[1 - side][Engine.rankIndex]) {
                                        queueAction(i, 200, -1, -1, 6);
                                    }
                                }
                                if (Engine.randomInRange(0, 2) != 0) {
                                    queueAction(i, 1, p.targetX, p.targetY, -1);
                                    break;
                                }
                                queueAction(i, 1, p.targetX, p.targetY, -1);
                            }
                            break;
                        // 206 waits 60 frames plus the role times 6 or 7, then walks to 10 units
                        // from centre (the negative x side for side 0, positive for side 1) at y
                        // 0.
                        case 206:
                            if (handled != 0) {
                                clearQueue(i);
                                queueAction(i, 12, -1, -1, i * Engine.randomInRange(6, 7) + 60);
                                queueAction(i, 1, 10 * (side == 0 ? -1 : 1) << 8, 0, -1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gate for committing a positional order in open play. It returns false while delayTicks
     * counts down, and on every 20th frame while deferred. Within 96 units of the ball or its
     * target it also defers three cases: attackers heading backward while behind the ball,
     * defenders heading forward while ahead of it, or Engine.crossesLine flagging the move against
     * the ball. A queued player that would turn two or more steps is deferred too.
     */
    private boolean shouldHold(int idx) {
        Player2 p = players[idx];
        if (delayTicks[idx] != 0) {
            delayTicks[idx]--;
            return false;
        }
        if (deferred[idx] && Engine.frameCounter % 20L == 0L) {
            return false;
        }
        deferred[idx] = false;
        if (Engine.dist(Actor.player.targetX - p.posX, Actor.player.targetY - p.posY) >> 8 <= 96 || p.distToBall >> 8 <= 96) {
            int col = toGrid(p.posX);
            int ballCol = toGrid(Actor.player.posX);
            int bx = toWorld(p.targetCol);
            int by = toWorld(p.targetRow);
            int dir = oppositeDir(Player2.getDirection(bx - p.posX, by - p.posY));
            if ((attackDirection == 1 && dir <= 7 && dir >= 5 || attackDirection == -1 && dir <= 3 && dir >= 1) && (attackDirection == 1 && col < ballCol
                    || attackDirection == -1 && col > ballCol || Engine.crossesLine(Actor.player.posX, Actor.player.posY, p.posX, p.posY, bx, by))) {
                deferred[idx] = true;
                return false;
            }
            int angle = Player2.angleDiff(oppositeDir(p.facing), dir);
            if (queueLength[idx] != 0 && (angle >= 2 || angle <= -2)) {
                deferred[idx] = true;
                return false;
            }
        }
        return true;
    }

    /**
     * Scores five choices for the holder and picks one by weighted roll, returning its optionTable
     * row, or 4 when all weights are 0. Row 0 weighs ten spots: two far spots toward goal, then
     * the eight neighbouring cells. Row 1 uses canPassTo(k, 0) targets and row 2 canPassTo(k, 1)
     * targets. Row 3 is weighted only in front of goal, and row 4 only when facing backward.
     */
    private int findOption(Player2 p) {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                optionTable[i][j] = 0;
            }
        }
        // Unless a refocus is in progress, the grid is rebuilt with only opponents, each claiming
        // radius 1 with the opponent's bit, so that pickTarget's occupancy test sees current
        // defenders.
        if (!refocus) {
            System.arraycopy(Engine.spriteData, 0, occupancyGrid, 0, 693);
            int mark = 1 - side;
            for (int i = 0; i < 11; i++) {
                Player2 q = opponent.players[i];
                markArea(toGrid(q.posX), toGrid(q.posY), 1, mark + 1, -1, false);
            }
        }
        // Opponents within 96 units become candidates, stored with their team-frame direction from
        // the holder and their distance.
        candidateCount = 0;
        for (int i = 0; i < 11; i++) {
            int dist = Engine.dist(opponent.players[i].posX - p.posX, opponent.players[i].posY - p.posY) >> 8;
            if (dist <= 96) {
                candidates[candidateCount][0] = oppositeDir(Player2.getDirection(opponent.players[i].posX - p.posX, opponent.players[i].posY - p.posY));
                candidates[candidateCount][1] = dist;
                candidateCount++;
            }
        }
        boolean frontOfGoal = inFrontOfGoal(p.role);
        isBack = toGrid(p.posX) < -4;
        wideLeft = toGrid(p.posY) <= -7 && toGrid(p.posX) >= 12;
        wideRight = toGrid(p.posY) >= 7 && toGrid(p.posX) >= 12;
        int[][] shots = new int[10][3];
        int n = 0;
        // Far spot 0 lies at column 11 or 12, near half the holder's row plus or minus one. It is
        // valid only when the holder is two to four columns short of it and within three rows, is
        // not in front of goal, and isBlocked does not flag it.
        int bx = 16 - Engine.randomInRange(4, 5);
        int by = (toGrid(p.posY) >> 1) + Engine.randomInRange(-1, 1);
        if (isSpotOk(p.role, bx, by, 4, -2, 3, 3) && !frontOfGoal) {
            shots[n][0] = randomWorld(bx);
            shots[n][1] = randomWorld(by);
        } else {
            shots[n][2] = -1;
        }
        if (isBlocked(p, shots[n][0], shots[n][1], 96)) {
            shots[n][2] = -1;
        }
        n++;
        // Far spot 1 lies in columns 14 to 16, at rows 8 to 10 on the holder's side of centre. The
        // holder must be two to six columns short of it.
        int cx = 16 - Engine.randomInRange(0, 2);
        int cy;
        if (p.posY > 0) {
            cy = 10 - Engine.randomInRange(0, 2);
        } else {
            cy = -10 + Engine.randomInRange(0, 2);
        }
        if (isSpotOk(p.role, cx, cy, 6, -2, 3, 3) && !frontOfGoal) {
            shots[n][0] = randomWorld(cx);
            shots[n][1] = randomWorld(cy);
        } else {
            shots[n][2] = -1;
        }
        if (isBlocked(p, shots[n][0], shots[n][1], 96)) {
            shots[n][2] = -1;
        }
        n++;
        // Each of the eight neighbouring cells is a candidate. Off-pitch cells and ones isBlocked
        // flags are dropped, and so are cells counted backward when Engine.noBackPass is 1. A
        // holder beyond column 8 facing team directions 1 to 3 also drops backward cells on a 0..9
        // roll below 2.
        int wing = toGrid(p.posX) > 8 && oppositeDir(p.facing) >= 1 && oppositeDir(p.facing) <= 3 ? 1 : 0;
        for (int k = 0; k < 8; k++) {
            int sx = toGrid(p.posX) + directionOffsets[2 * k] * Engine.randomInRange(1, 1);
            int sy = toGrid(p.posY) + directionOffsets[2 * k + 1] * Engine.randomInRange(1, 1);
            shots[n][0] = toWorld(sx);
            shots[n][1] = toWorld(sy);
            if (!onPitch(sx, sy)) {
                shots[n][2] = -1;
            }
            int backward = oppositeDir(k) > 5 ? 1 : 0;
            if (isBlocked(p, shots[n][0], shots[n][1], 96) || Engine.noBackPass == 1 && backward != 0 || wing != 0 && backward != 0 && Engine.randomInRange(0, 9) < 2) {
                shots[n][2] = -1;
            }
            n++;
        }
        optionTable[0][0] = 5;
        optionTable[0][1] = pickTarget(p, shots, 10, 5);
        optionTable[0][2] = bestX;
        optionTable[0][3] = bestY;
        int m = 0;
        // canPassTo(k, 0) leaves its target in Player2.passTargetX and passTargetY. The following
        // are dropped: a back pass in direction 6 from the opposing half into the own half,
        // backward passes from near lineCol in the central band, targets past lineCol + 1, and
        // lines isBlocked flags at threshold 64.
        int[][] passes = new int[8][3];
        for (int k = 0; k < 8; k++) {
            if (!p.canPassTo(k, 0)) {
                passes[m][2] = -1;
            } else if (toGrid(p.posX) > 0 && toGrid(Player2.passTargetX) < 0 && oppositeDir(k) == 6) {
                passes[m][2] = -1;
            } else if (toGrid(p.posX) >= lineCol - 1 && oppositeDir(k) >= 5 && oppositeDir(k) <= 7 && toGrid(p.posY) < 6 && toGrid(p.posY) > -6) {
                passes[m][2] = -1;
            } else if (toGrid(Player2.passTargetX) >= lineCol + 1) {
                passes[m][2] = -1;
            } else {
                passes[m][0] = Player2.passTargetX;
                passes[m][1] = Player2.passTargetY;
                if (isBlocked(p, passes[m][0], passes[m][1], 64)) {
                    passes[m][2] = -1;
                }
            }
            m++;
        }
        optionTable[1][0] = 3;
        optionTable[1][1] = pickTarget(p, passes, 8, 3);
        optionTable[1][2] = bestX;
        optionTable[1][3] = bestY;
        // Low passes are tried in the five directions whose oppositeDir is below 5. Targets past
        // lineCol + 1, or flagged at threshold 40, are dropped.
        int[][] lows = new int[5][3];
        int low = 0;
        for (int k = 0; k < 8; k++) {
            if (oppositeDir(k) < 5) {
                if (!p.canPassTo(k, 1)) {
                    lows[low][2] = -1;
                } else if (toGrid(Player2.passTargetX) >= lineCol + 1) {
                    lows[low][2] = -1;
                } else {
                    lows[low][0] = Player2.passTargetX;
                    lows[low][1] = Player2.passTargetY;
                    if (isBlocked(p, lows[low][0], lows[low][1], 40)) {
                        lows[low][2] = -1;
                    }
                }
                low++;
            }
        }
        optionTable[2][0] = 1;
        optionTable[2][1] = pickTarget(p, lows, 5, 1);
        optionTable[2][2] = bestX;
        optionTable[2][3] = bestY;
        optionTable[3][0] = 500;
        optionTable[3][1] = 0;
        // In front of goal the shot row starts at 500, and computeSideBounds's zone bounds decide
        // how often it drops to 0. Bounds beyond ±45312 drop it on a 0..19 roll of 18 or less, and
        // between ±22272 and ±45312 on a 0..9 roll of 7 or less. Between ±9728 and ±22272 it drops
        // on one roll in ten, otherwise on a roll below 7 unless the holder is central and beyond
        // column 13. Inside ±9728 it is kept.
        if (frontOfGoal) {
            optionTable[3][1] = 500;
            p.computeSideBounds();
            if (Player2.zoneMinY >= -45312 && Player2.zoneMaxY <= 45312) {
                if (Player2.zoneMinY >= -22272 && Player2.zoneMaxY <= 22272) {
                    if (Player2.zoneMinY < -9728 || Player2.zoneMaxY > 9728) {
                        if (Engine.randomInRange(0, 9) != 0) {
                            int col = toGrid(p.posX);
                            int row = toGrid(p.posY);
                            if ((-2 > row || row > 2 || col <= 13) && Engine.randomInRange(0, 9) < 7) {
                                optionTable[3][1] = 0;
                            }
                        } else {
                            optionTable[3][1] = 0;
                        }
                    }
                } else if (Engine.randomInRange(0, 9) <= 7) {
                    optionTable[3][1] = 0;
                }
            } else if (Engine.randomInRange(0, 19) <= 18) {
                optionTable[3][1] = 0;
            }
        }
        // Holding (row 4) has weight only when the holder faces backward in the team frame,
        // directions 5 to 7.
        optionTable[4][0] = 4;
        if (oppositeDir(p.facing) == 6 || oppositeDir(p.facing) == 5 || oppositeDir(p.facing) == 7) {
            optionTable[4][1] = 4;
        }
        int total = 0;
        for (int k = 0; k < 5; k++) {
            total += optionTable[k][1];
        }
        if (total == 0) {
            return 4;
        }
        // Weighted pick: roll 1..total and take the first row whose running sum reaches the roll.
        // Example: weights 0, 3, 1, 0, 4 with roll 5 give sums 0, 3, 4, 4, 8, so row 4 is chosen.
        int roll = Engine.randomInRange(1, total);
        int acc = 0;
        for (int k = 0; k < 5; k++) {
            acc += optionTable[k][1];
            if (acc >= roll) {
                // A chosen low pass with a target within 128 units, which isBlocked does not flag
                // at threshold 64, is returned as row 1 with the low target copied in.
                if (k == 2 && Engine.dist(p.posX - optionTable[2][2], p.posY - optionTable[2][3]) < 32768
                        && !isBlocked(p, optionTable[2][2], optionTable[2][3], 64)) {
                    optionTable[1][2] = optionTable[2][2];
                    optionTable[1][3] = optionTable[2][3];
                    return 1;
                }
                return k;
            }
        }
        return -1;
    }

    // true when an opponent near the line to (x, y) blocks it
    private boolean isBlocked(Player2 p, int x, int y, int threshold) {
        // Compares the direction to (x, y) with each candidate. At threshold 96 near lineCol, a
        // candidate blocks when within one step of direction and half the distance, or dead in
        // line within the full distance. Further back the cone widens to two steps at half
        // distance and one step at full distance. Threshold 64 returns false half the time, then
        // uses the lineCol rule. Other thresholds use one step at full distance; no candidates
        // means false.
        int dir = oppositeDir(Player2.getDirection(x - p.posX, y - p.posY));
        for (int i = 0; i < candidateCount; i++) {
            int angle = Player2.angleDiff(dir, candidates[i][0]);
            if (threshold == 96) {
                // At threshold 96 each candidate also has a one-in-four roll that can return false
                // at once when Player2.isAdjacentDir matches the spot's direction against 2, or
                // against 5 or 7 for a wide holder.
                if (Engine.randomInRange(0, 3) == 0) {
                    if (wideLeft) {
                        if (Player2.isAdjacentDir(5, oppositeDir(dir))) {
                            return false;
                        }
                    } else if (wideRight) {
                        if (Player2.isAdjacentDir(7, oppositeDir(dir))) {
                            return false;
                        }
                    } else if (Player2.isAdjacentDir(2, oppositeDir(dir))) {
                        return false;
                    }
                }
                if (toGrid(p.posX) >= lineCol - 1) {
                    if (-1 <= angle && angle <= 1 && candidates[i][1] <= threshold >> 1 || angle == 0 && candidates[i][1] <= threshold) {
                        return true;
                    }
                } else if (-2 <= angle && angle <= 2 && candidates[i][1] <= threshold >> 1
                        || -1 <= angle && angle <= 1 && candidates[i][1] <= threshold) {
                    return true;
                }
            } else if (threshold == 64) {
                if (Engine.randomInRange(0, 1) == 0) {
                    return false;
                }
                if (-1 <= angle && angle <= 1 && candidates[i][1] <= threshold >> 1 || angle == 0 && candidates[i][1] <= threshold) {
                    return true;
                }
            } else if (-1 <= angle && angle <= 1 && candidates[i][1] <= threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Weights each candidate, picks one by weighted roll into bestX and bestY, and returns the
     * chosen weight. Dropped entries (third field -1) weigh 0. Others start at kind (5, 3 or 1)
     * and are scaled by team-frame direction: forward (2) x16, diagonally forward (1, 3) x4,
     * sideways (0, 4) x2, backward unchanged. Example: a forward pass of kind 3 weighs 48.
     */
    private int pickTarget(Player2 p, int[][] options, int count, int kind) {
        int[] weights = new int[count];
        int px = toGrid(p.posX);
        int py = toGrid(p.posY);
        int kindWeight = kind;
        // Kind 5 behind the line uses markRank instead. It is lowered when the holder stands in an
        // opponent-marked cell or behind column -8, and never used below 1.
        if (kind == 5 && toGrid(p.posX) < lineCol - 1 && onPitch(px, py)) {
            if ((occupancyGrid[(px + 16) * 21 + (py + 10)] & 1 - side + 1) != 0) {
                markRank--;
            }
            if (px < -8) {
                markRank--;
            }
            kindWeight = Math.max(markRank, 1);
        }
        // flip sets which forward diagonal a central holder prefers. A 0..5 roll makes it true
        // unless the roll is 0 for side 0, and only when it is 0 for side 1.
        int flip;
        if (side == 1) {
            flip = Engine.randomInRange(0, 5) == 0 ? 1 : 0;
        } else {
            flip = Engine.randomInRange(0, 5) != 0 ? 1 : 0;
        }
        for (int k = 0; k < count; k++) {
            if (options[k][2] == -1) {
                weights[k] = 0;
            } else {
                weights[k] = kindWeight;
                // Direction weight
                int dir = oppositeDir(Player2.getDirection(options[k][0] - p.posX, options[k][1] - p.posY));
                if (dir == 2) {
                    weights[k] <<= 4;
                } else if (dir != 1 && dir != 3) {
                    if (dir != 0 && dir != 4) {
                        weights[k] = weights[k];
                    } else {
                        weights[k] <<= 1;
                    }
                } else {
                    weights[k] <<= 2;
                }
                // Position weight
                if (kind == 5) {
                    if (py > 5) {
                        if (dir != 3 && dir != 4) {
                            if (dir == 0 || dir == 1) {
                                weights[k] >>= 1;
                            }
                        } else {
                            weights[k] <<= 1;
                        }
                    } else if (py < -5) {
                        if (dir != 0 && dir != 1) {
                            if (dir == 3 || dir == 4) {
                                weights[k] >>= 1;
                            }
                        } else {
                            weights[k] <<= 1;
                        }
                    } else if (py > 0) {
                        if (dir == 1) {
                            weights[k] = flip != 0 ? weights[k] << 1 : weights[k] >> 1;
                        } else if (dir == 3) {
                            weights[k] = flip != 0 ? weights[k] >> 1 : weights[k] << 1;
                        }
                    } else if (dir == 3) {
                        weights[k] = flip != 0 ? weights[k] << 1 : weights[k] >> 1;
                    } else if (dir == 1) {
                        weights[k] = flip != 0 ? weights[k] >> 1 : weights[k] << 1;
                    }
                }
                // The two far spots of kind 5 override all of this with kindWeight times 256.
                if (kind == 5 && (k == 0 || k == 1)) {
                    weights[k] = kindWeight << 8;
                } else {
                    // Occupied target cells get no weight
                    if (kind != 5 && !wideLeft && !wideRight) {
                        int ox = toGrid(options[k][0]);
                        int oy = toGrid(options[k][1]);
                        if (onPitch(ox, oy)) {
                            if ((occupancyGrid[(ox + 16) * 21 + (oy + 10)] & 1 - side + 1) != 0) {
                                weights[k] = 0;
                            }
                        } else {
                            weights[k] = 0;
                        }
                    }
                    // Low passes are multiplied by 256 when played forward from deep (isBack), or
                    // infield from the wide positions (directions 0 or 7 for wideRight, 4 or 5 for
                    // wideLeft), and halved otherwise. Normal passes infield from a wide position
                    // are multiplied by 16.
                    if (kind == 1) {
                        if (isBack && dir == 2) {
                            weights[k] <<= 8;
                        } else if (wideRight && (dir == 0 || dir == 7) || wideLeft && (dir == 4 || dir == 5)) {
                            weights[k] <<= 8;
                        } else {
                            weights[k] >>= 1;
                        }
                    }
                    if (kind == 3 && (wideRight && (dir == 0 || dir == 7) || wideLeft && (dir == 4 || dir == 5))) {
                        weights[k] <<= 4;
                    }
                }
            }
        }
        // Total weight
        int sum = 0;
        for (int k = 0; k < count; k++) {
            sum += weights[k];
        }
        // Weighted random pick
        int pick = Engine.randomInRange(0, sum);
        int acc = 0;
        for (int k = 0; k < count; k++) {
            acc += weights[k];
            if (acc > pick || acc == sum) {
                if (kind == 5) {
                    if (k < 2) {
                        frontPass = true;
                    } else {
                        frontPass = false;
                    }
                }
                bestX = options[k][0];
                bestY = options[k][1];
                return weights[k];
            }
        }
        return -1;
    }

    /**
     * Starts from the ball and keeps any opposing outfielder further toward this team's attacking
     * end, returning that column. The opposing keeper is ignored.
     */
    private int furthestX() {
        int x = Actor.player.posX;
        for (int i = 1; i < 11; i++) {
            int px = opponent.players[i].posX;
            if (facingRight ? px > x : px < x) {
                x = px;
            }
        }
        return toGrid(x);
    }

    /**
     * Per-frame step for one side. It drains stamina, updates lineCol, starts a refresh when
     * updateState raised refocus, replans by state, runs the human side's target and camera logic,
     * commits orders and advances each player's queue. gridReady is cleared at the end, so cells
     * are recomputed next frame.
     */
    public void tick() {
        updateStamina();
        lineCol = furthestX();
        // A refocus starts the refresh only once. paused copies pendingFromOwner, so a turn-only
        // refocus keeps the runs already handed out.
        if (refocus && !refreshed) {
            refreshed = true;
            refreshTicks = 0;
            paused = pendingFromOwner;
        }
        if (refreshed) {
            switch (state) {
                case 0:
                    // Attackers replan in the refocus frame, and updateAll clears refreshed.
                    // Defenders wait until refreshTicks reaches 3, three frames later, before
                    // replanning.
                    if (attackDirection == 1) {
                        if (refreshTicks > 3) {
                            Engine.log("error on tick counter of need refresh: state attack");
                        }
                        updateAll();
                        if (refreshOwed) {
                            refreshPlayers();
                            refreshOwed = false;
                        } else {
                            refreshOwed = true;
                        }
                    } else if (attackDirection == -1) {
                        if (refreshTicks > 3) {
                            Engine.log("error on tick counter of need refresh: state defend");
                        }
                        if (refreshTicks == 3) {
                            updateAll();
                            if (refreshOwed) {
                                refreshPlayers();
                                refreshOwed = false;
                            } else {
                                refreshOwed = true;
                            }
                        }
                    }
                    refreshTicks++;
                    break;
                // Restart states rearrange in phase 0. States 3 to 8 also lay out the set piece
                // every frame once phase is past 0.
                case 1:
                case 9:
                case 101:
                case 102:
                case 103:
                    if (phase == 0) {
                        arrangeRestart();
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (phase != 0) {
                        setupSetPiece();
                        break;
                    }
                    arrangeRestart();
                    break;
                default:
                    break;
            }
        } else if (refreshOwed) {
            refreshPlayers();
            refreshOwed = false;
        }
        // The human side in open play also reselects whose targets to update and rates the pass
        // receiver.
        if (tactic == 0 && state == 0) {
            pickControlledPlayer();
            ratePassReceiver();
        }
        applyOrders();
        for (int i = 0; i < 11; i++) {
            Player2 p = players[i];
            // Players in action -1 are skipped. With nothing queued, a player updates its stance
            // and, in open play, clears its target direction. Otherwise, when canAct allows or
            // slot 0 is the -1 sentinel, the front is popped and the next action started, after
            // ending any follow (stopFollowing) when followState is 0.
            if (p.action != -1) {
                if (queueLength[i] == 0) {
                    p.resetMovement(false);
                    if (state == 0) {
                        p.setTargetDirection(-1);
                    }
                } else if (p.canAct() || actionQueue[i][0][0] == -1) {
                    popAction(i);
                    if (queueLength[i] != 0) {
                        if (p.followState == 0) {
                            players[i].stopFollowing();
                        }
                        runQueued(i);
                    }
                }
            }
        }
        gridReady = false;
    }

    /**
     * Chooses which human-side player to update targets for. With a loose ball: the own pass
     * receiver, else this side's set-piece defender, else the outfielder nearest the ball's
     * target. When defending: the outfielder nearest a point 32 units goalward of the owner, but
     * in open play only when controlledPlayer is more than half the screen width from that
     * point. Action 11 players are skipped; if nobody is closer than 334848, player 1 is used.
     */
    private void pickControlledPlayer() {
        int select = 0;
        int x = 0;
        int y = 0;
        if (Player2.ballOwner == null) {
            x = Actor.player.targetX;
            y = Actor.player.targetY;
            if (Player2.passTarget != null && Player2.passTarget.team.side == side) {
                Player2.passTarget.takeControl();
            } else if (Player2.setPieceDefenders[side] != null) {
                Player2.setPieceDefenders[side].takeControl();
            } else {
                select = 1;
            }
        } else if (attackDirection == -1) {
            // directionOffsets[2 * oppositeDir(6)] is -1 for a right-facing team and +1 otherwise,
            // so the offset always points toward this side's own goal in world x.
            x = Player2.ballOwner.posX + directionOffsets[2 * oppositeDir(6)] * 8192;
            y = Player2.ballOwner.posY;
            select = 1;
            if (state == 0) {
                select = Engine.length(Player2.controlledPlayer.posX - x, Player2.controlledPlayer.posY - y) >> 8 > Engine.screenW >> 1 ? 1 : 0;
            }
        }
        if (select != 0) {
            int best = 334848;
            int bestIdx = 1;
            for (int i = 1; i < 11; i++) {
                Player2 p = players[i];
                if (p.action != 11) {
                    int d = Engine.length(p.posX - x, p.posY - y);
                    if (best > d) {
                        best = d;
                        bestIdx = i;
                    }
                }
            }
            players[bestIdx].takeControl();
        }
    }

    /**
     * For the attacking human side, tries the possessor's aimDir (or wantedFacing when that
     * is -1) and one step either side of it for a pass via canPassTo(..., 0). The first hit
     * becomes pressTarget and its target kickAim. pressMode is only re-rated on frames divisible
     * by 15, so it can lag the receiver.
     */
    public void ratePassReceiver() {
        pressTarget = null;
        Player2 controlled = Player2.controlledPlayer;
        if (attackDirection == 1) {
            int facing = controlled.aimDir == -1 ? controlled.wantedFacing : controlled.aimDir;
            int step = -1;
            for (int i = 0; i <= 2; i++) {
                // Tries in the order facing, facing + 1, facing - 1, since step flips sign each
                // pass; the + 8 & 7 keeps the result in 0..7.
                facing = facing + i * step + 8 & 7;
                if (controlled.canPassTo(facing, 0)) {
                    pressTarget = players[Player2.passTargetIndex];
                    kickAimX = Player2.passTargetX;
                    kickAimY = Player2.passTargetY;
                    break;
                }
                step = -step;
            }
        }
        if (Engine.frameCounter % 15L == 0L && pressTarget != null) {
            if (isOffside(pressTarget)) {
                pressMode = 3;
                return;
            }
            // dir is the reverse of the ball-to-aim direction. An opponent whose own direction to
            // the ball equals it, and who is within 32 units of the aim point, stands on the pass
            // line.
            int dir = 4 + Player2.getDirection(kickAimX - Actor.player.posX, kickAimY - Actor.player.posY) & 7;
            for (int i = 0; i < 11; i++) {
                Player2 p = opponent.players[i];
                if (p.homeDir == dir && Engine.dist(p.posX - kickAimX, p.posY - kickAimY) < 8192) {
                    pressMode = 2;
                    return;
                }
            }
            // Counts as a forward pass into the opposing half when the aim is ahead of the
            // possessor in the attack direction and beyond x = 0 on the opponent's side.
            if (facingRight && Player2.controlledPlayer.posX < kickAimX && kickAimX > 0 || !facingRight && Player2.controlledPlayer.posX > kickAimX && kickAimX < 0) {
                pressMode = 1;
            } else {
                pressMode = 0;
            }
        }
    }

    /**
     * Resets all action queues
     */
    private void clearActionQueue() {
        // Only the lengths matter to tick. The loops also zero the first three fields of the first
        // three slots.
        for (int i = 0; i < 11; i++) {
            queueLength[i] = 0;
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    actionQueue[i][j][k] = 0;
                }
            }
        }
    }

    /**
     * Add an action to the queue for a player
     */
    private void queueAction(int idx, int kind, int x, int y, int z) {
        int count = queueLength[idx];
        // An empty queue first gets the -1 sentinel in slot 0, so the next tick pops it and starts
        // the new action at once, with that action landing in slot 1.
        if (count == 0) {
            actionQueue[idx][0][0] = -1;
            count = 1;
        }
        queueLength[idx] = count + 1;
        int[] slot = actionQueue[idx][count];
        slot[0] = kind;
        slot[1] = x;
        slot[2] = y;
        slot[3] = z;
    }

    /**
     * Queue an idle action for a player
     */
    private void queueIdle(int idx) {
        // Same as queueAction(idx, 6, -1, -1, -1). runQueued turns it into setTargetDirection(-1).
        int count = queueLength[idx];
        if (count == 0) {
            actionQueue[idx][0][0] = -1;
            count = 1;
        }
        queueLength[idx] = count + 1;
        int[] slot = actionQueue[idx][count];
        slot[0] = 6;
        slot[1] = -1;
        slot[2] = -1;
        slot[3] = -1;
    }

    /**
     * Pop the first action from the queue for a player
     */
    private void popAction(int idx) {
        // Shifts slots 1 to 3 down to 0 to 2. Slot 3 keeps its old contents, hidden by the reduced
        // length. tick calls this only when the length is nonzero.
        for (int i = 0; i < 3; i++) {
            System.arraycopy(actionQueue[idx][i + 1], 0, actionQueue[idx][i], 0, 4);
        }
        queueLength[idx]--;
    }

    /**
     * Clear the action queue for a player
     */
    private void clearQueue(int idx) {
        // Only the length is reset; slot contents stay until new actions overwrite them.
        queueLength[idx] = 0;
    }

    /**
     * Execute the front action in a player's queue
     */
    private void runQueued(int idx) {
        // Dispatches the front slot to Player2, with x and y as world targets and z as the code's
        // extra argument. For code 1 the keeper, outside state 9, uses plain moveTo. Others use
        // moveToCareful with the flag z != -1, forced on when difficulty is nonzero and the
        // player's action is 7, 1, or 5 with frontPass set.
        Player2 p = players[idx];
        int kind = actionQueue[idx][0][0];
        int argX = actionQueue[idx][0][1];
        int argY = actionQueue[idx][0][2];
        int argZ = actionQueue[idx][0][3];
        switch (kind) {
            case 1:
                if (idx == 0 && state != 9) {
                    p.moveTo(argX, argY);
                    break;
                }
                if (Engine.difficulty != 0 && (players[idx].action == 7 || players[idx].action == 1 || players[idx].action == 5 && frontPass)) {
                    p.moveToCareful(argX, argY, true);
                    break;
                }
                p.moveToCareful(argX, argY, argZ != -1);
                break;
            case 2:
                p.passTo(argX, argY, -1);
                break;
            case 3:
                p.longKickTo(argX, argY, 7680);
                break;
            case 4:
                p.aimShot(argZ);
                break;
            case 6:
                p.setTargetDirection(argZ);
                break;
            case 7:
                p.requestTackle();
                break;
            case 8:
                p.requestSlide();
                break;
            case 9:
                p.setAimDir(Player2.getDirection(argX - p.posX, argY - p.posY));
                break;
            case 10:
                p.setShotTarget(argX, argY);
                break;
            case 11:
                p.requestShot();
                break;
            case 12:
                p.pauseFor(argZ);
                break;
            case 100:
                p.requestDive();
                break;
            case 200:
                p.setScript(argX, argY, argZ);
                break;
            default:
                break;
        }
    }

    /**
     * Save the current ball anchor position
     */
    private static void saveAnchor() {
        // Records the owner's facing, and also its position unless the refocus came from a turn.
        // Later moves are then still measured from where the owner last relocated. Needs a ball
        // owner.
        if (!pendingFromOwner) {
            anchorX = Player2.ballOwner.posX;
            anchorY = Player2.ballOwner.posY;
        }
        anchorFacing = Player2.ballOwner.facing;
    }

    /**
     * Update the game state tracking each frame
     */
    public static void updateState() {
        // Once per frame for both teams. It tracks which side has the ball (2 when loose), sets
        // attackDirection on a possession change and during restarts, resets both lines every 16
        // frames and decides refocus. It also refreshes every player's ballDir and distToBall,
        // which tick and its helpers read.
        if (Player2.ballOwner == null) {
            ballSide = 2;
        } else {
            ballSide = Player2.ballOwner.team.side;
        }
        ownerChanged = ballSide != prevBallSide;
        prevBallSide = ballSide;
        if (ownerChanged) {
            if (ballSide == 2) {
                lastBallX = Actor.player.targetX;
                lastBallY = Actor.player.targetY;
            } else {
                teams[ballSide].attackDirection = 1;
                teams[1 - ballSide].attackDirection = -1;
                saveAnchor();
            }
        }
        // During any restart the kickoff side attacks, overriding possession.
        if (state != 0) {
            teams[kickoffSide].attackDirection = 1;
            teams[1 - kickoffSide].attackDirection = -1;
        }
        // On every 16th frame, each team's lines follow the ball's column in that team's own
        // frame.
        if ((Engine.frameCounter & 0xfL) == 0L) {
            for (int i = 0; i < 2; i++) {
                teams[i].setLineFrom(teams[i].toGrid(Actor.player.posX));
            }
        }
        refocus = false;
        pendingFromOwner = false;
        // Changes of possession, state or phase always refocus. In open play with an owner, moving
        // 96 units in x or y from the anchor refocuses; failing that, a facing change while
        // stateCode is nonzero refocuses and sets pendingFromOwner. With a loose ball, any change of
        // its target refocuses.
        if (!ownerChanged && !stateChanged) {
            if (state == 0) {
                if (Player2.ballOwner != null) {
                    int dx = Player2.ballOwner.posX - anchorX >> 8;
                    int dy = Player2.ballOwner.posY - anchorY >> 8;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    refocus = dx >= 96 || dy >= 96;
                    if (!refocus) {
                        refocus = anchorFacing != Player2.ballOwner.facing && Player2.ballOwner.stateCode != 0;
                        if (refocus) {
                            pendingFromOwner = true;
                        }
                    }
                    if (refocus) {
                        saveAnchor();
                    }
                } else if (lastBallX != Actor.player.targetX || lastBallY != Actor.player.targetY) {
                    refocus = true;
                    lastBallX = Actor.player.targetX;
                    lastBallY = Actor.player.targetY;
                }
            }
        } else {
            refocus = true;
        }
        // Fallback: after more than 30 frames without a refocus in open play, or 120 in a restart
        // past phase 0, one is forced.
        if (idleCount > (state == 0 ? 30 : 120) && (state == 0 || phase != 0)) {
            refocus = true;
        }
        if (refocus) {
            idleCount = 0;
        } else {
            idleCount++;
        }
        for (int i = 0; i < 2; i++) {
            Match team = teams[i];
            for (int j = 0; j < 11; j++) {
                Player2 p = team.players[j];
                int dx = Actor.player.posX - p.posX;
                int dy = Actor.player.posY - p.posY;
                p.homeDir = Player2.getDirection(dx, dy);
                p.distToBall = Engine.dist(dx, dy);
                p.hasPendingTurn = false;
            }
        }
    }

    /**
     * Set forward/backward line positions for the team
     */
    public void setLineFrom(int y) {
        // Interpolates each outfielder's slot column between extraC and extraB by ball column y.
        // Attacking: y is capped at frontLine and slotCol = extraC + (extraB - extraC)(y + 16) /
        // (frontLine + 16). Defending: y is floored at backLine and slotCol = extraB - (extraB -
        // extraC)(16 - y) / (16 - backLine). Example: attacking, extraC -12, extraB -4, frontLine
        // 6, ball at -5 gives -12 + 8 * 11 / 22 = -8.
        for (int i = 1; i < 11; i++) {
            Player2 p = players[i];
            if (attackDirection == 1) {
                if (y > frontLine) {
                    y = frontLine;
                }
                p.slotCol = p.extraC + (p.extraB - p.extraC) * (y - -16) / (frontLine - -16);
                p.slotRow = players[i].baseY;
            } else {
                if (y < backLine) {
                    y = backLine;
                }
                p.slotCol = p.extraB - (p.extraB - p.extraC) * (16 - y) / (16 - backLine);
                // Defending forwards keep their base row; the other defenders narrow to three
                // quarters of it.
                if (p.lineType == FORWARD) {
                    p.slotRow = p.baseY;
                } else {
                    p.slotRow = p.baseY * 3 >> 2;
                }
            }
        }
    }

    private void kickoffSetup() {
        // Sets the keeper for a restart; both keepers get order 104. The side taking the restart
        // positions its keeper with placeKeeper. The other places its keeper on its own goal line
        // at (528 - offset) units from centre, with offset 0 in state 8 and 8 otherwise.
        needsUpdate[0] = true;
        if (side == kickoffSide) {
            placeKeeper();
            players[0].orderCode = 104;
        } else {
            int startY = 0;
            int offset;
            if (state == 8) {
                offset = 0;
            } else {
                offset = 8;
            }
            int x;
            if (facingRight) {
                x = -528 + offset << 8;
            } else {
                x = 528 - offset << 8;
            }
            players[0].targetX = x;
            players[0].targetY = startY;
            players[0].orderCode = 104;
        }
    }

    private void resetKeeperOrder() {
        // Resets the keeper's order each replan. It is 102 when the keeper holds the ball,
        // dropping its queue and restarting holdTicks, and 100 otherwise with idleTicks restarted.
        // needsUpdate[0] makes applyOrders commit it.
        needsUpdate[0] = true;
        if (Player2.ballOwner == players[0]) {
            clearQueue(0);
            players[0].orderCode = 102;
            holdTicks = 0L;
        } else {
            players[0].orderCode = 100;
            idleTicks = 0L;
        }
    }

    private boolean isLastLine() {
        // True when the ball is nearer this side's own goal than every outfielder, comparing world
        // x against the most goalward outfielder.
        int x = players[1].posX;
        for (int i = 1; i < 11; i++) {
            if (facingRight ? players[i].posX < x : players[i].posX > x) {
                x = players[i].posX;
            }
        }
        return facingRight ? Actor.player.posX < x : Actor.player.posX > x;
    }

    private boolean ballNearGoal() {
        // True when the ball is more than 92160 from centre in x and within 45312 of it in y, at
        // either end.
        return Math.abs(Actor.player.posX) > 92160 && Actor.player.posY > -45312 && Actor.player.posY < 45312;
    }

    // keeper target between goal and ball
    private boolean placeKeeper() {
        // The keeper stands speed units from its goal centre toward the ball. speed rises from 32
        // to 64 as the ball's x distance grows from 64 to 768 units, or from 56 to 80 over 96 to
        // 132 units when ballNearGoal and isLastLine hold. Its x never goes behind ±133120. Example: a
        // ball 768 units straight out gives 64. Returns whether the target moved.
        Player2 p = players[0];
        int goalX = facingRight ? -134912 : 134912;
        int px = Actor.player.posX;
        int py = Actor.player.posY;
        int dx = px - goalX;
        int dy = py - 0;
        int absDx = Math.abs(dx);
        int oldX = p.targetX;
        int oldY = p.targetY;
        int dist = Engine.dist(dx, dy);
        int speed;
        if (ballNearGoal() && isLastLine()) {
            speed = 56 + (Engine.clamp(absDx, 24576, 33792) - 24576) * 24 / 9216;
        } else {
            speed = 32 + (Engine.clamp(absDx, 16384, 196608) - 16384) * 32 / 180224;
        }
        int stepX = speed * dx / dist;
        int stepY = speed * dy / dist;
        p.targetX = goalX + (stepX << 8);
        p.targetY = 0 + (stepY << 8);
        if (facingRight) {
            if (p.targetX < -133120) {
                p.targetX = -133120;
            }
        } else if (p.targetX > 133120) {
            p.targetX = 133120;
        }
        return p.targetX != oldX || p.targetY != oldY;
    }

    // goalkeeper behaviour
    private void updateKeeper(Player2 p, int reach) {
        // State machine on the keeper's action. 100 positions between goal and ball, 101 goes for
        // the ball, 102 holds and distributes it, 103 reacts to a shot and may dive, and 104 walks
        // to its restart spot. Before the switch, a loose ball heading for this goal line can
        // force 103.
        int inGoal = 0;
        int lineX = 0;
        int lineY = 0;
        // behind is 1 when the ball is between the keeper and its own goal in x.
        int behind = this.facingRight ? (Actor.player.posX < p.posX ? 1 : 0) : (Actor.player.posX > p.posX ? 1 : 0);
        // For a loose ball with a deep target (|x| >= 76800) and fwd 0, lineY is where the line
        // through the ball and its target meets x = ±527 units, found by linear interpolation.
        // inGoal is set when that point is within 9984 of centre.
        if (Player2.ballOwner == null && Player2.passTarget == null) {
            lineX = (this.facingRight ? -527 : 527) << 8;
            if (Actor.player.posX == Actor.player.targetX) {
                lineY = Actor.player.targetY;
                inGoal = 0;
            } else {
                int fwd = this.facingRight ? (Actor.player.velX >= 1024 ? 1 : 0) : (Actor.player.velX <= -1024 ? 1 : 0);
                if (Math.abs(Actor.player.targetX) >= 76800 && fwd == 0) {
                    lineY = (Actor.player.posY * (lineX - Actor.player.targetX) + Actor.player.targetY * (Actor.player.posX - lineX)) / (Actor.player.posX - Actor.player.targetX);
                    inGoal = lineY <= 9984 && lineY >= -9984 ? 1 : 0;
                } else {
                    lineY = Actor.player.targetY;
                    inGoal = 0;
                }
            }
        }
        // The save reaction (103) starts only once, and only when the other side touched the ball
        // last and its target is more than 92160 from centre in x.
        if (inGoal != 0 && p.action != 103 && Player2.lastOwner.team.side != side && Math.abs(Actor.player.targetX) > 92160) {
            p.action = 103;
            p.targetX = lineX;
            p.targetY = lineY;
            clearQueue(0);
        }
        switch (p.action) {
            // Action 100. With a loose ball, the keeper comes out (101) when the ball is behind
            // it, or when ballNearGoal and isLastLine hold with reach below 80. If the keeper owns the
            // ball, it switches to 102. Defending, it comes out when ballNearGoal and the ball is
            // within 40 units, behind it, or both closer than 16 run steps and beyond all
            // outfielders. Otherwise it repositions after more than 4 idle frames.
            case 100:
                if (Player2.ballOwner == null && Player2.passTarget == null) {
                    if (ballNearGoal() && reach < 80 && isLastLine() || behind != 0) {
                        clearQueue(0);
                        p.action = 101;
                        break;
                    }
                } else {
                    if (Player2.ballOwner != null && Player2.ballOwner.equals(p)) {
                        clearQueue(0);
                        Player2.ballOwner.action = 102;
                        holdTicks = 0L;
                        break;
                    }
                    if (attackDirection == -1) {
                        int dist = this.facingRight ? Engine.dist(Actor.player.posX + 135168, Actor.player.posY) : Engine.dist(Actor.player.posX - 135168, Actor.player.posY);
                        if (ballNearGoal() && (reach < 10240 || behind != 0 || dist < 16 * p.runSpeed && isLastLine())) {
                            clearQueue(0);
                            p.action = 101;
                            break;
                        }
                    }
                }
                if (idleTicks++ > 4L && placeKeeper()) {
                    clearQueue(0);
                    queueAction(0, 1, p.targetX, p.targetY, -1);
                    queueIdle(0);
                    idleTicks = 0L;
                }
                break;
            // Action 101. Against an opposing owner, the keeper falls back to 100 when the owner
            // faces straight away from this goal. It tackles (7) within 8 units, runs to a point
            // 20 units goalward of the ball when 40 or more units away and not behind, and
            // otherwise runs at the ball. A teammate owner sends it back to 100.
            case 101: {
                if (Player2.ballOwner != null) {
                    if (Player2.ballOwner.equals(p)) {
                        clearQueue(0);
                        Player2.ballOwner.action = 102;
                        holdTicks = 0L;
                        break;
                    }
                    if (attackDirection == -1) {
                        clearQueue(0);
                        int goalX = this.facingRight ? -135168 : 135168;
                        int facing = Player2.getDirection(Player2.ballOwner.posX - goalX, Player2.ballOwner.posY - 0);
                        if (Player2.ballOwner.facing == facing) {
                            p.action = 100;
                            idleTicks = 0L;
                            break;
                        }
                        if (reach < 2048) {
                            queueAction(0, 7, -1, -1, -1);
                            break;
                        }
                        if (reach >= 10240 && behind == 0) {
                            Player2.dirVector(5120, facing + 4 & 7);
                            queueAction(0, 1, Actor.player.posX + Player2.velocityX, Actor.player.posY + Player2.velocityY, -1);
                            break;
                        }
                        queueAction(0, 1, Actor.player.posX, Actor.player.posY, -1);
                        break;
                    }
                    p.action = 100;
                    idleTicks = 0L;
                    break;
                }
                // close is 1 when the ball is within 8 units of the keeper or its speed is below
                // 2048.
                int close = Engine.dist(Actor.player.posX - p.posX, Actor.player.posY - p.posY) >= 2048 && Engine.dist(Actor.player.velX, Actor.player.velY) >= 2048 ? 0 : 1;
                // During a set piece, a loose ball is met at its target unless that target lies
                // behind this goal line, in which case the keeper uses the lineX and lineY
                // crossing point.
                if (p.inSetPiece) {
                    if (queueLength[0] != 0 && !Actor.ready) {
                        if (Actor.mode != 6) {
                            if (close != 0) {
                                clearQueue(0);
                                queueAction(0, 1, Actor.player.posX, Actor.player.posY, -1);
                            }
                            break;
                        }
                    }
                    int aimX = Actor.player.targetX;
                    int aimY = Actor.player.targetY;
                    if (this.facingRight) {
                        if (aimX < -135168) {
                            aimX = lineX;
                            aimY = lineY;
                        }
                    } else if (aimX > 135168) {
                        aimX = lineX;
                        aimY = lineY;
                    }
                    clearQueue(0);
                    queueAction(0, 1, aimX, aimY, -1);
                    break;
                }
                if (close != 0) {
                    clearQueue(0);
                    queueAction(0, 1, Actor.player.posX, Actor.player.posY, -1);
                    break;
                }
                if (queueLength[0] != 0 && !Actor.ready) {
                    if (Actor.mode != 6) {
                        break;
                    }
                }
                clearQueue(0);
                queueAction(0, 1, Actor.player.targetX, Actor.player.targetY, -1);
                break;
            }
            // Action 102. A human keeper waits for input, and while paused the keeper waits a
            // random 24 to 32 frames. It then faces the attack direction (2 or 6), takes a target
            // from canPassTo(face, 3), turns if more than one step off, and queues action 3 at
            // that target.
            case 102: {
                holdTicks += 1L;
                if (tactic == 0 && p.humanControlled || Actor.paused && holdTicks < Engine.randomInRange(24, 32)) {
                    break;
                }
                clearQueue(0);
                int face = this.facingRight ? 2 : 6;
                p.canPassTo(face, 3);
                if (Math.abs(Player2.angleDiff(face, p.facing)) > 1) {
                    queueAction(0, 6, -1, -1, face);
                }
                queueAction(0, 3, Player2.passTargetX, Player2.passTargetY, 8192);
                holdTicks = 0L;
                break;
            }
            // Action 103, unless motionState is 7. After a state-8 kick the keeper dives to its
            // goal line at row -10239, 0 (with height 10240) or 10239, per cornerSide. Otherwise,
            // with the ball in front of it and moving toward goal, it dives to the first of five
            // trail points at or behind it or the goal line, sometimes one point earlier. With no
            // dive: take the ball (102), go back to 100 if someone else has it, or keep moving
            // while inGoal holds.
            case 103:
                if (p.stateCode != 7) {
                    int dive = 0;
                    if (cornerKick) {
                        cornerKick = false;
                        dive = 1;
                        Player2.passAimX = this.facingRight ? -135168 : 135168;
                        if (tactic == 1) {
                            cornerSide = Engine.randomInRange(-1, 1);
                        }
                        switch (cornerSide) {
                            case -1:
                                Player2.passAimY = -10239;
                                Player2.passAimZ = 0;
                                break;
                            case 0:
                                if (Engine.frameCounter % 2L == 0L) {
                                    Player2.passAimY = 0;
                                    Player2.passAimZ = 10240;
                                    break;
                                }
                                Player2.passAimY = 0;
                                Player2.passAimZ = 10240;
                                break;
                            case 1:
                                Player2.passAimY = 10239;
                                Player2.passAimZ = 0;
                                break;
                            default:
                                break;
                        }
                    } else {
                        int pickIdx = -1;
                        if (this.facingRight && Actor.player.velX < 0 && Actor.player.posX > p.posX
                                || !this.facingRight && Actor.player.velX > 0 && Actor.player.posX < p.posX) {
                            for (int i = 0; i < 5; i++) {
                                if (this.facingRight && (Actor.trailX[i] <= -135168 || Actor.trailX[i] <= p.posX)
                                        || !this.facingRight && (Actor.trailX[i] >= 135168 || Actor.trailX[i] >= p.posX)) {
                                    pickIdx = i;
                                    break;
                                }
                            }
                        }
                        if (pickIdx >= 0) {
                            if (pickIdx > 0) {
                                pickIdx -= Engine.randomInRange(0, 1);
                            }
                            Player2.passAimX = Actor.trailX[pickIdx];
                            Player2.passAimY = Actor.trailY[pickIdx];
                            Player2.passAimZ = Actor.trailZ[pickIdx];
                            dive = 1;
                        }
                    }
                    if (dive != 0) {
                        clearQueue(0);
                        queueAction(0, 100, -1, -1, -1);
                        break;
                    }
                    if (Player2.ballOwner != null) {
                        if (p.equals(Player2.ballOwner)) {
                            clearQueue(0);
                            p.action = 102;
                            holdTicks = 0L;
                            break;
                        }
                        p.action = 100;
                        idleTicks = 0L;
                        break;
                    }
                    if (queueLength[0] == 0) {
                        if (inGoal != 0) {
                            queueAction(0, 1, p.targetX, p.targetY, -1);
                            queueIdle(0);
                            break;
                        }
                        p.action = 100;
                        idleTicks = 0L;
                    }
                }
                break;
            case 104:
                // Action 104 walks to the restart spot set by kickoffSetup and idles there.
                if (queueLength[0] == 0) {
                    queueAction(0, 1, p.targetX, p.targetY, -1);
                    queueIdle(0);
                }
                break;
            default:
                break;
        }
    }

    public static void setStepMode(int mode) {
        stepMode = mode;
    }

    /**
     * Enters a restart or sequence state for side newSide with ball spot (ballX, ballY). It
     * remaps sides when Engine.matchMode is 1 or 2, may pick a passReceiver, sets camera and
     * marker sprites, stores the state, clamps the spot, resets phase and key permissions,
     * releases the ball and makes both teams replan.
     */
    public static void setState(int newState, int newSide, int ballX, int ballY) {
        Engine.lastPlayer = Engine.randomInRange(0, 3);
        // With Engine.matchMode 1 or 2, restarts given to side 1 (except state 4) go to side 0.
        // States 5 and 8 then mirror x, and state 1 becomes 2.
        if ((Engine.matchMode == 2 || Engine.matchMode == 1) && newSide == 1 && newState != 4) {
            newSide = 0;
            if (newState == 5 || newState == 8) {
                ballX = -ballX;
            }
            if (newState == 1) {
                newState = 2;
            }
        }
        passToCandidate = false;
        // State 1 picks the last owner as receiver on a 0..7 roll of at most 1, if it was on the
        // other side. State 9 at round end picks one when the human side leads: in gameMode 99 the
        // keeper on odd counts, else player (10 - possessionCount / 2 % 11 + 11) % 11; outside
        // gameMode 99, the player in possession. Example: count 4 gives player 8.
        if (newState == 1 && Engine.randomInRange(0, 7) <= 1) {
            if (Player2.lastOwner != null && Player2.lastOwner.team.side == 1 - newSide) {
                passReceiver = Player2.lastOwner;
                passToCandidate = true;
            }
        } else if (newState == 9 && Engine.isMatchOver()) {
            int humanSide = homeTeam.tactic == 0 ? 0 : 1;
            if (Engine.goalCounts[humanSide][Engine.rankIndex] > Engine.goalCounts[1 - humanSide][Engine.rankIndex]) {
                if (Engine.halfStage == 99) {
                    if (possessionCount % 2 == 0) {
                        passReceiver = homeTeam.players[selectedIndex = (10 - (possessionCount >> 1) % 11 + 11) % 11];
                    } else {
                        passReceiver = homeTeam.players[0];
                    }
                } else {
                    passReceiver = Player2.controlledPlayer;
                }
                passToCandidate = true;
            }
        }
        if (newState == 5) {
            Engine.setCameraTarget(newSide, Engine.kickSetting);
        } else if (newState == 3) {
            Engine.setCameraTarget(newSide, Engine.headerSetting);
        } else if (newState == 7 || newState == 6) {
            Engine.setCameraTarget(newSide, Engine.trailSetting);
        }
        if (Engine.matchMode == 0 && skipRequested && (newState == 5 || newState == 7 || newState == 6 || newState == 3) && Engine.randomInRange(0, 2) == 0) {
            cutscenePending = false;
        }
        // Marker sprites go to fixed screen spots chosen by the receiver's quarter of the pitch,
        // or by state, each with random offsets and a random animation.
        if (newState == 4 || newState == 101 || passToCandidate) {
            if (passToCandidate) {
                if (passReceiver.posY <= 0) {
                    if (passReceiver.posX < 0) {
                        Actor.sideX.screenX = 406;
                        Actor.sideX.screenY = 165;
                    } else {
                        Actor.sideX.screenX = 870;
                        Actor.sideX.screenY = 39;
                    }
                    Actor.ballMark.screenX = Actor.sideX.screenX - Engine.randomInRange(30, 70);
                    Actor.ballMark.screenY = Actor.sideX.screenY + Engine.randomInRange(30, 50);
                    Actor.extraMark.screenX = Actor.sideX.screenX + Engine.randomInRange(50, 100);
                    Actor.extraMark.screenY = Actor.sideX.screenY + Engine.randomInRange(50, 70);
                } else {
                    if (passReceiver.posX < 0) {
                        Actor.sideX.screenX = 1448;
                        Actor.sideX.screenY = 767;
                    } else {
                        Actor.sideX.screenX = 1933;
                        Actor.sideX.screenY = 637;
                    }
                    Actor.ballMark.screenX = Actor.sideX.screenX - Engine.randomInRange(30, 70);
                    Actor.ballMark.screenY = Actor.sideX.screenY - Engine.randomInRange(30, 50);
                    Actor.extraMark.screenX = Actor.sideX.screenX + Engine.randomInRange(50, 100);
                    Actor.extraMark.screenY = Actor.sideX.screenY - Engine.randomInRange(50, 70);
                }
            } else if (newState == 101) {
                Actor.sideX.screenX = 476;
                Actor.sideX.screenY = 160;
                Actor.ballMark.screenX = Actor.sideX.screenX - Engine.randomInRange(30, 70);
                Actor.ballMark.screenY = Actor.sideX.screenY + Engine.randomInRange(30, 70);
                Actor.extraMark.screenX = Actor.sideX.screenX + Engine.randomInRange(50, 100);
                Actor.extraMark.screenY = Actor.sideX.screenY + Engine.randomInRange(50, 100);
            } else if (newState == 1) {
                Actor.sideX.screenX = 98;
                Actor.sideX.screenY = 401;
                Actor.ballMark.screenX = Actor.sideX.screenX - Engine.randomInRange(50, 100);
                Actor.ballMark.screenY = Actor.sideX.screenY - Engine.randomInRange(10, 50);
                Actor.extraMark.screenX = 1024;
                Actor.extraMark.screenY = 863;
            }
            Actor.sideX.animate();
            Actor.sideX.setAnimation(Engine.randomInRange(0, 2), true);
            Actor.ballMark.animate();
            Actor.ballMark.setAnimation(Engine.randomInRange(0, 2), true);
            Actor.extraMark.animate();
            Actor.extraMark.setAnimation(Engine.randomInRange(0, 2), true);
        }
        state = newState;
        kickoffSide = newSide;
        activeTeam = teams[newSide];
        // For states 6 and 7 the spot's x is clamped to ±114176 on the active team's own end: a
        // right-facing team's spot is never below -114176, and a left-facing team's never above
        // 114176.
        if (newState != 7 && newState != 6 || (!activeTeam.facingRight || ballX >= -114176) && (activeTeam.facingRight || ballX <= 114176)) {
            ballTargetX = ballX;
        } else {
            ballTargetX = activeTeam.facingRight ? -114176 : 114176;
        }
        ballTargetY = ballY;
        // State 2 skips the waiting phases and starts at phase 2; every other state starts at
        // phase 0.
        if (newState == 2) {
            phase = 2;
        } else {
            phase = 0;
        }
        phaseTicks = 0;
        allowAim = true;
        allowPass = newState != 1 && newState != 2 && newState != 3;
        allowShot = (newState == 8 || newState == 7 || newState == 6) && Player2.ballOwner != null && Player2.ballOwner.computeSideBounds();
        // The owner keeps possession only for states 6 to 8. In every case the ball is placed
        // where it lies and then released.
        if (Player2.ballOwner != null) {
            if (newState != 7 && newState != 6 && newState != 8) {
                Player2.ballOwner.loseBall();
            }
            Actor.placeBall(Actor.player.posX, Actor.player.posY);
        }
        Player2.releaseControl();
        homeTeam.refreshed = false;
        awayTeam.refreshed = false;
        focusX = 0;
        focusY = 0;
        // cornerKick arms the keeper's dive choice for state 8, and inFlight marks an automatic
        // state 3 to 7 restart.
        inFlight = activeTeam.tactic == 1 && (state == 5 || state == 3 || state == 6 || state == 7 || state == 4);
        cornerKick = state == 8;
        cornerSide = 0;
        if (newState == 9) {
            if (Engine.halfStage == 1 || Engine.halfStage == 3) {
                Engine.playSound(12);
            }
            if (Engine.halfStage == 2 || Engine.halfStage == 4) {
                Engine.playSound(11);
            }
        }
    }

    /**
     * Refreshes stance and stops all 22 players.
     */
    private static void stopAllPlayers() {
        for (int i = 0; i < 11; i++) {
            homeTeam.players[i].resetMovement(true);
            awayTeam.players[i].resetMovement(true);
            homeTeam.players[i].velX = 0;
            homeTeam.players[i].velY = 0;
            homeTeam.players[i].velZ = 0;
            awayTeam.players[i].velX = 0;
            awayTeam.players[i].velY = 0;
            awayTeam.players[i].velZ = 0;
        }
    }

    /**
     * Puts both teams back in their own halves. Each base column is compressed toward column -16,
     * to 4/5 for the kickoff side and 2/3 for the other. Players near the centre row (|baseY| < 3)
     * are then kept at column -3 or further back, others at -1. Example: a central forward at base
     * 12 on the kickoff side gives 28 * 4 / 5 - 16 = 6, pushed back to -3.
     */
    public static void resetKickoff() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Player2 p = teams[i].players[j];
                teams[i].needsUpdate[j] = false;
                p.orderCode = -1;
                p.action = -1;
                int x;
                if (kickoffSide == i) {
                    x = (p.baseX + 16) * 4 / 5 - 16;
                } else {
                    x = (p.baseX + 16) * 2 / 3 - 16;
                }
                if (x > -3 && p.baseY > -3 && p.baseY < 3) {
                    x = -3;
                } else if (x > -1) {
                    x = -1;
                }
                // Facing is fixed per team index (2 for team 0, 6 for team 1). Queues are cleared,
                // the ball is freed and set-piece defenders are dropped afterwards.
                p.posX = teams[i].toWorld(x);
                p.posY = teams[i].toWorld(p.baseY);
                p.posZ = 0;
                if (i == 0) {
                    p.facing = 2;
                } else {
                    p.facing = 6;
                }
            }
        }
        stopAllPlayers();
        homeTeam.clearActionQueue();
        awayTeam.clearActionQueue();
        if (Player2.ballOwner != null) {
            Player2.ballOwner.loseBall();
        }
        Player2.passTarget = null;
        Player2.clearSetPieceDefenders();
        pressTarget = null;
        Actor.suspended = false;
    }

    // advances the restart / set-piece sequence; returns true while input is consumed
    public static boolean updateSetPiece() {
        // stateChanged flags any change of state or phase since the last call, which updateState
        // turns into a refocus.
        stateChanged = prevState != state || prevPhase != phase;
        prevState = state;
        prevPhase = phase;
        phaseTicks++;
        switch (state) {
            case 0:
                // In gameMode 99, once frameCounter passes roundStartTick, this round's result is
                // recorded. In the first ten rounds, the rest are padded with alternating results
                // starting from this one, and wins are tallied by index parity against
                // kickoffSide. A success with the kicking side ahead, or a failure with it behind,
                // ends the sequence early. After ten, an odd round whose result differs from the
                // previous one decides it and adds the deciding goal to its side's tally. An early
                // winner's tallies drop the padded goals.
                if (Engine.halfStage == 99 && Engine.frameCounter > roundStartTick) {
                    roundResults[possessionCount % 10] = roundWon;
                    int winner = 2;
                    if (possessionCount < 10) {
                        boolean result = roundWon;
                        for (int i = possessionCount + 1; i < 10; i++) {
                            roundResults[i] = result;
                            result = !result;
                        }
                        ownCount = 0;
                        otherCount = 0;
                        for (int i = 0; i < 10; i++) {
                            if (roundResults[i]) {
                                if (i % 2 == kickoffSide) {
                                    ownCount++;
                                } else {
                                    otherCount++;
                                }
                            }
                        }
                        if (roundWon) {
                            if (ownCount > otherCount) {
                                winner = kickoffSide;
                                otherCount -= (10 - possessionCount) / 2;
                            }
                        } else if (ownCount < otherCount) {
                            winner = 1 - kickoffSide;
                            ownCount -= (9 - possessionCount) / 2;
                        }
                    } else if (possessionCount % 2 == 1 && roundResults[possessionCount % 10] != roundResults[possessionCount % 10 - 1]) {
                        if (roundWon) {
                            winner = kickoffSide;
                            ownCount++;
                        } else {
                            winner = 1 - kickoffSide;
                            otherCount++;
                        }
                    }
                    // With no winner, ends are swapped and the next state-8 round starts from x
                    // 114176. A winner adds the tallies to goalCounts and moves to state 9 with
                    // next screen 106.
                    if (winner == 2) {
                        leftTeam = 1 - leftTeam;
                        homeTeam.facingRight = !homeTeam.facingRight;
                        awayTeam.facingRight = !awayTeam.facingRight;
                        setState(8, leftTeam, 114176, 0);
                        possessionCount++;
                    } else {
                        Engine.goalCounts[kickoffSide][Engine.rankIndex] += ownCount;
                        Engine.goalCounts[1 - kickoffSide][Engine.rankIndex] += otherCount;
                        setState(9, leftTeam, Actor.player.posX, Actor.player.posY);
                        Engine.nextScreen = 106;
                    }
                }
                return false;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // States 1 to 8 share these phases. Cells are refreshed first, because
                // nearestPlayer is used below.
                activeTeam.updateGridPos();
                switch (phase) {
                    case 0:
                        // Phase 0 lasts 50 frames for state 6 and for repeated gameMode 99 state-8
                        // rounds, 100 frames for state 1 without a receiver and 200 with one, and
                        // ends at once for the rest. States 1 and 2 then skip phase 1.
                        if (state == 6) {
                            if (phaseTicks >= 50) {
                                phaseTicks = 200;
                            }
                        } else if (state == 8 && Engine.halfStage == 99 && possessionCount != 0) {
                            if (phaseTicks >= 50) {
                                phaseTicks = 200;
                            }
                        } else if (state == 1 && !passToCandidate) {
                            if (phaseTicks >= 100) {
                                phaseTicks = 200;
                            }
                        } else if (state != 1) {
                            phaseTicks = 200;
                        }
                        if (state == 1 && phaseTicks == 5) {
                            Engine.playSound(6);
                        }
                        if (phaseTicks >= 200) {
                            phase = state != 2 && state != 1 ? 1 : 2;
                        }
                        return false;
                    case 1:
                        // Phase 1 plays a sound at frame 205 for states 3 to 8 and ends at frame
                        // 250.
                        if (state >= 3 && state <= 8 && phaseTicks == 205) {
                            Engine.playSound(4);
                        }
                        if (phaseTicks >= 250) {
                            phase = 2;
                        }
                        return false;
                    case 2:
                        if (state == 1 && !handledKick) {
                            Engine.changeState(2);
                            Engine.showDialog(51);
                            return true;
                        }
                        handledKick = false;
                        if (Engine.refreshSprites) {
                            for (int i = 0; i < 11; i++) {
                                homeTeam.players[i].applyTuning();
                            }
                        }
                        // States 3 to 5 move outfielders to 40 units short of their targets, and
                        // states 6 to 8 move them all the way. Keepers are placed exactly on their
                        // targets.
                        if (state != 3 && state != 4 && state != 5) {
                            if (state == 6 || state == 7 || state == 8) {
                                advancePlayers(0);
                            }
                        } else {
                            advancePlayers(40);
                        }
                        Actor.placeBall(ballTargetX, ballTargetY);
                        if (state != 1 && state != 2) {
                            // State 3: the nearest outfielder stands 4 units beyond the ball
                            // toward its touchline, facing the pitch. The ball is held at height
                            // 7680 with no velocity.
                            if (state == 3) {
                                int col = activeTeam.toGrid(ballTargetX);
                                int row = activeTeam.toGrid(ballTargetY);
                                selectedIndex = activeTeam.nearestPlayer(col, row, true);
                                selectedPlayer = activeTeam.players[selectedIndex];
                                selectedPlayer.posX = ballTargetX;
                                selectedPlayer.posY = ballTargetY + (ballTargetY < 0 ? -1024 : 1024);
                                selectedPlayer.facing = ballTargetY < 0 ? 4 : 0;
                                Actor.player.posZ = 7680;
                                Actor.player.velX = 0;
                                Actor.player.velY = 0;
                                Actor.player.velZ = 0;
                                Actor.suspended = true;
                            } else if (state == 4) {
                                selectedIndex = 0;
                                selectedPlayer = activeTeam.players[selectedIndex];
                                selectedPlayer.posX = ballTargetX + (kickoffSide == leftTeam ? -5120 : 5120);
                                selectedPlayer.posY = ballTargetY;
                                selectedPlayer.facing = kickoffSide == leftTeam ? 2 : 6;
                            } else if (state == 5) {
                                selectedIndex = Engine.randomInRange(0, 1) == 0 ? 5 : 8;
                                selectedPlayer = activeTeam.players[selectedIndex];
                                selectedPlayer.posX = ballTargetX;
                                selectedPlayer.posY = ballTargetY + (ballTargetY < 0 ? -5120 : 5120);
                                selectedPlayer.facing = ballTargetY < 0 ? 4 : 0;
                            } else if (state != 6 && state != 7) {
                                // State 8: the taker stands 20 units behind the ball. In gameMode
                                // 99 both teams first line up 10 units either side of centre,
                                // keepers only for the active team, and the taker is chosen by
                                // possessionCount; otherwise it is player 10.
                                if (state == 8) {
                                    if (Engine.halfStage == 99) {
                                        for (int i = 0; i < 11; i++) {
                                            if (i != 0 || homeTeam == activeTeam) {
                                                homeTeam.players[i].posX = -2560;
                                                homeTeam.players[i].posY = -50 + i * 10 << 8;
                                                homeTeam.players[i].facing = 2;
                                                homeTeam.players[i].resetMovement(true);
                                            }
                                            if (i != 0 || awayTeam == activeTeam) {
                                                awayTeam.players[i].posX = 2560;
                                                awayTeam.players[i].posY = -50 + i * 10 << 8;
                                                awayTeam.players[i].facing = 6;
                                                awayTeam.players[i].resetMovement(true);
                                            }
                                        }
                                        selectedIndex = (10 - (possessionCount >> 1) % 11 + 11) % 11;
                                    } else {
                                        selectedIndex = 10;
                                    }
                                    selectedPlayer = activeTeam.players[selectedIndex];
                                    selectedPlayer.posX = ballTargetX + (kickoffSide == leftTeam ? -5120 : 5120);
                                    selectedPlayer.posY = ballTargetY;
                                    selectedPlayer.facing = kickoffSide == leftTeam ? 2 : 6;
                                }
                            } else {
                                // States 6 and 7: player 5 or 8 stands 20 units behind the ball,
                                // facing the defending goal at ±520 units.
                                int goalX = 1 - kickoffSide == leftTeam ? -520 : 520;
                                int toGoal = Player2.getDirection((goalX << 8) - ballTargetX, 0 - ballTargetY);
                                int back = toGoal + 4 & 7;
                                selectedIndex = Engine.randomInRange(0, 1) == 0 ? 5 : 8;
                                selectedPlayer = activeTeam.players[selectedIndex];
                                Player2.dirVector(5120, back);
                                selectedPlayer.posX = ballTargetX + Player2.velocityX;
                                selectedPlayer.posY = ballTargetY + Player2.velocityY;
                                selectedPlayer.facing = toGoal;
                                // A wall is built only when the ball lies in the half of the goal
                                // being attacked; otherwise setPieceCount is 0.
                                if (kickoffSide == leftTeam && ballTargetX > 0 || kickoffSide != leftTeam && ballTargetX < 0) {
                                    // build the defensive wall
                                    int defending = 1 - kickoffSide;
                                    computeAim(92, goalX << 8, 0, ballTargetX, ballTargetY);
                                    teams[defending].players[10].posX = aimTmpX;
                                    teams[defending].players[10].posY = aimTmpY;
                                    // The first wall member, player 10, stands 92 units from the
                                    // ball toward goal. The wall has 2 players beyond 468 units, 3
                                    // beyond 318, and otherwise 5, minus 1 for a diagonal line to
                                    // goal or 2 for a vertical one.
                                    int dist = Engine.dist((goalX << 8) - ballTargetX, 0 - ballTargetY);
                                    if (dist >> 8 > 468) {
                                        setPieceCount = 2;
                                    } else if (dist >> 8 > 318) {
                                        setPieceCount = 3;
                                    } else {
                                        setPieceCount = 5;
                                        if (toGoal != 2 && toGoal != 6) {
                                            if (toGoal != 0 && toGoal != 4) {
                                                setPieceCount--;
                                            } else {
                                                setPieceCount -= 2;
                                            }
                                        }
                                    }
                                    // The other members alternate sides at right angles to the
                                    // ball line, two per 6-unit step. Players 9, 8, 7 and 6 get
                                    // offsets -6, +6, -12 and +12 units from player 10.
                                    int sideStep = 2;
                                    for (int i = 0; i < setPieceCount - 1; i++) {
                                        sideStep = -sideStep;
                                        Player2.dirVector(1536 * ((i >> 1) + 1), back + sideStep + 8 & 7);
                                        teams[defending].players[10 - (i + 1)].posX = teams[defending].players[10].posX + Player2.velocityX;
                                        teams[defending].players[10 - (i + 1)].posY = teams[defending].players[10].posY + Player2.velocityY;
                                    }
                                } else {
                                    setPieceCount = 0;
                                }
                            }
                        } else {
                            // States 1 and 2 do a full kickoff reset. Player 10 stands 4 units
                            // beside the ball, and player 9 on x = 0, 27 units to the side.
                            resetKickoff();
                            selectedIndex = 10;
                            selectedPlayer = activeTeam.players[selectedIndex];
                            selectedPlayer.posX = ballTargetX;
                            selectedPlayer.posY = ballTargetY + (kickoffSide == leftTeam ? 1024 : -1024);
                            selectedPlayer.facing = kickoffSide == leftTeam ? 0 : 4;
                            activeTeam.players[9].posX = 0;
                            activeTeam.players[9].posY = kickoffSide == leftTeam ? -6912 : 6912;
                            activeTeam.players[9].facing = kickoffSide == leftTeam ? 4 : 0;
                        }
                        selectedPlayer.gainBall();
                        updateState();
                        // States 1 and 2 turn everyone toward the ball, using the ballDir values
                        // updateState just refreshed.
                        if (state == 1 || state == 2) {
                            for (int i = 0; i < 11; i++) {
                                homeTeam.players[i].facing = homeTeam.players[i].homeDir;
                                awayTeam.players[i].facing = awayTeam.players[i].homeDir;
                            }
                        }
                        stopAllPlayers();
                        // Unless Engine.matchMode is 3, the human side's targets are reset: the
                        // taker's if the taker's side is human, otherwise through the opponent's
                        // pickControlledPlayer.
                        if (Engine.matchMode != 3) {
                            if (activeTeam.tactic == 0) {
                                selectedPlayer.takeControl();
                            } else {
                                activeTeam.opponent.pickControlledPlayer();
                            }
                        }
                        // A pending cutscene parks the restart in savedState and switches to state
                        // 14. Otherwise the HUD returns and phase 3 starts with phaseTicks at
                        // 10000; an automatic state-8 taker also pans the camera to the goal it
                        // faces.
                        if (cutscenePending) {
                            savedState = state;
                            state = 14;
                            skipRequested = false;
                            Player2.spawnBall();
                            cutscenePending = false;
                            phaseTicks = 0;
                            selectedPlayer.loseBall();
                            Player2.ball.updateScreen(Engine.celebrationX, Engine.celebrationY);
                            Engine.moveCamera(true, Player2.ball.screenX, Player2.ball.screenY, 10, -1);
                            setStepMode(1);
                        } else {
                            Engine.setHudVisible(true);
                            Engine.setScoreVisible(true);
                            phaseTicks = 10000;
                            phase = 3;
                            if (state == 8 && activeTeam.tactic == 1) {
                                if (activeTeam.facingRight) {
                                    Engine.moveCamera(false, 1098, 116, transitionSpeed, -1);
                                } else {
                                    Engine.moveCamera(false, 309, 391, transitionSpeed, -1);
                                }
                            }
                        }
                        return false;
                    case 3:
                        // Phase 3 with a human taker. State 8 goes straight to phase 6. Other
                        // states, after 30 frames or any key, pick a receiver (canPassTo with mode
                        // 6 for state 5, then mode 4, else a nearest player), pan to it and enter
                        // phase 4. States 1 and 2 wait for key 256 to play the ball to player 9.
                        if (activeTeam.tactic == 0) {
                            if (state != 1 && state != 2) {
                                if (state == 8) {
                                    setPhase(6);
                                } else if (phaseTicks > 10030 || Engine.anyKeyPressed()) {
                                    if (state == 5 && selectedPlayer.canPassTo(selectedPlayer.facing, 6)) {
                                        pressTarget = activeTeam.players[Player2.passTargetIndex];
                                    } else if (selectedPlayer.canPassTo(selectedPlayer.facing, 4)) {
                                        pressTarget = activeTeam.players[Player2.passTargetIndex];
                                    } else {
                                        int near = activeTeam.nearestPlayer(activeTeam.toGrid(ballTargetX), activeTeam.toGrid(ballTargetY), true);
                                        pressTarget = activeTeam.players[near];
                                    }
                                    pressMode = 0;
                                    focusX = pressTarget.posX;
                                    focusY = pressTarget.posY;
                                    Engine.worldToScreen(focusX, focusY, 0);
                                    focusX = Engine.isoX;
                                    focusY = Engine.isoY;
                                    replayReady = false;
                                    phase = 4;
                                    Engine.moveCamera(false, focusX, focusY, transitionSpeed, -1);
                                }
                            } else if (Engine.isKeyPressed(256)) {
                                selectedPlayer.passTo(selectedPlayer.team.players[9].posX, selectedPlayer.team.players[9].posY, -1);
                            }
                        } else if (phaseTicks > 10050) {
                            if (state != 1 && state != 2) {
                                if (state == 8) {
                                    activeTeam.queueAction(selectedPlayer.role, 4, -1, -1, Engine.randomInRange(0, 11776));
                                } else if (state == 5 && Engine.randomInRange(0, 10) != 0) {
                                    selectedPlayer.canPassTo(selectedPlayer.facing, 1);
                                    activeTeam.queueAction(selectedPlayer.role, 3, Player2.passTargetX, Player2.passTargetY, 7680);
                                } else if (state == 4) {
                                    selectedPlayer.canPassTo(selectedPlayer.facing, 3);
                                    activeTeam.queueAction(selectedPlayer.role, 3, Player2.passTargetX, Player2.passTargetY, 7680);
                                } else if (state == 3) {
                                    selectedPlayer.canPassTo(selectedPlayer.facing, 0);
                                    activeTeam.queueAction(selectedPlayer.role, 3, Player2.passTargetX, Player2.passTargetY, 0);
                                } else if (activeTeam.toGrid(ballTargetX) < -8) {
                                    selectedPlayer.canPassTo(selectedPlayer.facing, 3);
                                    activeTeam.queueAction(selectedPlayer.role, 3, Player2.passTargetX, Player2.passTargetY, 7680);
                                } else if (selectedPlayer.computeSideBounds() && Engine.randomInRange(0, 9) <= 5) {
                                    activeTeam.queueAction(selectedPlayer.role, 4, -1, -1, Engine.randomInRange(0, 11776));
                                } else {
                                    selectedPlayer.canPassTo(selectedPlayer.facing, 0);
                                    activeTeam.queueAction(selectedPlayer.role, 2, Player2.passTargetX, Player2.passTargetY, 0);
                                }
                            } else {
                                selectedPlayer.orderCode = 9;
                                activeTeam.queueAction(selectedPlayer.role, 2, selectedPlayer.team.players[9].posX, selectedPlayer.team.players[9].posY, 0);
                            }
                            phase = 9;
                        } else if (cornerKick) {
                            if (Engine.isKeyPressed(64)) {
                                cornerSide = -1;
                            } else if (Engine.isKeyPressed(4)) {
                                cornerSide = 1;
                            }
                        }
                        return false;
                    case 4:
                        // Phase 4: each direction key moves the receiver to the one canPassTo
                        // finds that way, and the camera follows with camX and camY as its field
                        // point. Outside state 3, shot mode 2 is preset at power 0, with shotRange
                        // as the distance divided by 10240. Keys 256, 512 and 1024, when allowed,
                        // start phases 5, 8 and 6.
                        if (Engine.isKeyPressed(1) && pressTarget.canPassTo(1, 4)) {
                            pressTarget = activeTeam.players[Player2.passTargetIndex];
                        }
                        if (Engine.isKeyPressed(16) && pressTarget.canPassTo(5, 4)) {
                            pressTarget = activeTeam.players[Player2.passTargetIndex];
                        }
                        if (Engine.isKeyPressed(64) && pressTarget.canPassTo(7, 4)) {
                            pressTarget = activeTeam.players[Player2.passTargetIndex];
                        }
                        if (Engine.isKeyPressed(4) && pressTarget.canPassTo(3, 4)) {
                            pressTarget = activeTeam.players[Player2.passTargetIndex];
                        }
                        focusX = pressTarget.posX;
                        focusY = pressTarget.posY;
                        Engine.worldToScreen(focusX, focusY, 0);
                        focusX = Engine.isoX;
                        focusY = Engine.isoY;
                        Engine.moveCamera(false, focusX, focusY, transitionSpeed, -1);
                        Engine.screenToWorld(focusX, focusY);
                        camX = Engine.isoX << 8;
                        camY = Engine.isoY << 8;
                        if (state != 3) {
                            Player2.passCounter = 2;
                            Player2.pressCounter = 0;
                            Player2.shotRange = Engine.dist(camX - Actor.player.posX, camY - Actor.player.posY) / 10240;
                        }
                        if (allowAim && Engine.isKeyPressed(256) || allowPass && Engine.isKeyPressed(512) || allowShot && Engine.isKeyPressed(1024)) {
                            if (Engine.isKeyPressed(256)) {
                                Player2.passCounter = 1;
                                setPhase(5);
                            } else if (Engine.isKeyPressed(512)) {
                                setPhase(8);
                            } else if (Engine.isKeyPressed(1024)) {
                                setPhase(6);
                            }
                        }
                        return false;
                    case 5:
                        // Phase 5 waits for the camera to reach the taker and then kicks in phase
                        // 9; input counts as consumed meanwhile.
                        if (Engine.cameraArrived) {
                            setPhase(9);
                        }
                        return true;
                    case 6:
                        // Phase 6 waits for the camera pan to the goal, then arms shot mode 3
                        // through phase 7.
                        if (Engine.cameraArrived) {
                            setPhase(7);
                        }
                        return false;
                    case 7:
                        // Phase 7: in state 8, key 512 re-aims via canPassTo(..., 1) and charges,
                        // and key 256 re-aims via canPassTo(..., 0) and kicks straight away. Key
                        // 1024 charges the shot.
                        if (state == 8 && Engine.isKeyPressed(512)) {
                            replayReady = false;
                            Player2.passCounter = 2;
                            selectedPlayer.canPassTo(selectedPlayer.facing, 1);
                            camX = Player2.passTargetX;
                            camY = Player2.passTargetY;
                            setPhase(8);
                        } else if (state == 8 && Engine.isKeyPressed(256)) {
                            replayReady = false;
                            Player2.passCounter = 1;
                            selectedPlayer.canPassTo(selectedPlayer.facing, 0);
                            camX = Player2.passTargetX;
                            camY = Player2.passTargetY;
                            setPhase(5);
                        } else if (Engine.isKeyPressed(1024)) {
                            setPhase(8);
                        }
                        return false;
                    case 8:
                        // Phase 8: power rises by one each frame while the key is held, up to 12,
                        // then the kick goes through phase 5. setPhase starts mode 2 at power 4
                        // and mode 3 at power 1.
                        if (Player2.passCounter == 2) {
                            if (Engine.keyHeld(512) && Player2.pressCounter != 12) {
                                Player2.pressCounter++;
                            } else {
                                setPhase(5);
                            }
                        } else if (Player2.passCounter == 3) {
                            if (Engine.keyHeld(1024) && Player2.pressCounter != 12) {
                                Player2.pressCounter++;
                            } else {
                                replayReady = false;
                                setPhase(5);
                            }
                        }
                        return true;
                    case 9:
                        // Phase 9: mode 1 plays to camX and camY, mode 2 kicks toward that point
                        // at speed 10240 times power, and mode 3 calls aimShot with 11776 *
                        // (power - 1) / 12. The modes are reset afterwards. Example: mode 3 at
                        // power 12 gives 10794.
                        if (Player2.passCounter == 1) {
                            if (state == 3) {
                                selectedPlayer.longKickTo(camX, camY, 0);
                            } else {
                                selectedPlayer.passTo(camX, camY, -1);
                            }
                        } else if (Player2.passCounter == 2) {
                            Player2.aimVector(10240 * Player2.pressCounter, camX - Actor.player.posX >> 4, camY - Actor.player.posY >> 4);
                            selectedPlayer.longKickTo(Actor.player.posX + Player2.velocityX, Actor.player.posY + Player2.velocityY, 0);
                        } else if (Player2.passCounter == 3) {
                            selectedPlayer.aimShot(11776 * (Player2.pressCounter - 1) / 12);
                        }
                        // Every kick, not only the shot, starts the shoot-out round's 20-tick wait.
                        roundStartTick = Engine.frameCounter + 20;
                        roundWon = false;
                        Player2.passCounter = 0;
                        Player2.shotRange = 0;
                        return false;
                    default:
                        return true;
                }
            case 9:
                switch (phase) {
                    case 0:
                        // State 9 ends the match after 200 frames or on key 256, with a sound at
                        // frame 20 when the round is over.
                        if (phaseTicks == 20 && Engine.isMatchOver()) {
                            if (Engine.goalCounts[0][Engine.rankIndex] >= Engine.goalCounts[1][Engine.rankIndex]) {
                                Engine.playSound(9);
                            } else {
                                Engine.playSound(7);
                            }
                        }
                        if (phaseTicks >= 200 || Engine.isKeyPressed(256)) {
                            Engine.endStage();
                        }
                        return false;
                    default:
                        break;
                }
                break;
            case 14:
                // State 14 steps through the cutscene by stepMode. 1 waits for the camera and
                // starts the celebration, 3 adds two celebrants, and 6 moves to state 15 after 20
                // frames.
                switch (stepMode) {
                    case 1:
                        if (Engine.cameraArrived) {
                            Player2.startChallenge();
                            Engine.followPlayer(false, Player2.ball, false);
                            setStepMode(2);
                        }
                        break;
                    case 3:
                        Player2.spawnLooseBall();
                        Player2.spawnLooseBall();
                        setStepMode(6);
                        pendingStep = 1;
                        phaseTicks = 0;
                        break;
                    case 6:
                        if (phaseTicks > 20) {
                            state = 15;
                            phaseTicks = 0;
                            pendingStep = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                // State 15 counts exitTimer down, adding a celebrant every 60 frames while there
                // are fewer than 6, and ends the round when the timer reaches 0.
                exitTimer--;
                if (exitTimer == 0) {
                    endRound();
                } else if (Player2.ballCount < 6 && phaseTicks % 60 == 0) {
                    Player2.spawnLooseBall();
                }
                return false;
            case 16:
                // State 16 resumes the saved restart at phase 2 on key 256, or at frame 80.
                if (!Engine.isKeyPressed(256) && phaseTicks != 80) {
                    break;
                }
                state = savedState;
                phase = 2;
                Player2.clearBalls();
                Player2.resetTackled();
                phaseTicks = 0;
                break;
            case 101:
                // States 101 to 103 chain into one another and then into state 2, each after 400
                // frames or on key 4096 or 256.
                if (phaseTicks >= 400 || Engine.isKeyPressed(4096) || Engine.isKeyPressed(256)) {
                    setState(102, leftTeam, 0, 0);
                    Engine.moveCamera(true, 497, 625, 0, -1);
                    Engine.setScoreVisible(true);
                    Actor.placeBall(ballTargetX, ballTargetY);
                    resetKickoff();
                }
                return false;
            case 102:
                if (phaseTicks >= 400 || Engine.isKeyPressed(4096) || Engine.isKeyPressed(256)) {
                    setState(103, leftTeam, 0, 0);
                    Engine.moveCamera(true, 1839, 182, 0, -1);
                    Engine.setScoreVisible(true);
                }
                return false;
            case 103:
                if (phaseTicks >= 400 || Engine.isKeyPressed(4096) || Engine.isKeyPressed(256)) {
                    setState(2, leftTeam, 0, 0);
                }
                return false;
            default:
                break;
        }
        return false;
    }

    private static void setPhase(int newPhase) {
        // Sets phase together with its entry effects. 5 pans to the taker at double speed, 6 pans
        // to the goal the active team faces, 7 arms shot mode 3 at power 0, 8 sets the starting
        // power for the current mode, and 9 shows the HUD.
        phase = newPhase;
        switch (newPhase) {
            case 5:
                Engine.moveCamera(false, selectedPlayer.screenX, selectedPlayer.screenY, transitionSpeed << 1, selectedPlayer.facing);
                break;
            case 6:
                if (activeTeam.facingRight) {
                    Engine.moveCamera(false, 1098, 116, transitionSpeed, -1);
                    break;
                }
                Engine.moveCamera(false, 309, 391, transitionSpeed, -1);
                break;
            case 7:
                Player2.passCounter = 3;
                Player2.pressCounter = 0;
                replayReady = true;
                break;
            case 8:
                if (Player2.passCounter == 2) {
                    Player2.pressCounter = 4;
                    break;
                }
                if (Player2.passCounter == 3) {
                    Player2.pressCounter = 1;
                }
                break;
            case 9:
                Engine.setHudVisible(true);
                Engine.setScoreVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * Moves every player toward its target: keepers exactly, outfielders to distance units short
     * of it along the line from where they stand, using computeAim. In gameMode 99 it only puts
     * the opposing keeper at x 135168 facing 6.
     */
    public static void advancePlayers(int distance) {
        if (Engine.halfStage == 99) {
            Player2 keeper = activeTeam.opponent.players[0];
            keeper.posX = 135168;
            keeper.posY = 0;
            keeper.facing = 6;
            return;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Player2 p = teams[i].players[j];
                if (j == 0) {
                    p.posX = p.targetX;
                    p.posY = p.targetY;
                } else {
                    computeAim(distance, p.posX, p.posY, p.targetX, p.targetY);
                    p.posX = aimTmpX;
                    p.posY = aimTmpY;
                }
            }
        }
    }

    /**
     * Layout for restart states 3 to 8 once phase is past 0. It sets lines from the ball (a fixed
     * column in state 4), keeper orders and claimed space around the ball. It then places wall
     * members, the taker, a short option or markers and extra runs, gives refreshTargets to the
     * rest and works out needsUpdate.
     */
    private void setupSetPiece() {
        updateGridPos();
        refreshed = false;
        gridX = toGrid(ballTargetX);
        gridY = toGrid(ballTargetY);
        // State 4 uses backLine + 6 or frontLine - 4 as the ball column, as updateAll does while
        // paused.
        if (state == 4) {
            int col = attackDirection == -1 ? backLine + 6 : frontLine - 4;
            gridX = col;
            setLineFrom(col);
        } else {
            setLineFrom(toGrid(ballTargetX));
        }
        kickoffSetup();
        System.arraycopy(Engine.spriteData, 0, this.occupancyGrid, 0, 693);
        if (state != 6 && state != 7) {
            // State 8 claims rows -6 to 6 of columns 11 to 16 for the taking side, or -16 to -11
            // for the other. It starts at row -6 (index offset 4) and skips the 8 rows outside
            // that band in each column.
            if (state == 8) {
                int fromCol;
                int toCol;
                if (kickoffSide != side) {
                    fromCol = -16;
                    toCol = -11;
                } else {
                    fromCol = 11;
                    toCol = 16;
                }
                int index = (fromCol + 16) * 21 + 4;
                int skip = 8;
                for (int col = fromCol; col <= toCol; col++) {
                    for (int row = -6; row <= 6; row++) {
                        this.occupancyGrid[index++] |= side + 1;
                    }
                    index += skip;
                }
            } else {
                // States 3 to 5 claim radius 1 around the ball; states 6 and 7 claim radius 4.
                markArea(gridX, gridY, 1, side + 1, -1, false);
            }
        } else {
            markArea(gridX, gridY, 4, side + 1, -1, false);
        }
        for (int i = 1; i < 11; i++) {
            players[i].orderCode = 0;
        }
        // From phase 3 on, defending wall members (players 10 downward) get order 11 and claim
        // space where they stand.
        if ((state == 6 || state == 7) && phase >= 3 && attackDirection == -1) {
            for (int i = 0; i < setPieceCount; i++) {
                players[10 - i].orderCode = 11;
                markArea(toGrid(players[10 - i].posX), toGrid(players[10 - i].posY), 2, side + 1, -1, false);
            }
        }
        if (phase >= 3) {
            if (side == kickoffSide) {
                selectedPlayer.orderCode = 9;
            }
            // The attacking side puts a short option (order 10) along the owner's facing: 2 cells
            // from the ball in states 3 and 5, 4 cells in states 4, 6 and 7. The defending side
            // marks opponents in action 10 at 64 units goalward, or in action 4 at 32 units.
            if (attackDirection == 1 && state != 8) {
                int reach = 0;
                if (state != 3 && state != 5) {
                    if (state == 4 || state == 6 || state == 7) {
                        reach = 4;
                    }
                } else {
                    reach = 2;
                }
                int dir = oppositeDir(Player2.ballOwner.facing);
                int tx = gridX + reach * directionOffsets[2 * dir];
                int ty = gridY + reach * directionOffsets[2 * dir + 1];
                int near = nearestPlayer(tx, ty, true);
                players[near].orderCode = 10;
                tryPlace(near, tx, ty, false);
            } else {
                for (int i = 1; i < 11; i++) {
                    int act = opponent.players[i].action;
                    if (act == 10 || act == 4) {
                        if (act == 4) {
                            setShot(i, 1);
                        } else {
                            setShot(i, 2);
                        }
                        int sx = toGrid(shotX);
                        int sy = toGrid(shotY);
                        int near = nearestPlayer(sx, sy, true);
                        players[near].orderCode = 8;
                        players[near].candidate = i;
                        tryPlace(near, sx, sy, false);
                    }
                }
            }
        }
        // State 5, and state 7 in the opposing half, add three central runs (order 4) for the
        // attacking side.
        if ((state == 5 || state == 7 && gridX > 0) && attackDirection == 1) {
            int count = 3;
            for (int i = 0; i < count; i++) {
                chooseTarget(1);
                int near = nearestPlayer(markX, markY, true);
                players[near].orderCode = 4;
                tryPlace(near, markX, markY, false);
            }
        }
        if (Engine.halfStage == 99) {
            for (int i = 0; i < 11; i++) {
                if (players[i] != selectedPlayer && players[i] != activeTeam.opponent.players[0]) {
                    players[i].orderCode = -1;
                }
            }
        }
        // Unassigned outfielders get refreshTargets, and in phase 1 are then held with order 12.
        // Players in action 11 with an unchanged order keep their previous needsUpdate.
        for (int i = 1; i < 11; i++) {
            if (players[i].orderCode == 0) {
                refreshTargets(i);
                if (phase == 1) {
                    players[i].orderCode = 12;
                }
            }
            if (players[i].action != players[i].orderCode) {
                needsUpdate[i] = true;
            } else if (players[i].action == 8) {
                needsUpdate[i] = players[i].markedCandidate != players[i].candidate;
            } else if (players[i].action != 11) {
                needsUpdate[i] = players[i].holdCol != players[i].targetCol || players[i].holdRow != players[i].targetRow;
            }
        }
    }

    /**
     * Orders for phase 0 of a restart; everyone starts at 200. State 9 without a receiver walks
     * everyone to column -1, row ±12, under 205. In states 1 and 9 the side not taking the restart
     * gets a receiver (201) and joiners (202), while the taking side gives everyone 203. State 6
     * gives pendingMark 203, state 8 in gameMode 99 sets the taker or keeper, and 101 gives
     * everyone 206.
     */
    public void arrangeRestart() {
        refreshed = false;
        System.arraycopy(Engine.spriteData, 0, occupancyGrid, 0, 693);
        for (int i = 0; i < 11; i++) {
            players[i].orderCode = 200;
        }
        switch (state) {
            case 1:
            case 9:
                if (state == 9 && !passToCandidate) {
                    Engine.moveCamera(false, 693, 252, 4, -1);
                    for (int i = 0; i < 11; i++) {
                        players[i].orderCode = 205;
                        players[i].targetCol = -1;
                        players[i].targetRow = facingRight ? -12 : 12;
                    }
                    break;
                }
                if (1 - kickoffSide == side && state == 1 || 1 - kickoffSide == side && state == 9) {
                    int col;
                    int row;
                    if (passToCandidate) {
                        // The meeting cell is at column ±8 on the receiver's side of centre and
                        // row ±10 by the receiver's half. Without a receiver it is column 16 at a
                        // random touchline row.
                        col = toGrid(passReceiver.posX) > 0 ? 8 : -8;
                        row = toGrid(passReceiver.posY) >= 0 ? 10 : -10;
                    } else {
                        col = 16;
                        row = Engine.randomInRange(0, 1) == 0 ? 10 : -10;
                    }
                    // passType is 2 on a 0..9 roll below 6, else 9.
                    if (Engine.randomInRange(0, 9) < 6) {
                        passType = 2;
                    } else {
                        passType = 9;
                    }
                    Player2 receiver = null;
                    if (passToCandidate) {
                        receiver = passReceiver;
                    } else if (Player2.lastOwner != null && Player2.lastOwner.team.side == 1 - kickoffSide) {
                        receiver = Player2.lastOwner;
                    }
                    if (receiver != null) {
                        crossType = Engine.randomInRange(0, 2);
                        Engine.followPlayer(false, receiver, false);
                        receiver.orderCode = 201;
                        tryPlace(receiver.role, col, row, false);
                    } else {
                        crossType = 0;
                        Engine.followPlayer(false, opponent.players[0], false);
                    }
                    // In state 9, others join (202) by index (0, 3, 6, 9) in gameMode 99, or when
                    // on the receiver's half of the pitch in x. In state 1, those beyond column 8
                    // join.
                    for (int i = 0; i < 11; i++) {
                        if (players[i].orderCode == 200) {
                            int join = 0;
                            if (state == 9) {
                                if (Engine.halfStage == 99) {
                                    join = i % 3 == 0 ? 1 : 0;
                                } else {
                                    join = passReceiver.posX > 0 && players[i].posX > 0 || passReceiver.posX < 0 && players[i].posX < 0 ? 1 : 0;
                                }
                            } else if (toGrid(players[i].posX) > 8) {
                                join = toGrid(players[i].posX) > 8 ? 1 : 0;
                            }
                            if (join != 0) {
                                players[i].orderCode = 202;
                                tryPlace(i, col, row, false);
                            }
                        }
                    }
                    break;
                }
                for (int i = 0; i < 11; i++) {
                    players[i].orderCode = 203;
                }
                break;
            case 6:
                if (pendingMark.team.side == side) {
                    pendingMark.orderCode = 203;
                }
                break;
            case 8:
                if (Engine.halfStage != 99) {
                    break;
                }
                // In gameMode 99 state 8: after a won round, the non-taking side sends
                // players[selectedIndex] to centre under 201 and the taking side's keeper gets
                // 203. After a lost round, the non-taking side's players[selectedIndex] gets 203.
                if (roundWon) {
                    if (side == 1 - kickoffSide) {
                        crossType = 0;
                        players[selectedIndex].orderCode = 201;
                        players[selectedIndex].targetCol = 0;
                        players[selectedIndex].targetRow = 0;
                        break;
                    }
                    players[0].orderCode = 203;
                    break;
                }
                if (side == 1 - kickoffSide) {
                    players[selectedIndex].orderCode = 203;
                }
                break;
            case 101:
                for (int i = 0; i < 11; i++) {
                    players[i].orderCode = 206;
                }
                Engine.moveCamera(false, 934, 325, 3, -1);
                break;
            case 102:
            case 103:
                Engine.moveCamera(false, 1159, 391, 3, -1);
                break;
            default:
                break;
        }
        // Any order that differs from the running action is flagged, so applyOrders commits it and
        // queues its choreography.
        for (int i = 0; i < 11; i++) {
            if (players[i].action != players[i].orderCode) {
                needsUpdate[i] = true;
            }
        }
    }

    /**
     * Open-play offside test for a player on the side that last touched the ball. It returns false
     * in the player's own half or when the player is behind the last owner. It returns true only
     * when the player is at least margin ahead of every opposing outfielder, where margin = |dx| /
     * 8 + |dy| / 32 from the owner, or from the last owner when the ball is loose. Example: 80
     * units ahead in x gives a 10-unit margin. Player2.lastOwner must be set.
     */
    public static boolean isOffside(Player2 p) {
        if (Engine.matchMode != 2 && Engine.matchMode != 1) {
            if (state == 0 && p != null) {
                if (Actor.mode != 2) {
                    if (Actor.mode != 3 && Player2.lastOwner.team.side == p.team.side) {
                        if (p.team.facingRight ? p.posX < Player2.lastOwner.posX : p.posX > Player2.lastOwner.posX) {
                            return false;
                        }
                        int other = 1 - p.team.side;
                        int margin;
                        if (Player2.ballOwner != null) {
                            margin = (Math.abs(p.posX - Player2.ballOwner.posX) >> 3) + (Math.abs(p.posY - Player2.ballOwner.posY) >> 5);
                        } else {
                            margin = (Math.abs(p.posX - Player2.lastOwner.posX) >> 3) + (Math.abs(p.posY - Player2.lastOwner.posY) >> 5);
                        }
                        if (p.team.facingRight) {
                            if (p.posX < 0) {
                                return false;
                            }
                            for (int j = 1; j < 11; j++) {
                                if (p.posX < teams[other].players[j].posX + margin) {
                                    return false;
                                }
                            }
                        } else {
                            if (p.posX > 0) {
                                return false;
                            }
                            for (int j = 1; j < 11; j++) {
                                if (p.posX > teams[other].players[j].posX - margin) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Moves to state 16, where updateSetPiece waits for key 256 or frame 80 before resuming.
     */
    public static void endRound() {
        Player2.awardTime();
        state = 16;
        phaseTicks = 0;
    }

    /**
     * Drains 5 stamina whenever Engine.minutesShown has advanced since the last drain, never below 0. It
     * then maps stamina to a level in bands of 22: up to 22 gives -2, 44 gives -1, 66 gives 0, 88
     * gives 1, above that 2. On a level change, each player's speed level becomes tuningRow plus
     * the level, clamped to 0..4. Example: from 55 (level 0), three drains give 40, level -1.
     */
    private void updateStamina() {
        if (Engine.minutesShown - lastStaminaTick >= 1L) {
            lastStaminaTick = Engine.minutesShown;
            stamina -= STAMINA_DRAIN_RATE;
            if (stamina < STAMINA_MIN) {
                stamina = STAMINA_MIN;
            }
        }
        int level;
        if (stamina <= 22) {
            level = -2;
        } else if (stamina <= 44) {
            level = -1;
        } else if (stamina <= 66) {
            level = 0;
        } else if (stamina <= 88) {
            level = 1;
        } else {
            level = 2;
        }
        if (staminaLevel != level) {
            staminaLevel = level;
            for (int i = 0; i < 11; i++) {
                players[i].setSpeedLevel(Engine.clamp(players[i].tuningRow + staminaLevel, 0, 4));
            }
        }
    }

    /**
     * Add stamina to player (capped at max)
     */
    public void addStamina(int amount) {
        // An amount of exactly 20 on the human side (tactic 0) also flashes the screen for 10
        // frames. Speed levels follow at the next updateStamina.
        stamina += amount;
        if (stamina > STAMINA_MAX) {
            stamina = STAMINA_MAX;
        }
        if (amount == 20 && tactic == 0) {
            Engine.flashing = true;
            Engine.flashUntil = Engine.frameCounter + 10L;
        }
    }

    /**
     * Reduce stamina (floored at 0)
     */
    public void reduceStamina(int amount) {
        // Any change of speed level takes effect at the next updateStamina.
        stamina -= amount;
        if (stamina < STAMINA_MIN) {
            stamina = STAMINA_MIN;
        }
    }
}
