/*
 * Loads sprite sheets described by binary records and draws their frames part by part, with flips
 * and clipping. A record gives an image path, optional animation data for GameData, then a rect
 * table, frame part lists and cell lists, always read in that order. loadSprites and loadSprite
 * walk the shared resource "/a" using each record's size prefix. The image is loaded separately:
 * reload or setPaletteIndex must run before drawFrame, so that image, width and height are set.
 * unload gives the image back through GameData, and release also drops the tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite is a flat rectangle table (x, y, w, h per rect), frames made of four-short parts, and
 * cell index lists.
 */
public class SpriteAnimation
{
	/**
	 * Each rect takes four shorts (x, y, width, height in the image), and frame parts index it by
	 * rect number times 4.
	 */
	private short[] rects;
	/**
	 * Holds one array per frame, with four shorts per part; its length is the count getFrameCount
	 * reports.
	 */
	private short[][] frameParts;
	/**
	 * Size of the current image, refreshed on every load; drawFrame trims rects to it and mirrors
	 * rects inside it when a part is flipped.
	 */
	public short width;
	public short height;
	public Image image;
	public String imagePath;
	public int id;
	public boolean animated = false;
	/**
	 * readCells fills one list of 16-bit values per cell here; cellOffsets holds two signed bytes
	 * per cell, at 2*i and 2*i+1.
	 */
	public short[][] cellIndices;
	public byte[] cellOffsets;
	/**
	 * Stays -1 until read meets an animated record. With animIndex, animFrameIds and animTimes it
	 * is passed unchanged to GameData when an animated image is loaded or released.
	 */
	public byte animType = -1;
	public int animIndex;
	public int[] animFrameIds;
	public int[] animTimes;
	/**
	 * Palette passed to GameData.loadImage for a still image; unload releases the image under the
	 * current value.
	 */
	public int paletteIndex;

	/**
	 * Empty sprite that read fills; loadSprites and loadSprite start from it.
	 */
	public SpriteAnimation()
	{
	}

	/**
	 * Reads a standalone record from a named resource. There is no animation block: a UTF path
	 * follows, then rects, parts and cells. imagePath gets ".png" appended here, while read stores
	 * the path as read. An IOException is swallowed and leaves the object partly filled.
	 */
	public SpriteAnimation(String name, int paletteIndex, boolean showImage)
    {
        try {
            StringBuffer stringbuffer;
            stringbuffer = new StringBuffer();
            // Forces an absolute resource path and adds the extension, e.g. "hero" gives
            // "/hero.bin".
            if(!name.startsWith("/"))
                stringbuffer.append("/");
            DataInputStream datainputstream = ArrayUtil.openStream(stringbuffer.append(name).append(".bin").toString());
            imagePath = new StringBuffer().append(datainputstream.readUTF()).append(".png").toString();
            this.paletteIndex = paletteIndex;
            // Without showImage the image stays null and width/height stay 0. draw then trims
            // every part to nothing until reload or setPaletteIndex.
            if (showImage)
            {
                image = GameData.loadImage(imagePath, this.paletteIndex);
                width = (short)image.getWidth();
                height = (short)image.getHeight();
            }
            // The three tables follow the header in this fixed order; reading them in another
            // order would misalign the stream.
            readRects(datainputstream);
            readFrameParts(datainputstream);
            readCells(datainputstream);
            datainputstream.close();
        }
        catch(IOException _ex) { }
    }
	
	/**
	 * Loads the selected sprites from "/a" in one pass and gives each its slot number as id.
	 * paletteIndex stays 0 and no image is loaded, so each sprite needs reload before it is drawn.
	 */
	public static SpriteAnimation[] loadSprites(long[] masks)
    {
        SpriteAnimation sprite[];
        DataInputStream datainputstream;
        sprite = null;
        try {
            // There are 81 fixed slots. Slot i is loaded only if bit i%64 of masks[i/64] is set,
            // so masks needs two entries; e.g. id 70 is masks[1] bit 6.
            sprite = new SpriteAnimation[81];
            datainputstream = ArrayUtil.openStream("/a");
            // Skips the 2-byte record count.
            datainputstream.skip(2L);
            for(int i = 0; i < 81; i ++) {
                long l = masks[i / 64] & 1L << i % 64;
                // Each record is preceded by its byte size. Unselected records are skipped by that
                // size and their slots stay null.
                short size = datainputstream.readShort();
                if(l != 0L) {
                    sprite[i] = new SpriteAnimation();
                    sprite[i].id = i;
                    sprite[i].read(datainputstream);
                } else {
                    datainputstream.skip(size);
                }
            }

            datainputstream.close();
        }
        catch(IOException _ex) { }
        // On an IOException the partly filled array is still returned.
        return sprite;
    }
	
	/**
	 * Finds the record with the given index by skipping over the earlier ones, reads it, and keeps
	 * pi for later reloads; no image is loaded here. Unlike loadSprites, an IOException reaches
	 * the caller.
	 */
	public static SpriteAnimation loadSprite(int id, int pi) throws IOException
	{
		SpriteAnimation sprite = new SpriteAnimation();
		sprite.id = id;
		sprite.paletteIndex = pi;
		DataInputStream in = ArrayUtil.openStream("/a");
		// The count is read as unsigned here, while loadSprites skips it and walks a fixed 81
		// records.
		int count = in.readUnsignedShort();
		// Skips the records before id, using each record's size prefix.
		for (int i = 0; i < count; i++)
		{
			// The size prefix is consumed before the index check, so on break the stream sits at
			// the record body that read expects.
			int size = in.readShort();
			if (i == id)
			{
				break;
			}
			in.skip(size);
		}
		sprite.read(in);
		in.close();
		return sprite;
	}

	/**
	 * Draws frame number frame anchored at (x, y) through Display, with one clipped whole-image
	 * draw per part. The image must be loaded and width/height current.
	 */
	public void drawFrame(int x, int y, boolean xFlip, boolean yFlip, int frame)
	{
		short[] parts = frameParts[frame];
		boolean _xFlip;
		boolean _yFlip;
		for (int i = 0; i < parts.length; i += 4)
		{
			// A part is four shorts: rect index, flags, x offset, y offset. The rect index is
			// scaled by 4, e.g. rect 3 reads rects[12..15].
			int rIndex = (parts[i] & 0xFFFF) << 2;
			int flag = (parts[(i + 1)] & 0xFFFF);
			short rx = rects[(rIndex)];
			short ry = rects[(rIndex + 1)];
			short rw = rects[(rIndex + 2)];
			short rh = rects[(rIndex + 3)];
			if(rx + rw > width)//如果超出了边框,就把超过的部分减去
			{
				rw = (short)(width - rx);
			}
			if(ry + rh > height)
			{
				rh = (short)(height - ry);
			}
			// A part whose rect lies outside the image, or is empty after trimming, is skipped.
			if (rw > 0 && rh > 0)
			{
				// The part's own flip bits (1 = x, 2 = y) are XORed with the caller's flip, so
				// flipping an already flipped part restores it.
				_xFlip = xFlip ^ ((flag & 1) != 0);
				_yFlip = yFlip ^ ((flag & 2) != 0);
				// The offset is mirrored around x by the caller's flip. A flipped part then moves
				// back by its width so it covers the mirrored span.
				int drawX = xFlip ? (x - parts[(i + 2)]) : (x + parts[(i + 2)]);
				int drawY = yFlip ? (y - parts[(i + 3)]) : (y + parts[(i + 3)]);
				// Example: x 100, offset 10, rw 20 and a caller flip give drawX 90 and then 70, so
				// the part spans 70 to 90, the mirror of 110 to 130 about x.
				if (_xFlip)
				{
					drawX -= rw;
				}
				if (_yFlip)
				{
					drawY -= rh;
				}
				int transForm = Display.getTransform(_xFlip,_yFlip);
				// Parts lying wholly off screen horizontally are skipped.
				if (drawX + rw < 0 || drawX >= Display.getScreenWidth())
					continue;
				
				// clipTop and visibleHeight form the vertical clip. Further down, clipHeight is
				// reused as the clip's left x, kept at 0 or more, and clipWidth is its width.
				int clipWidth, clipHeight, clipTop, visibleHeight;
				// A part that starts above the clip top loses the rows above it, e.g. drawY -5,
				// clip top 0 and rh 20 give 15 rows from 0.
				if (drawY < Display.getClipTop())
				{
					clipHeight = drawY - Display.getClipTop() + rh;
					clipTop = Display.getClipTop();
				}
				else
				{
					clipHeight = rh;
					clipTop = drawY;
				}
				// Rows past the clip bottom are cut off too, so the clip never extends below it.
				visibleHeight = (clipTop + clipHeight > Display.getClipBottom()) ? Display.getClipBottom() - clipTop : clipHeight;
				
				if (drawX < 0)
				{
					clipWidth = drawX + rw;
					clipHeight = 0;
				}
				else
				{
					clipWidth = rw;
					clipHeight = drawX;
				}
				// Trims at the right screen edge, e.g. left 230 and width 20 on a 240-wide screen
				// give 10.
				if (clipHeight + clipWidth > Display.getScreenWidth())
				{
					clipWidth = Display.getScreenWidth() - clipHeight;
				}
				
				// The whole image is placed so the rect lands at drawX/drawY. Under a flip the
				// rect is measured from the far edge, e.g. width 100, rx 10, rw 20 gives 70.
				int imgX = drawX - ((_xFlip ? (width - rx - rw) : rx));
				int imgY = drawY - ((_yFlip ? (height - ry - rh) : ry));
				// The clip is the part's rect trimmed to the clip top/bottom and to the screen
				// width, so only that rect of the image shows.
				Display.setClip(clipHeight, clipTop, clipWidth, visibleHeight);
				Display.drawTransformedImage(image, transForm, imgX, imgY, Graphics.TOP | Graphics.LEFT);
				Display.resetClip();
			}
		}
	}

	/**
	 * Reads one record of "/a": a UTF image path, an animated flag with its animation block, then
	 * the rect, part and cell tables. It loads no image.
	 */
	public void read(DataInputStream in) throws IOException
	{
		this.imagePath = in.readUTF();
		this.animated = in.readBoolean();
		if (this.animated)
		{
			this.animType = in.readByte();
			this.animIndex = in.readInt();
			// The stored value is halved to give the pair count, e.g. 6 gives 3 frame ids followed
			// by 3 times.
			int length = in.readShort() / 2;
			this.animFrameIds = new int[length];
			this.animTimes = new int[length];
			for (int i = 0; i < length; i++)
			{
				this.animFrameIds[i] = in.readInt();
			}
			for (int i = 0; i < length; i++)
			{
				this.animTimes[i] = in.readInt();
			}
		}
		this.readRects(in);
		this.readFrameParts(in);
		this.readCells(in);
	}

	/**
	 * When GameMap's pending effect equals its trigger, palette 6 or 9 replaces paletteIndex and
	 * any animation. Level 17 forces palette 6, then restores the three saved fields; effectParam
	 * is left at 0.
	 */
	public void reload()
	{
		// The three fields are saved first, because on level 17 they are overwritten below and put
		// back once the image is chosen.
		int savedPendingEffect = GameMap.pendingEffect;
        int savedEffectTrigger = GameMap.effectTrigger;
        boolean savedEffectPending = GameMap.effectPending;
        if(GameData.level == 17)
        {
            GameMap.effectPending = true;
            GameMap.pendingEffect = GameMap.effectTrigger;
            GameMap.effectParam = 0;
        }
        // On the normal path an animated record loads through loadAnimatedImage and a still one
        // loads by paletteIndex.
        if(!GameMap.effectPending || GameMap.pendingEffect != GameMap.effectTrigger)
        {
            if(animated)
                image = GameData.loadAnimatedImage(imagePath, animType, animIndex, animFrameIds, animTimes);
            else
                image = GameData.loadImage(imagePath, paletteIndex);
        } else
        if(GameMap.effectParam == 0)
            image = GameData.loadImage(imagePath, 6);
        else
            image = GameData.loadImage(imagePath, 9);
        if(GameData.level == 17)
        {
            GameMap.pendingEffect = savedPendingEffect;
            GameMap.effectTrigger = savedEffectTrigger;
            GameMap.effectPending = savedEffectPending;
        }
        // draw trims parts to these sizes, so they must follow every image change.
        width = (short)image.getWidth();
        height = (short)image.getHeight();
	}

	/**
	 * Gives the image back to GameData with the arguments of reload's normal path, then drops the
	 * reference. The tables stay, so reload can follow.
	 */
	public void unload()
	{
		if (this.animated)
		{
			GameData.releaseAnimatedImage(imagePath,this.animType,this.animIndex,this.animFrameIds,this.animTimes);
		}
		else
		{
			GameData.releaseImage(imagePath, paletteIndex);
		}
		image = null;
	}

	/**
	 * Returns the table itself rather than a copy, so changes made through it alter drawing.
	 */
	public short[] getRects()
	{
		return rects;
	}

	public int getFrameCount()
	{
		return frameParts.length;
	}

	/**
	 * Clears imagePath and all tables. After this, draw, reload and setPaletteIndex cannot be
	 * used.
	 */
	public void release()
	{
		unload();
		imagePath = null;
		rects = null;
		// The null checks let release run on a sprite whose frames or cells were never read.
		if (frameParts != null)
		{
			for (int i = 0; i < frameParts.length; i++)
			{
				frameParts[i] = null;
			}
			frameParts = null;
		}
		if (cellIndices != null)
		{
			for (int i = 0; i < cellIndices.length; i++)
			{
				cellIndices[i] = null;
			}
			cellIndices = null;
		}
		cellOffsets = null;
	}

	public void readRects(DataInputStream in) throws IOException
	{
		// The count is followed by four ints per rect, each cut to short.
		int len = in.readInt();
		this.rects = new short[len * 4];
		for (int i = 0; i < len; i++)
		{
			rects[i * 4] = (short) in.readInt();
			rects[i * 4 + 1] = (short) in.readInt();
			rects[i * 4 + 2] = (short) in.readInt();
			rects[i * 4 + 3] = (short) in.readInt();
		}
	}

	public void readFrameParts(DataInputStream in) throws IOException
	{
		// There are at most 255 frames, with 2 bytes skipped before each frame's part count.
		int len = in.readUnsignedByte();
		this.frameParts = new short[len][];
		for (int i = 0; i < len; i++)
		{
			in.skipBytes(2);
			int l = in.readUnsignedByte();
			// l parts take 4*l values, each read as unsigned 16 bits.
			frameParts[i] = new short[l * 4];
			for (int j = 0; j < l * 4; j++)
			{
				// Values are kept as short, so offsets above 32767 read back negative in draw.
				// Rect index and flags are masked back there.
				this.frameParts[i][j] = (short) in.readUnsignedShort();
			}
		}
	}

	/**
	 * Switches the palette and loads the image at once; width and height follow the new image.
	 */
	public void setPaletteIndex(int paletteIndex)
	{
		this.paletteIndex = paletteIndex;
		// Reloads the image at once, so imagePath must still be set.
		image = GameData.loadImage(imagePath, this.paletteIndex);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	/**
	 * For each cell, reads a list of 16-bit values into cellIndices and two offset bytes into
	 * cellOffsets.
	 */
	public void readCells(DataInputStream in) throws java.io.IOException
	{
		int length = in.readUnsignedByte();
		this.cellIndices = new short[length][];
		this.cellOffsets = new byte[length * 2];
		for (int i = 0; i < length; i++)
		{
			// The first byte is discarded and the second is the cell count. Entries are low byte
			// first, e.g. 0x34 0x12 gives 0x1234.
			int l = in.readUnsignedByte();
			l = in.readUnsignedByte();
			this.cellIndices[i] = new short[l];
			for (int j = 0; j < l; j++)
			{
				int n0 = in.readUnsignedByte();
				int n1 = in.readUnsignedByte();
				this.cellIndices[i][j] = (short) (n0 + (n1 << 8));
			}
			// Only the high byte of each 16-bit value is kept. The arithmetic shift keeps the
			// sign, e.g. 0x0500 gives 5 and 0xFB00 gives -5.
			this.cellOffsets[i * 2] = (byte) (in.readShort() >> 8);
            this.cellOffsets[i * 2 + 1] = (byte) (in.readShort() >> 8);
		}
	}

}
