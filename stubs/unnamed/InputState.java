/*
 * Plain stand-in for the billing client (the SMS purchase and licence module), which has no code
 * here. Every ownership query answers unpaid. Its purchase dialog shows the offer; confirming it
 * ends in a refusal and the game stays unpaid. Only test code may set the paid state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class InputState {
	/** Dialog page: 0 none, 1 the offer, 2 sending, 3 the refusal. */
	public static int state;
	/** The licence. No main code sets it; tests may. */
	static boolean paid;
	/** Whether the offer of the full version has been shown once (flag 0 is the offer gate). */
	private static boolean offered;
	private static int product;
	/** Keys of the previous takeAction call; a key counts only when newly pressed. */
	private static int lastKeys;
	private static MIDlet midlet;

	private static final String[][] OFFERS = {
		{ "购买提示", "开通正式版", "解锁全部关卡和模式" },
		{ "购买提示", "开通随机挑战模式" },
	};
	private static final String[] SENDING = { "购买提示", "正在发送请求..." };
	private static final String[] REFUSED = { "购买未成功", "计费服务不可用", "未扣除任何费用" };

	public static void init(MIDlet m) {
		midlet = m;
	}

	/** Whether the licence holds the flag (1 full version, 0 offer gate, 2 extra levels, 3 random challenge). */
	public static boolean isSet(int flag, int arg) {
		return paid || flag == 0 && !offered;
	}

	/** Opens the purchase dialog for a product (1 the full version, 3 the random challenge). */
	public static void setState(int p) {
		product = p;
		state = 1;
		// A key still held from opening the dialog does not answer it.
		lastKeys = -1;
	}

	/** Opens the offer of the full version. */
	public static void consume() {
		offered = true;
		setState(1);
	}

	public static boolean hasPending() {
		return state != 0;
	}

	/**
	 * Feeds the keys to the dialog. Returns 0 while it goes on, 1 when the offer was declined,
	 * 2 when the purchase flow has finished (here always refused). The caller closes the dialog.
	 */
	public static int takeAction(int keys) {
		int held = lastKeys;
		lastKeys = keys;
		keys &= ~held;
		switch (state) {
		case 1:
			if ((keys & (16 | 256)) != 0) {
				state = 2;
			} else if ((keys & 512) != 0) {
				return 1;
			}
			return 0;
		case 2:
			state = 3;
			return 0;
		case 3:
			if ((keys & (16 | 256)) != 0) {
				return 2;
			}
			return 0;
		default:
			return 0;
		}
	}

	public static void reset() {
		state = 0;
	}

	public static void clearPending() {
		state = 0;
		product = 0;
	}

	/** Whether the offer page has a confirm key. */
	public static boolean hasLeftKey() {
		return state == 1;
	}

	/** Whether a system dialog of the purchase holds the screen; the stand-in has none. */
	public static boolean isBusy() {
		return false;
	}

	/** Draws the dialog as a panel centred on (cx, cy). */
	public static void draw(Graphics g, int cx, int cy) {
		String[] lines;
		switch (state) {
		case 1:
			lines = OFFERS[product == 3 ? 1 : 0];
			break;
		case 2:
			lines = SENDING;
			break;
		case 3:
			lines = REFUSED;
			break;
		default:
			return;
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineH = font.getHeight() + 4;
		int w = cx * 2 - 20;
		int h = lines.length * lineH + 16;
		int top = cy - h / 2;
		g.setColor(0xffffff);
		g.fillRoundRect(cx - w / 2 - 1, top - 1, w + 2, h + 2, 20, 20);
		g.setColor(0x000000);
		g.fillRoundRect(cx - w / 2, top, w, h, 20, 20);
		g.setFont(font);
		int y = top + 8;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(i == 0 ? 0xffff00 : 0xffffff);
			g.drawString(lines[i], cx, y, Graphics.HCENTER | Graphics.TOP);
			y += lineH;
		}
	}
}
