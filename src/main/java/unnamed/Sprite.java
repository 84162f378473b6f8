/*
 * Plays SpriteAnimation actions frame by frame and moves map actors. For an actor, updateLogic
 * sets the velocity, either toward a scripted target or, for the hero, from the keys, and it
 * starts touch scripts. updateMovement then applies a free walk against the map edges, the object
 * layer and solid actors, and pulls the follower. updateAnimation advances the frame, and paint
 * draws it relative to a view. The static modes (loadMode, viewMode, walkMode, ignoreMonsters,
 * idCounter) are shared by every sprite. An actor needs load, its animation and init before it
 * moves.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite that plays the actions of a SpriteAnimation: action a shows the frames listed in the
 * SpriteAnimation's cell row a, one per update. Built from a path it loads "<path>.bin" and plays
 * anywhere (battle effects, menus); built for a GameMap it is a map actor that takes its
 * template's SpriteAnimation and moves, collides, talks and follows. Walkers (eight actions or
 * more) use actions 0-3 to stand, 4-7 to walk and, for party members, 8-11 to fly, each facing
 * down, left, right and up.
 */
public class Sprite
{
	/** Flag of an actor moving toward (targetX, targetY). */
	public static final int FLAG_MOVING = 1024;
	/** Flag of an actor whose script runs when the hero walks into it, a monster if visible. */
	public static final int FLAG_TOUCH = 1;
	/**
	 * A follower stands still while its Manhattan distance to the leader is at most 20 pixels.
	 */
	private static final int FOLLOW_GAP = 20;
	/**
	 * Talking looks this many pixels beyond the box, on the side the actor faces.
	 */
	private static final int REACH = 16;

	/** Counts the actors initialised on a map, so each starts its action at its own phase. */
	public static int idCounter;
	/** 1: the image comes from GameData's UI image cache and stays there on release. */
	public static int loadMode;
	/** 2: the party flies (no collisions, actions 8-11). */
	public static int viewMode;
	/** 2: the keys walk the hero. */
	public static int walkMode = 2;
	/** Visible touch actors (monsters) do not start their scripts. */
	public static boolean ignoreMonsters;

	public GameMap map;
	public SpriteAnimation animation;
	/**
	 * This is true only for a sprite built from a path outside loadMode 1. It decides whether
	 * release frees the animation.
	 */
	private boolean ownsAnimation;
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public int targetX;
	public int targetY;
	public int speed;
	/**
	 * The loaded speed, which resetAbility restores.
	 */
	private int baseSpeed;
	public int velocityX;
	public int velocityY;
	/** Current action. */
	public int state;
	/** SpriteAnimation frame shown now. */
	public int frame;
	/**
	 * The index within the current action's cell row; frame is always cellIndices[state][step].
	 */
	private int step;
	/** 0 standing, 1 walking. */
	public int moveState;
	/** 0 down, 1 left, 2 right, 3 up. */
	public int direction;
	public int defaultAction;
	public int templateId;
	public int flags;
	/** Draw band on the map. */
	public int layer;
	public short index;
	/** Hero id of a party member's actor, -1 for others. */
	public int heroId = -1;
	/** Collision box from (x, y): left, top, right, bottom. */
	public int[] bounds = new int[4];
	/**
	 * The loaded box. bounds is a separate copy, so it can change without losing this one.
	 */
	private int[] baseBounds = new int[4];
	/** timers[0] latches a touch actor while the hero stands on it. */
	public int[] timers = new int[1];
	/**
	 * getProperty and setProperty need a key below this array's length.
	 */
	public int[] properties = new int[0];
	public short[] script;
	public boolean active = true;
	public boolean drawable = true;
	public boolean visible = true;
	public boolean interactive = true;
	public boolean playing;
	public boolean looping;
	/** Set at the end of each pass through the action. */
	public boolean animFinished;
	public boolean flipped;
	public boolean flipY;
	/** The action starts over at the next paint. */
	public boolean dirty;
	public Sprite follower;

	public Sprite(GameMap map)
	{
		this.map = map;
	}

	public Sprite(String path, int paletteIndex, boolean showImage)
	{
		if (loadMode == 1)
		{
			// In loadMode 1 the animation is built without loading its own image and takes the
			// cached image instead, sizing itself from it. ownsAnimation stays false, so release
			// leaves the cache alone.
			animation = new SpriteAnimation(path, paletteIndex, false);
			animation.image = GameData.getImage(animation.imagePath);
			animation.width = (short) animation.image.getWidth();
			animation.height = (short) animation.image.getHeight();
		}
		else
		{
			animation = new SpriteAnimation(path, paletteIndex, showImage);
			ownsAnimation = true;
		}
		// A new sprite starts on action 0, looping.
		setAction(0, true);
	}

	/**
	 * Layout: short templateId; short x; short y; short defaultAction; int flags; byte layer; byte
	 * heroId (-1 none); 4 x short bounds; short speed; byte n, n x short property; short byteLen,
	 * byteLen / 2 x short script (the map script layout, 0 for none).
	 */
	public void load(DataInputStream in) throws IOException
	{
		templateId = in.readShort();
		x = in.readShort();
		y = in.readShort();
		defaultAction = in.readShort();
		flags = in.readInt();
		layer = in.readByte();
		heroId = in.readByte();
		for (int i = 0; i < 4; i++)
			baseBounds[i] = in.readShort();
		baseSpeed = in.readShort();
		properties = new int[in.readByte()];
		for (int i = 0; i < properties.length; i++)
			properties[i] = in.readShort();
		// The stored length counts bytes, so halving it gives shorts: 12 bytes give a 6-short
		// script. A length of 0 leaves script null, and trigger then does nothing.
		int len = in.readShort() >> 1;
		if (len > 0)
		{
			script = new short[len];
			for (int i = 0; i < len; i++)
				script[i] = in.readShort();
		}
		// Copies the loaded speed and box into the live fields.
		resetAbility();
	}

	/**
	 * Called once the template is set: actors flagged 0x800 wait for a script to activate them,
	 * 0x40000 ones start hidden, and a party member's actor registers in the map's tempActors.
	 */
	public void init()
	{
		active = (flags & 0x800) == 0;
		visible = (flags & 0x40000) == 0;
		drawable = true;
		interactive = true;
		if (heroId >= 0)
			map.tempActors[heroId] = this;
		state = defaultAction;
		looping = true;
		playing = true;
		// This must follow the state assignment, because getDuration reads state. The counter
		// staggers the starting steps: on a 4-step action, the third actor initialised (counter 2)
		// starts at step 2, so actors do not move in lockstep.
		step = idCounter++ % getDuration();
		frame = animation.cellIndices[state][step];
	}

	public Sprite copy()
	{
		Sprite s = new Sprite(map);
		// The animation and script are shared, not copied, and the copy never frees them. The
		// arrays are copied, so the copy's box, timers and properties change on their own.
		// follower is not carried over.
		s.animation = animation;
		s.x = x;
		s.y = y;
		s.prevX = prevX;
		s.prevY = prevY;
		s.targetX = targetX;
		s.targetY = targetY;
		s.speed = speed;
		s.baseSpeed = baseSpeed;
		s.velocityX = velocityX;
		s.velocityY = velocityY;
		s.state = state;
		s.frame = frame;
		s.step = step;
		s.moveState = moveState;
		s.direction = direction;
		s.defaultAction = defaultAction;
		s.templateId = templateId;
		s.flags = flags;
		s.layer = layer;
		s.index = index;
		s.heroId = heroId;
		s.bounds = copyOf(bounds);
		s.baseBounds = copyOf(baseBounds);
		s.timers = copyOf(timers);
		s.properties = copyOf(properties);
		s.script = script;
		s.active = active;
		s.drawable = drawable;
		s.visible = visible;
		s.interactive = interactive;
		s.playing = playing;
		s.looping = looping;
		s.animFinished = animFinished;
		s.flipped = flipped;
		s.flipY = flipY;
		return s;
	}

	private static int[] copyOf(int[] a)
	{
		int[] b = new int[a.length];
		ArrayUtil.copy(a, 0, b, 0, a.length);
		return b;
	}

	/**
	 * A sprite built from a path releases its SpriteAnimation; copies and actors only let go of it.
	 */
	public void release()
	{
		if (ownsAnimation && animation != null)
			animation.release();
		// Clearing these makes a second release do nothing to the animation.
		ownsAnimation = false;
		animation = null;
		follower = null;
	}

	/**
	 * Starts action a. A looping action asked for again while it loops keeps its phase, so it can
	 * be set every frame; animFinished is cleared either way.
	 */
	public void setAction(int a, boolean loop)
	{
		// Restarts unless the same action is asked for again as a loop while it is already playing
		// and looping. For example, setting walking action 5 every frame keeps its step, while
		// setAction(5, false) restarts it.
		if (a != state || !playing || !looping || !loop)
		{
			state = a;
			step = 0;
			frame = animation.cellIndices[a][0];
		}
		looping = loop;
		playing = true;
		animFinished = false;
		// Only actions 0-11 carry a facing, taken as a % 4. For example, action 6 faces right (2).
		if (a < 12)
			direction = a % 4;
	}

	/** Shows action a as it stands elapsed updates after its start, looping. */
	public void setActionFrame(int a, int elapsed)
	{
		state = a;
		// Wraps the elapsed count into the action: with 4 steps, elapsed 10 gives step 2.
		step = elapsed % getDuration();
		frame = animation.cellIndices[a][step];
		playing = true;
	}

	/**
	 * Plays action a at (px, py): restart starts it over even if it is playing, show makes the
	 * sprite visible, mirror flips it horizontally.
	 */
	public void play(int a, boolean restart, boolean show, boolean loop, boolean mirror, int px, int py)
	{
		if (restart)
			playing = false;
		setAction(a, loop);
		if (show)
			visible = true;
		flipped = mirror;
		x = px;
		y = py;
	}

	/** Updates in the current action. */
	public int getDuration()
	{
		return animation.cellIndices[state].length;
	}

	/** One update: the next frame; at the end a looping action starts over, another stops. */
	public void updateAnimation()
	{
		if (!playing)
			return;
		short[] frames = animation.cellIndices[state];
		// Past the last step, a looping action wraps to step 0, and any other action holds its
		// last frame and stops. animFinished is set in both cases. For example, with 3 steps, step
		// 2 moves to 3 and wraps to 0.
		if (++step >= frames.length)
		{
			animFinished = true;
			if (looping)
			{
				step = 0;
			}
			else
			{
				step = frames.length - 1;
				playing = false;
			}
		}
		frame = frames[step];
	}

	/** Draws the frame at (x, y) seen from a view at (viewX, viewY). */
	public void paint(int viewX, int viewY)
	{
		if (!visible || !drawable || animation == null)
			return;
		if (dirty)
		{
			step = 0;
			frame = animation.cellIndices[state][0];
			dirty = false;
		}
		// The screen position is the world position minus the view origin.
		animation.drawFrame(x - viewX, y - viewY, flipped, flipY, frame);
	}

	public boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	public void setFlag(int flag, boolean on)
	{
		flags = on ? flags | flag : flags & ~flag;
	}

	public int getProperty(int key)
	{
		return properties[key];
	}

	public void setProperty(int key, int value)
	{
		properties[key] = value;
	}

	/** Restores the speed and collision box the actor was loaded with. */
	public void resetAbility()
	{
		speed = baseSpeed;
		bounds = copyOf(baseBounds);
	}

	/** A walker takes the action of its move state and facing. */
	public void refreshState()
	{
		// Only walkers with eight or more actions change action here. The action is a base plus
		// the facing: standing 0, walking 4, flying party member 8, regardless of moveState. For
		// example, walking left gives 4 + 1 = 5, and flying up gives 8 + 3 = 11.
		if (animation.cellIndices.length >= 8)
			setAction((viewMode == 2 && heroId >= 0 ? 8 : moveState * 4) + direction, true);
	}

	/** Taking off needs the fly skill: GameMap.tryLearnSkill offers its purchase while unlearned. */
	public void setFlying(boolean on)
	{
		// Taking off stops here if the skill is not owned. Landing never checks.
		if (on && !map.tryLearnSkill(true))
			return;
		viewMode = on ? 2 : 0;
		// The mode is switched and then the whole follower chain, starting with this sprite, takes
		// its new action.
		for (Sprite s = this; s != null; s = s.follower)
			s.refreshState();
	}

	public void stop()
	{
		velocityX = 0;
		velocityY = 0;
		moveState = 0;
		setFlag(FLAG_MOVING, false);
		refreshState();
	}

	/** Joins the party chain behind leader, at the leader's place and facing. */
	public void followBehind(Sprite leader)
	{
		// A leader holds one follower, so a party forms a chain in which each member follows the
		// one before it.
		leader.follower = this;
		x = leader.x;
		y = leader.y;
		direction = leader.direction;
		layer = leader.layer;
		moveState = 0;
		refreshState();
	}

	/** Walks after the leader at the hero's pace while it is farther than FOLLOW_GAP. */
	private void follow(Sprite leader)
	{
		int dx = leader.x - x;
		int dy = leader.y - y;
		// The step is the hero's speed, but at least 1 pixel, so followers still catch up when the
		// hero's speed is 0.
		int s = Math.max(1, map.heroActor.speed);
		if (Math.abs(dx) + Math.abs(dy) <= FOLLOW_GAP)
		{
			moveState = 0;
		}
		else
		{
			// Moves only along the larger axis, clamped to the step; ties go horizontal. For
			// example, dx 30 and dy -5 at speed 4 move x by 4, and face right.
			if (Math.abs(dx) >= Math.abs(dy))
				x += ArrayUtil.clamp(dx, -s, s);
			else
				y += ArrayUtil.clamp(dy, -s, s);
			face(dx, dy);
			moveState = 1;
		}
		refreshState();
	}

	private void face(int dx, int dy)
	{
		// A zero vector keeps the current facing.
		if (dx == 0 && dy == 0)
			return;
		if (Math.abs(dx) >= Math.abs(dy))
			direction = dx < 0 ? 1 : 2;
		else
			direction = dy < 0 ? 3 : 0;
	}

	/**
	 * A scripted move steps toward the target by the speed and clears FLAG_MOVING on arrival. The
	 * hero otherwise takes its velocity from the keys (1 up, 16 down, 64 left, 4 right) and meets
	 * touch actors.
	 */
	public void updateLogic()
	{
		if (hasFlag(FLAG_MOVING))
		{
			// The previous position is kept so that the facing follows the step actually taken.
			prevX = x;
			prevY = y;
			x = approach(x, targetX, velocityX);
			y = approach(y, targetY, velocityY);
			moveState = 1;
			// approach snaps to the target once it is within one step, so the exact match is
			// reached.
			if (x == targetX && y == targetY)
			{
				setFlag(FLAG_MOVING, false);
				velocityX = 0;
				velocityY = 0;
				moveState = 0;
			}
			face(x - prevX, y - prevY);
			refreshState();
			return;
		}
		// Only the hero in walkMode 2 reads the keys. Any other actor keeps the velocity it
		// already has.
		if (this != map.heroActor || walkMode != 2)
			return;
		// The fly key (*, a top-left tap) takes off and lands once the skill is owned.
		if (Display.isKeyPressed(1024) && map.tryLearnSkill(false))
			setFlying(viewMode != 2);
		// The keys are checked in order, so only one axis moves per update, and up wins over the
		// others.
		velocityX = 0;
		velocityY = 0;
		if (Display.isKeyDown(1))
			velocityY = -speed;
		else if (Display.isKeyDown(16))
			velocityY = speed;
		else if (Display.isKeyDown(64))
			velocityX = -speed;
		else if (Display.isKeyDown(4))
			velocityX = speed;
		face(velocityX, velocityY);
		moveState = velocityX != 0 || velocityY != 0 ? 1 : 0;
		refreshState();
		// Touch actors are checked on every update of the hero, whether it is moving or not.
		tryInteract(true);
	}

	/** A walk moves by the velocity where nothing blocks; then the follower catches up. */
	public void updateMovement()
	{
		// Scripted moves have already stepped in updateLogic. Each axis is tested on its own, so a
		// walker blocked in x still slides in y.
		if (!hasFlag(FLAG_MOVING) && (velocityX != 0 || velocityY != 0))
		{
			prevX = x;
			prevY = y;
			if (!blocked(x + velocityX, y))
				x += velocityX;
			if (!blocked(x, y + velocityY))
				y += velocityY;
		}
		if (follower != null)
			follower.follow(this);
	}

	private static int approach(int v, int target, int velocity)
	{
		// Only the size of the velocity counts, and 0 jumps straight to the target. For example, v
		// 10, target 17 and velocity -4 give 14, then 17.
		int s = Math.abs(velocity);
		if (s == 0 || Math.abs(target - v) <= s)
			return target;
		return v < target ? v + s : v - s;
	}

	private boolean overlaps(int left, int top, int right, int bottom)
	{
		// The boxes are half-open, so boxes that only touch at an edge do not overlap.
		return x + bounds[0] < right && left < x + bounds[2] && y + bounds[1] < bottom && top < y + bounds[3];
	}

	/**
	 * The box at (nx, ny) (right and bottom edges excluded) leaves the map, covers a cell of the object layer or meets a solid actor
	 * (any visible one but party members and touch actors). Flying party members pass all but the map's edge.
	 */
	private boolean blocked(int nx, int ny)
	{
		int left = nx + bounds[0];
		int top = ny + bounds[1];
		int right = nx + bounds[2];
		int bottom = ny + bounds[3];
		// Leaving the map's pixel size blocks even a flying party member.
		if (left < 0 || top < 0 || right > map.mapPixelWidth || bottom > map.mapPixelHeight)
			return true;
		if (viewMode == 2 && heroId >= 0)
			return false;
		TileMap tiles = map.tileMap;
		if (tiles != null && tiles.objectLayer != null)
		{
			// right and bottom are excluded, hence the - 1. A box from top 0 to bottom 16 on
			// 16-pixel tiles covers only row 0. Any cell that is not -1 blocks.
			for (int row = top / tiles.tileHeight; row <= (bottom - 1) / tiles.tileHeight; row++)
			{
				for (int col = left / tiles.tileWidth; col <= (right - 1) / tiles.tileWidth; col++)
				{
					if (tiles.objectLayer.tiles[row * tiles.columns + col] != -1)
						return true;
				}
			}
		}
		for (int i = 0; i < map.actorCount; i++)
		{
			Sprite a = map.actors[i];
			// Hidden, inactive or undrawn actors, party members and touch actors never block.
			if (a != this && a.active && a.visible && a.drawable && a.heroId < 0 && !a.hasFlag(FLAG_TOUCH)
					&& a.overlaps(left, top, right, bottom))
				return true;
		}
		return false;
	}

	/**
	 * touch: starts the script of a touch actor the hero has just walked into. Otherwise talks to
	 * the first interactive actor with a script within REACH in front, which becomes the map's
	 * npcActor.
	 */
	public void tryInteract(boolean touch)
	{
		int reach = touch ? 0 : REACH;
		// Talking widens the box by REACH only on the facing side. For example, facing right (2)
		// at x 100 with a box right of 8 checks up to 124. A touch check uses the plain box.
		int left = x + bounds[0] - (direction == 1 ? reach : 0);
		int top = y + bounds[1] - (direction == 3 ? reach : 0);
		int right = x + bounds[2] + (direction == 2 ? reach : 0);
		int bottom = y + bounds[3] + (direction == 0 ? reach : 0);
		for (int i = 0; i < map.actorCount; i++)
		{
			Sprite a = map.actors[i];
			// Touch actors are considered only in a touch check, and other actors only when
			// talking. Actors with no script are skipped.
			if (a == this || !a.active || a.script == null || a.hasFlag(FLAG_TOUCH) != touch)
				continue;
			boolean hit = a.overlaps(left, top, right, bottom);
			if (touch)
			{
				if (!hit)
				{
					// The latch clears when the hero steps off. Walking in again triggers once
					// more, but standing on the actor does not retrigger.
					a.timers[0] = 0;
				}
				else if (a.timers[0] == 0)
				{
					a.timers[0] = 1;
					a.trigger(true);
					// At most one script starts per call.
					return;
				}
			}
			else if (hit && a.interactive)
			{
				map.npcActor = a;
				a.trigger(false);
				return;
			}
		}
	}

	/** Runs the actor's script on the map's script machine (not for a monster ignored by the cheat). */
	public void trigger(boolean touched)
	{
		if (script == null || (touched && ignoreMonsters && visible))
			return;
		// The map's script position and wait flag are reset so the block runs from the first entry
		// of this actor's script. The run sits between pushScript and popScript.
		map.pushScript();
		map.currentScript = script;
		map.scriptPos = 0;
		map.scriptWait = false;
		map.runScriptBlock();
		map.popScript();
	}
}
