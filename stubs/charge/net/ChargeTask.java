// Stand-in for the outside billing SDK's charge task (charge.net.ChargeTask).
// It charges nothing and answers unpaid (result "0"); only a test's own setPaid(true) makes it answer paid ("1").
package charge.net;

public class ChargeTask
{
	private static boolean paid = false;

	private String result = null;

	/** For tests only: makes the tasks started after this answer paid (true) or unpaid (false). */
	public static void setPaid(boolean answer)
	{
		paid = answer;
	}

	/** Runs the charge; its outcome is then in getResult(). */
	public void start()
	{
		this.result = paid ? "1" : "0";
	}

	/** "1" when the charge was paid, null before start(). */
	public String getResult()
	{
		return this.result;
	}

	/** The SDK's billing tip for the confirm dialog; the stand-in has none. */
	public String getTipText()
	{
		return "";
	}
}
