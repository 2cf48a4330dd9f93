/*
 * Runs a small car game on a 128x128 full-screen canvas as a state machine keyed by the byte field
 * state. paint draws the screen for the current state, keyPressed moves between screens and feeds
 * player actions, and a background thread started in the constructor either ticks the level and
 * the player every 75 ms or, while the scene is not playing, counts down the interstitial screens
 * and resets the game. Key events, the name-entry listener and the run loop all read and write the
 * same fields: state, returnState, paused, level, countdown and scene.playing. Score entry happens
 * through a TextBox that takes over the display until it switches back to this canvas.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class GameCanvas2 extends FullCanvas implements Runnable {

    /**
     * Used to get the Display for screen switches and to exit the application.
     */
    CarMidlet midlet;
    /**
     * Level world shared with the player; its playing flag decides which branch of run executes.
     */
    LevelScene scene;
    PlayerCar player;

    Command confirmCommand;
    Command quitCommand;

    TextBox nameBox;
    /**
     * Kept because inside the anonymous CommandListener "this" means the listener, so the canvas
     * is made current again through this field.
     */
    GameCanvas2 self;

    /**
     * Selects which screen paint draws and how keyPressed reacts; written both by key events and
     * by the run thread.
     */
    byte state = 0;
    // screen to return to from setup/help, or the screen that led to name entry
    byte returnState = 0;



    static final byte STATE_MENU = 0;
    static final byte STATE_GAME = 1;
    static final byte STATE_HELP = 2;
    static final byte STATE_NAME_ENTRY = 3;
    static final byte STATE_ABOUT = 4;
    static final byte STATE_SETUP = 5;
    static final byte STATE_PAUSE = 6;
    static final byte STATE_LOSE = 7;
    static final byte STATE_OUT_OF_LIVES = 8;
    static final byte STATE_FUNDS = 9;
    static final byte STATE_CONGRATULATIONS = 10;
    static final byte STATE_RANK = 11;
    static final byte STATE_GAME_MENU = 12;
    /**
     * Main menu cursor, 0 to 5, wrapping at both ends.
     */
    byte sel = 0;
    byte spareState = 0;
    /**
     * Setup cursor: 0 highlights Sound On, 1 highlights Sound Off.
     */
    byte setupSel = 0;
    byte spareIndex = 0;
    /**
     * In-game menu cursor, 0 to 4, wrapping at both ends.
     */
    byte gameMenuSel = 0;
    /**
     * Number of 15-pixel help lines scrolled off the top, kept between 0 and 26.
     */
    byte helpScroll = 0;
    // frames left on an interstitial screen
    byte countdown = 20;
    /**
     * Current level, passed to scene.loadLevel on every tick and used for the saved score; it goes
     * back to 1 only after name entry or on return to the main menu.
     */
    int level = 1;

    /**
     * While true and the scene is playing, the run loop only repaints and does not advance the
     * game.
     */
    boolean paused = false;

    /**
     * When false, playSound returns at once without building any sound.
     */
    boolean soundOn = true;

    /**
     * Scene and player are created before the thread starts, so run never sees them as null.
     */
    public GameCanvas2(CarMidlet midlet) {
        this.midlet = midlet;
        self = this;
        scene = new LevelScene(this);
        player = new PlayerCar(this);
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        System.gc();
        // Each case clears the full 128x128 area itself, except STATE_GAME, which leaves drawing
        // to the scene and the player, and STATE_NAME_ENTRY, which draws nothing and hands the
        // display to a TextBox.
        switch (state) {
            case STATE_MENU:
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0x00ff00);
                g.setStrokeStyle(g.DOTTED);
                // Dotted vertical lines every 4 pixels, from x=4 up to x=124 (i runs 1 to 31).
                for (int i = 1; i < 32; i++) {
                    g.drawLine(i * 4, 0, i * 4, 128);
                }
                g.setColor(0x000000);
                // Black panel from y=15 to y=112 behind the six items, so the lines show only at
                // the sides.
                g.fillRect(30, 15, 68, 97);
                String[] smenu = {"New Game", "Setup", "Help", "Rank", "About", "Quit"};
                g.setColor(0xffffff);
                // Only cursor values 0 to 5 get a highlight bar; row top is 18+15*sel, so sel=2
                // puts the bar at y=48, just above the text drawn at y=50.
                switch (sel) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        g.fillRect(30, 18 + sel * 15, 68, 15);
                        break;
                }
                g.setColor(0x0000ff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                for (int i = 0; i < smenu.length; i++) {
                    // Items are centred on x=64 and spaced 15 pixels apart, matching the bar step.
                    g.drawString(smenu[i], 64, 20 + 15 * i, g.TOP | g.HCENTER);
                }
                smenu = null;
                System.gc();
                break;
            case STATE_GAME:
                scene.paint(g);
                player.draw(g);
                break;
            case STATE_HELP:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffffff);
                // Thirty-one lines; scrolling stops at 26, the last value keyPressed allows.
                String[] help = {"Help Info", "Pass levels by reaching", "the end of each road.", "Mailboxes can be", "jumped over.", "You can't jump over", "trucks. Use petrol", "barrel to attack the", "police. Use 1 key for", "super jump.3 key for", "leaping cars and", "obstacles. Bump petrol", "barrels to gain time.", "Hitting red & blue 's'", "will make the car ", "invincible, but cannot", "turn or jump. $ sign", "gets funds, 1 up gets", "extra life.", "Game Controls", "key 1: Long jump", "key 3: Short jump", "key 4: Turn left", "key 6: Turn right", "key 5: Attack", "Left soft key: Confirm", "Right soft key: Back", "Service Info", "Example Studio", "www.studio.example", ""};
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 0; i < help.length; i++) {
                    // The title is centred and every other line is left-aligned at x=5; all of
                    // them move up by helpScroll*15 pixels.
                    if (i != 0) {
                        // With helpScroll=26, entry 30 lands at y=3+(30-26)*15=63, so the end of
                        // the list sits mid-screen at full scroll.
                        g.drawString(help[i], 5, 3 + (i - helpScroll) * 15, g.TOP | g.LEFT);
                    } else {
                        g.drawString(help[i], 64, 5 + (i - helpScroll) * 15, g.TOP | g.HCENTER);
                    }
                }
                help = null;
                System.gc();
                break;
            case STATE_NAME_ENTRY:
                // A fresh box holding at most 3 characters, with constraint 0 (any text), and new
                // commands are built each time paint runs in this state. Showing it replaces the
                // canvas, so paint is not called again until the listener switches back.
                nameBox = new TextBox("Enter Name：", "", 3, 0);
                confirmCommand = new Command("Confirm", Command.OK, 0);
                quitCommand = new Command("Quit", Command.CANCEL, 1);
                nameBox.addCommand(confirmCommand);
                nameBox.addCommand(quitCommand);
                nameBox.setCommandListener(new CommandListener() {

                    // Confirm with text saves a score and Quit discards it; both paths reset level
                    // and end on the rank screen.
                    public void commandAction(Command c, Displayable disp) {
                        if (c == confirmCommand) {
                            // An empty name is refused by showing the same box again, so the state
                            // stays at name entry.
                            if (nameBox.size() == 0) {
                                Display.getDisplay(midlet).setCurrent(nameBox);
                            } else {
                                HighScores h = new HighScores();
                                // Finishing the game records the level reached; any other path
                                // records the levels cleared, so a run that ends on level 4 saves
                                // 3.
                                if (returnState == STATE_CONGRATULATIONS) {
                                    h.addScore(level, nameBox.getString());
                                } else {
                                    h.addScore(level - 1, nameBox.getString());
                                }
                                // Level is reset here, after the score is saved, because the run
                                // loop leaves it unchanged when it moves to name entry.
                                level = 1;
                                h = null;
                                confirmCommand = null;
                                quitCommand = null;
                                System.gc();
                                // The state is set before the canvas becomes current again, so its
                                // next paint shows the rank table and not another TextBox.
                                state = STATE_RANK;
                                Display.getDisplay(midlet).setCurrent(self);
                            }
                        } else {
                            // Quit takes the same reset path as confirm but writes no score.
                            level = 1;
                            confirmCommand = null;
                            quitCommand = null;
                            System.gc();
                            state = STATE_RANK;
                            Display.getDisplay(midlet).setCurrent(self);
                        }
                    }
                });
                Display.getDisplay(midlet).setCurrent(nameBox);
                break;
            case STATE_ABOUT:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffffff);
                String[] about = {"About", "", "Developer:", "Example Studio", "website:", "www.studio.example"};
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 0; i < about.length; i++) {
                    g.drawString(about[i], 64, 10 + 15 * (i), g.TOP | g.HCENTER);
                }
                about = null;
                System.gc();
                break;
            case STATE_SETUP:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0x555555);
                // Highlight rows start 2 pixels above each label (42 vs 44, 72 vs 74) and are 22
                // pixels tall.
                if (setupSel == 0) {
                    g.fillRect(30, 42, 68, 22);
                } else {
                    g.fillRect(30, 72, 68, 22);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0xffffff);
                g.drawString("Sound On", 64, 44, g.TOP | g.HCENTER);
                g.drawString("Sound Off", 64, 74, g.TOP | g.HCENTER);
                break;
            case STATE_PAUSE:
                g.setColor(0x888888);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffffff);
                g.drawString("Pause!", 64, 64, g.BOTTOM | g.HCENTER);
                break;
            case STATE_LOSE:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x777777);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                // Shown between a lost life and the restart of the level; the run loop holds this
                // screen for its countdown.
                g.drawString("You have " + player.lives + " lives left!", 64, 64, g.BOTTOM | g.HCENTER);
                break;
            case STATE_OUT_OF_LIVES:
                g.setColor(0x777777);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                g.drawString("come on!", 64, 64, g.BOTTOM | g.HCENTER);
                break;
            case STATE_FUNDS:
                g.setColor(0x777777);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                // Funds and lives are shown for the countdown before the next level starts.
                g.drawString("Funds: " + player.score, 64, 40, g.BOTTOM | g.HCENTER);
                g.drawString("Life: " + player.lives, 64, 80, g.BOTTOM | g.HCENTER);
                break;
            case STATE_CONGRATULATIONS:
                g.setColor(0x777777);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                g.drawString("Congratulations!", 64, 64, g.BOTTOM | g.HCENTER);
                break;
            case STATE_RANK:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // loadScores fills the static arrays HighScores.names and HighScores.scores, which
                // are read directly here; each entry takes a 20-pixel row with the name at x=20
                // and the level at x=70.
                HighScores h = new HighScores();
                h.loadScores();
                g.setColor(0xffffff);
                for (int i = 0; i < HighScores.names.length; i++) {
                    g.drawString(HighScores.names[i], 20, 20 + 20 * i, g.TOP | g.LEFT);
                    g.drawString(HighScores.scores[i] + " Level", 70, 20 + 20 * i, g.TOP | g.LEFT);
                }
                h = null;
                System.gc();
                break;
            case STATE_GAME_MENU:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                String[] menu = {"Resume Game", "Game Setup", "Game Help", "To main menu", "Quit"};
                g.setColor(0x555555);
                // The bar uses the same 20+20*i step as the text, so gameMenuSel=3 highlights "To
                // main menu" at y=80.
                g.fillRect(30, 20 + gameMenuSel * 20, 68, 15);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 0; i < menu.length; i++) {
                    g.drawString(menu[i], 64, 20 + 20 * i, g.TOP | g.HCENTER);
                }
                menu = null;
                System.gc();
                break;
        }
    }

    // -6/-7 are the left/right soft keys, -1/-2 up/down
    public void keyPressed(int key) {
        // Each screen handles its own keys; keys a screen does not list are ignored there.
        switch (state) {
            case STATE_MENU:

                switch (key) {
                    // Left soft key activates the highlighted item. New Game does not call
                    // repaint, because once scene.playing is true the run loop repaints on every
                    // tick.
                    case -6:
                        switch (sel) {
                            case 0:
                                scene.playing = true;
                                state = STATE_GAME;
                                break;
                            case 1:
                                state = STATE_SETUP;
                                // Recorded so Back and Confirm on the setup and help screens
                                // return to the main menu and not to the in-game menu.
                                returnState = STATE_MENU;
                                repaint();
                                break;
                            case 2:
                                state = STATE_HELP;
                                returnState = STATE_MENU;
                                repaint();
                                break;
                            case 3:
                                // returnState is not set here; the rank screen always goes back to
                                // the main menu.
                                state = STATE_RANK;
                                repaint();
                                break;
                            case 4:
                                state = STATE_ABOUT;
                                repaint();
                                break;
                            case 5:
                                midlet.exitApp();
                                break;
                        }
                        break;
                    case -2:
                        // Down wraps 5 back to 0, and up wraps 0 to 5, so the cursor always stays
                        // in the range the highlight switch draws.
                        sel++;
                        if (sel > 5) {
                            sel = 0;
                        }
                        repaint();
                        break;
                    case -1:
                        sel--;
                        if (sel < 0) {
                            sel = 5;
                        }
                        repaint();
                        break;
                }
                break;
            case STATE_GAME:
                // Movement keys are ignored while the player is busy with an action. Each accepted
                // action sets busy and a PlayerCar state, and the run loop then plays the action
                // out through player.updateState.
                if (!player.busy) {
                    switch (key) {
                        // -3 is handled like key 4 and -4 like key 6.
                        case -3:
                        case KEY_NUM4:
                            // A left turn starts only when the car faces right in normal mode, so
                            // pressing left while already facing left does nothing.
                            if (player.actionMode == PlayerCar.MODE_NORMAL && player.facing == PlayerCar.FACING_RIGHT) {
                                player.busy = true;
                                player.state = PlayerCar.STATE_TURN_LEFT;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            if (player.actionMode == PlayerCar.MODE_NORMAL && player.facing == PlayerCar.FACING_LEFT) {
                                player.busy = true;
                                player.state = PlayerCar.STATE_TURN_RIGHT;
                            }
                            break;
                        // Long jump needs normal mode and plays sound 2.
                        case KEY_NUM1:
                            if (player.actionMode == PlayerCar.MODE_NORMAL) {
                                player.busy = true;
                                player.state = PlayerCar.STATE_RISE;
                                player.jumpKind = PlayerCar.JUMP_LONG;
                                playSound(2);
                            }
                            break;
                        case KEY_NUM3:
                            if (player.actionMode == PlayerCar.MODE_NORMAL) {
                                player.busy = true;
                                player.state = PlayerCar.STATE_RISE;
                                player.jumpKind = PlayerCar.JUMP_SHORT;
                                playSound(2);
                            }
                            // Short jump is also allowed in invincible mode, so key 3 is the only
                            // action that works in both modes.
                            if (player.actionMode == PlayerCar.MODE_INVINCIBLE) {
                                player.busy = true;
                                player.state = PlayerCar.STATE_RISE;
                                player.jumpKind = PlayerCar.JUMP_SHORT;
                                playSound(2);
                            }
                            break;


                    }
                }
                // Checked outside the busy test, so attack, menu and pause work during a jump or
                // turn, but none of them work while crashed.
                if (player.actionMode != PlayerCar.MODE_CRASH) {
                    switch (key) {
                        case KEY_NUM5:
                            player.shoot();
                            break;
                        case -6:
                            // Setting paused stops the run loop from advancing the level while the
                            // game menu or pause screen is shown.
                            paused = true;
                            state = STATE_GAME_MENU;
                            break;
                        case -7:
                            paused = true;
                            state = STATE_PAUSE;
                            break;
                    }
                }
                break;
            case STATE_HELP:
                // Down scrolls one line at a time up to 26; up scrolls back to 0. Both repaint
                // even when the limit stops the scroll.
                if (key == -2) {
                    if (helpScroll < 26) {
                        helpScroll++;
                    }
                    repaint();
                }
                if (key == -1) {
                    if (helpScroll > 0) {
                        helpScroll--;
                    }
                    repaint();
                }
                // Back returns to whichever menu opened help, according to returnState.
                if (key == -7) {
                    if (returnState == STATE_MENU) {
                        state = STATE_MENU;
                        repaint();
                    } else {
                        state = STATE_GAME_MENU;
                        repaint();
                    }
                }
                break;
            case STATE_ABOUT:
                if (key == -7) {
                    state = STATE_MENU;
                    repaint();
                }
                break;
            case STATE_SETUP:
                switch (key) {
                    case -7:
                        if (returnState == STATE_MENU) {
                            state = STATE_MENU;
                        } else {
                            state = STATE_GAME_MENU;
                        }
                        break;
                    // Up and down wrap between the two options, so either key simply toggles the
                    // choice.
                    case -1:
                        if (setupSel > 0) {
                            setupSel--;
                        } else {
                            setupSel = 1;
                        }
                        break;
                    case -2:
                        if (setupSel < 1) {
                            setupSel++;
                        } else {
                            setupSel = 0;
                        }
                        break;
                    // Confirm stores the choice in soundOn and leaves setup the same way Back
                    // does.
                    case -6:
                        if (setupSel == 0) {
                            soundOn = true;
                            if (returnState == STATE_MENU) {
                                state = STATE_MENU;
                            } else {
                                state = STATE_GAME_MENU;
                            }
                        } else {
                            soundOn = false;
                            if (returnState == STATE_MENU) {
                                state = STATE_MENU;
                            } else {
                                state = STATE_GAME_MENU;
                            }
                        }
                        break;
                }
                // Repaints after every key on this screen, including keys it does not handle.
                repaint();
                break;
            case STATE_PAUSE:
                // Only the right soft key resumes; the run loop, which has been repainting while
                // paused, then advances the game again.
                if (key == -7) {
                    paused = false;
                    state = STATE_GAME;
                }
                break;
            case STATE_RANK:
                if (key == -7) {
                    state = STATE_MENU;
                    repaint();
                }
                break;
            case STATE_GAME_MENU:
                // Forced on every key here, so the game stays frozen whichever key is pressed on
                // this menu.
                paused = true;
                switch (key) {
                    case -6:
                        switch (gameMenuSel) {
                            case 0:
                                paused = false;
                                state = STATE_GAME;
                                break;
                            case 1:
                                returnState = STATE_GAME_MENU;
                                state = STATE_SETUP;
                                break;
                            case 2:
                                returnState = STATE_GAME_MENU;
                                state = STATE_HELP;
                                break;
                            // Returns to the main menu with the same reset the run loop applies
                            // after the last life, and also clears scene.playing so run stops
                            // ticking the level. The cursor goes back to 0 so the menu opens on
                            // Resume next time.
                            case 3:
                                scene.playing = false;
                                paused = false;
                                scene.background = null;
                                player.xPos = 48;
                                player.yPos = 40;
                                player.lane = 40;
                                player.facing = PlayerCar.FACING_RIGHT;
                                player.lastFacing = PlayerCar.FACING_RIGHT;
                                player.actionMode = PlayerCar.MODE_NORMAL;
                                player.state = PlayerCar.STATE_IDLE;
                                player.nextState = PlayerCar.STATE_IDLE;
                                player.lives = 3;
                                player.score = 0;
                                // Pending shots, road cells and sprites are emptied so the next
                                // game starts with no leftover objects.
                                player.shots.removeAllElements();
                                player.bullets = 10;
                                scene.roadCells.removeAllElements();
                                scene.sprites.removeAllElements();
                                scene.scrollX = 0;
                                scene.scrollX2 = 128;
                                scene.bgOffset1 = 0;
                                scene.bgOffset2 = 128;
                                scene.superCount = 0;
                                scene.lifeCount = 0;
                                scene.direction = 0;
                                scene.phase = 0;
                                scene.levelPending = true;
                                scene.layoutPending = true;
                                level = 1;
                                state = STATE_MENU;
                                gameMenuSel = 0;
                                repaint();
                                break;
                            case 4:
                                midlet.exitApp();
                                break;
                        }
                        break;
                    case -1:
                        if (gameMenuSel > 0) {
                            gameMenuSel--;
                        } else {
                            gameMenuSel = 4;
                        }
                        break;
                    case -2:
                        if (gameMenuSel < 4) {
                            gameMenuSel++;
                        } else {
                            gameMenuSel = 0;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The loop never ends. Ticks are 75 ms while the scene is playing and 100 ms while it is not.
     */
    public void run() {
        while (true) {
            if (scene.playing) {

                // While paused, only repainting happens, which keeps the pause and game-menu
                // screens drawn without moving the world.
                if (paused) {
                    repaint();
                } else {

                    // loadLevel is called with the current level on every unpaused tick, before
                    // the frame is repainted.
                    scene.loadLevel(level);
                    this.repaint();
                    // While crashed, only loadLevel and repaint run, so the world and the player
                    // stay still on screen.
                    if (player.actionMode != PlayerCar.MODE_CRASH) {
                        player.checkCollisions();
                        player.cullObjects();
                        scene.moveSprites();
                        // Scrolling and sprite updates are skipped during a turn animation, so the
                        // road stays still while the car turns; updateSprites also waits for
                        // player.turning to clear.
                        if (player.state != PlayerCar.STATE_TURN_LEFT && player.state != PlayerCar.STATE_TURN_RIGHT) {
                            scene.scroll();
                            if (!player.turning) {
                                scene.updateSprites();
                            }
                        }
                        // The player's state is advanced last, after collisions and movement for
                        // this tick have been applied.
                        player.updateState();
                    }
                }

                try {
                    Thread.sleep(75);
                } catch (InterruptedException e) {
                }
            } else {

                // The interstitial screens below run only while the scene is not playing. Each
                // holds for 20 ticks of 100 ms before it acts, and the four checks are separate
                // ifs, so a state changed by one block is not matched by a later one in the same
                // tick.
                if (state == STATE_LOSE) {
                    if (countdown > 0) {
                        repaint();
                        countdown--;
                    } else {
                        // After a lost life, the car and the view go back to the start of the
                        // level, while lives, score, bullets and road cells are kept. Only
                        // levelPending is raised, not layoutPending.
                        returnState = STATE_LOSE;
                        player.xPos = 48;
                        player.yPos = 40;
                        player.facing = PlayerCar.FACING_RIGHT;
                        player.lastFacing = PlayerCar.FACING_RIGHT;
                        player.actionMode = PlayerCar.MODE_NORMAL;
                        player.state = PlayerCar.STATE_IDLE;
                        player.nextState = PlayerCar.STATE_IDLE;
                        player.lane = 40;
                        player.shots.removeAllElements();
                        scene.sprites.removeAllElements();
                        scene.scrollX = 0;
                        scene.scrollX2 = 128;
                        scene.bgOffset1 = 0;
                        scene.bgOffset2 = 128;
                        scene.direction = 0;
                        scene.phase = 0;
                        scene.playing = true;
                        scene.levelPending = true;
                        state = STATE_GAME;
                        // Resetting the countdown gives the next interstitial screen its full 20
                        // ticks.
                        countdown = 20;
                    }
                }
                // The countdown also drops scene.background on each tick and calls System.gc.
                if (state == STATE_OUT_OF_LIVES) {
                    if (countdown > 0) {
                        repaint();
                        countdown--;
                        scene.background = null;
                        System.gc();
                    } else {
                        // Lives, score, bullets and all scene counters go back to their starting
                        // values. scene.playing stays false and level is left as it is, so the
                        // name-entry listener can still save the level reached.
                        returnState = STATE_OUT_OF_LIVES;
                        player.xPos = 48;
                        player.yPos = 40;
                        player.facing = PlayerCar.FACING_RIGHT;
                        player.lastFacing = PlayerCar.FACING_RIGHT;
                        player.actionMode = PlayerCar.MODE_NORMAL;
                        player.state = PlayerCar.STATE_IDLE;
                        player.nextState = PlayerCar.STATE_IDLE;
                        player.lane = 40;
                        player.lives = 3;
                        player.score = 0;
                        player.shots.removeAllElements();
                        scene.roadCells.removeAllElements();
                        player.bullets = 10;
                        scene.sprites.removeAllElements();
                        scene.scrollX = 0;
                        scene.scrollX2 = 128;
                        scene.bgOffset1 = 0;
                        scene.bgOffset2 = 128;
                        scene.direction = 0;
                        scene.phase = 0;
                        scene.levelPending = true;
                        scene.layoutPending = true;
                        scene.superCount = 0;
                        scene.lifeCount = 0;
                        // The repaint makes paint run in name-entry state, which is where the
                        // TextBox is created and shown.
                        state = STATE_NAME_ENTRY;
                        countdown = 20;
                        repaint();
                    }
                }
                // Shown between levels. It resets the car, the road and the view but keeps lives,
                // score, bullets and level, then resumes play with both pending flags raised.
                if (state == STATE_FUNDS) {
                    if (countdown > 0) {
                        repaint();
                        countdown--;
                        scene.background = null;
                        // Background and layout are released while the screen is up, and System.gc
                        // runs on each tick.
                        scene.layout = null;
                        System.gc();
                    } else {
                        player.xPos = 48;
                        player.lane = 40;
                        player.yPos = 40;
                        player.facing = PlayerCar.FACING_RIGHT;
                        player.lastFacing = PlayerCar.FACING_RIGHT;
                        player.actionMode = PlayerCar.MODE_NORMAL;
                        player.state = PlayerCar.STATE_IDLE;
                        player.nextState = PlayerCar.STATE_IDLE;
                        player.shots.removeAllElements();
                        scene.roadCells.removeAllElements();
                        scene.sprites.removeAllElements();
                        scene.scrollX = 0;
                        scene.scrollX2 = 128;
                        scene.bgOffset1 = 0;
                        scene.bgOffset2 = 128;
                        scene.superCount = 0;
                        scene.lifeCount = 0;
                        scene.direction = 0;
                        scene.phase = 0;
                        scene.playing = true;
                        scene.levelPending = true;
                        scene.layoutPending = true;
                        countdown = 20;
                        state = STATE_GAME;
                    }
                }
                // Same reset as running out of lives, but returnState marks a completed game, so
                // the listener saves level instead of level-1.
                if (state == STATE_CONGRATULATIONS) {
                    if (countdown > 0) {
                        repaint();
                        countdown--;
                        scene.background = null;
                        scene.layout = null;
                        System.gc();
                    } else {
                        returnState = STATE_CONGRATULATIONS;
                        player.xPos = 48;
                        player.lane = 40;
                        player.yPos = 40;
                        player.facing = PlayerCar.FACING_RIGHT;
                        player.lastFacing = PlayerCar.FACING_RIGHT;
                        player.actionMode = PlayerCar.MODE_NORMAL;
                        player.state = PlayerCar.STATE_IDLE;
                        player.nextState = PlayerCar.STATE_IDLE;
                        player.lives = 3;
                        player.score = 0;
                        player.shots.removeAllElements();
                        player.bullets = 10;
                        scene.roadCells.removeAllElements();
                        scene.sprites.removeAllElements();
                        scene.scrollX = 0;
                        scene.scrollX2 = 128;
                        scene.bgOffset1 = 0;
                        scene.bgOffset2 = 128;
                        scene.superCount = 0;
                        scene.lifeCount = 0;
                        scene.direction = 0;
                        scene.phase = 0;
                        scene.levelPending = true;
                        scene.layoutPending = true;
                        state = STATE_NAME_ENTRY;
                        countdown = 20;
                        repaint();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Types 1, 2 and 3 each build a tone byte sequence, create a Sound from it, initialise it with
     * the same data and play it once; any other type plays nothing. Key 1 and key 3 jumps use type
     * 2.
     */
    public void playSound(int soundType) {
        if (!soundOn) return;
        try {
            switch (soundType) {
                case 1:
                    byte[] s1 = {2, 74, 58, 64, 4, 0, 5, 24, 69, (byte) 128, 0};
                    Sound sound1 = new Sound(s1, Sound.FORMAT_TONE);
                    sound1.init(s1, Sound.FORMAT_TONE);
                    sound1.play(1);
                    s1 = null;
                    System.gc();
                    break;
                case 3:
                    byte[] s3 = {2, 74, 58, 64, 4, 0, 11, 24, (byte) 130, (byte) 204, 32, (byte) 194, (byte) 204, 0};
                    Sound sound3 = new Sound(s3, Sound.FORMAT_TONE);
                    sound3.init(s3, Sound.FORMAT_TONE);
                    sound3.play(1);
                    s3 = null;
                    System.gc();
                    break;
                case 2:
                    byte[] s2 = {2, 74, 58, 64, 4, 0, 17, 24, 70, (byte) 164, (byte) 232, 70, (byte) 132, (byte) 232, 70, (byte) 168, 57, 64, 0};
                    Sound sound2 = new Sound(s2, Sound.FORMAT_TONE);
                    sound2.init(s2, Sound.FORMAT_TONE);
                    sound2.play(1);
                    s2 = null;
                    System.gc();
                    break;

            }
        } catch (Exception e) { }
    }
}
