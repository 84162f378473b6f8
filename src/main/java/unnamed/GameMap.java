/*
 * Loads one map from a packed resource and runs it: getMap reads the record with readMapData and
 * loads graphics with loadMapData, then run fires the enter and start events, loops update, sort
 * and draw each frame until running is cleared, fires the exit event and releases everything. Map
 * scripts are streams of shorts read through one shared cursor, currentScript and scriptPos, by
 * runScriptBlock, evalCondition and runAction. pushScript and popScript save that cursor, so event
 * scripts and cutscenes started inside other scripts resume their caller. Cutscenes step one
 * keyframe track per actor by frame time and run actions from a parallel stream at keyframes.
 * Drawing interleaves tile layer groups with y-sorted actor layers, then overlays weather, HUD,
 * trailer bars and the map title, while the static members run the intro sequence of rippling
 * water, swinging frames and drifting flakes without any map instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameMap {

	static final int			STEP_10				= 10;
	static final int			STEP_3				= 3;
	static final int			STEP_20				= 20;
	public static final int	STATE_NONE			= 0;
	public static final int	SCRIPT_DISABLED		= 0x8000;
	public static final int	STATE_ONE			= 1;
	public static final int	STATE_FIVE			= 5;

	public static final int	DIR_NONE			= 0;
	public static final int	DIR_ONE				= 1;
	public static final int	DIR_TWO				= 2;
	public static final byte	BYTE_40				= 40;
	public static final byte	BYTE_10				= 10;

	// kinds of script values: constant, map variable, global variable
	public static final int	KIND_CONSTANT		= 0;
	public static final int	KIND_MAP			= 1;
	public static final int	KIND_GLOBAL			= 2;

	public static final int	MODE_ONE			= 1;
	public static final int	MODE_TWO			= 2;

	public static final short	SHORT_120			= 120;
	public static final short	SHORT_20			= 20;
	private static final int	DROP_COUNT			= 120;

	public static final int	PHASE_3B			= 3;
	public static final int	PHASE_4				= 4;
	public static final int	PHASE_5				= 5;

	// arithmetic operators of calcValue
	public static final int	OP_ADD				= 0;
	public static final int	OP_SUB				= 1;
	public static final int	OP_MUL				= 2;
	public static final int	OP_DIV				= 3;

	public static final int	PHASE_3				= 3;
	public static final int	BYTE_MAX			= 255;
	public static final int	COUNT_3				= 3;
	/**
	 * Keyframe state word: these four high bits control visibility, activity and flipping in
	 * stepActorScript, and its low byte is the action index passed to setActionFrame.
	 */
	public static final int	KEYFRAME_HIDDEN		= 0x8000;
	public static final int	KEYFRAME_INACTIVE	= 0x4000;
	public static final int	KEYFRAME_FLIP_X		= 0x2000;
	public static final int	KEYFRAME_FLIP_Y		= 0x1000;
	public static final int	SHIFT_4				= 4;

	/**
	 * Largest trailerHeight; fadeInTrailer adds 3 per frame, so the bars grow from 0 to 51 in 17
	 * frames, and fadeOutTrailer takes 17 frames to remove them.
	 */
	public static final int	SLIDE_LIMIT			= 51;

	public static final int	WEATHER_RANDOM		= 0;
	public static final int	WEATHER_RAIN		= 1;
	public static final int	WEATHER_SNOW		= 2;

	// comparison operators of evalCondition
	public static final int	CMP_EQUAL			= 0;
	public static final int	CMP_NOT_EQUAL		= 1;
	public static final int	CMP_LESS			= 2;
	public static final int	CMP_GREATER			= 3;
	public static final int	CMP_LESS_EQUAL		= 4;
	public static final int	CMP_GREATER_EQUAL	= 5;

	// condition kinds of evalCondition
	public static final int	COND_COMPARE		= 0;
	public static final int	COND_AND			= 1;
	public static final int	COND_OR				= 2;

	private static final short	ANIM_3				= 3;
	private static final short	ANIM_4				= 4;
	private static final int	PERCENT_25			= 25;

	// bits of effectMask
	private static final byte	LOCAL_BORDER		= 1;
	/**
	 * Bit 1 << 1 of effectMask; action 34 with operand 1 sets it, and drawEffects then calls
	 * drawRain each frame.
	 */
	private static final byte	LOCAL_RAIN			= 2;
	/**
	 * Bit 1 << 2, set by action 34 with operand 2, makes drawEffects call drawSnowDrops.
	 */
	private static final byte	LOCAL_SNOW			= 4;
	private static final byte	LOCAL_8				= 8;
	private static final byte	LOCAL_16			= 16;

	private static final short	SKILL_0				= 0;
	private static final short	SKILL_1				= 1;
	private static final short	SKILL_2				= 2;

	/**
	 * Wind state shared by drawSnowDrops and drawRain; windTimer counts frames until both values
	 * are drawn again at random.
	 */
	private static int			windDir;
	private static int			windTimer;
	/**
	 * One row per flake: x, y, index into snowFlakeRect, horizontal direction from -1 to 1, and a
	 * bit word toggled by drawSnowflakes; built by initParticles.
	 */
	private static short[][]	snowFlakes;
	/**
	 * Drop buffers shared by drawSnowDrops, which uses all 120 entries, and drawRain, which uses
	 * the first rain_count; both write the same position arrays.
	 */
	private static int[]		drop_posx			= new int[DROP_COUNT];
	private static int[]		drop_posy			= new int[DROP_COUNT];
	private static int[]		drop_speed			= new int[DROP_COUNT];
	private static int[]		drop_vx				= new int[DROP_COUNT];
	private static byte[]		drop_mode			= new byte[DROP_COUNT];

	/**
	 * Each flag makes the first call of its effect seed the buffers and draw nothing; later calls
	 * animate and draw.
	 */
	private static boolean		dropsInited			= false;
	private static boolean		rainInited			= false;

	static boolean				animate				= true;
	static int					r					= 1;
	static int					num					= 0;
	static int					rain_count			= 20;
	static int					pendingEffect		= -1;
	static int					effectTrigger		= -1;
	static boolean				effectPending		= false;
	static int					effectParam			= 0;
	static byte					sceneCount			= 0;

	/**
	 * Clones of the first three party members, taken the first time action 103 boosts them and put
	 * back by action 105.
	 */
	static Hero[]				bakHeros			= new Hero[3];
	static boolean				first_battle		= true;
	/**
	 * Parameters of sineStep: base amplitude 3 pixels, 6 frames per quarter wave, and a factor
	 * applied to the amplitude once per elapsed half cycle, where 1 keeps it constant.
	 */
	private static short		snowBaseAmplitude	= 3;
	private static short		sinceCycleFrames	= 6;
	private static short		snowWankVeloc		= 1;
	/**
	 * Row count of snowFlakes when initParticles builds it.
	 */
	private static short		snowFlakeNum		= 10;
	/**
	 * Left limit of the x test in drawSnowflakes; a flake whose x + 20 falls below it is
	 * respawned.
	 */
	private static short		snowWankMaxLeft		= 0;
	private static short		snowWankMaxTop		= 0;

	/**
	 * Source regions in the flake image as x, y, width, height; resetSnow picks the row with
	 * ArrayUtil.random(4), or random(5) on screens 320 pixels tall.
	 */
	private final static byte[][]	snowFlakeRect =
	{
		{20, 10, 10, 10},
		{30, 20, 10, 10},
		{20, 30, 20, 10},
		{0, 30, 20, 10},
		{40, 20, 20, 20},
		{30, 0, 30, 20},
	};

	public TileMap				tileMap;
	/**
	 * Passed unchanged to SpriteAnimation.loadSprites by loadMapData, which uses it to choose the
	 * sprite animations to load.
	 */
	public long[]				flags;
	/**
	 * Text table; scripts refer to dialogue, hints, menus and item lists by index into it.
	 */
	public String[]				strings;
	/**
	 * Last tile layer of each drawing group; the actors on layer i are drawn right after the tile
	 * layers of group i, see drawLayers.
	 */
	public byte[]				triggerIndices;
	/**
	 * Sprite animations indexed by actor templateId, assigned to the actors in loadMapData.
	 */
	public SpriteAnimation[]	tilesets;
	public int					tileMapId;
	public int					actorCount;
	/**
	 * Capacity is actorCount + 10 after loading and addActor grows it by ten when full; only the
	 * first actorCount entries are live.
	 */
	public Sprite[]				actors;
	public int					visibleCount;
	/**
	 * Rebuilt each frame by updateTileMap from the active, drawable actors, so it must be at least
	 * as long as actors.
	 */
	public Sprite[]				visibleActors;
	public int					sortedCount;
	/**
	 * The visible entries of visibleActors ordered by y, so lower actors are painted over higher
	 * ones; sortedCount entries are valid.
	 */
	public Sprite[]				sortedActors;
	/**
	 * Actor indices kept by action 90; while non-null, drawBackground paints only these actors and
	 * no tile layers.
	 */
	private int[]				selectedIds;

	/**
	 * For each script, the event types that start it (see runEvents); scriptCommands holds the
	 * matching command streams as shorts.
	 */
	public byte[][]				scriptBytes;
	public short[][]			scriptCommands;
	/**
	 * Cursor shared by every script read: readScriptByte returns currentScript[scriptPos] and
	 * advances scriptPos by one.
	 */
	public short[]				currentScript;
	public int					scriptPos;

	/**
	 * Camera goal; updateCamera sets it each frame so that followActor sits at the centre of the
	 * view.
	 */
	public int					targetCamX;
	public int					targetCamY;
	public Sprite				followActor;
	public Sprite				previousFollowActor;

	/**
	 * Per cutscene, one keyframe track per actor (see stepActorScript); cutsceneTimes holds the
	 * matching stream of actions run at keyframes.
	 */
	public short[][][]			cutscenes;
	public short[][]			currentCutscene;
	public short[][]			cutsceneTimes;

	/**
	 * Leader of the party chain, replaced by refreshActorLinks and by action 6.
	 */
	public Sprite				heroActor;
	/**
	 * During playCutscene this actor, if set, is moved to x -1000 and made non-interactive.
	 */
	public Sprite				npcActor;

	/**
	 * View size passed to getMap; it bounds drawing, effects and the camera limits.
	 */
	public int					viewWidth;
	public int					viewHeight;
	public int					cameraX;
	public int					cameraY;
	public String				name;

	/**
	 * These stay at Integer.MAX_VALUE unless loadMapData finds a tile map and sets them to its
	 * size in pixels.
	 */
	public int					mapPixelWidth		= Integer.MAX_VALUE;
	public int					mapPixelHeight		= Integer.MAX_VALUE;

	/**
	 * Map value that scripts read as readValue(0).
	 */
	public int					mapStatus			= 0;
	public boolean				running				= true;
	/** Set by the system menu: paused while it is open; after a load the map is marked stale. */
	public boolean				paused				= false;
	public boolean				reloadNeeded		= false;
	public boolean				redrawNeeded		= false;
	public boolean				moving				= false;
	public byte[][]				tileCache;
	/**
	 * Height in pixels of the top and bottom bars drawn by drawTrailer; zero hides them.
	 */
	private int					trailerHeight		= 0;
	/**
	 * Counts down once per drawTitle call while showTitle is set; starting at 20 the name is shown
	 * for 21 frames before it hides and the counter resets.
	 */
	public int					titleTimer			= 20;
	public boolean				showTitle			= false;

	/**
	 * Master switch for the effectMask effects in drawEffects; action 35 clears it once the mask
	 * becomes zero.
	 */
	private boolean				effectsOn			= false;
	private int					effectMask			= 0;
	/**
	 * Palette for drawSparkles; an even index draws a thin line, an odd one a 2-pixel bar.
	 */
	private int[]				effectColors		= new int[]
														{
														0,
														13619151,
														16777215,
														16777215,
														13619151,
														0
														};

	/**
	 * Pixels per frame the camera moves toward its target, used only while cameraFree is true and
	 * cameraSnap is false.
	 */
	public int					cameraSpeed			= 8;
	/**
	 * Camera clamp used by setCamera; loadMapData sets the maxima to map size minus view size,
	 * never below 0.
	 */
	public int					minCamX				= 0;
	public int					maxCamX				= Integer.MAX_VALUE;
	public int					minCamY				= 0;
	public int					maxCamY				= Integer.MAX_VALUE;
	/**
	 * One-shot request for updateCamera to jump straight to the target; cleared after use.
	 */
	public boolean				cameraSnap			= true;
	/**
	 * When false, updateCamera jumps to the target every frame, so cameraSpeed has no effect.
	 */
	public boolean				cameraFree			= false;
	/**
	 * Frame time of the running cutscene, passed to stepScripts and raised by one per frame in
	 * playCutscene.
	 */
	public int					cutsceneIndex		= -1;
	/**
	 * Set by the first track of the cutscene once its last keyframe is passed; it ends the loop in
	 * playCutscene.
	 */
	public boolean				cutsceneDone		= true;
	/**
	 * While true, runScriptBlock stops before its next action; runEvents clears it before each
	 * block, and actions 36 and 57 set it.
	 */
	public boolean				scriptWait			= true;
	/**
	 * Stack for pushScript and popScript holding a script and its cursor; eight levels fit.
	 */
	public short[][]			savedScripts		= new short[8][];
	public int[]				savedScriptPos		= new int[8];
	public byte					savedScriptDepth	= 0;
	/**
	 * Map variables read by scripts through readValue types 1 to 9; slot10 and slot11 are types 30
	 * and 31.
	 */
	public int					slot1				= -1;
	public int					slot2				= -1;
	public int					slot3				= -1;
	public int					slot4				= -1;
	public int					slot5				= -1;
	public int					slot6				= -1;
	public int					slot7				= -1;
	public int					slot8				= -1;
	public int					slot9				= -1;
	public int					slot10				= -1;
	public int					slot11				= -1;
	/**
	 * Set to true by action 25 and to the operand of action 97.
	 */
	boolean						textFlag			= true;
	/**
	 * Party sprites; GameData.playerParty.activeIds gives, for each party slot, the index into
	 * this array used by refreshActorLinks.
	 */
	public Sprite[]				tempActors			= new Sprite[4];

	/**
	 * Draws one intro frame: rippling water at the bottom, the cover from the top-left, then the
	 * picture and optional overlay centred on the cover's width and bobbing by sineStep of the
	 * frame count; the closing 80 ms sleep sets the pace.
	 */
	public static void drawIntroFrame(Image cover, Image water, Image picture, Image overlay, int state)
	{
		int w, h, transform, x, y;
		// The water strip goes first so the cover is drawn over it; its wave always spans 100 rows
		// whatever the image height.
		drawWave(water, false, 1.0, 0, 0, water.getWidth(), 100, 0, Display.getScreenHeight() - water.getHeight(), 20);
		Display.drawRegion(cover, 0, 0, cover.getWidth(), cover.getHeight(), Display.getTransform(false, false), 0, 0, 20);
		{
			w = picture.getWidth();
			h = picture.getHeight();
			// frames 1 and 5 are drawn mirrored
			transform = (state == 1 || state == 5) ? Display.getTransform(true, false) : Display.getTransform(false, false);
			// Shift binds looser than minus, so this is (coverWidth - pictureWidth) / 2; a
			// 240-wide cover and a 100-wide picture give x = 70.
			x = cover.getWidth() - picture.getWidth() >> 1;
			// Centred vertically and lifted one pixel: screen height 320 and picture height 200
			// give y = 59 before the bob is added.
			y = (Display.getScreenHeight() - picture.getHeight() >> 1) - 1;
			y += sineStep(GameData.getFrameCount());
			Display.drawRegion(picture, 0, 0, w, h, transform, x, y, 20);
		}
		// The overlay is optional and uses the same centring and bob as the picture, never
		// mirrored.
		if (overlay != null)
		{
			w = overlay.getWidth();
			h = overlay.getHeight();
			transform = Display.getTransform(false, false);
			x = cover.getWidth() - overlay.getWidth() >> 1;
			y = (Display.getScreenHeight() - overlay.getHeight() >> 1) - 1;
			y += sineStep(GameData.getFrameCount());
			Display.drawRegion(overlay, 0, 0, w, h, transform, x, y, 20);
		}
		GameData.sleep(80L);
	}

	/**
	 * Moves and draws every flake for one frame. Each flake may reverse direction or toggle its
	 * bits at random, then moves sideways by its direction times 1 to 4 and down by randomRange(2,
	 * 2); with upward set it moves a second time in the same frame. A flake still in bounds is
	 * drawn from its snowFlakeRect region, otherwise resetSnow respawns it.
	 */
	public static void drawSnowflakes(Image mSnowflakes, boolean upward)
	{
		for (int i = 0; i < GameMap.snowFlakes.length; i++)
		{
			// The higher the region index, the smaller the range and the more often the flake
			// reverses; index 4 gives random(26).
			if ((ArrayUtil.random(30 - GameMap.snowFlakes[i][2])) == 0)
			{
				if ((GameMap.snowFlakes[i][4] & 8) != 0)
				{
					GameMap.snowFlakes[i][4] &= 8;
					GameMap.snowFlakes[i][4] |= 0x10;
				}
				else
				{
					GameMap.snowFlakes[i][4] &= 0x10;
					GameMap.snowFlakes[i][4] |= 8;
				}
				// Negating the direction reverses the sideways drift; a direction of 0 stays 0.
				GameMap.snowFlakes[i][3] *= -1;
			}
			else if ((ArrayUtil.random(50)) == 0)
			{
				if ((GameMap.snowFlakes[i][4] & 2) != 0)
				{
					GameMap.snowFlakes[i][4] &= 2;
					GameMap.snowFlakes[i][4] |= 4;
				}
				else
				{
					GameMap.snowFlakes[i][4] &= 4;
					GameMap.snowFlakes[i][4] |= 2;
				}
			}
			// Direction 0 leaves x unchanged, so such a flake falls straight down.
			GameMap.snowFlakes[i][0] += GameMap.snowFlakes[i][3] * ArrayUtil.randomRange(1, 4);
			GameMap.snowFlakes[i][1] += ArrayUtil.randomRange(2, 2);
			if (upward == false)
			{
				// A flake is drawn while x + 20 is at least snowWankMaxLeft and y + 20 is within
				// the screen; on a 320-pixel screen a flake at y 301 fails and is respawned above
				// the top.
				if ((GameMap.snowFlakes[i][0] + 20 >= snowWankMaxLeft)
						&& ((GameMap.snowFlakes[i][1] + 20 <= Display
								.getScreenHeight())))
				{
					Display.drawRegion(mSnowflakes,
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][0],
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][1],
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][2],
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][3],
							Display.getTransform(false, false), GameMap.snowFlakes[i][0],
							GameMap.snowFlakes[i][1], 20);
				}
				else
				{
					GameMap.resetSnow(i);
				}
			}
			else
			{
				// This branch moves the flake a second time, so it covers twice the distance per
				// frame.
				GameMap.snowFlakes[i][0] += GameMap.snowFlakes[i][3]
						* ArrayUtil.randomRange(1, 4);
				GameMap.snowFlakes[i][1] += ArrayUtil.randomRange(2, 2);
				if ((GameMap.snowFlakes[i][0] + 20 >= snowWankMaxLeft)
						&& ((GameMap.snowFlakes[i][1] + 20 <= Display
								.getScreenHeight())))
				{
					Display.drawRegion(mSnowflakes,
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][0],
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][1],
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][2],
							GameMap.snowFlakeRect[GameMap.snowFlakes[i][2]][3],
							Display.getTransform(false, false), GameMap.snowFlakes[i][0],
							GameMap.snowFlakes[i][1], 20);
				}
				else
				{
					GameMap.resetSnow(i);
				}
			}
		}
	}

	/** Draws the image row by row, shifting each row along a sine wave. */
	public static void drawWave(Image img, boolean inverted, double amplitude,
			int srcX, int srcY, int width, int height, int x, int y, int anchor)
	{
		// Wave strength is an eighth of the height: 100 rows give 12.
		int wave = height >> 3;
		// Anchor bits shift the drawing origin: bit 8 by the full width and bit 1 by half of it,
		// bits 0x20 and 2 likewise by the height; anchor 20 sets none of them.
		int anchorX = -((anchor & 8) != 0 ? width : (anchor & 1) != 0 ? width >> 1 : 0);
		int anchorY = -((anchor & 0x20) != 0 ? height : (anchor & 2) != 0 ? height >> 1 : 0);

		Display.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());

		for (int i = 0; i < height; i++)
		{
			// The row offset grows toward the bottom through the factor i + 20 and swings with the
			// frame count; with height 100 and wave 12, row 80 gets 100 * 12 * sin(...) / 100, up
			// to about 12 pixels either way.
			int baseOffset = (int) ((i + 20) * wave
					* Math.sin((double) wave * (height - i) / (i + 1) + GameData.getFrameCount()) / height * amplitude);
			// Clamps the offset so the source row i + baseOffset stays within 0 to height - 1.
			if (i + baseOffset < 0)
			{
				baseOffset = -i;
			}
			else if (i + baseOffset >= height)
			{
				baseOffset = height - i - 1;
			}

			// Clips to one destination row, then draws the whole image shifted so that the wanted
			// source row lands in that clip.
			Display.setClip(x + anchorX, y + anchorY + i, width, 1);

			if (inverted)
			{
				// Inverted mode flips vertically: destination row i shows source row srcY + height
				// - 1 - i - baseOffset.
				Display.drawImage(img, x + anchorX - srcX,
						baseOffset + (y + anchorY - srcY - height + 1 + (i << 1)), 20);
			}
			else
			{
				// Normal mode: destination row i shows source row srcY + i + baseOffset.
				Display.drawImage(img, x + anchorX - srcX, y + anchorY - srcY - baseOffset, 20);
			}
		}

		// Restores the full-screen clip so later drawing is not limited to the last row.
		Display.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
	}

	/**
	 * Same background and 80 ms pacing as drawIntroFrame, without the picture.
	 */
	public static void drawIntroBackground(Image cover, Image water)
	{
		drawWave(water, false, 1.0, 0, 0, water.getWidth(), 100, 0, Display.getScreenHeight() - water.getHeight(), 20);
		Display.drawRegion(cover, 0, 0, cover.getWidth(), cover.getHeight(), Display.getTransform(false, false), 0, 0, 20);
		GameData.sleep(80L);
	}

	/**
	 * Draws tile layers interleaved with actor layers. Without trigger indices it clears to the
	 * background colour, draws every tile layer and then the actors on layer 0. Otherwise group i
	 * draws the tile layers from the previous end + 1 to triggerIndices[i] and then the actors on
	 * layer i, and the tile layers after the last group are drawn over all actors. With indices
	 * {1, 3} and five layers: tiles 0-1, actors -1 and 0, tiles 2-3, actors 1, tile 4.
	 */
	private void drawLayers(boolean drawTiles, boolean drawActors)
	{
		if (triggerIndices.length == 0)
		{
			if (drawTiles && tileMap != null)
			{
				Display.clearRect(0, 0, viewWidth, viewHeight, tileMap.backgroundColor);
				if (tileMap.buffered)
				{
					tileMap.drawLayersBuffered(0, tileMap.layerCount - 1);
				}
				else
				{
					tileMap.drawLayers(0, tileMap.layerCount - 1);
				}
			}
			if (drawActors)
			{
				drawActorsLayer(0);
			}
		}
		else
		{
			int start = 0;
			for (int i = 0; i < triggerIndices.length; i++)
			{
				byte end = triggerIndices[i];
				// An end below start draws no tiles for this group, but its actors are still
				// drawn.
				if (drawTiles && tileMap != null && end >= start)
				{
					if (i == 0)
					{
						// Only the first group clears the view, so later groups paint over it.
						Display.clearRect(0, 0, viewWidth, viewHeight, tileMap.backgroundColor);
					}
					// Only the first group can take the buffered path, matching loadMapData, which
					// checks bufferability only up to triggerIndices[0].
					if (tileMap.buffered && i == 0)
					{
						tileMap.drawLayersBuffered(start, end);
					}
					else
					{
						tileMap.drawLayers(start, end);
					}
				}
				if (drawActors)
				{
					if (i == 0)
					{
						// Actors with flag bit 0x80000 are drawn once, before the layer-0 actors,
						// under layer -1.
						drawActorsLayer(-1);
					}
					drawActorsLayer(i);
				}
				// start follows the previous end, so the next group begins on the layer after it.
				start = end + 1;
			}
			if (drawTiles && tileMap != null)
			{
				// The tile layers above the last group cover every actor.
				tileMap.drawLayers(start, tileMap.layerCount - 1);
			}
		}
	}

	/** Fills a band of the given height in the middle of the view with random red stripes. */
	private void fadeTiles(int height)
	{
		// offset starts at the top row of the centred band.
		int offset = (viewHeight - height) / 2;
		int y;
		for (int remaining = height; remaining > 0; remaining -= y)
		{
			Display.setColorRgb(ArrayUtil.randomRange(100, 255), 0, 0);
			// Each stripe has a new red shade and a random height from randomRange(1, 5).
			y = ArrayUtil.randomRange(1, 5);
			// Trims the last stripe so the band ends exactly at its bottom edge. For example,
			// viewHeight 320 and height 40 fill rows 140 to 179.
			if (offset + y > (viewHeight - height) / 2 + height)
			{
				y = (viewHeight - height) / 2 + height - offset;
			}
			Display.fillRect(0, offset, viewWidth, y);
			offset += y;
		}
	}

	/**
	 * Returns a triangle wave in pixels with a period of four quarter waves, 24 frames at 6 each:
	 * rising from 0 to A, falling to 0, falling to -A, rising back to 0. A starts at
	 * snowBaseAmplitude and is scaled once per elapsed half cycle. With amplitude 3, time 9 gives
	 * quarter 1, rt 3 and 3 - 9 / 6 = 2; time 15 gives quarter 2 and -9 / 6 = -1, since Java
	 * division truncates toward zero.
	 */
	private static int sineStep(int time)
	{
		int idx = time / (sinceCycleFrames * 2);
		int interp = snowBaseAmplitude;

		// Runs time / 12 times with the default values; a factor of 1 leaves the amplitude at 3,
		// and a negative factor -n takes away a 1/n share on each pass.
		for (int i = 0; i < idx; i++)
		{
			if (snowWankVeloc >= 0)
			{
				interp *= snowWankVeloc;
			}
			else
			{
				interp -= interp / (-snowWankVeloc);
			}
		}

		// it is the position in the 24-frame period, idt its quarter and rt the frame within that
		// quarter.
		int it = time % (sinceCycleFrames * 4);
		int idt = it / sinceCycleFrames;
		int rt = it % sinceCycleFrames;
		int delta;
		switch (idt)
		{
			case 0 : delta = interp * rt / sinceCycleFrames; break;
			case 1 : delta = interp - rt * interp / sinceCycleFrames; break;
			case 2 : delta = interp * (-rt) / sinceCycleFrames; break;
			case 3 : delta = rt * interp / sinceCycleFrames - interp; break;
			default : delta = 0; break;
		}

		return delta;
	}

	/**
	 * Public access to sineStep for callers outside this class.
	 */
	public static int sineValue(int i)
	{
		return sineStep(i);
	}

	/**
	 * Respawns flake i at a random x across the screen and a y up to one screen height above it,
	 * with a new region and direction; its bit word is left as it was.
	 */
	private static void resetSnow(int i)
	{
		snowFlakes[i][0] = (short) (ArrayUtil.randomRange(0, Display.getScreenWidth()));
		snowFlakes[i][1] = (short) (ArrayUtil.randomRange(-Display.getScreenHeight(), 0));
		snowFlakes[i][2] = (short) (ArrayUtil.random((Display.getScreenHeight() == 320 ? 5 : 4)));
		snowFlakes[i][3] = (short) (ArrayUtil.randomRange(-1, 1));
	}

	/**
	 * Sets the alpha of every pixel in rgb from a percentage, leaving the colour bits unchanged.
	 */
	public static void applyAlpha(int rgb[], int alpha)
	{
		int t = 0;

		// Percentages are clamped to 0..100.
		if (alpha > 100)
		{
			alpha = 100;
		}
		else if (alpha < 0)
		{
			alpha = 0;
		}
		// The mask keeps the colour and sets alpha to alpha * 255 / 100; 50 percent gives 127, so
		// the mask is 0x7FFFFFFF.
		int a = ((alpha * 255 / 100) & 0xFF) << 24 | 0xFFFFFF;
		for (; t < rgb.length; t++)
		{
			// Forcing full alpha first lets the mask set the exact value, whatever alpha the pixel
			// had.
			rgb[t] |= 0xFF000000;
			rgb[t] &= a;
		}
	}

	public static void initParticles()
	{
		// Builds a snowFlakeNum by 5 array, which drawSnowflakes needs before its first call.
		snowFlakes = (short[][]) Array.newInstance(short.class, new int[]{snowFlakeNum, 5});
		for (int i = 0; i < snowFlakes.length; i++)
		{
			resetSnow(i);
		}
	}

	private static Image[][] loadCgFrames()
	{
		// Four rows of one image each, loaded from files numbered 1 to 4.
		Image[][] cg = (Image[][]) Array.newInstance(Image.class, new int[]{4, 1});
		for (int i = 0; i < 4; i++)
		{
			cg[i][0] = ArrayUtil.loadImage("/cg_" + (i + 1) + ".png");
		}
		return cg;
	}

	/**
	 * Plays the intro: a swing of the picture frames, then for each of the four story pictures
	 * (each after the first preceded by another swing) a fade-in over four alpha steps and a
	 * 30-frame hold, and at the end a wait for any input on the last picture. On every frame, the
	 * skip soft key or a tap in the 60 by 40 corner at the bottom right clears
	 * GameMenu.titleRunning and returns at once.
	 */
	public static void playIntro()
	{
		Image cg1 = ArrayUtil.loadImage("/cg1.png");
		Image cg2 = ArrayUtil.loadImage("/cg2.png");
		Image flakeImage = ArrayUtil.loadImage("/u_lizi.png");
		initParticles();

		Image[] guJing = new Image[7];
		int loaded;
		// Five frames are loaded; slots 5 and 6 reuse frames 3 and 1, so the seven-frame cycle 0,
		// 1, 2, 3, 4, 3, 1 swings back.
		for (loaded = 0; loaded < guJing.length - 2; loaded++)
		{
			guJing[loaded] = ArrayUtil.loadImage("/gujing0" + (loaded + 1) + ".png");
		}
		guJing[loaded] = guJing[3];
		guJing[loaded + 1] = guJing[1];

		// A 30 by 40 buffer of zeros; since applyAlpha runs after each image is created, image i
		// reflects the alpha of pass i - 1, and image 0 the untouched zeros.
		int colors[] = new int[30 * 40];
		Image[] imgs = new Image[40];
		for (int i = 0; i < imgs.length; i++)
		{
			imgs[i] = ArrayUtil.createRgbImage(colors, 30, 40, true);
			applyAlpha(colors, i * 3);
		}

		int swingCountdown = 7;
		int swingFrame = 0;
		boolean loop = true;
		while (loop)
		{
			GameData.beginFrame();
			drawIntroFrame(cg1, cg2, guJing[swingFrame], null, swingFrame);
			drawSnowflakes(flakeImage, false);
			Display.drawSoftKeys(null, "\u8df3\u8fc7");
			// The skip check runs every frame and leaves without loading or drawing anything more.
			if (Display.isSkipPressed() || Display.isPointerInRect(Display.getScreenWidth() - 60, Display.getScreenHeight() - 40, 60, 40))
			{
				GameMenu.titleRunning = false;
				return;
			}
			// swingCountdown counts down from 7, so this swing shows 8 frames.
			if (--swingCountdown < 0)
			{
				swingFrame = 0;
				loop = false;
			}
			else
			{
				swingFrame++;
				swingFrame %= 7;
			}
			GameData.endFrame();
		}

		// The story pictures are loaded only after the first swing finishes.
		Image[][] cgp = loadCgFrames();
		int xOffset = Display.getScreenWidth() >> 1;
		int yOffset = Display.getScreenHeight() >> 1;
		// Pause before the first picture.
		GameData.sleep(800L);
		int status = -1;
		int i = 0;
		// status holds the index of the last finished picture, so each picture after the first is
		// preceded by a fresh eight-frame swing.
		while (i < cgp.length)
		{
			if (i != 0 && status != i)
			{
				loop = true;
				int frame = 0;
				int countdown = 7;
				while (loop)
				{
					GameData.beginFrame();
					drawIntroFrame(cg1, cg2, guJing[frame], null, frame);
					drawSnowflakes(flakeImage, false);
					Display.drawSoftKeys(null, "\u8df3\u8fc7");
					if (Display.isSkipPressed() || Display.isPointerInRect(Display.getScreenWidth() - 60, Display.getScreenHeight() - 40, 60, 40))
					{
						GameMenu.titleRunning = false;
						return;
					}
					if (--countdown < 0)
					{
						frame = 0;
						loop = false;
					}
					else
					{
						frame++;
						frame %= 7;
					}
					GameData.endFrame();
				}
			}

			// fade the picture in at 25, 50, 75 and 100 percent
			Image[] bytes =
			{
				ArrayUtil.createAlphaImage(cgp[i][0], 25),
				ArrayUtil.createAlphaImage(cgp[i][0], 50),
				ArrayUtil.createAlphaImage(cgp[i][0], 75),
				cgp[i][0]
			};
			// One frame per alpha step, so the fade-in takes four frames.
			int wait = 1;
			for (int step = 0; step < bytes.length; step++)
			{
				Image picture = bytes[step];
				while (wait-- > 0)
				{
					GameData.beginFrame();
					drawIntroFrame(cg1, cg2, guJing[0], null, 0);
					Display.drawRegion(picture, 0, 0, picture.getWidth(), picture.getHeight(), Display.getTransform(false, false),
							cg1.getWidth() - picture.getWidth() >> 1,
							(Display.getScreenHeight() - picture.getHeight() >> 1) - 1 + sineStep(GameData.getFrameCount()), 20);
					drawSnowflakes(flakeImage, false);
					Display.drawSoftKeys(null, "\u8df3\u8fc7");
					if (Display.isSkipPressed() || Display.isPointerInRect(Display.getScreenWidth() - 60, Display.getScreenHeight() - 40, 60, 40))
					{
						GameMenu.titleRunning = false;
						return;
					}
					GameData.endFrame();
				}
				wait = 1;
			}

			// Drops the references to the faded copies before the hold.
			bytes[0] = null;
			bytes[1] = null;
			bytes[2] = null;
			bytes[3] = null;
			// Holds the full picture for 30 frames.
			wait = 30;
			Image picture = cgp[i][0];
			while (wait-- > 0)
			{
				GameData.beginFrame();
				drawIntroFrame(cg1, cg2, guJing[0], null, 0);
				Display.drawRegion(picture, 0, 0, picture.getWidth(), picture.getHeight(), Display.getTransform(false, false),
						cg1.getWidth() - picture.getWidth() >> 1,
						(Display.getScreenHeight() - picture.getHeight() >> 1) - 1 + sineStep(GameData.getFrameCount()), 20);
				drawSnowflakes(flakeImage, false);
				Display.drawSoftKeys(null, "\u8df3\u8fc7");
				if (Display.isSkipPressed() || Display.isPointerInRect(Display.getScreenWidth() - 60, Display.getScreenHeight() - 40, 60, 40))
				{
					GameMenu.titleRunning = false;
					return;
				}
				GameData.endFrame();
			}
			// After the last picture the loop stops without advancing i, and the final wait below
			// keeps showing it.
			if (i == cgp.length - 1)
			{
				break;
			}
			status = i++;
		}

		int wait = 1;
		while (wait != 0)
		{
			GameData.beginFrame();
			drawIntroFrame(cg1, cg2, guJing[0], null, 0);
			Display.drawRegion(cgp[cgp.length - 1][0], 0, 0, cgp[cgp.length - 1][0].getWidth(), cgp[cgp.length - 1][0].getHeight(),
					Display.getTransform(false, false), cg1.getWidth() - cgp[cgp.length - 1][0].getWidth() >> 1,
					(Display.getScreenHeight() - cgp[cgp.length - 1][0].getHeight() >> 1) - 1 + sineStep(GameData.getFrameCount()), 20);
			drawSnowflakes(flakeImage, false);
			Display.drawSoftKeys(null, "\u8df3\u8fc7");
			if (Display.isSkipPressed() || Display.isPointerInRect(Display.getScreenWidth() - 60, Display.getScreenHeight() - 40, 60, 40))
			{
				GameMenu.titleRunning = false;
				return;
			}
			// Any key or pointer input ends the intro normally, with titleRunning left as it was.
			wait = Display.isAnyInput(true, true) ? 0 : wait;
			GameData.endFrame();
		}
	}

	/**
	 * Filtered variant used while selectedIds is set: it clears to black instead of drawing tile
	 * layers and paints only the listed actors, group by group as in drawLayers.
	 */
	private void drawTriggerBackgrounds()
	{
		if (triggerIndices.length == 0)
		{
			if (tileMap != null)
			{
				Display.clearRect(0, 0, viewWidth, viewHeight, 0);
			}
			drawActorsByLayer(0);
		}
		else
		{
			int start = 0;
			for (int i = 0; i < triggerIndices.length; i++)
			{
				byte end = triggerIndices[i];
				if (tileMap != null && end >= start && i == 0)
				{
					Display.clearRect(0, 0, viewWidth, viewHeight, 0);
				}
				drawActorsByLayer(i);
				start = end + 1;
			}
		}
	}

	/**
	 * Snow drawn in world space around the camera. The first call only seeds the drops; later
	 * calls move each drop sideways by its vx and one pixel down, wrap it into the current view
	 * and draw it.
	 */
	private void drawSnowDrops()
	{
		int i = 0;
		Random random = new Random();
		if (!dropsInited)
		{
			for (; i < DROP_COUNT; i++)
			{
				// Java remainder keeps the sign of nextInt, so the factor ranges from -99 to 99
				// percent and seeds can lie left of or above the view; with viewWidth 240, a value
				// of -50 gives cameraX - 120.
				drop_posx[i] = random.nextInt() % 100 * viewWidth / 100 + cameraX;
				drop_posy[i] = random.nextInt() % 100 * viewHeight / 100 + cameraY;
				// vx and mode come out as -1, 0 or 1.
				drop_vx[i] = random.nextInt() % 2;
				drop_mode[i] = (byte) (random.nextInt() % 2);
			}
			dropsInited = true;
		}
		else
		{
			Display.setColorRgb(255, 255, 255);
			if (animate)
			{
				if (windTimer > 1)
				{
					windTimer--;
				}
				else
				{
					// The timer restarts at 13 to 27 frames (a remainder from -7 to 7, plus 20),
					// and the loop draws windDir again until it is -1 or 1.
					windTimer = random.nextInt() % 8 + 20;
					windDir = random.nextInt() % 2;
					while (windDir == 0)
					{
						windDir = random.nextInt() % 2;
					}
				}
			}
			for (; i < DROP_COUNT; i++)
			{
				if (animate)
				{
					drop_posx[i] += drop_vx[i];
					drop_posy[i]++;
					// Wrapping relative to the camera keeps drops inside the view as it scrolls;
					// with view 240 and cameraX 100, x 345 becomes (345 - 100 + 240) % 240 + 100 =
					// 105.
					drop_posx[i] = (drop_posx[i] - cameraX + viewWidth) % viewWidth + cameraX;
					drop_posy[i] = (drop_posy[i] - cameraY + viewHeight) % viewHeight + cameraY;
				}
				// Any non-zero mode draws with drawLine, mode 0 with drawPoint.
				if (drop_mode[i] != 0)
				{
					Display.drawLine(drop_posx[i] - cameraX, drop_posy[i] - cameraY, drop_posx[i] - cameraX, drop_posy[i] - cameraY);
				}
				else
				{
					Display.drawPoint(drop_posx[i] - cameraX, drop_posy[i] - cameraY);
				}
			}
		}
	}

	/**
	 * Rain in world space using the first rain_count drop entries. The first call seeds them;
	 * later calls move short drops (mode 0) by (-3, +5) and the others by (-5, +7), wrap them into
	 * the view, nudge vx at random and draw a 1-pixel stub or a 7 by 13 streak.
	 */
	private void drawRain()
	{
		int i = 0;
		Random random = new Random();
		if (!rainInited)
		{
			for (; i < rain_count; i++)
			{
				// Drops start 8 pixels apart in x, 0 to 152 for the default 20, and are wrapped
				// into the view on their first move.
				drop_posx[i] = i * 8;
				drop_posy[i] = random.nextInt() % 100 * viewHeight / 100 + cameraY;
				drop_speed[i] = random.nextInt() % 6 + 10;
				drop_vx[i] = Math.abs(random.nextInt() % 5 + 3);
				// Mode is the remainder by 6, from -5 to 5; only 0 selects the short drop, so most
				// drops are long.
				drop_mode[i] = (byte) (random.nextInt() % 6);
			}
			rainInited = true;
		}
		else
		{
			Display.setColorRgb(167, 167, 167);
			// windTimer is reset here only once it is 1 or less; the new value is 20 plus a
			// remainder from -79 to 79.
			if (animate && windTimer <= 1)
			{
				windTimer = random.nextInt() % 80 + 20;
				windDir = Math.abs(random.nextInt() % 5);
			}
			for (int j = 0; j < rain_count; j++)
			{
				if (animate)
				{
					if (drop_mode[j] == 0)
					{
						drop_posy[j] += 5;
						drop_posx[j] -= 3;
					}
					else
					{
						drop_posy[j] += 7;
						drop_posx[j] -= 5;
					}
					drop_posy[j] = (drop_posy[j] - cameraY + viewHeight) % viewHeight + cameraY;
					drop_posx[j] = (drop_posx[j] - cameraX + viewWidth) % viewWidth + cameraX;
					// gust ranges from -9 to 9: only 9 raises vx, while -9 through 1 lower it.
					int gust = random.nextInt() % 10;
					if (gust > 8)
					{
						drop_vx[j]++;
					}
					if (gust < 2)
					{
						drop_vx[j]--;
					}
					// vx is kept within 0 to 4; a value that reaches 6 is set back to 4.
					if (drop_vx[j] < 0)
					{
						drop_vx[j] = 0;
					}
					if (drop_vx[j] > 5)
					{
						drop_vx[j] = 4;
					}
				}
				if (drop_mode[j] == 0)
				{
					Display.drawLine(drop_posx[j] - cameraX, drop_posy[j] - cameraY, drop_posx[j] - cameraX - 1, drop_posy[j] - cameraY + 1);
				}
				else
				{
					Display.drawLine(drop_posx[j] - cameraX, drop_posy[j] - cameraY, drop_posx[j] - cameraX - 7, drop_posy[j] - cameraY + 13);
				}
			}
		}
	}

	/**
	 * Draws ArrayUtil.random(2) streaks from the top edge down to a random depth, in colours taken
	 * from effectColors.
	 */
	private void drawSparkles()
	{
		int count = ArrayUtil.random(2);
		for (int i = 0; i < count; i++)
		{
			int colorIndex = ArrayUtil.random(effectColors.length - 1);
			int x = ArrayUtil.randomRange(10, Display.getScreenWidth() - 20);
			if (colorIndex % 2 == 0)
			{
				Display.drawLineColor(x, -1, x, ArrayUtil.randomRange(10, Display.getScreenHeight() - 10), effectColors[colorIndex]);
			}
			else
			{
				Display.clearRect(x, -1, 2, ArrayUtil.randomRange(10, Display.getScreenHeight() - 10), effectColors[colorIndex]);
			}
		}
	}

	/**
	 * Loads map mapId from the packed file for its group of ten. The file starts with an unsigned
	 * short count and that many ints; the int at index mapId % 10 - 1 is the number of bytes
	 * skipped before the map record. Map 23 opens /s2 and uses the third int; for an id ending in
	 * 0 no index matches and nothing is skipped.
	 */
	public static GameMap getMap(int mapId, int w, int h)
	{
		GameData.setLoadingProgress(15);

		GameMap map = new GameMap();
		try
		{
			int fIndex = mapId / 10;
			DataInputStream is = ArrayUtil.openStream("/s" + fIndex);
			int c = is.readUnsignedShort();
			int len = 0;
			for (int i = 0; i < c; i++)
			{
				int temp = is.readInt();
				if (i == mapId % 10 - 1)
				{
					len = temp;
				}
			}
			is.skipBytes(len);
			GameData.setLoadingProgress(20);
			map.readMapData(is);
			// The view size must be set before loadMapData, which derives the camera limits from
			// it.
			map.viewWidth = w;
			map.viewHeight = h;
			is.close();
			map.loadMapData();
		}
		catch (Throwable e)
		{
		}
		// Any failure while reading is swallowed, so the returned map may be only partly filled.
		return map;
	}

	/**
	 * Asks the player to pay cost for a battle worth exp * GameData.expRate experience to each
	 * member. The && runs spendGold only after a confirmed prompt, and the experience is added
	 * before the battle starts, whatever its result. Returns true only when the player confirmed
	 * and paid.
	 */
	public boolean confirmChallenge(int cost, int exp, int battleId)
	{
		boolean ret = false;
		int gain = exp * GameData.expRate;
		StringBuffer buffer = new StringBuffer("\u82b1\u8d39");
		buffer.append(cost).append("\u94f6\u6311\u6218\uff0c\u80dc\u5229\u540e\u53ef\u83b7\u5f97").append(gain)
				.append("\u70b9\u7ecf\u9a8c\uff0c\u662f\u5426\u6311\u6218\uff1f");
		if (GameMenu.confirmMessage(buffer.toString()) && GameData.playerParty.spendGold(cost))
		{
			for (int i = 0; i < GameData.playerParty.memberCount; i++)
			{
				GameData.playerParty.members[i].experience += gain;
			}
			startBattle(battleId, true, false, true);
			StringBuffer buffer2 = new StringBuffer();
			buffer2.append("\u5168\u4f53\u83b7\u53d6").append(gain).append("\u7ecf\u9a8c");
			GameMenu.showMessage(buffer2.toString(), 3, 20, true, false);
			ret = true;
		}
		return ret;
	}

	/**
	 * Same sequence as drawFrame with the HUD optional: the camera first, then the actor sort in
	 * updateTileMap, then drawing, so all layers use this frame's camera and order.
	 */
	public void render(boolean showHud)
	{
		updateCamera();
		updateTileMap();
		drawBackground();
		drawEffects();
		if (showHud)
		{
			Display.drawHud();
		}
		drawTrailer();
		drawTitle();
	}

	/**
	 * Returns true at once when GameData.flyLearned is set. Otherwise, with learnFly,
	 * GameMenu.useBonusItem(4) decides and success saves record 2; without learnFly a message is
	 * shown and false is returned.
	 */
	public boolean tryLearnSkill(boolean learnFly)
	{
		boolean result = true;

		if (!GameData.flyLearned)
		{
			if (learnFly)
			{
				if (GameMenu.useBonusItem(4))
				{
					GameMenu.showMessage("\u606d\u559c\u9886\u609f\u98de\u884c\u6280\u80fd", 3, 20, true, true);
					GameData.saveRecord(2);
				}
				else
				{
					GameMenu.showMessage("\u811a\u8e0f\u5b9e\u5730\u4e5f\u5f88\u597d", 3, 20, true, true);
					result = false;
				}
			}
			else
			{
				GameMenu.showMessage("\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\uff0c\u8d2d\u4e70\u98de\u884c\u6280\u80fd\u3002", 3, 20, true, true);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Sets active on every actor with flag bit 0x800; action 84 turns the same actors back on.
	 */
	public void setScriptActorsActive(boolean flag)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if ((actors[i].flags & 0x800) != 0)
			{
				actors[i].active = flag;
			}
		}
	}

	/**
	 * Sets active, not visible, on every actor with flag bit 0x10000; playCutscene switches them
	 * off for its duration.
	 */
	public void set_xy_axis_visible(boolean visible)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if ((actors[i].flags & 0x10000) != 0)
			{
				actors[i].active = visible;
			}
		}
	}

	/**
	 * Activates, shows and moves an actor, setting its action to direction and saving the old
	 * position in prevX and prevY. For the hero with a direction below 8, it also resets walk and
	 * view modes, moves the hero to layer 0 and rebuilds the party chain. A null actor is ignored.
	 */
	public void placeActor(Sprite chara, int direction, int x, int y)
	{
		if (chara != null)
		{
			chara.active = true;
			chara.visible = true;
			chara.drawable = true;
			chara.setAction(direction, true);

			chara.prevX = chara.x;
			chara.prevY = chara.y;
			chara.x = x;
			chara.y = y;
			if (chara == heroActor && direction < 8)
			{
				Sprite.walkMode = 2;
				Sprite.viewMode = 0;
				chara.layer = 0;
				chara.refreshState();
				refreshActorLinks();
			}
		}
	}

	/**
	 * Reads one map record in this order: name, tile map id, flags, trigger indices, strings,
	 * actors, cutscene tracks, cutscene action streams, then scripts with their trigger bytes and
	 * commands. The byte counts are signed, so a count above 127 reads as negative and array
	 * creation throws.
	 */
	public void readMapData(DataInputStream is) throws IOException
	{
		int i;
		name = is.readUTF();
		tileMapId = is.readShort();
		byte flagsCount = is.readByte();
		flags = new long[flagsCount];
		for (i = 0; i < flagsCount; i++)
		{
			flags[i] = is.readLong();
		}
		GameData.setLoadingProgress(25);
		byte triggerIndicesCount = is.readByte();
		triggerIndices = new byte[triggerIndicesCount];
		for (i = 0; i < triggerIndicesCount; i++)
		{
			triggerIndices[i] = is.readByte();
		}
		GameData.setLoadingProgress(30);
		short stringsCount = is.readShort();
		strings = new String[stringsCount];
		for (i = 0; i < stringsCount; i++)
		{
			strings[i] = is.readUTF();
		}
		GameData.setLoadingProgress(35);

		short count = is.readShort();
		actorCount = count;
		// Ten spare slots let addActor append before it has to grow the arrays.
		actors = new Sprite[count + 10];
		visibleActors = new Sprite[count + 10];
		sortedActors = new Sprite[count + 10];
		for (i = 0; i < count; i++)
		{
			actors[i] = new Sprite(this);
			actors[i].load(is);
			actors[i].index = (short) i;
		}

		GameData.setLoadingProgress(40);
		short cutsceneCount = is.readShort();
		cutscenes = new short[cutsceneCount][][];
		for (i = 0; i < cutsceneCount; i++)
		{
			byte cutsceneScriptCount = is.readByte();
			cutscenes[i] = new short[cutsceneScriptCount][];
			for (int j = 0; j < cutsceneScriptCount; j++)
			{
				// Lengths are stored in bytes; shifting right by one gives the number of shorts,
				// so 10 means 5.
				int len = is.readShort() >> 1;
				cutscenes[i][j] = new short[len];
				for (int k = 0; k < len; k++)
				{
					cutscenes[i][j][k] = is.readShort();
				}
			}
		}

		// One action stream per cutscene, read after all the tracks.
		cutsceneTimes = new short[cutsceneCount][];
		for (i = 0; i < cutsceneCount; i++)
		{
			int len = is.readShort() >> 1;
			cutsceneTimes[i] = new short[len];
			for (int j = 0; j < len; j++)
			{
				cutsceneTimes[i][j] = is.readShort();
			}
		}
		GameData.setLoadingProgress(45);
		short scriptCount = is.readShort();
		scriptBytes = new byte[scriptCount][];
		scriptCommands = new short[scriptCount][];
		for (i = 0; i < scriptCount; i++)
		{
			byte triggerCount = is.readByte();
			scriptBytes[i] = new byte[triggerCount];
			for (int j = 0; j < triggerCount; j++)
			{
				scriptBytes[i][j] = is.readByte();
			}

			int commandCount = is.readShort() >> 1;
			scriptCommands[i] = new short[commandCount];
			for (int j = 0; j < commandCount; j++)
			{
				scriptCommands[i][j] = is.readShort();
			}
		}
		GameData.setLoadingProgress(55);
	}

	/**
	 * Runs cutscene cutsceneIdx to completion as a blocking loop. It resets the tracks, saves the
	 * current script and points the cursor at the cutscene's action stream from index 1, then
	 * steps all tracks once per frame until the first track ends. Afterwards the saved script
	 * resumes, the party chain is rebuilt and the camera target reverts to previousFollowActor.
	 */
	public void playCutscene(boolean hasTrailer, int cutsceneIdx)
	{
		Sprite.viewMode = 0;
		currentCutscene = cutscenes[cutsceneIdx];
		cutsceneIndex = 0;
		cutsceneDone = false;
		// resetScriptActors makes the first track's actor the camera target, so
		// previousFollowActor now holds the actor to restore at the end.
		resetScriptActors(currentCutscene);
		pushScript();
		currentScript = cutsceneTimes[cutsceneIdx];
		// Position 0 of the action stream is never read.
		scriptPos = 1;
		if (hasTrailer)
		{
			fadeInTrailer();
		}

		set_xy_axis_visible(false);
		if (npcActor != null)
		{
			npcActor.interactive = false;
			// The NPC is moved far off the map and made non-interactive while the cutscene runs.
			npcActor.x = -1000;
		}
		while (!cutsceneDone)
		{
			GameData.beginFrame();
			// cutsceneIndex is the frame time, starting at 0 and rising by one per frame.
			stepScripts(currentCutscene, cutsceneIndex++);
			updateActorsOnly();
			drawFrame();
			GameData.endFrame();
		}
		if (npcActor != null)
		{
			npcActor.interactive = true;
		}
		set_xy_axis_visible(true);
		if (hasTrailer)
		{
			fadeOutTrailer();
		}

		popScript();

		if (heroActor != null)
		{
			heroActor.moveState = 0;
			heroActor.refreshState();
		}
		refreshActorLinks();
		setFollowActor(previousFollowActor);
		Display.clearKeys();
	}

	/** Script layout: actor index, then keyframes of five shorts (time, x, y, state, action). */
	public void stepActorScript(short[] script, int time, boolean isFirstAction)
	{
		// Bit 0x8000 of the actor index disables the track; resetScriptActors clears it.
		if ((script[0] & SCRIPT_DISABLED) == 0)
		{
			Sprite actor = actors[script[0]];
			int next = 1;
			int idx = -1;

			// Finds the last keyframe whose time is not after time (idx) and the one after it
			// (next), or sets next to -1 once time is past the final keyframe. Tracks are expected
			// to start at time 0 so that idx is found.
			while (true)
			{
				if (next >= script.length)
				{
					next = -1;
					break;
				}
				if (time < script[next + 0])
				{
					break;
				}
				idx = next;
				next += 5;
			}

			short sourceState = script[idx + 3];
			// These bits can only clear active here, never set it.
			if ((sourceState & KEYFRAME_INACTIVE) != 0)
			{
				actor.active = false;
			}

			if ((sourceState & KEYFRAME_HIDDEN) != 0)
			{
				actor.visible = false;
			}
			else if ((actor.flags & 0x40000) == 0)
			{
				// Without flag bit 0x40000, a keyframe that is not marked hidden shows the actor.
				actor.visible = true;
				actor.drawable = true;
			}

			if ((sourceState & KEYFRAME_FLIP_X) != 0)
			{
				actor.flipped = true;
			}
			else
			{
				actor.flipped = false;
			}

			if ((sourceState & KEYFRAME_FLIP_Y) != 0)
			{
				actor.flipY = true;
			}
			else
			{
				actor.flipY = false;
			}

			int x = actor.x;
			int y = actor.y;

			// Each frame covers 1 / (frames left) of the remaining distance, so the actor reaches
			// the next keyframe on time; x 100 heading to 160 at time 10, now at time 4, moves to
			// 100 + 60 / 6 = 110.
			if (next > 0)
			{
				x += (script[next + 1] - x) / (script[next + 0] - time);
				y += (script[next + 2] - y) / (script[next + 0] - time);
			}
			// The low byte of the state word picks the action; the frame is the time since this
			// keyframe.
			actor.setActionFrame(script[idx + 3] & 0xff, time - script[idx + 0]);
			actor.x = x;
			actor.y = y;
			// A keyframe whose action field is 0 or more, on its exact frame, consumes one entry
			// of the cutscene action stream: a length short and then the action to run.
			if (script[idx + 4] > -1 && time == script[idx + 0])
			{
				short skipped = currentScript[scriptPos++];
				runAction(currentScript[scriptPos++]);
			}
			if (isFirstAction)
			{
				// Only the first track ends the cutscene, once no keyframe follows.
				if (next < 0)
				{
					cutsceneDone = true;
					return;
				}

				// When the next keyframe is at most one frame away, the tile map is marked dirty.
				if (script[next] - script[idx] <= 1)
				{
					tileMap.dirty = true;
					return;
				}
			}
		}
	}

	/**
	 * Prepares every track: enables it, seeds its first keyframe's x and y with the actor's
	 * current position so that motion starts where the actor stands, and moves actors with flag
	 * bit 0x20 to layer 0. These writes change the loaded cutscene arrays themselves.
	 */
	public void resetScriptActors(short[][] script)
	{
		for (int i = 0; i < script.length; i++)
		{
			script[i][0] &= ~SCRIPT_DISABLED;
			Sprite actor = actors[script[i][0]];
			if (i == 0)
			{
				setFollowActor(actor);
			}
			script[i][2] = (short) actor.x;
			script[i][3] = (short) actor.y;
			if ((actor.flags & 0x20) != 0)
			{
				actor.layer = 0;
				actor.refreshState();
			}
		}
	}

	/**
	 * Advances tile animation, then every track at the same time; only the first track is told
	 * that it controls the end of the cutscene.
	 */
	public void stepScripts(short[][] script, int time)
	{
		if (tileMap != null)
		{
			tileMap.updateAnimation();
		}
		for (int i = 0; i < script.length; i++)
		{
			stepActorScript(script[i], time, i == 0);
		}
	}

	/**
	 * Runs a blocking battle against group groupId. Map graphics are unloaded first and reloaded
	 * afterwards, and battle music replaces map music, which returns as track 1. Any throwable
	 * from the battle is swallowed and cleanup still runs. Returns false only when the battle's
	 * result is 1.
	 */
	public boolean startBattle(int groupId, boolean canEscape, boolean scripted, boolean option)
	{
		boolean ret = false;
		flashScreen(5, 0);
		GameData.setLoadingProgress(0);
		unloadResources();
		if (GameData.soundOn)
		{
			ArrayUtil.playMusic(2, true);
		}
		UiRenderer.loadBattleImages();
		GameData.setLoadingProgress(30);
		EnemyGroup group = new EnemyGroup(groupId);
		// Each distinct enemy id is loaded once; enemies is then indexed by member id, and every
		// member gets its own clone.
		Enemy[] enemies = GameData.loadEnemies(ArrayUtil.distinct(group.memberIds, true));
		GameData.setLoadingProgress(45);
		for (int i = 0; i < group.memberIds.length; i++)
		{
			group.members[i] = (Enemy) enemies[group.memberIds[i]].clone();
		}
		GameData.setLoadingProgress(50);
		BattleScene.allowEscape = canEscape;
		// A scripted battle forbids retry.
		BattleScene.allowRetry = !scripted;
		BattleScene battle = new BattleScene(group);
		GameData.setLoadingProgress(60);
		try
		{
			battle.initBattle();
			battle.runBattle();
		}
		catch (Throwable e)
		{
		}
		GameData.setLoadingProgress(100);
		battle.releaseResources();
		int result = battle.battleResult;
		BattleScene.currentInstance = null;
		battle.backgroundSprite = null;
		battle.skillSprites = null;
		UiRenderer.releaseBattleImages();
		// A zero battleItemAllowed is set back to 100 for the next battle.
		if (GameMenu.battleItemAllowed == 0)
		{
			GameMenu.battleItemAllowed = 100;
		}
		reloadResources();
		if (GameData.soundOn)
		{
			ArrayUtil.playMusic(1, true);
		}
		// Returns false only when battle.battleResult is 1, and true otherwise.
		return result != 1 ? true : ret;
	}

	/**
	 * Resolves a script operand: KIND_MAP reads a map variable through readValue, KIND_GLOBAL a
	 * GameData variable, and any other kind returns value itself as a constant.
	 */
	public int resolveValue(int kind, int value)
	{
		switch (kind)
		{
			case KIND_MAP :
				value = readValue(value);
				break;
			case KIND_GLOBAL :
				value = GameData.getVariable(value);
				break;
			default :
				break;
		}
		return value;
	}

	/**
	 * Blocks while the actor's default action plays centred on a black view, then flashes 7 frames
	 * with colour type color.
	 */
	public void playActorAnim(int actorIndex, int color)
	{
		int Centre_x = viewWidth / 2;
		int Centre_y = viewHeight / 2;
		actors[actorIndex].setAction(actors[actorIndex].defaultAction, true);
		while (!actors[actorIndex].animFinished)
		{
			GameData.beginFrame();
			Display.setColor(0);
			Display.fillRect(0, 0, viewWidth, viewHeight);
			actors[actorIndex].animation.drawFrame(Centre_x, Centre_y,
					actors[actorIndex].flipped,
					actors[actorIndex].flipY,
					actors[actorIndex].frame);
			actors[actorIndex].updateAnimation();
			GameData.endFrame();
		}
		flashScreen(7, color);
	}

	/**
	 * Alternates colours frame by frame, starting with black; 5 frames give black, colour, black,
	 * colour, black.
	 */
	public void flashScreen(int times, int colorType)
	{
		for (int i = 0; i < times; i++)
		{
			GameData.beginFrame();
			Display.setColor((i & 1) == 0 ? 0 : getColor(colorType));
			Display.fillRect(0, 0, viewWidth, viewHeight);
			drawTrailer();
			GameData.endFrame();
		}
	}

	/**
	 * Counterpart of unloadResources: recreates the screen buffer when it is enabled, a six-entry
	 * sprite cache, the tile map and every tileset. Failures are swallowed.
	 */
	public void reloadResources()
	{
		try
		{
			if (GameData.useScreenBuffer)
			{
				Display.screenBuffer = Display.createScreenBuffer(null, null);
			}
			GameMenu.spriteCache = new Sprite[6];
			if (tileMap != null)
			{
				tileMap.reload();
			}
			GameData.setLoadingProgress(97);
			for (int i = 0; i < tilesets.length; i++)
			{
				if (tilesets[i] != null)
				{
					tilesets[i].reload();
				}
			}
			GameData.setLoadingProgress(98);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Drops the screen buffer and sprite cache and unloads the tile map and tilesets;
	 * reloadResources must run before the map is drawn again.
	 */
	public void unloadResources()
	{
		Display.screenBuffer = null;
		GameMenu.spriteCache = null;
		if (tileMap != null)
		{
			tileMap.unload();
		}
		for (int i = 0; i < tilesets.length; i++)
		{
			if (tilesets[i] != null)
			{
				tilesets[i].unload();
			}
		}
	}

	/**
	 * Reuses an inactive actor of the same template when findActor finds one, otherwise appends a
	 * copy of actor; either way the result is placed with placeActor.
	 */
	public Sprite addActor(Sprite actor, int direction, int x, int y)
	{
		Sprite ret = findActor(actor.templateId, true);
		if (ret == null)
		{
			ret = actor.copy();
			// Full array: grow by ten, so 12 actors in 12 slots become 22 slots.
			if (actors.length == actorCount)
			{
				Sprite[] backup = new Sprite[actorCount + 10];
				for (int i = 0; i < actors.length; i++)
				{
					backup[i] = actors[i];
				}
				actors = null;
				actors = backup;
				// the per-frame lists must hold every actor
				visibleActors = new Sprite[backup.length];
				sortedActors = new Sprite[backup.length];
				// sortedActors is new and empty, so its count restarts until updateTileMap fills
				// it.
				sortedCount = 0;
			}
			ret.index = (short) actorCount;
			actors[actorCount] = ret;
			actorCount++;
		}
		placeActor(ret, direction, x, y);
		return ret;
	}

	/**
	 * Releases everything the map loaded and nulls the references, reporting loading progress from
	 * 0 to 14. After this the instance cannot run again, since savedScripts, tempActors and the
	 * actor arrays are null.
	 */
	public void release()
	{
		int i;

		if (tileMap != null)
		{
			tileMap.release();
			tileMap = null;
		}

		flags = null;
		triggerIndices = null;
		GameData.setLoadingProgress(0);

		if (strings != null)
		{
			for (i = 0; i < strings.length; i++)
			{
				strings[i] = null;
			}
			strings = null;
		}

		if (tilesets != null)
		{
			for (i = 0; i < tilesets.length; i++)
			{
				if (tilesets[i] != null)
					tilesets[i].release();

				tilesets[i] = null;
			}
			tilesets = null;
		}
		GameData.setLoadingProgress(2);
		if (actors != null)
		{
			for (i = 0; i < actors.length; i++)
			{
				if (actors[i] != null)
					actors[i].release();
				actors[i] = null;
			}
			actors = null;
		}

		if (visibleActors != null)
		{
			for (i = 0; i < visibleActors.length; i++)
			{
				if (visibleActors[i] != null)
					visibleActors[i].release();
				visibleActors[i] = null;
			}
			visibleActors = null;
		}

		if (sortedActors != null)
		{
			for (i = 0; i < sortedActors.length; i++)
			{
				if (sortedActors[i] != null)
					sortedActors[i].release();
				sortedActors[i] = null;
			}
			sortedActors = null;
		}

		GameData.setLoadingProgress(6);
		if (cutscenes != null)
		{
			for (i = 0; i < cutscenes.length; i++)
			{
				if (cutscenes[i] != null)
				{
					for (int j = 0; j < cutscenes[i].length; j++)
						cutscenes[i][j] = null;
					cutscenes[i] = null;
				}
			}
			cutscenes = null;
		}

		if (currentCutscene != null)
		{
			for (i = 0; i < currentCutscene.length; i++)
			{
				currentCutscene[i] = null;
			}
			currentCutscene = null;
		}

		if (cutsceneTimes != null)
		{
			for (i = 0; i < cutsceneTimes.length; i++)
			{
				cutsceneTimes[i] = null;
			}
		}
		GameData.setLoadingProgress(10);
		if (scriptBytes != null)
		{
			for (i = 0; i < scriptBytes.length; i++)
			{
				scriptBytes[i] = null;
			}
			scriptBytes = null;
		}

		if (scriptCommands != null)
		{
			for (i = 0; i < scriptCommands.length; i++)
			{
				scriptCommands[i] = null;
			}
			scriptCommands = null;
		}

		currentScript = null;

		if (savedScripts != null)
		{
			for (i = 0; i < savedScripts.length; i++)
			{
				savedScripts[i] = null;
			}
			savedScripts = null;
		}
		savedScriptPos = null;

		GameData.setLoadingProgress(14);
		heroActor = null;

		for (i = 0; i < tempActors.length; i++)
		{
			tempActors[i] = null;
		}
		tempActors = null;
	}

	/** Mode 0 slides black bars across the view; emergence slides them out. */
	public void setBorder(boolean emergence, int mode)
	{
		if (mode == 0)
		{
			// The bars move 25 pixels per frame between 0 and viewWidth + 25. With viewWidth 240,
			// covering runs px 0, 25, ..., 250 (11 frames) and emergence runs from 265 down to -10
			// (12 frames).
			int end = viewWidth + 25;
			int px;
			if (emergence)
			{
				// The border bit is cleared first so that drawEffects does not black out the whole
				// view while the bars withdraw.
				effectMask &= ~LOCAL_BORDER;
				px = end;
			}
			else
			{
				px = 0;
			}
			while (px >= -25 && px <= end)
			{
				drawFrame();
				Display.setColor(0);
				// Solid black up to px, plus an 18-pixel bar 6 pixels to its right and an 8-pixel
				// bar 40 pixels to its right.
				Display.fillRect(0, 0, px, Display.getScreenHeight());
				Display.fillRect(px + 6, 0, 18, Display.getScreenHeight());
				Display.fillRect(px + 6 + 18 + 16, 0, 8, Display.getScreenHeight());
				if (emergence)
				{
					px -= 25;
				}
				else
				{
					px += 25;
				}
				drawTrailer();
				Display.flush();
				GameData.sleep(60L);
			}
			// Once covered, the border bit keeps drawEffects filling the view black every frame
			// until action 31 clears it.
			if (!emergence)
			{
				effectsOn = true;
				effectMask |= LOCAL_BORDER;
			}
		}
	}

	/**
	 * One full frame: camera, actor sort, tiles and actors, effects, HUD, trailer bars, then the
	 * map title on top.
	 */
	public void drawFrame()
	{
		updateCamera();
		updateTileMap();
		drawBackground();
		drawEffects();
		Display.drawHud();
		drawTrailer();
		drawTitle();
	}

	/**
	 * Remembers the old target so that playCutscene can restore it.
	 */
	public void setFollowActor(Sprite actor)
	{
		previousFollowActor = followActor;
		followActor = actor;
	}

	/**
	 * Shows the text, then changes to map 0.
	 */
	public void showMessage(String msg)
	{
		GameMenu.showScrollingText(msg, 1);
		GameData.changeMap(0, -1, -1, -1);
	}

	/**
	 * Blocks until the actor's moving flag clears; only this actor runs updateLogic, while the
	 * rest only animate.
	 */
	public void runActorUntilIdle(Sprite actor)
	{
		while (actor.hasFlag(Sprite.FLAG_MOVING))
		{
			GameData.beginFrame();
			actor.updateLogic();
			updateActorsOnly();
			drawFrame();
			GameData.endFrame();
		}
	}

	/**
	 * Paints sortedActors in y order. Layer -1 selects actors with flag bit 0x80000, and any other
	 * layer selects actors on that layer without the bit, so no actor is drawn twice.
	 */
	public void drawActorsLayer(int layer)
	{
		for (int i = 0; i < sortedCount; i++)
		{
			Sprite actor = sortedActors[i];
			if (actor != null)
			{
				if ((actor.layer == layer && (actor.flags & 0x80000) == 0)
						|| (layer == -1 && (actor.flags & 0x80000) != 0))
				{
					actor.paint(cameraX, cameraY);
				}
			}
		}
	}

	/**
	 * Like drawActorsLayer, but only for actors whose index is in selectedIds.
	 */
	public void drawActorsByLayer(int layer)
	{
		for (int i = 0; i < sortedCount; i++)
		{
			Sprite actor = sortedActors[i];
			if (actor != null && actor.layer == layer && ArrayUtil.contains(actor.index, selectedIds))
			{
				actor.paint(cameraX, cameraY);
			}
		}
	}

	/**
	 * Runs every script that lists eventType among its trigger bytes; a script listing it twice
	 * runs twice. Each run starts at position 0 with scriptWait cleared, and the caller's cursor
	 * is saved and restored around it. Types used here: 0 enter, 1 start, 2 exit, 3 every update,
	 * 8 custom key.
	 */
	public void runEvents(int eventType)
	{
		if (scriptBytes != null)
		{
			for (int i = 0; i < scriptBytes.length; i++)
			{
				for (int j = 0; j < scriptBytes[i].length; j++)
				{
					if (eventType == scriptBytes[i][j])
					{
						pushScript();
						currentScript = scriptCommands[i];
						scriptPos = 0;
						scriptWait = false;
						runScriptBlock();
						popScript();
					}
				}
			}
		}
	}

	/**
	 * Map variable lookup: 0 is mapStatus, 1 to 9 and 30 to 31 are the slots, 10 to 23 report key
	 * bit 1 << (type - 10) as 1 or 0 (type 12 tests bit 4), 24 and 25 are the screen size, and 26
	 * to 29 are 0. Any other type is returned as is.
	 */
	public int readValue(int type)
	{
		switch (type)
		{
			case 0 :
				return mapStatus;
			case 1 :
				return slot1;
			case 2 :
				return slot2;
			case 3 :
				return slot3;
			case 4 :
				return slot4;
			case 5 :
				return slot5;
			case 6 :
				return slot6;
			case 7 :
				return slot7;
			case 8 :
				return slot8;
			case 9 :
				return slot9;
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 22 :
			case 23 :
				return (Display.isKeyPressed(1 << (type - 10)) ? 1 : 0);
			case 24 :
				return Display.getScreenWidth();
			case 25 :
				return Display.getScreenHeight();
			case 26 :
			case 27 :
			case 28 :
			case 29 :
				return 0;
			case 30 :
				return this.slot10;
			case 31 :
				return this.slot11;
		}
		return type;
	}

	/**
	 * Advances the cursor by token shorts, not bytes.
	 */
	public void skipScriptBytes(int token)
	{
		scriptPos += token;
	}

	/**
	 * Runs one script action whose operands follow it in currentScript. A value operand is two
	 * shorts, kind and value, read by readScriptValue. A variable target is a kind and an index;
	 * most actions write only KIND_GLOBAL targets and otherwise skip the rest of their operands.
	 * Actions that draw or wait block the caller until they are done.
	 */
	public void runAction(int action)
	{
		switch (action)
		{
			case 0 :
			{
				// Action 0 sleeps for the given milliseconds; zero skips the call.
				int time = readScriptValue();
				if (time != 0)
				{
					GameData.sleep(time);
				}
				break;
			}
			case 1 :
			{
				int kind = readScriptByte();
				int target = readScriptByte();
				if (kind == KIND_GLOBAL)
				{
					GameData.setVariable(target, readScriptValue());
					break;
				}
				// Non-global target: skip the one value operand, two shorts.
				skipScriptBytes(2);
				break;
			}
			case 2 :
			{
				int kind = readScriptByte();
				readScriptByte();
				if (kind != KIND_GLOBAL)
				{
					// Non-global target: skip four more shorts.
					skipScriptBytes(4);
				}
				break;
			}
			case 3 :
			{
				int kind = readScriptByte();
				int target = readScriptByte();
				if (kind == KIND_GLOBAL)
				{
					GameData.setVariable(target, calcValue(readScriptValue(), readScriptValue(), readScriptValue()));
					break;
				}
				// Non-global target: skip three value operands, six shorts.
				skipScriptBytes(6);
				break;
			}
			case 4 :
			{
				// Action 4 is if/else: after one short comes the condition, then the then-block
				// and the else-block, each a header short, a count and count entries of a length
				// short and an action. The block not taken is passed over by skipScriptBlock.
				readScriptByte();
				if (evalCondition())
				{
					readScriptByte();
					int count = readScriptByte();
					for (int i = 0; i < count; i++)
					{
						readScriptByte();
						runAction(readScriptByte());
					}
					skipScriptBlock();
				}
				else
				{
					skipScriptBlock();
					readScriptByte();
					int count = readScriptByte();
					for (int i = 0; i < count; i++)
					{
						readScriptByte();
						runAction(readScriptByte());
					}
				}
				break;
			}
			case 5 :
			{
				// Action 5 sets the camera target; action 6 also makes that actor the hero.
				setFollowActor(actors[readScriptValue()]);
				break;
			}
			case 6 :
			{
				heroActor = actors[readScriptValue()];
				setFollowActor(heroActor);
				break;
			}
			case 7 :
			{
				int actorIndex = readScriptValue();
				// Java evaluates arguments left to right, so direction, x and y are read in stream
				// order.
				placeActor(actors[actorIndex], readScriptValue(), readScriptValue(), readScriptValue());
				break;
			}
			case 8 :
			{
				int actorIndex = readScriptValue();
				Sprite actor = actors[actorIndex];
				actor.active = true;
				actor.visible = true;
				actor.setAction(readScriptValue(), false);
				break;
			}
			case 9 :
			{
				readScriptByte();
				// Stores the actor's defaultAction into the global named by the second short; the
				// kind short is ignored.
				GameData.setVariable(readScriptByte(), actors[readScriptValue()].defaultAction);
				break;
			}
			case 10 :
			{
				int actorIndex = readScriptValue();
				Sprite actor = actors[actorIndex];
				// Action 10 moves the actor without calling setAction, keeping the old position in
				// prevX and prevY.
				actor.prevX = actor.x;
				actor.prevY = actor.y;
				actor.x = readScriptValue();
				actor.y = readScriptValue();
				break;
			}
			case 11 :
			{
				readScriptByte();
				int xVariable = readScriptByte();
				readScriptByte();
				int yVariable = readScriptByte();
				int actorIndex = readScriptValue();
				GameData.setVariable(xVariable, actors[actorIndex].x);
				GameData.setVariable(yVariable, actors[actorIndex].y);
				break;
			}
			case 12 :
			{
				int actorIndex = readScriptValue();
				// Action 12 sets the given flag when the third operand is non-zero and clears it
				// otherwise.
				actors[actorIndex].setFlag(readScriptValue(), readScriptValue() != 0);
				break;
			}
			case 13 :
			{
				readScriptByte();
				GameData.setVariable(readScriptByte(), actors[readScriptValue()].hasFlag(readScriptValue()) ? 1 : 0);
				break;
			}
			case 14 :
			{
				actors[readScriptValue()].setProperty(readScriptValue(), readScriptValue());
				break;
			}
			case 15 :
			{
				readScriptByte();
				GameData.setVariable(readScriptByte(), actors[readScriptValue()].getProperty(readScriptValue()));
				break;
			}
			case 16 :
			{
				int actorIndex = readScriptValue();
				Sprite actor = actors[actorIndex];
				// Actions 16 and 17 start a move toward the target with a velocity of |speed| on
				// each axis pointing at the target; an axis already on target gets the negative
				// speed. Action 17 then waits until the move ends.
				actor.setFlag(Sprite.FLAG_MOVING, true);
				actor.targetX = readScriptValue();
				actor.targetY = readScriptValue();
				actor.speed = readScriptValue();
				if (actor.x < actor.targetX)
				{
					actor.velocityX = Math.abs(actor.speed);
				}
				else
				{
					actor.velocityX = -Math.abs(actor.speed);
				}
				if (actor.y < actor.targetY)
				{
					actor.velocityY = Math.abs(actor.speed);
				}
				else
				{
					actor.velocityY = -Math.abs(actor.speed);
				}
				break;
			}
			case 17 :
			{
				int actorIndex = readScriptValue();
				Sprite actor = actors[actorIndex];
				actor.setFlag(Sprite.FLAG_MOVING, true);
				actor.targetX = readScriptValue();
				actor.targetY = readScriptValue();
				actor.speed = readScriptValue();
				if (actor.x < actor.targetX)
				{
					actor.velocityX = Math.abs(actor.speed);
				}
				else
				{
					actor.velocityX = -Math.abs(actor.speed);
				}
				if (actor.y < actor.targetY)
				{
					actor.velocityY = Math.abs(actor.speed);
				}
				else
				{
					actor.velocityY = -Math.abs(actor.speed);
				}
				runActorUntilIdle(actor);
				break;
			}
			case 18 :
			{
				int actorIndex = readScriptValue();
				Sprite actor = actors[actorIndex];
				actor.active = true;
				actor.visible = true;
				actor.setAction(readScriptValue(), true);
				// Action 18 sets the action and blocks until its animation finishes.
				runUntilDone(actor);
				break;
			}
			case 19 :
			case 20 :
			{
				// Actions 19 and 20 both add an actor, reusing an idle actor of the same template
				// when there is one.
				addActor(actors[readScriptValue()], readScriptValue(), readScriptValue(), readScriptValue());
				break;
			}
			case 21 :
			{
				actors[readScriptValue()].trigger(false);
				break;
			}
			case 22 :
			{
				readScriptByte();
				int target = readScriptByte();
				// Action 22 stores the index of an idle actor sharing the template of the given
				// actor, or -1; action 23 searches by template id directly.
				Sprite found = findActor(actors[readScriptValue()].templateId, true);
				GameData.setVariable(target, found != null ? (int) found.index : -1);
				break;
			}
			case 23 :
			{
				readScriptByte();
				int target = readScriptByte();
				Sprite found = findActor(readScriptValue(), true);
				GameData.setVariable(target, found != null ? (int) found.index : -1);
				break;
			}
			case 24 :
			{
				// Action 24: a first value of 1 slides the trailer bars in and out; the second
				// value is the cutscene index.
				playCutscene(readScriptValue() == 1, readScriptValue());
				break;
			}
			case 25 :
			{
				int mapId = readScriptValue();
				// The target map id is kept in pendingEffect, which drawEffects compares with
				// effectTrigger.
				pendingEffect = mapId;
				textFlag = true;
				int x = readScriptValue();
				int y = readScriptValue();
				int dir = readScriptValue();
				if (Sprite.viewMode == 2)
				{
					// In view mode 2 the direction is shifted by 8 and wrapped to 0..11, so 5
					// becomes 1.
					dir += 8;
					GameData.changeMap(mapId, x, y, dir % 12);
					break;
				}
				GameData.changeMap(mapId, x, y, dir);
				break;
			}
			case 26 :
			{
				// Draws the current scene first so that the dialogue appears over it.
				updateActorsOnly();
				drawFrame();
				int actorIndex = readScriptValue();
				String text = strings[readScriptValue()];
				String speaker = strings[readScriptValue()];
				// Actor -1 passes -1, -1 as the position; otherwise the bubble is placed at the
				// actor's screen position.
				if (actorIndex == -1)
				{
					GameMenu.showTalk(speaker, text, -1, -1);
					break;
				}
				GameMenu.showTalk(speaker, text, actors[actorIndex].x - cameraX, actors[actorIndex].y - cameraY);
				break;
			}
			case 27 :
			{
				updateActorsOnly();
				drawFrame();
				int textId = readScriptValue();
				GameMenu.showHint(strings[readScriptValue()], 3, textId);
				break;
			}
			case 28 :
			{
				drawFrame();
				readScriptValue();
				int width = Math.min(140, Display.getScreenWidth());
				GameMenu.showTypewriter(strings[readScriptValue()], 10, true);
				break;
			}
			case 29 :
			{
				shakeActor(readScriptValue());
				break;
			}
			case 30 :
			{
				playActorAnim(readScriptValue(), readScriptValue());
				break;
			}
			case 31 :
			case 32 :
			{
				// Action 31 withdraws the bars, action 32 draws them in.
				setBorder(action == 31, readScriptValue());
				break;
			}
			case 33 :
			{
				Display.applyScreenEffect(readScriptValue());
				break;
			}
			case 34 :
			case 35 :
			{
				// Action 34 sets effect bit 1 << type and shows one frame with it; action 35
				// clears the bit and turns effects off once no bit is left.
				int type = readScriptValue();
				if (action == 34)
				{
					effectMask = 1 << type | effectMask;
					effectsOn = true;
					updateActorsOnly();
					drawFrame();
					Display.flush();
					GameData.sleep(80L);
					break;
				}
				effectMask = ~(1 << type) & effectMask;
				if (effectMask == 0)
				{
					effectsOn = false;
				}
				break;
			}
			case 36 :
			{
				readScriptValue();
				scriptWait = true;
				break;
			}
			case 37 :
			{
				int kind = readScriptByte();
				int target = readScriptByte();
				if (kind == KIND_GLOBAL)
				{
					// Skips one operand pair before the title and the item list; the list is split
					// on '|' and wrapped to the screen width, and the selection result goes into
					// the global.
					skipScriptBytes(2);
					drawFrame();
					Display.captureScreen();
					GameData.setVariable(target, GameMenu.selectFromList(strings[readScriptValue()],
							ArrayUtil.wrapText(strings[readScriptValue()], '|', Display.getScreenWidth()), true, true));
					break;
				}
				skipScriptBytes(6);
				break;
			}
			case 38 :
			{
				int kind = readScriptByte();
				int target = readScriptByte();
				if (kind == KIND_GLOBAL)
				{
					// Stores 1 when the player confirms, else 0.
					GameData.setVariable(target, GameMenu.confirmMessage(strings[readScriptValue()]) ? 1 : 0);
					break;
				}
				skipScriptBytes(2);
				break;
			}
			case 39 :
			{
				GameData.saveGame();
				break;
			}
			case 40 :
			{
				int track = readScriptValue();
				// A non-zero second value plays the track once instead of looping.
				boolean loop = true;
				if (readScriptValue() != 0)
				{
					loop = false;
				}
				if (GameData.soundOn)
				{
					ArrayUtil.playMusic(track, loop);
				}
				break;
			}
			case 41 :
			{
				String text = strings[readScriptValue()];
				break;
			}
			case 42 :
			{
				readScriptByte();
				readScriptByte();
				readScriptValue();
				readScriptValue();
				break;
			}
			case 43 :
			{
				GameMIDlet.openUrl(strings[readScriptValue()], false);
				break;
			}
			case 44 :
			{
				GameMenu.showTitleMenu();
				break;
			}
			case 45 :
			{
				// Actions 45, 46, 47 and 72 throw IllegalArgumentException.
				throw new IllegalArgumentException("Prohibit use ACTION_LOAD_GAME action");
			}
			case 46 :
			case 47 :
			{
				readScriptValue();
				throw new IllegalArgumentException("Prohibit use ACTION_SHOW_HELP|ACTION_SHOW_ABOUT  action");
			}
			case 48 :
			{
				GameData.destroy();
				break;
			}
			case 49 :
			{
				GameData.startGame(true);
				break;
			}
			case 50 :
			{
				GameMenu.titleState = 1;
				GameMenu.showScrollingText(strings[readScriptValue()], 3);
				GameData.changeMap(0, -1, -1, -1);
				break;
			}
			case 51 :
			{
				readScriptByte();
				GameData.setVariable(readScriptByte(),
						GameData.playerParty.getItemCount(readScriptValue(), readScriptValue()) < readScriptValue() ? 0 : 1);
				break;
			}
			case 52 :
			{
				int type = readScriptValue();
				int id = readScriptValue();
				int count = readScriptValue();
				readScriptByte();
				int target = readScriptByte();
				boolean flag;
				// Type 0 is stock and type 1 items; a negative count consumes and stores whether
				// that succeeded, a positive count adds and stores 1. Any other type throws.
				switch (type)
				{
					case 0 :
					{
						if (count < 0)
						{
							flag = GameData.playerParty.consumeStockById(id, -count);
							break;
						}
						GameData.playerParty.addStock((short) id, (short) 0, count);
						flag = true;
						break;
					}
					case 1 :
					{
						if (count < 0)
						{
							flag = GameData.playerParty.consumeItem(id, -count);
							break;
						}
						GameData.playerParty.addItem(id, count);
						flag = true;
						break;
					}
					default :
					{
						throw new IllegalArgumentException("ACTION_ADD_ITEM action error. type = " + type);
					}
				}
				GameData.setVariable(target, flag ? 1 : 0);
				break;
			}
			case 53 :
			{
				int type = readScriptValue();
				int id = readScriptValue();
				// Action 53 removes the whole count the party holds of that entry.
				int count = GameData.playerParty.getItemCount(type, id);
				switch (type)
				{
					case 0 :
					{
						GameData.playerParty.consumeStockById(id, count);
						break;
					}
					case 1 :
					{
						GameData.playerParty.consumeItem(id, count);
						break;
					}
					default :
					{
						throw new IllegalArgumentException("ACTION_ADD_ITEM action error. type = " + type);
					}
				}
				break;
			}
			case 54 :
			{
				int memberIndex = readScriptValue();
				int expValue = readScriptValue() * GameData.expRate;
				StringBuffer info = new StringBuffer();
				// Member -1 means the whole party; only living members gain experience, and for a
				// single dead member no message is shown.
				switch (memberIndex)
				{
					case -1 :
					{
						info.append("\u5168\u4f53");
						break;
					}
					default :
					{
						info.append(GameData.playerParty.members[memberIndex].name);
						break;
					}
				}
				info.append("\u83b7\u53d6");
				info.append(expValue);
				info.append("\u7ecf\u9a8c");
				switch (memberIndex)
				{
					case -1 :
					{
						for (int i = 0; i < GameData.playerParty.memberCount; i++)
						{
							if (GameData.playerParty.members[i].isAlive)
								GameData.playerParty.members[i].experience += expValue;
						}
						GameMenu.showMessage(info.toString(), 3, 15, true, true);
						break;
					}
					default :
					{
						if (GameData.playerParty.members[memberIndex].isAlive)
						{
							GameData.playerParty.members[memberIndex].experience += expValue;
							GameMenu.showMessage(info.toString(), 3, 15, true, true);
						}
						break;
					}
				}
				break;
			}
			case 55 :
			{
				readScriptByte();
				// Stores 1 when the given member already knows the skill id.
				GameData.setVariable(readScriptByte(),
						((Hero) GameData.playerParty.members[readScriptValue()]).findSkill((short) readScriptValue()) != null ? 1 : 0);
				break;
			}
			case 56 :
			{
				readScriptValue();
				readScriptValue();
				GameMenu.showMessage("\u6ca1\u6709\u6b64\u529f\u80fd\uff01", 3, 20, true, false);
				break;
			}
			case 57 :
			{
				readScriptByte();
				int target = readScriptByte();
				int groupId = readScriptValue();
				boolean canEscape = readScriptValue() == 1;
				readScriptValue();
				boolean hasTip = readScriptValue() == 1;
				// After the battle every member is revived and its rage reset, whatever the
				// result.
				boolean ret = startBattle(groupId, canEscape, false, true);
				GameData.setVariable(target, ret ? 1 : 0);
				for (int t = 0; t < GameData.playerParty.memberCount; t++)
				{
					GameData.playerParty.members[t].isAlive = true;
					((Hero) GameData.playerParty.members[t]).resetRage();
				}
				// On a loss with the tip enabled, scriptWait halts the current block and
				// showMessage moves to map 0.
				if (!ret && hasTip)
				{
					scriptWait = true;
					GameData.currentMap.showMessage("\u62ef\u6551\u82cd\u751f\u6ca1\u90a3\u4e48\u5bb9\u6613|\u8bf7\u91cd\u65b0\u6765\u8fc7|\u8c22\u8c22\u6e38\u620f");
				}
				break;
			}
			case 58 :
			{
				GameData.taskIndex = readScriptValue();
				break;
			}
			case 59 :
			{
				GameData.taskText = strings[readScriptValue()];
				break;
			}
			case 60 :
			{
				for (int t = 0; t < GameData.playerParty.memberCount; t++)
				{
					GameData.playerParty.members[t].isAlive = true;
					((Hero) GameData.playerParty.members[t]).resetRage();
				}
				break;
			}
			case 61 :
			{
				// Adding or removing a party member rebuilds the follow chain immediately.
				Sprite.walkMode = 2;
				GameData.playerParty.addActive((short) readScriptValue());
				refreshActorLinks();
				break;
			}
			case 62 :
			{
				GameData.playerParty.removeActive((short) readScriptValue());
				refreshActorLinks();
				break;
			}
			case 63 :
			{
				readScriptByte();
				GameData.setVariable(readScriptByte(), tryUnlockSkill() ? 1 : 0);
				break;
			}
			case 64 :
			{
				readScriptByte();
				GameData.setVariable(readScriptByte(), tryLearnSkill(true) ? 1 : 0);
				break;
			}
			case 65 :
			{
				if (readScriptValue() == 0)
				{
					set_xy_axis_visible(false);
				}
				else
				{
					set_xy_axis_visible(true);
				}
				break;
			}
			case 66 :
			{
				readScriptByte();
				int target = readScriptByte();
				int amount = readScriptValue();
				// A negative amount is charged only if the party has at least that much gold; the
				// global receives 1 on success and 0 otherwise.
				if (amount < 0)
				{
					if (GameData.playerParty.gold < Math.abs(amount))
					{
						GameData.setVariable(target, 0);
						break;
					}
					GameData.playerParty.gold += amount;
					GameData.setVariable(target, 1);
					break;
				}
				GameData.playerParty.gold += amount;
				GameData.setVariable(target, 1);
				break;
			}
			case 67 :
			{
				readScriptValue();
				GameMenu.showShop(readScriptValue());
				break;
			}
			case 68 :
			{
				GameMenu.showCredits(readScriptValue() - 1, strings[readScriptValue()]);
				break;
			}
			case 69 :
			{
				String text = strings[readScriptValue()];
				break;
			}
			case 70 :
			{
				GameData.saveGame();
				if (GameData.soundOn)
				{
					ArrayUtil.onSaveWithSound();
				}
				else
				{
					ArrayUtil.onSaveSilent();
				}
				break;
			}
			case 71 :
			{
				readScriptByte();
				GameData.setVariable(readScriptByte(), confirmChallenge(readScriptValue(), readScriptValue(), readScriptValue()) ? 1 : 0);
				break;
			}
			case 72 :
			{
				readScriptByte();
				readScriptByte();
				String text = strings[readScriptValue()];
				readScriptValue();
				throw new IllegalArgumentException("ACTION_BUY_SMS action error. not use.");
			}
			case 74 :
			{
				int type = readScriptValue();
				String content = strings[readScriptValue()];
				readScriptValue();
				GameMenu.showScrollingText(content, type);
				break;
			}
			case 77 :
			{
				readScriptValue();
				break;
			}
			case 83 :
			{
				readScriptValue();
				readScriptValue();
				if (heroActor != null)
				{
					heroActor.stop();
					heroActor.velocityX = 0;
					heroActor.velocityY = 0;
					if (heroActor.follower != null)
					{
						heroActor.follower.stop();
						heroActor.follower.velocityX = 0;
						heroActor.follower.velocityY = 0;
						if (heroActor.follower.follower != null)
						{
							heroActor.follower.follower.stop();
							heroActor.follower.follower.velocityX = 0;
							heroActor.follower.follower.velocityY = 0;
						}
					}
					Display.clearKeys();
				}
				break;
			}
			case 84 :
			{
				readScriptValue();
				for (int i = 0; i < actorCount; i++)
				{
					if ((actors[i].flags & 0x800) != 0)
					{
						actors[i].active = true;
						actors[i].visible = true;
						actors[i].timers[0] = 0;
					}
				}
				break;
			}
			case 85 :
			{
				GameMenu.titleState = 1;
				sceneCount++;
				GameData.saveRecord(2);
				GameData.resetState();
				showMessage(strings[readScriptValue()]);
				break;
			}
			case 86 :
			{
				readScriptByte();
				int target = readScriptByte();
				int id1 = readScriptValue();
				int id2 = readScriptValue();
				int id3 = readScriptValue();
				int id4 = readScriptValue();
				int id5 = readScriptValue();
				int id6 = readScriptValue();
				int type = readScriptValue();
				int count1 = GameData.playerParty.getItemCount(type, id1);
				int count2 = GameData.playerParty.getItemCount(type, id2);
				int count3 = GameData.playerParty.getItemCount(type, id3);
				int count4 = GameData.playerParty.getItemCount(type, id4);
				int count5 = GameData.playerParty.getItemCount(type, id5);
				int count6 = GameData.playerParty.getItemCount(type, id6);
				GameData.setVariable(target,
						count1 > 0 && count2 > 0 && count3 > 0 && count4 > 0 && count5 > 0 && count6 > 0 ? 1 : 0);
				break;
			}
			case 90 :
			{
				String idStr = strings[readScriptValue()];
				if (ArrayUtil.isNotEmpty(idStr))
				{
					// A list containing -1 clears the filter; otherwise the parsed ids become
					// selectedIds.
					int ids[] = ArrayUtil.splitInts(idStr, ',');
					if (ArrayUtil.contains(-1, ids))
					{
						selectedIds = null;
					}
					else
					{
						selectedIds = ids;
					}
					ArrayUtil.sortInts(ids);
				}
				break;
			}
			case 91 :
			{
				// Speed is the value minus one, capped at 5: 8 gives 5 and 3 gives 2.
				int speed = readScriptValue() - 1;
				GameData.setGameSpeed(speed > 5 ? 5 : speed);
				break;
			}
			case 92 :
			{
				if (readScriptValue() == 1)
				{
					// Value 1 sets hero speed 8 and a larger collision box; any other value sets
					// speed 6 and a small box.
					heroActor.speed = 8;
					heroActor.bounds[0] = -8;
					heroActor.bounds[1] = -15;
					heroActor.bounds[2] = 7;
					heroActor.bounds[3] = 0;
					break;
				}
				heroActor.speed = 6;
				heroActor.bounds[0] = -1;
				heroActor.bounds[1] = -6;
				heroActor.bounds[2] = 1;
				heroActor.bounds[3] = -5;
				break;
			}
			case 94 :
			{
				int roleId = readScriptValue();
				int minLevel = readScriptValue();
				readScriptByte();
				int target = readScriptByte();
				int ret = 0;
				// Stores 1 when the member with roleId has at least minLevel; a member not in the
				// party gives 0.
				for (int i = 0; i < GameData.playerParty.memberCount; i++)
				{
					Unit mm = (Hero) GameData.playerParty.members[i];
					if (mm.id == roleId)
					{
						ret = mm.level >= minLevel ? 1 : 0;
						break;
					}
				}
				GameData.setVariable(target, ret);
				break;
			}
			case 95 :
			{
				int type = readScriptValue();
				readScriptByte();
				int target = readScriptByte();
				// Type 0 checks firstUnlocked and any other type secondUnlocked; a locked one is
				// decided by GameMenu.useBonusItem.
				if (type == 0)
				{
					if (!GameData.firstUnlocked)
					{
						GameData.setVariable(target, GameMenu.useBonusItem(3) ? 1 : 0);
						break;
					}
					GameData.setVariable(target, 1);
					break;
				}
				if (!GameData.secondUnlocked)
				{
					GameData.setVariable(target, GameMenu.useBonusItem(99) ? 1 : 0);
					break;
				}
				GameData.setVariable(target, 1);
				break;
			}
			case 96 :
			{
				// Sparkles show while effectPending is set, effectParam is non-zero and the map id
				// stored by action 25 equals effectTrigger.
				effectTrigger = readScriptValue();
				effectPending = readScriptValue() == 1;
				effectParam = readScriptValue();
				break;
			}
			case 97 :
			{
				textFlag = readScriptValue() != 0;
				break;
			}
			case 99 :
			{
				heroActor.resetAbility();
				break;
			}
			case 101 :
			{
				try
				{
					playIntro();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				break;
			}
			case 102 :
			{
				if (sceneCount > 0)
				{
					playCutscene(readScriptValue() == 1, readScriptValue());
				}
				break;
			}
			case 103 :
			{
				// The backup is taken only on first use, so later uses keep the first stats for
				// action 105.
				if (first_battle)
				{
					first_battle = false;
					for (int i = 0; i < 3; i++)
					{
						Hero mm = (Hero) GameData.playerParty.members[i];
						bakHeros[i] = (Hero) mm.clone();
					}
				}
				// Needs at least three party members; each gets level 99 and fixed HP and MP
				// boosts.
				for (int i = 0; i < 3; i++)
				{
					Hero mm = (Hero) GameData.playerParty.members[i];
					switch (i)
					{
						case 0 :
							mm.setLevel(99);
							mm.maxHp += 3046;
							mm.currentHp += 607;
							mm.currentMp = 300;
							break;
						case 1 :
							mm.setLevel(99);
							mm.maxHp += 3264;
							mm.currentHp += 805;
							mm.currentMp = 300;
							break;
						case 2 :
							mm.setLevel(99);
							mm.maxHp += 3269;
							mm.currentHp += 1201;
							mm.currentMp = 300;
							break;
						default :
							break;
					}
					mm.refreshStats(0);
				}
				break;
			}
			case 104 :
			{
				int type = readScriptValue();
				int order = readScriptValue();
				short bonus = (short) readScriptValue();
				Hero mm = (Hero) GameData.playerParty.members[type];
				// Order 10 sets bonusSpirit and 11 bonusCharm; other orders only refresh the
				// stats.
				switch (order)
				{
					case 10 :
						mm.bonusSpirit = bonus;
						break;
					case 11 :
						mm.bonusCharm = bonus;
						break;
					default :
						break;
				}
				mm.refreshStats(0);
				break;
			}
			case 105 :
			{
				// Restores the three backups into both the party and GameData.allRoles, then
				// removes ids 1 and 2 from the active list.
				for (int i = 0; i < 3; i++)
				{
					GameData.playerParty.members[i] = bakHeros[i];
					GameData.allRoles[i] = bakHeros[i];
					((Hero) GameData.playerParty.members[i]).refreshStats(0);
				}
				GameData.playerParty.removeActive((short) 1);
				GameData.playerParty.removeActive((short) 2);
				GameData.refreshParty();
				refreshActorLinks();
				break;
			}
			default :
			{
				break;
			}
		}
	}

	/**
	 * Shows the actor over a band of red stripes for three frames, nudging it 2 pixels each frame
	 * (right, left, right, mirrored for a flipped actor), then pauses 800 ms.
	 */
	public void shakeActor(int actorIndex)
	{
		boolean flipX = actors[actorIndex].flipped;
		// Start x is the view's right edge minus bounds[0] for a flipped actor, else minus
		// bounds[2]; y is the view centre plus half the bounds height.
		int x = flipX ? viewWidth - actors[actorIndex].bounds[0] : 0 - actors[actorIndex].bounds[2];
		int Centre_y = viewHeight / 2;
		int y = (actors[actorIndex].bounds[3] - actors[actorIndex].bounds[1]) / 2 + Centre_y;
		int Centre_x = viewWidth / 2;
		int x2 = (flipX ? 1 : -1) * (actors[actorIndex].bounds[2] - actors[actorIndex].bounds[0]) / 2 + Centre_x;
		for (int i = 0; i < 3; i++)
		{
			GameData.beginFrame();
			fadeTiles(40);
			x += ((i & 1) == 0 ? 1 : -1) * ((flipX ? -1 : 1) * 2);

			actors[actorIndex].animation.drawFrame(x, y,
					actors[actorIndex].flipped,
					actors[actorIndex].flipY,
					actors[actorIndex].frame);
			actors[actorIndex].updateAnimation();
			GameData.endFrame();
		}

		GameData.sleep(800L);
	}

	/**
	 * Blocks, animating every actor and drawing, until the actor's animation finishes.
	 */
	public void runUntilDone(Sprite actor)
	{
		while (!actor.animFinished)
		{
			GameData.beginFrame();
			updateActorsOnly();
			drawFrame();
			GameData.endFrame();
		}
	}

	/**
	 * Clamps the camera to its limits and passes it to the tile map; with a 640-pixel map and a
	 * 240-pixel view, x is clamped to 0..400.
	 */
	public void setCamera(int x, int y)
	{
		cameraX = ArrayUtil.clamp(x, minCamX, maxCamX);
		cameraY = ArrayUtil.clamp(y, minCamY, maxCamY);
		if (tileMap != null)
		{
			tileMap.setView(cameraX, cameraY);
		}
	}

	public void onActorEvent(Sprite actor)
	{
	}

	/**
	 * 0 gives white, 1 red, and any other type black.
	 */
	public int getColor(int type)
	{
		int ret = 0;
		if (type == 0)
		{
			ret = 0xffffff;
		}
		else if (type == 1)
		{
			ret = 0xff0000;
		}
		return ret;
	}

	/**
	 * Searches from the newest actor down, so the most recently added match wins. With notBusy
	 * only inactive actors qualify; returns null when none does.
	 */
	public Sprite findActor(int templateId, boolean notBusy)
	{
		Sprite ret = null;
		for (int i = actorCount - 1; i >= 0; i--)
		{
			if (actors[i] != null && actors[i].templateId == templateId)
			{
				if (!notBusy || !actors[i].active)
				{
					ret = actors[i];
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Whole life of a map: enter and start events, the frame loop until running is false, exit
	 * events, release, then GameData.onMapExit.
	 */
	public void run()
	{
		enterMap();
		startMap();
		while (running)
		{
			GameData.beginFrame();
			updateActors();
			drawFrame();
			GameData.endFrame();
		}
		exitMap();

		release();
		GameData.onMapExit();
	}

	/**
	 * Despite its name it returns a whole short and advances the cursor by one.
	 */
	public int readScriptByte()
	{
		return currentScript[scriptPos++];
	}

	public int readScriptValue()
	{
		// Arguments are evaluated left to right, so the kind is read before the value.
		return resolveValue(readScriptByte(), readScriptByte());
	}

	/**
	 * Skips one action block: a header short, a count, and for each action its byte length halved.
	 * An entry of length 6, holding action 5 and one operand pair, covers 3 shorts.
	 */
	public void skipScriptBlock()
	{
		readScriptByte();
		int count = readScriptByte();
		for (int i = 0; i < count; i++)
		{
			skipScriptBytes(readScriptByte() >> 1);
		}
	}

	/**
	 * Resources are reloaded before event 0 runs, so enter scripts can draw and move actors.
	 */
	public void enterMap()
	{
		GameData.setLoadingProgress(96);
		reloadResources();
		GameData.setLoadingProgress(100);
		runEvents(0);
	}

	/**
	 * One frame is drawn before the music and start event 1, then the map name is shown.
	 */
	public void startMap()
	{
		GameData.beginFrame();
		drawFrame();
		GameData.endFrame();

		if (GameData.soundOn)
		{
			if (GameData.level == 0)
			{
				ArrayUtil.playMusic(0, true);
			}
			else
			{
				ArrayUtil.playMusic(1, true);
			}
		}

		runEvents(1);
		showTitle = true;
	}

	/**
	 * Event 2 runs before release, while actors and strings still exist.
	 */
	public void exitMap()
	{
		runEvents(2);
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * Only outside level 0, at most one of these inputs is handled per frame in this order, and
	 * most of them clear the keys afterwards so they do not repeat. The custom key raises event 8
	 * on every level.
	 */
	public void handleInput()
	{
		if (GameData.level != 0)
		{
			if (Display.isKeyPressed(4096))
			{
				GameMenu.showSystemMenu(this);
				Display.clearKeys();
			}
			else if (Display.isKeyPressed(8192))
			{
				GameMenu.runMenu();
				Display.clearKeys();
			}
			else if (Display.isKeyPressed(32))
			{
				GameMenu.showTalk("\u4efb\u52a1", GameData.taskText, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
				Display.clearKeys();
			}
			else if (Display.isKeyPressed(8))
			{
				heroActor.tryInteract(false);
				Display.clearKeys();
			}
			else if (Display.isDragging)
			{
				heroActor.tryInteract(false);
				Display.clearKeys();
			}
			else if (Display.isTapped)
			{
				GameMenu.showTalk("\u4efb\u52a1", GameData.taskText, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
			}
			else if (!Display.isKeyPressed(128) && Display.isKeyPressed(2))
			{
			}
		}
		if (Display.isCustomKeyPressed())
		{
			runEvents(8);
		}
	}

	/**
	 * Event 3 runs once per frame from updateActors, before the actors update.
	 */
	public void runUpdateEvents()
	{
		runEvents(3);
	}

	/** Links the party members' sprites into a follow chain led by the first member. */
	public void refreshActorLinks()
	{
		int i = 0;
		// party.activeIds maps each party slot to a tempActors index.
		short offsets[] = new short[GameData.playerParty.memberCount];
		ArrayUtil.copy(GameData.playerParty.activeIds, 0, offsets, 0, offsets.length);
		// Old links are cleared first so that a removed member does not keep a follower.
		for (int j = 0; j < tempActors.length; j++)
		{
			if (tempActors[j] != null)
			{
				tempActors[j].follower = null;
			}
		}

		Sprite preActor = null;
		for (; i < offsets.length; i++)
		{
			// A missing sprite is skipped, so the next present one follows the last present one.
			if (tempActors[offsets[i]] != null)
			{
				if (i == 0)
				{
					// The first slot leads: it becomes the hero and the camera target.
					heroActor = tempActors[offsets[i]];
					heroActor.follower = null;
					followActor = heroActor;
					preActor = heroActor;
				}
				else
				{
					tempActors[offsets[i]].followBehind(preActor);
					preActor = tempActors[offsets[i]];
				}
				preActor.active = true;
				preActor.drawable = true;
			}
		}
	}

	/**
	 * Returns true at once when GameData.stealLearned is set; otherwise GameMenu.useBonusItem(8)
	 * decides, and success sets the flag and saves the settings and record 2.
	 */
	public boolean tryUnlockSkill()
	{
		boolean ret = true;
		if (!GameData.stealLearned)
		{
			if (GameMenu.useBonusItem(8))
			{
				GameData.stealLearned = true;
				GameMenu.showMessage("\u606d\u559c\u9886\u609f\u5999\u624b\u7a7a\u7a7a", 3, 20, true, true);
				GameData.saveSettings();
				GameData.saveRecord(2);
			}
			else
			{
				GameMenu.showMessage("\u6709\u4e9b\u4e1c\u897f\u9519\u8fc7\u5c31\u4e0d\u518d", 3, 20, true, true);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Second loading stage after readMapData, needing viewWidth and viewHeight. A negative
	 * tileMapId means no tile map and leaves the camera unbounded. Then the sprite animations are
	 * loaded, each actor gets the one for its templateId and is put into its default action, and
	 * the party chain is built.
	 */
	public void loadMapData() throws IOException
	{
		int i = 0;

		if (tileMapId >= 0)
		{
			tileMap = TileMap.load(tileMapId, viewWidth, viewHeight);
			mapPixelWidth = tileMap.tileWidth * tileMap.columns;
			mapPixelHeight = tileMap.tileHeight * tileMap.rows;
			// With 16-pixel tiles, 40 columns and a 240-pixel view, maxCamX is 640 - 240 = 400; a
			// map smaller than the view gives 0.
			maxCamX = Math.max(0, mapPixelWidth - viewWidth);
			maxCamY = Math.max(0, mapPixelHeight - viewHeight);

			GameData.setLoadingProgress(85);
			// Without trigger groups, every layer must qualify for the buffered path.
			int triggerToLayer = triggerIndices.length > 0 ? triggerIndices[0] : tileMap.layerCount - 1;
			// buffered only when every layer up to the first trigger has type 2 or 3
			boolean bufferable = true;
			for (int layer = 0; layer <= triggerToLayer; layer++)
			{
				if (tileMap.layers[layer].type != 2
						&& tileMap.layers[layer].type != 3)
				{
					bufferable = false;
					break;
				}
			}

			tileMap.buffered = bufferable;
		}
		GameData.setLoadingProgress(90);
		tilesets = SpriteAnimation.loadSprites(flags);
		GameData.setLoadingProgress(93);

		// Sprite.idCounter restarts at zero before the actors are initialised.
		Sprite.idCounter = 0;
		for (; i < actorCount; i++)
		{
			actors[i].animation = tilesets[actors[i].templateId];
			actors[i].init();
			actors[i].setAction(actors[i].defaultAction, true);
		}
		refreshActorLinks();

		GameData.setLoadingProgress(95);
	}

	/**
	 * Reloads the tile map graphics when there is a tile map.
	 */
	public void startTileAnim()
	{
		if (tileMap != null)
		{
			tileMap.reload();
		}
	}

	/**
	 * Unloads the tile map graphics when there is a tile map.
	 */
	public void stopTileAnim()
	{
		if (tileMap != null)
		{
			tileMap.unload();
		}
	}

	/**
	 * A non-null selectedIds switches to the filtered drawing without tile layers.
	 */
	public void drawBackground()
	{
		if (selectedIds == null)
		{
			drawLayers(true, true);
		}
		else
		{
			drawTriggerBackgrounds();
		}
	}

	/**
	 * Tiles the trailer image across the view: one strip with its bottom at trailerHeight and a
	 * vertically mirrored one with its top at viewHeight - trailerHeight.
	 */
	public void drawTrailer()
	{
		if (trailerHeight > 0)
		{
			Image trailer = GameData.getImage("/ui_trailer.png");
			// Copies needed to span the width, rounded up: a 240-pixel view and a 64-pixel image
			// need 239 / 64 + 1 = 4.
			int count = (viewWidth - 1) / trailer.getWidth() + 1;
			for (int i = 0; i < count; i++)
			{
				// top strip anchored bottom-left, bottom strip mirrored and anchored top-left
				Display.drawImage(trailer, trailer.getWidth() * i, trailerHeight + 0, 36);
				Display.drawTransformedImage(trailer,
						Display.getTransform(false, true),
						trailer.getWidth() * i,
						viewHeight - trailerHeight + 0,
						20);
			}
		}
	}

	/**
	 * Draws the map name in a 32-pixel box at the top while showTitle is set.
	 */
	public void drawTitle()
	{
		if (showTitle)
		{
			UiRenderer.drawTextBox(name, 0, 0, Display.getScreenWidth(), 32);
			titleTimer--;
			if (titleTimer < 0)
			{
				showTitle = false;
				titleTimer = 20;
			}
		}
	}

	/**
	 * Sparkles first, then the effectMask layers; the border bit fills the whole view black, and
	 * rain and snow draw over it.
	 */
	public void drawEffects()
	{
		if (effectPending && pendingEffect == effectTrigger && effectParam != 0)
		{
			drawSparkles();
		}

		if (effectsOn)
		{
			if ((effectMask & LOCAL_BORDER) != 0)
			{
				Display.setColor(0);
				Display.fillRect(0, 0, viewWidth, viewHeight);
			}

			if ((effectMask & LOCAL_RAIN) != 0)
			{
				drawRain();
			}

			if ((effectMask & LOCAL_SNOW) != 0)
			{
				drawSnowDrops();
			}
		}
	}

	/**
	 * Moves the camera toward a target that centres followActor, by cameraSpeed per axis without
	 * overshooting; from 0 to 20 at speed 8 it goes 8, 16, 20. Unless cameraFree is true and
	 * cameraSnap false, the camera jumps straight to the target. setCamera then clamps it to the
	 * map.
	 */
	public void updateCamera()
	{
		if (followActor != null)
		{
			targetCamX = followActor.x - (viewWidth >> 1);
			targetCamY = followActor.y - (viewHeight >> 1);
		}
		if (cameraX < targetCamX)
		{
			cameraX += cameraSpeed;
			if (cameraX > targetCamX)
			{
				cameraX = targetCamX;
			}
		}
		if (cameraX > targetCamX)
		{
			cameraX -= cameraSpeed;
			if (cameraX < targetCamX)
			{
				cameraX = targetCamX;
			}
		}
		if (cameraY < targetCamY)
		{
			cameraY += cameraSpeed;
			if (cameraY > targetCamY)
			{
				cameraY = targetCamY;
			}
		}
		if (cameraY > targetCamY)
		{
			cameraY -= cameraSpeed;
			if (cameraY < targetCamY)
			{
				cameraY = targetCamY;
			}
		}
		if (cameraSnap || !cameraFree)
		{
			cameraX = targetCamX;
			cameraY = targetCamY;
			cameraSnap = false;
		}
		setCamera(cameraX, cameraY);
	}

	/**
	 * Per-frame logic: tile animation, input, update events, then every active actor from the
	 * newest down runs logic, movement and animation. Actors with flag bit 0x200 get a second
	 * logic and movement pass in the same frame.
	 */
	public void updateActors()
	{
		if (tileMap != null)
		{
			tileMap.updateAnimation();
		}
		handleInput();
		runUpdateEvents();
		for (int i = actorCount - 1; i >= 0; i--)
		{
			Sprite actor = actors[i];
			if (actor.active)
			{
				actor.updateLogic();
				actor.updateMovement();
				actor.updateAnimation();
			}
		}
		for (int i = actorCount - 1; i >= 0; i--)
		{
			Sprite actor = actors[i];
			if ((actor.flags & 0x200) != 0 && actor.active)
			{
				actor.updateLogic();
				actor.updateMovement();
			}
		}
	}

	/**
	 * Animation only, used by blocking sequences so that actors keep animating without logic or
	 * input.
	 */
	public void updateActorsOnly()
	{
		if (tileMap != null)
		{
			tileMap.updateAnimation();
		}
		for (int i = actorCount - 1; i >= 0; i--)
		{
			Sprite actor = actors[i];
			if (actor.active)
			{
				actor.updateAnimation();
			}
		}
	}

	/** Collects the active actors and sorts the visible ones by y for drawing. */
	public void updateTileMap()
	{
		// Active, drawable actors are collected first.
		visibleCount = 0;
		for (int i = 0; i < actorCount; i++)
		{
			Sprite actor = actors[i];
			if (actor != null && actor.drawable && actor.active)
			{
				visibleActors[visibleCount++] = actor;
			}
		}
		// Insertion sort by y: an actor goes before the first entry whose y is not less than its
		// own, so of two actors at y 50 the later one ends up first and is painted underneath.
		this.sortedCount = 0;
		for (int i = 0; i < visibleCount; i++)
		{
			Sprite actor = visibleActors[i];
			if (actor.drawable && actor.visible)
			{
				int pos;
				for (pos = 0; pos < this.sortedCount && sortedActors[pos].y < actor.y; pos++)
				{
				}
				for (int j = this.sortedCount; j > pos; j--)
				{
					sortedActors[j] = sortedActors[j - 1];
				}
				sortedActors[pos] = actor;
				this.sortedCount++;
			}
		}
	}

	/**
	 * Blocks while the bars grow 3 pixels per frame up to SLIDE_LIMIT, drawing each frame.
	 */
	public void fadeInTrailer()
	{
		trailerHeight = 0;
		while (trailerHeight < SLIDE_LIMIT)
		{
			GameData.beginFrame();
			trailerHeight += 3;
			if (trailerHeight > SLIDE_LIMIT)
			{
				trailerHeight = SLIDE_LIMIT;
			}
			drawFrame();
			GameData.endFrame();
		}
	}

	/**
	 * Blocks while the bars shrink 3 pixels per frame to zero.
	 */
	public void fadeOutTrailer()
	{
		while (trailerHeight > 0)
		{
			GameData.beginFrame();
			trailerHeight -= 3;
			if (trailerHeight < 0)
			{
				trailerHeight = 0;
			}
			drawFrame();
			GameData.endFrame();
		}
	}

	/**
	 * Saves the current script and cursor on the stack; each call pairs with a later popScript.
	 */
	public void pushScript()
	{
		savedScripts[savedScriptDepth] = currentScript;
		savedScriptPos[savedScriptDepth] = scriptPos;
		savedScriptDepth++;
	}

	/**
	 * Restores the most recently saved script and cursor.
	 */
	public void popScript()
	{
		savedScriptDepth--;
		currentScript = savedScripts[savedScriptDepth];
		scriptPos = savedScriptPos[savedScriptDepth];
	}

	/**
	 * Runs a block: a condition, then a count and count entries of a length short and an action. A
	 * false condition returns with the cursor just after the condition, and scriptWait stops the
	 * loop early.
	 */
	public void runScriptBlock()
	{
		if (evalCondition())
		{
			short count = currentScript[scriptPos++];
			for (int i = 0; i < count && !scriptWait; i++)
			{
				short skipped = currentScript[scriptPos++];
				runAction(currentScript[scriptPos++]);
			}
		}
	}

	/**
	 * Evaluates one condition from the stream. Kind 0 compares two values with an operator; kind 1
	 * is AND and any other kind OR over a count of nested conditions. Every nested condition is
	 * evaluated even after the result is known, because each call must consume its operands to
	 * keep the cursor aligned. An unknown operator gives false.
	 */
	public boolean evalCondition()
	{
		boolean ret = true;
		boolean any = false;
		int kind = readScriptByte();
		if (kind == COND_COMPARE)
		{
			int left = readScriptValue();
			int op = readScriptByte();
			int right = readScriptValue();
			switch (op)
			{
				case CMP_EQUAL :
					if (left != right)
					{
						ret = false;
					}
					break;
				case CMP_NOT_EQUAL :
					if (left == right)
					{
						ret = false;
					}
					break;
				case CMP_LESS :
					if (left >= right)
					{
						ret = false;
					}
					break;
				case CMP_GREATER :
					if (left <= right)
					{
						ret = false;
					}
					break;
				case CMP_LESS_EQUAL :
					if (left > right)
					{
						ret = false;
					}
					break;
				case CMP_GREATER_EQUAL :
					if (left < right)
					{
						ret = false;
					}
					break;
				default :
					ret = false;
					break;
			}
		}
		else if (kind == COND_AND)
		{
			int count = readScriptByte();
			for (int i = 0; i < count; i++)
			{
				if (!evalCondition())
				{
					ret = false;
				}
			}
		}
		else
		{
			int count = readScriptByte();
			for (int i = 0; i < count; i++)
			{
				if (evalCondition())
				{
					any = true;
				}
			}
			// OR with a count of zero yields false; AND with zero yields true.
			ret = any;
		}
		return ret;
	}

	/**
	 * Applies op to two values, adding for an unknown op. Division truncates toward zero, so -7 /
	 * 2 is -3, and a right of 0 throws ArithmeticException.
	 */
	public int calcValue(int left, int op, int right)
	{
		int result;
		switch (op)
		{
			case OP_ADD :
			{
				result = left + right;
				break;
			}
			case OP_SUB :
			{
				result = left - right;
				break;
			}
			case OP_MUL :
			{
				result = left * right;
				break;
			}
			case OP_DIV :
			{
				result = left / right;
				break;
			}
			default :
			{
				result = left + right;
				break;
			}
		}

		return result;
	}
}
