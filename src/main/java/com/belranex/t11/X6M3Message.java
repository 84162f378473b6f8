/*
 * Charges in-game purchases by premium SMS, choosing among six numbered charging channels, each
 * with its own short code, provider text and daily and monthly caps. resetArrays reads the SMS
 * service centre number and picks an ordered list of channels from it. canSend asks SMSChargeProxy
 * to send one charge, adds unitPrice to the channel's daily and monthly counters, then moves to
 * the next channel still under its caps. The counters, the last date seen and the channel order
 * are static, so every instance shares them. writeState and readState persist them, and
 * refreshDailyCounters clears them when the day or month changes.
 */
package com.belranex.t11;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class X6M3Message extends XMessage {
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;
    private static final int FLAG_ON = 1;
    private static final int FLAG_OFF = 0;
    /**
     * Indexed by channel slot 0..5: column 0 is the text getSubtitleText returns and column 1 the
     * number getExtraText returns, both passed to the charge request.
     */
    private static final String[][] shortCodes = {{"X875 ", "10661098"}, {"8827 ", "106698812"}, {"8086 ", "10660122036"}, {"X875 ", "10661098"}, {"6811 ", "10669516"}, {"A8086", "10660122655"}};
    /**
     * Per-slot caps as {daily, monthly}, in the same units as unitPrice; e.g. slot 1 stops being
     * chosen after 15 a day or 30 a month.
     */
    private static final int[][] channelLimits = {{100, 100}, {15, 30}, {30, 40}, {15, 30}, {100, 100}, {50, 200}};
    /**
     * Per-slot provider name, service name and service phone, joined into the confirmation text by
     * buildPriceDescription.
     */
    private static final String[][] providerInfo = {{"\u5317\u4eac\u5317\u7eac\u901a\u4fe1", "\u77ed\u4fe1\u4e92\u52a8", "4007361098"}, {"\u5317\u4eac\u5b87\u5b99\u4e4b\u8baf", "\u54a8\u8be2\u4e2d\u5fc3", "010-82349399"}, {"\u5168\u5929\u901a", "\u6e38\u620f\u98ce\u4e91\u699c", "4008185558"}, {"\u5317\u4eac\u5317\u7eac\u901a\u4fe1", "\u77ed\u4fe1\u4e92\u52a8", "4007361098"}, {"\u5317\u4eac\u5317\u7eac\u901a\u4fe1", "\u77ed\u4fe1\u4e92\u52a8", "4007361098"}, {"\u5168\u5929\u901a", "\u6e38\u620f\u98ce\u4e91\u699c", "4008185558"}};
    /**
     * Date of the last counter refresh; Calendar.MONTH is zero-based, so lastMonth is too.
     */
    private static int lastYear = 0;
    private static int lastMonth = 0;
    private static int lastDay = 0;
    /**
     * Amount charged per slot today and this month, reset by refreshDailyCounters and compared
     * against channelLimits in nextChannel.
     */
    private static int[] dailySent = new int[6];
    private static int[] monthlySent = new int[6];
    /**
     * Static list of slots in the order they are tried; channelIndex points into this list, not
     * directly at a slot.
     */
    private static int[] channelOrder = {SLOT_1, SLOT_2, SLOT_0};
    /**
     * Amount added to the counters per successful send, and the price shown in
     * buildPriceDescription.
     */
    public int unitPrice = SLOT_1;
    public String[] buttonLabels = {"\u70b9\u64ad", "\u53d6\u6d88"};
    /**
     * Position in channelOrder of the channel used for the next charge.
     */
    private int channelIndex = SLOT_0;
    boolean chargeOk = false;

    // Picks the channel order from the SMS service centre number; operator code 138 has its own table.
    private int[] parseChannelOrder(String smsc) {
        // Null or empty gives only slot 2. Otherwise, for example, "+8613800991234" gives operator
        // code 138 and region 99, so build_order returns {0, 2, 1}.
        return smsc != null && !smsc.equals("") ? parseOperatorCode(smsc) != 138 ? defaultChannels(smsc) : build_order(smsc) : new int[]{SLOT_2};
    }

    /**
     * Non-138 operators: regions 11 and 38 use slot 5 only, every other region (including the 0
     * returned on a parse failure) uses slots 4 then 5.
     */
    private int[] defaultChannels(String smsc) {
        switch (parseRegionCode(smsc)) {
            case 11:
            case 38:
                return new int[]{SLOT_5};
            default:
                return new int[]{SLOT_4, SLOT_5};
        }
    }

    /**
     * Maps the two-digit region code to the slots allowed there and their order; unknown regions
     * fall back to slot 2 alone.
     */
    private int[] build_order(String smsc) {
        switch (parseRegionCode(smsc)) {
            case 1:
            case 85:
                return new int[]{SLOT_1, SLOT_2, SLOT_0};
            case 10:
            case 31:
            case 33:
                return new int[]{SLOT_1};
            case 20:
            case 29:
            case 43:
            case 45:
            case 53:
            case 54:
            case 63:
            case 66:
            case 69:
            case 75:
            case 76:
            case 77:
            case 87:
            case 88:
            case 91:
            case 95:
                return new int[]{SLOT_0, SLOT_1, SLOT_2};
            case 21:
            case 28:
            case 37:
            case 39:
            case 47:
            case 48:
            case 57:
            case 58:
            case 81:
            case 82:
            case 83:
            case 89:
            case 90:
            case 97:
            case 99:
                return new int[]{SLOT_0, SLOT_2, SLOT_1};
            case 22:
                return new int[]{SLOT_0, SLOT_1};
            case 23:
            case 70:
            case 79:
                return new int[]{SLOT_1, SLOT_2};
            case 24:
            case 41:
            case 42:
                return new int[]{SLOT_1, SLOT_2, SLOT_3};
            case 25:
            case 51:
            case 52:
            case 93:
            case 94:
                return new int[]{SLOT_2, SLOT_1, SLOT_0};
            case 27:
            case 71:
            case 72:
                return new int[]{SLOT_3, SLOT_2};
            case 34:
            case 35:
            case 55:
            case 56:
                return new int[]{SLOT_2, SLOT_0, SLOT_1};
            case 59:
                return new int[]{SLOT_2, SLOT_1};
            case 73:
            case 74:
                return new int[]{SLOT_2, SLOT_0};
            default:
                return new int[]{SLOT_2};
        }
    }

    private int parseOperatorCode(String smsc) {
        try {
            // Takes the three characters starting 11 from the end; a string shorter than 11 or
            // with non-digits there throws and yields 0, which never matches 138.
            int code = Integer.parseInt(smsc.substring(smsc.length() - 11, smsc.length() - 8));
            System.out.println(smsc + " " + code);
            return code;
        } catch (Exception e) {
            return SLOT_0;
        }
    }

    private int parseRegionCode(String smsc) {
        try {
            // Takes the two characters sitting 6 and 5 places from the end; any parse failure
            // returns 0, which lands on each switch's default branch.
            int code = Integer.parseInt(smsc.substring(smsc.length() - 6, smsc.length() - 4));
            System.out.println(smsc + " " + code);
            return code;
        } catch (Exception e) {
            return SLOT_0;
        }
    }

    /**
     * Compares today's date with the stored one before counters are read or increased, so a new
     * day or month starts from zero.
     */
    private void refreshDailyCounters() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // A year or month change clears both daily and monthly counters; a day change within the
        // same month clears only the daily ones.
        if (year != lastYear || month != lastMonth) {
            for (int i = SLOT_0; i < 6; i += SLOT_1) {
                dailySent[i] = SLOT_0;
                monthlySent[i] = SLOT_0;
            }
        } else if (day != lastDay) {
            for (int i2 = SLOT_0; i2 < 6; i2 += SLOT_1) {
                dailySent[i2] = SLOT_0;
            }
        }
        lastYear = year;
        lastMonth = month;
        lastDay = day;
    }

    // Advances to the next channel still under its daily and monthly limits, or back to the start.
    private int nextChannel(int[] order) {
        // Steps forward modulo the list length. If every other entry is over a cap, the loop stops
        // back at the starting entry and returns it even though that entry may be over its cap
        // too.
        int start = this.channelIndex;
        do {
            this.channelIndex += SLOT_1;
            this.channelIndex %= order.length;
            // Without this check the loop would never end once every channel in the list is over a
            // cap.
            if (start == this.channelIndex) {
                break;
            }
        } while (monthlySent[order[this.channelIndex]] >= channelLimits[order[this.channelIndex]][SLOT_1] || dailySent[order[this.channelIndex]] >= channelLimits[order[this.channelIndex]][SLOT_0]);
        return this.channelIndex;
    }

    /**
     * Writes channelIndex, the stored date, then daily and monthly counts interleaved per slot;
     * readState must read them back in exactly this order.
     */
    @Override
    public void writeState(DataOutputStream output) throws IOException {
        super.writeState(output);
        output.writeInt(this.channelIndex);
        output.writeInt(lastYear);
        output.writeInt(lastMonth);
        output.writeInt(lastDay);
        for (int i = SLOT_0; i < 6; i += SLOT_1) {
            output.writeInt(dailySent[i]);
            output.writeInt(monthlySent[i]);
        }
    }

    @Override
    public String[] loadOptions() {
        return new String[]{"\u70b9\u64ad", "\u8fd4\u56de"};
    }

    /**
     * 16777215 is 0xFFFFFF, white in RGB.
     */
    @Override
    public int getDefaultColor() {
        return 16777215;
    }

    @Override
    public String getSubtitleText() {
        // Reads through channelOrder, so it assumes channelIndex is below the length of the
        // current order list.
        return shortCodes[channelOrder[this.channelIndex]][SLOT_0];
    }

    @Override
    public String getExtraText() {
        return shortCodes[channelOrder[this.channelIndex]][SLOT_1];
    }

    @Override
    public void resetArrays() {
        super.resetArrays();
        // The service centre number comes from a system property; when it is absent the order
        // falls back to slot 2 alone.
        channelOrder = parseChannelOrder(System.getProperty("wireless.messaging.sms.smsc"));
    }

    @Override
    public void loadState() {
        super.loadState();
        // Clears counters that a restored date shows to be out of date.
        refreshDailyCounters();
    }

    /**
     * Builds the confirmation text from the current channel's provider row and unitPrice.
     */
    public String buildPriceDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append("\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531");
        sb.append(providerInfo[channelOrder[this.channelIndex]][SLOT_0]);
        sb.append("\u516c\u53f8\u63d0\u4f9b\u7684");
        sb.append(providerInfo[channelOrder[this.channelIndex]][SLOT_1]);
        sb.append("\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39");
        sb.append(this.unitPrice);
        sb.append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a");
        sb.append(providerInfo[channelOrder[this.channelIndex]][SLOT_2]);
        return sb.toString();
    }

    /**
     * Mirrors writeState field for field; the counters go into the shared static arrays.
     */
    @Override
    public void readState(DataInputStream input) throws IOException {
        super.readState(input);
        this.channelIndex = input.readInt();
        lastYear = input.readInt();
        lastMonth = input.readInt();
        lastDay = input.readInt();
        for (int i = SLOT_0; i < 6; i += SLOT_1) {
            dailySent[i] = input.readInt();
            monthlySent[i] = input.readInt();
        }
    }

    @Override
    public boolean canSend(int itemIndex) {
        // The charge goes out on the current channel's short code and number;
        // itemTotals[itemIndex] is passed as the item value.
        this.chargeOk = SMSChargeProxy.requestCharge(getSubtitleText(), getExtraText(), getBarHeightValue(), getChannelCode(), getLineSpacing(), getVersion(), itemTotals[itemIndex], null);
        if (this.chargeOk) {
            // Refreshing first means the new charge is never added onto a previous day's or
            // month's totals.
            refreshDailyCounters();
            dailySent[channelOrder[this.channelIndex]] = dailySent[channelOrder[this.channelIndex]] + this.unitPrice;
            monthlySent[channelOrder[this.channelIndex]] = monthlySent[channelOrder[this.channelIndex]] + this.unitPrice;
            // Rotates only after a successful charge, so a failed send is retried on the same
            // channel.
            this.channelIndex = nextChannel(channelOrder);
        }
        return this.chargeOk;
    }

    @Override
    public String buildPayText(int index) {
        // Two texts: if paidAmount is below the cost, it tells how many SMS are needed and which
        // one is next; otherwise it offers to pay from the balance.
        StringBuffer message = new StringBuffer();
        message.append("\u9700\u652f\u4ed8");
        message.append(costs[index]);
        if (paidAmount < costs[index]) {
            message.append("\u5143\uff0c\u5171\u9700\u8981\u53d1\u9001");
            // Number of messages is cost divided by unit price, e.g. cost 4 at unit price 2 gives
            // 2 messages.
            message.append(costs[index] / getUnitPrice(index));
            message.append("\u6761\u6263\u8d39\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d39");
            message.append(getUnitPrice(index));
            message.append("\u5143/\u6761\uff08\u5171");
            message.append(costs[index] / getUnitPrice(index));
            message.append("\u6761\uff0c\u5408\u8ba1");
            message.append(costs[index]);
            message.append("\u5143\uff09\u8bf7\u70b9\u51fb\u70b9\u64ad\u53d1\u9001\u7b2c");
            // Ordinal of the next message: with paidAmount 2 and unit price 2 this gives 2.
            message.append((paidAmount / getUnitPrice(index)) + SLOT_1);
            message.append("\u6761\u3002|");
            message.append(buildPriceDescription());
        } else {
            // Shown when the balance already covers the cost, so no SMS is needed.
            message.append("\u5143\u3002\u60a8\u672c\u6e38\u620f\u4e2d\u77ed\u4fe1\u8d26\u6237\u4f59\u989d\u4e3a");
            message.append(paidAmount);
            message.append("\u5143\u3002\u70b9\u51fb\u786e\u8ba4\u65e0\u9700\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u5b8c\u6210\u672c\u6b21\u652f\u4ed8\uff0c\u8d39\u7528\u5728\u672c\u6e38\u620f\u77ed\u4fe1\u8d26\u6237\u4f59\u989d\u4e2d\u6263\u9664\u3002");
        }
        return message.toString();
    }
}
