// Stand-in for the phone's SMS charging service that the billing backends send through.
// It sends nothing and answers unpaid (every send fails); only a test's own setPaid(true) makes it answer paid.
package com.belranex.t11;

public class SMSChargeProxy
{
	private static boolean paid = false;

	/** For tests only: makes every charge below answer paid (true) or unpaid (false). */
	public static void setPaid(boolean answer)
	{
		paid = answer;
	}

	/** Sends the SMS body to the number; true when it went out. */
	public static boolean sendSms(String body, String number)
	{
		return paid;
	}

	/** Charges one SMS (command, service number) for the game, channel, product, version and item; true when paid. */
	public static boolean requestCharge(String command, String number, int gameId, String channel, int productId,
			int version, int itemCode, String extra)
	{
		return paid;
	}

	/** Obfuscated member: charges the configured code with its parameter (per-use charge); true when paid. */
	public static boolean j(String code, String param)
	{
		return paid;
	}

	/** Obfuscated member: charges the configured code with its parameter (charge type 1); true when paid. */
	public static boolean k(String code, String param)
	{
		return paid;
	}
}
