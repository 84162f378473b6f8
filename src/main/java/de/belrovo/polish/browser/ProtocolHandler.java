/*
 * Base for handlers that turn a URL of one scheme into a StreamConnection. Subclasses supply
 * createConnection and may use stripScheme to drop the scheme prefix, while readAll drains any
 * stream into a byte array.
 */
package de.belrovo.polish.browser;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ProtocolHandler is used for connect Browser with communication protocol.
 */
public abstract class ProtocolHandler
{
	/* 缓冲区 */
	protected static byte copyBuffer[] = new byte[4096];
	/* 通信协议 */
	protected String scheme;

	/**
	 * 构造对象
	 *
	 * @param scheme 协议类型
	 */
	protected ProtocolHandler(String scheme)
	{
		this.scheme = scheme;
	}

	/**
	 * 从流中读取全部数据
	 *
	 * @param is 输入流
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int read;
		while (true)
		{
			// The 4096-byte buffer is static and shared by all callers, so each read and copy is
			// done while holding its lock.
			synchronized (copyBuffer)
			{
				read = is.read(copyBuffer);
				if (read < 0)
				{
					break;
				}
				bos.write(copyBuffer, 0, read);
			}
		}
		return bos.toByteArray();
	}

	/**
	 * 格式化连接字符串
	 *
	 * @param url 连接地址
	 * @return String
	 */
	protected String stripScheme(String url)
	{
		return url.substring(this.scheme.length() + 2);
	}

	/**
	 * 创建连接。
	 *
	 * @param url 连接地址
	 * @return Connection 网络连接
	 * @throws ConnectionNotFoundException
	 */
	public abstract StreamConnection createConnection(String url) throws ConnectionNotFoundException;

	/**
	 * 获取协议类型
	 *
	 * @return String 协议类型
	 */
	public String getScheme()
	{
		return this.scheme;
	}
}
