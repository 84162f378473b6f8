/*
 * Performs one HTTP exchange per run on an instance the caller configures. The caller calls init,
 * which clears the fields and sets STATE_INIT, then sets url, host, method, the online flag and an
 * optional request body, runs the instance (usually on its own thread) and polls getStatus.
 * sendRequest moves the status to STATE_STARTED, then to STATE_DONE with the body stored, or to
 * STATE_FAILED on a non-200 code or any exception. Another thread may set STATE_CANCELLED to stop
 * the body read. lastResponseCode is static, so all instances share it.
 */
package com.belranex.t11.net;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XNetWork implements Runnable {

	public static final int STATE_NONE = -1;
	public static final int STATE_INIT = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_CANCELLED = 2;
	public static final int STATE_DONE = 3;
	public static final int STATE_FAILED = 4;
	public static int lastResponseCode = 0;

	private byte[] requestBody = null;
	private byte[] responseBody = null;
	/**
	 * Volatile so that a cancel set from another thread is seen by the read loop in sendRequest.
	 */
	private volatile int status = STATE_NONE; // 0：初始化；1：开始
										// 2：取消，终止网络连接；3：正常结束；4：异常结束
	private String url = null;
	private String host = null;
	private boolean online = false;
	private String method = "GET";

	private HttpConnection openConnection(String url, String host, boolean online) {
		HttpConnection hc = null;
		try {
			if (online) {
				// In online mode the request goes to the gateway named by the
				// "xnetwork.wap.gateway" system property, or the default given here, with the real
				// host passed in the X-Online-Host header.
				hc = (HttpConnection) Connector.open("http://" + System.getProperty("xnetwork.wap.gateway", "10.0.0.172:80") + "/" + url, Connector.READ_WRITE, true);
				hc.setRequestProperty("X-Online-Host", host);
			} else {
				hc = (HttpConnection) Connector.open("http://" + host + "/" + url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hc;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStatus(int status) {
		this.status = status;
		System.out.println("HTTP_STATUS : " + status);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public boolean isOnline() {
		return online;
	}

	public void sendRequest(String url, String host, boolean online, String method) {
		OutputStream os = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		HttpConnection hc = null;
		setStatus(STATE_STARTED);
		try {
			// A null connection from openConnection makes the next line throw, and the catch turns
			// that into STATE_FAILED.
			hc = openConnection(url, host, online);
			hc.setRequestMethod(method);
			if (getRequestBody() != null) {
				os = hc.openOutputStream();
				os.write(getRequestBody());
				os.close();
			}
			if (hc.getResponseCode() == 200) {
				is = hc.openInputStream();
				bos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1 && getStatus() != STATE_CANCELLED) {
					bos.write(ch);
				}
				// On cancel the status stays STATE_CANCELLED and the stored response body is left
				// unchanged.
				if (getStatus() != STATE_CANCELLED) {
					setResponseBody(bos.toByteArray());
					setStatus(STATE_DONE);
				}
			} else {
				setStatus(STATE_FAILED);
			}
			lastResponseCode = hc.getResponseCode();
		} catch (Exception ex) {
			ex.printStackTrace();
			setStatus(STATE_FAILED);
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public byte[] getRequestBody() {
		return requestBody;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public String getHost() {
		return host;
	}

	public String getMethod() {
		return method;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * method is not reset here, so it carries over from the previous request.
	 */
	public void init() {
		setRequestBody(null);
		setResponseBody(null);
		setUrl(null);
		setHost(null);
		setOnline(false);
		setStatus(STATE_INIT);
	}

	public void setRequestBody(byte[] requestBody) {
		this.requestBody = requestBody;
	}

	public void setResponseBody(byte[] responseBody) {
		this.responseBody = responseBody;
	}

	@Override
	public void run() {
		sendRequest(getUrl(), getHost(), isOnline(), getMethod());
	}
}
