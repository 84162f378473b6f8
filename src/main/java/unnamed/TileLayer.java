/*
 * Holds one map layer's tile indices and tile sheet, and draws through Display the tiles that a
 * view rectangle shows. read sizes the grid from the owning map's columns and rows, so the map
 * must know its size first. reload must run before draw, and update advances the animation frame
 * that draw uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a TileMap: columns x rows tiles, row-major; -1 is empty, bit 0x4000 flips a tile
 * in x and 0x2000 in y, the low 12 bits index the tile sheet. Type 2 layers are static and may be
 * painted into the map's buffer; type 3 is the object layer, whose cells also block actors;
 * other types are drawn every frame and may animate: their sheet holds frames copies of the
 * tiles side by side, each shown for delay updates.
 */
public class TileLayer
{
	public byte type;
	public short[] tiles;
	public Image image;
	public String imagePath;
	public int frames;
	public int delay;
	/**
	 * Current animation frame, from 0 to frames-1; ticks counts updates toward delay.
	 */
	private int frame;
	private int ticks;
	/**
	 * Owning map; it supplies the grid size, the tile size and the view size.
	 */
	private TileMap map;

	public TileLayer(TileMap map)
	{
		this.map = map;
	}

	/**
	 * Layout: byte type; UTF image path; byte frames (1 for a still layer); byte delay; columns x
	 * rows short tiles.
	 */
	public void read(DataInputStream in) throws IOException
	{
		type = in.readByte();
		imagePath = in.readUTF();
		frames = in.readByte();
		delay = in.readByte();
		tiles = new short[map.columns * map.rows];
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = in.readShort();
		}
	}

	public void reload()
	{
		image = GameData.loadImage(imagePath, 0);
	}

	public void unload()
	{
		GameData.releaseImage(imagePath, 0);
		image = null;
	}

	public void release()
	{
		unload();
		imagePath = null;
		tiles = null;
	}

	public void update()
	{
		// A layer with frames of 1 or less never animates; with delay 3 the frame moves on every
		// third update.
		if (frames > 1 && ++ticks >= delay)
		{
			ticks = 0;
			frame = (frame + 1) % frames;
		}
	}

	/** Draws the tiles the view at (viewX, viewY) shows. */
	public void draw(int viewX, int viewY)
	{
		int tw = map.tileWidth;
		int th = map.tileHeight;
		// The sheet splits into frames equal strips, e.g. a 96-wide sheet with 2 frames and
		// 16-pixel tiles gives strips 48 wide holding 3 tiles per row.
		int frameWidth = image.getWidth() / frames;
		int perRow = frameWidth / tw;
		// The visible range is clamped to the grid, and the last index includes a partly shown
		// column or row.
		int lastColumn = Math.min(map.columns - 1, (viewX + map.width) / tw);
		int lastRow = Math.min(map.rows - 1, (viewY + map.height) / th);
		for (int row = Math.max(0, viewY / th); row <= lastRow; row++)
		{
			for (int col = Math.max(0, viewX / tw); col <= lastColumn; col++)
			{
				short tile = tiles[row * map.columns + col];
				if (tile == -1)
				{
					continue;
				}
				int index = tile & 0xfff;
				// Source x picks the strip and then the column, and y picks the row, e.g. index 4
				// with perRow 3 is column 1 of row 1.
				Display.drawRegion(image, frame * frameWidth + index % perRow * tw, index / perRow * th, tw, th,
						Display.getTransform((tile & 0x4000) != 0, (tile & 0x2000) != 0), col * tw - viewX, row * th - viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** The object layer is drawn like the others; its cells also stop actors (Sprite). */
	public void drawObjects(int viewX, int viewY, int end)
	{
		draw(viewX, viewY);
	}
}
