/*
 * Plain stand-in for the QQ online game service client (forum, leaderboard and score upload),
 * which has no code here. Nothing goes over the network: it keeps the scores uploaded while the
 * game runs, answers the top list from them, and shows the forum as a plain screen whose Back
 * command returns to the game.
 */
package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 implements CommandListener {
	/** Nickname of the player on this phone. */
	private static final String NICKNAME = "本机玩家";
	/** Rows in a top list reply (the game splits a reply into at most 20 rows). */
	private static final int TOP_ROWS = 20;

	private static int gameId;
	private static int agentId;
	private static String agentName = "";
	/** Uploaded scores, best first, with the nickname of each at the same index. */
	private static Vector scores = new Vector();
	private static Vector names = new Vector();
	/** Last reply: {code, payload}; code "0" is success. */
	private static String[] payInfo = { "", "" };

	private MIDlet midlet;
	private Display display;
	private InfoListener listener;
	private int leftKey;
	private int rightKey;
	private int width;
	private int height;
	private Displayable gameScreen;
	private Command backCommand = new Command("返回", Command.BACK, 1);
	private volatile boolean inForum;

	public QQForum_2(MIDlet midlet, Display display, InfoListener listener, int leftKey, int rightKey,
			int width, int height) {
		this.midlet = midlet;
		this.display = display;
		this.listener = listener;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.width = width;
		this.height = height;
	}

	public static void setAgent(int game, int agent, String name) {
		gameId = game;
		agentId = agent;
		agentName = name;
	}

	public boolean isInForumBBS() {
		return inForum;
	}

	/** Shows the forum screen. */
	public void initForum() {
		show("QQ游戏社区", "欢迎来到游戏社区");
	}

	/** Shows the forum screen with the score list. */
	public void viewScore(int game, int agent) {
		show("积分排行", null);
	}

	/** Answers the top list: rows "score|nickname" joined by "|#|", best first. */
	public void initTop(int game, int agent, InfoListener l) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < scores.size() && i < TOP_ROWS; i++) {
			if (i > 0) {
				sb.append("|#|");
			}
			sb.append(scores.elementAt(i)).append('|').append(names.elementAt(i));
		}
		payInfo = new String[] { "0", sb.toString() };
		l.notifyInfo(true);
	}

	/** Keeps the score and answers code "0" with a status text that gives its rank. */
	public static boolean uploadScoreGate(String score, String arg1, String arg2, String arg3, int game, int agent,
			InfoListener l) {
		int value = Integer.parseInt(score);
		int rank = 0;
		// Equal scores keep their upload order.
		while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= value) {
			rank++;
		}
		scores.insertElementAt(new Integer(value), rank);
		names.insertElementAt(NICKNAME, rank);
		payInfo = new String[] { "0", "积分上传成功，您的积分" + value + "当前排名第" + (rank + 1) + "名" };
		l.notifyInfo(true);
		return true;
	}

	public String[] getPayInfo() {
		return payInfo;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			display.setCurrent(gameScreen);
			inForum = false;
		}
	}

	private void show(String title, String text) {
		if (!inForum) {
			gameScreen = display.getCurrent();
			if (gameScreen == null && listener instanceof Displayable) {
				gameScreen = (Displayable) listener;
			}
		}
		Form form = new Form(title);
		if (text != null) {
			form.append(new StringItem(null, text + "\n"));
		}
		if (scores.size() == 0) {
			form.append(new StringItem("积分排行", "暂无积分"));
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < scores.size() && i < TOP_ROWS; i++) {
				sb.append(i + 1).append(". ").append(scores.elementAt(i)).append("  ").append(names.elementAt(i))
						.append('\n');
			}
			form.append(new StringItem("积分排行", sb.toString()));
		}
		form.addCommand(backCommand);
		form.setCommandListener(this);
		inForum = true;
		display.setCurrent(form);
	}
}
