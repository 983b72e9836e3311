/*
 * Runs the title screen and the in-game menus on a 240x320 display. paint draws whichever page the
 * static screenState selects, and handleKey sends back, confirm and direction keys to
 * confirmSelection and moveCursor, which change screenState, cursor and the shared GameCanvas.
 * drawSplash counts fadeTimer down one step per frame, runs one canvas start-up step at each of
 * several counts, and then switches to state 0. A text page (help topic or About) sets
 * showingText, which takes priority over every other page in paint until the back key clears it.
 * Each method first compares checkA or checkB with an entry of IntegrityCheck.expected and does
 * nothing when they differ.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主菜单画面
public class MainMenuScreen implements GameConstants {

    /**
     * cursor indexes these eight rows in drawMenu, and they line up with the in-game cases 0 to 7
     * of confirmSelection, so reordering one without the other changes what a row does.
     */
    private String[] menuItems = {
        "返回游戏", "重新开始", "保  存", "载  入", "帮  助", "设  置", "回主菜单", "退  出"
    };

    /**
     * Entries 0 to 3 are opened by cursor from the help page (state 3); entry 3 is also shown as
     * the About text from the title menu's fifth option.
     */
    private String[] helpTexts = {
        "藤原浩在经过磨练后，已经成为一个可以独当一面的伏魔师。现在在伏魔寮担任职务，为朝廷效力。可是其爷爷藤原刚夜观星象，发现有异星出现，必会有大事发生。派藤原浩去调查此事。冥界来袭，究竟会有怎样的危机在等着他呢？",
        "游戏中玩家扮演年青的伏魔师，被指派去完成除魔任务。主角通过与游戏中的人物进行对话，从而掌握寻找妖魔鬼怪的线索，一步一步的揭破案情。主角在得到线索后，头顶会出现一个感叹号。这时玩家可以在游戏副菜单的任务栏中查到下一步的具体任务内容。游戏中玩家还可以通过打怪来提高自身的等级，这样才能打败最后的强敌。",
        "方向键：控制主角移动。/n中间键和5号键：确认作用/n左软键：确定/菜单/n右软键：返回/暂停",
        "游戏功略:访问guide.example/n内容提供:示例工作室/n示例公司代理发行/n客服联系人:王芳/n电话:0000000000/nemail: support@mail.example"
    };

    // 游戏组件
    private GameCanvas canvas;
    /**
     * Starts at -2, the splash. startGame and loading set -3, which paint neither clears nor
     * draws, leaving the screen to the game state that changeState switches to.
     */
    public static byte screenState = -2;
    /**
     * Shared by every page; moveCursor wraps it to that page's item count, and the title slide
     * menu uses it as an index into arrowFrames.
     */
    public static byte cursor;
    /**
     * Remembers which item opened a sub-page, so leaving sound settings, the save notice or a help
     * topic puts the highlight back on it.
     */
    private static byte lastChoice;
    /**
     * Chooses between the eight-row in-game list and the sliding title menu in state 0; it is set
     * when a game starts or loads and cleared by the main-menu, exit and game-over paths.
     */
    public static boolean inGameMenu;

    // 动画计时器
    private byte fadeTimer;

    // 图像资源
    private Image logoTop;
    private Image logoBottom;
    /**
     * Released by releaseMenuImages when a game starts from the title and reloaded by
     * loadMenuImages on the way back.
     */
    public Image gameBackground;
    /**
     * Used as the game-over backdrop in state 8 and set to null once that screen is confirmed.
     */
    public Image pauseImage;

    private Image iconImage;
    private Sprite helpSprite;
    /**
     * Loaded lazily by loadMenuBackground and set to null on entering play; every page that uses
     * it falls back to a black fill while it is null.
     */
    public static Image background;
    public Sprite menuSprite;
    public Sprite selectBox;
    private Sprite arrowSprite;
    public Sprite scrollArrows;

    // 状态标志
    private boolean showingText;
    /**
     * Flipped once per drawMainMenu frame, so blinkOffset alternates 0 and 1 and the arrows and
     * menu shift by one pixel each frame.
     */
    private boolean blinkToggle;
    private int blinkOffset;
    public static boolean musicOn;
    /**
     * Last anchor picked by anchorFor; unlisted alignment numbers return it unchanged.
     */
    private static int anchor;
    private static byte[] buffer;
    /**
     * 1 means the About text is open and back returns to state 0; 2 means a help topic is open and
     * back returns to the help list; 0 means no text page.
     */
    private static int returnMode;
    public static boolean loadingSave;
    /**
     * Set by moveCursor on the sub-menu, so the next drawCarousel frame uses the shifted layout
     * once and then clears it.
     */
    private static boolean arrowPulse;
    /**
     * pulseStep and pulseValue are static and shared by every drawPulsingText call, so each call
     * advances the same brightness cycle.
     */
    private static int pulseStep = 20;
    private static int pulseValue = 0;
    /**
     * Counts the frames drawn in the game-over state.
     */
    public static int frameCounter;

    // 滚动箭头动画索引
    private byte scrollPhase = 0;

    // 菜单元素动画数据
    byte[] arrowFrames = {0, 1, 3, 4, 6, 2};

    // 滑动动画状态
    byte slideState = 0; // 0=向上滑动 1=向下滑动 2=静止
    /**
     * With slideHeight, this drives the title menu's open and close animation in drawMainMenu; the
     * open rest position is -14 and 14.
     */
    int slideOffsetY = 0;
    int slideHeight = 0;

    // 菜单输入启用标志
    private boolean menuInputEnabled = true;

    // 完整性校验
    public static int checkA = 0x0000A1FC;
    public static int checkB = 0x0000135E;

    /**
     * Loads all menu images and sprites up front and resets the cursor, splash timer and flags;
     * menuInputEnabled starts true, so keys work before the first slide frame.
     */
    public MainMenuScreen(GameCanvas canvas) {
        cursor = 0;
        fadeTimer = 60;
        showingText = false;
        this.canvas = canvas;
        musicOn = true;
        inGameMenu = false;
        logoBottom = GameCanvas.loadImage("/images/logo1.png");
        logoTop = GameCanvas.loadImage("/images/logo0.png");
        gameBackground = GameCanvas.loadImage("/images/game.png");
        menuSprite = new Sprite(GameCanvas.loadImage("/images/menu1.png"), 73, 48);
        arrowSprite = new Sprite(GameCanvas.loadImage("/images/menu2.png"), 8, 9);
        selectBox = new Sprite(GameCanvas.loadImage("/images/menu0.png"), 49, 13);
        helpSprite = new Sprite(GameCanvas.loadImage("/images/help.png"), 49, 13);
        scrollArrows = new Sprite(GameCanvas.loadImage("/images/scroll-arrows.png"), 9, 8);
        iconImage = GameCanvas.loadImage("/images/icon1.png");
        GameCanvas.gameState = 1;
    }

    // 渲染主菜单画面
    public void paint(Graphics g) {
        if (checkA != IntegrityCheck.expected[18]) return;

        // A text page replaces every other page: title or topic header, the scrolled text panel,
        // buttons and scroll arrows, then an early return.
        if (showingText) {
            if (background != null) {
                g.drawImage(background, 0, 0, 20);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            if (returnMode == 1) {
                drawOutlinedText(g, 120, 25, "关  于", 3617525, 16777215, 1);
            } else {
                // cursor still holds the chosen topic, so cursor*2 is that topic's unselected
                // header frame, the same frame drawHelp uses for an unhighlighted row.
                helpSprite.drawFrame(g, 95, 25, cursor * 2);
            }
            g.setColor(255, 255, 255);
            canvas.drawTextPanel(g, 30, 50, false);
            canvas.drawButtons(g, -1, 4, 306);
            // An up arrow appears once the text is scrolled past its first line. A down arrow
            // appears while more lines remain than fit on a page: with 20 lines, scroll 12 and 10
            // per page, 8 remain and no down arrow is drawn.
            if (canvas.textScroll > 0) {
                scrollArrows.drawFrame(g, 115, 296 + scrollPhase, 0);
            }
            if (canvas.textLines.size() - canvas.textScroll > canvas.linesPerPage) {
                scrollArrows.drawFrame(g, 115, 306 + scrollPhase, 1);
            }
            // Toggling between 0 and 1 each frame makes both arrows bob by one pixel.
            if (scrollPhase == 0) {
                scrollPhase = 1;
            } else {
                scrollPhase = 0;
            }
            return;
        }

        // Clears to black for states -2 to 8 except pause, so the pause text sits over the last
        // game frame. Sub-menu state 9 draws the world itself, and exit state 11 and -3 are not
        // cleared.
        if (screenState >= -2 && screenState < 9 && screenState != 6) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
        }

        switch (screenState) {
        case -2: // 启动画面
            drawSplash(g);
            break;
        case 0: // 主菜单
            if (inGameMenu) {
                drawMenu(g, menuItems, 40);
            } else {
                drawMainMenu(g);
            }
            break;
        case 1: // 音效设置
            drawSound(g);
            canvas.drawButtons(g, -1, 4, 306);
            break;
        case 3: // 帮助
            drawHelp(g);
            canvas.drawButtons(g, -1, 4, 306);
            break;
        case 4: // 关于
            g.setClip(0, 0, 128, 128);
            g.setColor(16770948);
            canvas.drawTextPanel(g, 2, 15, false);
            break;
        case 5: // 保存成功
            if (background != null) {
                g.drawImage(background, 0, 0, 20);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            drawOutlinedText(g, 120, 160, "保 存 成 功", 3617525, 16777215, 1);
            break;
        case 6: // 游戏暂停
            g.setColor(255, 255, 255);
            drawOutlinedText(g, 120, 160, "游戏暂停", 255, 16777215, 1);
            break;
        case 8: // 游戏结束
            g.setColor(0, 0, 0);
            // The two drawPulsingText calls below each advance the shared pulse, so the brightness
            // moves 40 per frame and the two lines differ by one step.
            frameCounter++;
            g.drawImage(pauseImage, 0, 0, 20);
            drawPulsingText(g, "你挂了", 120, 170, 255, 255, 255);
            drawPulsingText(g, "左软键返回主菜单", 120, 190, 255, 255, 255);
            GameCanvas.softKey.drawFrame(g, 2, 308, 0);
            break;
        case 9: // 副菜单
            drawCarousel(g);
            canvas.drawStatusBars(g);
            break;
        case 11: // 退出画面
            canvas.drawTextPanel(g, 5, 20, false);
            g.drawString("结束游戏", 64, 86, 17);
            GameCanvas.softKey.drawFrame(g, 20, 86, 2);
            break;
        }
    }

    // 绘制动态闪烁文字效果
    public void drawPulsingText(Graphics g, String s, int x, int y, int red, int green, int blue) {
        if (checkB != IntegrityCheck.expected[19]) return;
        // Each channel is scaled by pulseValue/255 before being packed into the 0xRRGGBB int; with
        // pulseValue 140 and white input, each channel is 140*255/255 = 140.
        g.setColor(pulseValue * red / 255 * 65536 + pulseValue * green / 255 * 256 + pulseValue * blue / 255);
        // The brightness bounces between 0 and 255: 240 + 20 = 260 is clamped to 255 and the step
        // becomes -20; later 15 - 20 = -5 is clamped to 0 and the step becomes +20.
        pulseValue = pulseValue + pulseStep;
        if (pulseValue >= 255) {
            pulseValue = 255;
            pulseStep = -pulseStep;
        } else if (pulseValue <= 0) {
            pulseValue = 0;
            pulseStep = -pulseStep;
        }
        g.drawString(s, x, y, 17);
    }

    // 绘制菜单
    private void drawMenu(Graphics g, String[] items, int startY) {
        // Rows are 25 px apart from startY; the highlighted row gets a different border colour and
        // an arrow on each side at x 56 and 180.
        if (checkA != IntegrityCheck.expected[18]) return;
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        for (int i = 0; i < items.length; i++) {
            if (i == cursor) {
                drawOutlinedText(g, 120, i * 25 + startY, items[i], 16711680, 16777215, 1);
                arrowSprite.drawFrame(g, 56, i * 25 + startY + 2, 0);
                arrowSprite.drawFrame(g, 180, i * 25 + startY + 2, 1);
            } else {
                drawOutlinedText(g, 120, i * 25 + startY, items[i], 3617525, 16777215, 1);
            }
        }
    }

    // 绘制主菜单（带滑动动画）
    private void drawMainMenu(Graphics g) {
        // slideState 0 opens the menu over four frames (height 4, 8, 12, 16, then it settles at 14
        // and state 2). State 1 closes it from -14 to -10, -6, -2, 2, then resets to 0, which
        // reopens it. Input is disabled except in state 2, so keys pressed during the animation
        // are dropped.
        if (checkB != IntegrityCheck.expected[19]) return;
        if (blinkToggle) {
            blinkOffset = 0;
        } else {
            blinkOffset = 1;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(gameBackground, 0, 0, 20);
        arrowSprite.drawFrame(g, 55 + blinkOffset, 262, 0);
        arrowSprite.drawFrame(g, 179 - blinkOffset, 262, 1);
        switch (slideState) {
        case 0: // 向上滑动
            menuInputEnabled = false;
            menuSprite.drawClip(g, 84, 256 + slideOffsetY, 0, 0, 0, 73, 10 + slideHeight);
            menuSprite.drawClip(g, 84, 266, 0, 0, 38 + slideOffsetY, 73, 10 + slideHeight);
            slideOffsetY -= 4;
            slideHeight += 4;
            if (slideHeight > 14) {
                slideState = 2;
                slideOffsetY = -14;
                slideHeight = 14;
            }
            break;
        case 1: // 向下滑动
            menuInputEnabled = false;
            menuSprite.drawClip(g, 84, 256 + slideOffsetY, 0, 0, 0, 73, 10 + slideHeight);
            menuSprite.drawClip(g, 84, 266, 0, 0, 38 + slideOffsetY, 73, 10 + slideHeight);
            slideOffsetY += 4;
            slideHeight -= 4;
            if (slideOffsetY > 0) {
                slideState = 0;
                slideOffsetY = 0;
                slideHeight = 0;
            }
            break;
        case 2: // 静止状态
            menuInputEnabled = true;
            menuSprite.drawTile(g, 84 + blinkOffset, 242 + blinkOffset, 0, 0, 0);
            // arrowFrames maps cursor 0 to 5 onto rows of the select-box image 13 px high: cursor
            // 2 gives row 3, so the source y is 39. Any title cursor above 5 would run past the
            // six-entry array.
            selectBox.drawTile(g, 96 + blinkOffset, 259 + blinkOffset, cursor, 0, arrowFrames[cursor] * 13);
            break;
        }
        blinkToggle = !blinkToggle;
        GameCanvas.pause(100);
    }

    // 绘制启动画面（含淡入淡出效果）
    private void drawSplash(Graphics g) {
        if (checkB != IntegrityCheck.expected[19]) return;
        // fadeTimer counts down from 60: above 45 the first logo is shown, 31 to 45 the second,
        // and 1 to 30 a loading bar driven by the same counter.
        if (fadeTimer > 45) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoTop, 120, 160, 3);
        } else if (fadeTimer > 30) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoBottom, 120, 160, 3);
        } else if (fadeTimer > 0) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            canvas.drawLoadingBar(g, fadeTimer, 30, true);
        }
        // Each count passes exactly once, so each step runs on one frame, in countdown order: talk
        // images at 55, game data, map view, fonts, item shop, dropping both logos at 25 once they
        // are no longer drawn, player sprite, quests and player, and music at 10.
        switch (fadeTimer) {
        case 10: canvas.playMusic(); break;
        case 15: canvas.initQuests(); canvas.initPlayer(); break;
        case 20: canvas.initPlayerSprite(); break;
        case 25:
            if (logoTop != null) logoTop = null;
            if (logoBottom != null) logoBottom = null;
            GameCanvas.pause(40);
            break;
        case 30: canvas.initItemShop(); break;
        case 40: canvas.loadFonts(); break;
        case 45: canvas.initMapView(); break;
        case 50: canvas.initGameData(); break;
        case 55: canvas.loadTalkImages(); break;
        }
        if (fadeTimer > 0) fadeTimer--;
        // When the counter reaches 0 it stops there and the title menu takes over with the first
        // item highlighted.
        if (fadeTimer == 0) {
            screenState = 0;
            cursor = 0;
        }
    }

    // 移动光标
    private void moveCursor(byte dir) {
        // While a text page is open, up and down scroll the text instead of moving the cursor.
        if (checkA != IntegrityCheck.expected[18]) return;
        if (showingText) {
            canvas.scrollText(dir);
            return;
        }
        byte maxItems = 1;
        switch (screenState) {
        case 0:
            if (inGameMenu) {
                byte maxMenuItems = 8;
                // loadGame(0) is used to test for a save; with none, the Load row (index 3) is
                // skipped: cursor 2 plus 1 gives 3, which is pushed on to 4, and cursor 4 minus 1
                // becomes 2.
                if (canvas.loadGame(0)) {
                    cursor = (byte)((cursor + dir + maxMenuItems) % maxMenuItems);
                } else {
                    cursor = (byte)((cursor + dir + maxMenuItems) % maxMenuItems);
                    if (cursor == 3 && dir == 1) {
                        cursor++;
                    } else if (cursor == 3 && dir == -1) {
                        cursor--;
                    }
                }
            } else {
                // Each move on the title menu starts the close animation, which then reopens with
                // the new item. Without a save, title item 1 (load) is skipped the same way.
                slideState = 1;
                byte maxTitleItems = 6;
                if (canvas.loadGame(0)) {
                    cursor = (byte)((cursor + dir + maxTitleItems) % maxTitleItems);
                } else {
                    cursor = (byte)((cursor + dir + maxTitleItems) % maxTitleItems);
                    if (cursor == 1 && dir == 1) {
                        cursor++;
                    } else if (cursor == 1 && dir == -1) {
                        cursor--;
                    }
                }
            }
            return;
        case 1:
            maxItems = 2;
            break;
        case 3:
            maxItems = 4;
            break;
        case 9:
            arrowPulse = true;
            maxItems = 6;
            break;
        }
        // Adding maxItems before % keeps the left operand non-negative: in sound settings, cursor
        // 0 with dir -1 gives (0-1+2)%2 = 1. Pages with no case keep maxItems 1, which pins the
        // cursor to 0.
        cursor = (byte)((cursor + dir + maxItems) % maxItems);
    }

    // 确认选择
    private void confirmSelection() {
        // Does nothing while a text page is open; only back closes it.
        if (checkB != IntegrityCheck.expected[19]) return;
        if (showingText) return;
        switch (screenState) {
        case 11: // 退出画面
            inGameMenu = false;
            screenState = 0;
            cursor = 0;
            canvas.clearText();
            break;
        case 9: // 副菜单
            switch (cursor) {
            case 0:
                loadMenuBackground();
                screenState = 0;
                cursor = 0;
                break;
            case 1: case 2: case 3: case 4: case 5:
                // Sub-menu entries 1 to 5 become item shop menu states 0 to 4 before switching the
                // canvas to state 2.
                GameCanvas.itemShop.menuState = cursor - 1;
                canvas.changeState((byte) 2);
                break;
            }
            break;
        case 8: // 游戏结束
            loadMenuImages();
            screenState = 0;
            inGameMenu = false;
            pauseImage = null;
            break;
        case 0:
            if (inGameMenu) {
                switch (cursor) {
                case 0:
                    cursor = 0;
                    background = null;
                    // Resume: dropping the background and setting gameState 0 hands control back
                    // to the canvas.
                    GameCanvas.gameState = 0;
                    break;
                case 1:
                    cursor = 0;
                    lastChoice = 1;
                    ItemShop.questTextIndex = 0;
                    startGame();
                    break;
                case 2:
                    canvas.saveGame();
                    screenState = 5;
                    cursor = 0;
                    break;
                case 3:
                    if (canvas.loadGame(0)) {
                        // loadingSave is true only for the duration of the changeState call.
                        loadingSave = true;
                        GameCanvas.holdStep = true;
                        canvas.changeState((byte) 5);
                        loadingSave = false;
                        inGameMenu = true;
                        screenState = -3;
                        cursor = 0;
                        background = null;
                    } else {
                        canvas.showNotice("无存档");
                    }
                    // The cursor is reset whether or not a save was found.
                    cursor = 0;
                    break;
                case 4:
                    screenState = 3;
                    cursor = 0;
                    lastChoice = 4;
                    break;
                case 5:
                    screenState = 1;
                    if (musicOn) {
                        cursor = 0;
                    } else {
                        cursor = 1;
                    }
                    lastChoice = 5;
                    break;
                case 6:
                    GameCanvas.mapView.clearSprites();
                    loadMenuImages();
                    cursor = 0;
                    screenState = 0;
                    inGameMenu = false;
                    background = null;
                    slideOffsetY = 0;
                    slideHeight = 0;
                    slideState = 0;
                    break;
                case 7:
                    canvas.shutdown();
                    break;
                }
            } else {
                switch (cursor) {
                case 0:
                    // Starting from the title drops the title images; loadMenuImages brings them
                    // back when leaving the game.
                    startGame();
                    ItemShop.questTextIndex = 0;
                    releaseMenuImages();
                    break;
                case 1:
                    if (canvas.loadGame(0)) {
                        loadingSave = true;
                        GameCanvas.holdStep = true;
                        canvas.changeState((byte) 5);
                        loadingSave = false;
                        inGameMenu = true;
                        screenState = -3;
                        cursor = 0;
                        background = null;
                    } else {
                        canvas.showNotice("无存档");
                    }
                    cursor = 0;
                    break;
                case 2:
                    loadMenuBackground();
                    screenState = 1;
                    if (musicOn) {
                        cursor = 0;
                    } else {
                        cursor = 1;
                    }
                    lastChoice = 2;
                    break;
                case 3:
                    loadMenuBackground();
                    screenState = 3;
                    cursor = 0;
                    lastChoice = 3;
                    break;
                case 4:
                    loadMenuBackground();
                    // About reuses helpTexts[3] with returnMode 1, so back returns to the title
                    // menu and not to the help list.
                    canvas.showText(this.helpTexts[3], 180, 12);
                    showingText = true;
                    returnMode = 1;
                    screenState = 4;
                    cursor = 0;
                    lastChoice = 4;
                    break;
                case 5:
                    canvas.shutdown();
                    break;
                }
            }
            break;
        case 1:
            // Row 0 turns music on and row 1 off, then the page returns to the menu with the
            // Settings row highlighted again through lastChoice.
            if (cursor == 0) {
                musicOn = true;
                canvas.resumeMusic();
            } else {
                musicOn = false;
                canvas.pauseMusic();
            }
            screenState = 0;
            cursor = lastChoice;
            break;
        case 3:
            // The chosen topic is kept in lastChoice, so back from the text puts the highlight on
            // the same topic.
            canvas.showText(this.helpTexts[cursor], 180, 12);
            showingText = true;
            returnMode = 2;
            lastChoice = cursor;
            break;
        case 5:
            screenState = 0;
            cursor = 0;
            break;
        case 10:
            cursor = 0;
            canvas.clearText();
            GameCanvas.gameState = 0;
            break;
        }
    }

    // 按需加载菜单背景
    void loadMenuBackground() {
        // Loads the shared menu background only when it is null, so repeated calls reuse one image
        // until entering play clears it.
        if (checkB != IntegrityCheck.expected[19]) return;
        if (background == null) {
            background = GameCanvas.loadImage("/images/menu.png");
        }
    }

    // 开始游戏
    private void startGame() {
        // Clearing background before changeState lets the menu image be reclaimed before the game
        // state takes over.
        if (checkB != IntegrityCheck.expected[19]) return;
        inGameMenu = true;
        screenState = -3;
        background = null;
        canvas.changeState((byte) 5);
    }

    // 关闭帮助文字
    private void closeHelpText() {
        // Clears the canvas text and both showingText flags; it does nothing when no text page is
        // open.
        if (checkA != IntegrityCheck.expected[18]) return;
        if (showingText) {
            canvas.clearText();
            showingText = false;
            GameCanvas.showingText = false;
            return;
        }
    }

    // 处理按键输入
    public boolean handleKey(int keyCode) {
        // Key codes 1, 2, 5, 6 and 8 match the MIDP Canvas game actions UP, LEFT, RIGHT, DOWN and
        // FIRE. -6 confirms like FIRE and -7 acts as back.
        if (checkA != IntegrityCheck.expected[18]) return false;
        // While the title slide animation runs, every key is ignored but true is still returned.
        if (menuInputEnabled) {
            switch (keyCode) {
            case -7:
                switch (screenState) {
                case 0:
                    if (inGameMenu) {
                        cursor = 0;
                        background = null;
                        screenState = 9;
                    }
                    break;
                case 1:
                    if (cursor == 0) {
                        musicOn = true;
                        canvas.resumeMusic();
                    } else {
                        musicOn = false;
                        canvas.pauseMusic();
                    }
                    screenState = 0;
                    cursor = lastChoice;
                    slideOffsetY = 0;
                    slideHeight = 0;
                    slideState = 0;
                    break;
                case 3:
                    screenState = 0;
                    if (inGameMenu) {
                        cursor = 4;
                    } else {
                        cursor = 3;
                    }
                    slideOffsetY = 0;
                    slideHeight = 0;
                    slideState = 0;
                    break;
                case 5:
                    screenState = 0;
                    cursor = lastChoice;
                    break;
                case 6:
                    cursor = 0;
                    GameCanvas.gameState = 0;
                    break;
                case 9:
                    cursor = 0;
                    GameCanvas.gameState = 0;
                    break;
                }
                // This runs after the per-state switch and overrides it: from a help topic, case 3
                // first sets state 0, then returnMode 2 puts the help list back with the topic's
                // cursor.
                if (showingText) {
                    if (returnMode == 1) {
                        screenState = 0;
                        cursor = lastChoice;
                        slideOffsetY = 0;
                        slideHeight = 0;
                        slideState = 0;
                    } else if (returnMode == 2) {
                        screenState = 3;
                        cursor = lastChoice;
                    }
                    returnMode = 0;
                    GameCanvas.inputBlocked = false;
                }
                // On the game-over screen back does not close any text; there, only confirm
                // leaves.
                if (screenState != 8) {
                    closeHelpText();
                }
                break;
            case -6:
            case 8:
                this.confirmSelection();
                break;
            case 1:
            case 2:
                this.moveCursor((byte) -1);
                break;
            case 5:
            case 6:
                this.moveCursor((byte) 1);
                break;
            }
        }
        return true;
    }

    // 绘制帮助界面
    private void drawHelp(Graphics g) {
        // Four topics are drawn 40 px apart; the help sprite holds pairs of frames, the even frame
        // for a plain row and the odd one for the highlighted row.
        if (checkB != IntegrityCheck.expected[19]) return;
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        drawOutlinedText(g, 120, 40, "游  戏  帮  助", 3617525, 16777215, 1);
        for (int i = 0; i < 4; i++) {
            if (cursor == i) {
                helpSprite.drawFrame(g, 95, 80 + 40 * i, i * 2 + 1);
                arrowSprite.drawFrame(g, 56, 82 + 40 * i, 0);
                arrowSprite.drawFrame(g, 180, 82 + 40 * i, 1);
            } else {
                helpSprite.drawFrame(g, 95, 80 + 40 * i, i * 2);
            }
        }
    }

    // 绘制声音设置界面
    private void drawSound(Graphics g) {
        // The highlighted option gets a different border colour and side arrows at y 125 or 175; a
        // cursor other than 0 or 1 draws neither option.
        if (checkA != IntegrityCheck.expected[18]) return;
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        drawOutlinedText(g, 120, 40, "声  音  设  置", 3617525, 16777215, 1);
        GameCanvas.softKey.drawFrame(g, 2, 308, 1);
        switch (cursor) {
        case 0:
            drawOutlinedText(g, 120, 120, "声音  开", 16711680, 16777215, 1);
            drawOutlinedText(g, 120, 170, "声音  关", 3617525, 16777215, 1);
            arrowSprite.drawFrame(g, 56, 125, 0);
            arrowSprite.drawFrame(g, 180, 125, 1);
            break;
        case 1:
            drawOutlinedText(g, 120, 120, "声音  开", 3617525, 16777215, 1);
            drawOutlinedText(g, 120, 170, "声音  关", 16711680, 16777215, 1);
            arrowSprite.drawFrame(g, 56, 175, 0);
            arrowSprite.drawFrame(g, 180, 175, 1);
            break;
        }
    }

    // 绘制带描边文字
    public void drawOutlinedText(Graphics g, int x, int y, String text, int borderColor, int textColor, int alignment) {
        // Draws the text at the four diagonal one-pixel offsets in the border colour, then once on
        // top in the text colour, so the outline comes from five draws.
        if (checkA != IntegrityCheck.expected[18]) return;
        int textAnchor = anchorFor(alignment);
        g.setColor(borderColor);
        g.drawString(text, x - 1, y - 1, textAnchor);
        g.drawString(text, x + 1, y - 1, textAnchor);
        g.drawString(text, x - 1, y + 1, textAnchor);
        g.drawString(text, x + 1, y + 1, textAnchor);
        g.setColor(textColor);
        g.drawString(text, x, y, textAnchor);
    }

    // 将对齐编号转换为锚点值
    public int anchorFor(int alignment) {
        if (checkA != IntegrityCheck.expected[18]) return 0;
        // 17 is TOP|HCENTER (16|1), 20 is TOP|LEFT (16|4), 3 is VCENTER|HCENTER (2|1), 33 is
        // BOTTOM|HCENTER. An unlisted number leaves the static field as it was, so the result is
        // whatever the last valid call chose, or 0 before any.
        switch (alignment) {
        case 0: anchor = 20; break;
        case 1: anchor = 17; break;
        case 2: anchor = 24; break;
        case 3: anchor = 3; break;
        case 4: anchor = 33; break;
        case 5: anchor = 36; break;
        case 6: anchor = 40; break;
        case 7: anchor = 6; break;
        case 8: anchor = 10; break;
        }
        return anchor;
    }

    // 绘制副菜单轮播界面
    private void drawCarousel(Graphics g) {
        // Shows the previous, current and next of six sub-menu icons, wrapping at the ends: cursor
        // 0 shows frame 5 before it and cursor 5 shows frame 0 after it. For one frame after a
        // move the boxes and icons shift and the middle box changes colour.
        if (checkB != IntegrityCheck.expected[19]) return;
        canvas.drawWorld(g);
        g.drawImage(iconImage, 0, 233, 20);
        if (arrowPulse) {
            g.setColor(16174403);
            g.fillRect(-7, 210, 29, 17);
            g.fillRect(32, 254, 29, 17);
            g.setColor(16777164);
            g.fillRect(26, 225, 29, 17);
            if (cursor - 1 < 0) {
                ItemShop.titleIcon.drawFrame(g, -7, 210, 5);
            } else {
                ItemShop.titleIcon.drawFrame(g, -7, 210, cursor - 1);
            }
            ItemShop.titleIcon.drawFrame(g, 26, 225, cursor);
            if (cursor + 1 > 5) {
                ItemShop.titleIcon.drawFrame(g, 32, 254, 0);
            } else {
                ItemShop.titleIcon.drawFrame(g, 32, 254, cursor + 1);
            }
            arrowPulse = false;
        } else {
            g.setColor(16174403);
            g.fillRect(-10, 208, 29, 17);
            g.fillRect(34, 252, 29, 17);
            g.setColor(15984834);
            g.fillRect(25, 223, 29, 17);
            if (cursor - 1 < 0) {
                ItemShop.titleIcon.drawFrame(g, -10, 208, 5);
            } else {
                ItemShop.titleIcon.drawFrame(g, -10, 208, cursor - 1);
            }
            ItemShop.titleIcon.drawFrame(g, 25, 223, cursor);
            if (cursor + 1 > 5) {
                ItemShop.titleIcon.drawFrame(g, 34, 252, 0);
            } else {
                ItemShop.titleIcon.drawFrame(g, 34, 252, cursor + 1);
            }
        }
    }

    // 加载菜单图像
    public void loadMenuImages() {
        // If any of the three title images is null, all three are reloaded together, so a partial
        // release still leaves a full set.
        if (checkA != IntegrityCheck.expected[18]) return;
        if (gameBackground == null || menuSprite == null || selectBox == null) {
            gameBackground = GameCanvas.loadImage("/images/game.png");
            menuSprite = new Sprite(GameCanvas.loadImage("/images/menu1.png"), 73, 48);
            selectBox = new Sprite(GameCanvas.loadImage("/images/menu0.png"), 49, 13);
        }
    }

    // 释放菜单图像
    public void releaseMenuImages() {
        // Undone by loadMenuImages; drawMainMenu must not run between the two calls, because it
        // draws these without a null check.
        if (checkB != IntegrityCheck.expected[19]) return;
        gameBackground = null;
        menuSprite = null;
        selectBox = null;
    }
}
