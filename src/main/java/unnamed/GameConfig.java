/*
 * Holds static game settings and helpers: fixed layout numbers, dialog text for paid items, and
 * thin wrappers that forward to Display, ArrayUtil and GameMIDlet. The static initializer fills
 * two nine-entry tables that give a cost and a level limit per index. initMessages resets the
 * reward fields and then fills GameData.message with one entry per item id through
 * XMessage.setItem. Frame timing shares the field time: refreshRootGroup records when a frame
 * starts, and throttleFrame must follow it so it can sleep out the rest of a 70 ms budget.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.belranex.t11.XMessage;

import javax.microedition.midlet.MIDlet;

public class GameConfig {

   /**
    * Set to 1 by the static initializer and by resetRewards. getMessageLevel returns it for every
    * index, and buildStoreMessagesAlt passes it as the seventh setItem argument.
    */
   public static int rewardLevel;
   /**
    * Set to 2 by the static initializer and by resetRewards, and returned by getRewardCount
    * whatever the index.
    */
   public static int rewardCount;
   /**
    * Start time of the current frame in milliseconds, written only by refreshRootGroup and read by
    * throttleFrame; it is 0 until the first frame starts.
    */
   static long time;
   /**
    * Nine entries filled in the static initializer, so valid indexes are 0 to 8.
    */
   static int[] costTable;
   /**
    * Nine entries, read by getLevelLimit with the same 0 to 8 index range as costTable.
    */
   static int[] levelTable;

   static int getCost(int index)
   {
      // Has no bounds check, so an index outside 0 to 8 throws ArrayIndexOutOfBoundsException; for
      // example getCost(6) returns 4.
      int cost = costTable[index];
      return cost;
   }

   static boolean hasFeature(int feature)
   {
      return Display.hasFeature(feature);
   }

   static String getBillingText()
   {
      return "你将选择使用示例科技提供的短信互动业务，信息费1元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：4000000000";
   }

   static String[] getDialogButtons()
   {
      // A new array is built on each call, so a caller that changes it does not affect later
      // calls; confirm comes first and cancel second.
      return new String[] {"确认", "取消"};
   }

   static String getPromoCode()
   {
      return "";
   }

   static String getSubChannel()
   {
      return "";
   }

   static String getAdChannel()
   {
      return "";
   }

   static String getChannelId()
   {
      // Reads the application property named Channel-ID through GameMIDlet rather than returning a
      // constant like the other channel getters.
      return GameMIDlet.getProperty("Channel-ID");
   }

   static String getServerUrl()
   {
      return "";
   }

   static int getDefaultMode()
   {
      return 0;
   }

   static int getTextColor()
   {
      return 16777215;
   }

   static int getBorderColor()
   {
      return 0;
   }

   static String getServiceCode()
   {
      return "00000000000";
   }

   static String getGameTitle()
   {
      return "傲世神魔录";
   }

   static MIDlet getMidlet()
   {
      return GameMIDlet.getInstance();
   }

   public static boolean isDebug()
   {
      return false;
   }

   public static int getMaxLevel()
   {
      return 10;
   }

   static int getFontSize()
   {
      return 24;
   }

   static Font getMenuFont()
   {
      return Display.menuFont;
   }

   static boolean isMusicEnabled()
   {
      return Display.isMusicEnabled();
   }

   static boolean isVibrateEnabled()
   {
      return Display.isVibrateEnabled();
   }

   static boolean isShowFps()
   {
      return Display.isShowFps();
   }

   static boolean isPaused()
   {
      return Display.isPaused();
   }

   static int getStepSize()
   {
      return 1;
   }

   static int getTileSize()
   {
      return 16;
   }

   static int getMaxSprites()
   {
      return 64;
   }

   static int getLineSpacing()
   {
      return 4;
   }

   static int getOffsetX()
   {
      return 0;
   }

   static void initMessages()
   {
      // Resets rewardLevel and rewardCount first, so repeated calls start from the same values,
      // and then registers the per-item texts.
      resetRewards();
      buildLevelMessages();
   }

   public static int getFrameRate()
   {
      return 30;
   }

   public static int getRightMargin()
   {
      // Measured from the right edge: a 240-pixel-wide screen gives 215.
      return Display.getScreenWidth() - 25;
   }

   public static int getBottomMargin()
   {
      // Measured from the bottom edge: a 320-pixel-high screen gives 280.
      return Display.getScreenHeight() - 40;
   }

   public static int getPadding()
   {
      return 10;
   }

   public static boolean isTrial()
   {
      return false;
   }

   static void setBackgroundColor()
   {
      Display.setBackground(10971186);
   }

   public static int getStartIndex()
   {
      return 0;
   }

   static String getRecordStoreName()
   {
      return "p53_record_SMS_RS";
   }

   static int getSlotWidth()
   {
      return ArrayUtil.slotWidth;
   }

   static int getSlotHeight()
   {
      return ArrayUtil.slotHeight;
   }

   static int getFocusColor()
   {
      return 16777215;
   }

   static int getTitleColor()
   {
      return 16777215;
   }

   static int getScreenHeight()
   {
      return Display.getScreenHeight();
   }

   static int getScreenWidth()
   {
      return Display.getScreenWidth();
   }

   static Graphics getRootGroup()
   {
      return Display.getRootGroup();
   }

   public static int getRewardCount(int index)
   {
      // The index is ignored, so every index returns the same shared rewardCount.
      return rewardCount;
   }

   // Starts a frame: remembers its start time for throttleFrame()
   static Graphics refreshRootGroup()
   {
      // The time is taken before the graphics are reset, so the time spent resetting counts toward
      // the 70 ms frame budget.
      time = System.currentTimeMillis();
      Display.resetGraphics();
      Graphics group = getRootGroup();
      return group;
   }

   static int getLevelLimit(int index)
   {
      int level = levelTable[index];
      return level;
   }

   // Ends a frame and sleeps so that each frame lasts at least 70 ms
   static void throttleFrame()
   {
      Display.throttleFrame();
      Display.flush();
      long now = System.currentTimeMillis();
      long delay = 70L;
      // Example: if time is 1000 and now is 1030, the sleep is 1000 + 70 - 1030 = 40 ms and the
      // frame ends at 1070. A frame that already took 70 ms or more gets no sleep. If no
      // refreshRootGroup call came first, time is 0 or stale, so there is usually no sleep.
      if(now - time < delay) {
         ArrayUtil.sleep(time + delay - now);
      }

   }

   static String[] splitText(String text, char separator, int limit)
   {
      // Forwards to ArrayUtil.wrapText with the caller's separator and limit unchanged.
      return ArrayUtil.wrapText(text, separator, limit);
   }

   static void setPaused(boolean paused)
   {
      Display.setPaused(paused);
   }

   static String[] splitTokens(String text, char separator)
   {
      return ArrayUtil.split(text, separator, 0, false);
   }

   private static void resetRewards()
   {
      // Uses the same values as the static initializer, so a reset returns the fields to their
      // start-up state.
      rewardLevel = 1;
      rewardCount = 2;
   }

   private static void buildStoreMessages()
   {
      XMessage msgs = GameData.message;
      // The first argument is the item id, from 1 to 9. The second argument here (13, 6, 2, 11, 3,
      // 3, 1, 3, 15) matches levelTable read in order of item id. The sixth and seventh arguments
      // are fixed at 2, except for item 3.
      msgs.setItem(7, 13, new String[]{"获送两倍经验，附送2000银。"}, new String[]{"获取两倍经验成功，该功能已储存"}, 1, 2, 2, "当前经验为两倍|已经达到上限|不能重复购买");
      msgs.setItem(1, 6, new String[]{"获赠6000银，附送2000银。"}, new String[]{"您获得了8000银。|请您注意即时存档"}, 0, 2, 2, "");
      msgs.setItem(6, 2, new String[]{"复活全体队友,生命、内力、怒气全满,获赠白银2000两，"}, new String[]{"队友全部复活。|请您注意即时存档"}, 0, 2, 2, "");
      msgs.setItem(5, 11, new String[]{"可打开等级上限，赠送杀气上限。附送2000银。"}, new String[]{"等级限制已经解除。|请您注意即时存档"}, 1, 2, 2, "等级限制无法升级");
      msgs.setItem(4, 3, new String[]{"可学会飞行，附送2000银。"}, new String[]{"学会了御剑飞行。|请您注意即时存档"}, 1, 2, 2, "脚踏实地也很好");
      msgs.setItem(8, 3, new String[]{"可习得妙手空空，附送2000银。"}, new String[]{"学会了妙手空空。|请您注意即时存档"}, 1, 2, 2, "");
      msgs.setItem(3, 1, new String[]{"超度金尸，让他得以安息，由此一次性开启全部剧情？附赠2000银。"}, new String[]{"谢谢你超度了金尸，也同样开启了未来之路。|请您注意即时存档"}, 1, 4, 2, "");
      msgs.setItem(2, 3, new String[]{"是否使用“招魂七杀”秒杀所有敌人。仅限本次，推荐仅对强力怪使用。附送2000银。"}, new String[]{"招魂七杀，秒杀敌人！。|请您注意即时存档"}, 0, 2, 2, "当前操作不可用");
      msgs.setItem(9, 15, new String[]{"当前队伍内所有角色连升3级，直接突破所有障碍。附送2000银。"}, new String[]{"角色均已升级,请到状态菜单中查看。|请您注意即时存档"}, 0, 2, 2, "角色均升级封顶|不必购买");
   }

   private static void buildStoreMessagesAlt()
   {
      XMessage msgs = GameData.message;
      // Differs from buildStoreMessages in two ways: the seventh argument is the current
      // rewardLevel instead of 2, and some prompt texts are reworded.
      msgs.setItem(7, 13, new String[]{"购买2000银，获送两倍经验。"}, new String[]{"获取两倍经验成功，该功能已储存"}, 1, 2, rewardLevel, "当前经验为两倍|已经达到上限|不能重复购买");
      msgs.setItem(1, 6, new String[]{"获赠6000银，附送2000银。"}, new String[]{"您获得了8000银。|请您注意即时存档"}, 0, 2, rewardLevel, "");
      msgs.setItem(6, 2, new String[]{"复活全体队友,生命、内力、怒气全满,获赠白银2000两。"}, new String[]{"队友全部复活。|请您注意即时存档"}, 0, 2, rewardLevel, "");
      msgs.setItem(5, 11, new String[]{"可打开等级上限，赠送杀气上限。附送2000银。"}, new String[]{"等级限制已经解除。|请您注意即时存档"}, 1, 2, rewardLevel, "等级限制无法升级");
      msgs.setItem(4, 3, new String[]{"可学会飞行，附送2000银。"}, new String[]{"学会了御剑飞行。|请您注意即时存档"}, 1, 2, rewardLevel, "脚踏实地也很好");
      msgs.setItem(8, 3, new String[]{"可习得妙手空空，附送2000银。"}, new String[]{"学会了妙手空空。|请您注意即时存档"}, 1, 2, rewardLevel, "");
      msgs.setItem(3, 1, new String[]{"超度金尸，让他得以安息，由此一次性开启全部剧情？附赠2000银。"}, new String[]{"谢谢你超度了金尸，也同样开启了未来之路。|请您注意即时存档"}, 1, 4, rewardLevel, "");
      msgs.setItem(2, 3, new String[]{"瞬间秒杀全部敌人！附送2000银。"}, new String[]{"招魂七杀，秒杀敌人！。|请您注意即时存档"}, 0, 2, rewardLevel, "当前操作不可用");
      msgs.setItem(9, 15, new String[]{"购买2000银，获送全体队友连升三级。"}, new String[]{"角色均已升级,请到状态菜单中查看。|请您注意即时存档"}, 0, 2, rewardLevel, "角色均升级封顶|不必购买");
   }

   private static void emptyHook()
   {}

   private static void buildLevelMessages()
   {
      XMessage msgs = GameData.message;
      // Uses the same item ids and texts as the store variants, but with a different second
      // argument per item. initMessages calls only this variant of the four builders.
      msgs.setItem(7, 10, new String[]{"获送两倍经验，附送2000银。"}, new String[]{"获取两倍经验成功，该功能已储存"}, 1, 2, 2, "当前经验为两倍|已经达到上限|不能重复购买");
      msgs.setItem(1, 11, new String[]{"获赠6000银，附送2000银。"}, new String[]{"您获得了8000银。|请您注意即时存档"}, 0, 2, 2, "");
      msgs.setItem(6, 12, new String[]{"复活全体队友,生命、内力、怒气全满,获赠白银2000两，"}, new String[]{"队友全部复活"}, 0, 2, 2, "");
      msgs.setItem(5, 14, new String[]{"可打开等级上限，赠送杀气上限。附送2000银。"}, new String[]{"等级限制已经解除"}, 1, 2, 2, "等级限制无法升级");
      msgs.setItem(4, 17, new String[]{"可学会飞行，附送2000银。"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 2, 2, "脚踏实地也很好");
      msgs.setItem(8, 18, new String[]{"可习得妙手空空，附送2000银。"}, new String[]{"学会了妙手空空。该功能已储存，重新游戏时无需再次购买"}, 1, 2, 2, "");
      msgs.setItem(3, 28, new String[]{"超度金尸，让他得以安息，由此一次性开启全部剧情？附赠2000银。"}, new String[]{"谢谢你超度了金尸，也同样开启了未来之路"}, 1, 2, 2, "");
      msgs.setItem(2, 43, new String[]{"是否使用“招魂七杀”秒杀所有敌人。仅限本次，推荐仅对强力怪使用。附送2000银。"}, new String[]{"招魂七杀，秒杀敌人！"}, 0, 2, 2, "当前操作不可用");
      msgs.setItem(9, 35, new String[]{"当前队伍内所有角色连升3级，直接突破所有障碍。附送2000银。"}, new String[]{"角色均已升级,请到状态菜单中查看"}, 0, 2, 2, "角色均升级封顶|不必购买");
   }

   private static void buildLevelMessagesAlt()
   {
      XMessage msgs = GameData.message;
      // Identical to buildLevelMessages except that the sixth and seventh arguments are 3 instead
      // of 2.
      msgs.setItem(7, 10, new String[]{"获送两倍经验，附送2000银。"}, new String[]{"获取两倍经验成功，该功能已储存"}, 1, 3, 3, "当前经验为两倍|已经达到上限|不能重复购买");
      msgs.setItem(1, 11, new String[]{"获赠6000银，附送2000银。"}, new String[]{"您获得了8000银。|请您注意即时存档"}, 0, 3, 3, "");
      msgs.setItem(6, 12, new String[]{"复活全体队友,生命、内力、怒气全满,获赠白银2000两。"}, new String[]{"队友全部复活"}, 0, 3, 3, "");
      msgs.setItem(5, 14, new String[]{"可打开等级上限，赠送杀气上限。附送2000银。"}, new String[]{"等级限制已经解除"}, 1, 3, 3, "等级限制无法升级");
      msgs.setItem(4, 17, new String[]{"可学会飞行，附送2000银。"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 3, 3, "脚踏实地也很好");
      msgs.setItem(8, 18, new String[]{"可习得妙手空空，附送2000银。"}, new String[]{"学会了妙手空空。该功能已储存，重新游戏时无需再次购买"}, 1, 3, 3, "");
      msgs.setItem(3, 28, new String[]{"超度金尸，让他得以安息，由此一次性开启全部剧情？附赠2000银。"}, new String[]{"谢谢你超度了金尸，也同样开启了未来之路"}, 1, 3, 3, "");
      msgs.setItem(2, 43, new String[]{"是否使用“招魂七杀”秒杀所有敌人。仅限本次，推荐仅对强力怪使用。附送2000银。"}, new String[]{"招魂七杀，秒杀敌人！"}, 0, 3, 3, "当前操作不可用");
      msgs.setItem(9, 35, new String[]{"当前队伍内所有角色连升3级，直接突破所有障碍。附送2000银。"}, new String[]{"角色均已升级,请到状态菜单中查看"}, 0, 3, 3, "角色均升级封顶|不必购买");
   }

   static int getVersion()
   {
      return 100;
   }

   public static String getDeviceModel()
   {
      return "NokiaN73";
   }

   static int getSmallScreenOffset()
   {
      // Example: a 176-pixel-wide screen gives 20, while a screen 240 pixels or wider gives 0.
      return Display.getScreenWidth() < 240?20:0;
   }

   static void clearArray(int[] array) {
   }

   static {
      rewardLevel = 1;
      rewardCount = 2;
      time = 0L;
      // The cost for index i is costs[i]; for example index 3 has cost 3.
      int[] costs = new int[]{2, 2, 1, 3, 3, 1, 4, 3, 2};
      costTable = costs;
      // The level limit for index i is levels[i]; for example index 8 has limit 15.
      int[] levels = new int[]{13, 11, 2, 11, 3, 3, 1, 3, 15};
      levelTable = levels;
   }

   static int getMessageLevel(int index) {
      // The index is ignored, so every item reports the same shared rewardLevel.
      return rewardLevel;
   }
}
