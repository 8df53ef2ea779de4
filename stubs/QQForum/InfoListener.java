/*
 * Plain stand-in for the QQ online game service client (forum, leaderboard and score upload),
 * which has no code here: the listener that receives its replies.
 */
package QQForum;

public interface InfoListener {
	/** A reply arrived (true; read it with QQForum_2.getPayInfo) or the request failed (false). */
	void notifyInfo(boolean res);
}
