/*
 * Charges for an option with a code and a parameter read once, at construction, from resources.
 * After the user confirms a label of option name plus tip text, handleChoice passes both to
 * SMSChargeProxy.k when getChargeType(0) is 1 and to SMSChargeProxy.j otherwise. A true result
 * leads to sendOne; a false result or a declined menu leads to showFailure.
 */
package com.belranex.t11;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public abstract class YiChaMovingMessage extends XMessage {

	public String[] buttonLabels = new String[] { "确认", "取消" };
	private String chargeCode = null;
	private String chargeParam = null;
	private String tipText = null;

	/**
	 * Config is loaded here, so the tip text and charge values stay fixed for the object's life.
	 */
	public YiChaMovingMessage() {
		loadConfig();
	}

	public static String readResource(String path) {
		InputStream is = MIDPHelper.b(path.getClass(), path);
		if (is != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			String str = "";
			try {
				int ch;
				while ((ch = is.read()) != -1) {
					if (ch != 13 && ch != 10) {
						bos.write(ch);
					}
				}
				byte[] dat = bos.toByteArray();
				str = new String(dat, "UTF-8");
				is.close();
				bos.close();
				return str;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}
		return "";
	}

	private static final String YICHA_PATH = "/yicha.txt";
	private static final String YICHA_TIP_PATH = "/yichaTip.txts";

	@Override
	public String buildLabel(int index) {
		return getOptionName(index) + buildPayText(index);
	}

	@Override
	public String getTitle(int index) {
		return "";
	}

	@Override
	public boolean handleChoice(int index) {
		boolean ok = false;
		String label = buildLabel(index);
		boolean ret = runMenu(label, buttonLabels, index);
		if (!ret) {
			showFailure(index);
		} else {
			// The charge type is always looked up for index 0, not for the chosen option.
			if (getChargeType(0) == 1) {
				ok = SMSChargeProxy.k(chargeCode, chargeParam);
			} else {
				ok = SMSChargeProxy.j(chargeCode, chargeParam);
			}
			if (ok) {
				sendOne(index);
			} else {
				showFailure(index);
			}
		}
		return ok;
	}

	@Override
	public String[] loadOptions() {
		return new String[] { "确认", "返回" };
	}

	@Override
	public boolean canSend(int index) {
		return false;
	}

	@Override
	public int getDefaultColor() {
		return 0xFFFFFF;
	}

	@Override
	public int getMinBalance() {
		return 0;
	}

	/**
	 * Reads the tip text and the "code|param" charge configuration.
	 */
	public void loadConfig() {
		tipText = YiChaMovingMessage.readResource("/yichaTip.txt");
		if (tipText.endsWith("\r")) {
			tipText = tipText.substring(0, tipText.length() - 1);
		}
		// Splits "code|param" at the first "|", so "A|B" gives code "A" and param "B". With no
		// "|", pos is -1: chargeParam gets the whole text and substring(0, -1) throws out of the
		// constructor. A missing resource reads as "" and fails the same way.
		String config = YiChaMovingMessage.readResource(YICHA_PATH);
		int pos = config.indexOf("|");
		chargeParam = config.substring(pos + 1);
		chargeCode = config.substring(0, pos);
	}

	@Override
	public String buildPayText(int index) {
		return tipText;
	}
}
