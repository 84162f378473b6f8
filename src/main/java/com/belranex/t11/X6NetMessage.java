/*
 * Charges purchases over the network instead of by SMS. canSend first makes sure a session key
 * exists and is recent, fetching one from a login URL when needed. It then sends a pay request and
 * reads the first character of the reply as the result. Both requests go through httpRequest,
 * which runs the shared static XNetWork on its own thread and polls its status while drawing a
 * loading text. The session key and login time are persisted by writeState and readState.
 */
package com.belranex.t11;

import com.belranex.t11.net.XNetWork;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class X6NetMessage extends XMessage {
    private static final String gatewayHost = "gmp.i139.cn";
    /**
     * Request path for login; parseSessionKey pulls the session key out of the reply.
     */
    private static final String loginPath = "bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&fid=1000";
    public static final long SESSION_TIMEOUT_MS = 300000;
    private static final int maxPollCount = 600;
    private static final String payHost = "pay.51shouyou.com";
    private static final String agencyPath = "agency_fund.php?";
    /**
     * Shared by every instance and replaced by each constructor call, so the most recently built
     * message owns it.
     */
    public static XNetWork netWork;
    /**
     * Loading texts cycled by httpRequest while a request is pending.
     */
    private static final String[][] loadingDots = {{"\u6570\u636e\u4e0b\u8f7d\u4e2d"}, {"\u3002\u6570\u636e\u4e0b\u8f7d\u4e2d\u3002"}, {"\u3002\u3002\u6570\u636e\u4e0b\u8f7d\u4e2d\u3002\u3002"}, {"\u3002\u3002\u3002\u6570\u636e\u4e0b\u8f7d\u4e2d\u3002\u3002\u3002"}};
    String sessionKey = "";
    /**
     * Set only after a successful payment in canSend, not at login, so the 300000 ms window in
     * ensureLoggedIn runs from the last successful payment.
     */
    long lastLoginTime = 0;

    public X6NetMessage() {
        netWork = new XNetWork();
    }

    /**
     * Query string for the pay request: product id, tracking fields, session key as uid and
     * unitWeights[index] as the amount, with scene left empty.
     */
    private String buildPayUrl(int index) {
        StringBuffer url = new StringBuffer();
        url.append(agencyPath);
        url.append("pid=");
        url.append(getProductId());
        url.append("&porder=");
        url.append(buildTrackingParams(index));
        url.append("&uid=");
        url.append(this.sessionKey);
        url.append("&Amt=");
        url.append(unitWeights[index]);
        url.append("&scene=");
        return url.toString();
    }

    private boolean processPayResult(int index) {
        String response = fetchPayResponse(buildPayUrl(index));
        int errorCode = 0;
        try {
            // A missing, empty or non-digit first character leaves errorCode at 0, which the
            // default branch treats as failure.
            errorCode = Integer.parseInt(response.substring(0, 1));
        } catch (Exception e) {
        }
        switch (errorCode) {
            case 1:
                return true;
            case 2:
                // For code 2 the last four characters choose the message; the "21000" returned on
                // no reply gives 1000, which matches no case, so the default network-failure text
                // is kept.
                int failureCode = Integer.parseInt(response.substring(response.length() - 4, response.length()));
                String message = "\u7f51\u7edc\u95ee\u9898\uff0c\u5145\u503c\u5931\u8d25\u3002";
                switch (failureCode) {
                    case 1001:
                        message = "\u4ee3\u6536\u7cfb\u7edf\u9519\u8bef";
                        break;
                    case 1002:
                        message = "\u4ee3\u6536\u5145\u503c\u5931\u8d25";
                        break;
                    case 1003:
                        message = "\u4ee3\u6536\u8d2d\u4e70\u9053\u5177\u5931\u8d25";
                        break;
                    case 1004:
                        message = "\u4ee3\u6536\u8d2d\u4e70\u9053\u5177\u91d1\u989d\u4e0d\u7b26\u6216\u8005\u4e0d\u6b63\u786e";
                        break;
                    case 1005:
                        message = "\u5145\u503c\u8d85\u8fc7\u9650\u989d";
                        break;
                    case 1006:
                        message = "\u65e0\u7528\u6237\u4f2a\u7801ID";
                        break;
                    case 1007:
                        message = "\u6e20\u9053ID\u4e0d\u5b58\u5728";
                        break;
                    case 1008:
                        message = "\u8f93\u5165\u6570\u636e\u975e\u6cd5";
                        break;
                    case 1009:
                        message = "\u4e0d\u5141\u8bb8\u6d88\u8d39\u8be5\u9053\u5177\u3002";
                        break;
                }
                runMessage(message, new String[]{"确定", ""}, true, true);
                return false;
            default:
                return false;
        }
    }

    private String fetchPayResponse(String url) {
        netWork.init();
        byte[] data = httpRequest(url, payHost, useGprsQuota(), "GET");
        // A null body becomes "21000" so processPayResult handles a failed request as error code
        // 2.
        if (data == null) {
            return "21000";
        }
        return new String(data);
    }

    // Starts the request on a background thread and polls its status, showing a loading text meanwhile.
    private byte[] httpRequest(String url, String host, boolean digest, String method) {
        // Status 1 means pending, 3 means a body is ready and 4 means failure; only pending polls
        // count toward maxPollCount.
        byte[] result = null;
        netWork.setUrl(url);
        netWork.setHost(host);
        netWork.setOnline(digest);
        netWork.setMethod(method);
        netWork.setStatus(1);
        new Thread(netWork).start();
        int s = 0;
        while (true) {
            if (s >= maxPollCount) {
                break;
            }
            switch (netWork.getStatus()) {
                case 1:
                    beginPaint();
                    // The text changes every 10 polls, e.g. poll 25 gives index 2.
                    showButtons(loadingDots[(s / 10) % loadingDots.length], new String[]{"", ""});
                    s++;
                    repaintScreen();
                    break;
                case 3:
                    result = netWork.getResponseBody();
                    return result;
                case 4:
                    runMessage("CODE : " + XNetWork.lastResponseCode, items, true, true);
                    return null;
            }
        }
        // After 600 pending polls status 2 is set on the worker and null is returned.
        netWork.setStatus(2);
        return result;
    }

    private boolean ensureLoggedIn() {
        // Logs in again when 300000 ms (the SESSION_TIMEOUT_MS value) have passed or no key is
        // held.
        if (System.currentTimeMillis() - this.lastLoginTime >= 300000 || this.sessionKey == null || this.sessionKey.equals("")) {
            netWork.init();
            byte[] data = httpRequest(loginPath, gatewayHost, useGprsQuota(), "GET");
            if (data != null) {
                this.sessionKey = parseSessionKey(data);
                if (this.sessionKey == null) {
                    // The key is reset to "" rather than left null, which keeps writeUTF in
                    // writeState from failing and forces a new login next time.
                    this.sessionKey = "";
                    runMessage("网络连接有问题，请检查网络。", new String[]{"确定", ""}, true, true);
                    return false;
                }
            } else {
                runMessage("网络连接有问题，请检查网络。", new String[]{"确定", ""}, true, true);
                return false;
            }
        }
        return true;
    }

    private String parseSessionKey(byte[] body) {
        String token = null;
        try {
            token = new String(body);
            // Takes the third '|'-separated field of the reply; any exception here, such as too
            // few fields, makes the method return null.
            token = splitText(token, '|', '0', '0', '0', 10000)[2];
            // Keeps the text between "userId=" and "key", then trims it.
            token = token.substring(token.indexOf("userId=") + 7, token.indexOf("key"));
            token = token.trim();
        } catch (Exception e) {
            e.printStackTrace();
            token = null;
        }
        return token;
    }

    public String buildTrackingParams(int i) {
        // Fields are joined as NAME:value with commas, written as %3A and %2C because the result
        // is placed inside a URL query value.
        StringBuffer params = new StringBuffer();
        params.append("GID");
        params.append("%3A");
        params.append(getBarHeightValue());
        params.append("%2C");
        params.append("CID");
        params.append("%3A");
        params.append(getChannelCode());
        params.append("%2C");
        params.append("TID");
        params.append("%3A");
        params.append(itemTotals[i]);
        params.append("%2C");
        params.append("PID");
        params.append("%3A");
        params.append(getLineSpacing());
        params.append("%2C");
        params.append("VID");
        params.append("%3A");
        params.append(getVersion());
        return params.toString();
    }

    /**
     * The session key and login time follow the parent's data and must be read back in the same
     * order.
     */
    @Override
    public void writeState(DataOutputStream output) throws IOException {
        super.writeState(output);
        output.writeUTF(this.sessionKey);
        output.writeLong(this.lastLoginTime);
    }

    /**
     * Blocks the caller, redrawing white text on a black 240x320 area each frame until cancel is
     * pressed.
     */
    public void showMessage(String text, int x, int y) {
        boolean exit = false;
        while (!exit) {
            beginPaint();
            getGraphics().setColor(0);
            getGraphics().fillRect(0, 0, 240, 320);
            getGraphics().setColor(16777215);
            getGraphics().drawString(text, x, y, 0);
            exit = isCancelPressed();
            repaintScreen();
        }
    }

    @Override
    public int getDefaultColor() {
        return 16777215;
    }

    @Override
    public String getSubtitleText() {
        return null;
    }

    @Override
    public String getExtraText() {
        return null;
    }

    public abstract boolean useGprsQuota();

    public String getProductId() {
        return "PARTNER_ID";
    }

    @Override
    public void readState(DataInputStream input) throws IOException {
        super.readState(input);
        this.sessionKey = input.readUTF();
        this.lastLoginTime = input.readLong();
    }

    /**
     * Needs a valid session before paying; a failed login shows a message and returns false
     * without sending a pay request.
     */
    @Override
    public boolean canSend(int investmentIndex) {
        if (ensureLoggedIn()) {
            boolean success = processPayResult(investmentIndex);
            if (success) {
                this.lastLoginTime = System.currentTimeMillis();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only the cost is shown, since this path has no per-message count or balance text.
     */
    @Override
    public String buildPayText(int index) {
        StringBuffer sb = new StringBuffer();
        sb.append("\u9700\u8054\u7f51\u6263\u9664\u8d39\u7528");
        sb.append(costs[index]);
        sb.append("\u5143\uff08\u4e0d\u542bGPRS\u6d41\u91cf\u8d39\u7528\uff09\u3002");
        return sb.toString();
    }
}
