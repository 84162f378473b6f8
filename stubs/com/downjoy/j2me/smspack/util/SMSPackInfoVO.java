// Stand-in for the outside SMS-pack SDK's pack record (com.downjoy.j2me.smspack.util.SMSPackInfoVO, obfuscated).
// Placeholder values: the pack code as SMS body, a zero number, 2 yuan per SMS, and an extra (free) SMS row.
package com.downjoy.j2me.smspack.util;

public class SMSPackInfoVO
{
	private static final String NUMBER = "00000000000";

	private final String code;

	SMSPackInfoVO(String code)
	{
		this.code = code;
	}

	/** Obfuscated member: the SMS body. */
	public String al()
	{
		return this.code;
	}

	/** Obfuscated member: the SMS number. */
	public String am()
	{
		return NUMBER;
	}

	/** Obfuscated member: the price of one SMS in yuan. */
	public int an()
	{
		return 2;
	}

	/** Obfuscated member: the body of the extra (free) SMS. */
	public String ao()
	{
		return this.code;
	}

	/** Obfuscated member: the number of the extra (free) SMS. */
	public String ap()
	{
		return NUMBER;
	}

	/** Obfuscated member: the fee text for the confirm dialog. */
	public String aq()
	{
		return "";
	}
}
