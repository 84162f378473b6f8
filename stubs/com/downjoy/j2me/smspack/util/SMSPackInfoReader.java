// Stand-in for the outside SMS-pack SDK's reader (com.downjoy.j2me.smspack.util.SMSPackInfoReader, obfuscated).
// It knows no real pack: it answers with placeholder routes (see SMSPackInfoVO), so nothing is ever charged.
package com.downjoy.j2me.smspack.util;

public class SMSPackInfoReader
{
	/** Obfuscated member: the SMS pack for the pack code given in four parts, and the pack type. */
	public static SMSPackInfoVO b(String part1, String part2, String part3, String rest, String type)
	{
		return new SMSPackInfoVO(part1 + part2 + part3 + rest);
	}
}
