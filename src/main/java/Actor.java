/*
 * Loads actor records from a binary stream, builds the two Match teams from them, and then
 * animates, projects and draws each actor, including the ball's fixed-point physics. load reads
 * each record, picks Player2 or Actor by its type byte, files it into a team slot or a static
 * reference, and ends by calling Match.initTeam for both sides. Each frame, tick applies the
 * ball's mode-driven drag, gravity and bounces off the goal frame and barriers, advance moves it
 * and checks for goals and out of play, and predictTrail refills the shared five-step trail.
 * kickBall, bounceOff and the other helpers set the static mode, dirX/dirY and gain fields that
 * computeDrag and integrate read later. Positions use 256 sub-units per whole unit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Allocated in load with seven more slots than there are actors; this class never fills it.
     */
    public static Actor[] pendingArray;
    public static Actor[] actors;
    public static int slotCount;
    /**
     * trailX, trailY and trailZ hold the ball's positions for the next five ticks, written by
     * predictTrail; index 0 is the next tick and index 4 the farthest.
     */
    public static int[] trailY = new int[5];
    public static int[] trailZ = new int[5];
    public static int actorCount;
    /**
     * Landing point of the last lofted kick (type 1), computed in kickBall.
     */
    public static int landingX;
    private static long nextTick;
    /**
     * When set, tick calls predictPath to refresh targetX/targetY. integrate, bounceOff and
     * advance set it, and predictPath clears it.
     */
    public static boolean moved;
    public static Actor player;
    public static Player2 spare;
    public static int[] trailX = new int[5];
    /**
     * Horizontal direction of the ball's travel, scaled so a unit vector has length 256.
     * computeDrag multiplies it by the current gain to get per-tick drag.
     */
    public static int dirX;
    public static boolean paused;
    /**
     * Cleared by kickBall and set again when the ball bounces, crosses its target line, or is
     * kicked in modes 2, 4 or 5. While it is false in modes 0 and 1, computeDrag applies no
     * minimum drag.
     */
    public static boolean ready = true;
    public static boolean suspended;
    public static int shadowY;
    public static int landingY;
    public static int frameCounter;
    public static int dirY;
    /**
     * Ball mode: 6 at rest, 0 to 5 as the kick type passed to kickBall, 3 after bounceOff, 7 while
     * carried or gliding. tick switches on it, and hitsTrail returns false for 6 and 7.
     */
    public static int mode = 6;
    public static Actor ballB;
    public static Actor ballC;
    public static Actor ballA;
    public static Actor ballD;
    public static Actor goal;
    public static Actor extraMark;
    public static Actor sideX;
    public static Actor ballMark;
    /**
     * Deceleration rates. computeDrag uses slowGain while the ball is on the ground and fastGain
     * while it is in the air. Kicks, bounces and scaleSpeed overwrite both.
     */
    public static int fastGain;
    public static int slowGain;
    public static int shadowX;

    public Actor() {
        // Defaults to 3, and load overwrites it for most types. Mobility 0 means updateScreen
        // recomputes the screen position from the world position each frame; any other value keeps
        // the screen position loaded from the file.
        mobility = 3;
    }

    /**
     * Each record holds: 2 skipped bytes, a type byte, an animation byte, a flag byte (bit 0
     * flipX, bit 1 flipY), 1 skipped byte, posX and posY shorts, then four shorts of an absolute
     * hit box that are stored as offsets from the position. A type above 6 throws.
     */
    public static void load(DataInputStream in) throws Exception {
        Match.teams = new Match[2];
        Match.homeTeam = new Match();
        Match.awayTeam = new Match();
        Match.teams[0] = Match.homeTeam;
        Match.teams[1] = Match.awayTeam;
        // Read as unsigned, so the count ranges from 0 to 65535; a count of 0 still creates both
        // teams and runs initTeam.
        actorCount = in.readUnsignedShort();
        actors = new Actor[actorCount];
        pendingArray = new Actor[actorCount + 6 + 1];

        // Per-type counters decide which slot or static reference each record lands in, so record
        // order in the stream matters.
        int fieldIdx = 0;
        int keeperIdx = 0;
        int ballIdx = 0;
        int wallIdx = 0;

        for (int i = 0; i < actorCount; i++) {

            in.skipBytes(2);
            int type = in.readUnsignedByte();

            Actor actor;
            // Types 0 and 1 must be Player2, because the switch below and draw cast them.
            if (type == 1 || type == 0)
                actor = new Player2();
            else
                actor = new Actor();
            actors[i] = actor;

            switch (type) {
                case 0: // field player
                    // The first ten field players fill home slots 1 to 10, the next ten fill away
                    // slots 1 to 10, and any beyond twenty become spare. Slot 0 is left for the
                    // goalkeeper. For example, fieldIdx 13 goes to away slot 13 - 10 + 1 = 4.
                    if (fieldIdx < 10) {
                        actor.mobility = 0;
                        Match.homeTeam.players[fieldIdx + 1] = (Player2)  actor;
                    }
                    else if (fieldIdx < 20) {
                        actor.mobility = 0;
                        Match.awayTeam.players[fieldIdx - 10 + 1] = (Player2) actor;
                    }
                    else
                        spare = (Player2) actor;
                    fieldIdx++;
                    break;

                case 1: // goalkeeper
                    actor.mobility = 0;
                    // The first goalkeeper goes to team 0 and the second to team 1. A third type-1
                    // record would index past the two-element teams array and throw.
                    Match.teams[keeperIdx].players[0] = (Player2)  actor;
                    keeperIdx++;
                    break;

                case 2: // ball
                    actor.mobility = 0;
                    // The type-2 actor is stored as "player". The static physics helpers such as
                    // kickBall, predictTrail and bounceOff all work on this object.
                    player = actor;
                    break;

                case 3:
                    actor.mobility = 1;
                    break;

                case 4:
                    // Type-4 records fill ballA to ballD in stream order, and only the fourth gets
                    // mobility 1. Any further ones live only in actors. draw uses ballC as the
                    // ball's shadow.
                    if (ballIdx == 0)
                        ballA = actor;
                    else if (ballIdx == 1)
                        ballB = actor;
                    else if (ballIdx == 2)
                        ballC = actor;
                    else if (ballIdx == 3) {
                        ballD = actor;
                        actor.mobility = 1;
                    }
                    actor.looping = true;
                    ballIdx++;
                    break;

                case 5:  // goal
                    goal = actor;
                    break;

                case 6:
                    // The first three type-6 records go to sideX, ballMark and extraMark; later
                    // ones live only in actors.
                    if (wallIdx == 0) sideX = actor;
                    else if (wallIdx == 1) ballMark = actor;
                    else if (wallIdx == 2) extraMark = actor;
                    actor.looping = true;
                    wallIdx++;
                    break;

                default:
                    throw new Exception("undefined actor type");
            }
            // Runs after the switch, so a record with an unknown type throws before any of its
            // fields are read.
            actor.index = i;
            actor.type = type;
            actor.animation = in.readUnsignedByte();

            int flags = in.readUnsignedByte();
            actor.flipX = ((flags & 1) != 0);
            actor.flipY = ((flags & 2) != 0);

            in.skipBytes(1);

            actor.posX = in.readShort();
            actor.posY = in.readShort();

            // The hit box is stored relative to the position. For example, posX 100 with an
            // absolute left edge of 92 gives hitLeft -8, which updateScreen adds back to screenX.
            actor.hitLeft  = in.readShort() - actor.posX;
            actor.hitTop = in.readShort()- actor.posY;
            actor.hitRight = in.readShort() - actor.posX;
            actor.hitBottom  = in.readShort()-  actor.posY;

            // For actors that are not projected, the loaded position doubles as the screen
            // position. This copy happens before the type-3 posY override, so their screen
            // position keeps the file value.
            if (actor.mobility != 0) {
                actor.screenX = actor.posX;
                actor.screenY = actor.posY;
            }

            // Type-3 actors sit at y = -38 or +38 whole units, which are the goal-mouth y bounds
            // used in advance, chosen by whether the animation byte is 0.
            if (actor.type == 3) {
                if (actor.animation == 0)
                    actor.posY = -(38 << 8);
                else
                    actor.posY = (38 << 8);
            }
        }

        // Runs only after every record is read, so both teams' player arrays are complete when
        // they are initialised.
        Match.initTeam(0);
        Match.initTeam(1);
    }

    public int posX;
    public int posY;
    public int gravity;
    public int hitTop;
    public int targetX;
    public int targetY;
    public int hitLeft;
    public int type;
    public int animation;
    public SpriteSheet sprite;
    public int hitRight;
    public int screenY;
    public boolean visible;
    public int index;
    public boolean looping = true;
    public int dragY;
    public boolean animDone;
    public int frameCode;
    public int velX;
    public int velY;
    public int prevX;
    public int mobility;
    public int prevZ;
    public int frameTick;
    public int frameIndex;
    public boolean flipY;
    public int posZ;
    public int prevY;
    public boolean flipX;
    public int velZ;
    public int screenX;
    public int dragX;
    public  int hitBottom;

    /**
     * Each frameRefs entry packs a frame code in its low 10 bits and a duration in ticks in bits
     * 10 to 15. Without reset, asking for the animation already playing does nothing, so callers
     * can request it every frame without restarting it.
     */
    public void setAnimation(int num, boolean reset) {
        if (!reset && animation == num) return;
        animation = num;
        frameIndex = 0;
        frameCode = sprite.frameRefs[animation][0] & 0x3ff;
        frameTick = 0;
        animDone = false;
    }

    public void animate() {
        // On screen 2, sub-screen 1, animation is frozen.
        if (Engine.screen == 2 && Engine.subScreen == 1) return;
        frameTick++;
        // Waits until frameTick reaches the current frame's duration. For an entry 0x0C05 the
        // duration is 3 ticks and the frame code is 5.
        if (frameTick < (sprite.frameRefs[animation][frameIndex] & 0xffff) >> 10) return;
        frameIndex++;
        // Past the last frame, animDone is set, and a looping animation wraps to frame 0 while a
        // one-shot one holds its last frame.
        if (frameIndex >= sprite.frameRefs[animation].length) {
            animDone = true;
            if (looping)
                frameIndex = 0;
            else
                frameIndex--;
        }
        frameCode = sprite.frameRefs[animation][frameIndex] & 0x3ff;
        frameTick = 0;
    }

    public void updateScreen(int camX, int camY) {
        // Projected actors take their screen position from Engine.worldToScreen, which returns its
        // result in Engine.isoX and Engine.isoY.
        if (mobility == 0) {
            Engine.worldToScreen(posX, posY, posZ);
            screenX = Engine.isoX;
            screenY = Engine.isoY;
            // The ball also projects its ground point (z = 0), shifted by one pixel, as the shadow
            // position that draw hands to ballC.
            if (type == 2) {
                Engine.worldToScreen(posX, posY, 0);
                shadowX = Engine.isoX + 1;
                shadowY = Engine.isoY + 1;
            }
        }
        // Rectangle overlap between the hit box at the screen position and the camera view. For
        // example, screenX 500 with hitRight 8 stays visible while camX is at most 508.
        visible = (screenX + hitRight >= camX
                && screenX + hitLeft <= camX + Engine.screenW
                && screenY + hitBottom >= camY
                && screenY + hitTop <= camY + Engine.screenH);
    }

    public void draw(Graphics g, int camX, int camY) {
        // The ball draws its shadow first, so the shadow sits beneath it, and draws neither while
        // paused or suspended. The shadow uses animation 11 while the ball's height is under 3840
        // (15 whole units) and 12 above that.
        if (type == 2) { // ball
            if (paused || suspended) return;
            ballC.setAnimation(player.posZ < 3840 ? 11 : 12, false);
            ballC.screenX = shadowX;
            ballC.screenY = shadowY;
            ballC.draw(g, camX, camY);
        }
        int drawX = screenX - camX;
        int drawY = screenY - camY;
        int palette = 0;
        if (type == 0) {
            Player2 player = (Player2) this;
            // Index 1001 and 1000 get fixed palettes. The tackle target flashes: with phaseTicks %
            // 4 below 2 it uses palette 4, otherwise its team side, so 5 gives 4 and 6 gives the
            // side colour.
            if (player.index == 1001)
                palette = 3;
            else if (player.index == 1000)
                palette = 4;
            else if (player == Player2.tackleTarget)
                palette = (Match.phaseTicks % 4 < 2) ? 4 : 0 + player.team.side;
            else if (player.tackled)
                palette = 5;
            else
                palette = 0 + player.team.side;
        } else if (type == 1)
            palette = 2;

        // The frame is drawn through the sprite sheet, then again through Engine.drawSpritePart
        // below, which receives the team side, role and variant for players and -1 for everything
        // else.
        sprite.drawFrame(g, drawX, drawY + Engine.offsetY, flipX, flipY, frameCode, palette);
        if (type == 0 || type == 1) {
            Player2 player = (Player2) this;
            if (player.team.side == 0)
                g.setColor(0xFF0000);
            else
                g.setColor(0xFF);
            int digitChar = 65;
            switch (Engine.clamp(player.tuningRow + player.team.formation, 0, 4)) {
                case 0:
                    digitChar = 49;
                    break;
                case 1:
                    digitChar = 50;
                    break;
                case 2:
                    digitChar = 51;
                    break;
                case 3:
                    digitChar = 52;
                    break;
                case 4:
                    digitChar = 53;
                    break;
            }
        }
        if (type != 0 && type != 1) {
            Engine.drawSpritePart(sprite.sheetKind, drawX, drawY + Engine.offsetY, flipX, flipY, frameCode, palette, -1, -1, -1);
        }
        else {
            Player2 player = (Player2) this;
            Engine.drawSpritePart(sprite.sheetKind, drawX, drawY + Engine.offsetY, flipX, flipY, frameCode, palette, player.team.side, player.role, player.variant);
        }
    }

    /**
     * Draws this actor as a marker for ref. When ref is on screen, the marker sits above it, or
     * below it when above would leave the top edge. When ref is off screen, the marker is pinned
     * to the nearest view edge. Nothing is drawn unless ref's team has tactic == 0 or the match
     * state is 15.
     */
    public void steer(Graphics g, int camX, int camY, Player2 ref) {
        if (ref != null && (ref.team.tactic == 0 || Match.state == 15)) {
            // When the referenced player is on screen, the marker sits 34 pixels above them.
            if (ref.visible) {
                screenX = ref.screenX;
                screenY = ref.screenY - 34;
                flipX = false;
                flipY = false;
                // If that would put it above the view top (including the vertical offset), it
                // moves 10 pixels below the player and flips vertically.
                if (screenY < camY + Engine.offsetY) {
                    screenY = ref.screenY + 10;
                    flipY = true;
                }
                if (ref.humanControlled) {
                    // animate runs on the current animation before setAnimation(22, false). When
                    // 22 is already playing, that call changes nothing, so the animation keeps
                    // advancing; otherwise it restarts at frame 0.
                    if (Engine.quickTurn) {
                        animate();
                        setAnimation(22, false);
                    } else
                        setAnimation(1, true);
                } else if (ref.index == 1001 || ref.index == 1000)
                    setAnimation(1, true);
                else
                    switch (Match.pressMode) {
                        case 1:
                            // For pressMode 1 the animation keeps playing once it is running.
                            // Otherwise it is started looping.
                            if (animation == 7) {
                                // Advances the running animation 7 in place instead of restarting
                                // it.
                                animate();
                                break;
                            }
                            looping = true;
                            setAnimation(7, false);
                            break;
                        case 2:
                            setAnimation(5, true);
                            break;
                        case 3:
                            setAnimation(9, true);
                            break;
                        default:
                            setAnimation(3, true);
                            break;
                    }
            } else {
                // Offsets of the off-screen player from the view centre. The larger of the two
                // picks the edge: with refRelX 200 and refRelY -50, the marker is pinned to the
                // right edge at camX + screenW - 10.
                int refRelX = ref.screenX - camX - Engine.screenW / 2;
                int refRelY = ref.screenY - camY - Engine.screenH / 2;
                if (Math.abs(refRelY) >= Math.abs(refRelX)) {
                    // Along the top or bottom edge, x follows the player but stays at least 4
                    // pixels inside the view.
                    screenX = Engine.clamp(ref.screenX, camX + 4, camX + Engine.screenW - 4);
                    flipX = false;
                    if (refRelY < 0) {
                        screenY = camY + 10;
                        flipY = true;
                    } else {
                        screenY = camY + Engine.screenH - 10;
                        flipY = false;
                    }
                    if (ref.humanControlled)
                        setAnimation(1, true);
                    else if (ref.index == 1001 || ref.index == 1000)
                        setAnimation(1, true);
                    else
                        switch (Match.pressMode) {
                            case 1:
                                // Unlike the on-screen path, this calls animate every time and
                                // then requests 7 without reset, so animation 7 keeps advancing
                                // once it is running.
                                animate();
                                setAnimation(7, false);
                                break;
                            case 2:
                                setAnimation(5, true);
                                break;
                            case 3:
                                setAnimation(9, true);
                                break;
                            default:
                                setAnimation(3, true);
                                break;
                        }
                } else {
                    // Along a side edge, y follows the player but stays at least 6 pixels inside
                    // the view.
                    screenY = Engine.clamp(ref.screenY, camY + 6, camY + Engine.screenH - 6);
                    flipY = false;
                    if (refRelX < 0) {
                        screenX = camX + 10;
                        flipX = true;
                    } else {
                        screenX = camX + Engine.screenW - 10;
                        flipX = false;
                    }
                    if (ref.humanControlled)
                        setAnimation(0, true);
                    else if (ref.index == 1001 || ref.index == 1000)
                        setAnimation(0, true);
                    else
                        switch (Match.pressMode) {
                            case 1:
                                // Advances the running animation 6 in place instead of restarting
                                // it.
                                if (animation == 6) {
                                    animate();
                                    break;
                                }
                                looping = true;
                                setAnimation(6, false);
                                break;
                            case 2:
                                setAnimation(4, true);
                                break;
                            case 3:
                                setAnimation(8, true);
                                break;
                            default:
                                setAnimation(2, true);
                                break;
                        }
                }
            }
            visible = true;
            draw(g, camX, camY);
        }
    }

    /**
     * The previous position is kept so that a blocked player can be put back, and so that the
     * ball's line crossing can be tested from prev to current.
     */
    public void advance() {
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        posX += velX;
        posY += velY;
        posZ += velZ;
        // Height never goes below ground after a step.
        if (posZ < 0) posZ = 0;
        // While Match.inFlight is set, a human-controlled field player (other than index 1000 or
        // 1001) closer to the ball than 20 << 10, as measured by Engine.length, is put back where
        // they were this tick.
        if (Match.inFlight && type == 0 && index != 1000 && index != 1001 && ((Player2) this).humanControlled && Engine.length(player.posX - posX, player.posY - posY) < (20 << 10)) {
            posX = prevX;
            posY = prevY;
            posZ = prevZ;
        }
        if (type == 2) {
            // Goal and out-of-play checks run only for the ball, only in match state 0, only when
            // matchMode is not 4, and only once the ball is past x = ±528 or y = ±336 whole units.
            if (Engine.matchMode != 4 && Match.state == 0 && (posX > (528 << 8) || posX < (-528 << 8) || posY > (336 << 8) || posY < (-336 << 8))) {
                // The team that touched the ball last decides which restart follows. It is the
                // current owner if there is one, otherwise lastOwner.
                Player2 lastTouch = (Player2.ballOwner != null) ? Player2.ballOwner : Player2.lastOwner;
                // Right goal box: x 528 to 558, y -38 to 38, height under 40.
                if (posX > (528 << 8) && posX < (558 << 8) && posY > (-38 << 8) && posY < (38 << 8) && posZ < (40 << 8)) {
                    // A goal counts only while the ball is carried or gliding (mode 7) or if its
                    // next predicted point is also inside the box, so a ball clipping a corner on
                    // its way out does not score.
                    if (mode == 7 || trailX[0] > (528 << 8) && trailX[0] < (558 << 8) && trailY[0] > (-38 << 8) && trailY[0] < (38 << 8) && trailZ[0] < (40 << 8)) {
                        // halfStage 99 only flags roundWon and skips the scoring path, and in that
                        // stage the left goal and restarts are not checked either.
                        if (Engine.halfStage == 99) {
                            Match.roundWon = true;
                        } else {
                            // A goal in the right box credits leftTeam. State 1 hands the restart
                            // to the other team, the scorer gains 20 stamina and the conceding
                            // team loses 30.
                            Match.setState(1, 1 - Match.leftTeam, 0, 0);
                            Engine.addStat(Match.leftTeam, Engine.rankIndex);
                            Engine.resetTeam(Match.leftTeam);
                            Match.teams[Match.leftTeam].addStamina(20);
                            Match.teams[1 - Match.leftTeam].reduceStamina(30);
                        }
                    }
                } else if (Engine.halfStage != 99) {
                    // The left goal uses a tighter box for the ball itself (x -554 to -532, y ±34,
                    // height under 36), but the trail point is tested against the wider ±38 and 40
                    // box.
                    if (posX < (-532 << 8) && posX > (-554 << 8) && posY > (-34 << 8) && posY < (34 << 8) && posZ < (36 << 8)) {
                        if (mode == 7 || trailX[0] < (-528 << 8) && trailX[0] > (-558 << 8) && trailY[0] > (-38 << 8) && trailY[0] < (38 << 8) && trailZ[0] < (40 << 8)) {
                            Match.setState(1, Match.leftTeam, 0, 0);
                            Engine.addStat(1 - Match.leftTeam, Engine.rankIndex);
                            Engine.resetTeam(1 - Match.leftTeam);
                            Match.teams[1 - Match.leftTeam].addStamina(20);
                            Match.teams[Match.leftTeam].reduceStamina(30);
                        }
                    } else if (lastTouch.team.facingRight ? (posX > (532 << 8)) : (posX < (-532 << 8))) {
                        Match.setState(4, 1 - lastTouch.team.side, lastTouch.team.facingRight ? (466 << 8) : (-466 << 8), 0);
                    } else if (lastTouch.team.facingRight ? (posX < (-532 << 8)) : (posX > (532 << 8))) {
                        Match.setState(5, 1 - lastTouch.team.side, lastTouch.team.facingRight ? (-522 << 8) : (522 << 8), (posY <= 0 ? (-330 << 8) : (330 << 8)));
                    } else if (posY > (337 << 8) || posY < (-337 << 8)) {
                        Match.setState(3, 1 - lastTouch.team.side, posX, (posY <= 0 ? (-336 << 8) : (336 << 8)));
                    }
                }
            }
            // A pass (mode 0) stays not ready until its path from prev to current crosses the
            // target line, as tested by Engine.crossesLine. Crossing sets both flags so tick
            // recomputes the path.
            if (mode == 0 && !ready && Engine.crossesLine(targetX, targetY, posX, posY, prevX, prevY)) {
                moved = ready = true;
            }
            // The trail is refreshed after every ball step, so crossesEdge and the goal checks
            // always see the next tick's position.
            predictTrail();
        }
    }

    public static boolean hitsTrail(int px, int py, int j) {
        // No prediction applies at rest or while the ball is carried or gliding. Otherwise this
        // tests whether the point lies within 1 << 10 of the segment from the ball to trail point
        // j.
        if (mode == 7 || mode == 6) return false;
        return Engine.nearSegment(px, py, player.posX, player.posY, trailX[j], trailY[j], (1 << 10));
    }

    public static boolean hitsTrailSegment(int px, int py, int j) {
        // Tests only the j-th leg of the predicted path; leg 0 starts at the ball itself.
        if (mode == 7 || mode == 6) return false;
        if (j == 0) return Engine.nearSegment(px, py, player.posX, player.posY, trailX[0], trailY[0], (1 << 10));
        return Engine.nearSegment(px, py, trailX[j - 1], trailY[j - 1], trailX[j], trailY[j], (1 << 10));
    }

    public static boolean inBox(int px, int py, int minX, int maxX, int maxY, int minY) {
        // Note the parameter order minX, maxX, maxY, minY; crossesEdge passes its bounds in the
        // same order.
        return px >= minX && px <= maxX && py <= maxY && py >= minY;
    }

    // True when (px, py) lies inside the quad spanned by the four given corners
    public static boolean pointInQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
        // The bounding box uses x0 to x2 and y0 to y3. Points below y1 are then checked against
        // the edge from (x1, y1) to (x3, y3), and points above y2 against the edge from (x0, y0)
        // to (x2, y2). For the goal-zone corners, (1838, 150) gives 46 * 30 = 1380, which is not
        // above 24 * 92 = 2208, so it is inside.
        if (px < x0 || px > x2 || py < y0 || py > y3) return false;
        if (py > y1) {
            if ((px - x1) * (y3 - y1) < (py - y1) * (x3 - x1)) return false;
        } else if (py < y2) {
            if ((px - x0) * (y2 - y0) > (py - y0) * (x2 - x0)) return false;
        }
        return true;
    }

    // True when the ball's projected screen position falls inside a fixed screen quad
    public static boolean inGoalZone() {
        // Overwrites Engine.isoX and Engine.isoY as a side effect, just like updateScreen does.
        Engine.worldToScreen(player.posX, player.posY, player.posZ);
        return pointInQuad(1792, 126, 1792, 166, 1884, 156, 1884, 196, Engine.isoX, Engine.isoY);
    }

    // True when the ball is inside either goal box, the same bounds used to detect goals
    public static boolean inSafeZone() {
        return Math.abs(player.posX) > (528 << 8) && Math.abs(player.posX) < (558 << 8) && player.posY > (-38 << 8) && player.posY < (38 << 8) && player.posZ < (40 << 8);
    }

    // Tests the ball's position against the goal box on its side of the pitch
    public static boolean playerAhead() {
        // With the ball on the positive-x half, this is true when it is wide, high, or short of x
        // 528, or when it is both in a goal box and in the screen goal zone. On the other half it
        // is true only past x -558, or above y 38, or above height 40.
        if (player.posX > 0) {
            return player.posY > (38 << 8) || player.posZ > (40 << 8) || inSafeZone() && inGoalZone() || player.posX <= (528 << 8);
        }
        return player.posX < (-558 << 8) || player.posY > (38 << 8) || player.posZ > (40 << 8);
    }

    // Simulates the ball five steps ahead into the trail arrays, then restores its state
    public static void predictTrail() {
        // integrate also changes dragX, dragY, gravity, moved and ready, so all of these are saved
        // and restored. It never changes mode, so mode is not saved.
        int saveX = player.posX;
        int saveY = player.posY;
        int saveZ = player.posZ;
        int saveVX = player.velX;
        int saveVY = player.velY;
        int saveVZ = player.velZ;
        int saveDX = player.dragX;
        int saveDY = player.dragY;
        int saveGrav = player.gravity;
        boolean saveMoved = Actor.moved;
        boolean saveReady = Actor.ready;
        for (int i = 0; i < 5; i++) {
            // The loop repeats integrate and a move but not stepPhysics, so the predicted trail
            // ignores bounces off the goal frame and barriers.
            player.integrate();
            player.posX += player.velX;
            player.posY += player.velY;
            player.posZ += player.velZ;
            if (player.posZ < 0) player.posZ = 0;
            trailX[i] = player.posX;
            trailY[i] = player.posY;
            trailZ[i] = player.posZ;
        }
        player.posX = saveX;
        player.posY = saveY;
        player.posZ = saveZ;
        player.velX = saveVX;
        player.velY = saveVY;
        player.velZ = saveVZ;
        player.dragX = saveDX;
        player.dragY = saveDY;
        player.gravity = saveGrav;
        Actor.moved = saveMoved;
        Actor.ready = saveReady;
    }

    public static void placeBall(int x, int y) {
        // Stops the ball on the ground at (x, y); mode 6 makes tick only copy the position into
        // the target.
        player.posX = x;
        player.posY = y;
        player.posZ = 0;
        player.velX = 0;
        player.velY = 0;
        player.velZ = 0;
        mode = 6;
    }

    public static void dribbleBall(Player2 target) {
        // While a glide started by glideTo is still running, each call re-aims it at a point 1 <<
        // 10 ahead of the target along its facing plus its velocity, to arrive in the remaining
        // frames.
        if (Engine.frameCounter < nextTick) {
            int remaining = (int) (nextTick - Engine.frameCounter);
            Player2.dirVector((1 << 10), target.facing);
            glideTo(target.posX + Player2.velocityX + target.velX, target.posY + Player2.velocityY + target.velY, remaining);
            return;
        }
        // Once the glide ends, the ball matches the target's velocity with no drag, so mode 7 in
        // tick leaves that velocity unchanged.
        player.velX = target.velX;
        player.velY = target.velY;
        player.dragX = 0;
        player.dragY = 0;
        Player2.dirVector((1 << 10), target.facing);
        // The position is snapped in front of the target only in match state 0 or when the target
        // owns the ball; otherwise only the velocity is copied.
        if ((Match.state == 0) || target == Player2.ballOwner) {
            player.posX = target.posX + Player2.velocityX;
            player.posY = target.posY + Player2.velocityY;
        }
        mode = 7;
    }

    public static void orbitTarget(Player2 pl) {
        // The boost is doubled once it reaches 512: boostSpeed 300 gives 300, and 600 gives 600 <<
        // 1 = 1200.
        int dist = pl.boostSpeed << (pl.boostSpeed >> 9);
        Player2.aimVector(dist, pl.velX, pl.velY);
        int sx = Player2.velocityX;
        int sy = Player2.velocityY;
        int factor = (dist * Engine.speedScale) >> 8;
        int mag = Engine.length(sx, sy);
        // The offset is normalised to length factor. mag is zero when the aimVector result is
        // zero, which makes this divide throw.
        int vx = (sx * factor) / mag;
        int vy = (sy * factor) / mag;
        // A type-0 pass to a point offset from the player's position, so all of kickBall's pass
        // setup applies.
        kickBall(0, pl.posX + vx, pl.posY + vy, 0);
    }

    public static void glideTo(int ex, int ey, int dur) {
        // The glide lasts dur frames and dribbleBall reads the end frame. A dur of 0 would make
        // the divides below throw.
        nextTick = Engine.frameCounter + dur;
        int xDist = ex - player.posX;
        int yDist = ey - player.posY;
        // Integer division truncates. For example, 1000 sub-units over 8 frames gives 125 per
        // frame, and 1003 would also give 125.
        player.velX = xDist / dur;
        player.velY = yDist / dur;
        // The gravity is used only by tick's mode-7 branch while the ball is above ground.
        player.gravity = 512;
        player.dragX = 0;
        player.dragY = 0;
        mode = 7;
    }

    private static void scaleSpeed(int base, int refX, int refY) {
        // Both gains scale by factor / mag. With base 256, factor is speedScale, so when mag is
        // 256 a speedScale of 384 turns a gain of 64 into 96.
        int factor = (base * Engine.speedScale) >> 8;
        int mag = Engine.length(refX, refY);
        slowGain = (slowGain * factor) / mag;
        fastGain = (fastGain * factor) / mag;
    }

    /**
     * Launches the ball toward (aimX, aimY). type selects the shot: 0 pass, 1 lofted ball aimed
     * at targetHeight, 2 shot, 4 short chip, 5 plain kick. It returns early when the target equals
     * the current position, which avoids a zero direction length.
     */
    public static void kickBall(int type, int aimX, int aimY, int targetHeight) {
        // The early return also leaves targetX, targetY, mode and the flags unchanged.
        if (aimX == player.posX && aimY == player.posY) return;
        player.targetX = aimX;
        player.targetY = aimY;
        int xDist = aimX - player.posX;
        int yDist = aimY - player.posY;
        int speed;
        if (type == 0 || type == 1)
            speed = Engine.dist(xDist, yDist);
        else
            speed = Engine.dist(xDist, yDist);
        // Direction scaled so a unit vector is 256. With xDist 300 and speed 500, dirX = 76800 /
        // 500 = 153.
        dirX = (xDist << 8) / speed;
        dirY = (yDist << 8) / speed;
        // Clearing both flags makes the pass and lofted modes wait for a bounce or target
        // crossing; the other cases set ready again below.
        moved = false;
        ready = false;
        mode = type;

        switch (type) {

            case 1:
                // Gravity for a lofted ball is 256 at distance 30 << 10 and drops by 128 over each
                // further 90 << 10. At 120 << 10 it is 256 - 128 = 128.
                player.gravity = 256 - 128 * (speed - (30 << 10)) / (90 << 10);
                slowGain = fastGain = 64;
                scaleSpeed(256, dirX, dirY);
                // Launch speed grows with the square root of distance times the air gain.
                int launchSpeed = Engine.sqrtFixed(8 * speed * fastGain / 3 >> 8);
                player.velX = (dirX * launchSpeed) >> 8;
                player.velY = (dirY * launchSpeed) >> 8;
                // Vertical speed is solved so the ball reaches targetHeight while decelerating at
                // fastGain per tick. The resulting landing point is stored in landingX/landingY.
                player.velZ = (8 * fastGain * fastGain * (targetHeight - player.posZ >> 8) + player.gravity * (launchSpeed * launchSpeed >> 8)) / (4 * (fastGain * launchSpeed >> 8));
                // Flight time from the solved vertical speed. The predicted landing distance
                // extends past the aim distance by this much, along dirX/dirY.
                int time = (4 * fastGain * player.velZ - launchSpeed * player.gravity) / (2 * fastGain * player.gravity);
                int land = speed + ((launchSpeed >> 1) * time + (fastGain * time * time >> 1));
                landingX = player.posX + (land * dirX >> 8);
                landingY = player.posY + (land * dirY >> 8);
                // Lifting a grounded ball to height 1 makes computeDrag treat it as airborne on
                // its first step and use fastGain; a ball already in the air instead loses an
                // eighth of its vertical speed.
                if (player.posZ == 0)
                    player.posZ = 1;
                else
                    player.velZ -= player.velZ >> 3;
                break;

            case 2:
                // A shot aimed inside the goal mouth (y within ±38, height at most 40) gives the
                // shooting team 20 stamina. If that team's tactic is 0, it also resets foulCount
                // and plays goal animation 6 when randomInRange(0, 9) is below 4, otherwise 7.
                if (aimY >= -(38 << 8) && aimY <= (38 << 8) && targetHeight <= (40 << 8)) {
                    if (Player2.lastOwner.team.tactic == 0) {
                        Engine.foulCount = 0;
                        goal.setAnimation(Engine.randomInRange(0, 9) < 4 ? 6 : 7, true);
                    }
                    Player2.lastOwner.team.addStamina(20);
                }
                player.gravity = 128;
                slowGain = 128;
                fastGain = 192;
                // Long shots lose a quarter of their distance before the speed is derived: 60 <<
                // 10 becomes 45 << 10.
                if (speed > (40 << 10))
                    speed -= speed >> 2;
                speed = Engine.sqrtFixed(32 * speed * fastGain / 7 >> 8);
                player.velX = (dirX * speed) >> 8;
                player.velY = (dirY * speed) >> 8;
                // Vertical speed is solved from the height difference. A level shot gets a small
                // fixed lift proportional to gravity * speed / fastGain.
                if (player.posZ == targetHeight)
                    player.velZ = (player.gravity * speed / fastGain) >> 3;
                else if (player.posZ > targetHeight)
                    player.velZ = (8 * fastGain * fastGain * (player.posZ - targetHeight >> 8) - player.gravity * (speed * speed >> 8)) / (4 * (fastGain * speed >> 8));
                else
                    player.velZ = (8 * fastGain * fastGain * (targetHeight - player.posZ >> 8) + player.gravity * (speed * speed >> 8)) / (4 * (fastGain * speed >> 8));
                if (player.posZ == 0) player.posZ = 1;
                ready = true;
                break;
            case 0:
            case 5:
                player.gravity = 208;
                slowGain = 128;
                fastGain = 144;
                // A pass aims 32 << 8 beyond its target and rescales its gains, while a plain kick
                // does neither. Only the plain kick starts ready, so a pass waits for advance to
                // see it cross its target.
                if (type == 0) {
                    speed += (32 << 8);
                    scaleSpeed(256, dirX, dirY);
                }
                speed = Engine.sqrtFixed(speed * fastGain >> 7);
                player.velX = (dirX * speed) >> 8;
                player.velY = (dirY * speed) >> 8;
                player.velZ = speed >> 2;
                if (player.posZ == 0) player.posZ = 1;
                ready = (type == 5);
                break;

            case 4:
                player.gravity = 256;
                slowGain = 64;
                fastGain = 80;
                // t is 8 ticks. vx satisfies distance = vx * t - fastGain * t * t / 2, so a speed
                // of 4096 gives vx = (80 * 64 + 8192) / 16 = 832.
                int t = (2048 / player.gravity);
                int vx = (fastGain * t * t + 2 * speed) / (2 * t);
                player.velX = (dirX * vx) >> 8;
                player.velY = (dirY * vx) >> 8;
                player.velZ = 1024;
                ready = true;
                break;
        }
    }

    public static void kick(Player2 player) {
        // The parameter hides the static ball field, so the ball is reached as Actor.player
        // throughout. Role 0 deflects with a random factor from 64 to 128 out of 256; every other
        // role uses 96.
        int horizFactor = (player.role == 0) ? Engine.randomInRange(64, 128) : 96;
        int speed;
        // Facing 0 or 4 bounces the ball off a y plane at the player's row; any other facing
        // bounces it off an x plane at the player's column.
        if (player.facing == 0 || player.facing == 4) {
            bounceOff(2, player.posY >> 8, horizFactor);
        } else {
            bounceOff(3, player.posX >> 8, horizFactor);
        }
        speed = Engine.dist(Actor.player.velX, Actor.player.velY);
        // The bounced horizontal speed is then split again at random: velX is drawn between its
        // value (or its negation) and half of it, velY takes the rest of the speed, and velY's
        // sign is random.
        if (Engine.randomInRange(1, 3) < 3) {
            Actor.player.velX = Engine.randomInRange(Actor.player.velX,  (Actor.player.velX >> 1));
            Actor.player.velY = speed - Math.abs(Actor.player.velY);
            if (Engine.randomInRange(1, 3) < 3)
                Actor.player.velY = -Actor.player.velY;
        } else {
            Actor.player.velX = Engine.randomInRange(-Actor.player.velX,  (Actor.player.velX >> 1));
            Actor.player.velY = speed - Math.abs(Actor.player.velY);
            if (Engine.randomInRange(1, 3) < 3)
                Actor.player.velY = -Actor.player.velY;
        }
        speed = Engine.dist(Actor.player.velX, Actor.player.velY);
        dirX = 0;
        dirY = 0;
        // A stopped ball keeps a zero direction, which avoids dividing by zero.
        if (speed != 0) {
            dirX = (Actor.player.velX << 8) / speed;
            dirY = (Actor.player.velY << 8) / speed;
        }
        // The deflection always pops the ball up, by between half and all of its horizontal speed.
        Actor.player.velZ = Engine.randomInRange(speed >> 1, speed);
    }

    // face: 1 = z plane, 2 = y plane, 3 = x plane
    private static void bounceOff(int face, int plane, int percent) {
        // Every bounce replaces the gravity and the gains, whatever the ball was doing before.
        player.gravity = 192;
        slowGain = 64;
        fastGain = 80;
        // Each face keeps percent / 256 of every component and reverses the one normal to the
        // plane; for example, percent 64 keeps a quarter. If the next step would not carry the
        // ball to the far side of the plane, it is moved one whole unit past it.
        if (face == 1) {
            player.velX = (player.velX * percent) >> 8;
            player.velY = (player.velY * percent) >> 8;
            player.velZ = -((player.velZ * percent) >> 8);
            if (player.velZ > 0) {
                if (((player.posZ + player.velZ) >> 8) <= plane)
                    player.posZ = (plane + 1) << 8;
            } else if (player.velZ < 0 && ((player.posZ + player.velZ) >> 8) >= plane)
                player.posZ = (plane - 1) << 8;
        } else if (face == 2) {
            player.velX = (player.velX * percent) >> 8;
            player.velY = -((player.velY * percent) >> 8);
            player.velZ = (player.velZ * percent) >> 8;
            if (player.velY > 0) {
                if (((player.posY + player.velY) >> 8) <= plane)
                    player.posY = (plane + 1) << 8;
            } else if (player.velY < 0 && (((player.posY + player.velY) >> 8) >= plane))
                player.posY = (plane - 1) << 8;
        } else if (face == 3) {
            player.velX = -((player.velX * percent) >> 8);
            player.velY = (player.velY * percent) >> 8;
            player.velZ = (player.velZ * percent) >> 8;
            if (player.velX > 0) {
                if (((player.posX + player.velX) >> 8) <= plane)
                    player.posX = (plane + 1) << 8;
            } else if (player.velX < 0 && (((player.posX + player.velX) >> 8) >= plane))
                player.posX = (plane - 1) << 8;
        }
        int mag = Engine.dist(player.velX, player.velY);
        dirX = 0;
        dirY = 0;
        if (mag != 0) {
            dirX = (player.velX << 8) / mag;
            dirY = (player.velY << 8) / mag;
        } else {
            // A fully stopped ball gets a small fixed direction of 16 on both axes, so computeDrag
            // still has a direction to work with.
            dirX = 256 >> 4;
            dirY = 256 >> 4;
        }
        // Mode 3 with moved and ready set makes the next tick recompute the landing point, with
        // minimum drag applied.
        mode = 3;
        moved = true;
        ready = true;
    }

    /**
     * Intersects the segment from the current position to trail point 0 with the plane axis =
     * plane, in whole units. If the hit point lies in the given box, the actor is snapped onto the
     * plane there.
     */
    public boolean crossesEdge(int axis, int plane, int min1, int max1, int max2, int min2) {
        int h1, h2, depth, bh1, bh2, bdepth;
        if (axis == 1) { // z plane
            h1 = posX >> 8;
            h2 = posY >> 8;
            depth = posZ >> 8;
            bh1 = trailX[0] >> 8;
            bh2 = trailY[0] >> 8;
            bdepth = trailZ[0] >> 8;
        } else if (axis == 2) { // y plane
            h1 = posX >> 8;
            h2 = posZ >> 8;
            depth = posY >> 8;
            bh1 = trailX[0] >> 8;
            bh2 = trailZ[0] >> 8;
            bdepth = trailY[0] >> 8;
        } else { // x plane
            h1 = posY >> 8;
            h2 = posZ >> 8;
            depth = posX >> 8;
            bh1 = trailY[0] >> 8;
            bh2 = trailZ[0] >> 8;
            bdepth = trailX[0] >> 8;
        }
        int ix, iy;
        if (depth == plane) {
            ix = h1;
            iy = h2;
        } else if ((depth < plane && bdepth > plane) || (depth > plane && bdepth < plane)) {
            // Linear interpolation to the plane. With depth 520, bdepth 536, plane 528, h1 10 and
            // bh1 18: ix = (80 + 144) / 16 = 14.
            ix = (h1 * (bdepth - plane) + bh1 * (plane - depth)) / (bdepth - depth);
            iy = (h2 * (bdepth - plane) + bh2 * (plane - depth)) / (bdepth - depth);
        } else return false;
        boolean crossed = inBox(ix, iy, min1, max1, max2, min2);
        if (crossed) {
            if (axis == 1) {
                posX = ix << 8;
                posY = iy << 8;
                posZ = plane << 8;
            } else if (axis == 2) {
                posX = ix << 8;
                posY = plane << 8;
                posZ = iy << 8;
            } else {
                posX = plane << 8;
                posY = ix << 8;
                posZ = iy << 8;
            }
        }
        return crossed;
    }

    private void bounceWalls() {
        int startX = posX;
        // A ball on the negative-x side is mirrored, along with its velocity, direction and first
        // trail point, so one set of right-goal checks covers both goals; the mirror is undone at
        // the end.
        if (startX < 0) {
            velX = -velX;
            posX = -posX;
            dirX = -dirX;
            trailX[0] = -trailX[0];
        }
        // The goal frame is tested only beyond x 464, and only once past the goal line or while
        // moving outward.
        if (posX > (464 << 8) && (posX >= (528 << 8) || velX >= 0)) {
            // Faces are tried in a fixed order, and only the first hit bounces: roof, both side
            // nets, back net, then the front frame.
            if (crossesEdge(1, 40, 528, 558, 38, -38)) { // top face
                    if (velZ > 0) {
                        // A ball rising into the roof is slowed to a quarter and kept inside the
                        // net's x and y bounds for its next step; a falling ball bounces with its
                        // full speed.
                        bounceOff(1, 40, 64);
                        if (posX + velX > (558 << 8))
                            posX = (558 - (velX >> 8)) << 8;
                        if (velY >= 0 && posY + velY > (38 << 8))
                            posY = (38 - (velY >> 8)) << 8;
                        if (velY <= 0 && posY + velY < (-38 << 8))
                            posY = (-38 - (velY >> 8)) << 8;
                    } else
                        bounceOff(1, 40, 256);
            } else if (crossesEdge(2, -38, 528, 558, 40, 0)) { // side at y = -38
                    bounceOff(2, -38, 64);
                    if (posX + velX > (558 << 8))
                        posX = (558 - (velX >> 8)) << 8;
                    if (velZ >= 0 && posZ + velZ > (40 << 8))
                        posZ = (40 - (velZ >> 8)) << 8;
            } else if (crossesEdge(2, 38, 528, 558, 40, 0)) { // side at y = 38
                    bounceOff(2, 38, 64);
                    if (posX + velX > (558 << 8))
                        posX = (558 - (velX >> 8)) << 8;
                    if (velZ >= 0 && posZ + velZ > (40 << 8))
                        posZ = (40 - (velZ >> 8)) << 8;
            } else if (crossesEdge(3, 558, -38, 38, 40, 0)) { // back at x = 558
                    bounceOff(3, 558, 64);
                    if (velZ >= 0 && posZ + velZ > (40 << 8))
                        posZ = (40 - (velZ >> 8)) << 8;
                    if (velY >= 0 && posY + velY > (38 << 8))
                        posY = (38 - (velY >> 8)) << 8;
                    if (velY <= 0 && posY + velY < (-38 << 8))
                        posY = (-38 - (velY >> 8)) << 8;
            } else if (velX > 0 && crossesEdge(3, 528, -38, 38, 44, 36)) { // front plane, z 36..44
                    bounceOff(3, 528, 128);
                    int len = Engine.dist(velX, velZ);
                    if (Engine.randomInRange(0, 1) == 0) {
                        velX = Engine.randomInRange(velX, velX >> 1);
                        velZ = len - Math.abs(velX);
                        if (Engine.randomInRange(0, 1) == 0) velZ = -velZ;
                    } else {
                        velX = Engine.randomInRange(-velX, velX >> 1);
                        velZ = len - Math.abs(velX);
                        if (Engine.randomInRange(0, 1) == 0) velZ = -velZ;
                    }
                    // Reads the static ball's velocity, which is this object's own when tick runs
                    // on the ball.
                    len = Engine.dist(player.velX, player.velY);
                    dirX = 0;
                    dirY = 0;
                    if (len != 0) {
                        dirX = (player.velX << 8) / len;
                        dirY = (player.velY << 8) / len;
                    }
                    // A ball still moving outward is pushed one unit inside the goal line so it
                    // does not hit the frame again next tick.
                    if (velX > 0)
                        if ((posX + player.velX) >> 8 <= 528)
                            posX = (528 << 8) + (1 << 8);
                    Engine.setBallState(0);
            } else if (velX > 0 && crossesEdge(3, 528, -42, -34, 40, 0)) { // front plane, y -42..-34
                    bounceOff(3, 528, 128);
                    int len = Engine.dist(velX, velY);
                    if (Engine.randomInRange(0, 1) == 0) {
                        velX = Engine.randomInRange(velX, velX >> 1);
                        velY = len - Math.abs(velY);
                        if (Engine.randomInRange(0, 1) == 0) velY = -velY;
                    } else {
                        velX = Engine.randomInRange(-velX, velX >> 1);
                        velY = len - Math.abs(velY);
                        if (Engine.randomInRange(0, 1) == 0) velY = -velY;
                    }
                    len = Engine.dist(player.velX, player.velY);
                    dirX = 0;
                    dirY = 0;
                    if (len != 0) {
                        dirX = (player.velX << 8) / len;
                        dirY = (player.velY << 8) / len;
                    }
                    if (velX > 0)
                        if ((posX + player.velX) >> 8 <= 528)
                            posX = (528 << 8) + (1 << 8);
                    Engine.setBallState(0);
            } else if (velX > 0 && crossesEdge(3, 528, 34, 42, 40, 0)) { // front plane, y 34..42
                    bounceOff(3, 528, 128);
                    int len = Engine.dist(velX, velY);
                    if (Engine.randomInRange(0, 1) == 0) {
                        velX = Engine.randomInRange(velX, velX >> 1);
                        velY = len - Math.abs(velY);
                        if (Engine.randomInRange(0, 1) == 0) velY = -velY;
                    } else {
                        velX = Engine.randomInRange(-velX, velX >> 1);
                        velY = len - Math.abs(velY);
                        if (Engine.randomInRange(0, 1) == 0) velY = -velY;
                    }
                    len = Engine.dist(player.velX, player.velY);
                    dirX = 0;
                    dirY = 0;
                    if (len != 0) {
                        dirX = (player.velX << 8) / len;
                        dirY = (player.velY << 8) / len;
                    }
                    if (velX > 0)
                        if ((posX + player.velX) >> 8 <= 528)
                            posX = (528 << 8) + (1 << 8);
                    Engine.setBallState(0);
            }
        }
        if (startX < 0) {
            velX = -velX;
            posX = -posX;
            dirX = -dirX;
            trailX[0] = -trailX[0];
        }
    }

    /**
     * Perimeter barriers beyond the pitch, each up to height 30, checked only when the ball is
     * past the pitch line and moving toward them. The first hit bounces at half speed and ends the
     * check.
     */
    public void bounceBarriers() {
        if (velY > 0 && posY > (336 << 8))
            if (crossesEdge(2, 426, -676, 496, 30, 0)) {
                    bounceOff(2, 426, 128);
                    return;
            }
        if (velY < 0 && posY < (-336 << 8))
            if (crossesEdge(2, (-336 - 40), -554, (34 + 533), 30, 0)) {
                    bounceOff(2, -336 - 40, 128);
                    return;
            }
        if (velX > 0 && posX > (528 << 8))
            if (crossesEdge(3, (528 + 75), -336, 312, 30, 0)) {
                    bounceOff(3, (528 + 75), 128);
                    return;
            }
        if (velX < 0 && posX < (-336 << 8))
            if (crossesEdge(3, (-528 - 147), -248, 426, 30, 0)) {
                    bounceOff(3, (-528 - 147), 128);
            }
    }

    private void stepPhysics() {
        bounceWalls();
        bounceBarriers();
    }

    private void computeDrag() {
        int drag;
        // Fast balls (over 1 << 10), unready lofted balls and mode 5 use the ground or air gain;
        // slower chips use 24, everything else 32.
        if (Engine.dist(velX, velY) > (1 << 10) || mode == 1 && !ready || mode == 5)
            drag = (posZ <= 0) ? slowGain : fastGain;
        else if (mode == 4)
            drag = 24;
        else
            drag = 32;
        dragX = (dirX * drag) >> 8;
        // Once ready, or in any mode other than 0 and 1, drag has a minimum size of 16 (12 for
        // chips) so the ball stops instead of creeping. For example, dirX 10 with drag 32 gives 1,
        // raised to 16.
        if (ready || mode != 1 && mode != 0)
            if (mode == 4) {
                if (dragX >= 0 && dragX < 12) dragX = 12;
                if (dragX < 0 && dragX > -12) dragX = -12;
            } else {
                if (dragX >= 0 && dragX < 16) dragX = 16;
                if (dragX < 0 && dragX > -16) dragX = -16;
            }
        dragY = (dirY * drag) >> 8;
        if (ready || mode != 1 && mode != 0)
            if (mode == 4) {
                if (dragY >= 0 && dragY < 12) dragY = 12;
                if (dragY < 0 && dragY > -12) dragY = -12;
            } else {
                if (dragY >= 0 && dragY < 16) dragY = 16;
                if (dragY < 0 && dragY > -16) dragY = -16;
            }
    }

    private void applyDrag() {
        // Drag is removed along the direction of travel, and a velocity that would pass zero
        // stops. For example, velX 20 with dragX 16 becomes 4, and on the next tick 4 is at most
        // 16, so it becomes 0.
        if (dirX >= 0 && velX <= dragX || dirX <= 0 && velX >= dragX)
            velX = 0;
        else
            velX -= dragX;
        if (dirY >= 0 && velY <= dragY || dirY <= 0 && velY >= dragY)
            velY = 0;
        else
            velY -= dragY;
    }

    private void predictPath() {
        // A pass, or a ball at rest, targets the farthest trail point; anything airborne is
        // simulated until it lands.
        if (mode == 0 || posZ <= 0 && velZ == 0) {
            targetX = trailX[4];
            targetY = trailY[4];
        } else {
            int saveX = posX;
            int saveY = posY;
            int saveZ = posZ;
            int saveVX = velX;
            int saveVY = velY;
            int saveVZ = velZ;
            posX += velX;
            posY += velY;
            posZ += velZ;
            // The first simulated step uses the air gain, with no minimum drag.
            dragX = (dirX * fastGain) >> 8;
            dragY = (dirY * fastGain) >> 8;
            // The loop ends only as gravity brings the height back to zero or below.
            while (posZ > 0) {
                velZ -= gravity;
                computeDrag();
                applyDrag();
                posX += velX;
                posY += velY;
                posZ += velZ;
            }
            targetX = posX;
            targetY = posY;
            // Position and velocity are restored, but dragX and dragY keep their simulated values
            // until integrate recomputes them.
            posX = saveX;
            posY = saveY;
            posZ = saveZ;
            velX = saveVX;
            velY = saveVY;
            velZ = saveVZ;
        }
        moved = false;
    }

    private void integrate() {
        // On landing, a ball falling slower than 768 per tick settles. A faster one bounces at
        // half its vertical speed: -2000 becomes 1000, and outside modes 0 and 5 it also gains a
        // forward push of 1000 >> 3 = 125 along its direction.
        if (velZ < 0 && posZ <= 0) {
            if (velZ >= -768) {
                posZ = 0;
                velZ = 0;
                if (mode != 0 && mode != 5) moved = true;
            } else {
                velZ = -(velZ >> 1);
                if (mode != 0 && mode != 5) {
                    int cut = velZ >> 3;
                    velX += (dirX * cut) >> 8;
                    velY += (dirY * cut) >> 8;
                    moved = ready = true;
                }
            }
        } else if (posZ != 0 || velZ != 0)
            velZ -= gravity;
        // Drag is recomputed and applied every tick, even while the ball rests on the ground.
        computeDrag();
        applyDrag();
    }

    public void tick() {
        // In matchMode 4, held keys move the ball 10 whole units per tick and stop it; two other
        // keys launch a pass, or a lofted ball to height 7680, toward the origin.
        if (Engine.matchMode == 4) {
            if (Engine.keyHeld(64)) {
                posX -= (1 << 8) * 10;
                velX = 0;
                velZ = 0;
                velY = 0;
                mode = 6;
            } else if (Engine.keyHeld(4)) {
                posX += (1 << 8) * 10;
                velX = 0;
                velZ = 0;
                velY = 0;
                mode = 6;
            } else if (Engine.keyHeld(1)) {
                posY -= (1 << 8) * 10;
                velX = 0;
                velZ = 0;
                velY = 0;
                mode = 6;
            } else if (Engine.keyHeld(16)) {
                posY += (1 << 8) * 10;
                velX = 0;
                velZ = 0;
                velY = 0;
                mode = 6;
            } else if (Engine.keyHeld(512)) {
                posZ -= (1 << 8) * 10;
                if (posZ < 0) posZ = 0;
                velX = 0;
                velZ = 0;
                velY = 0;
                mode = 6;
            } else if (Engine.keyHeld(2048)) {
                posZ += (1 << 8) * 10;
                if (posZ < 0) posZ = 0;
                velX = 0;
                velZ = 0;
                velY = 0;
                mode = 6;
            } else if (Engine.keyHeld(256)) {
                kickBall(0, 0, 0, 0);
            } else if (Engine.keyHeld(1024)) {
                kickBall(1, 0, 0, 7680);
            }
        }
        switch (mode) {
            // At rest the target simply follows the ball, and no physics runs.
            case 6:
                targetX = posX;
                targetY = posY;
                return;
            case 0:
                // Every fifth ready frame, if the target has drifted more than 1 << 10 from the
                // farthest trail point, the path is marked for recomputing. frameCounter is shared
                // static state.
                if (ready) {
                    frameCounter++;
                    if (!moved && frameCounter == 5) {
                        if (Engine.dist(targetX - trailX[4], targetY - trailY[4]) > (1 << 10)) {
                            moved = true;
                        }
                        frameCounter = 0;
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            case 7:
                // Mode 7 subtracts drag only while it does not flip the velocity's sign. glideTo
                // and dribbleBall zero the drag, so the velocity stays constant. The early return
                // skips bounces and path updates.
                if ((velX - dragX) * dragX >= 0)
                    velX -= dragX;
                else
                    velX = 0;
                if ((velY - dragY) * dragY >= 0)
                    velY -= dragY;
                else
                    velY = 0;
                if (posZ > 0)
                    velZ -= gravity;
                else
                    velZ = 0;
                if (velX == 0 && velY == 0 && velZ == 0) {
                    posZ = 0;
                    mode = 6;
                }
                return;
            default:
                return;
        }
        // Collisions use trail point 0 from the last predictTrail, so they run before integrate
        // changes the velocity.
        stepPhysics();
        integrate();
        if (moved) predictPath();
        // A ball with no velocity left is put on the ground and returned to mode 6.
        if (velX == 0 && velY == 0 && velZ == 0) {
            posZ = 0;
            mode = 6;
        }
    }
}
