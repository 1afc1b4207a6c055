/*
 * Runs the game on one thread. Each frame it samples keys from the canvas, then either advances a
 * three-phase logo splash or, once that ends, builds any queued screen and passes the keys to the
 * current screen before forcing a repaint. Screen changes are requested through pendingState and
 * only take effect at the start of a later frame, inside applyPendingState, which drops the old
 * screen first. The constructor loads the logos and the shared data tables, then queues the main
 * menu; startThread must then be called to begin the loop. A one-byte record store entry holds the
 * current level, read by loadSave and written by writeSave.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameEngine implements Runnable {

    private MainMIDlet midlet;
    private Display display;
    private Thread gameThread;
    /**
     * Receives input and paints once the splash ends; null until the first pending state is
     * applied, and null again while a replacement is being built.
     */
    private Entity currentScreen;
    /**
     * Holds a STATE_ constant, or 4 for continuing a save; STATE_NONE means no change is queued.
     * Screens write it through setPendingState and the loop consumes it on its next post-splash
     * frame.
     */
    private int pendingState;
    private boolean running;
    private KeyCanvas canvas;
    /**
     * Bit mask of game actions for the current frame, built as 1 << action like the KeyCanvas
     * KEY_MASK constants.
     */
    private int keys;
    /**
     * Raw key code for the current frame, or NO_KEY when none was reported.
     */
    private int lastKey;
    private SpriteBank gameData;
    private TableLoader terrainData;
    private CellData unitCatalog;
    private TerrainMatrix combatRules;
    private ByteGrid attackBonus;
    /**
     * Level passed to each BattleScreen, kept between 1 and MAX_LEVEL by the state switch;
     * writeSave stores it and loadSave restores it.
     */
    private int savedLevel;
    /**
     * One of the PHASE_ constants; PHASE_NONE means the splash is over and screens take control.
     */
    private int phase;
    /**
     * Frames spent in the current splash phase, reset to 0 on each phase change.
     */
    private int phaseTicks;
    private Image[] logos;
    private Runtime runtime;

    /**
     * Time the last frame's work took, clamped to at least 1 ms before the sleep is computed.
     */
    private int frameMillis = 0;

    public GameEngine(MainMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        this.gameThread = null;
        this.currentScreen = null;
        this.pendingState = STATE_NONE;
        this.running = true;
        this.canvas = new KeyCanvas(this);
        this.keys = 0;
        this.lastKey = NO_KEY;
        this.runtime = Runtime.getRuntime();
        this.savedLevel = 0;
        try {
            // Logos are indexed as drawPhase uses them: 0 for fade-in, 1 and 3 for the show phase,
            // 2 for fade-out.
            logos = new Image[4];
            logos[0] = Image.createImage("/logo0.png");
            logos[1] = Image.createImage("/logo1.png");
            logos[2] = Image.createImage("/logo2.png");
            logos[3] = Image.createImage("/logo3.png");
        } catch (IOException ex) {

        }

        // The canvas is made current before the data loads, so it is already showing when the loop
        // starts painting the splash.
        this.display.setCurrent(canvas);
        this.phase = PHASE_FADE_IN;// 切换状态
        // loadGameData ends by setting pendingState to STATE_MAIN_MENU, so the menu is built once
        // the logos finish.
        loadGameData();
    }

    /** 游戏逻辑执行方法 */
    public void run() {
        // 游戏运行主循环
        // 尝试为手机背光灯设定一个背光
        DeviceControl.setLights(0, 100);

        long frameStartedAt = 0;
        while (running) {
            // 记录帧开始时间
            frameStartedAt = System.currentTimeMillis();

            // 针对玩家输入进行取样
            pollInput();

            // While the splash runs, no screen is built or updated, so the menu queued by
            // loadGameData waits until the splash is over.
            if (phase != PHASE_NONE) {
                // 更新 logo 切换动画
                updatePhase(keys, lastKey);
                // Re-checked because updatePhase may have just ended the splash; that frame is
                // then not repainted and the next one paints the menu.
                if (phase != PHASE_NONE) {
                    canvas.repaintNow();
                }
            } else {

                // 处理待切换的画面
                if (pendingState != STATE_NONE) {
                    try {
                        // The new screen must exist before update below, which calls
                        // currentScreen without a null check.
                        applyPendingState();
                    } catch (IOException ex) {
                    }
                    ;
                }

                // 将按键交给当前画面处理
                currentScreen.update(keys,lastKey);

                // 渲染显示结果
                canvas.repaintNow();

            }

            // 睡眠
            frameMillis = (int) (System.currentTimeMillis() - frameStartedAt);
            // Clamped so a frame measured as 0 ms still counts as 1.
            if (frameMillis < 1) {
                frameMillis = 1;
            }
            // Sleeps out the rest of FRAME_PERIOD plus 1 ms: a frame that took 50 ms sleeps 200 -
            // 50 + 1 = 151 ms, about five frames a second. A frame longer than the period is
            // followed by the next with no sleep.
            if (frameMillis < FRAME_PERIOD) {
                try {
                    Thread.sleep(FRAME_PERIOD - frameMillis + 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 启动处理线程 */
    public void startThread() {
        // 创建新的执行线程
        if (gameThread == null) {
            // A thread is created only when none exists or the previous one has ended, so calling
            // this while the loop runs does not start a second loop.
            gameThread = new Thread(this);
            gameThread.start();
        } else if (!gameThread.isAlive()) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /** 获取待切换的画面状态 */
    public int getPendingState() {
        return pendingState;
    }

    /** 设置待切换的画面状态 */
    public void setPendingState(int value) {
        pendingState = value;

    }

    /** 获取游戏是否正在执行 */
    public boolean isRunning() {
        return running;
    }

    /** 设置游戏是否正在执行 */
    public void setRunning(boolean value) {
        // Setting false lets the loop finish its current frame and then leave run; the thread is
        // not interrupted.
        running = value;
    }

    /** 显示新的画面 */
    public void show(Displayable d) {
        display.setCurrent(d);
    }

    /** 创建下一个游戏时段的画面 */
    private boolean applyPendingState() throws IOException {
        // Returns true only when pendingState matched a known screen; an unknown value builds
        // nothing, leaves currentScreen null, and the request is still cleared.
        boolean created = false;
        // 销毁前一画面
        currentScreen = null;

        // 回收不再使用的资源
        System.gc();
        // The old screen is dropped and a collection requested before the new screen allocates, so
        // the two need not be held in memory at once.
        Thread.yield();

        // 按待切换状态创建新画面
        switch (pendingState) {
            case STATE_MAIN_MENU:
                // Image group 4 is loaded only for the menu; every path into a battle releases it.
                gameData.loadImage(4);
                currentScreen = new MenuScreen(this, gameData);
                display.setCurrent(canvas);
                created = true;
                break;
            case STATE_LEVEL_START:
                gameData.releaseImage(4);
                // A new game always restarts at level 1, whatever savedLevel held.
                savedLevel = 1;
                currentScreen = new BattleScreen(this, gameData, terrainData, attackBonus, unitCatalog, combatRules, savedLevel);
                display.setCurrent(canvas);
                created = true;
                break;
            case STATE_NEXT_LEVEL:
                gameData.releaseImage(4);
                // Advances one level, capped at MAX_LEVEL: from 6 it becomes 7 and is set back to
                // 6, so clearing the last level replays it.
                savedLevel++;
                if (savedLevel >= MAX_LEVEL) {
                    savedLevel = MAX_LEVEL;
                }
                currentScreen = new BattleScreen(this, gameData, terrainData, attackBonus, unitCatalog, combatRules, savedLevel);
                display.setCurrent(canvas);
                created = true;
                break;
            //继续存档
            case 4:
                // Continue request from the menu: builds a battle at savedLevel as loadSave just
                // set it, without changing the level.
                gameData.releaseImage(4);
                currentScreen = new BattleScreen(this, gameData, terrainData, attackBonus, unitCatalog, combatRules, savedLevel);
                display.setCurrent(canvas);
                created = true;
                break;
            default:
                break;
        }

        // 清除待切换状态
        pendingState = STATE_NONE;

        return created;
    }

    /** 更新游戏启动画面 */
    private void updatePhase(int keys, int lastKey) {
        switch (phase) {
            case PHASE_FADE_IN:
                // Each phase lasts PHASE_TICKS + 1 frames because the counter must exceed the
                // limit; at 10 ticks and 200 ms frames each logo shows for about 2.2 s, and the
                // whole splash about 6.6 s.
                if (++phaseTicks > PHASE_TICKS) {
                    phaseTicks = 0;
                    phase = PHASE_SHOW;
                }
                break;
            case PHASE_SHOW:
                if (++phaseTicks > PHASE_TICKS) {
                    phaseTicks = 0;
                    phase = PHASE_FADE_OUT;

                }
                break;
            case PHASE_FADE_OUT:
                if (++phaseTicks > PHASE_TICKS) {
                    phaseTicks = 0;
                    // Logos are released once the splash ends, since drawPhase is never reached
                    // again.
                    logos = null;
                    phase = PHASE_NONE;
                }
                break;
        }
    }

    /** 渲染游戏启动画面 */
    private void drawPhase(Graphics g) {
        // Clears the whole 128x128 screen to white, then centres the phase's logo at (64, 64), the
        // screen centre; the show phase also places logo 3 at the top-left corner.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xffffff);// 设置背景色
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (phase) {
            case PHASE_FADE_IN:
                g.drawImage(logos[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);

                break;
            case PHASE_SHOW:
                g.drawImage(logos[3], 5, 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logos[1], 64, 64, Graphics.VCENTER | Graphics.HCENTER);

                break;
            case PHASE_FADE_OUT:
                g.drawImage(logos[2], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                break;


        }
    }

    /** 游戏进行时对持续的动作取样 */
    private void pollInput() {
        // takePressedKeys also resets the canvas's pressed set to the keys still held, so a held
        // key is seen every frame while a tap is seen once.
        keys = canvas.takePressedKeys();
        lastKey = canvas.takeLastKey();
    }

    /** 加载游戏数据 */
    public void loadGameData() {
        // All tables load inside one try, so an IOException from any file skips the remaining
        // loads and the save read, leaving those fields null; the main menu is queued either way.
        try {
            gameData = new SpriteBank();
            gameData.load("/slgmap.bid", true);
            gameData.buildGlyphTables();
            gameData.loadGroups("/smt.smt");
            gameData.loadAllImages();

            terrainData = new TableLoader();
            terrainData.load("/Floor_data.fld");

            attackBonus=new ByteGrid();
            attackBonus.load("fldAtTable.ini");

            unitCatalog = new CellData();
            unitCatalog.load("/unit_info.unt");
            combatRules = new TerrainMatrix();
            combatRules.load("/AtTable.ini");
            //尝试载入这档案
            this.loadSave();

        } catch (IOException ex) {
        }
        // 现在我们从主菜单开始
        pendingState = STATE_MAIN_MENU;

    }

    /** 将按键码安全地转换为游戏动作 */
    public int toGameAction(int key) {
        // 由 getGameAction() 传回
        int action = NO_ACTION;
        // Returns NO_ACTION when there is no canvas or the key has no game action, since
        // getGameAction throws IllegalArgumentException for such a code.
        if (canvas != null) {
            try {
                action = canvas.getGameAction(key);
            } catch (IllegalArgumentException e) {
            }
            // The soft keys are forced to action 0, so screens recognise them by raw code rather
            // than as a game action.
            if (key == -6 || key == -7) {
                action = 0;
            } // KEY_SOFT1/2
        }
        return action;
    }

    /** 退出游戏 */
    public void exit() {
        // running is cleared first so the loop stops after this frame; destroyApp and then
        // notifyDestroyed tell the platform the MIDlet has finished.
        running = false;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** 返回 {@code level / 200} 的整除结果。 */
    public static int levelGroup(int level) {
        // Integer division: 450 gives 2, and negative levels round toward zero.
        return level / 200;
    }

    /** 是否已读取过旧档（{@link #loadSave()} 设 true / {@link #writeSave()} 设 true） */
    public boolean hasSave = false;

    /**
     * Sets savedLevel from the first byte of record 1 in the GameSave store; when there is no
     * record or the store cannot be opened, the default byte makes it 1.
     */
    public void loadSave() {
        RecordStore rs = null;
        byte[] saveData = null;
        // 保存关卡
        byte[] w = new byte[1];
        w[0] = 1;
        saveData = w;

        try {
            // Passing true creates the store if it is absent, so a first run finds zero records
            // instead of failing.
            rs = RecordStore.openRecordStore(RECORD_NAME, true);

            if (rs.getNumRecords() >= 1) {
                // RecordStore IDs start at 1, and writeSave only ever writes record 1.
                saveData = rs.getRecord(1);
                //确认有旧档
                hasSave = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        savedLevel = saveData[0];
    }

    /** 写入存档：{@code savedLevel(1B)} */
    public void writeSave() {
        // hasSave is set before the store is touched, so it is true even if the write below
        // throws.
        hasSave = true;
        RecordStore rs = null;
        byte[] w = new byte[1];
        // The cast keeps the low 8 bits; levels 1 to MAX_LEVEL fit in one byte.
        w[0] = (byte) savedLevel;

        try {
            rs = RecordStore.openRecordStore(RECORD_NAME, true);
            // The first save adds record 1 and later ones overwrite it, so this method never adds
            // a second record.
            if (rs.getNumRecords() < 1) {//添加
                rs.addRecord(w, 0, w.length);
            } else {
                rs.setRecord(1, w, 0, w.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the canvas's paint; the splash takes precedence, and nothing is drawn while no
     * screen exists.
     */
    public void render(Graphics g) {
        if (phase != PHASE_NONE) {
            drawPhase(g);
        } else if (currentScreen != null) {
            currentScreen.paint(g);
        }
    }

    /** 用于 {@link #pendingState} 的无待处理状态 */
    public static final int STATE_NONE = 0;

    /** 各启动画面的相位信息 */
    public static final int PHASE_FADE_IN = 1;//渐显
    public static final int PHASE_SHOW = 2;//显示
    public static final int PHASE_FADE_OUT = 3;//渐出
    public static final int PHASE_DONE = 4;
    public static final int PHASE_NONE = 0;//启动画面结束

    /** 最大关卡 */
    public static final int MAX_LEVEL = 6;
    //储存RecordStore 名字
    public static final String RECORD_NAME = "GameSave";

    /** 每帧最短时长（毫秒） */
    public static final int FRAME_PERIOD = 200;

    /** 游戏画面尺寸 */
    public static final int SCREEN_WIDTH = 128;
    public static final int SCREEN_HEIGHT = 128;

    /** 无游戏动作 */
    public static final int NO_ACTION = 0;

    /** 每个启动画面持续的帧数 */
    public static final int PHASE_TICKS = 10;

    /** 无按键 */
    public static final int NO_KEY = 0;

    /** 待切换的画面状态 */
    public static final int STATE_MAIN_MENU = 1;//主菜单
    public static final int STATE_LEVEL_START = 2;//新游戏，从第1关开始
    public static final int STATE_NEXT_LEVEL = 3;//下一关

    /** 菜单使用的图标表 */
    public static final int[][] ICON_TABLE = {
            {3, 13}, {3, 19}, {3, 14}, {3, 18},
            {3, 16}, {3, 15}, {3, 17}, {3, 20}
    };
}
