/*
 * Runs a MIDP role-playing game as one canvas whose byte state decides what handleKey, update and
 * paintState do each frame. handleKey takes one buffered key and sends it to the main menu, the
 * dialog overlay, the battle command menus or one of the map's overlays, which are checked in a
 * fixed priority. update advances the active scene and carries out one-frame loading states; each
 * loading state calls updateProgress to repaint the bar at once, then switches to the scene it
 * prepared. Map layers sit in static arrays read from per-map resource files. The player, the
 * pooled monster and NPC lists, the quest, item and equipment vectors and the story flags form the
 * state that saveGame writes and loadGame reads back in the same order. Images are loaded on
 * entering a scene and nulled with System.gc() on leaving it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.core.AlertBox;
import game.core.ElapsedTimer;
import game.core.EntityList;
import game.core.GameCanvas;
import game.core.GameConfig;
import game.core.GfxUtil;
import game.core.MusicPlayer;
import game.core.NumberUtil;
import game.core.ResourceLoader;
import game.core.SaveFile;
import game.core.ScrollText;
import game.core.Sprite;

/**
 * The game canvas and its state machine. handleKey, update and paintState all switch on the same
 * byte in state: -128 is the dialog overlay, 2..4 are logo, title animation and main menu, 6..8
 * are sound, story and help, 10 is the map, 12 is battle, 15 is game over, and 17 is the ending.
 * 5, 9, 11, 13, 14, 16 and 18 are one-frame loading states that draw the progress bar. The SCENE_
 * constants and STATE_MENU_DIALOG name these codes.
 */
public class MainGame extends GameCanvas {
    /**
     * Title-scene layers, filled on demand by loadImages and dropped by releaseSceneImages;
     * loadImages reloads only the ones that are null, so a partial release is refilled without
     * loading the rest again.
     */
    private Image skyImage;
    private Image mountainImage;
    private Image grassImage;
    private Image maleImage;
    private Image femaleImage;
    private Image titleImage;

    /**
     * Resting positions for the title animation: the male figure stops at x 7 on row 58, the
     * female at x 80 on row 65, the mountain strip sits at y 53 and the title drops to y 12 at x
     * 0.
     */
    private short maleY = 58;
    private short maleTargetX = 7;
    private short femaleTargetX = 80;
    private short mountainY = 53;
    private short titleTargetY = 12;
    private short titleTargetX = 0;

    /**
     * Starts at 1, but initTitleAnim sets it to titleTargetX before the animation runs; during the
     * bounce it alternates between 0 and -2.
     */
    private short titleX = 1;
    /**
     * Counts the title's returns to titleTargetX during the bounce; at 2 it goes back to 0 and
     * titleBounceDone is set, so the title dips exactly twice.
     */
    private short titleBounceCount;

    private short femaleY = 65;
    private boolean titleLanded;
    private boolean titleBounceDone;

    /**
     * Current female x; initTitleAnim puts it at minus the image width so the figure starts just
     * off the left edge and walks right.
     */
    private short femaleX;
    /**
     * Coarse per-frame steps: the female moves +10, the male -10 and the title +10 downward. The
     * figures cover their last 3 pixels one pixel per frame, while the title is snapped onto
     * titleTargetY instead.
     */
    private short femaleSpeedX = 10;
    private short maleSpeedX = -10;
    private short titleSpeedY = 10;

    private short maleX;
    private short titleY;
    /**
     * -128 lies outside the 0..18 scene range, so the dialog overlay can never share a code with a
     * scene.
     */
    public static final byte STATE_MENU_DIALOG = Byte.MIN_VALUE;
    public static final byte STATE_PAUSE = -127;
    /**
     * Modal confirm dialog. setMode(0) is used for the new-game confirm and setMode(shopIndex + 2)
     * for the two shop purchases; while state is STATE_MENU_DIALOG every key goes to it until
     * confirm or cancel report it done.
     */
    public DialogScreen menuScreen;
    /**
     * Set by buying the second shop entry, written to and read from the save, and cleared on every
     * loadMapData call, so it lasts until the next map file is loaded.
     */
    static boolean stealthActive;
    /**
     * State to restore when the dialog overlay closes; it is stored just before state becomes
     * STATE_MENU_DIALOG.
     */
    public byte menuReturnState;
    public boolean shopVisible;
    private String shopOption1 = "\u786e\u5b9a";
    private String shopOption2 = "\u53d6\u6d88";
    /**
     * Width in font of the widest shopItems entry, from computeMaxOptionWidth; drawShopMenu uses
     * it for the highlight bar so the bar keeps one width on every row.
     */
    private short shopTextWidth;
    private String shopTitle = "\u5546\u5e97";
    /**
     * Selected shop row, clamped to 0..shopItems.length - 1 by the up and down keys rather than
     * wrapped.
     */
    private byte shopIndex;
    public final String[] shopItems = {"\u8d2d\u4e70\u91d1\u5e01", "\u8d2d\u4e70\u9690\u8eab\u7b26"};
    public pupaClan_midlet midlet;
    public byte state;
    /**
     * Static, so every MainGame shares it; the message box, every text panel and the shop width
     * measurement all use it.
     */
    public static Font font = GameConfig.defaultFont;
    public static final byte SCENE_SPLASH = 0;
    public static final byte SCENE_TITLE = 1;
    public static final byte SCENE_LOGO = 2;
    public static final byte SCENE_TITLE_ANIM = 3;
    public static final byte SCENE_MAIN_MENU = 4;
    public static final byte SCENE_LOAD_TITLE = 5;
    public static final byte SCENE_SETTINGS = 6;
    public static final byte SCENE_STORY = 7;
    public static final byte SCENE_HELP = 8;
    public static final byte SCENE_NEW_GAME = 9;
    public static final byte SCENE_MAP = 10;
    public static final byte SCENE_RETURN_MAP = 11;
    public static final byte SCENE_BATTLE = 12;
    public static final byte SCENE_ENTER_BATTLE = 13;
    public static final byte SCENE_ENTER_BOSS_BATTLE = 14;
    public static final byte SCENE_GAME_OVER = 15;
    public static final byte SCENE_LOAD_SAVE = 16;
    public static final byte SCENE_ENDING = 17;
    public static final byte SCENE_LOAD_ENDING = 18;
    /**
     * Three on-demand logo slots filled by drawLogo from /logo/logoN.bin and emptied by
     * releaseLogos.
     */
    private Image[] logoImages = new Image[3];
    private Image groundImage;
    private Image menuSpriteSheet;
    private Image musicNoteImage;
    private Image mapImage;
    private Image uiImage;
    private Image thingImage;
    private Image battleGroundImage;
    private Image heroUiImage;
    private Image monsterUiImage;
    private Image battleUpdateImage;
    private Image gameOverImage;
    private Image successImage;
    /**
     * Key code taken from keyBuffer at the start of handleKey. Codes are tested in pairs: 10 or 2
     * step up or back, 11 or 8 down or forward, 12 or 4 left, 13 or 6 right, 14 or 5 act, with 15
     * confirming and 16 backing out. In buy mode 0..9 are read as digits. -1 marks a key already
     * spent.
     */
    public static int currentKey;
    public static int mapId;
    /**
     * Top-left corner of the view in map pixels; updateCamera derives it from the player centre
     * and drawMapLayer subtracts it from each tile position.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Map tiles are square, this many pixels a side.
     */
    public static final byte TILE_SIZE = 16;
    /**
     * Map size in tiles from the last openMapStream header; the Pixel fields hold the same sizes
     * multiplied by TILE_SIZE.
     */
    public static int mapRows;
    public static int mapCols;
    public static int mapPixelRows;
    public static int mapPixelCols;
    /**
     * Tile index per map cell, row-major, drawn by drawMapLayer; a value below 0 leaves the cell
     * empty. Being non-null also turns on updateEntities in update. releaseMapData keeps it, so
     * coming back from a battle needs only loadMap.
     */
    public static int[][] secondMapData;
    /**
     * Entity code per cell from /mapCode/dataN.bin: 1 places the player, and codes accepted by
     * Sprite.isMonsterType or Sprite.isNpcType spawn pooled monsters or NPCs in loadMapData.
     */
    public static int[][] mapCodes;
    /**
     * Shared cursor: the main-menu row 0..5, the first shown row of the shop and equipment lists,
     * and 0 or 1 for the confirm or cancel choice of the use-item prompt.
     */
    public byte inventoryCursor;
    public boolean inventoryOpen;
    public boolean buyMode;
    /**
     * Quantity typed in buy mode. It starts at 1; each digit key shifts it one place left and adds
     * the digit, capped at 99, and key 16 drops the last digit. Typing 2 gives 12, then 5 gives
     * 125, which is capped to 99.
     */
    public int buyCount;
    public boolean equipMode;
    public boolean gameMenuOpen;
    public boolean itemSubMode;
    public boolean useItemMode;
    public boolean musicToggleOpen;
    public boolean questDetailOpen;
    /**
     * Game-menu tab 0..4, wrapping, indexing menuTitles; tab 2 lists items, tab 3 quests and tab 4
     * the menuLabels system rows.
     */
    public byte menuIndex;
    /**
     * Row inside the current tab: clamped at the ends of the item list, wrapped for quests and
     * system rows. It is also the index into itemList when an item is used from the menu.
     */
    public byte menuSubIndex;
    public final String[] menuTitles = {"\u72b6\u6001", "\u88c5\u5907", "\u7269\u54c1", "\u4efb\u52a1", "\u7cfb\u7edf"};
    /**
     * Row order matches the menuSubIndex cases in handleKey: 0 saves, 1 loads, 2 opens the music
     * toggle, 3 goes back to the title and 4 quits.
     */
    public final String[] menuLabels = {"\u5b58\u6863", "\u8bfb\u53d6", "\u58f0\u97f3\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    public Player player;
    /**
     * Turn logic for the current fight, created on entering SCENE_BATTLE and nulled by
     * unloadBattle; pauseFor and the battle key handling read it.
     */
    public BattleController battle;
    public Monster enemy;
    public NpcEntry[] npcs;
    public EntityList npcList;
    public Monster[] monsters;
    public EntityList monsterList;
    /**
     * Starts at volume 100 from the constructor; the sound screen and the system-tab toggle flip
     * its enabled flag, which is saved with the game.
     */
    MusicPlayer music = new MusicPlayer();
    /**
     * While it is visible handleKey returns before polling, so no key is taken or acted on until
     * it closes; paintState draws it last in every state.
     */
    AlertBox messageBox = new AlertBox();
    /**
     * One timer shared by the logo wait, the main-menu arrow animation, the game-over wait and the
     * battle reward delay; each user resets it, so only one of these can be timing at a time.
     */
    ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Record store for the single save slot; whether it exists decides if main-menu row 0 can be
     * chosen.
     */
    SaveFile saveFile = new SaveFile("pupaClan");
    /**
     * Story dialog on the map or ending screen. While non-null it takes keys 14 and 5 to advance
     * and keeps player.update from running; it is cleared once its finished flag is set.
     */
    DialogBox popup;
    /**
     * Game-state vectors rebuilt by initNewGame and loadGame: questList holds Quest, itemList
     * SkillSlot with counts up to 99, equipmentList ItemSlot, visitedMaps the names of maps whose
     * entities have been spawned, and listItems the current shop listing.
     */
    Vector questList;
    Vector itemList;
    Vector equipmentList;
    Vector visitedMaps;
    Vector listItems;
    /**
     * Scrolling text reused by the story, help, quest-detail and shop-description views; each
     * opener builds a new one sized for its own box.
     */
    ScrollText textPanel;
    /**
     * While the cutscene or the stage is non-null the player does not move, and keys 15 and 16 no
     * longer open the game menu or the shop.
     */
    public Effect cutscene;
    public Stage stage;
    /**
     * Name read from the map file header; string comparisons against it pick the tile set, music,
     * battle background and enemy pool in loadMap, loadBattleResources and createEnemy.
     */
    public String mapName;
    /**
     * Once true, confirm no longer opens a battle command, and drawBattle shows the reward panel,
     * then after 2500 ms on elapsedTimer applies the boss result and returns to the map.
     */
    boolean battleWon;
    boolean leveledUp;
    /**
     * Battle command: 0 attack, 1 defend, 2 item, 3 flee, wrapping over 0..3 with left and right.
     */
    byte battleCursor;
    /**
     * Row in the attack or item submenu; attack rows are capped by player level and item rows by
     * the size of itemList.
     */
    byte battleSubCursor;
    boolean attackMenuOpen;
    boolean defendMenuOpen;
    boolean itemMenuOpen;
    boolean fleeMenuOpen;
    /**
     * Drawn from 5000..8000 by resetSpawnTimer and saved with the game.
     */
    long spawnTimer;
    /**
     * Set once each map's one-off dialog has opened after its cutscene, saved with the game, and
     * cleared by initNewGame.
     */
    public boolean bearDialogShown;
    public boolean tigerDialogShown;
    /**
     * Set in checkBattleResult when enemy 52 is beaten; saved and restored.
     */
    public boolean bearDefeated;
    /**
     * When set, SCENE_NEW_GAME opens dialog -9 once after the map loads and then clears it.
     */
    public boolean mapIntroPending;
    /**
     * Loading-bar fill 0..100; updateProgress adds to it and caps it, and setState zeroes it when
     * leaving a loading state.
     */
    int progress;
    /**
     * Enemy id for SCENE_ENTER_BOSS_BATTLE, stored by startBossBattle one frame before the battle
     * is built.
     */
    byte bossEnemyId;
    /**
     * Incremented every 100 ms in drawMainMenu; arrowFrame % 3 pushes the two side arrows 0, 1 or
     * 2 pixels outward.
     */
    int arrowFrame;
    boolean labelHighlighted;
    boolean labelBlinking;
    /**
     * Intro slide for a new game: the map is drawn fadeOffset pixels lower, starting at 200 and
     * falling 3 per frame, then the black bands shrink 5 per frame from 40. The offset reaches -1
     * after 67 frames, and the bands need 9 more frames before cameraFade clears.
     */
    public boolean cameraFade;
    public int fadeOffset;
    public int fadeBand;
    /**
     * Lift of the reward icon in drawRewardPanel, growing by one per paint up to 5 pixels.
     */
    byte rewardAnimStep;
    /**
     * Start of the reward panel's timeline; drawRewardPanel measures every step from it using
     * nowTime.
     */
    public long lastRewardTime;
    public long nowTime;

    /**
     * Nulls the six title layers so the heap can reclaim them; callers that need the memory back
     * run System.gc() afterwards, as unloadTitle does.
     */
    private void releaseSceneImages() {
        skyImage = null;
        mountainImage = null;
        grassImage = null;
        maleImage = null;
        femaleImage = null;
        titleImage = null;
    }

    /**
     * Loads only the layers still null, so it can run on each entry to a title state. An
     * IOException stops at the failing image, leaving it and every later one null.
     */
    private void loadImages() {
        try {
            if (skyImage == null) {
                skyImage = Image.createImage("/ani/bg.png");
            }

            if (mountainImage == null) {
                mountainImage = Image.createImage("/ani/mountain.png");
            }

            if (grassImage == null) {
                grassImage = Image.createImage("/ani/grass.png");
            }

            if (maleImage == null) {
                maleImage = Image.createImage("/ani/male.png");
            }

            if (femaleImage == null) {
                femaleImage = Image.createImage("/ani/female.png");
            }

            if (titleImage == null) {
                titleImage = Image.createImage("/ani/title.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts each moving layer just outside the screen and clears the landing flags; the images must
     * be loaded because their widths and heights set the start points.
     */
    private void initTitleAnim() {
        loadImages();

        femaleX = (short) (-femaleImage.getWidth());
        maleX = (short) (GameConfig.screenWidth);
        titleY = (short) (-titleImage.getHeight());
        titleLanded = false;
        titleBounceDone = false;
        titleX = titleTargetX;
    }

    /**
     * Runs one frame of the title animation in three phases: the figures walk in, the title drops,
     * then the title bounces twice. The title moves only once both figures sit exactly on their
     * targets. When every phase is done it loads the menu assets, picks the first menu row and
     * enters the main menu.
     */
    private void updateTitleAnim() {
        boolean animFinished = false;
        if (femaleX == femaleTargetX && maleX == maleTargetX) {
            if (!titleLanded) {
                titleY += titleSpeedY;
                if (titleY >= titleTargetY) {
                    titleY = titleTargetY;
                    titleLanded = true;
                }
            } else if (!titleBounceDone) {
                // Bounce: at the rest point the title jumps 2 pixels up and left, and on the next
                // frame back, counting each return. With titleY at 12 the frames are (-2, 10), (0,
                // 12), (-2, 10), (0, 12).
                if (titleX == titleTargetX) {
                    titleX -= 2;
                    titleY -= 2;
                } else {
                    titleX += 2;
                    titleY += 2;
                    titleBounceCount++;
                    if (titleBounceCount >= 2) {
                        titleBounceCount = 0;
                        titleBounceDone = true;
                    }
                }
            } else {
                animFinished = true;
            }
        } else {
            // With a 40-pixel-wide image the female goes -40, -30 ... 70, clamps to 77, then steps
            // 78, 79, 80; the two-speed approach lands exactly on the target, so the equality test
            // above can pass.
            if (femaleX < (femaleTargetX - 3)) {
                femaleX += femaleSpeedX;
                if (femaleX > (femaleTargetX - 3)) {
                    femaleX = (short) (femaleTargetX - 3);
                }
            } else if (femaleX < femaleTargetX) {
                femaleX++;
            }

            // The male mirrors it from the right edge: steps of -10 down to maleTargetX + 3 = 10,
            // then 9, 8 and 7.
            if (maleX > (maleTargetX + 3)) {
                maleX += maleSpeedX;
                if (maleX < (maleTargetX + 3)) {
                    maleX = (short) (maleTargetX + 3);
                }
            } else if (maleX > maleTargetX) {
                maleX--;
            }
        }

        if (animFinished) {
            loadTitleResources();

            try {
                // With a save the cursor starts on row 0, the load-save entry; without one it
                // starts on row 1, because row 0 cannot be chosen then.
                if (saveFile.exists()) {
                    inventoryCursor = 0;
                } else {
                    inventoryCursor = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set directly instead of through setState; no progress reset is needed because the
            // title animation is not a loading state.
            state = SCENE_MAIN_MENU;
        }
    }

    /**
     * Paints the finished title scene behind the main-menu strip, back to front: sky, mountains,
     * both figures, grass resting 12 pixels above the bottom edge, and the title on top.
     */
    private void drawTitle(Graphics graphics) {
        graphics.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mountainImage, 0, mountainY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(femaleImage, femaleX, femaleY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(maleImage, maleX, maleY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(grassImage, 0, GameConfig.screenHeight - 12 - grassImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the same layers as drawTitle while SCENE_TITLE_ANIM is moving them.
     */
    private void drawTitleScreen(Graphics graphics) {
        graphics.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mountainImage, 0, mountainY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(femaleImage, femaleX, femaleY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(maleImage, maleX, maleY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(grassImage, 0, GameConfig.screenHeight - 12 - grassImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Full-screen shop overlay drawn from drawGame after the map. Labels are centred with
     * (screenWidth - width) >> 1, since the shift binds looser than the minus: a 24-pixel label on
     * a 176-pixel screen starts at x 76. Rows start at y 60 and are font height plus 10 apart; the
     * selected row is white on a black bar shopTextWidth wide.
     */
    public void drawShopMenu(Graphics graphics) {
        if (shopVisible) {
            int padding = 5;

            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(0x000000);
            graphics.drawString(shopTitle, GameConfig.screenWidth - font.stringWidth(shopTitle) >> 1, 10, Graphics.TOP | Graphics.LEFT);

            int y = 60;
            for (int i = 0; i < shopItems.length; i++) {
                if (shopIndex == i) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(GameConfig.screenWidth - shopTextWidth >> 1, y, shopTextWidth, font.getHeight());
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(shopItems[i], GameConfig.screenWidth - font.stringWidth(shopItems[i]) >> 1, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x000000);
                    graphics.drawString(shopItems[i], GameConfig.screenWidth - font.stringWidth(shopItems[i]) >> 1, y, Graphics.TOP | Graphics.LEFT);
                }

                y += font.getHeight() + 10;
            }

            graphics.setColor(0x000000);
            // Two option labels pinned to the bottom-left and bottom-right corners with a 5-pixel
            // margin.
            graphics.drawString(shopOption1, padding, GameConfig.screenHeight - font.getHeight() - padding, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(shopOption2, GameConfig.screenWidth - font.stringWidth(shopOption2) - padding, GameConfig.screenHeight - font.getHeight() - padding, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Finds the widest shop label so the highlight bar in drawShopMenu has one width for every
     * row; run once from the constructor.
     */
    private void computeMaxOptionWidth() {
        int maxWidth = 0;

        for (int i = 0; i < shopItems.length; i++) {
            if (maxWidth < font.stringWidth(shopItems[i])) {
                maxWidth = font.stringWidth(shopItems[i]);
            }
        }

        shopTextWidth = (short) maxWidth;
    }

    /**
     * Sets up audio, the message box and the dialog before any frame, measures the shop labels,
     * and starts straight in the title animation with its images loaded. state is still 0 here, so
     * setState leaves progress alone.
     */
    public MainGame(pupaClan_midlet midlet_) {
        midlet = midlet_;
        music.setVolume(100);
        messageBox.setFont(font);
        messageBox.setColor(195, 105, 18);
        menuScreen = new DialogScreen(midlet_, GameConfig.screenWidth, GameConfig.screenHeight);
        computeMaxOptionWidth();
        elapsedTimer.reset();
        initTitleAnim();
        setState(SCENE_TITLE_ANIM);
    }

    /**
     * Switching to the current state does nothing. Some code assigns state directly; that skips
     * only the progress reset, which matters only when leaving a loading state.
     */
    public void setState(byte state_) {
        if (state != state_) {
            // Leaving a loading state resets the progress bar
            if (state == SCENE_NEW_GAME | state == SCENE_LOAD_SAVE | state == SCENE_ENTER_BATTLE | state == SCENE_ENTER_BOSS_BATTLE | state == SCENE_RETURN_MAP | state == SCENE_LOAD_ENDING | state == SCENE_LOAD_TITLE) {
                progress = 0;
            }

            state = state_;
        }
    }

    /**
     * Handles at most one key per frame: it takes one with poll and clears the rest of the buffer,
     * so keys pressed faster than the frame rate are dropped. Each state's branch reads
     * currentKey; the map branch checks its overlays in a fixed priority order.
     */
    public void handleKey() {
        if (!messageBox.visible) {
            currentKey = super.keyBuffer.poll();
            super.keyBuffer.clear();
            switch (this.state) {
                case STATE_MENU_DIALOG:
                    if (currentKey == 15) {
                        // confirm returns true once the dialog is done. A pending shop purchase is
                        // applied only here, after the player confirms: row 0 adds 1000 gold, row
                        // 1 turns on stealthActive.
                        if (menuScreen.confirm()) {
                            if (shopVisible) {
                                if (shopIndex == 0) {
                                    player.gold += 1000;
                                } else if (shopIndex == 1) {
                                    stealthActive = true;
                                }

                                shopVisible = false;
                            }

                            state = menuReturnState;
                        }
                    } else if (currentKey == 16) {
                        // On a finished cancel, result 0 with menuScreen not activated quits the
                        // midlet; any other finished cancel goes back to the saved state.
                        if (menuScreen.cancel()) {
                            if (menuScreen.result == 0) {
                                if (!menuScreen.isActivated()) {
                                    midlet.quit();
                                }
                            }

                            state = menuReturnState;
                        }
                    } else if (currentKey == 11 | currentKey == 8) {
                        menuScreen.next();
                    } else if (currentKey == 10 | currentKey == 2) {
                        menuScreen.previous();
                    }
                    break;

                case SCENE_MAIN_MENU:
                    // Rows: 0 loads the save, 1 starts a new game, 2 opens sound settings, 3 the
                    // story text, 4 the help text, 5 quits.
                    if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                        switch (this.inventoryCursor) {
                            case 0:
                                try {
                                    // Title images are released before the load state so the
                                    // save's map assets have the memory; update reads the save on
                                    // the next frame.
                                    unloadTitle();
                                    setState(SCENE_LOAD_SAVE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 1:
                                // A new game needs menuScreen activated; otherwise its mode-0
                                // dialog opens first and keys go there until it closes.
                                menuScreen.setMode(0);
                                if (!menuScreen.isActivated()) {
                                    menuReturnState = state;
                                    state = STATE_MENU_DIALOG;
                                } else {
                                    unloadTitle();
                                    initNewGame();
                                    setState(SCENE_NEW_GAME);
                                }
                                break;

                            case 2:
                                setState(SCENE_SETTINGS);
                                break;

                            case 3:
                                textPanel = new ScrollText("\u6e38\u620f\u6545\u4e8b\uff1a\n\u5728\u539f\u59cb\u68ee\u6797\u7684\u6df1\u5904\uff0c\u6709\u4e00\u4e2a\u5c0f\u5c0f\u7684\u90e8\u843d\uff0c\u91cc\u9762\u4f4f\u7740\u4e00\u7fa4\u53ef\u7231\u7684\u539f\u59cb\u4eba\u3002\u4ed6\u4eec\u4ee5\u6253\u730e\uff0c\u79cd\u7530\uff0c\u755c\u517b\uff0c\u6293\u9c7c\u4e3a\u751f\u3002\u8fc7\u7740\u4e16\u5916\u6843\u6e90\uff0c\u8212\u670d\u60a0\u54c9\u7684\u65e5\u5b50\u3002\n\u90e8\u843d\u4e2d\u6709\u4e2a\u89c4\u5b9a\uff0c\u6bcf5\u5e74\u5c31\u8981\u4e3e\u884c\u4e00\u6b21\u90e8\u843d\u9996\u9886\u9009\u4e3e\uff0c\u53ea\u8981\u90e8\u843d\u4e2d\u5e74\u6ee1\u4e00\u5b9a\u5c81\u6570\u7684\u4eba\u90fd\u53ef\u62a5\u540d\u53c2\u52a0\u3002\u5185\u5bb9\u4e3a\u901a\u8fc7\u90e8\u843d\u957f\u8001\u8bbe\u7acb\u7684\u8003\u9a8c\uff0c\u7b2c\u4e00\u4e2a\u5b8c\u6210\u7684\u4eba\u5c31\u53ef\u5f53\u4e0a\u90e8\u843d\u9996\u9886\uff0c\u4eab\u53d7\u90e8\u843d\u4eba\u7684\u4f9b\u5949\u3002\n\u6211\u4eec\u7684\u4e3b\u89d2\u535c\u535c\u662f\u4e00\u4e2a\u61d2\u61d2\u6563\u6563\u7684\u4eba\uff0c\u6bcf\u5929\u4e0d\u662f\u6293\u9c7c\uff0c\u5403\u996d\uff0c\u7761\u89c9\u5c31\u662f\u6363\u4e71\u3002\u4eca\u5e74\u662f\u9996\u9886\u9009\u4e3e\u7684\u4e00\u5e74\uff0c\u535c\u535c\u7684\u5988\u5988\u5b9e\u5728\u770b\u4e0d\u60ef\u4ed6\u7684\u6837\u5b50\u4e86\uff0c\u903c\u7740\u4ed6\u53c2\u52a0\u3002\u65e0\u5948\uff0c\u535c\u535c\u53ea\u80fd\u62ff\u8d77\u5e73\u65f6\u6363\u4e71\u7684\u552f\u4e00\u6b66\u5668\uff0c\u53bb\u957f\u8001\u5904\u62a5\u540d\u4e86\u3002\n\u64cd\u4f5c\u65b9\u6cd5\uff1a\n2\u952e\uff1a\u5f80\u4e0a\u79fb\u52a8\n4\u952e\uff1a\u5f80\u5de6\u79fb\u52a8\n5\u952e\uff1a\u786e\u5b9a\n6\u952e\uff1a\u5f80\u53f3\u79fb\u52a8\n8\u952e\uff1a\u5f80\u4e0b\u79fb\u52a8\n\u5de6\u8f6f\u952e\uff1a\u5f39\u51fa\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n", font,
                                        GameConfig.screenWidth - 16, GameConfig.screenHeight - 10);
                                textPanel.setTextColor(0);
                                setState(SCENE_STORY);
                                break;

                            case 4:
                                textPanel = new ScrollText("\u5ba2\u670d\u7535\u8bdd\uff1a\n4000000000\n", font, GameConfig.screenWidth - 16, GameConfig.screenHeight - 10);
                                textPanel.setTextColor(0);
                                setState(SCENE_HELP);
                                break;

                            case 5:
                                midlet.quit();
                        }
                    } else if (currentKey == 12 | currentKey == 4) {
                        try {
                            // Without a save the cursor wraps over 1..5 so row 0 cannot be picked:
                            // from 1, left gives 0, which wraps to 5. With a save it wraps over
                            // 0..5.
                            --inventoryCursor;
                            if (saveFile.exists()) {
                                if (inventoryCursor < 0) {
                                    inventoryCursor = 5;
                                }
                            } else if (inventoryCursor < 1) {
                                inventoryCursor = 5;
                            }

                            // Both flags are consumed by update's main-menu case, one per frame
                            // with a 100 ms sleep each. drawMainMenu shows a different label strip while each
                            // one is set.
                            labelHighlighted = true;
                            labelBlinking = true;
                        } catch (Exception ex) {
                        }
                    } else if (currentKey == 13 | currentKey == 6) {
                        try {
                            // Right wraps the other way: past 5 it goes to 0 with a save, or to 1
                            // without.
                            ++inventoryCursor;
                            if (saveFile.exists()) {
                                if (inventoryCursor > 5) {
                                    inventoryCursor = 0;
                                }
                            } else {
                                if (inventoryCursor > 5) {
                                    inventoryCursor = 1;
                                }
                            }

                            labelHighlighted = true;
                            labelBlinking = true;
                        } catch (Exception ex) {
                        }
                    }
                    break;

                case SCENE_SETTINGS:
                    if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                        // Confirm flips music on or off, restarting the track music.currentPath
                        // names.
                        toggleMusic(music.currentPath);
                    } else if (currentKey == 16) {
                        setState(SCENE_MAIN_MENU);
                    }
                    break;

                case SCENE_STORY:
                case SCENE_HELP:
                    // Both views share textPanel, which the main menu built when the row was
                    // chosen.
                    if (currentKey == 10 | currentKey == 2) {
                        textPanel.scrollUp();
                    } else if (currentKey == 11 | currentKey == 8) {
                        textPanel.scrollDown();
                    } else if (currentKey == 16) {
                        setState(SCENE_MAIN_MENU);
                    }
                    break;

                case SCENE_MAP:
                    // Keys are ignored during the intro slide. Otherwise the first open overlay
                    // takes the key: popup, music toggle, quest detail, buy count, shop list,
                    // equipment list, use-item prompt, menu sub-list, game menu, shop, and only
                    // then the idle map.
                    if (cameraFade) {
                        return;
                    } else if (popup != null) {
                        if (currentKey == 14 | currentKey == 5) {
                            popup.advance();
                        }

                        if (popup.finished) {
                            // Finishing dialog id 11 starts the ending sequence.
                            if (popup.id == 11) {
                                startEnding();
                            }

                            popup = null;
                            // The closing key is spent, so the player does not reopen the dialog.
                            currentKey = -1;
                        }
                        break;
                    } else if (musicToggleOpen) {
                        if (currentKey == 16) {
                            musicToggleOpen = false;
                        } else if (currentKey == 12 | currentKey == 4) {
                            toggleMusic(music.currentPath);
                        } else if (currentKey == 13 | currentKey == 6) {
                            toggleMusic(music.currentPath);
                        }
                        break;
                    } else if (questDetailOpen) {
                        if (currentKey == 16) {
                            questDetailOpen = false;
                        } else if (currentKey == 10 | currentKey == 2) {
                            textPanel.scrollUp();
                        } else if (currentKey == 11 | currentKey == 8) {
                            textPanel.scrollDown();
                        }
                        break;
                    } else {
                        if (buyMode) {
                            // Key 5 is not a confirm here because 0..9 type the quantity. The cost
                            // is the unit price times buyCount, checked against gold before
                            // anything changes.
                            if (currentKey == 15 | currentKey == 14) {
                                if (inventoryCursor < listItems.size()) {
                                    if (buyCount <= 0) {
                                        messageBox.show("\u8f93\u5165\u6570\u4e3a0");
                                        return;
                                    }

                                    SkillSlot shopItem = (SkillSlot) listItems.elementAt(inventoryCursor);
                                    if (player.gold >= shopItem.getPrice() * buyCount) {
                                        boolean merged = false;

                                        for (int i = 0; i < itemList.size(); i++) {
                                            SkillSlot existingItem = (SkillSlot) itemList.elementAt(i);
                                            // A purchase of an item already held merges into that
                                            // entry, bounded to 99: holding 95 and buying 5 would
                                            // give 100, so it is refused and gold is untouched.
                                            if (existingItem.getId() == shopItem.getId()) {
                                                if (existingItem.getCount() + buyCount > 99) {
                                                    messageBox.show("\u8d85\u8fc7\u6700\u5927\u643a\u5e26\u6570");
                                                    buyMode = false;
                                                    return;
                                                }

                                                existingItem.setCount(existingItem.getCount() + buyCount);
                                                merged = true;
                                                break;
                                            }
                                        }

                                        // An item not yet held is added as the listed SkillSlot
                                        // itself, with its count set to the purchase quantity.
                                        if (!merged) {
                                            shopItem.setCount(buyCount);
                                            itemList.addElement(shopItem);
                                        }

                                        player.gold -= shopItem.getPrice() * buyCount;
                                        messageBox.show("\u8d2d\u4e70\u6210\u529f");
                                        buyMode = false;
                                    } else {
                                        messageBox.show("\u91d1\u5e01\u4e0d\u8db3");
                                        buyMode = false;
                                    }
                                }
                            } else if (currentKey == 16) {
                                // Key 16 works as backspace: 12 becomes 1, then 0, and one more
                                // press at 0 leaves buy mode.
                                if (buyCount <= 0) {
                                    buyMode = false;
                                    return;
                                }

                                buyCount /= 10;
                            } else if (currentKey >= 0 & currentKey <= 9) {
                                buyCount = buyCount * 10 + currentKey;
                                if (buyCount > 99) {
                                    buyCount = 99;
                                }
                            }
                            break;
                        } else if (inventoryOpen) {
                            if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                                // Confirm on a shop row opens the quantity prompt with 1 already
                                // entered.
                                buyMode = true;
                                buyCount = 1;
                            } else if (currentKey == 16) {
                                // Leaving the shop list empties listItems and drops uiImage;
                                // drawInventory loads it again the next time a menu opens.
                                if (listItems.size() > 0) {
                                    listItems.removeAllElements();
                                }

                                inventoryOpen = false;
                                if (uiImage != null) {
                                    uiImage = null;
                                    System.gc();
                                }
                            } else if (currentKey == 10 | currentKey == 2) {
                                // The description box is rebuilt for the newly selected row at 150
                                // by 40 pixels.
                                if (!buyMode) {
                                    --inventoryCursor;
                                    if (inventoryCursor < 0) {
                                        inventoryCursor = 0;
                                    }

                                    textPanel = new ScrollText(((SkillSlot) listItems.elementAt(inventoryCursor)).getDescription(), font, 150, 40);
                                }
                            } else if (currentKey == 11 | currentKey == 8) {
                                if (!buyMode) {
                                    ++inventoryCursor;
                                    if (inventoryCursor > listItems.size() - 1) {
                                        inventoryCursor = (byte) (listItems.size() - 1);
                                    }

                                    textPanel = new ScrollText(((SkillSlot) listItems.elementAt(inventoryCursor)).getDescription(), font, 150, 40);
                                }
                            }
                            break;
                        } else if (equipMode) {
                            if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                                // Equipment is bought one at a time. A duplicate id is refused
                                // before gold is touched; for slots 3 and 1, a piece already owned
                                // in the same slot is removed so the new one takes its place.
                                if (inventoryCursor < listItems.size()) {
                                    ItemSlot item = (ItemSlot) listItems.elementAt(inventoryCursor);
                                    if (player.gold >= item.getPrice()) {
                                        for (int i = 0; i < equipmentList.size(); ++i) {
                                            ItemSlot equipItem = (ItemSlot) equipmentList.elementAt(i);
                                            if (equipItem.getId() == item.getId()) {
                                                messageBox.show("\u5df2\u6709\u76f8\u540c\u88c5\u5907");
                                                return;
                                            }

                                            if (item.getSlot() == 3 | item.getSlot() == 1) {
                                                if (item.getSlot() == equipItem.getSlot()) {
                                                    equipmentList.removeElementAt(i);
                                                }
                                            }
                                        }

                                        player.gold -= item.getPrice();
                                        equipmentList.addElement(item);
                                        messageBox.show("\u8d2d\u4e70\u6210\u529f");
                                    } else {
                                        messageBox.show("\u91d1\u5e01\u4e0d\u8db3");
                                    }
                                }
                            } else if (currentKey == 16) {
                                if (listItems.size() > 0) {
                                    listItems.removeAllElements();
                                }

                                equipMode = false;
                                if (uiImage != null) {
                                    uiImage = null;
                                    System.gc();
                                }
                            } else if (currentKey == 10 | currentKey == 2) {
                                --inventoryCursor;
                                if (inventoryCursor < 0) {
                                    inventoryCursor = 0;
                                }

                                textPanel = new ScrollText(((ItemSlot) listItems.elementAt(inventoryCursor)).getDescription(), font, 150, 40);
                            } else if (currentKey == 11 | currentKey == 8) {
                                ++inventoryCursor;
                                if (inventoryCursor > listItems.size() - 1) {
                                    inventoryCursor = (byte) (listItems.size() - 1);
                                }

                                textPanel = new ScrollText(((ItemSlot) listItems.elementAt(inventoryCursor)).getDescription(), font, 150, 40);
                            }
                            break;
                        } else if (useItemMode) {
                            if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                                // Row 0 confirms using the selected item; row 1 cancels.
                                switch (inventoryCursor) {
                                    case 0:
                                        SkillSlot usedItem = (SkillSlot) itemList.elementAt(menuSubIndex);
                                        // One unit is spent; the last unit removes the entry, and
                                        // then the selection moves up a row, or the sub-list
                                        // closes when nothing is left. The effect is applied
                                        // afterwards from the same SkillSlot reference, so
                                        // removing the entry does not cancel it.
                                        if (usedItem.getCount() > 1) {
                                            usedItem.setCount(usedItem.getCount() - 1);
                                        } else {
                                            itemList.removeElementAt(menuSubIndex);
                                            if (itemList.size() == 0) {
                                                itemSubMode = false;
                                            } else {
                                                --menuSubIndex;
                                                if (menuSubIndex < 0) {
                                                    menuSubIndex = 0;
                                                }
                                            }
                                        }

                                        if (usedItem.restoresHp()) {
                                            player.restoreHp(usedItem.getHpAmount());
                                        } else if (usedItem.restoresEnergy()) {
                                            player.restoreEnergy(usedItem.getEnergyAmount());
                                        }

                                        useItemMode = false;
                                        messageBox.show("\u670d\u7528\u6210\u529f");
                                        break;

                                    case 1:
                                        useItemMode = false;
                                }
                            } else if (currentKey == 16) {
                                useItemMode = false;
                            } else if (currentKey == 12 | currentKey == 4) {
                                --inventoryCursor;
                                if (inventoryCursor < 0) {
                                    inventoryCursor = 0;
                                }
                            } else if (currentKey == 13 | currentKey == 6) {
                                ++inventoryCursor;
                                if (inventoryCursor > 1) {
                                    inventoryCursor = 1;
                                }
                            }
                            break;
                        } else if (itemSubMode) {
                            if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                                switch (menuIndex) {
                                    case 2:
                                        // Only category 0 items can be used from the menu; any
                                        // other shows a refusal message.
                                        if (((SkillSlot) itemList.elementAt(menuSubIndex)).getCategory() == 0) {
                                            if (!useItemMode) {
                                                inventoryCursor = 0;
                                                useItemMode = true;
                                            }
                                        } else {
                                            messageBox.show("\u4e0d\u80fd\u4f7f\u7528");
                                        }
                                        break;

                                    case 3:
                                        if (!questDetailOpen) {
                                            String detail;
                                            Quest quest = (Quest) questList.elementAt(menuSubIndex);
                                            // Each quest name tested here has its own kill
                                            // counters and completion threshold: 20, 30 and 30,
                                            // then 10 for each of five counters. Any other quest
                                            // shows the completion hint once player.tokenFound
                                            // is set.
                                            if (quest.name.equals("\u5bfb\u627e\u871c\u8702")) {
                                                detail = "\u4efb\u52a1\u7c7b\u578b:" + quest.type + "\n" + "\u4efb\u52a1\u540d\u79f0:" + quest.name + "\n" + "\u4efb\u52a1\u63cf\u8ff0:\n" + quest.description + "\n" + "\u4efb\u52a1\u72b6\u6001:" + "\n" + "\u6740\u6b7b\u871c\u8702\u6570\u91cf:" + player.beeKills + (player.beeKills >= 20 ? "\n\u63d0\u793a:\u606d\u559c\u4efb\u52a1\u5b8c\u6210,\u8bf7\u53bb\u84c9\u84c9\u5904\u4ea4\u7ed3\u4efb\u52a1!" : "");
                                            } else if (quest.name.equals("\u6bd2\u8718\u86db")) {
                                                detail = "\u4efb\u52a1\u7c7b\u578b:" + quest.type + "\n" + "\u4efb\u52a1\u540d\u79f0:" + quest.name + "\n" + "\u4efb\u52a1\u63cf\u8ff0:\n" + quest.description + "\n" + "\u4efb\u52a1\u72b6\u6001:" + "\n" + "\u6740\u6b7b\u6bd2\u8718\u86db\u6570\u91cf:" + player.spiderKills + (player.spiderKills >= 30 ? "\n\u63d0\u793a:\u606d\u559c\u4efb\u52a1\u5b8c\u6210,\u8bf7\u53bb\u5f3a\u5f3a\u5904\u4ea4\u7ed3\u4efb\u52a1!" : "");
                                            } else if (quest.name.equals("\u98df\u4eba\u82b1")) {
                                                detail = "\u4efb\u52a1\u7c7b\u578b:" + quest.type + "\n" + "\u4efb\u52a1\u540d\u79f0:" + quest.name + "\n" + "\u4efb\u52a1\u63cf\u8ff0:\n" + quest.description + "\n" + "\u4efb\u52a1\u72b6\u6001:" + "\n" + "\u6740\u6b7b\u98df\u4eba\u82b1\u6570\u91cf:" + player.flowerKills + (player.flowerKills >= 30 ? "\n\u63d0\u793a:\u606d\u559c\u4efb\u52a1\u5b8c\u6210,\u8bf7\u53bb\u6770\u6770\u5904\u4ea4\u7ed3\u4efb\u52a1!" : "");
                                            } else if (quest.name.equals("\u730e\u4eba")) {
                                                detail = "\u4efb\u52a1\u7c7b\u578b:" + quest.type + "\n" + "\u4efb\u52a1\u540d\u79f0:" + quest.name + "\n" + "\u4efb\u52a1\u63cf\u8ff0:\n" + quest.description + "\n" + "\u4efb\u52a1\u72b6\u6001:" + "\n" + "\u6740\u6b7b\u9738\u738b\u82b1\u6570\u91cf:" + player.overlordFlowerKills + "\n" + "\u6740\u6b7b\u773c\u775b\u86c7\u738b\u6570\u91cf:" + player.cobraKingKills + "\n" + "\u6740\u6b7b\u7a7f\u5c71\u7532\u738b\u6570\u91cf:" + player.pangolinKingKills + "\n" + "\u6740\u6b7b\u5343\u5e74\u6811\u5996\u6570\u91cf:" + player.treeDemonKills + "\n" + "\u6740\u6b7b\u8840\u72fc\u6570\u91cf:" + player.bloodWolfKills + (player.overlordFlowerKills >= 10 & player.cobraKingKills >= 10 & player.pangolinKingKills >= 10 & player.treeDemonKills >= 10 & player.bloodWolfKills >= 10 ? "\n\u63d0\u793a:\u606d\u559c\u4efb\u52a1\u5b8c\u6210,\u8bf7\u53bb\u5927\u7237\u5904\u4ea4\u7ed3\u4efb\u52a1!" : "");
                                            } else {
                                                detail = "\u4efb\u52a1\u7c7b\u578b:" + quest.type + "\n" + "\u4efb\u52a1\u540d\u79f0:" + quest.name + "\n" + "\u4efb\u52a1\u63cf\u8ff0:\n" + quest.description + (player.tokenFound ? "\n\u63d0\u793a:\u606d\u559c\u4efb\u52a1\u5b8c\u6210,\u8bf7\u53bb\u957f\u8001\u5904\u4ea4\u7ed3\u4efb\u52a1!" : "");
                                            }

                                            // The quest text box is 111 by 80 pixels, to fit the
                                            // detail frame drawInventory draws for tab 3.
                                            textPanel = new ScrollText(detail, font, 111, 80);
                                            questDetailOpen = true;
                                        }
                                        break;

                                    case 4:
                                        switch (menuSubIndex) {
                                            case 0:
                                                try {
                                                    // saveGame throws on failure, so the success message
                                                    // appears only when every write and the commit went
                                                    // through.
                                                    saveGame();
                                                    messageBox.show("\u5b58\u6863\u6210\u529f");
                                                } catch (Exception ex) {
                                                    messageBox.show("\u5b58\u6863\u5931\u8d25");
                                                    ex.printStackTrace();
                                                }
                                                break;

                                            case 1:
                                                try {
                                                    if (saveFile.exists()) {
                                                        // Loading from the menu frees the map tiles and
                                                        // closes the menu first, so the load state starts
                                                        // with nothing open.
                                                        releaseMapData();
                                                        gameMenuOpen = false;
                                                        itemSubMode = false;
                                                        if (uiImage != null) {
                                                            uiImage = null;
                                                            System.gc();
                                                        }

                                                        setState(SCENE_LOAD_SAVE);
                                                    } else {
                                                        messageBox.show("\u6ca1\u6709\u5b58\u6863");
                                                    }
                                                } catch (Exception ex) {
                                                }
                                                break;

                                            case 2:
                                                if (!musicToggleOpen) {
                                                    musicToggleOpen = true;
                                                }
                                                break;

                                            case 3:
                                                // Going back to the title frees the map assets;
                                                // SCENE_LOAD_TITLE then reloads the title images and
                                                // music.
                                                releaseMapData();
                                                gameMenuOpen = false;
                                                itemSubMode = false;
                                                if (uiImage != null) {
                                                    uiImage = null;
                                                    System.gc();
                                                }

                                                setState(SCENE_LOAD_TITLE);
                                                break;

                                            case 4:
                                                midlet.quit();
                                        }
                                }
                            } else if (currentKey == 16) {
                                menuSubIndex = 0;
                                itemSubMode = false;
                            } else if (currentKey == 10 | currentKey == 2) {
                                // Up clamps at the top of the item list but wraps for quests and
                                // system rows: in tab 4, up from row 0 lands on row 4.
                                switch (menuIndex) {
                                    case 2:
                                        --menuSubIndex;
                                        if (menuSubIndex < 0) {
                                            menuSubIndex = 0;
                                        }
                                        break;

                                    case 3:
                                        --menuSubIndex;
                                        if (menuSubIndex < 0) {
                                            menuSubIndex = (byte) (questList.size() - 1);
                                        }
                                        break;

                                    case 4:
                                        --menuSubIndex;
                                        if (menuSubIndex < 0) {
                                            menuSubIndex = (byte) (menuLabels.length - 1);
                                        }
                                }
                            } else if (currentKey == 11 | currentKey == 8) {
                                switch (menuIndex) {
                                    case 2:
                                        ++menuSubIndex;
                                        if (menuSubIndex > itemList.size() - 1) {
                                            menuSubIndex = (byte) (itemList.size() - 1);
                                        }
                                        break;

                                    case 3:
                                        ++menuSubIndex;
                                        if (menuSubIndex > questList.size() - 1) {
                                            menuSubIndex = 0;
                                        }
                                        break;

                                    case 4:
                                        ++menuSubIndex;
                                        if (menuSubIndex > menuLabels.length - 1) {
                                            menuSubIndex = 0;
                                        }
                                }
                            }
                            break;
                        } else if (gameMenuOpen) {
                            if (currentKey == 16) {
                                gameMenuOpen = false;
                                if (uiImage != null) {
                                    uiImage = null;
                                    System.gc();
                                }
                            } else if (currentKey == 10 | currentKey == 2) {
                                --menuIndex;
                                if (menuIndex < 0) {
                                    menuIndex = (byte) (menuTitles.length - 1);
                                }
                            } else if (currentKey == 11 | currentKey == 8) {
                                ++menuIndex;
                                if (menuIndex > menuTitles.length - 1) {
                                    menuIndex = 0;
                                }
                            } else if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                                // Tabs 0 and 1 only display; tabs 2 and 3 open their sub-list only
                                // when it has entries, and tab 4 always does.
                                switch (menuIndex) {
                                    case 2:
                                        if (itemList.size() > 0) {
                                            itemSubMode = true;
                                            menuSubIndex = 0;
                                        }
                                        break;

                                    case 3:
                                        if (questList.size() > 0) {
                                            itemSubMode = true;
                                            menuSubIndex = 0;
                                        }
                                        break;

                                    case 4:
                                        itemSubMode = true;
                                        menuSubIndex = 0;
                                }
                            }
                            break;
                        } else if (shopVisible) {
                            if (currentKey == 15) {
                                // Mode 2 is the gold purchase and mode 3 the stealth purchase; the
                                // effect is applied when the dialog confirms in the
                                // STATE_MENU_DIALOG branch.
                                menuScreen.setMode(shopIndex + 2);
                                menuReturnState = state;
                                state = STATE_MENU_DIALOG;
                            } else if (currentKey == 16) {
                                shopVisible = false;
                            } else if (currentKey == 11 | currentKey == 8) {
                                ++shopIndex;
                                if (shopIndex >= shopItems.length) {
                                    shopIndex = (byte) (shopItems.length - 1);
                                }
                            } else if (currentKey == 10 | currentKey == 2) {
                                --shopIndex;
                                if (shopIndex < 0) {
                                    shopIndex = 0;
                                }
                            }
                            break;
                        } else {
                            // On the idle map, 15 opens the game menu and 16 opens the shop, but
                            // only when no stage or cutscene is active.
                            if (currentKey == 15 & stage == null & cutscene == null) {
                                gameMenuOpen = true;
                                menuSubIndex = 0;
                            } else if (currentKey == 16 & stage == null & cutscene == null) {
                                shopVisible = true;
                                shopIndex = 0;
                            }
                            break;
                        }
                    }

                case SCENE_BATTLE:
                    // Key 16 closes whichever submenu is open, checked in a fixed order.
                    if (currentKey == 16) {
                        if (attackMenuOpen) {
                            attackMenuOpen = false;
                        } else if (defendMenuOpen) {
                            defendMenuOpen = false;
                        } else if (itemMenuOpen) {
                            itemMenuOpen = false;
                        } else if (fleeMenuOpen) {
                            fleeMenuOpen = false;
                        }
                    } else if (currentKey == 12 | currentKey == 4) {
                        if (!attackMenuOpen & !defendMenuOpen & !itemMenuOpen & !fleeMenuOpen) {
                            --battleCursor;
                            if (battleCursor < 0) {
                                battleCursor = 3;
                            }
                        }
                    } else if (currentKey == 13 | currentKey == 6) {
                        if (!attackMenuOpen & !defendMenuOpen & !itemMenuOpen & !fleeMenuOpen) {
                            ++battleCursor;
                            if (battleCursor > 3) {
                                battleCursor = 0;
                            }
                        }
                    } else if (currentKey == 10 | currentKey == 2) {
                        if (attackMenuOpen | itemMenuOpen) {
                            --battleSubCursor;
                            if (battleSubCursor < 0) {
                                battleSubCursor = 0;
                            }
                        }
                    } else if (currentKey == 11 | currentKey == 8) {
                        // Example: at level 30 the cursor stops at row 2, so the 160-energy skill
                        // stays out of reach until level 40. A silenced player is held on row 0
                        // whatever the level.
                        if (attackMenuOpen) {
                            ++battleSubCursor;
                            // Higher levels unlock more attack skills
                            if (player.level >= 40) {
                                if (battleSubCursor > 3) {
                                    battleSubCursor = 3;
                                }
                            } else if (player.level >= 25) {
                                if (battleSubCursor > 2) {
                                    battleSubCursor = 2;
                                }
                            } else if (player.level >= 10) {
                                if (battleSubCursor > 1) {
                                    battleSubCursor = 1;
                                }
                            } else if (battleSubCursor > 0) {
                                battleSubCursor = 0;
                            }

                            if (battle.silenced) {
                                battleSubCursor = 0;
                            }
                        } else if (itemMenuOpen) {
                            ++battleSubCursor;
                            if (battleSubCursor > itemList.size() - 1) {
                                battleSubCursor = (byte) (itemList.size() - 1);
                            }
                        }
                    } else if (currentKey == 15 | currentKey == 14 | currentKey == 5) {
                        // The command row acts only when no submenu is open, no reward is showing
                        // and battle.waiting is clear; pauseFor is one thing that sets it.
                        if (!battleWon & !attackMenuOpen & !defendMenuOpen & !itemMenuOpen & !fleeMenuOpen & !battle.waiting) {
                            switch (battleCursor) {
                                case 0:
                                    if (battle.stunned) {
                                        return;
                                    }

                                    // The attack list opens only in battle states 0, 8 or 9, and
                                    // never while stunned.
                                    if (battle.getState() == 0 | battle.getState() == 8 | battle.getState() == 9) {
                                        battleSubCursor = 0;
                                        attackMenuOpen = true;
                                    }
                                    break;

                                case 1:
                                    defendMenuOpen = true;
                                    break;

                                case 2:
                                    if (itemList.size() > 0) {
                                        battleSubCursor = 0;
                                        itemMenuOpen = true;
                                    } else {
                                        messageBox.show("\u6ca1\u6709\u9053\u5177");
                                    }
                                    break;

                                case 3:
                                    fleeMenuOpen = true;
                            }
                        } else if (attackMenuOpen) {
                            if (battle.isActing()) {
                                return;
                            }

                            // Rows 0 to 3 switch the battle into states 3, 5, 6 and 7; rows 1 to 3
                            // need at least 13, 41 and 160 energy, the same figures drawBattleMenu
                            // prints beside each skill.
                            switch (battleSubCursor) {
                                case 0:
                                    battle.setState(3);
                                    attackMenuOpen = false;
                                    break;

                                case 1:
                                    if (player.energy >= 13) {
                                        battle.setState(5);
                                        attackMenuOpen = false;
                                    } else {
                                        messageBox.show("\u7cbe\u529b\u4e0d\u591f");
                                    }
                                    break;

                                case 2:
                                    if (player.energy >= 41) {
                                        battle.setState(6);
                                        attackMenuOpen = false;
                                    } else {
                                        messageBox.show("\u7cbe\u529b\u4e0d\u591f");
                                    }
                                    break;

                                case 3:
                                    if (player.energy >= 160) {
                                        battle.setState(7);
                                        attackMenuOpen = false;
                                    } else {
                                        messageBox.show("\u7cbe\u529b\u4e0d\u591f");
                                    }
                                    break;
                            }
                        } else if (defendMenuOpen) {
                            if (battle.isActing()) {
                                return;
                            }

                            // Defending sets the flag and holds the battle for 500 ms through
                            // pauseFor.
                            battle.defending = true;
                            pauseFor(500L);
                            defendMenuOpen = false;
                        } else if (itemMenuOpen) {
                            if (battle.isActing()) {
                                return;
                            }

                            // Item ids 6, 7 and 8 cure poison, stun and silence; id 9 cures the
                            // first of those three that is active, in that order. Any cure puts
                            // the battle back in state 0.
                            SkillSlot item = (SkillSlot) itemList.elementAt(battleSubCursor);
                            if (item.restoresHp()) {
                                player.restoreHp(item.getHpAmount());
                            } else if (item.restoresEnergy()) {
                                player.restoreEnergy(item.getEnergyAmount());
                            } else {
                                switch (item.getId()) {
                                    case 6:
                                        if (battle.poisoned) {
                                            battle.poisoned = false;
                                            battle.poisonTurns = 0;
                                            battle.setState(0);
                                        }
                                        break;

                                    case 7:
                                        if (battle.stunned) {
                                            battle.stunned = false;
                                            battle.stunTurns = 0;
                                            battle.setState(0);
                                        }
                                        break;

                                    case 8:
                                        if (battle.silenced) {
                                            battle.silenced = false;
                                            battle.silenceTurns = 0;
                                            battle.setState(0);
                                        }
                                        break;

                                    case 9:
                                        if (battle.poisoned) {
                                            battle.poisoned = false;
                                            battle.poisonTurns = 0;
                                            battle.setState(0);
                                        } else if (battle.stunned) {
                                            battle.stunned = false;
                                            battle.stunTurns = 0;
                                            battle.setState(0);
                                        } else if (battle.silenced) {
                                            battle.silenced = false;
                                            battle.silenceTurns = 0;
                                            battle.setState(0);
                                        }
                                }
                            }

                            // The item is spent even when it had nothing to cure, and the battle
                            // waits 1000 ms.
                            pauseFor(1000L);
                            itemMenuOpen = false;
                            messageBox.show("\u670d\u7528\u6210\u529f");
                            if (item.getCount() > 1) {
                                item.setCount(item.getCount() - 1);
                            } else {
                                itemList.removeElementAt(battleSubCursor);
                            }
                        } else if (fleeMenuOpen) {
                            // Bosses cannot be fled from. For others, escape fails when a draw
                            // from ResourceLoader.random(0, 10) is below 2 with the player higher,
                            // below 5 at equal level, or below 7 with the player lower. & binds
                            // tighter than |, so each level test pairs with its own draw.
                            if (!Sprite.isBoss(enemy.type)) {
                                if (battle.isActing()) {
                                    return;
                                }

                                fleeMenuOpen = false;
                                if (player.level > enemy.level & ResourceLoader.random(0, 10) < 2 | player.level == enemy.level & ResourceLoader.random(0, 10) < 5 | player.level < enemy.level & ResourceLoader.random(0, 10) < 7) {
                                    messageBox.show("\u9003\u8dd1\u5931\u8d25");
                                    pauseFor(1000L);
                                } else {
                                    // A successful escape goes back through SCENE_RETURN_MAP, the
                                    // same path as a win.
                                    returnToMap();
                                }
                            } else {
                                messageBox.show("\u4e0d\u80fd\u9003\u8dd1");
                            }
                        }
                    }
                    break;

                case SCENE_ENDING:
                    // On the ending screen, closing the last dialog page unloads the ending
                    // picture and reloads the title.
                    if (popup != null) {
                        if (currentKey == 14 | currentKey == 5) {
                            popup.advance();
                        }

                        if (popup.finished) {
                            popup = null;
                            unloadSuccess();
                            setState(SCENE_LOAD_TITLE);
                        }
                    }
            }

        }
    }

    /**
     * Flips music.enabled, then plays musicPath looping (-1) when on, or stops playback when off.
     */
    private void toggleMusic(String musicPath) {
        music.enabled = !music.enabled;
        if (music.enabled) {
            music.play(musicPath, -1);
        } else {
            music.stop();
        }
    }

    /**
     * Advances the current state by one frame. The loading states do all their work within this
     * single call, calling updateProgress between steps so the bar repaints, and end by switching
     * to the scene they prepared.
     */
    public void update() {
        switch (state) {
            case SCENE_LOGO:
                // Waits 2000 ms on elapsedTimer, then swaps the logos for the title animation.
                if (elapsedTimer.isElapsed(2000L)) {
                    releaseLogos();
                    initTitleAnim();
                    setState(SCENE_TITLE_ANIM);
                    elapsedTimer.reset();
                }
                break;

            case SCENE_TITLE_ANIM:
                updateTitleAnim();
                break;

            case SCENE_MAIN_MENU:
                // labelHighlighted is cleared first and labelBlinking on the next frame. Each clear
                // blocks for 100 ms, giving two visible highlight frames after a cursor move.
                if (labelHighlighted) {
                    ResourceLoader.sleep(100L);
                    labelHighlighted = false;
                } else if (labelBlinking) {
                    ResourceLoader.sleep(100L);
                    labelBlinking = false;
                }
                break;

            case SCENE_LOAD_TITLE:
                // Progress steps here total 20 + 15 + 20 + 10 + 10 + 10 = 85, so the bar stands at
                // 85 when the menu appears. The cursor goes to row 1 whether or not a save exists.
                loadImages();
                if (menuSpriteSheet == null) {
                    menuSpriteSheet = ResourceLoader.loadImage("/title/title.bin");
                }
                updateProgress(20);
                if (groundImage == null) {
                    groundImage = ResourceLoader.loadImage("/title/ground.bin");
                }
                updateProgress(15);
                if (musicNoteImage == null) {
                    musicNoteImage = ResourceLoader.loadImage("/title/yinyue.bin");
                }
                updateProgress(20);
                elapsedTimer.reset();
                updateProgress(10);
                music.play("/sound/title.mid", -1);
                updateProgress(10);
                inventoryCursor = 1;
                updateProgress(10);
                setState(SCENE_MAIN_MENU);
                break;

            case SCENE_NEW_GAME:
                // With both map files read, loadMapData adds 25 + 20 + 15 + 25 + 15 = 100 to the
                // bar. mapIntroPending then opens dialog -9 once.
                loadMapData(mapId);
                setState(SCENE_MAP);
                if (mapIntroPending) {
                    popup = new DialogBox(this, (byte) -9, 162, 40, font);
                    popup.start(0);
                    mapIntroPending = false;
                }
                break;

            case SCENE_MAP:
                // Nothing moves during the intro slide; drawGame advances it instead.
                if (cameraFade) {
                    return;
                }
                // The player moves only when no game menu, shop, list, dialog, stage or cutscene
                // is up.
                if (!gameMenuOpen & !shopVisible & !inventoryOpen & !equipMode & popup == null & stage == null & cutscene == null) {
                    player.update();
                }
                if (secondMapData != null) {
                    updateEntities();
                }
                if (stage != null) {
                    stage.update();
                }
                // A running cutscene takes the rest of the frame; the checks below run only once
                // it reports finished.
                if (cutscene != null) {
                    if (!cutscene.isFinished()) {
                        cutscene.update();
                        break;
                    }
                    // The two map names checked here each trigger a one-off dialog after their
                    // cutscene ends. bearDialogShown and tigerDialogShown keep each dialog from
                    // repeating.
                    if (!bearDialogShown & mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fB")) {
                        popup = new DialogBox(this, (byte) -6, 162, 40, font);
                        popup.start(0);
                        bearDialogShown = true;
                        break;
                    }
                    if (!tigerDialogShown & mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fD")) {
                        player.setDirection(4);
                        popup = new DialogBox(this, (byte) -12, 162, 40, font);
                        popup.start(0);
                        tigerDialogShown = true;
                    }
                    // A replayed cutscene has no dialog after it, so it and its stage are dropped.
                    if (popup == null & (stage == null || !stage.triggered)) {
                        cutscene = null;
                        stage = null;
                    }
                }
                break;

            case SCENE_RETURN_MAP:
                // Progress 15 + 40 + 25 + 20 = 100. The map arrays were kept through the battle,
                // so only the tile image and tiles are reloaded, then the track is picked by map
                // name.
                unloadBattle();
                updateProgress(15);
                loadMap();
                updateProgress(40);
                resetSpawnTimer();
                updateProgress(25);
                if (mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fC")) {
                    music.play("/sound/title.mid", -1);
                } else if (mapName.equals("\u4e3b\u573a\u666f") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fC")) {
                    music.play("/sound/game1.mid", -1);
                } else {
                    music.play("/sound/game2.mid", -1);
                }
                updateProgress(20);
                setState(SCENE_MAP);
                break;

            case SCENE_BATTLE:
                if (battle != null) {
                    battle.update();
                }
                if (enemy != null) {
                    enemy.update();
                }
                break;

            case SCENE_ENTER_BATTLE:
                // Map tiles are freed first to make room for the battle images. Progress 15 + 35 +
                // 25 + 25 = 100. battleWon and all four submenu flags are cleared so the last
                // fight's menus do not carry over.
                releaseMapData();
                updateProgress(15);
                loadBattleResources();
                updateProgress(35);
                battle = new BattleController(this, (byte) 2, 20, 148);
                updateProgress(25);
                createEnemy();
                updateProgress(25);
                battleWon = false;
                attackMenuOpen = false;
                defendMenuOpen = false;
                itemMenuOpen = false;
                fleeMenuOpen = false;
                setState(SCENE_BATTLE);
                break;

            case SCENE_ENTER_BOSS_BATTLE:
                // Same as an ordinary battle, except the enemy comes from bossEnemyId, set by
                // startBossBattle.
                releaseMapData();
                updateProgress(15);
                loadBattleResources();
                updateProgress(35);
                battle = new BattleController(this, (byte) 2, 20, 148);
                updateProgress(25);
                createEnemyAt(bossEnemyId);
                updateProgress(25);
                battleWon = false;
                attackMenuOpen = false;
                defendMenuOpen = false;
                itemMenuOpen = false;
                fleeMenuOpen = false;
                setState(SCENE_BATTLE);
                break;

            case SCENE_GAME_OVER:
                // startGameOver reset elapsedTimer, so the game-over picture stays for 3000 ms
                // before the title reloads.
                if (elapsedTimer.isElapsed(3000L)) {
                    unloadGameOver();
                    setState(SCENE_LOAD_TITLE);
                }
                break;

            case SCENE_LOAD_SAVE:
                // loadGame fills the bar to 100 and prepares the tiles and camera, so the map can
                // start directly.
                loadGame();
                setState(SCENE_MAP);
                break;

            case SCENE_LOAD_ENDING:
                // Progress 25 + 35 + 20 + 20 = 100; the ending picture and music are ready before
                // dialog -13 starts.
                releaseMapData();
                updateProgress(25);
                startSuccess();
                updateProgress(35);
                popup = new DialogBox(this, (byte) -13, 162, 40, font);
                updateProgress(20);
                popup.start(0);
                updateProgress(20);
                setState(SCENE_ENDING);
                break;

            default:
                break;
        }

    }

    /**
     * Updates every NPC in npcList; monsters are not updated here.
     */
    private void updateEntities() {
        for (Sprite entity = npcList.first(); entity != null; entity = entity.next()) {
            entity.update();
        }
    }

    /**
     * Centres the view on the player, then clamps it to the map. On a 176-pixel screen with a
     * 480-pixel map and the player centre at 460: 460 - 88 = 372, and 372 + 176 > 480 pulls it
     * back to 304. X is clamped to 0 before the right edge, Y after the bottom edge, so a
     * 160-pixel-wide map gives cameraX -16 while a short map keeps cameraY at 0.
     */
    public void updateCamera() {
        cameraX = player.centerX() - (GameConfig.screenWidth >> 1);
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraX + GameConfig.screenWidth > mapCols * TILE_SIZE) {
            cameraX = mapCols * TILE_SIZE - GameConfig.screenWidth;
        }

        cameraY = player.centerY() - (GameConfig.screenHeight >> 1);

        if (cameraY + GameConfig.screenHeight > mapRows * TILE_SIZE) {
            cameraY = mapRows * TILE_SIZE - GameConfig.screenHeight;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

    }

    /**
     * Paints whichever state is current at paint time.
     */
    public void renderFrame(Graphics graphics) {
        paintState(graphics, state);
    }

    /**
     * Loads logo N from /logo on first use and draws it centred on a white screen.
     */
    private void drawLogo(Graphics graphics, byte index) {
        GfxUtil.fillScreen(graphics, 0xFFFFFF);
        if (logoImages[index] == null) {
            logoImages[index] = ResourceLoader.loadImage("/logo/logo" + index + ".bin");
        }
        graphics.drawImage(logoImages[index], GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws only what the given state needs; most drawing methods return early while their images
     * are not loaded yet. The message box is painted over every state.
     */
    public void paintState(Graphics graphics, byte state_) {
        graphics.setFont(font);
        switch (state_) {
            case STATE_MENU_DIALOG:
                menuScreen.paint(graphics, GameConfig.screenWidth, GameConfig.screenHeight);
                break;

            case SCENE_LOGO:
                drawLogo(graphics, (byte) 2);
                break;

            case SCENE_TITLE_ANIM:
                drawTitleScreen(graphics);
                break;

            case SCENE_MAIN_MENU:
                drawMainMenu(graphics, inventoryCursor);
                break;

            case SCENE_LOAD_TITLE:
            case SCENE_NEW_GAME:
            case SCENE_RETURN_MAP:
            case SCENE_ENTER_BATTLE:
            case SCENE_ENTER_BOSS_BATTLE:
            case SCENE_LOAD_SAVE:
            case SCENE_LOAD_ENDING:
                drawProgressBar(graphics);
                break;

            case SCENE_SETTINGS:
                drawSoundToggle(graphics);
                break;

            case SCENE_STORY:
            case SCENE_HELP:
                // Story and help draw textPanel 8 pixels in and 5 down over the full ground image.
                GfxUtil.drawImageClipped(graphics, groundImage, 0, 0, groundImage.getWidth(), groundImage.getHeight(), 0, 0);
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                textPanel.paint(graphics, 8, 5);
                break;

            case SCENE_MAP:
                drawGame(graphics);
                break;

            case SCENE_BATTLE:
                drawBattle(graphics);
                break;

            case SCENE_GAME_OVER:
                drawGameOver(graphics);
                break;

            case SCENE_ENDING:
                drawSuccessScreen(graphics);
                break;

            default:
                break;
        }

        messageBox.paint(graphics);
    }

    /**
     * Clears every logo slot and asks for a collection, so the logos are gone before the title
     * images load.
     */
    private void releaseLogos() {
        for (int i = 0; i < logoImages.length; ++i) {
            if (logoImages[i] != null) {
                logoImages[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Loads the same title assets as SCENE_LOAD_TITLE but without the progress bar; used when the
     * title animation ends. The reset of elapsedTimer starts the arrow animation in drawMainMenu.
     */
    private void loadTitleResources() {
        loadImages();

        elapsedTimer.reset();
        if (menuSpriteSheet == null) {
            menuSpriteSheet = ResourceLoader.loadImage("/title/title.bin");
        }

        if (groundImage == null) {
            groundImage = ResourceLoader.loadImage("/title/ground.bin");
        }

        if (musicNoteImage == null) {
            musicNoteImage = ResourceLoader.loadImage("/title/yinyue.bin");
        }

        music.play("/sound/title.mid", -1);
    }

    /**
     * Frees the title layers and the menu, ground and note images before a game scene loads.
     */
    private void unloadTitle() {
        releaseSceneImages();
        menuSpriteSheet = null;
        groundImage = null;
        musicNoteImage = null;
        System.gc();
    }

    /**
     * Reloads the tile image for the current mapName from one of four tile sets, loads the shared
     * item icons once, and starts the map's track. mapName must already be set by openMapStream.
     * Any name not listed falls to tile set 3.
     */
    private void loadMap() {
        mapImage = null;
        MapTiles.release();
        // The first six names share tile set 1; the next two groups of three use 2-1d and 2d.
        if (mapName.equals("\u4e3b\u573a\u666f") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fC") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fB")) {
            if (mapImage == null) {
                mapImage = ResourceLoader.loadImage("/game/map/1.bin");
            }

            MapTiles.loadForMap1();
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fC") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fE") | mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fB")) {
            if (mapImage == null) {
                mapImage = ResourceLoader.loadImage("/game/map/2-1d.bin");
            }

            MapTiles.loadForMap2Part1();
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fD") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fF") | mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fC")) {
            if (mapImage == null) {
                mapImage = ResourceLoader.loadImage("/game/map/2d.bin");
            }

            MapTiles.loadForMap2();
        } else {
            if (mapImage == null) {
                mapImage = ResourceLoader.loadImage("/game/map/3.bin");
            }

            MapTiles.loadForMap3();
        }

        // thingImage is loaded once and kept across maps and battles; drawInventory cuts item and
        // equipment icons from it.
        if (thingImage == null) {
            thingImage = ResourceLoader.loadImage("/game/thing.bin");
        }

        if (mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fC")) {
            music.play("/sound/title.mid", -1);
        } else if (mapName.equals("\u4e3b\u573a\u666f") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fC")) {
            music.play("/sound/game1.mid", -1);
        } else {
            music.play("/sound/game2.mid", -1);
        }

    }

    /**
     * Frees only the tile graphics; secondMapData, mapCodes and every entity stay, so the map can
     * be rebuilt with loadMap alone.
     */
    private void releaseMapData() {
        mapImage = null;
        MapTiles.release();
        System.gc();
    }

    /**
     * Each image is loaded only when null; unloadBattle nulls the background after every fight, so
     * the choice by mapName is made again each battle. Names outside the three lists get ground3.
     * Battle music starts last.
     */
    private void loadBattleResources() {
        if (mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fC")) {
            if (battleGroundImage == null) {
                battleGroundImage = ResourceLoader.loadImage("/battle/ground/ground1.bin");
            }
        } else if (mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fA") | mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fC")) {
            if (battleGroundImage == null) {
                battleGroundImage = ResourceLoader.loadImage("/battle/ground/ground2.bin");
            }
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fC") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fD") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fE") | mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fF") | mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fB") | mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fC")) {
            if (battleGroundImage == null) {
                battleGroundImage = ResourceLoader.loadImage("/battle/ground/ground4.bin");
            }
        } else if (battleGroundImage == null) {
            battleGroundImage = ResourceLoader.loadImage("/battle/ground/ground3.bin");
        }

        if (battleUpdateImage == null) {
            battleUpdateImage = ResourceLoader.loadImage("/battle/update.bin");
        }

        if (heroUiImage == null) {
            heroUiImage = ResourceLoader.loadImage("/battle/hero-ui.bin");
        }

        if (monsterUiImage == null) {
            monsterUiImage = ResourceLoader.loadImage("/battle/monster-ui.bin");
        }

        music.play("/sound/battle.mid", -1);
    }

    /**
     * Drops the battle images, the controller and the enemy; called on the way back to the map and
     * on defeat.
     */
    private void unloadBattle() {
        battleGroundImage = null;
        battleUpdateImage = null;
        heroUiImage = null;
        monsterUiImage = null;
        battle = null;
        enemy = null;
        System.gc();
    }

    /**
     * Resets elapsedTimer for the 3000 ms wait in update and plays the defeat tune once.
     */
    private void startGameOver() {
        elapsedTimer.reset();
        if (gameOverImage == null) {
            gameOverImage = ResourceLoader.loadImage("/fail/gameover.bin");
        }

        music.play("/sound/battlefail.mid", 1);
    }

    private void unloadGameOver() {
        gameOverImage = null;
        System.gc();
    }

    /**
     * Loads the ending picture and plays the success tune once, with count 1 rather than -1.
     */
    private void startSuccess() {
        if (successImage == null) {
            successImage = ResourceLoader.loadImage("/success/success.bin");
        }

        music.play("/sound/success.mid", 1);
    }

    private void unloadSuccess() {
        successImage = null;
        System.gc();
    }

    /**
     * Picks the enemy for an ordinary battle from a per-map pool with ResourceLoader.pickOne; a
     * map name not listed fights enemy 30. Enemies stand at (110, 138), except 41 and 45, which
     * stand 10 pixels higher.
     */
    private void createEnemy() {
        byte enemyId = 30;
        int x = 110;
        int y = 138;
        if (mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fA")) {
            enemyId = (byte) ResourceLoader.pickOne(30, 31);
        } else if (mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fB")) {
            enemyId = (byte) ResourceLoader.pickOne(30, 31, 32);
        } else if (mapName.equals("\u4f4e\u7ea7\u522b\u573a\u666fC")) {
            enemyId = (byte) ResourceLoader.pickOne(32, 33);
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fA")) {
            enemyId = (byte) ResourceLoader.pickOne(34, 35, 36);
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fB")) {
            enemyId = (byte) ResourceLoader.pickOne(35, 36, 37);
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fC")) {
            enemyId = (byte) ResourceLoader.pickOne(37, 38, 39);
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fD")) {
            enemyId = (byte) ResourceLoader.pickOne(35, 38, 39);
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fE")) {
            enemyId = (byte) ResourceLoader.pickOne(35, 38, 39);
        } else if (mapName.equals("\u4e2d\u7ea7\u522b\u573a\u666fF")) {
            enemyId = (byte) ResourceLoader.pickOne(35, 38, 39);
        } else if (mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fA")) {
            enemyId = (byte) ResourceLoader.pickOne(40, 41, 42);
        } else if (mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fB")) {
            enemyId = (byte) ResourceLoader.pickOne(42, 43, 44);
        } else if (mapName.equals("\u4e2d\u9ad8\u7ea7\u522b\u573a\u666fC")) {
            enemyId = (byte) ResourceLoader.pickOne(44, 45, 46);
        } else if (mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fA")) {
            enemyId = (byte) ResourceLoader.pickOne(47, 48, 49);
        } else if (mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fB")) {
            enemyId = (byte) ResourceLoader.pickOne(48, 49, 50);
        } else if (mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fC")) {
            enemyId = (byte) ResourceLoader.pickOne(48, 49, 51);
        } else if (mapName.equals("\u9ad8\u7ea7\u522b\u573a\u666fD")) {
            enemyId = (byte) ResourceLoader.pickOne(49, 50, 51);
        }

        if (enemyId == 41 | enemyId == 45) {
            x = 110;
            y = 128;
        }

        enemy = new Monster(this, enemyId, x, y);
    }

    /**
     * Places a given boss: 53 at (110, 143), 54 at (100, 148), any other at (110, 138).
     */
    private void createEnemyAt(byte enemyId) {
        int x = 110;
        int y = 138;
        if (enemyId == 53) {
            x = 110;
            y = 143;
        } else if (enemyId == 54) {
            x = 100;
            y = 148;
        }

        enemy = new Monster(this, enemyId, x, y);
    }

    /**
     * Builds a fresh game: 36 pooled monster slots, an NPC pool of Sprite.maxCount entries, empty
     * vectors and cleared story flags, with mapId 1 and the intro slide on. clearMapData makes
     * loadMapData read both map files again; the player is created there, because visitedMaps
     * starts empty.
     */
    private void initNewGame() {
        Monster.capacity = 36;
        monsters = new Monster[Monster.capacity];

        for (int i = 0; i < monsters.length; ++i) {
            monsters[i] = new Monster();
        }

        monsterList = new EntityList(monsters);
        npcs = new NpcEntry[Sprite.maxCount()];

        for (int i = 0; i < npcs.length; ++i) {
            npcs[i] = new NpcEntry();
        }

        npcList = new EntityList(npcs);
        NpcEntry.count = 0;
        Monster.count = 0;
        mapId = 1;
        cameraFade = true;
        fadeOffset = 200;
        fadeBand = 40;
        bearDialogShown = false;
        tigerDialogShown = false;
        bearDefeated = false;
        mapIntroPending = false;
        inventoryOpen = false;
        buyMode = false;
        equipMode = false;
        gameMenuOpen = false;
        itemSubMode = false;
        musicToggleOpen = false;
        useItemMode = false;
        menuIndex = 0;
        menuSubIndex = 0;
        questList = new Vector();
        itemList = new Vector();
        equipmentList = new Vector();
        listItems = new Vector();
        visitedMaps = new Vector();
        DialogBox.introTalkDone = false;
        DialogBox.elderTalkDone = false;
        DialogBox.goldRewardDone = false;
        DialogBox.friendTalkDone = false;
        clearMapData();
    }

    /**
     * Drops both layout arrays so the next loadMapData reads them from the resource files.
     */
    public static void clearMapData() {
        secondMapData = null;
        mapCodes = null;
    }

    /**
     * The stage and cutscene are dropped before the game-over screen so neither survives into
     * the next game.
     */
    public void onBattleLost() {
        if (stage != null) {
            stage = null;
        }

        if (cutscene != null) {
            cutscene = null;
        }

        // Battle images are released before the game-over image loads, so the two sets are never
        // held together.
        unloadBattle();
        startGameOver();
        setState(SCENE_GAME_OVER);
    }

    public void startEnding() {
        setState(SCENE_LOAD_ENDING);
    }

    /**
     * Opens a map resource and reads its header: a UTF name, then rows and columns. It overwrites
     * mapName and the size fields, so the caller must then read exactly rows * cols ints, row by
     * row. 20 rows and 30 columns give a 320 by 480 pixel map.
     */
    private DataInputStream openMapStream(String path) throws IOException {
        DataInputStream in = ResourceLoader.openStream(path);
        mapName = in.readUTF();
        mapRows = in.readInt();
        mapCols = in.readInt();
        mapPixelRows = mapRows * TILE_SIZE;
        mapPixelCols = mapCols * TILE_SIZE;
        return in;
    }

    /**
     * Adds to the bar, capped at 100, and repaints at once with serviceRepaints so the bar shows
     * while update is still loading.
     */
    private void updateProgress(int delta) {
        progress += delta;
        if (progress > 100) {
            progress = 100;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Reads the tile and code layers for map N only if they are not in memory, then walks every
     * code cell: code 1 creates the player while the main scene is not in visitedMaps, and
     * monsters and NPCs spawn only on the first visit to this mapName. The tile set and camera are
     * then prepared. An exception is printed and the load stops where it failed.
     */
    private void loadMapData(int mapIndex) {
        try {
            if (secondMapData == null) {
                DataInputStream in = openMapStream("/secondMap/data" + mapIndex + ".bin");
                secondMapData = new int[mapRows][mapCols];

                int row;
                int col;
                for (row = 0; row < mapRows; ++row) {
                    for (col = 0; col < mapCols; ++col) {
                        secondMapData[row][col] = in.readInt();
                    }
                }

                in.close();
                updateProgress(25);
            }

            if (mapCodes == null) {
                DataInputStream in = openMapStream("/mapCode/data" + mapIndex + ".bin");
                mapCodes = new int[mapRows][mapCols];

                int row;
                int col;
                for (row = 0; row < mapRows; ++row) {
                    for (col = 0; col < mapCols; ++col) {
                        mapCodes[row][col] = in.readInt();
                    }
                }

                in.close();
                updateProgress(20);
            }

            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    int code = mapCodes[row][col];
                    // Cell coordinates become pixels: column 5, row 3 gives (80, 48).
                    if (code == 1 & !visitedMaps.contains("\u4e3b\u573a\u666f")) {
                        player = new Player(this, (byte) 1, col * TILE_SIZE, row * TILE_SIZE);
                    } else if (Sprite.isMonsterType(code) & !visitedMaps.contains(mapName)) {
                        ++Monster.count;
                        // Each spawned monster takes a slot from the pool and keeps mapName, which
                        // saveGame writes as its scene.
                        Monster mon = addMonster();
                        mon.init(this, (byte) code, col * TILE_SIZE, row * TILE_SIZE, mapName);
                    } else if (Sprite.isNpcType(code) & !visitedMaps.contains(mapName)) {
                        ++NpcEntry.count;
                        NpcEntry npc = addNpc();
                        npc.init(this, (byte) code, col * TILE_SIZE, row * TILE_SIZE);
                        // NPC codes 5, 6, 7 and 8 carry side quests and 16 the main quest; findNpc
                        // returns the first NPC of that type, which is the one just added when
                        // each type appears once.
                        switch (code) {
                            case 5:
                                findNpc((byte) 5).quest = new Quest("\u652f\u7ebf\u4efb\u52a1", "\u5bfb\u627e\u871c\u8702");
                                break;

                            case 6:
                                findNpc((byte) 6).quest = new Quest("\u652f\u7ebf\u4efb\u52a1", "\u6bd2\u8718\u86db");
                                break;

                            case 7:
                                findNpc((byte) 7).quest = new Quest("\u652f\u7ebf\u4efb\u52a1", "\u98df\u4eba\u82b1");
                                break;

                            case 8:
                                findNpc((byte) 8).quest = new Quest("\u652f\u7ebf\u4efb\u52a1", "\u730e\u4eba");
                                break;

                            case 16:
                                findNpc((byte) 16).quest = new Quest("\u4e3b\u7ebf\u4efb\u52a1", "\u5bfb\u627e\u4fe1\u72691");
                        }
                    }
                }
            }

            updateProgress(15);
            loadMap();
            updateProgress(25);
            resetSpawnTimer();
            // Recording the map after spawning keeps a later visit from adding its monsters and
            // NPCs again.
            if (!visitedMaps.contains(mapName)) {
                visitedMaps.addElement(mapName);
            }

            // When the loaded map is the one whose visit gates player creation, HP and energy are
            // refilled to their maxima.
            if (mapName.equals("\u4e3b\u573a\u666f")) {
                player.restoreHp(player.maxHp);
                player.restoreEnergy(player.maxEnergy);
            }

            stealthActive = false;
            updateProgress(15);
            updateCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks a new value in 5000..8000 and zeroes the player's walk time.
     */
    private void resetSpawnTimer() {
        spawnTimer = ResourceLoader.random(5000L, 8000L);
        player.walkTime = 0L;
    }

    /**
     * Only requests the battle; SCENE_ENTER_BATTLE builds it on the next update.
     */
    public void startBattle() {
        setState(SCENE_ENTER_BATTLE);
    }

    public void startBossBattle(byte enemyId) {
        bossEnemyId = enemyId;
        setState(SCENE_ENTER_BOSS_BATTLE);
    }

    private void returnToMap() {
        setState(SCENE_RETURN_MAP);
    }

    /**
     * Draws the title scene with an 86 by 23 strip centred at the bottom, two side arrows that bob
     * every 100 ms, and the label for the cursor row. Labels are 16-pixel rows from y 58 in
     * menuSpriteSheet, so row 3 is cut from y 106; the highlighted set sits 68 pixels to the
     * right, and the blink frame is a 63 by 6 cut at y 157.
     */
    private void drawMainMenu(Graphics graphics, byte cursor) {
        if (menuSpriteSheet == null) {
            return;
        }

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawTitle(graphics);
        int drawX = (GameConfig.screenWidth >> 1) - 43;
        int drawY = GameConfig.screenHeight - 30;
        GfxUtil.drawImageClipped(graphics, menuSpriteSheet, drawX, drawY, 86, 23, 0, 0);
        if (elapsedTimer.isElapsed(100L)) {
            ++arrowFrame;
            elapsedTimer.reset();
        }

        GfxUtil.drawImageClipped(graphics, menuSpriteSheet, drawX - 15 - arrowFrame % 3, drawY + 5, 10, 15, 86, 0);
        GfxUtil.drawImageClipped(graphics, menuSpriteSheet, drawX + 86 + 5 + arrowFrame % 3, drawY + 5, 10, 15, 96, 0);
        if (labelHighlighted) {
            GfxUtil.drawImageClipped(graphics, menuSpriteSheet, drawX + 9, drawY + 2, 68, 16, 68, 58 + 16 * cursor);
        } else if (labelBlinking) {
            GfxUtil.drawImageClipped(graphics, menuSpriteSheet, drawX + 9, drawY + 7, 63, 6, 0, 157);
        } else {
            GfxUtil.drawImageClipped(graphics, menuSpriteSheet, drawX + 9, drawY + 2, 68, 16, 0, 58 + 16 * cursor);
        }

    }

    /**
     * Draws a number with 5 by 8 digit glyphs laid side by side in /game/number.bin. For 42 the
     * glyphs come from x 20 and x 10 and are drawn at drawX and drawX + 5.
     */
    private void drawNumber(Graphics graphics, int drawX, int drawY, int number) {
        StringBuffer numberStr = new StringBuffer(number + "");

        for (int i = 0; i < numberStr.length(); ++i) {
            int digit = numberStr.charAt(i) - 48;
            GfxUtil.drawImageClipped(graphics, ResourceLoader.getImage("/game/number.bin"), drawX + i * 5, drawY, 5, 8, digit * 5, 0);
        }

    }

    /**
     * Width drawNumber uses: 5 pixels per character, so 120 measures 15.
     */
    public int measureNumber(int number) {
        StringBuffer numberStr = new StringBuffer(number + "");
        return numberStr.length() * 5;
    }

    /**
     * Draws one digit from its own image; callers split numbers into digits, and measureBigNumber
     * allows 30 pixels per digit.
     */
    private void drawBigNumber(Graphics graphics, int drawX, int drawY, int digit) {
        graphics.drawImage(ResourceLoader.getImage("/battle/bigNumber" + digit + ".bin"), drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    public int measureBigNumber(int number) {
        StringBuffer numberStr = new StringBuffer(number + "");
        return numberStr.length() * 30;
    }

    /**
     * Like drawNumber but cut from /battle/ziti.bin in seven styles: 0 and 1 are 7 by 8 at rows 0
     * and 8, 2 and 3 are 11 by 10 at rows 16 and 26, 4 is 12 by 14 at row 36, and 5 and 6 are 9 by
     * 10 at rows 50 and 60.
     */
    private void drawSmallNumber(Graphics graphics, int drawX, int drawY, int number, int style) {
        int digitWidth = 0;
        int digitHeight = 0;
        int srcY = 0;
        switch (style) {
            case 0:
            case 1:
                digitWidth = 7;
                digitHeight = 8;
                srcY = style * digitHeight;
                break;

            case 2:
            case 3:
                digitWidth = 11;
                digitHeight = 10;
                srcY = 16 + (style - 2) * digitHeight;
                break;

            case 4:
                digitWidth = 12;
                digitHeight = 14;
                srcY = 36;
                break;

            case 5:
                digitWidth = 9;
                digitHeight = 10;
                srcY = 50;
                break;

            case 6:
                digitWidth = 9;
                digitHeight = 10;
                srcY = 60;
        }

        StringBuffer numberStr = new StringBuffer(number + "");

        for (int i = 0; i < numberStr.length(); ++i) {
            int digit = numberStr.charAt(i) - 48;
            GfxUtil.drawImageClipped(graphics, ResourceLoader.getImage("/battle/ziti.bin"), drawX + i * digitWidth, drawY, digitWidth, digitHeight, digit * digitWidth, srcY);
        }

    }

    /**
     * Width drawSmallNumber takes, for styles 0..4; styles 5 and 6 are not in the switch and
     * measure 0. 250 in style 1 measures 3 * 7 = 21.
     */
    public int measureSmallNumber(int number, int style) {
        StringBuffer numberStr = new StringBuffer(number + "");
        int digitWidth = 0;
        switch (style) {
            case 0:
            case 1:
                digitWidth = 7;
                break;

            case 2:
            case 3:
                digitWidth = 11;
                break;

            case 4:
                digitWidth = 12;
        }

        return numberStr.length() * digitWidth;
    }

    /**
     * The bar image is cut to progress percent of its width: a 120-pixel bar at 85 shows 102
     * pixels. It sits 5 pixels right of centre over the centred background.
     */
    private void drawProgressBar(Graphics graphics) {
        GfxUtil.fillScreen(graphics, 0);
        GfxUtil.drawImageCentered(graphics, ResourceLoader.getImage("/game/progress-ground.bin"));
        GfxUtil.drawImageClipped(graphics, ResourceLoader.getImage("/game/progress.bin"), (GameConfig.screenWidth >> 1) - (ResourceLoader.getImage("/game/progress.bin").getWidth() >> 1) + 5, (GameConfig.screenHeight >> 1) - (ResourceLoader.getImage("/game/progress.bin").getHeight() >> 1), progress * ResourceLoader.getImage("/game/progress.bin").getWidth() / 100, ResourceLoader.getImage("/game/progress.bin").getHeight(), 0, 0);
    }

    /**
     * Draws the map view: tiles, monsters, then the player and NPCs in an order that lets the
     * lower sprite overlap, followed by stage, cutscene, dialog, shop sign, menus and the intro
     * bands. It also advances the intro slide on each paint, so the slide speed follows the paint
     * rate.
     */
    private void drawGame(Graphics graphics) {
        try {
            if (mapImage == null) {
                return;
            }

            if (cameraFade) {
                graphics.translate(0, fadeOffset);
            }

            if (secondMapData != null) {
                drawMapLayer(graphics, secondMapData);
            }

            drawMonsters(graphics);
            // While walking in direction 4, NPCs are drawn first and the player over them; when
            // standing, checkNpcCollision decides, putting the player on top when an NPC stands
            // one tile above.
            if (player.moving) {
                if (player.getDirection() == 4) {
                    drawEntities(graphics);
                    player.paint(graphics);
                } else {
                    player.paint(graphics);
                    drawEntities(graphics);
                }
            } else {
                checkNpcCollision();
                if (player.npcAbove) {
                    drawEntities(graphics);
                    player.paint(graphics);
                } else {
                    player.paint(graphics);
                    drawEntities(graphics);
                }
            }

            if (stage != null) {
                stage.paint(graphics);
            }

            if (cutscene != null) {
                cutscene.draw(graphics);
            }

            if (popup != null) {
                popup.paint(graphics);
            }

            // The shop sign always sits in the bottom-right corner; the menus and the shop overlay
            // are drawn after it and cover it.
            Image shopSign = ResourceLoader.getImage("/game/shop-sign.bin");
            graphics.drawImage(shopSign, GameConfig.screenWidth - shopSign.getWidth(), GameConfig.screenHeight - shopSign.getHeight(), Graphics.TOP | Graphics.LEFT);
            drawInventory(graphics);
            drawShopMenu(graphics);
            if (cameraFade) {
                // Intro: the map slides up while black bars close outward
                graphics.translate(0, -fadeOffset);
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.fillRect(0, 0, GameConfig.screenWidth, fadeBand);
                graphics.fillRect(0, GameConfig.screenHeight - fadeBand, GameConfig.screenWidth, fadeBand);
                // Once the offset reaches 0 the bands start shrinking; when they are gone, dialog
                // 15 opens and the slide ends.
                if (fadeOffset > 0) {
                    fadeOffset -= 3;
                } else {
                    fadeOffset = 0;
                    fadeBand -= 5;
                    if (fadeBand < 0) {
                        fadeBand = 0;
                        popup = new DialogBox(this, (byte) 15, 162, 40, font);
                        popup.start(0);
                        cameraFade = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares tile cells by integer division by 16: a player at (35, 50) is in cell (2, 3) and an
     * NPC at (40, 36) in cell (2, 2), directly above, so npcAbove becomes true. NPCs of other
     * scenes are skipped.
     */
    private void checkNpcCollision() {
        player.npcAbove = false;
        for (NpcEntry npc = (NpcEntry) npcList.first(); npc != null; npc = (NpcEntry) npc.next()) {
            if (!npc.sceneName.equals(mapName)) {
                continue;
            }

            if (npc.x / TILE_SIZE == player.x / TILE_SIZE & npc.y / TILE_SIZE == player.y / TILE_SIZE - 1) {
                player.npcAbove = true;
                return;
            }
        }

    }

    /**
     * Splits musicNoteImage into five equal columns: the first three are the label, column 4 or 5
     * the on or off mark. For a 100-pixel image on a 176-pixel screen, drawX = 88 - 40 = 48, the
     * label is 60 pixels wide and the mark is cut from x 60 when on, x 80 when off.
     */
    private void drawSoundToggle(Graphics graphics) {
        GfxUtil.drawImageClipped(graphics, groundImage, 0, 0, groundImage.getWidth(), groundImage.getHeight(), 0, 0);
        int drawX = (GameConfig.screenWidth >> 1) - (musicNoteImage.getWidth() / 5 << 1);
        int drawY = (GameConfig.screenHeight >> 1) - (musicNoteImage.getHeight() >> 1);
        GfxUtil.drawImageClipped(graphics, musicNoteImage, drawX, drawY, musicNoteImage.getWidth() / 5 * 3, musicNoteImage.getHeight(), 0, 0);
        GfxUtil.drawImageClipped(graphics, musicNoteImage, drawX + musicNoteImage.getWidth() / 5 * 3, drawY, musicNoteImage.getWidth() / 5, musicNoteImage.getHeight(), musicNoteImage.getWidth() / 5 * (music.enabled ? 3 : 4), 0);
    }

    private void drawEntities(Graphics graphics) {
        for (Sprite entity = npcList.first(); entity != null; entity = entity.next()) {
            entity.paint(graphics);
        }

    }

    private void drawMonsters(Graphics graphics) {
        for (Sprite entity = monsterList.first(); entity != null; entity = entity.next()) {
            entity.paint(graphics);
        }

    }

    /**
     * During battle state 7, frames 14 and 16 cut the ground 5 pixels lower, which shakes it. The
     * ground is drawn twice side by side; then the hero panel with HP and energy right-aligned to
     * end at x 46, maxima from x 54, the level centred in a 44-pixel slot from x 35, and 78-pixel
     * bars.
     */
    private void drawBattleScene(Graphics graphics) {
        int groundFrame = 0;
        if (battle.getState() == 7 && (battle.getFrame() == 14 | battle.getFrame() == 16)) {
            groundFrame = 5;
        }

        GfxUtil.drawImageClipped(graphics, battleGroundImage, 0, 0, battleGroundImage.getWidth(), battleGroundImage.getHeight(), 0, groundFrame);
        GfxUtil.drawImageClipped(graphics, battleGroundImage, battleGroundImage.getWidth(), 0, battleGroundImage.getWidth(), battleGroundImage.getHeight(), 0, groundFrame);
        GfxUtil.drawImageClipped(graphics, heroUiImage, 0, GameConfig.screenHeight - 56, heroUiImage.getWidth(), 56, 0, 0);
        drawSmallNumber(graphics, 46 - measureSmallNumber(player.hp, 1), 155, player.hp, 1);
        drawSmallNumber(graphics, 54, 155, player.maxHp, 1);
        drawSmallNumber(graphics, 46 - measureSmallNumber(player.energy, 0), 171, player.energy, 0);
        drawSmallNumber(graphics, 54, 171, player.maxEnergy, 0);
        drawSmallNumber(graphics, 35 + (22 - (measureSmallNumber(player.level, 4) >> 1)), 188, player.level, 4);
        // NumberUtil turns hp over maxHp into a percentage and applies it to 78 pixels, so at half
        // HP about half the bar shows.
        int hpProgress = NumberUtil.applyPercent(NumberUtil.percent(player.hp, player.maxHp), 78);
        GfxUtil.drawImageClipped(graphics, heroUiImage, 2, 165, hpProgress, 3, 0, 56);
        int spProgress = NumberUtil.applyPercent(NumberUtil.percent(player.energy, player.maxEnergy), 78);
        GfxUtil.drawImageClipped(graphics, heroUiImage, 2, 181, spProgress, 3, 0, 60);
        // The enemy panel is centred at the top with a 145-pixel HP bar and the name centred on x
        // 140.
        int monsterX = (GameConfig.screenWidth >> 1) - (monsterUiImage.getWidth() >> 1);
        GfxUtil.drawImageClipped(graphics, monsterUiImage, monsterX, 0, monsterUiImage.getWidth(), 36, 0, 0);
        int enemyHpProgress = NumberUtil.applyPercent(NumberUtil.percent(enemy.hp, enemy.maxHp), 145);
        GfxUtil.drawImageClipped(graphics, monsterUiImage, monsterX + 3, 14, enemyHpProgress, 5, 3, 36);
        GfxUtil.drawTextAt(graphics, enemy.displayName, 105 + (35 - (font.stringWidth(enemy.displayName) >> 1)), 19);
        drawSmallNumber(graphics, 95 - measureSmallNumber(enemy.hp, 1), 4, enemy.hp, 1);
        drawSmallNumber(graphics, 104, 4, enemy.maxHp, 1);
    }

    /**
     * Highlights the command icon, 22 pixels per slot from x 83, then draws the open submenu.
     * Attack rows are grey below levels 10, 25 and 40, the same thresholds handleKey uses to cap
     * the cursor, and show the costs 13, 41 and 160.
     */
    private void drawBattleMenu(Graphics graphics) {
        GfxUtil.drawImageClipped(graphics, heroUiImage, 83 + battleCursor * 22, 170, 20, 17, battleCursor * 22, 63);
        graphics.setColor(0, 0, 0);
        if (attackMenuOpen) {
            drawPanelLarge(graphics);
            int drawX = 85;
            int drawY = 78;
            GfxUtil.drawTextAt(graphics, "\u666e\u901a\u653b\u51fb", drawX, drawY);
            if (player.level < 10) {
                graphics.setColor(103, 103, 109);
            } else {
                graphics.setColor(0, 0, 0);
            }

            GfxUtil.drawTextAt(graphics, "\u5168\u529b\u4e00\u51fb", drawX, drawY + 20);
            GfxUtil.drawImageClipped(graphics, heroUiImage, drawX + font.stringWidth("\u5168\u529b\u4e00\u51fb"), drawY + 28, 8, 2, 183, 103);
            drawSmallNumber(graphics, drawX + 10 + font.stringWidth("\u5168\u529b\u4e00\u51fb"), drawY + 25, 13, 0);
            if (player.level < 25) {
                graphics.setColor(103, 103, 109);
            } else {
                graphics.setColor(0, 0, 0);
            }

            GfxUtil.drawTextAt(graphics, "\u535c\u535c\u6124\u6012", drawX, drawY + 40);
            GfxUtil.drawImageClipped(graphics, heroUiImage, drawX + font.stringWidth("\u535c\u535c\u6124\u6012"), drawY + 48, 8, 2, 183, 103);
            drawSmallNumber(graphics, drawX + 10 + font.stringWidth("\u535c\u535c\u6124\u6012"), drawY + 45, 41, 0);
            if (player.level < 40) {
                graphics.setColor(103, 103, 109);
            } else {
                graphics.setColor(0, 0, 0);
            }

            GfxUtil.drawTextAt(graphics, "\u90e8\u843d\u795e\u8ff9", drawX, drawY + 60);
            GfxUtil.drawImageClipped(graphics, heroUiImage, drawX + font.stringWidth("\u90e8\u843d\u795e\u8ff9"), drawY + 68, 8, 2, 183, 103);
            drawSmallNumber(graphics, drawX + 10 + font.stringWidth("\u90e8\u843d\u795e\u8ff9"), drawY + 65, 160, 0);
            GfxUtil.drawImageClipped(graphics, heroUiImage, drawX - 25, drawY + battleSubCursor * 20, 20, 13, 172, 57);
        } else if (defendMenuOpen) {
            drawPanelSmall(graphics);
            GfxUtil.drawTextAt(graphics, "\u9632\u5fa1", 82 + (46 - (font.stringWidth("\u9632\u5fa1") >> 1)), 143);
            GfxUtil.drawImageClipped(graphics, heroUiImage, 75, 145, 20, 13, 172, 57);
        } else if (itemMenuOpen) {
            drawPanelLarge(graphics);
            int drawX = 85;
            int drawY = 78;
            // The item list starts at the selected entry and shows up to four rows, so the pointer
            // stays on the first row and the list scrolls beneath it.
            int i = battleSubCursor;

            for (int line = 0; i < itemList.size() && line <= 3; ++line) {
                SkillSlot item = (SkillSlot) itemList.elementAt(i);
                GfxUtil.drawTextAt(graphics, item.getName() + "*" + item.getCount(), drawX + 15, drawY + line * 20);
                ++i;
            }

            GfxUtil.drawImageClipped(graphics, heroUiImage, drawX - 10, drawY, 20, 13, 172, 57);
        } else if (fleeMenuOpen) {
            drawPanelSmall(graphics);
            GfxUtil.drawTextAt(graphics, "\u9003\u8dd1", 82 + (46 - (font.stringWidth("\u9003\u8dd1") >> 1)), 143);
            GfxUtil.drawImageClipped(graphics, heroUiImage, 75, 145, 20, 13, 172, 57);
        }

        // With a submenu open the command icon is drawn in its pressed frame, with a bar and a
        // marker above it.
        if (attackMenuOpen | defendMenuOpen | itemMenuOpen | fleeMenuOpen) {
            GfxUtil.drawImageClipped(graphics, heroUiImage, 83 + battleCursor * 22, 170, 20, 17, battleCursor * 22, 81);
            GfxUtil.drawImageClipped(graphics, heroUiImage, 81, 161, 93, 6, 86, 100);
            GfxUtil.drawImageClipped(graphics, heroUiImage, 90 + battleCursor * 22, 162, 9, 5, 79, 56);
        }

    }

    /**
     * Builds a 92-pixel-wide panel from a 5-pixel top cap at y 78, seven 12-pixel slices stepped
     * by 11 so each overlaps the last by one, and a 4-pixel bottom cap at y 157, ending at y 161.
     */
    private void drawPanelLarge(Graphics graphics) {
        GfxUtil.drawImageClipped(graphics, heroUiImage, 82, 78, 92, 5, 88, 80);

        for (int i = 0; i < 7; ++i) {
            GfxUtil.drawImageClipped(graphics, heroUiImage, 82, 82 + i * 11, 92, 12, 88, 85);
        }

        GfxUtil.drawImageClipped(graphics, heroUiImage, 82, 157, 92, 4, 88, 96);
    }

    /**
     * Same pieces for a short panel at y 143, with two slices and no bottom cap.
     */
    private void drawPanelSmall(Graphics graphics) {
        GfxUtil.drawImageClipped(graphics, heroUiImage, 82, 143, 92, 5, 88, 80);

        for (int i = 0; i < 2; ++i) {
            GfxUtil.drawImageClipped(graphics, heroUiImage, 82, 147 + i * 11, 92, 12, 88, 85);
        }

    }

    /**
     * Plays the win panel on a timeline measured from lastRewardTime: after 200 ms the full frame,
     * after 500 ms a level-up banner tiled in 82-pixel steps, after 1000 ms the gold and
     * experience lines. With a level-up the number rolls: the old level alone from 1100 ms, old
     * and new together from 1400 ms, the new level alone from 1700 ms.
     */
    private void drawRewardPanel(Graphics graphics) {
        this.nowTime = System.currentTimeMillis();
        int originX = (GameConfig.screenWidth >> 1) - 65;
        int originY = (GameConfig.screenHeight >> 1) - 54;
        // The three background bands are drawn on every paint; the rest of the panel appears only
        // as the timeline passes each threshold.
        GfxUtil.drawImageClipped(graphics, battleUpdateImage, originX, originY + 25, 131, 9, 0, 0);
        GfxUtil.drawImageClipped(graphics, battleUpdateImage, originX, originY + 25 + 9, 131, 30, 0, 26);
        GfxUtil.drawImageClipped(graphics, battleUpdateImage, originX, originY + 25 + 9 + 30, 131, 19, 0, 99);
        if (this.nowTime - this.lastRewardTime > 200L) {
            GfxUtil.drawImageClipped(graphics, battleUpdateImage, originX, originY, 131, 109, 0, 0);
        }

        if (this.nowTime - this.lastRewardTime > 500L & leveledUp) {
            for (int i = 0; i < 5; ++i) {
                if (i * 82 <= GameConfig.screenWidth) {
                    GfxUtil.drawImageClipped(graphics, battleUpdateImage, i * 82, (GameConfig.screenHeight >> 1) - 25, 82, 50, 131, 0);
                }
            }
        }

        if (this.nowTime - this.lastRewardTime > 1000L) {
            int digitHigh;
            int digitLow;
            if (leveledUp) {
                // The old level scrolls out and the new level scrolls in
                GfxUtil.drawImageClipped(graphics, battleUpdateImage, originX + 10, originY + 32, 63, 38, 131, 50);
                if (this.nowTime - this.lastRewardTime > 1700L) {
                    // The clip keeps the rolling digits inside a 50-pixel-high window at originY +
                    // 30, as wide as the level's digits.
                    graphics.setClip(originX + 10 + 70, originY + 30, measureBigNumber(player.level), 50);
                    // Two-digit levels are split with substring: level 12 gives digits 1 and 2,
                    // the second drawn 30 pixels to the right.
                    if (player.level > 9) {
                        digitHigh = Integer.parseInt(String.valueOf(player.level).substring(0, 1));
                        digitLow = Integer.parseInt(String.valueOf(player.level).substring(1, 2));
                        drawBigNumber(graphics, originX + 10 + 70, originY + 30, digitHigh);
                        drawBigNumber(graphics, originX + 10 + 70 + measureBigNumber(digitHigh), originY + 30, digitLow);
                    } else {
                        drawBigNumber(graphics, originX + 10 + 70, originY + 30, player.level);
                    }
                } else if (this.nowTime - this.lastRewardTime > 1400L) {
                    graphics.setClip(originX + 10 + 70, originY + 30, measureBigNumber(player.level), 50);
                    // Inside the clip window, the old level drawn at originY + 10 and the new one
                    // at originY + 55 each show only in part, giving the mid-roll frame.
                    if (player.level - 1 > 9) {
                        digitHigh = Integer.parseInt(String.valueOf(player.level - 1).substring(0, 1));
                        digitLow = Integer.parseInt(String.valueOf(player.level - 1).substring(1, 2));
                        drawBigNumber(graphics, originX + 10 + 70, originY + 10, digitHigh);
                        drawBigNumber(graphics, originX + 10 + 70 + measureBigNumber(digitHigh), originY + 10, digitLow);
                    } else {
                        drawBigNumber(graphics, originX + 10 + 70, originY + 10, player.level - 1);
                    }

                    if (player.level > 9) {
                        digitHigh = Integer.parseInt(String.valueOf(player.level).substring(0, 1));
                        digitLow = Integer.parseInt(String.valueOf(player.level).substring(1, 2));
                        drawBigNumber(graphics, originX + 10 + 70, originY + 10 + 45, digitHigh);
                        drawBigNumber(graphics, originX + 10 + 70 + measureBigNumber(digitHigh), originY + 10 + 45, digitLow);
                    } else {
                        drawBigNumber(graphics, originX + 10 + 70, originY + 10 + 45, player.level);
                    }
                } else if (this.nowTime - this.lastRewardTime > 1100L) {
                    graphics.setClip(originX + 10 + 70, originY + 30, measureBigNumber(player.level - 1), 50);
                    if (player.level - 1 > 9) {
                        digitHigh = Integer.parseInt(String.valueOf(player.level - 1).substring(0, 1));
                        digitLow = Integer.parseInt(String.valueOf(player.level - 1).substring(1, 2));
                        drawBigNumber(graphics, originX + 10 + 70, originY + 30, digitHigh);
                        drawBigNumber(graphics, originX + 10 + 70 + measureBigNumber(digitHigh), originY + 30, digitLow);
                    } else {
                        drawBigNumber(graphics, originX + 10 + 70, originY + 30, player.level - 1);
                    }
                }

                GfxUtil.drawTextAt(graphics, "\u83b7\u5f97\u91d1\u5e01", originX + 10, originY + 76);
                drawSmallNumber(graphics, originX + 10 + font.stringWidth("\u83b7\u5f97\u91d1\u5e01:"), originY + 81, enemy.goldReward, 5);
                GfxUtil.drawTextAt(graphics, "\u83b7\u5f97\u7ecf\u9a8c", originX + 30, originY + 90);
                drawSmallNumber(graphics, originX + 30 + font.stringWidth("\u83b7\u5f97\u7ecf\u9a8c:"), originY + 95, enemy.expReward, 6);
                GfxUtil.drawImageClipped(graphics, battleUpdateImage, originX + 112, originY + 82 - this.rewardAnimStep, 14, 24, 193, 49);
                if (this.rewardAnimStep < 5) {
                    ++this.rewardAnimStep;
                }
            } else {
                GfxUtil.drawTextAt(graphics, "\u83b7\u5f97\u91d1\u5e01:", originX + 20, originY + 30);
                drawSmallNumber(graphics, originX + 20 + font.stringWidth("\u83b7\u5f97\u91d1\u5e01:"), originY + 35, enemy.goldReward, 5);
                GfxUtil.drawTextAt(graphics, "\u83b7\u5f97\u7ecf\u9a8c:", originX + 20, originY + 60);
                drawSmallNumber(graphics, originX + 20 + font.stringWidth("\u83b7\u5f97\u7ecf\u9a8c:"), originY + 65, enemy.expReward, 6);
            }
        }

    }

    /**
     * Draws nothing until loadBattleResources has filled all four images. After a win it shows the
     * reward panel for 2500 ms on elapsedTimer and then, from this paint, applies the boss result
     * and requests the return to the map; the state change ends the calls to drawBattle.
     */
    private void drawBattle(Graphics graphics) {
        if (battleGroundImage == null | battleUpdateImage == null | heroUiImage == null | monsterUiImage == null) {
            return;
        }

        GfxUtil.fillScreen(graphics, 0);
        drawBattleScene(graphics);
        if (enemy != null) {
            enemy.paint(graphics);
        }

        if (battle != null) {
            battle.paint(graphics);
        }

        drawBattleMenu(graphics);
        if (battleWon) {
            drawRewardPanel(graphics);
            if (elapsedTimer.isElapsed(2500L)) {
                checkBattleResult();
                returnToMap();
            }
        }

    }

    /**
     * Enemy 52 sets bearDefeated and tokenFound and opens the game menu on the quest tab;
     * tokenFound makes the generic quest detail show its completion hint. Enemies 53 and 54 open
     * dialogs -1 and -2, which stay in popup through SCENE_RETURN_MAP and show on the map.
     */
    private void checkBattleResult() {
        if (enemy.type == 52) {
            bearDefeated = true;
            player.tokenFound = true;
            gameMenuOpen = true;
            menuSubIndex = 0;
            menuIndex = 3;
        } else if (enemy.type == 53) {
            popup = new DialogBox(this, (byte) -1, 162, 40, font);
            popup.start(0);
        } else if (enemy.type == 54) {
            popup = new DialogBox(this, (byte) -2, 162, 40, font);
            popup.start(0);
        }

    }

    /**
     * Draws the game menu, the shop list or the equipment list, whichever is open, loading uiImage
     * on demand; the key handlers drop it again when they close. The game menu is a 184-pixel
     * panel centred vertically, carrying gold, a 73-pixel experience bar and the tab icon,
     * followed by the tab's own content.
     */
    private void drawInventory(Graphics graphics) {
        if (!(this.gameMenuOpen | this.inventoryOpen | this.equipMode)) {
            return;
        }

        if (uiImage == null) {
            uiImage = ResourceLoader.loadImage("/game/ui.bin");
        }

        int drawX;
        int drawY;
        if (this.gameMenuOpen) {
            drawX = (GameConfig.screenWidth >> 1) - (uiImage.getWidth() >> 1);
            drawY = (GameConfig.screenHeight >> 1) - 92;
            GfxUtil.drawImageClipped(graphics, uiImage, drawX, drawY, uiImage.getWidth(), 184, 0, 0);
            graphics.setColor(195, 105, 18);
            drawNumber(graphics, drawX + 120, drawY + 151, player.gold);
            int expWidth = NumberUtil.applyPercent(NumberUtil.percent(player.exp, player.maxExp), 73);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 79, drawY + 171, expWidth, 1, 0, 279);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 137, drawY + 12 + menuIndex * 24, 30, 22, 30 * menuIndex, 183);
            GfxUtil.drawTextAt(graphics, menuTitles[menuIndex], drawX + 10 + (63 - (font.stringWidth(menuTitles[menuIndex]) >> 1)), drawY + 10);
            int i;
            switch (menuIndex) {
                case 0:
                    GfxUtil.drawTextAt(graphics, "\u535c\u535c", drawX + 20, drawY + 30);
                    GfxUtil.drawTextAt(graphics, "\u7b49\u7ea7:" + player.level, drawX + 60, drawY + 30);
                    graphics.drawLine(drawX + 8, drawY + 47, 134, drawY + 47);
                    GfxUtil.drawTextAt(graphics, "\u751f\u547d:", drawX + 20, drawY + 48);
                    GfxUtil.drawImageClipped(graphics, uiImage, drawX + 60, drawY + 50, 70, 13, 0, uiImage.getHeight() - 14);
                    this.drawNumber(graphics, drawX + 63, drawY + 52, player.hp);
                    GfxUtil.drawImageClipped(graphics, uiImage, drawX + 63 + this.measureNumber(player.hp), drawY + 52, 4, 8, 162, 214);
                    this.drawNumber(graphics, drawX + 63 + this.measureNumber(player.hp) + 4, drawY + 52, player.maxHp);
                    GfxUtil.drawTextAt(graphics, "\u7cbe\u529b:", drawX + 20, drawY + 68);
                    GfxUtil.drawImageClipped(graphics, uiImage, drawX + 60, drawY + 70, 70, 13, 0, uiImage.getHeight() - 14);
                    this.drawNumber(graphics, drawX + 63, drawY + 72, player.energy);
                    GfxUtil.drawImageClipped(graphics, uiImage, drawX + 63 + this.measureNumber(player.energy), drawY + 72, 4, 8, 162, 214);
                    this.drawNumber(graphics, drawX + 63 + this.measureNumber(player.energy) + 4, drawY + 72, player.maxEnergy);
                    GfxUtil.drawTextAt(graphics, "\u653b\u51fb:", drawX + 20, drawY + 88);
                    GfxUtil.drawImageClipped(graphics, uiImage, drawX + 60, drawY + 90, 70, 13, 0, uiImage.getHeight() - 14);
                    this.drawNumber(graphics, drawX + 63, drawY + 92, player.attack);
                    // The bonus of the slot 3 equipment is shown beside attack, and that of slot 1
                    // beside defence.
                    if (this.findEquipment((byte) 3) != null) {
                        GfxUtil.drawTextAt(graphics, "+", drawX + 63 + this.measureNumber(player.attack), drawY + 90);
                        this.drawNumber(graphics, drawX + 63 + this.measureNumber(player.attack) + font.stringWidth("+"), drawY + 92, ((ItemSlot) this.findEquipment((byte) 3)).getAttackBonus());
                    }

                    GfxUtil.drawTextAt(graphics, "\u9632\u5fa1:", drawX + 20, drawY + 108);
                    GfxUtil.drawImageClipped(graphics, uiImage, drawX + 60, drawY + 110, 70, 13, 0, uiImage.getHeight() - 14);
                    this.drawNumber(graphics, drawX + 63, drawY + 112, player.defense);
                    if (this.findEquipment((byte) 1) != null) {
                        GfxUtil.drawTextAt(graphics, "+", drawX + 63 + this.measureNumber(player.defense), drawY + 110);
                        this.drawNumber(graphics, drawX + 63 + this.measureNumber(player.defense) + font.stringWidth("+"), drawY + 112, ((ItemSlot) this.findEquipment((byte) 1)).getDefenseBonus());
                    }
                    break;
                case 1:
                    if (this.equipmentList.size() > 0) {
                        for (i = 0; i < this.equipmentList.size(); ++i) {
                            ItemSlot eq = (ItemSlot) this.equipmentList.elementAt(i);
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 30, drawY + 30 + i * 20, 84, 13, 0, uiImage.getHeight() - 14);
                            // thingImage holds four icon columns; the equipment slot picks the
                            // column.
                            GfxUtil.drawImageClipped(graphics, thingImage, drawX + 40, drawY + 30 + i * 20, thingImage.getWidth() >> 2, thingImage.getHeight(), eq.getSlot() * (thingImage.getWidth() >> 2), 0);
                            GfxUtil.drawTextAt(graphics, eq.getName(), drawX + 60, drawY + 30 + i * 20);
                        }
                    }
                    break;
                case 2:
                    if (this.itemList.size() > 0) {
                        // Items are listed from menuSubIndex, up to four rows, so the selected
                        // item always heads the list and the pointer stays on the top row.
                        i = this.menuSubIndex;

                        for (int idx = 0; i < this.itemList.size() && idx <= 3; ++idx) {
                            SkillSlot item = (SkillSlot) this.itemList.elementAt(i);
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 30, drawY + 30 + idx * 24, 84, 13, 0, uiImage.getHeight() - 14);
                            GfxUtil.drawImageClipped(graphics, thingImage, drawX + 33, drawY + 32 + idx * 24, thingImage.getWidth() >> 2, thingImage.getHeight(), item.getCategory() * (thingImage.getWidth() >> 2), 0);
                            GfxUtil.drawTextAt(graphics, item.getName(), drawX + 50, drawY + 30 + idx * 24);
                            GfxUtil.drawTextAt(graphics, "*", drawX + 50 + font.stringWidth(item.getName()), drawY + 28 + idx * 24);
                            this.drawNumber(graphics, drawX + 50 + font.stringWidth(item.getName() + "*"), drawY + 32 + idx * 24, item.getCount());
                            ++i;
                        }

                        if (this.useItemMode) {
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 15, drawY + 44, 112, 7, 0, 205);
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 15, drawY + 51, 112, 14, 0, 213);
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 15, drawY + 64, 112, 18, 0, 213);
                            GfxUtil.drawTextAt(graphics, ((SkillSlot) this.itemList.elementAt(this.menuSubIndex)).getDescription(), drawX + 20, drawY + 47);
                            GfxUtil.drawTextAt(graphics, "\u786e\u5b9a", drawX + 30, drawY + 64);
                            GfxUtil.drawTextAt(graphics, "\u53d6\u6d88", drawX + 80, drawY + 64);
                            // The pointer sits by the confirm label at drawX + 55 for cursor 0, or
                            // by the cancel label at drawX + 105 for cursor 1.
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 55 + this.inventoryCursor * 50, drawY + 64, 18, 13, 125, 266);
                        } else if (this.itemSubMode) {
                            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 112, drawY + 30, 18, 13, 125, 266);
                        }
                    }
                    break;
                case 3:
                    for (i = 0; i < this.questList.size(); ++i) {
                        GfxUtil.drawImageClipped(graphics, uiImage, drawX + 20, drawY + 26 + i * 21, 104, 13, 0, uiImage.getHeight() - 14);
                        Quest q = (Quest) this.questList.elementAt(i);
                        GfxUtil.drawTextAt(graphics, q.name, drawX + 10 + (64 - (font.stringWidth(q.name) >> 1)), drawY + 26 + i * 21);
                    }

                    // The detail frame is a 21-pixel top, five 12-pixel slices and a 6-pixel
                    // bottom, 112 pixels wide, holding the 111 by 80 textPanel built in handleKey.
                    if (this.questDetailOpen) {
                        int detailX = drawX + 17;
                        int detailY = drawY + 30;
                        GfxUtil.drawImageClipped(graphics, uiImage, detailX, detailY, 112, 21, 0, 205);

                        for (i = 0; i < 5; ++i) {
                            GfxUtil.drawImageClipped(graphics, uiImage, detailX, detailY + 21 + 12 * i, 112, 12, 0, 212);
                        }

                        GfxUtil.drawImageClipped(graphics, uiImage, detailX, detailY + 21 + 60, 112, 6, 0, 224);
                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        this.textPanel.paint(graphics, detailX + 1, detailY + 2);
                    } else if (this.itemSubMode) {
                        GfxUtil.drawImageClipped(graphics, uiImage, drawX + 110, drawY + 25 + this.menuSubIndex * 21, 18, 13, 125, 266);
                    }
                    break;
                case 4:
                    for (i = 0; i < this.menuLabels.length; ++i) {
                        GfxUtil.drawImageClipped(graphics, uiImage, drawX + 30, drawY + 25 + i * 21, 84, 13, 0, uiImage.getHeight() - 14);
                        GfxUtil.drawTextAt(graphics, this.menuLabels[i], drawX + 10 + (63 - (font.stringWidth(this.menuLabels[i]) >> 1)), drawY + 25 + i * 21);
                    }

                    if (this.musicToggleOpen) {
                        GfxUtil.drawImageClipped(graphics, uiImage, drawX + 15, drawY + 55, 112, 26, 0, 205);
                        GfxUtil.drawTextAt(graphics, "\u5f00", drawX + 40, drawY + 60);
                        GfxUtil.drawTextAt(graphics, "\u5173", drawX + 90, drawY + 60);
                        // The pointer marks the on label when music is enabled, and the off label
                        // 50 pixels right otherwise.
                        GfxUtil.drawImageClipped(graphics, uiImage, drawX + 55 + (music.enabled ? 0 : 50), drawY + 60, 18, 13, 125, 266);
                    } else if (this.itemSubMode) {
                        GfxUtil.drawImageClipped(graphics, uiImage, drawX + 110, drawY + 25 + this.menuSubIndex * 21, 18, 13, 125, 266);
                    }
            }
        } else if (this.inventoryOpen & this.listItems.size() > 0) {
            // (screenWidth - 142) >> 1 centres the 142-pixel panel, since the shift binds looser
            // than the minus.
            drawX = GameConfig.screenWidth - 142 >> 1;
            drawY = 21;
            GfxUtil.drawImageClipped(graphics, uiImage, drawX, drawY, 142, 143, 0, 0);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 142, drawY, 3, 143, 0, 0);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX - 2, drawY + 141, 150, 30, 0, 231);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX - 2, drawY + 141 + 30, 150, 10, 0, 235);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX - 2, drawY + 141 + 30 + 10, 150, 3, 0, 264);
            graphics.setColor(195, 105, 18);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 10, drawY + 31, 123, 12, 0, 266);
            GfxUtil.drawTextAt(graphics, "\u7269\u54c1", drawX + 10 + (63 - (font.stringWidth("\u7269\u54c1") >> 1)), drawY + 10);
            int i = this.inventoryCursor;

            // As in the item tab, rows start at the cursor, and the description below belongs to
            // that first row.
            for (int idx = 0; i < this.listItems.size() && idx <= 3; ++idx) {
                SkillSlot item = (SkillSlot) this.listItems.elementAt(i);
                GfxUtil.drawImageClipped(graphics, thingImage, drawX + 10, drawY + 32 + 25 * idx, thingImage.getWidth() >> 2, thingImage.getHeight(), item.getCategory() * (thingImage.getWidth() >> 2), 0);
                GfxUtil.drawTextAt(graphics, item.getName(), drawX + 25, drawY + 30 + 25 * idx);
                GfxUtil.drawTextRight(graphics, item.getPrice() + "$", drawX + 134, drawY + 30 + 25 * idx, Graphics.TOP);
                ++i;
            }

            this.textPanel.paint(graphics, drawX, drawY + 145);
            // The quantity box is centred horizontally 50 pixels below the panel top and shows
            // buyCount as typed.
            if (this.buyMode) {
                drawX = (GameConfig.screenWidth >> 1) - (ResourceLoader.getImage("/game/alert.bin").getWidth() >> 1);
                drawY = drawY + 50;
                GfxUtil.drawImageClipped(graphics, ResourceLoader.getImage("/game/alert.bin"), drawX, drawY, ResourceLoader.getImage("/game/alert.bin").getWidth(), ResourceLoader.getImage("/game/alert.bin").getHeight(), 0, 0);
                GfxUtil.drawTextVCentered(graphics, "\u8d2d\u4e70\u6570\u91cf:", drawX + 5, drawY, ResourceLoader.getImage("/game/alert.bin").getHeight());
                GfxUtil.drawTextVCentered(graphics, this.buyCount + "", drawX + 5 + font.stringWidth("\u8d2d\u4e70\u6570\u91cf:"), drawY, ResourceLoader.getImage("/game/alert.bin").getHeight());
            }
        } else if (this.equipMode & this.listItems.size() > 0) {
            drawX = GameConfig.screenWidth - 142 >> 1;
            drawY = 21;
            GfxUtil.drawImageClipped(graphics, uiImage, drawX, drawY, 142, 143, 0, 0);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 142, drawY, 3, 143, 0, 0);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX - 2, drawY + 141, 150, 30, 0, 231);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX - 2, drawY + 141 + 30, 150, 10, 0, 235);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX - 2, drawY + 141 + 30 + 10, 150, 3, 0, 264);
            graphics.setColor(195, 105, 18);
            GfxUtil.drawImageClipped(graphics, uiImage, drawX + 10, drawY + 31, 123, 12, 0, 266);
            GfxUtil.drawTextAt(graphics, "\u88c5\u5907", drawX + 10 + (63 - (font.stringWidth("\u88c5\u5907") >> 1)), drawY + 10);
            int i = this.inventoryCursor;

            for (int idx = 0; i < this.listItems.size() && idx <= 3; ++idx) {
                ItemSlot equip = (ItemSlot) this.listItems.elementAt(i);
                GfxUtil.drawImageClipped(graphics, thingImage, drawX + 10, drawY + 32 + 25 * idx, thingImage.getWidth() >> 2, thingImage.getHeight(), equip.getSlot() * (thingImage.getWidth() >> 2), 0);
                GfxUtil.drawTextAt(graphics, equip.getName(), drawX + 25, drawY + 30 + 25 * idx);
                GfxUtil.drawTextRight(graphics, equip.getPrice() + "$", drawX + 134, drawY + 30 + 25 * idx, Graphics.TOP);
                ++i;
            }

            this.textPanel.paint(graphics, drawX, drawY + 145);
        }

    }

    /**
     * Returns the first owned equipment in the given slot, or null when none is held.
     */
    public Object findEquipment(byte type) {
        for (int i = 0; i < equipmentList.size(); ++i) {
            ItemSlot equip = (ItemSlot) equipmentList.elementAt(i);
            if (equip.getSlot() == type) {
                return equip;
            }
        }

        return null;
    }

    private void drawSuccessScreen(Graphics graphics) {
        if (successImage == null) {
            return;
        }

        GfxUtil.drawImageClipped(graphics, successImage, (GameConfig.screenWidth >> 1) - (successImage.getWidth() >> 1), (GameConfig.screenHeight >> 1) - (successImage.getHeight() >> 1), successImage.getWidth(), successImage.getHeight(), 0, 0);
        if (popup != null) {
            popup.paint(graphics);
        }

    }

    private void drawGameOver(Graphics graphics) {
        if (gameOverImage == null) {
            return;
        }

        GfxUtil.fillScreen(graphics, 0);
        GfxUtil.drawImageClipped(graphics, gameOverImage, (GameConfig.screenWidth >> 1) - (gameOverImage.getWidth() >> 1), (GameConfig.screenHeight >> 1) - (gameOverImage.getHeight() >> 1), gameOverImage.getWidth(), gameOverImage.getHeight(), 0, 0);
    }

    /**
     * Each tile is cut from a single row of 16-pixel tiles in mapImage, so index 7 comes from x
     * 112. The visible window counts a tile when its top-left lies within -20..screenWidth and
     * -20..screenHeight.
     */
    private void drawMapLayer(Graphics graphics, int[][] layer) {
        for (byte row = 0; row < mapRows; ++row) {
            int screenY = row * TILE_SIZE - cameraY;

            for (byte col = 0; col < mapCols; ++col) {
                int screenX = col * TILE_SIZE - cameraX;
                // Off-screen tiles are skipped unless the intro slide is running
                if (cameraFade | (screenX >= -20 && screenX <= GameConfig.screenWidth && screenY >= -20 && screenY <= GameConfig.screenHeight)) {
                    int tileIndex = layer[row][col];
                    if (tileIndex > -1) {
                        GfxUtil.drawImageClipped(graphics, mapImage, screenX, screenY, TILE_SIZE, TILE_SIZE, tileIndex * TILE_SIZE, 0);
                    }
                }
            }
        }

    }

    /**
     * Takes a free NpcEntry from the pool through npcList.obtain; the caller must initialise it.
     */
    public NpcEntry addNpc() {
        return (NpcEntry) npcList.obtain();
    }

    public void removeEntity(Sprite entity) {
        npcList.release(entity);
    }

    /**
     * Reads next before releasing each entity, so the walk never follows the links of an entity
     * already released.
     */
    public void clearEntities() {
        Sprite next;
        for (Sprite item = npcList.first(); item != null; item = next) {
            next = item.next();
            removeEntity(item);
        }

    }

    public NpcEntry findNpc(byte entityType) {
        for (NpcEntry npc = (NpcEntry) npcList.first(); npc != null; npc = (NpcEntry) npc.next()) {
            if (npc.getType() == entityType) {
                return npc;
            }
        }

        return null;
    }

    public Monster addMonster() {
        return (Monster) monsterList.obtain();
    }

    /**
     * Lowers both Monster.count and Monster.capacity with the release, so a later save records the
     * smaller pool and loadGame allocates that many slots.
     */
    public void removeMonster(Sprite entity) {
        --Monster.count;
        --Monster.capacity;
        monsterList.release(entity);
    }

    public void clearMonsters() {
        Sprite next;
        for (Sprite item = monsterList.first(); item != null; item = next) {
            next = item.next();
            removeMonster(item);
        }

    }

    /**
     * Matches equipment by getId, whereas findEquipment matches by slot.
     */
    public boolean hasEquipment(byte type) {
        for (int i = 0; i < equipmentList.size(); ++i) {
            if (((ItemSlot) equipmentList.elementAt(i)).getId() == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the battle for ms milliseconds by setting its wait fields and restarting the enemy's
     * cooldown timer; both battle and enemy must exist.
     */
    public void pauseFor(long ms) {
        battle.waiting = true;
        battle.waitTime = ms;
        enemy.cooldown.reset();
    }

    /**
     * Reads the save in exactly the order saveGame writes it, rebuilding the vectors, player,
     * monster and NPC pools, then rereads both map files for mapId and loads tiles and camera.
     * Entities come from the save, not from mapCodes. An exception is printed and whatever was
     * read so far is kept; the record store is closed either way.
     */
    public void loadGame() {
        try {
            saveFile.openForRead();
            stealthActive = saveFile.readBoolean();
            mapId = saveFile.readInt();
            music.setEnabled(saveFile.readBoolean());
            DialogBox.introTalkDone = saveFile.readBoolean();
            DialogBox.elderTalkDone = saveFile.readBoolean();
            DialogBox.goldRewardDone = saveFile.readBoolean();
            DialogBox.friendTalkDone = saveFile.readBoolean();
            spawnTimer = saveFile.readLong();
            bearDialogShown = saveFile.readBoolean();
            tigerDialogShown = saveFile.readBoolean();
            bearDefeated = saveFile.readBoolean();
            mapIntroPending = saveFile.readBoolean();
            updateProgress(5);
            questList = new Vector();

            for (int questCount = saveFile.readInt(); questCount > 0; --questCount) {
                questList.addElement(new Quest(saveFile.readString(), saveFile.readString()));
            }

            updateProgress(5);
            itemList = new Vector();

            for (int itemCount = saveFile.readInt(); itemCount > 0; --itemCount) {
                itemList.addElement(new SkillSlot(saveFile.readByte(), saveFile.readInt()));
            }

            updateProgress(5);
            equipmentList = new Vector();

            for (int equipCount = saveFile.readInt(); equipCount > 0; --equipCount) {
                equipmentList.addElement(new ItemSlot(saveFile.readByte()));
            }

            updateProgress(5);
            visitedMaps = new Vector();

            for (int mapCount = saveFile.readInt(); mapCount > 0; --mapCount) {
                visitedMaps.addElement(saveFile.readString());
            }

            listItems = new Vector();
            updateProgress(5);
            // Position is stored in tiles and scaled back, so a player saved at x 37 comes back at
            // x 32.
            int startX = saveFile.readInt() * TILE_SIZE;
            int startY = saveFile.readInt() * TILE_SIZE;
            player = new Player(this, (byte) 1, startX, startY);
            player.level = saveFile.readInt();
            player.hp = saveFile.readInt();
            player.maxHp = saveFile.readInt();
            player.energy = saveFile.readInt();
            player.maxEnergy = saveFile.readInt();
            player.attack = saveFile.readInt();
            player.defense = saveFile.readInt();
            player.exp = saveFile.readInt();
            player.maxExp = saveFile.readInt();
            player.gold = saveFile.readInt();
            player.beeKills = saveFile.readInt();
            player.spiderKills = saveFile.readInt();
            player.flowerKills = saveFile.readInt();
            player.overlordFlowerKills = saveFile.readInt();
            player.cobraKingKills = saveFile.readInt();
            player.pangolinKingKills = saveFile.readInt();
            player.treeDemonKills = saveFile.readInt();
            player.bloodWolfKills = saveFile.readInt();
            player.storyStage = saveFile.readInt();
            // The direction arrives as the 4..7 code saveGame wrote.
            player.setDirection(saveFile.readInt());
            player.frame = saveFile.readByte();
            player.tokenFound = saveFile.readBoolean();
            player.moving = saveFile.readBoolean();
            player.npcAbove = saveFile.readBoolean();
            player.walkTime = saveFile.readLong();
            updateProgress(10);
            // The monster pool is sized from the saved capacity and then filled with the saved
            // count; monster positions are stored in pixels.
            Monster.capacity = saveFile.readInt();
            monsters = new Monster[Monster.capacity];

            for (int i = 0; i < monsters.length; ++i) {
                monsters[i] = new Monster();
            }

            monsterList = new EntityList(monsters);
            Monster.count = saveFile.readInt();

            for (int i = 0; i < Monster.count; ++i) {
                byte monType = saveFile.readByte();
                int monX = saveFile.readInt();
                int monY = saveFile.readInt();
                String monScene = saveFile.readString();
                addMonster().init(this, monType, monX, monY, monScene);
            }

            updateProgress(10);
            npcs = new NpcEntry[Sprite.maxCount()];

            for (int i = 0; i < npcs.length; ++i) {
                npcs[i] = new NpcEntry();
            }

            npcList = new EntityList(npcs);
            NpcEntry.count = saveFile.readInt();

            for (int i = 0; i < NpcEntry.count; ++i) {
                byte npcType = saveFile.readByte();
                int npcX = saveFile.readInt();
                int npcY = saveFile.readInt();
                // NPC positions are stored in tiles. The rest of each record is applied through
                // findNpc, which returns the first NPC of that type.
                this.addNpc().init(this, npcType, npcX * TILE_SIZE, npcY * TILE_SIZE);
                NpcEntry npc = findNpc(npcType);
                npc.talkState = saveFile.readInt();
                npc.lastActionTime = saveFile.readLong();
                npc.stepCount = saveFile.readInt();
                npc.originX = saveFile.readInt();
                npc.originY = saveFile.readInt();
                npc.moveRange = saveFile.readInt();
                npc.talked = saveFile.readBoolean();
                npc.setDirection(saveFile.readInt());
                if (saveFile.readBoolean()) {
                    String questType = saveFile.readString();
                    String questName = saveFile.readString();
                    npc.quest = new Quest(questType, questName);
                }
            }

            updateProgress(15);
            // Both map files are read here even if arrays are already present, replacing any left
            // from an earlier game.
            DataInputStream in = this.openMapStream("/secondMap/data" + mapId + ".bin");
            secondMapData = new int[mapRows][mapCols];

            int row;
            int col;
            for (row = 0; row < mapRows; ++row) {
                for (col = 0; col < mapCols; ++col) {
                    secondMapData[row][col] = in.readInt();
                }
            }

            in.close();
            updateProgress(10);
            DataInputStream in2 = this.openMapStream("/mapCode/data" + mapId + ".bin");
            mapCodes = new int[mapRows][mapCols];

            for (row = 0; row < mapRows; ++row) {
                for (col = 0; col < mapCols; ++col) {
                    mapCodes[row][col] = in2.readInt();
                }
            }

            in2.close();
            updateProgress(5);
            loadMap();
            updateProgress(20);
            updateCamera();
            updateProgress(5);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                saveFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The write order here is the file format that loadGame reads back, so the two must change
     * together. Each Vector's size is written before its elements so the reader knows how many
     * records to read. A failed write or commit is thrown to the caller, which shows it; the
     * record store is closed either way.
     */
    public void saveGame() throws Exception {
        try {
            saveFile.openForWrite();
            saveFile.write(stealthActive);
            saveFile.write(mapId);
            saveFile.write(music.enabled);
            saveFile.write(DialogBox.introTalkDone);
            saveFile.write(DialogBox.elderTalkDone);
            saveFile.write(DialogBox.goldRewardDone);
            saveFile.write(DialogBox.friendTalkDone);
            saveFile.write(spawnTimer);
            saveFile.write(bearDialogShown);
            saveFile.write(tigerDialogShown);
            saveFile.write(bearDefeated);
            saveFile.write(mapIntroPending);
            saveFile.write(questList.size());

            for (int i = 0; i < questList.size(); ++i) {
                Quest quest = (Quest) questList.elementAt(i);
                saveFile.write(quest.type);
                saveFile.write(quest.name);
            }

            saveFile.write(itemList.size());

            for (int i = 0; i < itemList.size(); ++i) {
                SkillSlot item = (SkillSlot) itemList.elementAt(i);
                saveFile.write(item.getId());
                saveFile.write(item.getCount());
            }

            saveFile.write(equipmentList.size());

            for (int i = 0; i < equipmentList.size(); ++i) {
                ItemSlot equip = (ItemSlot) equipmentList.elementAt(i);
                saveFile.write(equip.getId());
            }

            saveFile.write(visitedMaps.size());

            for (int i = 0; i < visitedMaps.size(); ++i) {
                String map = (String) visitedMaps.elementAt(i);
                saveFile.write(map);
            }

            // Tile coordinates are written, dropping the offset within the tile.
            saveFile.write(player.x / TILE_SIZE);
            saveFile.write(player.y / TILE_SIZE);
            saveFile.write(player.level);
            saveFile.write(player.hp);
            saveFile.write(player.maxHp);
            saveFile.write(player.energy);
            saveFile.write(player.maxEnergy);
            saveFile.write(player.attack);
            saveFile.write(player.defense);
            saveFile.write(player.exp);
            saveFile.write(player.maxExp);
            saveFile.write(player.gold);
            saveFile.write(player.beeKills);
            saveFile.write(player.spiderKills);
            saveFile.write(player.flowerKills);
            saveFile.write(player.overlordFlowerKills);
            saveFile.write(player.cobraKingKills);
            saveFile.write(player.pangolinKingKills);
            saveFile.write(player.treeDemonKills);
            saveFile.write(player.bloodWolfKills);
            saveFile.write(player.storyStage);
            // Direction codes 0..3 are saved as 4..7
            int directionCode = player.getDirection();
            if (directionCode == 0) {
                directionCode = 4;
            } else if (directionCode == 2) {
                directionCode = 6;
            } else if (directionCode == 3) {
                directionCode = 7;
            } else if (directionCode == 1) {
                directionCode = 5;
            }

            saveFile.write(directionCode);
            saveFile.write(player.frame);
            saveFile.write(player.tokenFound);
            saveFile.write(player.moving);
            saveFile.write(player.npcAbove);
            saveFile.write(player.walkTime);
            // Capacity is written before count because loadGame sizes the pool first.
            saveFile.write(Monster.capacity);
            saveFile.write(Monster.count);

            for (Monster monster = (Monster) monsterList.first(); monster != null; monster = (Monster) monster.next()) {
                saveFile.write(monster.type);
                // Monsters keep pixel coordinates, unlike the player and NPCs.
                saveFile.write(monster.x);
                saveFile.write(monster.y);
                saveFile.write(monster.sceneName);
            }

            saveFile.write(NpcEntry.count);

            for (NpcEntry npc = (NpcEntry) npcList.first(); npc != null; npc = (NpcEntry) npc.next()) {
                saveFile.write(npc.type);
                saveFile.write(npc.x / TILE_SIZE);
                saveFile.write(npc.y / TILE_SIZE);
                saveFile.write(npc.talkState);
                saveFile.write(npc.lastActionTime);
                saveFile.write(npc.stepCount);
                saveFile.write(npc.originX);
                saveFile.write(npc.originY);
                saveFile.write(npc.moveRange);
                saveFile.write(npc.talked);
                int npcDirectionCode = npc.getDirection();
                // Only actor types have their direction codes moved to 4..7; other NPCs are
                // written as they are.
                if (Sprite.isActorType(npc.type)) {
                    if (npcDirectionCode == 0) {
                        npcDirectionCode = 4;
                    } else if (npcDirectionCode == 2) {
                        npcDirectionCode = 6;
                    } else if (npcDirectionCode == 3) {
                        npcDirectionCode = 7;
                    } else if (npcDirectionCode == 1) {
                        npcDirectionCode = 5;
                    }
                }

                saveFile.write(npcDirectionCode);
                // A boolean tells loadGame whether a quest type and name follow.
                saveFile.write(npc.quest != null);
                if (npc.quest != null) {
                    saveFile.write(npc.quest.type);
                    saveFile.write(npc.quest.name);
                }
            }

            saveFile.commit();
            System.gc();
        } finally {
            saveFile.close();
        }

    }
}
