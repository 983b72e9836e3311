/*
 * Runs a tile-map RPG on a MIDP full-screen canvas: it owns the game loop, the drawing and key
 * handling for the world, and the save data, and it hands the other screens to MainMenuScreen,
 * ItemShop and Player. The constructor starts a thread whose run loop calls update over and over.
 * update and paint both branch on the static gameState, and each update branch ends in sleepFrame,
 * which repaints on the spot and paces the frame. Keys are turned into small codes and sent
 * through onKey either to another screen object or to handleSpecialKey, which sets pendingAction;
 * updateMovement reads pendingAction on later frames. State 5 spreads loading over about 18
 * frames, counting actionStep down and drawing it as a progress bar. Most fields are static, so
 * MapView, Player, QuestManager and ItemShop read and write them directly.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, GameConstants {
   /**
    * True while a text page is on screen; update then skips movement, and paint draws the talk
    * screen in place of the world.
    */
   public static boolean showingText;
   /**
    * True while the win image or full-screen text is showing; clearText resets it, so clearing
    * text also ends this mode.
    */
   private static boolean showingWin = false;
   /**
    * Screen mode read by update, paint and onKey: 0 world, 1 menu, 2 shop menu, 3 battle, 4 shop,
    * 5 staged loading; any other value only sleeps.
    */
   public static byte gameState;
   /**
    * Set by changeState to the mode being left; case 1 and case 5 of changeState use it to pick
    * their setup path.
    */
   public static byte previousState;
   /**
    * Player tile column; with tileRow it indexes the map layers as tileRow * mapHeight + tileCol.
    */
   public static int tileCol;
   public static int tileRow;
   /**
    * Screen pixel position where drawNpcLayer draws the NPC; setNpc sets it and moveNpc changes
    * it.
    */
   public static int npcScreenX;
   public static int npcScreenY;
   /**
    * Index for mapLinks, tileFlags, location names, encounter tables and the file
    * "/data/map<id>.map"; quests get it as mapId + 1.
    */
   public static int mapId = 0;
   /**
    * Direction held down (1 to 4), set by handleSpecialKey and read by updateMovement; a key
    * release and resetMove set it to 0, and drawTalkScreen clears it on every frame so a held key
    * does not carry into dialogue.
    */
   private static byte pendingAction;
   private MainMenuScreen menu;
   public static MapView mapView;
   private Font font;
   public static Player player;
   private Sprite fontSprite;
   public static QuestManager questManager;
   public static GameData gameData;
   public static ItemShop itemShop;
   /**
    * True while a dialogue script is being stepped; onKey then sends keys only to advanceDialogue.
    */
   private static boolean textActive;
   /**
    * Flips every 10 talk-screen frames and moves the scroll arrow down one pixel, making it bob.
    */
   private static boolean blinkOn;
   private Sprite buttonSprite;
   public int facing;
   public int npcFacing;
   private byte textIndex;
   private Image talkBg;
   public static Image talkBox;
   private static Image winImage;
   private static boolean winReady;
   private static Sprite talkHead;
   private Sprite playerSprite;
   private Sprite npcSprite;
   /**
    * Encounter list for the current map, passed to player.startBattle; encounterCount is its
    * length, and 0 turns off random battles.
    */
   private static byte[] encounterTable;
   /**
    * Link table of 39 bytes, three per link, with link n stored at (n - 1) * 3; it holds link
    * numbers 1 to 13.
    */
   public static byte[] exitTable;
   public static int mapWidth;
   public static int mapHeight;
   private static int encounterCount;
   private static int linkCount;
   public static int startIndex;
   public static int gold;
   /**
    * Set outside this class. While true and the player is standing still, update advances the
    * current quest on each loop in place of movement, and menus and tile triggers are ignored.
    */
   public static boolean busy = false;
   /**
    * Countdown for mode 5. changeState resets it to 18, which matches the total given to
    * drawLoadingBar, so the bar fills as it falls.
    */
   private static int actionStep = 18;
   private RecordStore recordStore;
   /**
    * Wrapped lines of the current text, filled by wrapText; advanceDialogue drops lines from the
    * front one page at a time.
    */
   public Vector textLines;
   /**
    * Frames left for the notice line; showNotice sets it to 20 and drawNotice counts it down once
    * per paint.
    */
   public int noticeTimer;
   public int lineHeight;
   /**
    * Lines shown per page; showText sets it, and scrollText and drawTextLines step by it.
    */
   public int linesPerPage;
   /**
    * Index of the first line shown by drawTextLines.
    */
   public int textScroll;
   private String noticeText;
   private static Random random = new Random();
   public static int moveDir;
   /**
    * Steps left in the current tile move: 4 at its start, minus one per moveStep, and 0 when
    * standing on a tile.
    */
   public int moveState;
   public static boolean moving;
   public static boolean npcActive;
   /**
    * Walking steps left before a random battle; when it drops below 0 it is re-rolled to 25..50.
    */
   private int stepCounter;
   /**
    * Base, object and flag bytes of the tile ahead, filled by checkTile; a move needs base > 0 and
    * object == 0.
    */
   private byte nextBase;
   private byte nextObject;
   private byte nextFlag;
   private int nextRow;
   private int nextCol;
   public static int shopListIndex;
   private static Sprite effectSprite;
   private static boolean effectActive;
   private static int effectFrame;
   private static boolean effectTick;
   private static int speakerId;
   public static boolean optionFlag;
   private long frameStart;
   private long frameEnd;
   private long frameTime;
   public GameMIDlet midlet;
   private Thread thread;
   public static boolean running = true;
   public static Sprite softKey;
   private static int winTimer;
   public static boolean flashing;
   private static int flashTimer;
   public static boolean ready;
   public static boolean inBattle;
   /**
    * Picks the sprite-loading sequence in mode 5 over the battle or map-load sequences; step 0
    * clears it.
    */
   static boolean scripting = false;
   public static boolean toggleFlag;
   public static boolean showName;
   private static boolean showingMessage;
   private static int messageTimer;
   private static String messageText;
   private static boolean paused;
   private static String[] textScript;
   /**
    * While true, mode 5 repeats the same actionStep in place of counting down.
    */
   public static boolean holdStep;
   /**
    * Set when a map load finishes. While true the fire key does not inspect tiles, and update
    * clears it once lockTicks passes 100 world frames.
    */
   static boolean inputBlocked;
   private static int lockTicks;
   private static byte blinkTimer;
   // One row a map: link number, row, column for each link
   private byte[][] mapLinks = {
      {1, 7, 3, 2, 0, 3, 3, 2, 5, 4, 4, 3},
      {1, 7, 3, 2, 2, 2, 3, 2, 5},
      {1, 7, 3, 2, 0, 3, 3, 2, 4},
      {1, 9, 2, 2, 9, 5, 3, 9, 7, 4, 0, 2, 5, 0, 5, 6, 0, 7, 7, 4, 0, 8, 4, 9},
      {1, 7, 3, 2, 0, 3, 3, 2, 4},
      {1, 7, 3, 2, 0, 12, 3, 4, 10},
      {1, 13, 5, 2, 6, 6},
      {1, 7, 3, 2, 0, 6, 3, 3, 3, 4, 2, 1},
      {1, 5, 2, 2, 2, 3},
      {1, 9, 5, 2, 0, 5},
      {1, 9, 5, 2, 3, 5},
      {1, 7, 3, 2, 3, 3, 3, 1, 3},
      {1, 7, 3, 2, 0, 3},
      {1, 7, 3, 2, 0, 3, 3, 3, 3},
      {1, 7, 3, 2, 0, 3, 3, 3, 4},
      {1, 7, 3, 2, 3, 3}
   };
   /**
    * One flag per map id 0..15, the same count as the mapLinks rows; a 1 makes loadMap and
    * scripted loading put "/images/<id>.png" into MapView.sprites[8].
    */
   private static byte[] tileFlags = new byte[]{1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1};
   /**
    * keyPressed ignores keys while this is false. It is cleared at the start of each mode-5 frame
    * and set again at its end, and splitString and startDialogue also clear it while they run.
    */
   static boolean inputReady = true;
   SoundPlayer sound;
   /**
    * Chooses the NPC image in setNpc, and on map 6 the NPC's starting tile in setNpc and
    * walkNpcTo.
    */
   public byte npcType = 0;
   // Each method runs only while its guard value matches IntegrityCheck.clockwise
   public static int guard0 = 44301;
   public static int guard1 = 52169;
   public static int guard2 = 52269;
   public static int guard3 = 14946;
   public static int guard4 = 64767;
   public static int guard5 = 24977;
   public static int guard6 = 31725;
   public static int guard7 = 64844;

   /**
    * initCanvas runs first so font, lineHeight, textLines and softKey exist before the thread
    * starts; gameState 1 opens on the menu. The thread starts last, so run and update may begin
    * before the constructor returns.
    */
   public GameCanvas(GameMIDlet midlet) {
      this.initCanvas();
      this.menu = new MainMenuScreen(this);
      this.facing = 0;
      winTimer = 0;
      this.noticeTimer = 0;
      this.linesPerPage = 0;
      this.textScroll = 0;
      moveDir = 0;
      this.moveState = 0;
      moving = false;
      gameState = 1;
      this.frameStart = 0L;
      this.frameEnd = 0L;
      this.frameTime = 0L;
      this.midlet = midlet;
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Called by MIDP when the canvas becomes visible; clearing paused lets run call update again.
    */
   protected void showNotify() {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         ;
      } else {
         paused = false;
      }
   }

   /**
    * Called by MIDP when the canvas is hidden; paused stops calls to update, but run's outer loop
    * keeps spinning until it is cleared.
    */
   protected void hideNotify() {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         paused = true;
      }
   }

   /**
    * The inner loop calls update while not paused; the outer loop waits for running to go false.
    * shutdown sets both flags, so the MIDlet is destroyed only after the current update returns.
    * running is then set back to true.
    */
   public void run() {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         this.initSound();

         while (running) {
            while (!paused) {
               this.update();
            }
         }

         this.shutdown();
         this.midlet.notifyDestroyed();
         running = true;
      }
   }

   /**
    * repaint plus serviceRepaints makes paint run before this returns, so drawing happens on this
    * thread inside each update. The frame is then padded to at least delay ms: with delay 30 and a
    * 12 ms paint it sleeps 18 ms, and with a paint over 30 ms it does not sleep.
    */
   public void sleepFrame(int delay) {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         ;
      } else {
         this.frameStart = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         this.frameEnd = System.currentTimeMillis();
         this.frameTime = this.frameEnd - this.frameStart;
         if (this.frameTime < delay) {
            try {
               Thread.sleep(delay - this.frameTime);
            } catch (InterruptedException e) {
               ;
            }
         }

      }
   }

   /**
    * Digit characters '0'..'9' (48..57), 8, '#' (35), '*' (42) and the codes -6 and -7 pass
    * through unchanged; any other code is turned into a MIDP game action by getGameAction.
    */
   int toGameKey(int keyCode) {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         return 0;
      } else {
         int key = 0;
         switch (keyCode) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 8:
            case 35:
            case 42:
            case -7:
            case -6:
               key = keyCode;
               break;
            default:
               key = this.getGameAction(keyCode);
         }

         return key;
      }
   }

   /**
    * Merges game actions with digit keys: UP or '2' gives 1, LEFT or '4' gives 2, RIGHT or '6'
    * gives 5, DOWN or '8' gives 6, and FIRE or '5' gives 8. -6 and -7 go straight through, and
    * other keys are dropped.
    */
   protected void keyPressed(int keyCode) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         if (inputReady) {
            int key = this.toGameKey(keyCode);
            if (key == -6) {
               this.onKey(-6);
               return;
            }

            if (key == -7) {
               this.onKey(-7);
               return;
            }

            switch (key) {
               case 1:
               case 50:
                  this.onKey(1);
                  break;
               case 2:
               case 52:
                  this.onKey(2);
                  break;
               case 5:
               case 54:
                  this.onKey(5);
                  break;
               case 6:
               case 56:
                  this.onKey(6);
                  break;
               case 8:
               case 53:
                  this.onKey(8);
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Any key release sends 0; in the world this clears pendingAction, so walking stops when the
    * key is let go.
    */
   public void keyReleased(int keyCode) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         this.onKey(0);
      }
   }

   /**
    * Needs questManager, itemShop and player already built. startIndex 4 makes loadMapLinks move
    * the player to link 4 on map 0 (row 4, column 3 in mapLinks), so the 8,8 position set here is
    * replaced when the map loads.
    */
   public void newGame() {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         gold = 0;
         pendingAction = 0;
         tileCol = 8;
         tileRow = 8;
         mapId = 0;
         startIndex = 4;
         questManager.loadQuestData();
         itemShop.reset();
         player.reset();
         showingMessage = false;
         ready = true;
      }
   }

   public void initCanvas() {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         // Font height sets lineHeight, which drawTextLines uses for line spacing, so the font and
         // lineHeight must change together.
         this.textIndex = 0;
         this.font = GameConstants.FONT_MEDIUM;
         this.lineHeight = this.font.getHeight();
         this.textLines = new Vector();
         softKey = new Sprite(loadImage("/images/softkey.png"), 14, 12);
      }
   }

   void loadTalkImages() {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         // talkBox is shared by the talk screen and the status bars; talkBg supplies both the bar
         // backgrounds and the bar fills.
         this.talkBg = loadImage("/images/talk1.png");
         talkHead = new Sprite(loadImage("/images/talkHead.png"), 24, 24);
         talkBox = loadImage("/images/talk.png");
      }
   }

   void initGameData() {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         gameData = new GameData();
      }
   }

   void initMapView() {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         ;
      } else {
         mapView = new MapView(this);
      }
   }

   void loadFonts() {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         this.fontSprite = new Sprite(loadImage("/images/fonts.png"), 8, 10);
         this.buttonSprite = new Sprite(loadImage("/images/button.png"), 25, 15);
      }
   }

   void initItemShop() {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         itemShop = new ItemShop(this);
      }
   }

   void initPlayerSprite() {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         // The player sprite is built without animations and then given its image; it is drawn at
         // 110,102, where update puts it after each load.
         this.playerSprite = new Sprite(24, 40);
         this.playerSprite.setAnimations(new byte[0][0], new byte[0]);
         this.playerSprite.setImage(loadImage("/images/player.png"));
      }
   }

   void initQuests() {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         ;
      } else {
         questManager = new QuestManager(this);
      }
   }

   void initPlayer() {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         player = new Player(this);
      }
   }

   /**
    * Runs one frame of the current mode. Each case except some early exits ends in sleepFrame,
    * which also paints the frame.
    */
   public void update() {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         switch (gameState) {
            case 0:
               // drawWorld sets effectTick on each frame it draws the effect; this moves the
               // effect to its next frame. The break leaves the switch before sleepFrame, so this
               // pass does not repaint.
               if (effectActive && effectTick) {
                  ++effectFrame;
                  effectTick = false;
                  break;
               }

               // While a quest is busy and no text is up, each pass asks the quest manager for its
               // next result and skips movement; this branch also exits without sleepFrame.
               if (this.moveState == 0 && busy && !showingText && !showingWin) {
                  questManager.nextResult(QuestManager.currentQuest);
                  break;
               }

               if (!showingText && !showingWin) {
                  this.updateMovement();
               }

               // ItemShop raises shopRequested; the switch to mode 4 takes effect on the next
               // update, after this frame sleeps.
               if (ItemShop.shopRequested) {
                  this.changeState((byte)4);
               }

               // Counts world frames after a load: once lockTicks passes 100 (about 101 frames of
               // at least 30 ms) the fire key works again.
               if (inputBlocked) {
                  if (lockTicks > 100) {
                     inputBlocked = false;
                     lockTicks = 0;
                  }

                  ++lockTicks;
               }

               this.sleepFrame(30);
               break;
            case 1:
               // changeState sets screenState 8 with a game-over image after a battle; once the
               // menu's frame counter passes 100, this reloads the menu images and returns to the
               // first menu screen.
               if (MainMenuScreen.screenState == 8 && MainMenuScreen.frameCounter > 100) {
                  this.menu.loadMenuImages();
                  MainMenuScreen.screenState = 0;
                  MainMenuScreen.inGameMenu = false;
                  this.menu.pauseImage = null;
                  MainMenuScreen.frameCounter = 0;
               }

               this.sleepFrame(50);
               break;
            case 3:
               player.update();
               this.sleepFrame(60);
               break;
            case 5:
               // Each mode-5 frame does one numbered step and counts down from 18. Steps 18 and 17
               // match no case and only draw the bar, so the work runs from 16 (or lower) down to
               // 0, and step 0 leaves the mode. The order is reversed: clearing comes first, and
               // the final mode switch comes last.
               inputReady = false;
               if (scripting) {
                  switch (actionStep) {
                     // Step 0 of the scripted sequence returns to the world; each sprite step
                     // before it fills a MapView.sprites slot only if that slot is empty, so
                     // sprites still loaded stay as they are.
                     case 0:
                        scripting = false;
                        gameState = 0;
                        pendingAction = 0;
                        break;
                     case 1:
                        this.playerSprite.setPosition(110, 102);
                        break;
                     case 2:
                        if (mapId == 7 && MapView.sprites[11] == null) {
                           MapView.sprites[11] = new Sprite(loadImage("/images/13.png"), 30, 63);
                           MapView.sprites[11].setAnchor(15, 55);
                        }
                        break;
                     case 3:
                        if ((mapId == 6 || mapId == 7 || mapId == 15) && MapView.sprites[10] == null) {
                           MapView.sprites[10] = new Sprite(loadImage("/images/5.png"), 30, 63);
                           MapView.sprites[10].setAnchor(15, 55);
                        }
                        break;
                     case 4:
                        if ((mapId == 5 || mapId == 10 || mapId == 7 || mapId == 8) && MapView.sprites[9] == null) {
                           MapView.sprites[9] = new Sprite(loadImage("/images/9.png"), 30, 63);
                           MapView.sprites[9].setAnchor(15, 55);
                        }
                        break;
                     case 5:
                        if (tileFlags[mapId] == 1 && MapView.sprites[8] == null) {
                           MapView.sprites[8] = new Sprite(loadImage("/images/" + mapId + ".png"), 30, 63);
                           MapView.sprites[8].setAnchor(15, 55);
                        }
                        break;
                     case 6:
                        if ((mapId == 1 || mapId == 5) && MapView.sprites[7] == null) {
                           MapView.sprites[7] = new Sprite(loadImage("/images/map10.png"), 30, 63);
                           MapView.sprites[7].setAnchor(15, 55);
                        }
                        break;
                     case 7:
                        if (mapId > 10 && MapView.sprites[13] == null) {
                           MapView.sprites[13] = new Sprite(loadImage("/images/map09.png"), 30, 100);
                           MapView.sprites[13].setAnchor(15, 14);
                        }

                        if ((mapId == 2 || mapId == 7 || mapId == 11) && effectSprite == null) {
                           effectSprite = new Sprite(loadImage("/images/effect.png"), 50, 47);
                        }
                        break;
                     case 8:
                        if (mapId > 10 && MapView.sprites[12] == null) {
                           MapView.sprites[12] = new Sprite(loadImage("/images/map08.png"), 30, 100);
                           MapView.sprites[12].setAnchor(15, 92);
                        }
                        break;
                     case 9:
                        if (MapView.sprites[6] == null) {
                           MapView.sprites[6] = new Sprite(loadImage("/images/map07.png"), 30, 63);
                           MapView.sprites[6].setAnchor(15, 55);
                        }
                        break;
                     case 10:
                        if (mapId < 11 && MapView.sprites[5] == null) {
                           MapView.sprites[5] = new Sprite(loadImage("/images/map06.png"), 30, 63);
                           MapView.sprites[5].setAnchor(15, 55);
                        }
                        break;
                     case 11:
                        if (mapId < 11 && MapView.sprites[4] == null) {
                           MapView.sprites[4] = new Sprite(loadImage("/images/map05.png"), 30, 63);
                           MapView.sprites[4].setAnchor(15, 55);
                        }
                        break;
                     case 12:
                        if (mapId < 11 && MapView.sprites[3] == null) {
                           MapView.sprites[3] = new Sprite(loadImage("/images/map04.png"), 30, 63);
                           MapView.sprites[3].setAnchor(15, 55);
                        }
                        break;
                     case 13:
                        if (mapId < 11 && MapView.sprites[2] == null) {
                           MapView.sprites[2] = new Sprite(loadImage("/images/map03.png"), 30, 63);
                           MapView.sprites[2].setAnchor(15, 55);
                        }
                        break;
                     case 14:
                        if (mapId < 11 && MapView.sprites[1] == null) {
                           MapView.sprites[1] = new Sprite(loadImage("/images/map02.png"), 30, 63);
                           MapView.sprites[1].setAnchor(15, 55);
                        }
                        break;
                     case 15:
                        if (MapView.sprites[0] == null) {
                           MapView.sprites[0] = new Sprite(loadImage("/images/map01.png"), 30, 16);
                        }
                        break;
                     case 16:
                        // Step 16 runs first (after the two idle steps), clearing the sprites
                        // before the slots above are filled again.
                        mapView.clearSprites();
                  }
               } else if (inBattle) {
                  // Battle with one fixed enemy. Step 15 makes a new one-slot enemy array, step 12
                  // builds the enemy sprite, steps 11 to 8 set its image by enemyId, and step 7
                  // anchors it; these must run in this order, because each step uses what the step
                  // before it made.
                  if (!player.randomBattle) {
                     switch (actionStep) {
                        case 0:
                           inBattle = false;
                           gameState = 3;
                           break;
                        case 1:
                           player.prepareBattle();
                           break;
                        case 2:
                           if (mapId > 11) {
                              player.battleBackground = loadImage("/images/fight3.png");
                           }
                           break;
                        case 3:
                           if (mapId == 7) {
                              player.battleBackground = loadImage("/images/fight1.png");
                           }
                           break;
                        case 4:
                           if (mapId == 11) {
                              player.battleBackground = loadImage("/images/fight4.png");
                           }
                           break;
                        case 5:
                           if (mapId == 9 || mapId == 10) {
                              player.battleBackground = loadImage("/images/fight2.png");
                           }
                           break;
                        case 6:
                           if (!player.randomBattle) {
                              player.monsterSprite = new Sprite(loadImage("/images/monster.png"), 57, 15);
                           }
                           break;
                        case 7:
                           // The anchor's second value is the enemy's frame height from
                           // enemySizes, so the sprite is anchored at its bottom edge.
                           player.enemySprites[0].setAnchor(15, player.enemySizes[player.enemyId][1]);
                           break;
                        case 8:
                           // enemyId 14 uses the image "Enemy13.png", and ids 12 and 13 use
                           // "Enemy<id>.png" at step 9; all three are marked as not bosses.
                           if (player.enemyId == 14) {
                              player.isBoss = false;
                              player.enemySprites[0].setImage(loadImage("/images/Enemy13.png"));
                           }
                           break;
                        case 9:
                           if (player.enemyId >= 12 && player.enemyId < 14) {
                              player.isBoss = false;
                              player.enemySprites[0].setImage(loadImage("/images/Enemy" + player.enemyId + ".png"));
                           }
                           break;
                        case 10:
                           if (player.enemyId == 18) {
                              player.isBoss = true;
                              player.enemySprites[0].setImage(loadImage("/images/boss2.png"));
                              player.bossMagicSprite = new Sprite(loadImage("/images/bossM2.png"), player.bossMagicSizes[2][0], player.bossMagicSizes[2][1]);
                              player.bossMagicSprite.setAnchor(15, 156);
                              player.bossMagicSprite.setAnimations(new byte[][]{{0, 1, 2}}, new byte[]{2});
                           }
                           break;
                        case 11:
                           // Ids 15..17 use boss images 0..2. For example, enemyId 16 loads
                           // "boss1.png" and "bossM1.png" sized by bossMagicSizes[1]; id 18 is
                           // handled at step 10 with index 2.
                           if (player.enemyId >= 15 && player.enemyId < 18) {
                              player.isBoss = true;
                              player.enemySprites[0].setImage(loadImage("/images/boss" + (player.enemyId - 15) + ".png"));
                              player.bossMagicSprite = new Sprite(loadImage("/images/bossM" + (player.enemyId - 15) + ".png"), player.bossMagicSizes[player.enemyId - 15][0], player.bossMagicSizes[player.enemyId - 15][1]);
                              player.bossMagicSprite.setAnchor(15, 156);
                              player.bossMagicSprite.setAnimations(new byte[][]{{0, 1, 2}}, new byte[]{2});
                           }
                           break;
                        case 12:
                           player.enemySprites[0] = new Sprite(player.enemySizes[player.enemyId][0], player.enemySizes[player.enemyId][1]);
                           player.enemySprites[0].setFrameData(player.enemyFrames[player.enemyId], (byte)1);
                           break;
                        case 13:
                           player.fightSprite = new Sprite(loadImage("/images/fight.png"), 38, 40);
                           player.fightSprite.setAnimations(new byte[][]{{0, 0, 0, 1, 1, 2, 2, 0}, {0, 1, 1, 1, 2, 2, 2, 2}}, new byte[]{1, 2});
                           player.fightSprite.setAnchor(19, 40);
                           player.digitsImage = loadImage("/images/PNG24.png");
                           player.digitsImageDark = loadImage("/images/PNG24-0.png");
                           player.digitsImageWhite = loadImage("/images/P24-white.png");
                           break;
                        case 14:
                           player.warMenuImage = loadImage("/images/warmenu.png");
                           player.attackEffect = new Sprite(loadImage("/images/attackeffect.png"), 49, 34);
                           player.attackEffect.setAnchor(19, 34);
                           player.attackEffect.setAnimations(new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}}, new byte[]{2, 2, 2});
                           break;
                        case 15:
                           player.enemySprites = new Sprite[1];
                           mapView.clearSprites();
                     }
                  } else {
                     // Random battle, which may have a second enemy. Step 10 makes an array of
                     // extraEnemyCount + 1 slots and builds enemy 0, step 9 builds enemy 1, and
                     // steps 7 and 6 give images only to ids 0..11.
                     switch (actionStep) {
                        case 0:
                           inBattle = false;
                           gameState = 3;
                           break;
                        case 1:
                           player.prepareBattle();
                           break;
                        case 2:
                           if (mapId > 11) {
                              player.battleBackground = loadImage("/images/fight3.png");
                           }

                           // In this branch prepareBattle runs at step 2 and again at step 1.
                           player.prepareBattle();
                           break;
                        case 3:
                           if (mapId == 7) {
                              player.battleBackground = loadImage("/images/fight1.png");
                           }
                           break;
                        case 4:
                           if (mapId == 11) {
                              player.battleBackground = loadImage("/images/fight4.png");
                           }
                           break;
                        case 5:
                           if (mapId == 9 || mapId == 10) {
                              player.battleBackground = loadImage("/images/fight2.png");
                           }
                           break;
                        case 6:
                           if (player.extraEnemyCount == 1 && player.secondEnemyId >= 0 && player.secondEnemyId < 12) {
                              player.isBoss = false;
                              player.enemySprites[1].setImage(loadImage("/images/Enemy" + player.secondEnemyId + ".png"));
                              player.enemySprites[1].setAnchor(15, player.enemySizes[player.secondEnemyId][1]);
                           }
                           break;
                        case 7:
                           if (player.enemyId >= 0 && player.enemyId < 12) {
                              player.isBoss = false;
                              player.enemySprites[0].setImage(loadImage("/images/Enemy" + player.enemyId + ".png"));
                              player.enemySprites[0].setAnchor(15, player.enemySizes[player.enemyId][1]);
                           }
                           break;
                        case 8:
                           if (player.enemySprites == null) {
                              // Step 10 has already made the array by this point, so this only
                              // acts if enemySprites became null in between.
                              player.enemySprites = new Sprite[player.extraEnemyCount + 1];
                           }
                           break;
                        case 9:
                           if (player.extraEnemyCount == 1) {
                              player.enemySprites[1] = new Sprite(player.enemySizes[player.secondEnemyId][0], player.enemySizes[player.secondEnemyId][1]);
                              player.enemySprites[1].setFrameData(player.enemyFrames[player.secondEnemyId], (byte)1);
                           }
                           break;
                        case 10:
                           player.enemySprites = new Sprite[player.extraEnemyCount + 1];
                           player.enemySprites[0] = new Sprite(player.enemySizes[player.enemyId][0], player.enemySizes[player.enemyId][1]);
                           player.enemySprites[0].setFrameData(player.enemyFrames[player.enemyId], (byte)1);
                           break;
                        case 11:
                           if (player.extraEnemyCount == 1) {
                              player.skipSprite = new Sprite(loadImage("/images/skip.png"), 11, 9);
                           }
                           break;
                        case 12:
                           player.fightSprite = new Sprite(loadImage("/images/fight.png"), 38, 40);
                           player.fightSprite.setAnimations(new byte[][]{{0, 0, 0, 1, 1, 2, 2, 0}, {0, 1, 1, 1, 2, 2, 2, 2}}, new byte[]{1, 2});
                           player.fightSprite.setAnchor(19, 40);
                           player.digitsImage = loadImage("/images/PNG24.png");
                           player.digitsImageDark = loadImage("/images/PNG24-0.png");
                           player.digitsImageWhite = loadImage("/images/P24-white.png");
                           break;
                        case 13:
                           player.warMenuImage = loadImage("/images/warmenu.png");
                           player.attackEffect = new Sprite(loadImage("/images/attackeffect.png"), 49, 34);
                           player.attackEffect.setAnchor(19, 34);
                           player.attackEffect.setAnimations(new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}}, new byte[]{2, 2, 2});
                           break;
                        case 14:
                           mapView.clearSprites();
                     }
                  }
               } else {
                  // Map load: step 16 releases menu images and clears sprites, steps 15 to 6 load
                  // map sprites, 5 resets movement, 4 reads the map file and links, 3 builds the
                  // grid, 2 reapplies quest tile changes, 1 resets the view and centres the
                  // player, and 0 enters the world with input blocked.
                  switch (actionStep) {
                     case 0:
                        gameState = 0;
                        showName = false;
                        inputBlocked = true;
                        break;
                     case 1:
                        mapView.resetFrame();
                        this.playerSprite.setPosition(110, 102);
                        break;
                     case 2:
                        questManager.reapplyTileChanges();
                        break;
                     case 3:
                        mapView.buildGridBottom();
                        break;
                     case 4:
                        // loadMap must come before buildGridBottom and reapplyTileChanges, because
                        // it replaces the tile layers they read.
                        this.loadMap(mapId);
                        break;
                     case 5:
                        this.resetMove();
                        break;
                     case 6:
                        if ((mapId == 1 || mapId == 5) && MapView.sprites[7] == null) {
                           MapView.sprites[7] = new Sprite(loadImage("/images/map10.png"), 30, 63);
                           MapView.sprites[7].setAnchor(15, 55);
                        }
                        break;
                     case 7:
                        if (mapId > 10 && MapView.sprites[13] == null) {
                           MapView.sprites[13] = new Sprite(loadImage("/images/map09.png"), 30, 100);
                           MapView.sprites[13].setAnchor(15, 14);
                        }
                        break;
                     case 8:
                        if (mapId > 10 && MapView.sprites[12] == null) {
                           MapView.sprites[12] = new Sprite(loadImage("/images/map08.png"), 30, 100);
                           MapView.sprites[12].setAnchor(15, 92);
                        }
                        break;
                     case 9:
                        if (MapView.sprites[6] == null) {
                           MapView.sprites[6] = new Sprite(loadImage("/images/map07.png"), 30, 63);
                           MapView.sprites[6].setAnchor(15, 55);
                        }
                        break;
                     case 10:
                        if (mapId < 11 && MapView.sprites[5] == null) {
                           MapView.sprites[5] = new Sprite(loadImage("/images/map06.png"), 30, 63);
                           MapView.sprites[5].setAnchor(15, 55);
                        }
                        break;
                     case 11:
                        if (mapId < 11 && MapView.sprites[4] == null) {
                           MapView.sprites[4] = new Sprite(loadImage("/images/map05.png"), 30, 63);
                           MapView.sprites[4].setAnchor(15, 55);
                        }
                        break;
                     case 12:
                        if (mapId < 11 && MapView.sprites[3] == null) {
                           MapView.sprites[3] = new Sprite(loadImage("/images/map04.png"), 30, 63);
                           MapView.sprites[3].setAnchor(15, 55);
                        }
                        break;
                     case 13:
                        if (mapId < 11 && MapView.sprites[2] == null) {
                           MapView.sprites[2] = new Sprite(loadImage("/images/map03.png"), 30, 63);
                           MapView.sprites[2].setAnchor(15, 55);
                        }
                        break;
                     case 14:
                        if (mapId < 11 && MapView.sprites[1] == null) {
                           MapView.sprites[1] = new Sprite(loadImage("/images/map02.png"), 30, 63);
                           MapView.sprites[1].setAnchor(15, 55);
                        }
                        break;
                     case 15:
                        if (MapView.sprites[0] == null) {
                           MapView.sprites[0] = new Sprite(loadImage("/images/map01.png"), 30, 16);
                        }
                        break;
                     case 16:
                        this.menu.releaseMenuImages();
                        mapView.clearSprites();
                  }
               }

               // actionStep goes down after the step runs; after step 0 it is -1, but gameState
               // has already left 5, so the bar is not drawn at -1.
               if (!holdStep) {
                  --actionStep;
               }

               this.sleepFrame(30);
               // Keys are accepted again between frames, although each new mode-5 frame clears
               // this flag at its start.
               inputReady = true;
               break;
            default:
               this.sleepFrame(30);
         }

      }
   }

   /**
    * Draws the world and player behind the text, then the talk box at y 260 with the speaker's
    * head frame and two lines of text.
    */
   void drawTalkScreen(Graphics g) {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         ;
      } else {
         mapView.paint(g);
         this.drawPlayerLayer(g);
         g.setColor(255, 255, 255);
         this.menu.drawOutlinedText(g, 12, 10, GameData.locationNames[mapId], 255, 16777215, 0);
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.drawImage(talkBox, 0, 260, 20);
         talkHead.drawFrame(g, 14, 280, speakerId);
         g.setClip(0, 0, 240, 320);
         this.drawTextPanel(g, 53, 270, false);
         // The arrow sits one pixel higher while blinkOn is true; blinkTimer flips it every 10
         // paints.
         if (blinkOn) {
            this.menu.scrollArrows.drawFrame(g, 220, 307, 1);
         } else {
            this.menu.scrollArrows.drawFrame(g, 220, 308, 1);
         }

         ++blinkTimer;
         if (blinkTimer >= 10) {
            blinkOn = !blinkOn;
            blinkTimer = 0;
         }

         pendingAction = 0;
         // Marker frame 5 is drawn at 114,91 for speaker 0; for other speakers its position
         // depends on which way the player faces and, in some cases, on the speaker id and map.
         if (speakerId == 0) {
            softKey.drawFrame(g, 114, 91, 5);
         } else {
            switch (this.facing) {
               case 1:
                  if (speakerId != 14 && speakerId != 10) {
                     softKey.drawFrame(g, 132, 85, 5);
                  } else {
                     softKey.drawFrame(g, 146, 71, 5);
                  }
                  break;
               case 2:
                  if (speakerId == 7) {
                     softKey.drawFrame(g, 52, 107, 5);
                  } else {
                     softKey.drawFrame(g, 100, 101, 5);
                  }
                  break;
               case 3:
                  if (mapId == 6 && speakerId == 5) {
                     softKey.drawFrame(g, 52, 107, 5);
                  } else if (speakerId == 16) {
                     softKey.drawFrame(g, 72, 98, 5);
                  } else {
                     softKey.drawFrame(g, 100, 85, 5);
                  }
                  break;
               case 4:
                  softKey.drawFrame(g, 132, 101, 5);
            }
         }

      }
   }

   /**
    * Returns to the main menu and resets the win screen, busy state and text, so a later game
    * starts without a leftover win image or quest.
    */
   void openMenu() {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         this.menu.loadMenuImages();
         MainMenuScreen.screenState = 0;
         MainMenuScreen.inGameMenu = false;
         gameState = 1;
         winTimer = 0;
         winImage = null;
         winReady = false;
         busy = false;
         this.clearText();
      }
   }

   /**
    * Paint picks its drawing by gameState, matching update; the talk-screen path returns early, so
    * the notice line is not drawn during dialogue.
    */
   public void paint(Graphics g) {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         ;
      } else {
         g.setFont(this.font);
         switch (gameState) {
            case 0:
               if (showingText) {
                  this.drawTalkScreen(g);
                  return;
               } else {
                  if (showingWin) {
                     // The win image stays up while winTimer counts paints; after 81 paints the
                     // menu opens, and onKey allows FIRE to skip once more than 20 paints have
                     // passed.
                     if (winReady) {
                        g.drawImage(winImage, 0, 0, 20);
                        ++winTimer;
                        if (winTimer > 80) {
                           this.openMenu();
                           return;
                        }
                     } else {
                        this.drawTextFullScreen(g);
                     }
                  } else {
                     this.drawWorld(g);
                  }
               }
               break;
            case 1:
               this.menu.paint(g);
               break;
            case 2:
               this.drawStatusBars(g);
               itemShop.paintMenu(g);
               break;
            case 3:
               player.paint(g);
               break;
            case 4:
               this.drawStatusBars(g);
               itemShop.paint(g);
               break;
            case 5:
               this.drawLoadingBar(g, actionStep, 18, true);
               break;
            default:
               break;
         }

         if (!showingText) {
            this.drawNotice(g);
         }

      }
   }

   /**
    * Draw order sets what overlaps: map, player and sprites, NPC, status bars, location name, soft
    * keys, then message, flash and effect on top.
    */
   public void drawWorld(Graphics g) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         mapView.paint(g);
         this.drawPlayerLayer(g);
         if (npcActive) {
            this.drawNpcLayer(g);
         }

         this.drawStatusBars(g);
         g.setColor(255, 255, 255);
         this.menu.drawOutlinedText(g, 12, 10, GameData.locationNames[mapId], 255, 16777215, 0);
         // The left soft key is drawn steadily only when no message or flash is blinking it below.
         if (!flashing && !showingMessage) {
            softKey.drawFrame(g, 2, 308, 0);
         }

         softKey.drawFrame(g, 226, 308, 3);
         if (showingMessage) {
            this.drawMessage(g);
            ++messageTimer;
            // messageTimer / 10 % 2 shows the left key for 10 paints and hides it for the next 10;
            // the message ends after 100 paints or as soon as the player moves.
            if (messageTimer / 10 % 2 == 0) {
               softKey.drawFrame(g, 2, 308, 0);
            }

            if (messageTimer > 100 || moving) {
               showingMessage = false;
               messageTimer = 0;
               messageText = null;
            }
         }

         if (flashing) {
            // The flash blinks frame 0 at the corner and frame 4 above the player for 10 paints on
            // and 10 off, then stops once flashTimer passes 100.
            if (flashTimer / 10 % 2 == 0) {
               softKey.drawFrame(g, 2, 308, 0);
               softKey.drawFrame(g, 117, 88, 4);
            }

            ++flashTimer;
            if (flashTimer > 100) {
               flashing = false;
               flashTimer = 0;
            }
         }

         if (effectActive) {
            // Each effect frame is shown for two ticks (effectFrame / 2 gives frames 0..3 for
            // effectFrame 0..7), and pause(100) lengthens each of these paints; at 8 the effect
            // stops.
            if (effectFrame < 8) {
               effectTick = true;
               effectSprite.drawFrame(g, 95, 91, effectFrame / 2);
               pause(100);
            } else {
               this.stopEffect();
            }
         }

      }
   }

   /**
    * Draws the portrait box with the level in two digits, then three bars. Each bar clips talkBg
    * to a width of 150 * percent / 100, so 60% gives 90 px, and drawing talkBg at a different y
    * for each bar shows a different strip of the same image in its 5 px window.
    */
   public void drawStatusBars(Graphics g) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         g.setClip(0, 0, 240, 320);
         g.drawImage(talkBox, 0, 260, 20);
         talkHead.drawFrame(g, 14, 280, 0);
         ItemShop.titleIcon.drawFrame(g, 5, 265, 9);
         this.drawNumber(g, Player.level, 31, 265, 2, 1);
         g.setClip(55, 269, 175, 13);
         g.drawImage(this.talkBg, 55, 269, 20);
         g.setClip(55, 284, 175, 13);
         g.drawImage(this.talkBg, 55, 284, 20);
         g.setClip(55, 299, 175, 13);
         g.drawImage(this.talkBg, 55, 299, 20);
         // statPercent(0), statPercent(1) and experiencePercent must return 0..100; a larger value
         // would widen the clip past the 150 px track.
         g.setClip(71, 273, 150 * player.statPercent(0) / 100, 5);
         g.drawImage(this.talkBg, 71, 260, 20);
         g.setClip(71, 288, 150 * player.statPercent(1) / 100, 5);
         g.drawImage(this.talkBg, 71, 270, 20);
         g.setClip(71, 303, 150 * player.experiencePercent() / 100, 5);
         g.drawImage(this.talkBg, 71, 280, 20);
         g.setClip(0, 0, 240, 320);
      }
   }

   /**
    * The bar width is (total - remaining) * 100 / total, so remaining 9 of 18 gives 50 px (x 70 to
    * 120) and remaining 0 gives the full 100 px inside the 102 px frame.
    */
   void drawLoadingBar(Graphics g, int remaining, int total, boolean clearScreen) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         if (clearScreen) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
         }

         g.setColor(15009017);
         if (showName) {
            g.drawString("" + GameData.locationNames[mapId] + "", 120, 100, 17);
         }

         g.drawString("", 120, 150, 17);
         g.setColor(33535);
         g.drawRect(69, 220, 102, 5);
         g.setColor(16742400);
         g.drawLine(70, 223, 70 + (total - remaining) * 100 / total, 223);
         g.setColor(16760832);
         g.drawLine(70, 222, 70 + (total - remaining) * 100 / total, 222);
         g.setColor(8272897);
         g.drawRect(70, 221, (total - remaining) * 100 / total, 3);
      }
   }

   public void startDialogue(byte scriptId) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         inputReady = false;
         textActive = false;
         showingText = false;
         textScript = GameData.dialogueScripts[scriptId];
         textActive = true;
         showingText = true;
         this.textIndex = 0;
         inputReady = true;
         this.advanceDialogue();
      }
   }

   /**
    * When more lines are left than fit on a page, one page is dropped from the front and the same
    * script line stays; only when the last page is up does it move on to the next script line, or
    * end the dialogue after the last one.
    */
   private void advanceDialogue() {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         if (showingText) {
            if (this.textLines.size() > this.linesPerPage) {
               for (int i = 0; i < this.linesPerPage; ++i) {
                  this.textLines.removeElementAt(0);
               }

               return;
            }

            this.clearText();
         }

         if (this.textIndex < textScript.length) {
            String line = textScript[this.textIndex];
            // The first two characters hold the speaker id
            speakerId = Integer.parseInt(line.substring(0, 2));
            // Each script line is wrapped to 160 px and shown two lines per page, starting at its
            // third character; for example "07Hello" shows "Hello" for speaker 7.
            this.showText(line.substring(2, line.length()), 160, 2);
            ++this.textIndex;
         } else {
            textActive = false;
            showingText = false;
            this.textIndex = 0;
            this.clearText();
         }
      }
   }

   /**
    * Reads a whole resource in 1 KB chunks. A missing resource or a read error returns null,
    * because getResourceAsStream gives null and the failing read is caught.
    */
   private byte[] readBytes(String path) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         return null;
      } else {
         try {
            InputStream in = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];

            int read;
            while ((read = in.read(buffer)) != -1) {
               out.write(buffer, 0, read);
            }

            byte[] data = out.toByteArray();
            in.close();
            out.close();
            return data;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Builds each character from a pair of bytes as low + (high << 8); bytes 0x41, 0x00 give 65,
    * which is 'A'. Code 10 stays a newline, code 13 becomes a space, and the first decoded
    * character is dropped from the result.
    */
   private String readText(String path) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         return null;
      } else {
         byte[] data;
         if ((data = this.readBytes(path)) != null) {
            int length = data.length;
            StringBuffer text = new StringBuffer("");

            // Decodes little-endian UTF-16 text
            for (int i = 0; i < length; i += 2) {
               int low;
               if ((low = data[i]) < 0) {
                  low += 256;
               }

               int high;
               if ((high = data[i + 1]) < 0) {
                  high += 256;
               }

               int code;
               char ch;
               switch (code = low + (high << 8)) {
                  case 10:
                     ch = '\n';
                     break;
                  case 13:
                     ch = ' ';
                     break;
                  default:
                     ch = (char)code;
                     break;
               }

               text.append(ch);
            }

            return text.toString().substring(1);
         }

         return null;
      }
   }

   /**
    * Collects the text before each separator, then the rest. For "a,b" with ",": index 1 adds "a"
    * and start becomes 2, the next search gives -1, and the tail substring(2) adds "b".
    */
   private static String[] splitString(String text, String separator) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         return null;
      } else {
         inputReady = false;
         Vector parts = new Vector();
         int start = 0;

         for (int index = text.indexOf(separator); index < text.length() && index != -1; index = text.indexOf(separator, index + separator.length())) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
         }

         parts.addElement(text.substring(start + 1 - separator.length()));
         String[] result = new String[parts.size()];

         for (int i = 0; i < result.length; ++i) {
            result[i] = (String)parts.elementAt(i);
         }

         inputReady = true;
         return result;
      }
   }

   /**
    * A negative frame number leaves that side empty; the left button is drawn at x 6 and the right
    * one at x 208.
    */
   public void drawButtons(Graphics g, int leftFrame, int rightFrame, int y) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         if (leftFrame >= 0) {
            this.buttonSprite.drawFrame(g, 6, y, leftFrame);
         }

         if (rightFrame >= 0) {
            this.buttonSprite.drawFrame(g, 208, y, rightFrame);
         }

      }
   }

   /**
    * Each style uses 11 font frames: digits 0..9, then frame 10 for padding. For value 7, digits 2
    * and style 1, it draws padding frame 21, then digit frame 18 eight pixels to the right. A
    * minus sign is never drawn; a negative value only lowers the padding threshold by one.
    */
   public void drawNumber(Graphics g, int value, int x, int y, int digits, int style) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         String text = String.valueOf(Math.abs(value));
         if (text.length() < (value < 0 ? digits - 1 : digits)) {
            for (int i = 0; i < digits - text.length(); ++i) {
               this.fontSprite.drawFrame(g, x, y, 10 + 11 * style);
               x += 8;
            }
         }

         for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;
            this.fontSprite.drawFrame(g, x + 8 * i, y, digit + 11 * style);
         }

      }
   }

   /**
    * The music is stopped, then after a 40 ms pause both loop flags are set, so run leaves its
    * loops and destroys the MIDlet.
    */
   public void shutdown() {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         ;
      } else {
         this.stopMusic();
         pause(40);
         paused = true;
         running = false;
      }
   }

   /**
    * The byte layout (ints for position, map, gold and experience, three bytes, stat ints, item
    * counts, equipped slots, the raw quest array, skill ints, one cursor int) must match
    * loadSaveData field for field, or every later field is read from the wrong place.
    */
   private byte[] buildSaveData() throws IOException {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         return null;
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(tileRow);
         out.writeInt(tileCol);
         out.writeInt(mapId);
         out.writeInt(gold);
         out.writeInt(Player.experience);
         out.writeByte(Player.level);
         out.writeByte(ItemShop.questTextIndex);
         if (MainMenuScreen.musicOn) {
            out.writeByte(1);
         } else {
            out.writeByte(0);
         }

         int i;
         for (i = 0; i < player.stats.length; ++i) {
            out.writeInt(player.stats[i]);
         }

         for (i = 0; i < itemShop.itemCounts.length; ++i) {
            out.writeInt(itemShop.itemCounts[i]);
         }

         for (i = 0; i < itemShop.equippedSlots.length; ++i) {
            out.writeInt(itemShop.equippedSlots[i]);
         }

         // These quest flags are changed in the live array before it is written, so saving also
         // changes the running game's quest state.
         if (QuestManager.quests[77] == 1) {
            QuestManager.quests[169] = 1;
         }

         if (QuestManager.quests[81] == 1) {
            QuestManager.quests[177] = 1;
         }

         if (QuestManager.quests[81] == 0) {
            QuestManager.quests[197] = 1;
         }

         if (QuestManager.quests[233] == 1) {
            QuestManager.quests[229] = 1;
         }

         out.write(QuestManager.quests);

         for (i = 0; i < itemShop.learnedSkills.length; ++i) {
            out.writeInt(itemShop.learnedSkills[i]);
         }

         out.writeInt(Player.menuCursors[2]);
         bytes.close();
         out.close();
         return bytes.toByteArray();
      }
   }

   /**
    * Reads fields in the same order buildSaveData writes them; the array sizes of stats, items,
    * slots, quests and skills must match the sizes used when the record was saved.
    */
   private void loadSaveData(byte[] data) throws IOException {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         tileRow = in.readInt();
         tileCol = in.readInt();
         mapId = in.readInt();
         gold = in.readInt();
         Player.experience = in.readInt();
         Player.level = in.readByte();
         ItemShop.questTextIndex = in.readByte();
         if (in.readByte() == 1) {
            MainMenuScreen.musicOn = true;
         } else {
            MainMenuScreen.musicOn = false;
         }

         int i;
         for (i = 0; i < player.stats.length; ++i) {
            player.stats[i] = in.readInt();
         }

         for (i = 0; i < itemShop.itemCounts.length; ++i) {
            itemShop.itemCounts[i] = in.readInt();
         }

         for (i = 0; i < itemShop.equippedSlots.length; ++i) {
            itemShop.equippedSlots[i] = in.readInt();
         }

         in.read(QuestManager.quests);

         for (i = 0; i < itemShop.learnedSkills.length; ++i) {
            itemShop.learnedSkills[i] = in.readInt();
         }

         Player.menuCursors[2] = in.readInt();
         // startIndex -1 tells loadMapLinks to keep the saved tileRow and tileCol in place of
         // moving the player to a link.
         startIndex = -1;
         bytes.close();
         in.close();
      }
   }

   /**
    * The game keeps one record, id 1: when getNextRecordID is 1 the store has never held a record,
    * so it is added; otherwise record 1 is overwritten. On failure the store is still closed, with
    * any error from closing ignored.
    */
   public void saveGame() {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         ;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("GameRecord", true);
            byte[] data = this.buildSaveData();
            if (this.recordStore.getNextRecordID() == 1) {
               this.recordStore.addRecord(data, 0, data.length);
            } else {
               this.recordStore.setRecord(1, data, 0, data.length);
            }

            this.recordStore.closeRecordStore();
            this.recordStore = null;
         } catch (Exception e) {
            e.printStackTrace();
            try {
               this.recordStore.closeRecordStore();
            } catch (Exception closing) {
            }
         }

      }
   }

   /**
    * Returns false when the store has never held a record; otherwise it returns true, and with
    * mode 1 it also loads record 1 into the game state.
    */
   public boolean loadGame(int mode) {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         return false;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("GameRecord", true);
            if (this.recordStore.getNextRecordID() == 1) {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
               return false;
            }

            // A mode of 0 only checks that a save exists
            if (mode != 0) {
               this.loadSaveData(this.recordStore.getRecord(1));
            }

            this.recordStore.closeRecordStore();
            this.recordStore = null;
         } catch (Exception e) {
            e.printStackTrace();
         }

         return true;
      }
   }

   /**
    * Shows text on the top line for 20 paints; a new notice replaces the old one and restarts the
    * count.
    */
   public void showNotice(String text) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         this.noticeTimer = 20;
         this.noticeText = text;
      }
   }

   private void drawNotice(Graphics g) {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         ;
      } else {
         if (this.noticeTimer > 0) {
            if (this.noticeText != null) {
               g.setColor(10804312);
               g.drawString(this.noticeText, 64, 1, 17);
            }

            --this.noticeTimer;
            if (this.noticeTimer == 0) {
               this.noticeText = null;
            }
         }

      }
   }

   /**
    * Adds wrapped lines to textLines without clearing it first, so callers clear old text before
    * calling; scroll goes back to the first line.
    */
   public void showText(String text, int width, int linesPerPage) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         this.textScroll = 0;
         this.linesPerPage = linesPerPage;
         if (text != null) {
            this.wrapText(text, width);
         }

         showingText = true;
      }
   }

   public void drawTextBox(Graphics g) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         g.setColor(34047);
         g.fillRect(0, 272, 240, 48);
         g.setColor(3425879);
         g.drawRect(1, 273, 238, 46);
         g.setColor(3775994);
         g.drawRect(2, 274, 236, 44);
      }
   }

   public void drawTextPanel(Graphics g, int x, int y, boolean withBox) {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         if (withBox) {
            this.drawTextBox(g);
         }

         this.drawTextLines(g, x, y);
      }
   }

   /**
    * Clears the map sprites before loading the win image; paint then shows it and opens the menu
    * after the timer runs out.
    */
   public void showWin() {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         ;
      } else {
         mapView.clearSprites();
         winImage = loadImage("/images/win.png");
         winReady = true;
         showingWin = true;
      }
   }

   /**
    * Draws each line centred at x 120, 20 px apart starting at y 70, on a black screen; paint uses
    * it while the win mode is on and the image is not yet ready.
    */
   private void drawTextFullScreen(Graphics g) {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         ;
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);

         for (int i = 0; i < this.textLines.size(); ++i) {
            g.drawString((String)this.textLines.elementAt(i), 120, 70 + i * 20, 17);
         }

      }
   }

   /**
    * Direction 1 moves forward a page only when more than a page is left; -1 moves back a page
    * without going below 0. With 5 lines and 2 per page, scroll goes 0, 2, 4 and stops, because 5
    * - 4 = 1 is not more than 2.
    */
   public void scrollText(int direction) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         if (this.textLines.size() - this.textScroll > this.linesPerPage && direction == 1) {
            this.textScroll += this.linesPerPage;
         }

         if (this.textScroll > 0 && direction == -1) {
            this.textScroll -= this.linesPerPage;
            if (this.textScroll < 0) {
               this.textScroll = 0;
            }
         }

      }
   }

   private void drawTextLines(Graphics g, int x, int y) {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         g.setFont(this.font);
         g.setColor(255, 255, 255);

         // Shows lines from textScroll to textScroll + linesPerPage, or to the end when fewer are
         // left, spaced lineHeight + 1 apart.
         for (int line = this.textScroll; line < (this.textLines.size() - this.textScroll >= this.linesPerPage ? this.linesPerPage + this.textScroll : this.textLines.size()); ++line) {
            g.drawString((String)this.textLines.elementAt(line), 6 + x, y + (this.lineHeight + 1) * (line - this.textScroll), 0);
         }

      }
   }

   /**
    * Grows a prefix one character at a time; when it becomes wider than width, everything except
    * its last character is output as a line and wrapping starts again from that character. For
    * example, if 12 characters fit and 13 do not, the line holds characters 0..11. Resetting end
    * to 0 makes the loop's increment restart it at 1.
    */
   public void wrapText(String text, int width) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         for (int end = 1; end <= text.length(); ++end) {
            if (end > 1 && text.substring(end - 2, end).equals("")) {
               String line = text.substring(0, end - 2);
               this.textLines.addElement(line);
               text = text.substring(end);
               end = 0;
            }

            if (end != 0 && this.font.stringWidth(text.substring(0, end)) > width) {
               String line = text.substring(0, end - 1);
               this.textLines.addElement(line);
               text = text.substring(end - 1);
               end = 0;
            }
         }

         // Whatever is left after the last break, which fits within width, becomes the final line.
         if (text.length() > 0) {
            this.textLines.addElement(text);
         }

      }
   }

   public void clearText() {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      } else {
         this.textLines.removeAllElements();
         showingWin = false;
      }
   }

   /**
    * Returns null when the image cannot be loaded, after printing the error, so callers get a null
    * image in place of an exception.
    */
   public static Image loadImage(String path) {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         return null;
      } else {
         Image image = null;

         try {
            image = Image.createImage(path);
         } catch (IOException e) {
            e.printStackTrace();
         }

         return image;
      }
   }

   public static void pause(int millis) {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         // Asks for garbage collection before each sleep.
         System.gc();

         try {
            Thread.sleep(millis);
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * The range includes both ends: randomRange(25, 50) is 25 + random(26), giving 25..50.
    */
   public static int randomRange(int min, int max) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         return 0;
      } else {
         return min + random(max - min + 1);
      }
   }

   public static int random(int bound) {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         return 0;
      } else if (bound <= 0) {
         return 0;
      } else {
         // A bound of 0 or less gives 0 in place of an error; otherwise the result is in
         // 0..bound-1.
         return Math.abs(random.nextInt()) % bound;
      }
   }

   /**
    * percent 30 gives true when random(100) is 0..29, so about 30% of calls.
    */
   public static boolean chance(int percent) {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         return false;
      } else {
         return random(100) < percent;
      }
   }

   /**
    * Puts the map's sprites into slots 8 to 11 by map id, then reads the map file. The first two
    * bytes are the first and second dimensions of the layer arrays, mapWidth and mapHeight; three
    * bytes per tile follow, in the order base, object, attribute.
    */
   private void loadMap(int id) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         if (tileFlags[id] == 1) {
            MapView.sprites[8] = new Sprite(loadImage("/images/" + id + ".png"), 30, 63);
            MapView.sprites[8].setAnchor(15, 55);
         }

         if (mapId == 5 || mapId == 10 || mapId == 7 || mapId == 8) {
            MapView.sprites[9] = new Sprite(loadImage("/images/9.png"), 30, 63);
            MapView.sprites[9].setAnchor(15, 55);
         }

         if (mapId == 6 || mapId == 7 || mapId == 15) {
            MapView.sprites[10] = new Sprite(loadImage("/images/5.png"), 30, 63);
            MapView.sprites[10].setAnchor(15, 55);
         }

         if (mapId == 7) {
            MapView.sprites[11] = new Sprite(loadImage("/images/13.png"), 30, 63);
            MapView.sprites[11].setAnchor(15, 55);
         }

         try {
            InputStream in = this.getClass().getResourceAsStream("/data/map" + id + ".map");
            // Each dimension is a single byte cast to byte, so a map side can be at most 127.
            mapWidth = (byte)in.read();
            mapHeight = (byte)in.read();
            MapView.baseLayer = null;
            MapView.attrLayer = null;
            MapView.objectLayer = null;
            MapView.flagLayer = null;
            MapView.baseLayer = new byte[mapWidth][mapHeight];
            MapView.attrLayer = new byte[mapWidth][mapHeight];
            MapView.objectLayer = new byte[mapWidth][mapHeight];
            MapView.flagLayer = new byte[mapWidth][mapHeight];

            // Rows are stored in reverse column order, three bytes per tile
            for (int row = 0; row < mapWidth; ++row) {
               // Columns are filled from the last down to 0; with mapHeight 10, the first triple
               // of each row goes to column 9.
               int col = mapHeight;

               for (int i = 0; i < mapHeight; ++i) {
                  --col;
                  MapView.baseLayer[row][col] = (byte)in.read();
                  MapView.objectLayer[row][col] = (byte)in.read();
                  MapView.attrLayer[row][col] = (byte)in.read();
                  // Flags start at 0 here, and loadMapLinks marks the link tiles, so it must run
                  // after the layers are rebuilt.
                  MapView.flagLayer[row][col] = 0;
               }
            }

            in.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.loadMapLinks(id);
      }
   }

   /**
    * Marks every link tile in flagLayer with its link number and copies each link's three bytes
    * into exitTable by link number. For map 0, link 4 is {4, 4, 3}: flagLayer[4][3] = 4 and
    * exitTable[9..11] = {4, 4, 3}.
    */
   private void loadMapLinks(int id) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         if (exitTable != null) {
            exitTable = null;
         }

         exitTable = new byte[39];
         byte[] links = this.mapLinks[id];
         linkCount = this.mapLinks[id].length / 3;

         // Each link is three bytes: link number, row, column
         for (int i = 0; i < linkCount; ++i) {
            MapView.flagLayer[links[i * 3 + 1]][links[i * 3 + 2]] = links[i * 3];
         }

         for (int i = 0; i < linkCount; ++i) {
            for (int j = 0; j < 3; ++j) {
               exitTable[(links[i * 3] - 1) * 3 + j] = links[i * 3 + j];
            }
         }

         // linkCount is set to 16 once the loops above no longer need it.
         linkCount = 16;
         // With startIndex 4 on map 0 this gives tileRow 4 and tileCol 3; 0 or less keeps the
         // current position, as after loading a save.
         if (startIndex > 0) {
            tileRow = exitTable[(startIndex - 1) * 3 + 1];
            tileCol = exitTable[(startIndex - 1) * 3 + 2];
         }

         encounterTable = gameData.encounterTables[id];
         encounterCount = encounterTable.length;
      }
   }

   /**
    * Directions 1..4 choose walk frames 0..3; the map sprites are drawn after the player, so they
    * can cover it.
    */
   private void drawPlayerLayer(Graphics g) {
      if (guard6 != IntegrityCheck.clockwise[6]) {
         ;
      } else {
         if (this.facing > 0 && this.facing < 5) {
            this.playerSprite.setWalkFrame(this.facing - 1);
         }

         this.playerSprite.draw(g);
         mapView.renderSprites(g);
      }
   }

   /**
    * Direction 1 moves one column down, 2 one column up, 3 one row down and 4 one row up in the
    * tile grid; each also gives the screen scroll for one step along the diagonal grid.
    */
   private void moveStep(int direction) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         this.facing = direction;
         switch (direction) {
            case 1:
               this.scrollPlayer(2, -1, 0, -1);
               break;
            case 2:
               this.scrollPlayer(-2, 1, 0, 1);
               break;
            case 3:
               this.scrollPlayer(-2, -1, -1, 0);
               break;
            case 4:
               this.scrollPlayer(2, 1, 1, 0);
               break;
            default:
               break;
         }

      }
   }

   /**
    * The map scrolls opposite to the player's movement; the player's tile changes only when the
    * view's offsetY reaches 4 or -4, and only then is the grid rebuilt and moved by one tile.
    */
   private void scrollPlayer(int dx, int dy, int dRow, int dCol) {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         ;
      } else {
         mapView.scrollBy(-dx * 2, -dy * 2);
         if (mapView.offsetY == 4 || mapView.offsetY == -4) {
            tileRow += dRow;
            tileCol += dCol;
            mapView.buildGridBottom();
            mapView.moveAndRender(dRow, dCol);
         }

      }
   }

   void initSound() {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         this.sound = new SoundPlayer();
      }
   }

   void playMusic() {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         if (!this.sound.isPlaying()) {
            this.sound.load("/sounds/00.mid");
            this.sound.setLoopCount(-1);
            if (MainMenuScreen.musicOn) {
               this.sound.play();
            }
         }

      }
   }

   void resumeMusic() {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         this.sound.play();
      }
   }

   void pauseMusic() {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         this.sound.pause();
      }
   }

   void stopMusic() {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         ;
      } else if (!MainMenuScreen.musicOn) {
         ;
      } else {
         if (this.sound != null) {
            this.sound.stop();
         }

      }
   }

   /**
    * Walks the player in a blocking loop, drawing each step through sleepFrame: it fixes the
    * column first, then the row. Each pass runs four steps and checks again, so it ends only when
    * scrollPlayer has changed tileCol or tileRow to the target.
    */
   public void moveTo(int row, int col) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         moving = true;

         while (col < tileCol) {
            for (int step = 4; step > 0; --step) {
               this.moveStep(1);
               this.sleepFrame(30);
            }
         }

         while (col > tileCol) {
            for (int step = 4; step > 0; --step) {
               this.moveStep(2);
               this.sleepFrame(30);
            }
         }

         while (row < tileRow) {
            for (int step = 4; step > 0; --step) {
               this.moveStep(3);
               this.sleepFrame(30);
            }
         }

         while (row > tileRow) {
            for (int step = 4; step > 0; --step) {
               this.moveStep(4);
               this.sleepFrame(30);
            }
         }

         this.moveState = 0;
         moving = false;
      }
   }

   /**
    * Builds the NPC sprite for npcType and places it on screen relative to the player. On map 5
    * the NPC starts at column 14, row 5, so a player at column 12, row 5 gives x = 110 - 32 = 78
    * and y = 102 + 16 = 118. It then walks to the target, blocking, and is hidden again.
    */
   void setNpc(int row, int col) {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         ;
      } else {
         this.npcSprite = null;
         if (this.npcType == 0) {
            this.npcSprite = new Sprite(19, 44);
            this.npcSprite.setAnimations(new byte[0][0], new byte[0]);
            this.npcSprite.setImage(loadImage("/images/npc1.png"));
         } else if (this.npcType == 1) {
            this.npcSprite = new Sprite(20, 43);
            this.npcSprite.setAnimations(new byte[0][0], new byte[0]);
            this.npcSprite.setImage(loadImage("/images/npc2.png"));
         } else {
            this.npcSprite = new Sprite(19, 44);
            this.npcSprite.setAnimations(new byte[0][0], new byte[0]);
            this.npcSprite.setImage(loadImage("/images/npc3.png"));
         }

         npcActive = true;
         if (mapId == 5) {
            npcScreenX = 110 + (tileCol - 14) * 16 - (tileRow - 5) * 16;
            npcScreenY = 102 - (tileCol - 14) * 8 - (tileRow - 5) * 8;
         }

         if (mapId == 6) {
            if (this.npcType == 0) {
               npcScreenX = 110 + (tileCol - 7) * 16 - (tileRow - 3) * 16;
               npcScreenY = 102 - (tileCol - 7) * 8 - (tileRow - 3) * 8;
            } else if (this.npcType == 1) {
               npcScreenX = 110 + (tileCol - 10) * 16 - (tileRow - 12) * 16;
               npcScreenY = 102 - (tileCol - 10) * 8 - (tileRow - 12) * 8;
            } else {
               // This type starts at the player's own screen spot; walkNpcTo counts it from column
               // 4, row 4.
               npcScreenX = 110;
               npcScreenY = 102;
            }
         }

         if (npcActive) {
            this.walkNpcTo(row, col);
            npcActive = false;
         }

      }
   }

   /**
    * On map 5, two frames of sprite slot 3 and the player are drawn again over the NPC, so they
    * appear in front of it.
    */
   private void drawNpcLayer(Graphics g) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         if (this.npcFacing > 0 && this.npcFacing < 5) {
            this.npcSprite.setTurnFrame(this.npcFacing - 1);
         }

         this.npcSprite.drawAt(g, npcScreenX, npcScreenY);
         if (mapId == 5) {
            MapView.sprites[3].drawFrame(g, 40, 148, 1);
            MapView.sprites[3].drawFrame(g, 231, 132, 1);
            this.playerSprite.draw(g);
         }

      }
   }

   /**
    * Starts from the tile setNpc used for this map and npcType and walks: columns down, rows up,
    * columns up, then rows down. Eight npcSteps of 2 px and 1 px make 16 px and 8 px, one tile in
    * setNpc's formula.
    */
   public void walkNpcTo(int row, int col) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         int npcCol = 0;
         int npcRow = 0;
         if (mapId == 5) {
            npcCol = 14;
            npcRow = 5;
         }

         if (mapId == 6) {
            if (this.npcType == 0) {
               npcCol = 7;
               npcRow = 3;
            } else if (this.npcType == 1) {
               npcCol = 10;
               npcRow = 12;
            } else {
               npcCol = 4;
               npcRow = 4;
            }
         }

         int step;
         while (col < npcCol) {
            --npcCol;

            for (step = 8; step > 0; --step) {
               this.npcStep(1);
               this.sleepFrame(30);
            }
         }

         while (row > npcRow) {
            ++npcRow;

            for (step = 8; step > 0; --step) {
               this.npcStep(4);
               this.sleepFrame(30);
            }
         }

         while (col > npcCol) {
            ++npcCol;

            for (step = 8; step > 0; --step) {
               this.npcStep(2);
               this.sleepFrame(30);
            }
         }

         while (row < npcRow) {
            --npcRow;

            for (step = 8; step > 0; --step) {
               this.npcStep(3);
               this.sleepFrame(30);
            }
         }

      }
   }

   /**
    * Uses the same direction numbers as moveStep; only the screen offsets are applied, and the
    * tile changes are ignored by moveNpc.
    */
   private void npcStep(int direction) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         this.npcFacing = direction;
         switch (direction) {
            case 1:
               this.moveNpc(2, -1, 0, -1);
               break;
            case 2:
               this.moveNpc(-2, 1, 0, 1);
               break;
            case 3:
               this.moveNpc(-2, -1, -1, 0);
               break;
            case 4:
               this.moveNpc(2, 1, 1, 0);
               break;
            default:
               break;
         }

      }
   }

   private void moveNpc(int dx, int dy, int dRow, int dCol) {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         npcScreenX += dx;
         npcScreenY += dy;
      }
   }

   /**
    * New moves are taken only at a tile boundary (moveState 4 or 0). Standing on a flagged tile
    * first tries a type-3 quest trigger, which, if it starts, ends the frame.
    */
   private void updateMovement() {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         if (this.moveState == 4 | this.moveState == 0) {
            if (MapView.getFlagTile(tileRow * mapHeight + tileCol) > 0 && questManager.tryStartQuest(mapId + 1, MapView.getFlagTile(tileRow * mapHeight + tileCol), 3)) {
               return;
            }

            if (pendingAction != 0) {
               moveDir = pendingAction;
               this.checkTile(moveDir);
               // A move needs walkable ground (base > 0), no object, and the player already facing
               // that way; otherwise the press only turns the player, so the first press in a new
               // direction turns and holding the key walks.
               if (this.nextBase > 0 && this.nextObject == 0 && moveDir == this.facing) {
                  moving = true;
                  this.moveState = 4;
                  if (!ready) {
                     ready = true;
                  }
               } else {
                  moving = false;
               }

               this.facing = moveDir;
            }
         }

         if (moving) {
            this.moveStep(moveDir);
            --this.stepCounter;
            --this.moveState;
            // stepCounter starts at 0, so the first step makes it -1 and a new 25..50 is rolled;
            // the battle starts on the step that brings it to exactly 0, and that step also rolls
            // the next count.
            if (this.stepCounter == 0 && encounterCount > 0) {
               player.battleStep = 0;
               player.startBattle(encounterTable, true, (byte)0);
            }

            if (this.stepCounter < 0) {
               this.stepCounter = randomRange(25, 50);
            }
         }

         // A move that has finished all four steps puts the player back in the standing frame; a
         // key still held starts the next move on the next frame.
         if (this.moveState == 0) {
            this.playerSprite.setStandFrame(0);
            moveDir = 0;
            moving = false;
         }

      }
   }

   /**
    * Row change for a direction: 3 gives -1, 4 gives +1, and others give 0; dyFor gives the column
    * change for 1 and 2.
    */
   private int dxFor(int direction) {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         return 0;
      } else {
         return direction == 3 ? -1 : (direction == 4 ? 1 : 0);
      }
   }

   private int dyFor(int direction) {
      if (guard0 != IntegrityCheck.clockwise[0]) {
         return 0;
      } else {
         return direction == 1 ? -1 : (direction == 2 ? 1 : 0);
      }
   }

   /**
    * Inside the map it loads the next tile's three layers; a blocking object on a flagged tile
    * triggers quest type 1 when no quest is running. Outside the map the move is cancelled, and a
    * flag on the current tile triggers quest type 2.
    */
   private void checkTile(int direction) {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         ;
      } else {
         this.nextRow = tileRow + this.dxFor(direction);
         this.nextCol = tileCol + this.dyFor(direction);
         if (this.nextRow >= 0 && this.nextRow < mapWidth && this.nextCol >= 0 && this.nextCol < mapHeight) {
            this.nextBase = MapView.getBaseTile(this.nextRow * mapHeight + this.nextCol);
            this.nextObject = MapView.getObjectTile(this.nextRow * mapHeight + this.nextCol);
            this.nextFlag = MapView.getFlagTile(this.nextRow * mapHeight + this.nextCol);
            if (this.nextFlag > 0 && this.nextObject != 0 && !busy) {
               questManager.tryStartQuest(mapId + 1, this.nextFlag, 1);
            }
         } else {
            this.resetMove();
            if (MapView.getFlagTile(tileRow * mapHeight + tileCol) > 0) {
               if (!busy) {
                  questManager.tryStartQuest(mapId + 1, MapView.getFlagTile(tileRow * mapHeight + tileCol), 2);
               }

            }
         }
      }
   }

   /**
    * Fire-key check of the tile being faced; checkTile may have already triggered, and this adds a
    * trigger when standing still with an object and flag ahead.
    */
   private void checkTileAtPlayer() {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         this.checkTile(this.facing);
         if (this.moveState == 0 && this.nextObject > 0 && this.nextFlag > 0 && !busy) {
            questManager.tryStartQuest(mapId + 1, this.nextFlag, 1);
         }

      }
   }

   public void resetMove() {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         ;
      } else {
         this.moveState = 0;
         moving = false;
         this.nextBase = 0;
         this.nextObject = 0;
         this.nextFlag = 0;
         pendingAction = 0;
      }
   }

   /**
    * Returns true when the key is fully handled here. -7 and -6 open menu screens 6 and 9 when not
    * busy, and -6 also needs the player standing still. Directions become pendingAction: 1 gives
    * 1, 2 gives 3, 5 gives 4, 6 gives 2, and 0 clears it.
    */
   private boolean handleSpecialKey(int key) {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         return false;
      } else {
         switch (key) {
            case -7:
               if (gameState != 1 && !busy) {
                  MainMenuScreen.screenState = 6;
                  gameState = 1;
                  this.noticeTimer = 0;
               }

               return true;
            case -6:
               if (!moving && !busy) {
                  MainMenuScreen.screenState = 9;
                  // While the flash is showing, the -6 menu opens with its cursor at 5 in place of
                  // 0.
                  if (flashing) {
                     MainMenuScreen.cursor = 5;
                  } else {
                     MainMenuScreen.cursor = 0;
                  }

                  this.clearText();
                  if (MainMenuScreen.background == null) {
                     MainMenuScreen.background = loadImage("/images/menu.png");
                  }

                  gameState = 1;
               }

               return true;
            case 0:
               pendingAction = 0;
               return false;
            case 1:
               pendingAction = 1;
               return false;
            case 2:
               pendingAction = 3;
               return false;
            case 5:
               pendingAction = 4;
               return false;
            case 6:
               pendingAction = 2;
               return false;
            case 8:
               if (!busy && !inputBlocked) {
                  this.checkTileAtPlayer();
               }

               return true;
            default:
               return false;
         }
      }
   }

   /**
    * Sends the key to the current mode's handler. In the world, an active dialogue takes only 5, 6
    * and 8 to advance, and the win screen takes only FIRE after 20 paints; all other world keys go
    * to handleSpecialKey.
    */
   public boolean onKey(int key) {
      if (guard1 != IntegrityCheck.clockwise[1]) {
         return false;
      } else {
         switch (gameState) {
            case 0:
               if (textActive) {
                  if (key == 6 || key == 5 || key == 8) {
                     this.advanceDialogue();
                  }

                  return true;
               }

               if (showingWin) {
                  if (key == 8 && winReady && winTimer > 20) {
                     this.openMenu();
                  }

                  return true;
               }

               return this.handleSpecialKey(key);
            case 1:
               return this.menu.handleKey(key);
            case 2:
               return itemShop.onKeyReleased(key);
            case 3:
               return player.handleKey(key);
            case 4:
               return itemShop.onKeyPressed(key);
            default:
               return false;
         }
      }
   }

   /**
    * Loads a new effect sprite and restarts it at frame 0; drawWorld and update then step it
    * through eight ticks and stopEffect ends it.
    */
   public void startEffect() {
      if (guard2 != IntegrityCheck.clockwise[2]) {
         ;
      } else {
         effectSprite = null;
         effectSprite = new Sprite(loadImage("/images/effect.png"), 50, 47);
         effectActive = true;
         effectFrame = 0;
      }
   }

   private void stopEffect() {
      if (guard3 != IntegrityCheck.clockwise[3]) {
         ;
      } else {
         effectSprite = null;
         effectActive = false;
         effectFrame = 0;
      }
   }

   /**
    * Shows a fixed message in the world view; drawWorld blinks the left soft key under it and
    * hides it after 100 paints or when the player moves.
    */
   public void showUnfinished() {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         showingMessage = true;
         messageTimer = 0;
         messageText = "\u8fd8\u6709\u4e8b\u60c5\u6ca1\u6709\u5b8c\u6210\uff01";
      }
   }

   private void drawMessage(Graphics g) {
      if (guard5 != IntegrityCheck.clockwise[5]) {
         ;
      } else {
         // Switches the Graphics font to the small one; paint sets the main font again at the
         // start of the next frame.
         g.setFont(GameConstants.FONT_SMALL);
         this.menu.drawPulsingText(g, messageText, 120, 140, 255, 255, 255);
      }
   }

   /**
    * Draws nothing, whatever the guard value.
    */
   public void drawNothing(Graphics g) {
      if (guard7 != IntegrityCheck.clockwise[7]) {
         ;
      }

   }

   /**
    * Saves the old mode, switches to the new one, then runs that mode's setup. For mode 5,
    * actionStep is reset to 18 first, and scripted or battle loading return at once so update runs
    * their sequences.
    */
   public void changeState(byte state) {
      if (guard4 != IntegrityCheck.clockwise[4]) {
         ;
      } else {
         previousState = gameState;
         gameState = state;
         switch (gameState) {
            case 1:
               // Leaving a battle for the menu shows the game-over image through screenState 8,
               // which update later replaces with the normal menu.
               if (previousState == 3) {
                  this.menu.pauseImage = loadImage("/images/gameover.png");
                  MainMenuScreen.screenState = 8;
                  busy = false;
                  return;
               }
               break;
            case 2:
               itemShop.cursor = 0;
               itemShop.scrollOffset = 0;
               itemShop.open();
               break;
            case 3:
               return;
            case 4:
               if (ItemShop.shopRequested) {
                  ItemShop.currentList = gameData.shopLists[shopListIndex];
               }
               break;
            case 5:
               actionStep = 18;
               if (scripting) {
                  return;
               }

               if (inBattle) {
                  return;
               }

               // Coming from the world, movement is reset so no step carries across the load.
               if (previousState == 0) {
                  this.moveState = 0;
                  this.resetMove();
                  break;
               }

               if (previousState == 1) {
                  // When loading a save, newGame first builds a fresh state, then loadGame(1)
                  // overwrites it from the record and player.restoreState brings back the player's
                  // own state.
                  if (MainMenuScreen.loadingSave) {
                     this.newGame();
                     this.loadGame(1);
                     player.restoreState();
                     running = true;
                     holdStep = false;
                     break;
                  }

                  // A new game gets a fresh state, a call to itemShop.addCount(20, 2) and facing
                  // 1; the load sequence then places the player at link 4 of map 0.
                  this.newGame();
                  running = true;
                  itemShop.addCount(20, 2);
                  this.facing = 1;
               }
               break;
            default:
               break;
         }

      }
   }
}
