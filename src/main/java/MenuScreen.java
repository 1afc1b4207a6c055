/*
 * Menu scene whose mode, the inherited state field, selects among a start screen, the main menu, a
 * help menu and three paged text views. update first filters the raw key code, then routes input
 * to the menu or page of the current mode, and paint draws that same mode. Menu choices come back
 * through onSelect, which changes mode, loads a help section, or asks the engine for a new screen
 * through setPendingState. Page sizes come from the default font's line height, fixed in the
 * constructor.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单场景：开始画面、主菜单、帮助菜单与帮助文本、客户服务与开发商信息。
 */
public class MenuScreen extends Entity implements MenuListener {
    /**
     * Values of the inherited state field that pick what update handles and paint draws.
     */
    public static final int STATE_MAIN      = 1;
    public static final int STATE_HELP_MENU = 2;
    public static final int STATE_HELP_TEXT = 3;
    public static final int STATE_START     = 4;
    public static final int STATE_SERVICE   = 5;
    public static final int STATE_DEVELOPER = 6;

    private SpriteBank data;
    private Menu mainMenu;
    //自适应变量
    private short leftPanelSprite;
    private short leftPanelFrame;
    private Point leftPanelPos;
    private short rightPanelSprite;
    private short rightPanelFrame;
    private Point rightPanelPos;
    /**
     * True after a frame with no key, or after a dropped repeat; see update.
     */
    private boolean keyUp = false;

    //帮助菜单与帮助文本
    private Menu helpMenu;
    private String[] helpLines;
    private int textOffset;
    private int textTop;
    private int helpLine;
    private int lineLength;
    private int linesPerPage;
    private int margin;
    private int lineHeight;

    //客户服务信息
    private int servicePage = 0;
    /**
     * Drawn linesPerPage lines at a time on the service view, paged by servicePage.
     */
    private String[] serviceText = {"", "* 游戏宝盒 *", "",
            "更多精彩 请访问：", "games.example", "wap.example", "",
            "客户服务电话：", "000-00000000", "客户服务Email：",
            "support@service.", "example"};

    //连续按键计数
    private int pressCount = 0;
    /**
     * pressLimit stays 0, so the first counted press already exceeds it and resets pressCount.
     */
    private int pressLimit = 0;

    //开发商信息
    private int developerPage = 0;
    private String[] developerText = {"开发商：", "示例工作室", "网站：",
            "www.studio.", "example"};

    Image startImage;
    public MenuScreen(GameEngine game, SpriteBank data) {
        super(game);
        this.data = data;
        //主菜单
        mainMenu = new Menu(data, GameEngine.ICON_TABLE, 5, 5, 13, 13, 19, 14009775);
        // onSelect matches these exact labels, so renaming an item here needs the same change
        // there.
        mainMenu.addItem("新游戏");
        mainMenu.addItem("继续游戏");
        mainMenu.addItem("游戏帮助");
        mainMenu.addItem("退出");
        mainMenu.setListener(this);
        mainMenu.visible = true;
        mainMenu.setSelectedIndex(0);
        //自适应左侧图
        leftPanelSprite = (short) data.indexOfId(3);
        leftPanelFrame = (short) data.frameIndex(leftPanelSprite, 6);
        leftPanelPos = new Point(10, 111);
        //自适应右侧图
        rightPanelSprite = (short) data.indexOfId(3);
        rightPanelFrame = (short) data.frameIndex(leftPanelSprite, 7);
        // Both corner panels sit at y 111; the right one is offset by its frame width so its right
        // edge lands at x 118, a 10 px inset like the left panel's on the 128 px screen.
        rightPanelPos = new Point(118 - data.getFrameWidth(rightPanelSprite, rightPanelFrame), 111);
        //帮助菜单
        helpMenu = new Menu(data, GameEngine.ICON_TABLE, 5, 5, 13, 13, 19, 14009775);
        helpMenu.addItem("游戏简介");
        helpMenu.addItem("操作说明");
        helpMenu.addItem("游戏指南");
        helpMenu.addItem("开发商");
        helpMenu.addItem("客户服务");
        helpMenu.setListener(this);
        helpMenu.visible = true;
        helpMenu.setSelectedIndex(0);
        textOffset = 0;
        textTop = 0;
        helpLine = 0;
        // Help text is cut every 8 characters; see loadHelpText.
        lineLength = 8;
        margin = 4;
        lineHeight = Font.getFont(0, 0, 0).getHeight();
        // One line fewer than fits: a 13 px font gives 128 / 13 - 1 = 8 lines per page.
        linesPerPage = 128 / lineHeight - 1;
        //构造开始菜单图

        try {

            startImage = Image.createImage("/gt_txt_40.png");
        } catch (IOException ex) {
        }

        // The scene opens on the start screen; any key moves to the main menu.
        state = STATE_START;

        //根据是否有旧档设定主菜单的项状态：有档 -> -1；无档 -> 1("继续游戏")
        if (game.hasSave) {
            mainMenu.highlightIndex = -1;
        } else {
            mainMenu.highlightIndex = 1;
        }

    }

    public void update(int keys, int lastKey) {
        // A key reported on consecutive frames is passed on only every other frame: held for
        // frames 1 to 3 after an idle frame, it acts on 1, is dropped on 2 (pressCount exceeds
        // pressLimit and keyUp is re-armed) and acts on 3. Soft keys -6 and -7 never re-arm keyUp,
        // so holding one acts once until a keyless frame. Only the local lastKey is cleared; keys
        // reaches the menus unfiltered.
        if (lastKey != 0) {
            if (keyUp) keyUp = false;
            else {
                if (lastKey != -6 && lastKey != -7) {
                    pressCount++;
                    if (pressCount > pressLimit) {
                        pressCount = 0;
                        keyUp = true;
                    }
                }
                lastKey = 0;
            }
        } else keyUp = true;

        switch (state) {
            case STATE_MAIN: {
                mainMenu.handleKey(keys, lastKey);
            }
            break;
            case STATE_HELP_MENU:
                helpMenu.handleKey(keys, lastKey);
                // -7 returns to the main menu, after helpMenu.handleKey has already seen the same
                // key.
                if (lastKey == -7) {
                    state = STATE_MAIN;
                }
                break;
            case STATE_HELP_TEXT:
                // 上：向前翻一页
                if (game.toGameAction(lastKey) == 1) {
                    // Moves by whole pages and stays put at either end: with 8 lines per page and
                    // 20 lines, helpLine goes 0, 8, 16 and stops, since 24 exceeds 19.
                    if (helpLine - linesPerPage >= 0) {
                        helpLine -= linesPerPage;
                    }
                    break;
                }
                // 下：向后翻一页
                if (game.toGameAction(lastKey) == 6) {
                    if (helpLine + linesPerPage <= helpLines.length - 1) {
                        helpLine += linesPerPage;
                    }
                    break;
                }
                if (lastKey == -7) {
                    state = STATE_HELP_MENU;
                }
                break;
            case STATE_START:
                if (lastKey != 0) {
                    state = STATE_MAIN;
                }
                break;
            case STATE_SERVICE:
                if (game.toGameAction(lastKey) == 1) {
                    if (servicePage > 0) {
                        servicePage--;
                    }
                    break;
                }
                if (game.toGameAction(lastKey) == 6) {
                    // The last page index is (length - 1) / linesPerPage: 12 service lines at 8
                    // per page give pages 0 and 1.
                    if (servicePage < (serviceText.length - 1) / linesPerPage) {
                        servicePage++;
                    }
                    break;
                }
                if (lastKey == -7) {
                    state = STATE_HELP_MENU;
                }
                break;
            case STATE_DEVELOPER:
                if (game.toGameAction(lastKey) == 1) {
                    if (developerPage > 0) {
                        developerPage--;
                    }
                    break;
                }
                if (game.toGameAction(lastKey) == 6) {
                    // 5 developer lines at 8 per page give only page 0, so paging down does
                    // nothing there.
                    if (developerPage < (developerText.length - 1) / linesPerPage) {
                        developerPage++;
                    }
                    break;
                }
                if (lastKey == -7) {
                    state = STATE_HELP_MENU;
                }
                break;
            default:
        }
    }

    public void paint(Graphics g) {
        int line = helpLine;
        int x = 0;
        int y = textTop;
        // Clears to black first so the white text and the menus draw on a blank screen.
        fillBackground(g, 0);
        switch (state) {
            case STATE_MAIN: {
                mainMenu.paint(data, g);
            }
            break;
            case STATE_HELP_MENU:
                helpMenu.paint(data, g);
                break;
            case STATE_HELP_TEXT:
                g.setClip(0, 0, 128, 128);
                g.setColor(0xffffff);
                // Stops after a full page or after the last line, so the final page may be short.
                for (int i = 0; i < linesPerPage && line <= helpLines.length - 1; i++) {
                    g.drawString(helpLines[line], x, y, Graphics.TOP | Graphics.LEFT);
                    line++;
                    y += lineHeight;
                }
                break;
            case STATE_START:
                drawStartScreen(g);
                break;
            case STATE_SERVICE:
                g.setClip(0, 0, 128, 128);
                g.setColor(0xffffff);
                // Page p shows entries from p * linesPerPage onward.
                for (int i = 0; i < linesPerPage && servicePage * linesPerPage + i < serviceText.length; i++) {
                    g.drawString(serviceText[servicePage * linesPerPage + i], x, y, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                }
                break;
            case STATE_DEVELOPER:
                g.setClip(0, 0, 128, 128);
                g.setColor(0xffffff);
                for (int i = 0; i < linesPerPage && developerPage * linesPerPage + i < developerText.length; i++) {
                    g.drawString(developerText[developerPage * linesPerPage + i], x, y, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                }
                break;
            default:
        }
        // Corner panels are drawn over every mode except the start screen.
        if (state != STATE_START)
            drawPanels(g);
    }

    private void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    public void drawPanels(Graphics g) {
        data.drawSprite(leftPanelSprite, leftPanelFrame, g, leftPanelPos.x, leftPanelPos.y);
        data.drawSprite(rightPanelSprite, rightPanelFrame, g, rightPanelPos.x, rightPanelPos.y);
    }

    //开始选游戏显示
    public void drawStartScreen(Graphics g) {
        // Draws sprite 4, frame 0, near the top, a yellow label at the centre and startImage below
        // it, all on black.
        fillBackground(g, 0x0000);
        data.drawSprite(4, 0, g, 25, 20);
        g.setClip(0, 0, 128, 128);
        g.setColor(0xfffe0e);
        g.drawString("开始", 64, 75, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(startImage, 64, 105, Graphics.TOP | Graphics.HCENTER);

    }

    //菜单回调
    public void onSelect(Menu sender) {
        // Labels are matched by text, so they must equal the strings added in the constructor.
        String v = sender.getSelectedItem();
        if (sender == mainMenu) {
            //新游戏
            if (v.equals("新游戏")) {
                game.setPendingState(GameEngine.STATE_LEVEL_START);
            } else if (v.equals("继续游戏")) {
                // Re-reads the save so savedLevel holds the stored level, or 1 with no record,
                // before the engine's continue request (4) builds a battle from it.
                game.loadSave();
                //继续存档
                game.setPendingState(4);
            } else if (v.equals("游戏帮助")) {
                state = STATE_HELP_MENU;
            } else if (v.equals("退出")) {
                game.exit();
            }
        } else if (sender == helpMenu) {
            try {
                if (v.equals("游戏简介")) {
                    // Sections 0, 1 and 2 are successive lines of the same file; helpLine resets
                    // so each section opens on its first page.
                    loadHelpText("/HELP.txt", 0);
                    helpLine = 0;
                    state = STATE_HELP_TEXT;
                } else if (v.equals("操作说明")) {
                    loadHelpText("/HELP.txt", 1);
                    helpLine = 0;
                    state = STATE_HELP_TEXT;
                } else if (v.equals("游戏指南")) {
                    loadHelpText("/HELP.txt", 2);
                    helpLine = 0;
                    state = STATE_HELP_TEXT;
                } else if (v.equals("开发商")) {
                    developerPage = 0;
                    state = STATE_DEVELOPER;
                } else if (v.equals("客户服务")) {
                    servicePage = 0;
                    state = STATE_SERVICE;
                }
            } catch (IOException e) {
                // A read failure leaves the mode unchanged, since state is set only after loading
                // succeeds.
                e.printStackTrace();
            }
        }
    }

    /** 读取帮助文件的第 section 行，并按 lineLength 个字符切分成显示行 */
    private void loadHelpText(String path, int section) throws IOException {
        // Skips section lines, reads the next one, then cuts it into ceiling(length / lineLength)
        // pieces: a 20-character line gives 3 pieces of 8, 8 and 4 characters.
        InputStream in = getClass().getResourceAsStream(path);
        LeTextReader reader = new LeTextReader(in);
        for (int i = 0; i < section; i++) {
            reader.readTextLine();
        }
        String text = reader.readTextLine();
        reader.close();
        int count;
        if (text.length() % this.lineLength == 0) {
            count = text.length() / this.lineLength;
        } else {
            count = text.length() / this.lineLength + 1;
        }
        helpLines = new String[count];
        int start = 0;
        int end = this.lineLength;
        // end is clamped to the text length, so the last piece may be short, and an empty line
        // yields zero pieces.
        if (end > text.length()) {
            end = text.length();
        }
        for (int i = 0; i < count; i++) {
            helpLines[i] = text.substring(start, end);
            start += this.lineLength;
            end += this.lineLength;
            if (end > text.length()) {
                end = text.length();
            }
        }
    }
}
