/*
 * Runs a charge flow for a numbered option. handleChoice first shows a connecting message, and
 * succeeds at once when checkRule gives 1 or 2. Otherwise it creates a ChargeTask and asks the
 * user to confirm a label made of the option name plus that task's tip text. It then starts the
 * task and counts a result of "1" as success, ending in sendOne; a declined menu or any other
 * result ends in showFailure.
 */
package com.belranex.t11;

import charge.net.ChargeTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public abstract class YiChaMessage extends XMessage {

	ChargeTask loader = null;
	public String[] buttonLabels = new String[] { "确认", "取消" };

	/**
	 * Reads the whole resource into one string, dropping CR (13) and LF (10) bytes before UTF-8
	 * decoding, so the bytes "ab\r\ncd" give "abcd"; a null stream gives "".
	 */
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
		String[] okButton = new String[] { "", "" };
		runMessage("联网中..", okButton, false, true);
		if (checkRule(index) == 2 || checkRule(index) == 1) {
			ok = true;
		} else {
			// buildLabel below reaches buildPayText, which reads loader, so loader has to be
			// assigned before the label is built.
			loader = new ChargeTask();
			if (loader != null) {
				String label = buildLabel(index);
				boolean ret = runMenu(label, buttonLabels, index);
				if (!ret) {
					showFailure(index);
				} else {
					loader.start();
					ok = loader.getResult().equals("1");
					if (ok) {
						sendOne(index);
					} else {
						showFailure(index);
					}
				}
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

	@Override
	public String buildPayText(int index) {
		return loader.getTipText();
	}
}
