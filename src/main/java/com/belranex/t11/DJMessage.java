/*
 * Drives a charge flow whose SMS fields, unit price and info text come from a pack record, which
 * is looked up once per instance from slices of getPackCode(). checkRule runs the parent's check
 * first. When the record carries both extra fields, it then shows a fee menu and a permission
 * prompt and sends one free SMS before the charged ones. The static hasExtraSms flag it sets
 * changes the counts that buildPayText and getSentCount report, and canSend sends each charged
 * SMS.
 */
package com.belranex.t11;

import com.downjoy.j2me.smspack.util.SMSPackInfoReader;
import com.downjoy.j2me.smspack.util.SMSPackInfoVO;

public abstract class DJMessage extends XMessage {

	/**
	 * Set while the instance is being built, so getPackCode() must already return at least eight
	 * characters. The code is cut into pieces of three, three and two characters, plus the
	 * remainder.
	 */
	SMSPackInfoVO packInfo = SMSPackInfoReader.b(getPackCode().substring(0, 3),
			getPackCode().substring(3, 6), getPackCode().substring(6, 8),
			getPackCode().substring(8),"2");
	/**
	 * Static, so once any instance sets it, every instance keeps the extra-SMS counting. The code
	 * here never sets it back to false.
	 */
	static boolean hasExtraSms = false;
	public int messageType = 2;

	private String buildConfirmText(String confirmCode) {
		StringBuffer sb = new StringBuffer();
		sb.append("是否允许程序“").append(getGameName()).append("”向号码");
		sb.append(confirmCode).append("发送免费短信？");
		return sb.toString();
	}

	public String[] loadOptions() {
		return new String[] { "点播", "返回" };
	}

	public int getDefaultColor() {
		return 0xFFFFFF;
	}

	public int getMinBalance() {
		return 0;
	}

	public int getTextColor() {
		return 0;
	}

	public String getTitleText() {
		return "点击“点播”，";
	}

	public String getFooterText() {
		return "";
	}

	public String getSubtitleText() {
		return packInfo.al();
	}

	public int getHighlightColor() {
		return 0;
	}

	public String getChannelCode() {
		return "888";
	}

	public boolean canSend(int choice) {
		return SMSChargeProxy.sendSms(getSubtitleText(), getExtraText());
	}

	public String getExtraText() {
		return packInfo.am();
	}

	public String buildPayText(int choice) {
		StringBuffer sb = new StringBuffer();
		sb.append("|");
		sb.append("需");
		sb.append(costs[choice] / getUnitPrice(choice));
		sb.append("条收费短信，");
		sb.append(getUnitPrice(choice));
		sb.append("元/条，");
		sb.append("合计").append(costs[choice]).append("元(不含通信费)，");
		sb.append("客服电话：010-55501234-100。");
		sb.append("|");
		sb.append(packInfo.aq());
		if (hasExtraSms) {
			sb.append("|");
			sb.append("您已经发送");
			sb.append(paidAmount / getUnitPrice(choice) + 1);
			sb.append("条短信，还需发送");
			sb.append(((costs[choice] - paidAmount) / getUnitPrice(choice)));
			sb.append("条短信，第一条免费短信是用来接收免费游戏信息。");
		} else {
			sb.append("|");
			sb.append("您已经发送");
			sb.append(paidAmount / getUnitPrice(choice));
			sb.append("条短信，还需发送");
			sb.append(((costs[choice] - paidAmount) / getUnitPrice(choice)));
			sb.append("条短信。");
		}
		return sb.toString();
	}

	public abstract String getPackCode();

	public void resetArrays() {
		super.resetArrays();
	}

	public abstract String getGameName();

	public int getUnitPrice(int choice) {
		return packInfo.an();
	}

	public int checkRule(int choice) {
		int s = super.checkRule(choice);
		if (s != 0) {
			return s;
		}
		// Only the presence of both extra fields turns the free-SMS step on. Otherwise the flag
		// keeps whatever value an earlier call left.
		if (packInfo.ap() != null && packInfo.ao() != null) {
			hasExtraSms = true;
		}
		if (hasExtraSms) {
			// Any refusal or failed send returns 2. Only a completed free SMS marks the choice and
			// lets the flow reach 0.
			if (this
					.runMenu(this.buildDialogText(choice), new String[] { "点播",
							"取消" }, choice)) {
				if (this.runMessage(buildConfirmText(packInfo.ap()),
						new String[] { "确定", "取消" }, true, false)) {
					if (SMSChargeProxy
							.sendSms(packInfo.ao() + "-" + costs[choice],
									packInfo.ap())) {
						this.markExtraSmsSent(choice);
					} else {
						return 2;
					}
				} else {
					return 2;
				}
			} else {
				return 2;
			}
		}

		return 0;
	}

	public String buildDialogText(int choice) {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getTitle(choice));
		sb.append(this.getOptionName(choice)); 
		sb.append("|");
		sb.append("需");
		sb.append(costs[choice] / getUnitPrice(choice));
		sb.append("条收费短信，");
		sb.append(getUnitPrice(choice));
		sb.append("元/条，");
		sb.append("合计").append(costs[choice]).append("元(不含通信费)，");
		sb.append("客服电话：010-55501234-100。");
		sb.append("|");
		sb.append(packInfo.aq());
		sb.append("|");

		sb.append("您已经发送");
		sb.append(paidAmount / getUnitPrice(choice));
		sb.append("条短信，还需发送");
		sb.append((costs[choice] - paidAmount) / getUnitPrice(choice) + 1);
		sb.append("条短信，第一条免费短信是用来接收免费游戏信息。");

		return sb.toString();
	}

	public int getSentCount(int choice) {
		if (hasExtraSms) {
			// The free SMS counts as one sent. With paidAmount 6 and unit price 2, this gives 4.
			return paidAmount / getUnitPrice(choice) + 1;
		} else {
			return paidAmount / getUnitPrice(choice);
		}
	}

	public void sendOne(int k) {
		super.sendOne(k);
	}

}
