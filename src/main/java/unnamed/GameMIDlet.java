/*
 * MIDlet entry point that keeps itself in a static singleton so static helpers can reach the
 * Display and the application properties. The more-games flow picks a URL from the Channel-ID
 * property, then fetchUrl runs platformRequest on a helper thread through run while the caller
 * polls the shared volatile loadResult. showExitDialog runs its own modal loop on the game's frame
 * cycle.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{

	private String url;
	private volatile int loadResult;
	private static GameMIDlet instance;

	/**
	 * Every static helper goes through getInstance, so they work only after the platform has
	 * constructed this MIDlet.
	 */
	public GameMIDlet()
	{
		instance = this;
	}

	public static GameMIDlet getInstance()
	{
		return instance;
	}

	public static javax.microedition.lcdui.Display getDisplay()
	{
		return javax.microedition.lcdui.Display.getDisplay(instance);
	}

	/**
	 * destroyApp ends with notifyDestroyed; with the reference cleared, later static helper calls
	 * fail with a NullPointerException.
	 */
	public static void destroyInstance()
	{
		instance.destroyApp(true);
		instance = null;
	}
	
	public static void showExitDialog()
	{
		if (isMoreGamesEnabled())
		{
			boolean showing = true;
			String[] exit_message = null;
			// One frame per pass redraws the prompt, until the confirm key opens the more-games
			// site as an exit or the back key destroys the game data.
			while (showing)
			{
				GameData.beginFrame();
				Display.clearScreen(0);
				Display.setColor(16777215);
				if (propertyEquals("Channel-ID", "190"))
				{
					exit_message = ArrayUtil.wrapText("是否跳转至UCWEB游戏中心", '|', Display.getScreenWidth() - 20);
				}
				else if(propertyEquals("Channel-ID", "130") || propertyEquals("Channel-ID", "144") || propertyEquals("Channel-ID", "248"))
				{
					exit_message = ArrayUtil.wrapText("是否跳转至更多游戏", '|', Display.getScreenWidth() - 20);
				}
				else
				{
					exit_message = ArrayUtil.wrapText("更多游戏心得，百万经典大作|尽在wap.gamesite.example|是否跳转示例官网？", '|', Display.getScreenWidth() - 20);
				}

				for (int i = 0; i < exit_message.length; i++)
				{
					// Anchor 17 is TOP|HCENTER; lines start at y 8 and are spaced font height plus
					// 4 apart, so a 12-pixel font puts them at 8, 24 and 40.
					Display.drawString(exit_message[i], Display.getScreenWidth() >> 1,
							(Display.getFontHeight() + 4) * i + 8, 17);
				}

				Display.drawSoftKeys("确定", "取消");
				if (Display.isConfirmPressed())
				{// 按下“确定”键时
					openMoreGames(6, true);
					showing = false;
				}
				else if (Display.isBackPressed())
				{// 按下“取消”键时
					GameData.destroy();
					showing = false;
				}
				GameData.endFrame();
			}
		}
	}

	public static boolean isMoreGamesEnabled()
	{
		return propertyEquals("X6GAME", "TRUE");
	}

	public static boolean openMoreGames(int id, boolean isExit)
	{
		return openUrl(getMoreGamesUrl(id), isExit);
	}

	/** The channel's more-games site, the one title entry 6 opens. */
	public static String getMoreGamesUrl()
	{
		return getMoreGamesUrl(6);
	}

	/**
	 * Entry 6 opens the channel's site, and so does 7, which channels 130, 144, 190 and 248 show
	 * in its place; 8 opens the QQ one. Other ids have no URL.
	 */
	public static String getMoreGamesUrl(int id)
	{
		String url = null;
		switch (id)
		{
		case 7:
		case 6:
			if (isChannel("130"))
			{
				url = "http://partner-a.example/com.php?id=17";
			}
			else if (isChannel("144"))
			{
				url = "http://partner-b.example/changshang/game.asp";
			}
			else if (isChannel("190"))
			{
				url = "http://g.uc.cn/ucgame/wap/provider?id=YOUR_APP_ID&ch=YOUR_CHANNEL_ID";
			}
			else if (isChannel("248"))
			{
				url = "http://partner-c.example/?cid=1827";
			}
			else
			{
				url = "http://wap.gamesite.example";
			}
			break;
		case 8:
			url = "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=Nokia&series=N5800";
			break;
		}
		return url;
	}

	/**
	 * When exiting, game data is destroyed before the request, and again whenever the result is
	 * true.
	 */
	public static boolean openUrl(String url, boolean isExit)
	{
		if (isExit)
		{
			GameData.destroy();
		}
		boolean result = getInstance().fetchUrl(url, isExit);
		if (result)
		{
			GameData.destroy();
		}
		return result;
	}

	/**
	 * Blocks the caller, checking every 500 ms, until run replaces the -1 sentinel with 1 or 0; a
	 * failed request still returns true when isExit is set.
	 */
	private boolean fetchUrl(String url, boolean isExit)
	{
		this.url = url;
		this.loadResult = -1;
		new Thread(this).start();
		while (loadResult == -1)
		{
			ArrayUtil.sleep(500);
		}

		return (loadResult == 1) ? true : isExit;
	}

	public static boolean isChannel(String channelId)
	{
		return propertyEquals("Channel-ID", channelId);
	}

	/**
	 * Null or blank properties never match; only the expected value is trimmed, so a property of "
	 * 130" does not equal "130".
	 */
	public static boolean propertyEquals(String key, String value)
	{
		String v = getProperty(key);
		return v != null && !"".equals(v.trim()) && v.equals(value.trim());
	}

	public static String getProperty(String key)
	{
		return getInstance().getAppProperty(key);
	}

	@Override
	public void startApp()
	{
		// startApp runs again when a paused MIDlet resumes, so the canvas and the main loop thread
		// are set up only on the first start.
		if (!GameData.isStarted())
		{
			getDisplay().setCurrent(Display.getCanvas());
			new Thread(GameData.getMainLoop()).start();
		}
	}

	@Override
	public void pauseApp()
	{

	}

	@Override
	public void destroyApp(boolean unconditional)
	{
		getDisplay().setCurrent(null);
		GameData.dispose();
		Display.dispose();
		notifyDestroyed();
	}

	@Override
	public void run()
	{
		loadResult = -1;
		boolean ok = false;
		try
		{
			// A Throwable from platformRequest counts as failure, so fetchUrl still receives 0 and
			// its polling loop ends.
			ok = getInstance().platformRequest(url);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			ok = false;
		}
		if (ok)
		{
			loadResult = 1;
		}
		else
		{
			loadResult = 0;
		}
	}
}
