/*
 * Full-screen canvas that forwards painting to the engine and turns key events into game-action
 * bit masks plus a last raw key code, which the engine drains once per frame. Key events arrive on
 * the UI thread while the take methods run on the game thread; keyPressed and takePressedKeys
 * share the canvas lock.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 *  全屏画布，负责转发绘制并收集按键状态
 */
public class KeyCanvas extends FullCanvas {

    /** 自上次取出后玩家按过的游戏键 */
    private int pressedKeys = 0;

    /** 当前仍按住的游戏键 */
    private int heldKeys = 0;

    /** 自上次消耗后玩家所按的最后一个键，非指游戏按键 */
    private int lastKey = 0;

    /** 判断是否持续按住键的工作变量 */
    private boolean keyDown;

    /** 事件监听器 */
    private GameEngine game;

    public KeyCanvas(GameEngine _owner) {
        // 提供事件监听器
        game = _owner;
    }

    protected void paint(Graphics g) {
        // 转发绘制事件
        if (game != null) {
            game.render(g);
        }
    }

    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    protected final synchronized void keyPressed(int keyCode) {
        // 累积所按的键
        try {
            // Each game action sets bit 1 << action, matching the KEY_MASK constants; a code with
            // no action clears both sets.
            pressedKeys |= (1 << getGameAction(keyCode));
            heldKeys |= (1 << getGameAction(keyCode));
        } catch (IllegalArgumentException e) {
            pressedKeys = heldKeys = 0;
        }
        lastKey = keyCode;
        keyDown = true;
    }

    protected final void keyReleased(int keyCode) {
        // 清除释放的键
        try {
            heldKeys &= ~(1 << getGameAction(keyCode));
        } catch (IllegalArgumentException e) {
            heldKeys = 0;
        }
        keyDown = false;
    }

    public final synchronized int takePressedKeys() {
        int cachedKeys = pressedKeys;
        // Resets the pressed set to what is still held, so a held key keeps reporting each frame
        // while a tap reports once.
        pressedKeys = heldKeys;
        return cachedKeys;
    }

    public final int takeLastKey() {
        int cachedKey = lastKey;
        // The code is cleared only once the key is up, so a held key returns its code every frame.
        if (!keyDown) {
            lastKey = 0;
        }
        return cachedKey;
    }

    public final void clearKeys() {
        pressedKeys = heldKeys = lastKey = 0;
        keyDown = false;
    }

    // 按 getGameAction() 结果移位得到的按键掩码
    public static final int KEY_MASK_LEFT = (1 << 2);
    public static final int KEY_MASK_RIGHT = (1 << 5);
    public static final int KEY_MASK_UP = (1 << 1);
    public static final int KEY_MASK_DOWN = (1 << 6);
    public static final int KEY_MASK_FIRE = (1 << 8);
    public static final int KEY_MASK_GAME_A = (1 << 9);
}
