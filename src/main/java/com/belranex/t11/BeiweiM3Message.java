/*
 * Builds the charge message for this billing variant. canSend passes the message's getters and the
 * item total for the chosen option to SMSChargeProxy.requestCharge. buildPayText states the unit
 * price, the message count, the total and the number of the next message, and subclasses supply
 * the closing footer.
 */
package com.belranex.t11;

public abstract class BeiweiM3Message extends XMessage {

	public int messageType = 1;
	public String[] loadOptions() {
		return new String[] {"确认","返回"};
	}
	public int getDefaultColor() {
		return 0xFFFFFF;
	}

	public String[] buttonLabels = {"确认","取消"};

	public boolean canSend(int choice) {
		return SMSChargeProxy.requestCharge(getSubtitleText(), getExtraText(),
				getBarHeightValue(), getChannelCode(), getLineSpacing(),
				getVersion(), itemTotals[choice], null);
	}

	public String buildPayText(int choice) {
		        StringBuffer sb = new StringBuffer();
		        sb.append("信息费").append(getUnitPrice(choice)).append("元/条（共").append(costs[choice]/getUnitPrice(choice));
		        sb.append("条，合计").append(costs[choice]).append("元）");
		        sb.append("|");
		        sb.append("需支付").append(costs[choice]).append("元,");
		        sb.append("共需发送").append(costs[choice]/getUnitPrice(choice));
		        // The next message number is the messages already paid for plus one. With
		        // paidAmount 4 and unit price 2, it shows 3.
		        sb.append("条扣费短信，请点击确认发送第").append(paidAmount/getUnitPrice(choice)+1);
		        sb.append("条。");
		        sb.append("|");
		        sb.append(getFooter());
		        return sb.toString();
	}

	public abstract String getFooter();

}
