/*
 * Drives the player's car along a road 640 pixels long that wraps around, with three road levels
 * at y 40, 82 and 124 whose segments are read from the scene's layout table. updateState moves the
 * car between levels one frame at a time: it handles falls off road ends, short and long jumps,
 * and turns. checkCollisions marks the road under the car, ends the level once all of it is
 * marked, and resolves contact with the scene's sprites. shoot, cullObjects and
 * removeCollidingPairs manage the shots vector. draw paints, but it also advances the timed
 * animations, so it changes mode and state as well.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two separate state machines drive the car. actionMode picks the images and the collision rules.
 * state tracks vertical motion, turning and the hit flash. draw and checkCollisions change
 * actionMode, while updateState and the invincible branch of draw change state.
 */
public class PlayerCar
{
    /**
     * Plain car sprite, drawn when idle or at the peak of a jump, and under the sweat drops during
     * a crash.
     */
    Image normalImage;
    /**
     * Used for every invincible frame, with the hit overlay added in STATE_HIT.
     */
    Image invincibleImage;
    /**
     * Drawn 14 px above the car's bottom during the crash sequence.
     */
    Image sweatImage;
    /**
     * Drawn centred on xPos while a turn state is shown, flipped for a left turn.
     */
    Image turnImage;
    Image jumpImage;
    Image fallImage;
    /**
     * hitImage1 and hitImage2 alternate over the two draw calls of STATE_HIT.
     */
    Image hitImage1;
    Image hitImage2;
    /**
     * tireImage1 and tireImage2 are shown for one draw call each in MODE_POWER_UP, before
     * invincibility starts.
     */
    Image tireImage1;
    Image tireImage2;
    /**
     * Shared canvas. Its scene supplies the scroll values, the road layout, the road cells, the
     * sprites and the travel direction that every method here reads.
     */
    GameCanvas2 game;
    /**
     * Changes in mode: NORMAL goes to POWER_UP on a super pickup, POWER_UP goes to INVINCIBLE
     * after two draws, INVINCIBLE goes back to NORMAL when animTimer runs out, and NORMAL goes to
     * CRASH on harmful contact.
     */
    int actionMode=MODE_NORMAL;
    final static int MODE_NORMAL=0;
    final static int MODE_INVINCIBLE=1;
    final static int MODE_POWER_UP=2;
    final static int MODE_CRASH=3;
    int state=STATE_IDLE;
    /**
     * Used in two ways. In STATE_HIT it holds the state to resume after the flash. In STATE_FALL
     * it selects the kind of fall: PEAK or FALL means falling back after a jump, and IDLE means
     * dropping off a road end.
     */
    int nextState=STATE_IDLE;
    /**
     * Counts updateState calls while a turn state is held; the turn completes on the second call.
     */
    int stateTimer;
    final static int STATE_IDLE=0;
    final static int STATE_RISE=1;
    final static int STATE_PEAK=2;
    final static int STATE_FALL=3;
    final static int STATE_TURN_LEFT=4;
    final static int STATE_TURN_RIGHT=5;
    final static int STATE_HIT=6;
    int facing=FACING_RIGHT;
    /**
     * Differs from facing only while draw slides the car to its new resting x; the slide copies
     * facing into it when it ends.
     */
    int lastFacing=FACING_RIGHT;
    final static byte FACING_LEFT=0;
    final static byte FACING_RIGHT=1;
    /**
     * JUMP_SHORT rises 24 px above the lane and comes back down. Any other value takes the
     * long-jump path, which can reach the level above.
     */
    int jumpKind;
    final static int JUMP_LONG=0;
    final static int JUMP_SHORT=1;
    /**
     * Screen x of the car's anchor. The slide leaves it at 48 when facing right and 80 when facing
     * left. The car's place on the road is (abs(scrollX) + xPos) % 640.
     */
    int xPos=48;
    /**
     * Screen y of the car's bottom; equals lane while the car rests on a level.
     */
    int yPos=40;
    /**
     * Resting level: 40, 82 or 124. The switches in updateState handle only these three values.
     */
    int lane=40;
    final static int LANE_GAP=14;
    final static int NEAR_OFFSET=25;
    final static int FAR_OFFSET=20;
    /**
     * Horizontal extent, in pixels, that the collision tests give the car.
     */
    final static int SIDE_OFFSET=25;
    /**
     * Counts updateState calls spent at the top of a jump before the fall begins.
     */
    int peakFrames;
    /**
     * Invincibility length in draw calls; it is reset to 100 when a spell ends, so the next one is
     * just as long.
     */
    int animTimer = 100;
    /**
     * Gates the motion part of updateState. This class sets it true only when a fall off a road
     * end starts. It is cleared on landing and at the end of the turn slide in draw.
     */
    boolean busy = false;
    /**
     * Set when a turn state completes and cleared when the slide in draw finishes. While set, the
     * idle drawing and the collision span use the opposite anchor side.
     */
    boolean turning = false;
    /**
     * Steps 0, 8, …, 56 during the turn slide.
     */
    int turnFrame = 0;
    /**
     * Alternates the two tire images; a second power-up frame ends the flash.
     */
    int flashPhase = 0;
    /**
     * Counts crash frames from 0 to 20, then goes back to 0.
     */
    int sweatFrame = 0;
    int hitPhase = 0;
    /**
     * Decremented at the moment of harmful contact, so the crash sequence sees the count that is
     * already reduced.
     */
    int lives = 3;
    int score = 0;      
    boolean levelDone = false;
    Vector shots=new Vector();
    /**
     * Starts at 10, goes down by one per shot fired and up by one per gas box.
     */
    int bullets=10;
    /**
     * Working flag for "no road at this x on this level". Every use in updateState sets it back to
     * false, so each check starts from false.
     */
    boolean blocked=false;
    boolean pendingFlag=false;
    /**
     * Cleared when a long jump finds road overhead at its check point. The peak block resets it in
     * the same call.
     */
    boolean canMove=true;


    /**
     * Loads every sprite from the /res folder at construction, so draw can run straight away.
     */
    public PlayerCar(GameCanvas2 game) {
        this.game=game;
        try
        {
            normalImage=Image.createImage("/res/carNormal.png");
            invincibleImage=Image.createImage("/res/carWD.png");
            turnImage=Image.createImage("/res/carZS.png");
            jumpImage=Image.createImage("/res/carJump.png");
            fallImage=Image.createImage("/res/carFall.png");
            hitImage1=Image.createImage("/res/hit1.png");
            hitImage2=Image.createImage("/res/hit2.png");
            tireImage1=Image.createImage("/res/carT1.png");
            tireImage2=Image.createImage("/res/carT2.png");
            sweatImage=Image.createImage("/res/sweat.png");
        }
        catch (IOException e)
        { }
    }
    /**
     * Paints the shots, then the car for the current mode and state. It also moves the per-frame
     * counters (turn slide, animTimer, hit, flash and sweat phases), so each call is one animation
     * frame.
     */
    public void draw(Graphics g) {
        // slide the car across the screen after it has changed direction
        if (turning) {
            // Turning right: six 8 px steps leftward (turnFrame 8 to 48, 48 px in total), then at
            // turnFrame 56 the car snaps to x 48, and turning and busy are cleared.
            if (facing == FACING_RIGHT && facing != lastFacing) {
                if (turnFrame < 56) {
                    // On the first frame (turnFrame 0) only the counter moves, so the car moves on
                    // six of the seven frames.
                    if (turnFrame >= 8) {
                        xPos -= 8;
                    }
                    turnFrame += 8;
                } else {
                    turnFrame = 0;
                    // Snapping fixes the resting x whatever xPos held when the slide began; for
                    // example, a start at 80 ends the steps at 32 and is then set to 48.
                    xPos = 48;
                    turning = false;
                    lastFacing = facing;
                    busy = false;
                }
            }

            // Mirror of the right turn: steps of 8 px rightward, then a snap to the left-facing
            // resting x of 80.
            if (facing == FACING_LEFT && facing != lastFacing) {
                if (turnFrame < 56) {
                    if (turnFrame >= 8) {
                        xPos += 8;
                    }
                    turnFrame += 8;
                } else {
                    turnFrame = 0;
                    xPos = 80;
                    turning = false;
                    lastFacing = facing;
                    busy = false;
                }
            }
        }

        // The Nokia DirectGraphics wrapper is needed for the FLIP_HORIZONTAL transform used on
        // left-facing sprites.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Shots are painted before the car, so the car covers them where they overlap.
        if (shots != null) {
            for (int i = 0; i < shots.size(); i++) {
                RoadObject obj = (RoadObject) shots.elementAt(i);
                // Shots with direction 0 are drawn as loaded; direction 1 shots are flipped.
                if(obj.direction==0) {
                    if (!obj.wrapped) {
                        // obj.x is a road position, and adding the scene's scroll value gives the
                        // screen x. Shots flagged wrapped use the scene's second scroll value
                        // instead.
                        dg.drawImage(obj.image, obj.x + game.scene.scrollX, obj.y, (Graphics.BOTTOM | Graphics.HCENTER), 0);
                    } else {
                        dg.drawImage(obj.image, obj.x + game.scene.scrollX2, obj.y, (Graphics.BOTTOM | Graphics.HCENTER), 0);
                    }
                }else {
                    if (!obj.wrapped) {
                        dg.drawImage(obj.image, obj.x +game.scene.scrollX, obj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        dg.drawImage(obj.image, obj.x +game.scene.scrollX2, obj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }
        }
        switch (actionMode) {
            case MODE_NORMAL:
                switch (state) {
                    case STATE_IDLE:
                        // At rest, a right-facing car is anchored by its right edge at xPos and a
                        // left-facing one by its left edge. During the slide the anchors swap,
                        // which matches the spans that checkCollisions uses.
                        if(!turning) {
                            if (facing == FACING_LEFT) {
                                dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                            }
                            else
                                dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                        }else{
                            if (facing == FACING_LEFT)
                                dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), DirectGraphics.FLIP_HORIZONTAL);
                            else
                                dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), 0);
                        }
                        break;
                    case STATE_RISE:
                        if (facing == FACING_LEFT) {
                            dg.drawImage(jumpImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL );
                        } else {
                            dg.drawImage(jumpImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                        }
                        break;

                    case STATE_PEAK:
                        if (facing == FACING_LEFT) {
                            dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                        }
                        break;

                    case STATE_FALL:
                        if (facing == FACING_LEFT) {
                            dg.drawImage(fallImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            dg.drawImage(fallImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                        }
                        break;
                    // Turn poses are centred on xPos, not edge-anchored like the other states.
                    case STATE_TURN_LEFT:
                        dg.drawImage(turnImage,xPos, yPos, (Graphics.BOTTOM | Graphics.HCENTER), DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case STATE_TURN_RIGHT:
                        dg.drawImage(turnImage,xPos, yPos, (Graphics.BOTTOM | Graphics.HCENTER), 0);
                        break;
                }
                break;

            // In invincible mode each draw call uses one tick of animTimer in the states handled
            // below. The turn states have no case here, so they draw nothing and use no time.
            case MODE_INVINCIBLE:
                switch (state) {
                    case STATE_IDLE:
                        if (animTimer > 0) {
                            animTimer--;
                            if (facing == FACING_RIGHT) {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                            } else {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            // The call that finds the timer at zero draws no car; it only switches
                            // back to normal mode, and normal drawing resumes on the next call.
                            actionMode = MODE_NORMAL;
                            animTimer = 100;
                        }
                        System.gc();
                        break;
                    case STATE_RISE:
                        if (animTimer > 0) {
                            animTimer--;
                            if (facing == FACING_RIGHT) {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                            } else {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            actionMode = MODE_NORMAL;
                            animTimer = 100;
                        }
                        System.gc();
                        break;
                    case STATE_PEAK:
                        if (animTimer > 0) {
                            animTimer--;
                            if (facing == FACING_RIGHT) {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                            } else {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            actionMode = MODE_NORMAL;
                            animTimer = 100;
                        }
                        System.gc();
                        break;
                    case STATE_FALL:
                        if (animTimer > 0) {
                            animTimer--;
                            if (facing == FACING_RIGHT) {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                            } else {
                                dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            actionMode = MODE_NORMAL;
                            animTimer = 100;
                        }
                        System.gc();
                        break;
                    // Two-frame hit flash: hitImage1 and then hitImage2 overlaid on the car. After
                    // the second frame, state goes back to the nextState saved when the collision
                    // set STATE_HIT.
                    case STATE_HIT:
                        if (animTimer > 0) {
                            animTimer--;
                            if (hitPhase == 0) {
                                if (facing == FACING_RIGHT) {
                                    dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                                    // The overlay is anchored on the other side of xPos from the
                                    // car body.
                                    dg.drawImage(hitImage1, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), 0);
                                } else {
                                    dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                                    dg.drawImage(hitImage1, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), DirectGraphics.FLIP_HORIZONTAL);
                                }
                                hitPhase = 1;
                            } else if (hitPhase == 1) {
                                if (facing == FACING_RIGHT) {
                                    dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                                    dg.drawImage(hitImage2, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), 0);
                                } else {
                                    dg.drawImage(invincibleImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                                    dg.drawImage(hitImage2, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), DirectGraphics.FLIP_HORIZONTAL);
                                }
                                hitPhase = 0;
                                state = nextState;
                            }

                        } else {
                            actionMode = MODE_NORMAL;
                            animTimer = 100;
                        }
                        System.gc();
                        break;
                }
                break;

            // The power-up lasts exactly two draw calls. Then invincibility begins with animTimer
            // at 100, the value it is reset to whenever a spell ends.
            case MODE_POWER_UP:
                if (flashPhase == 0) {
                    if (facing == FACING_RIGHT) {
                        dg.drawImage(tireImage1, xPos, yPos, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    } else {
                        dg.drawImage(tireImage1, xPos, yPos, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    flashPhase = 1;
                } else {
                    if (facing == FACING_RIGHT) {
                        dg.drawImage(tireImage2, xPos, yPos, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    } else {
                        dg.drawImage(tireImage2, xPos, yPos, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    flashPhase = 0;
                    actionMode = MODE_INVINCIBLE;
                }
                break;

            // Crash sequence: on call 0 only the sweat drops are drawn, on calls 1 to 19 the car
            // and the drops, and on the 21st call the scene stops.
            case MODE_CRASH:
                if (sweatFrame == 0) {
                    dg.drawImage(sweatImage, xPos, yPos - 14, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    sweatFrame++;
                } else if (sweatFrame < 20) {
                    if (facing == FACING_RIGHT) {
                        dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.RIGHT), 0);
                        dg.drawImage(sweatImage, xPos, yPos - 14, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    } else {
                        dg.drawImage(normalImage, xPos, yPos, (Graphics.BOTTOM | Graphics.LEFT), DirectGraphics.FLIP_HORIZONTAL);
                        dg.drawImage(sweatImage, xPos, yPos - 14, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    sweatFrame++;
                } else {
                    // Lives were already reduced at impact. For example, a crash with 1 life left
                    // leaves 0 and ends in STATE_OUT_OF_LIVES, while 2 lives leave 1 and end in
                    // STATE_LOSE.
                    if (lives > 0) {
                        game.state = GameCanvas2.STATE_LOSE;
                    } else {
                        game.state = GameCanvas2.STATE_OUT_OF_LIVES;
                    }
                    game.scene.playing = false;
                    sweatFrame = 0;
                }
                break;
        }
    }

    /**
     * Runs these steps in order: the level-completion test, marking road under the car, sprite
     * contacts by mode, then shots against police.
     */
    public void checkCollisions() {
        // the level is done once every cell of every road segment is marked
        segments:
        for(int i=0;i<game.scene.roadCells.size();i++) {
            // Each cell overwrites levelDone, and the first unmarked cell leaves the labelled loop
            // with it false. An empty roadCells list leaves levelDone at its previous value.
            byte[][] cells=(byte[][])game.scene.roadCells.elementAt(i);
            for(int j=0;j<cells[0].length;j++){
                levelDone=cells[0][j]==1;
                if (!levelDone) {
                    break segments;
                }
            }
        }
        // Levels run up to 6. Completing level 5 moves on to 6 with STATE_FUNDS, while completing
        // level 6 leaves the level at 6 and shows STATE_CONGRATULATIONS.
        if (levelDone){
            game.state = GameCanvas2.STATE_FUNDS;
            game.scene.playing = false;
            if (game.level < 6) {
                game.level++;
            } else {
                game.state = GameCanvas2.STATE_CONGRATULATIONS;
            }
        }
        // No road is marked while a turn pose is held.
        if(state!=STATE_TURN_LEFT&&state!=STATE_TURN_RIGHT){
            for(int i=0;i<game.scene.layout[0].length;i++){
                // Each row of layout[0] is read as start x, level y and length, and the same index
                // i picks the segment's cells in roadCells. Only segments on the level exactly
                // equal to yPos count, so a jump marks road only at moments when yPos lands on a
                // level value.
                if(game.scene.layout[0][i][1]==yPos){
                    // The car's place on the 640 px road, measured from the anchor; for example,
                    // scrollX -600 with xPos 48 gives 648 % 640 = 8.
                    int distX = (Math.abs(game.scene.scrollX)+xPos)%640;
                    // mark the road cell under the car as driven over
                    if (distX >= game.scene.layout[0][i][0] && distX <= game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) {
                        byte[][] cells = (byte[][]) game.scene.roadCells.elementAt(i);
                        // Cells are 8 px wide. Segments whose cells array has 160 rows, or that
                        // end exactly at 640, use (distX - start) / 8. The others subtract one
                        // except at distX == start. For example, with start 100 and length 80: 108
                        // maps to cell 0, and the inclusive end 180 maps to 9, not 10.
                        if (cells.length == 160) {
                            cells[0][(distX - game.scene.layout[0][i][0]) / 8] = 1;
                        } else if (game.scene.layout[0][i][0] + game.scene.layout[0][i][2] == 640) {
                            cells[0][(distX - game.scene.layout[0][i][0]) / 8] = 1;
                        } else if (distX == game.scene.layout[0][i][0]) {
                            cells[0][(distX - game.scene.layout[0][i][0]) / 8] = 1;
                        } else {
                            cells[0][(distX - game.scene.layout[0][i][0]) / 8 - 1] = 1;
                        }
                    }
                }
            }
        }
        // Contacts are tested only in normal and invincible modes, so sprites are ignored during
        // the power-up flash and the crash.
        if(game.scene.sprites!=null){

            for (int i = 0; i < game.scene.sprites.size(); i++) {
                RoadObject obj=(RoadObject)game.scene.sprites.elementAt(i);
                if(actionMode==MODE_NORMAL) {
                    // A right-facing car at rest spans [x - 25, x], where x = abs(scrollX) + xPos.
                    // During the slide its anchor flips and the span becomes [x, x + 25].
                    if(facing==FACING_RIGHT) {
                        int item_left=obj.x-obj.width/2;
                        int item_right=obj.x+obj.width/2;
                        int car_left;
                        int car_right;
                        if(turning==false) {
                            car_left = Math.abs(game.scene.scrollX)+xPos;
                            car_right=Math.abs(game.scene.scrollX)+xPos-SIDE_OFFSET;
                        }else {
                            car_left=(Math.abs(game.scene.scrollX)+xPos)+SIDE_OFFSET;
                            car_right=(Math.abs(game.scene.scrollX)+xPos);
                        }
                        // Horizontal hit: one of the two car edges lies strictly inside the item's
                        // span. Vertical hit: the car top (yPos - 14) or the car bottom lies
                        // strictly inside the band from obj.y - height to obj.y, or the bottoms
                        // are equal. For example, an item at y 82 with height 20 is hit by a car
                        // resting at 82 through the equal-bottom case.
                        if(((item_left<car_left&&item_right>car_left)||(item_right>car_right&&item_left<car_right))&&(
                                (yPos-14<obj.y&&yPos-14>obj.y-obj.height)||(yPos>obj.y-obj.height&&yPos<obj.y)||(obj.y==yPos))) {
                            switch(obj.type){
                                // Removes the pickup and sets the scene's lifeCount flag to 1.
                                case LevelScene.KIND_LIFE:{
                                    lives++;
                                    game.scene.lifeCount=1;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                }
                                // A speed of 16 marks an obstacle that no longer harms the car:
                                // invincible hits and shot police are given that speed.
                                case LevelScene.KIND_TRUCK:
                                case LevelScene.KIND_MAILBOX:
                                    if(obj.speed!=16){
                                        lives--;
                                        actionMode=MODE_CRASH;
                                        game.playSound(3);
                                    }
                                    break;
                                case LevelScene.KIND_POLICE:
                                    // A police car already destroyed by a shot is only given speed
                                    // 16; contact with an intact one crashes the car.
                                    if(obj.destroyed){
                                        obj.speed=16;
                                        game.playSound(3);
                                    }else{
                                        lives--;
                                        actionMode=MODE_CRASH;
                                    }
                                    break;
                                case LevelScene.KIND_GASBOX:
                                    game.playSound(1);
                                    bullets=bullets+1;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                // Starts the two-frame power-up flash in draw, which then enters
                                // invincibility.
                                case LevelScene.KIND_SUPER:
                                    actionMode=MODE_POWER_UP;
                                    game.scene.superCount+=1;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                case LevelScene.KIND_DOLLAR:
                                    score=score+50;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                            }
                        }
                    }else{
                        // Mirror for a left-facing car: at rest it spans [x, x + 25], and during
                        // the slide it spans [x - 25, x].
                        int item_left=obj.x-obj.width/2;
                        int item_right=obj.x+obj.width/2;
                        int car_left,car_right;
                        if(turning==false) {
                            car_left = Math.abs(game.scene.scrollX)+xPos;
                            car_right=Math.abs(game.scene.scrollX)+xPos+SIDE_OFFSET;
                        }else {
                            car_left=Math.abs(game.scene.scrollX)+xPos-SIDE_OFFSET;
                            car_right=Math.abs(game.scene.scrollX)+xPos;
                        }
                        if(((car_left<item_right&&car_left>item_left)||(car_right>item_left&&car_right<item_right))&&(
                                (yPos-14<obj.y&&yPos-14>obj.y-obj.height)||(yPos>obj.y-obj.height&&yPos<obj.y)||(obj.y==yPos))) {
                            switch(obj.type){
                                case LevelScene.KIND_LIFE:{
                                    lives++;
                                    game.scene.lifeCount=1;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                }
                                case LevelScene.KIND_TRUCK:
                                case LevelScene.KIND_MAILBOX:
                                    if(obj.speed!=16){
                                        lives--;
                                        game.playSound(3);
                                        actionMode=MODE_CRASH;
                                    }
                                    break;
                                case LevelScene.KIND_POLICE:
                                    if(obj.destroyed){
                                        obj.speed=16;
                                    }else{
                                        lives--;
                                        actionMode=MODE_CRASH;
                                    }
                                    break;
                                case LevelScene.KIND_GASBOX:
                                    game.playSound(1);
                                    bullets=bullets+1;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                case LevelScene.KIND_SUPER:
                                    game.scene.superCount+=1;
                                    game.playSound(1);
                                    actionMode=MODE_POWER_UP;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                case LevelScene.KIND_DOLLAR:
                                    score=score+50;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                            }
                        }
                    }
                }
                // This is a separate if after the normal branch, so a mode set by the normal
                // branch for one sprite decides the branch used for the sprites after it.
                if(actionMode==MODE_INVINCIBLE)
                {
                    if(facing==FACING_RIGHT)
                    {
                        int dist_head=(Math.abs(game.scene.scrollX)+xPos);
                        // Same spans as in normal mode, but the car top is taken 20 px above yPos
                        // instead of 14.
                        int dist_foot=(Math.abs(game.scene.scrollX)+xPos)-SIDE_OFFSET;
                        int item_left=obj.x-obj.width/2;
                        int item_right=obj.x+obj.width/2;
                        if(((item_left<dist_head&&item_right>dist_head)||(item_right>dist_foot&&item_left<dist_foot))&&(
                                (yPos-20<obj.y&&yPos-20>obj.y-obj.height)||(yPos>obj.y-obj.height&&yPos<obj.y)||(obj.y==yPos))) {
                            switch(obj.type){
                                case LevelScene.KIND_LIFE: {
                                    lives++;
                                    game.playSound(1);
                                    game.scene.lifeCount = 1;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                }
                                // In invincible mode an obstacle triggers the hit flash, with the
                                // current state saved to resume later. Setting speed 16 stops the
                                // same object from triggering again.
                                case LevelScene.KIND_TRUCK:
                                case LevelScene.KIND_MAILBOX:
                                case LevelScene.KIND_POLICE:
                                    if(obj.speed!=16){
                                        nextState= state;
                                        state=STATE_HIT;
                                        obj.speed=16;
                                    }
                                    break;
                                case LevelScene.KIND_GASBOX:
                                    bullets+=1;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                // Another power-up during invincibility is only counted. animTimer
                                // is not reset, so the spell does not get longer.
                                case LevelScene.KIND_SUPER:
                                    game.playSound(1);
                                    game.scene.superCount+=1;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                case LevelScene.KIND_DOLLAR:
                                    score=score+50;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                            }
                        }
                    }else{
                        // Mirror of the right-facing invincible test, with the car spanning [x, x
                        // + 25].
                        int dist_head=(Math.abs(game.scene.scrollX)+xPos);
                        int dist_foot=(Math.abs(game.scene.scrollX)+xPos)+SIDE_OFFSET;
                        int item_left=obj.x-obj.width/2;
                        int item_right=obj.x+obj.width/2;
                        if(((dist_head<item_right&&dist_head>item_left)||(dist_foot>item_left&&dist_foot<item_right))&&(
                                (yPos-20<obj.y&&yPos-20>obj.y-obj.height)||(yPos>obj.y-obj.height&&yPos<obj.y)||(obj.y==yPos))) {
                            switch(obj.type){
                                case LevelScene.KIND_LIFE:{
                                    lives++;
                                    game.scene.lifeCount=1;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                }
                                case LevelScene.KIND_TRUCK:
                                case LevelScene.KIND_MAILBOX:
                                case LevelScene.KIND_POLICE:
                                    if(obj.speed!=16){
                                        nextState= state;
                                        state=STATE_HIT;
                                        obj.speed=16;
                                    }
                                    break;
                                case LevelScene.KIND_GASBOX:
                                    game.playSound(1);
                                    bullets=bullets+1;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                case LevelScene.KIND_SUPER:
                                    game.scene.superCount+=1;
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                                case LevelScene.KIND_DOLLAR:
                                    score=score+50;
                                    game.playSound(1);
                                    game.scene.sprites.removeElementAt(i);
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // Shots are resolved after the contacts. So a police car shot in this call is still intact
        // during this call's contact test, and only counts as destroyed from the next call on.
        removeCollidingPairs();
        System.gc();
    }

    /**
     * Checks each intact police sprite against the shots moving in the same direction as that
     * police car. An overlapping shot is removed and the police car is marked destroyed, which
     * later makes contact with it harmless.
     */
    private void removeCollidingPairs() {
        if(shots!=null) {
            for (int i = 0; i < game.scene.sprites.size(); i++) {
                RoadObject obj = (RoadObject) game.scene.sprites.elementAt(i);
                if (obj.type == LevelScene.KIND_POLICE) {
                    if(obj.direction==0&&obj.destroyed==false) {
                        for (int m = 0; m < shots.size(); m++) {
                            RoadObject item = (RoadObject) shots.elementAt(m);
                            if (item.direction == 0) {
                                // Horizontal: the shot's right edge or left edge lies strictly
                                // inside the police car's span.
                                if(((item.x + item.width / 2) > (obj.x - obj.width / 2) && (item.x + item.width / 2) < (obj.x + obj.width / 2)) ||((item.x - item.width / 2) < (obj.x + obj.width / 2) && (item.x - item.width / 2) > (obj.x - obj.width / 2))){
                                    // Vertical: the shot's bottom or its top lies strictly inside
                                    // the police car's height band.
                                    if((item.y > (obj.y-obj.height) && item.y < obj.y)||((item.y-item.height)<obj.y && (item.y-item.height)>(obj.y-obj.height))) {
                                        shots.removeElementAt(m);
                                        obj.destroyed = true;
                                    }
                                }
                            }
                        }
                    }
                    if(obj.direction==1&&obj.destroyed==false) {
                        for (int m = 0; m < shots.size(); m++) {
                            RoadObject item = (RoadObject) shots.elementAt(m);
                            if (item.direction == 1) {
                                if(((item.x + item.width / 2) > (obj.x - obj.width / 2) && (item.x + item.width / 2) < (obj.x + obj.width / 2)) ||((item.x - item.width / 2) < (obj.x + obj.width / 2) && (item.x - item.width / 2) > (obj.x - obj.width / 2))){
                                    if((item.y > (obj.y-obj.height) && item.y < obj.y)||((item.y-item.height)<obj.y && (item.y-item.height)>(obj.y-obj.height))) {
                                        shots.removeElementAt(m);
                                        obj.destroyed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no bullets are left. It holds the lock on shots that cullObjects also
     * takes, so adding a shot cannot interleave with moving or culling them.
     */
    public void shoot() {
        boolean isBeyondRoad=false;
        if(bullets>0) {
            synchronized (shots) {
                if (game.scene.direction == 0) {
                    // abs(scrollX) + 50 stays below 640 exactly when abs(scrollX) < 590. Beyond
                    // that, the spawn x is taken mod 640 and the shot is flagged wrapped; for
                    // example, abs(scrollX) 600 gives 650 % 640 = 10.
                    if (Math.abs(game.scene.scrollX) < 590) {
                        int spawnX = Math.abs(game.scene.scrollX) + 50;
                        // The shot starts 5 px above the car's bottom, and its direction code is
                        // 0, the same code the scene uses for rightward travel.
                        RoadObject obj = new RoadObject((byte) 20, spawnX, yPos - 5,(byte)0, isBeyondRoad);
                        bullets--;
                        shots.addElement(obj);
                    } else {
                        // wrap around the end of the 640 pixel road
                        int spawnX = (Math.abs(game.scene.scrollX) + 50) % 640;
                        isBeyondRoad = true;
                        RoadObject obj = new RoadObject((byte) 20, spawnX, yPos - 5, (byte) 0, isBeyondRoad);
                        bullets--;
                        shots.addElement(obj);
                    }
                } else {
                    // Shots for direction 1 spawn 70 px past the scroll position, so wrapping
                    // starts at 570 = 640 - 70; for example, 580 gives 650 % 640 = 10.
                    if (Math.abs(game.scene.scrollX) < 570) {
                        int spawnX = Math.abs(game.scene.scrollX) + 70;
                        RoadObject obj = new RoadObject((byte) 20, spawnX, yPos - 5, (byte) 1, isBeyondRoad);
                        bullets--;
                        shots.addElement(obj);
                    } else {
                        int spawnX = (Math.abs(game.scene.scrollX) + 70) % 640;
                        isBeyondRoad = true;
                        RoadObject obj = new RoadObject((byte) 20, spawnX, yPos - 5, (byte) 1, isBeyondRoad);
                        bullets--;
                        shots.addElement(obj);
                    }
                }
            }
        }
        System.gc();
    }
    /**
     * Moves the shots, then removes them, all under the same lock. It walks the vector from the
     * end, so a removal cannot shift an element that has not been visited yet.
     */
    public void cullObjects() {
        synchronized (shots) {
            moveObjects();
            if (shots != null) {
                // drop shots that have left the visible part of the road
                for (int i = shots.size() - 1; i >= 0; i--) {
                    RoadObject obj = (RoadObject) shots.elementAt(i);
                    // With s = abs(scrollX), a shot is removed when it lies in the 16 px band [s -
                    // 36, s - 20] behind or [s + 148, s + 164] ahead.
                    if (Math.abs(game.scene.scrollX) <= 476 && Math.abs(game.scene.scrollX) >= 36) {
                        if (obj.x <= (Math.abs(game.scene.scrollX) - 20) && obj.x >= (Math.abs(game.scene.scrollX) - 36)||obj.x >= (Math.abs(game.scene.scrollX) + 148)&&obj.x <= (Math.abs(game.scene.scrollX) + 164)) {
                            shots.removeElementAt(i);
                        }
                    } else if (Math.abs(game.scene.scrollX) > 476) {
                        if (obj.x <= (Math.abs(game.scene.scrollX) - 20) && obj.x >= (Math.abs(game.scene.scrollX) - 36)||obj.x >= (Math.abs(game.scene.scrollX) + 148)||obj.x >= (Math.abs(game.scene.scrollX) + 148)%640&&obj.x <= (Math.abs(game.scene.scrollX) + 164)%640) {
                            shots.removeElementAt(i);
                        }

                    } else {
                        // Near the start of the road the band behind would be negative, so any x ≤
                        // s - 20 counts, along with the band's copy at the top, [604 + s, 620 +
                        // s]. For example, s = 10 tests x ≤ -10, [158, 174] and [614, 630].
                        if (obj.x >= (Math.abs(game.scene.scrollX) + 148) && obj.x <= (Math.abs(game.scene.scrollX) + 164)||obj.x <= (Math.abs(game.scene.scrollX) - 20)||obj.x <= 640 - (20 - Math.abs(game.scene.scrollX))&&obj.x >= 640 - (36 - Math.abs(game.scene.scrollX))) {
                            shots.removeElementAt(i);
                        }
                    }
                }
            }
        }
        System.gc();
    }
    /**
     * Only shots whose direction matches the scene's current direction move. The others keep their
     * x until the direction changes back.
     */
    private void moveObjects() {
        if(shots!=null) {
            if (game.scene.direction == 0) {
                for (int i = 0; i < shots.size(); i++) {
                    RoadObject obj = (RoadObject) shots.elementAt(i);
                    if (obj.direction == 0)
                    {
                        // Wrapping example with speed 8: x 636 becomes 644, and the next call
                        // reduces it to 4, marks it wrapped and moves it to 12.
                        if (obj.x < 640)
                            obj.x += obj.speed;
                        else {
                            obj.x = obj.x % 640;
                            obj.wrapped = true;
                            obj.x += obj.speed;
                        }
                        // A wrapped shot goes back to using scrollX once the scroll returns to 0.
                        if (obj.wrapped && Math.abs(game.scene.scrollX) == 0) {
                            obj.wrapped = false;
                        }
                    }
                }
            } else {
                for (int i = 0; i < shots.size(); i++) {
                    RoadObject obj = (RoadObject) shots.elementAt(i);
                    if (obj.direction == 1) {
                        // The shot returns to 640 only when a step lands exactly on 0; for
                        // example, x 40 with speed 8 reaches 0 after five calls.
                        obj.x -= obj.speed;
                        if (obj.x == 0) {
                            obj.x = 640;
                            obj.wrapped = false;
                        }
                        // The wrapped flag is switched by the exact scroll values 636 and 512.
                        if (Math.abs(game.scene.scrollX) == 636 && !obj.wrapped) {
                            obj.wrapped = true;
                        }
                        if (Math.abs(game.scene.scrollX) == 512 && obj.wrapped) {
                            obj.wrapped = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances vertical motion and turns by one frame. The idle check may start a fall. Then,
     * while busy, the turn, rise, peak and fall blocks run in that order within the same call. So
     * a state set by an earlier block is handled by a later one at once: for example, the call
     * whose rise reaches the top also counts the first peak frame.
     */
    public void updateState() {
        // start falling when there is no road under the car on its current level
        if(state==STATE_IDLE){
            // Only levels 40 and 82 are checked, so a car resting on the bottom level 124 never
            // starts a fall.
            switch (lane) {
                case 40:
                    if (facing==FACING_RIGHT) {
                        // The road position (abs(scrollX) + xPos) % 640 must lie in [start, start
                        // + length] of a segment on this level, with both ends included. The first
                        // segment that covers it clears blocked and stops the loop, so blocked
                        // ends true only when the level has segments and none of them covers the
                        // car. Both facings run the same test.
                        for (int i = 0; i < game.scene.layout[0].length; i++) {
                            if (game.scene.layout[0][i][1] == 40) {
                                if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= ((Math.abs(game.scene.scrollX)+xPos)%640))
                                        && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                ) {
                                    blocked = false;
                                    break;
                                } else {
                                    blocked = true;
                                }
                            }
                        }
                    }else {
                        for (int i = 0; i < game.scene.layout[0].length; i++) {
                            if (game.scene.layout[0][i][1] == 40) {
                                if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= ((Math.abs(game.scene.scrollX)+xPos)%640))
                                        && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                )
                                {blocked = false;break;}
                                else {
                                    blocked = true;
                                }
                            }
                        }
                    }
                    // Setting busy lets the motion part below run in this same call, so the car
                    // drops its first 8 px at once.
                    if (blocked) {
                        state = STATE_FALL;
                        nextState = STATE_IDLE;
                        busy = true;
                        blocked = false;
                    }
                    break;
                case 82:
                    if (facing==FACING_RIGHT) {
                        for (int i = 0; i < game.scene.layout[0].length; i++) {
                            if (game.scene.layout[0][i][1] == 82) {
                                if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= (Math.abs(game.scene.scrollX)+xPos)%640)
                                        && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                ) {
                                    blocked = false;
                                    break;
                                } else {
                                    blocked = true;
                                }
                            }
                        }
                    }else {
                        for (int i = 0; i < game.scene.layout[0].length; i++) {
                            if (game.scene.layout[0][i][1] == 82) {
                                if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= ((Math.abs(game.scene.scrollX)+xPos)%640))
                                        && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                ) {
                                    blocked = false;
                                    break;
                                } else {
                                    blocked = true;
                                }
                            }
                        }
                    }
                    if (blocked) {
                        state = STATE_FALL;
                        nextState = STATE_IDLE;
                        busy = true;
                        blocked = false;
                    }
                    break;
            }
        }

        if (busy) {

            // A turn needs two calls: the first moves stateTimer to 1, and the second sets the new
            // facing and the scene's direction and phase, and starts the slide in draw. busy stays
            // set until that slide clears it.
            if(state==STATE_TURN_LEFT)
            {
                if(stateTimer<1) {
                    stateTimer++;
                }else {
                    stateTimer=0;
                    turning=true;
                    state=STATE_IDLE;
                    facing=FACING_LEFT;
                    // Left travel uses scene direction 1, the same code used for left-moving
                    // shots.
                    game.scene.direction=1;
                    game.scene.phase=0;
                }

            }

            if(state==STATE_TURN_RIGHT)
            {
                if(stateTimer<1) {
                    stateTimer++;
                }else {
                    stateTimer=0;
                    turning=true;
                    state=STATE_IDLE;
                    facing=FACING_RIGHT;
                    game.scene.direction=0;
                    game.scene.phase=1;
                }

            }

            if(state==STATE_RISE)
            {
                // A short jump in normal mode rises 8 px per call to 24 above the lane: 124 to
                // 100, 82 to 58, or 40 to 16. For example, from 40 it goes 32, 24, 16, and the
                // fourth call makes it PEAK.
                if (jumpKind == JUMP_SHORT)
                {
                    if(actionMode==MODE_NORMAL) {

                        switch (lane) {
                            case 124:
                                if (yPos > 100)
                                    yPos = yPos - 8;
                                else {
                                    yPos = 100;
                                    state = STATE_PEAK;
                                }
                                break;

                            case 82:
                                if (yPos > 58)
                                    yPos = yPos - 8;
                                else {
                                    yPos = 58;
                                    state = STATE_PEAK;
                                }
                                break;
                            case 40:
                                if (yPos > 16)
                                    yPos = yPos - 8;
                                else {
                                    yPos = 16;
                                    state = STATE_PEAK;
                                }
                                break;
                        }
                    }else if (actionMode==MODE_INVINCIBLE)
                    {
                        switch (lane) {
                            case 124:
                                if (yPos > 108) {
                                    yPos = yPos - 8;
                                    nextState=STATE_RISE;
                                }
                                else {
                                    yPos = 108;
                                    state = STATE_PEAK;
                                    nextState=state;
                                }
                                break;
                        }
                    }
                } else {

                    // Long jump: it rises as usual, but at the check point 24 px above the lane it
                    // looks for road on the level above at the car's position.
                    switch (lane) {
                        case 124:
                            // From the bottom lane: 124 to 116, 108, 100 in steps of 8, then the
                            // check at 100.
                            if (yPos > 100) {
                                yPos = yPos - 8;
                            } else if (yPos == 100) {

                                // land on the middle level if it has road here
                                if (facing==FACING_RIGHT) {
                                    for (int i = 0; i < game.scene.layout[0].length; i++) {
                                        if (game.scene.layout[0][i][1] == 82) {
                                            if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= ((Math.abs(game.scene.scrollX)+xPos)%640))
                                                    && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                            ) {
                                                // Road overhead stops the rise at 100. canMove then
                                                // blocks the 8 px step just below; the peak block
                                                // later in this call sets it back to true.
                                                state = STATE_PEAK;
                                                canMove = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (canMove) {
                                        yPos = yPos - 8;
                                    }
                                }
                                else
                                {
                                    for (int i = 0; i < game.scene.layout[0].length; i++) {
                                        if (game.scene.layout[0][i][1] == 82) {
                                            if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= (Math.abs(game.scene.scrollX)+xPos)%640)
                                                    && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                            ) {
                                                state = STATE_PEAK;
                                                canMove = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (canMove) {
                                        yPos = yPos - 8;
                                    }
                                }
                            } else {
                                // With no road overhead the car keeps climbing, 92, 84, 76, and
                                // then becomes part of lane 82 with its peak at 76. The fall then
                                // goes 76 to 82 in one step of 6 and checks for road on level 82.
                                if (canMove) {
                                    if (yPos > 76) {
                                        yPos = yPos - 8;
                                    } else {
                                        yPos = 76;
                                        lane = 82;
                                        state = STATE_PEAK;
                                    }
                                }
                            }
                            break;

                        case 82:
                            // Same as the bottom lane, one level up: the check at 58 looks for
                            // road on level 40, and a clear path climbs on to 34 and lane 40. Both
                            // facings run identical code.
                            if (facing==FACING_RIGHT) {
                                if (yPos > 58) {
                                    yPos = yPos - 8;
                                } else if (yPos == 58) {
                                    for (int i = 0; i < game.scene.layout[0].length; i++) {
                                        if (game.scene.layout[0][i][1] == 40) {
                                            if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= ((Math.abs(game.scene.scrollX)+xPos)%640))
                                                    && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                            ) {
                                                yPos = 58;
                                                state = STATE_PEAK;
                                                canMove = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (canMove) {
                                        yPos = yPos - 8;
                                    }
                                } else {
                                    if (canMove) {
                                        if (yPos > 34) {
                                            yPos = yPos - 8;
                                        } else {
                                            yPos = 34;
                                            lane = 40;
                                            state = STATE_PEAK;
                                        }
                                    }
                                }
                            }else {
                                if (yPos > 58) {
                                    yPos = yPos - 8;
                                } else if (yPos == 58) {
                                    for (int i = 0; i < game.scene.layout[0].length; i++) {
                                        if (game.scene.layout[0][i][1] == 40) {
                                            if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= ((Math.abs(game.scene.scrollX)+xPos)%640))
                                                    && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                            ) {
                                                yPos = 58;
                                                state = STATE_PEAK;
                                                canMove = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (canMove) {
                                        yPos = yPos - 8;
                                    }
                                } else {
                                    if (canMove) {
                                        if (yPos > 34) {
                                            yPos = yPos - 8;
                                        } else {
                                            yPos = 34;
                                            lane = 40;
                                            state = STATE_PEAK;
                                        }
                                    }
                                }
                            }
                            break;
                        // The top level has nothing above it, so a long jump here behaves like a
                        // short one.
                        case 40:
                            if (yPos > 16) {
                                yPos = yPos - 8;
                            } else {
                                yPos = 16;
                                state = STATE_PEAK;
                            }
                            break;

                    }
                }
            }
            // Each branch below applies the same count: peakFrames goes 1, 2, 3 over three calls,
            // and the fourth call switches to FALL and resets it. Because the fall block follows,
            // that fourth call already moves the car down.
            if (state == STATE_PEAK) {
                canMove=true;
                if (jumpKind == JUMP_SHORT) {
                    if(actionMode==MODE_NORMAL) {
                        if (peakFrames > 2) {
                            state = STATE_FALL;
                            // Setting nextState to FALL selects the after-jump branch of the fall
                            // block.
                            nextState = state;
                            peakFrames = 0;
                        } else {
                            peakFrames++;
                            nextState = STATE_PEAK;
                        }
                    }else if(actionMode==MODE_INVINCIBLE){
                        if (peakFrames > 2) {
                            state = STATE_FALL;
                            nextState = state;
                            peakFrames = 0;
                        } else {
                            peakFrames++;
                            nextState = STATE_PEAK;
                        }
                    }
                } else {
                    if (peakFrames > 2) {
                        state = STATE_FALL;
                        nextState = state;
                        peakFrames = 0;
                    } else {
                        peakFrames++;
                        nextState = STATE_PEAK;
                    }
                }
            }

            // nextState PEAK or FALL means falling back after a jump, which first returns to the
            // lane in steps of 6; nextState IDLE means dropping off a road end, in steps of 8.
            if(state==STATE_FALL){
                if(nextState==STATE_PEAK||nextState==STATE_FALL){
                    switch (lane) {
                        // From the peak at 16, steps of 6 give 22, 28, 34 and then exactly 40,
                        // where the road check happens.
                        case 40:
                            if (yPos < 40) {
                                yPos = yPos + 6;
                            } else if (yPos == 40) {

                                for (int i = 0; i < game.scene.layout[0].length; i++) {
                                    if (game.scene.layout[0][i][1] == 40) {
                                        if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= (Math.abs(game.scene.scrollX)+xPos)%640)
                                                && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                        ) {
                                            yPos = 40;
                                            lane = yPos;
                                            state = STATE_IDLE;
                                            nextState=STATE_FALL;
                                            // Landing clears busy, which ends motion until
                                            // something makes the car busy again.
                                            busy=false;
                                            break;
                                        }
                                    }
                                }
                                // If state is still FALL, no segment covered the car, so it is
                                // pushed 8 px below the level. Later calls then take the <124
                                // branch and come down 48, 56, 64, 72, 80.
                                if (state==STATE_FALL){
                                    blocked=true;
                                }

                                if (blocked) {
                                    yPos = yPos + 8;
                                    blocked = false;
                                }
                            } else if (yPos == 80) {


                                // Steps of 8 from 40 reach 80, not 82, so the check for road on
                                // level 82 runs at 80 and a landing snaps yPos to 82.
                                for (int i = 0; i < game.scene.layout[0].length; i++) {
                                    if (game.scene.layout[0][i][1] == 82) {
                                        if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= (Math.abs(game.scene.scrollX)+xPos)%640)
                                                && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                        ) {
                                            yPos = 82;
                                            lane = yPos;
                                            state = STATE_IDLE;
                                            nextState=STATE_FALL;
                                            busy=false;
                                            break;
                                        }
                                    }
                                }
                                if (state==STATE_FALL){
                                    blocked=true;
                                }

                                if (blocked) {
                                    yPos = yPos + 8;
                                    blocked = false;
                                }
                            } else if (yPos < 124) {
                                // Past the middle level without road, the fall continues to 124
                                // and always ends there: 88 … 120, 128, then it snaps to 124.
                                yPos = yPos + 8;
                            } else {
                                yPos = 124;
                                lane = yPos;
                                state = STATE_IDLE;
                                nextState=STATE_FALL;
                                busy=false;
                            }
                            break;

                        // From the peak at 58, steps of 6 give 64, 70, 76 and then exactly 82; an
                        // overshoot goes 90 … 122, 130, and then snaps to 124.
                        case 82:
                            if (yPos < 82) {
                                yPos = yPos + 6;
                            } else if (yPos == 82) {


                                for (int i = 0; i < game.scene.layout[0].length; i++) {
                                    if (game.scene.layout[0][i][1] == 82) {
                                        if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= (Math.abs(game.scene.scrollX)+xPos)%640)
                                                && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                        ) {
                                            // yPos is already 82 here, so only the lane is set.
                                            lane = yPos;
                                            state = STATE_IDLE;
                                            nextState=STATE_FALL;
                                            busy=false;
                                            break;
                                        }
                                    }
                                }
                                if (state==STATE_FALL){
                                    blocked=true;
                                }

                                if (blocked) {
                                    yPos = yPos + 8;
                                    blocked = false;
                                }
                            } else if (yPos < 124) {
                                yPos = yPos + 8;
                            } else {
                                yPos = 124;
                                lane = yPos;
                                state = STATE_IDLE;
                                nextState=STATE_IDLE;
                                busy=false;
                            }
                            break;
                        case 124:
                            // The bottom lane lands with no road check: from 100 it goes 108, 116,
                            // 124, and the next call sets IDLE.
                            if (yPos < 124) {
                                yPos = yPos + 8;
                                nextState=STATE_FALL;
                            } else {
                                yPos = 124;
                                lane = yPos;
                                state = STATE_IDLE;
                                nextState=STATE_IDLE;
                                busy=false;
                            }
                            break;
                    }
                } else if (nextState==STATE_IDLE) {
                    // dropped off the edge of the road: fall to the next level that has road
                    switch (lane) {
                        case 40:
                            // Steps of 8 from the top level: 48, 56, 64, 72, 80, then the check
                            // for road on level 82.
                            if (yPos < 80) {
                                yPos = yPos + 8;
                            } else if (yPos == 80) {
                                for (int i = 0; i < game.scene.layout[0].length; i++) {
                                    if (game.scene.layout[0][i][1] == 82) {
                                        if (((game.scene.layout[0][i][0] + game.scene.layout[0][i][2]) >= (Math.abs(game.scene.scrollX)+xPos)%640)
                                                && (((Math.abs(game.scene.scrollX)+xPos)%640) >= game.scene.layout[0][i][0])
                                        ) {
                                            yPos = 82;
                                            lane = yPos;
                                            nextState=STATE_IDLE;
                                            state = STATE_IDLE;
                                            busy=false;
                                            break;
                                        }
                                    }
                                }
                                // No road on level 82 here: the car steps past 80 so that later
                                // calls take the <124 branch down to the bottom level.
                                if (state==STATE_FALL){
                                    yPos = yPos + 8;
                                }
                            } else if (yPos < 124) {
                                yPos = yPos + 8;
                            } else {
                                yPos = 124;
                                lane = 124;
                                state = STATE_IDLE;
                                nextState=STATE_IDLE;
                                busy=false;
                            }
                            break;
                        case 82:
                            // From the middle level the fall goes straight to the bottom: 90 …
                            // 122, 130, then it snaps to 124.
                            if (yPos < 124) {
                                yPos = yPos + 8;
                            } else {
                                yPos = 124;
                                lane = yPos;
                                state = STATE_IDLE;
                                nextState=STATE_IDLE;
                                busy=false;
                            }
                            break;
                    }
                }
            }
        }

    }
}
