package unnamed;

import billing.SmsBilling;
import game.core.GameConfig;
import game.core.SaveFile;
import game.core.ScrollText;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase screen. Mode 0 activates the full game (asked before a new game), mode 2 buys 1000
 * gold and mode 3 buys the stealth charm. Each is paid through SmsBilling; an activation is
 * remembered in its own record store.
 */
public class DialogScreen {
    /** Record store that exists once the game has been activated. */
    private static final String ACTIVATION_STORE = "activation";
    private static final int PADDING = 5;
    private static final String OK = "确定";
    private static final String CANCEL = "取消";
    private static final String FAILURE = "支付未成功，请稍后再试。";

    /** The mode of the last cancel; MainGame quits when an activation (0) was refused. */
    public int result;
    private int mode;
    private int width;
    private int height;
    private Font font = GameConfig.defaultFont;
    private ScrollText text;

    /**
     * The prompt fills the screen above the 确定 and 取消 line.
     */
    public DialogScreen(MIDlet midlet, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Picks the purchase and shows its prompt from the top.
     */
    public void setMode(int mode) {
        this.mode = mode;
        showPrompt(null);
    }

    private String prompt() {
        switch (mode) {
            case 0:
                return "开始新游戏前需要激活完整游戏。激活一次后即可畅玩全部剧情。\n按确定通过短信激活，按取消退出游戏。";
            case 2:
                return "购买1000金币。\n按确定通过短信购买，按取消返回。";
            default:
                return "购买隐身符。使用后在野外行走不再遇到怪物，直到进入下一张地图。\n按确定通过短信购买，按取消返回。";
        }
    }

    /** Builds the prompt, with the line under it when one is given. */
    private void showPrompt(String line) {
        String s = prompt();
        if (line != null) {
            s = s + "\n" + line;
        }
        text = new ScrollText(s, font, width - 2 * PADDING, height - font.getHeight() - 3 * PADDING);
        text.setTextColor(0x000000);
    }

    public boolean isActivated() {
        try {
            return new SaveFile(ACTIVATION_STORE).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the billing to charge this mode. True only when paid, and a paid activation is recorded;
     * unpaid, the prompt shows the failure line and the screen stays.
     */
    public boolean confirm() {
        if (!SmsBilling.charge(mode)) {
            showPrompt(FAILURE);
            return false;
        }

        if (mode == 0) {
            try {
                SaveFile store = new SaveFile(ACTIVATION_STORE);
                store.openForWrite();
                store.write(true);
                store.commit();
                store.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /** Closes the screen with result set to its mode. */
    public boolean cancel() {
        result = mode;
        return true;
    }

    public void next() {
        text.scrollDown();
    }

    public void previous() {
        text.scrollUp();
    }

    /**
     * A white screen with the prompt, 确定 at the bottom left and 取消 at the bottom right.
     */
    public void paint(Graphics g, int w, int h) {
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        text.paint(g, PADDING, PADDING);
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(OK, PADDING, h - font.getHeight() - PADDING, Graphics.TOP | Graphics.LEFT);
        g.drawString(CANCEL, w - font.stringWidth(CANCEL) - PADDING, h - font.getHeight() - PADDING, Graphics.TOP | Graphics.LEFT);
    }
}
