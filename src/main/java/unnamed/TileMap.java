/*
 * Loads a tile map from a packed resource and draws its layers either directly or through a static
 * off-screen buffer that wraps around in both axes. Callers set the view with setView and draw
 * with drawLayers or drawLayersBuffered; buffered maps need reload first to size the buffer.
 * repaintRegion remembers the tile range last painted and, unless the map is dirty, paints only
 * newly exposed columns and rows before blitting the buffer to the screen in up to four pieces.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

	public int width;
	public int height;

	public int tileWidth;

	public int tileHeight;

	public int columns;

	public int rows;

	public byte flags;

	public int viewX;

	public int viewY;

	private int bufferWidth;

	private int bufferHeight;

	/**
	 * Tile range painted into the buffer last time, compared with the new view to find the strips
	 * still to paint.
	 */
	private int lastLeft;

	private int lastTop;

	private int lastRight;

	private int lastBottom;

	public TileLayer[] layers;

	public TileLayer objectLayer;

	public int frameCount = 0;

	public boolean dirty = true;

	public boolean buffered = false;

	public int layerCount;

	public int backgroundColor;

	/**
	 * Static, so one buffer image is shared by every TileMap; unload and release clear it for all
	 * of them.
	 */
	private static Image cache_image;

	private static Graphics cache_g;

	private TileMap(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public static TileMap load(int mapId, int w, int h) throws IOException
	{
		GameData.setLoadingProgress(60);
		TileMap tm = new TileMap(w, h);
		// Maps come ten per resource: map 23 reads resource /b2 and table entry 2; a last digit of
		// 0 matches no entry and leaves offset 0.
		int folderIndex = mapId / 10;
		GameData.setLoadingProgress(65);
		DataInputStream in = ArrayUtil.openStream("/b" + folderIndex);
		GameData.setLoadingProgress(70);
		int offset = 0;
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++)
		{
			int l = in.readInt();
			if (i == mapId % 10 - 1)
			{
				offset = l;
			}
		}
		// All table entries are read first, so the offset counts from the end of the table.
		in.skipBytes(offset);
		tm.flags = in.readByte();
		tm.backgroundColor = in.readInt();
		tm.tileWidth = in.readUnsignedByte();
		tm.tileHeight = in.readUnsignedByte();
		tm.columns = in.readUnsignedByte();
		tm.rows = in.readUnsignedByte();
		tm.layerCount = in.readShort();
		
		GameData.setLoadingProgress(75);
		tm.layers = new TileLayer[tm.layerCount];
		for (int i = 0; i < tm.layerCount; i++)
		{
			tm.layers[i] = new TileLayer(tm);
			tm.layers[i].read(in);
			if (tm.layers[i].type == 3)
			{
				tm.objectLayer = tm.layers[i];
			}
		}
		in.close();
		GameData.setLoadingProgress(80);
		return tm;
	}

	private void repaintRegion(int start, int end, int x, int y)
	{
		// With 16-pixel tiles, x 40 and width 176, columns 2 to 13 are in view; the bound is
		// inclusive, so a partly visible column counts.
		int left = x / this.tileWidth;
		int top = y / this.tileHeight;
		int right = (this.width + x) / this.tileWidth;
		int bottom = (this.height + y) / this.tileHeight;
		if (this.dirty)
		{
			this.dirty = false;
			paintTiles(start, end, left, top, right, bottom);
			this.lastLeft = left;
			this.lastTop = top;
			this.lastRight = right;
			this.lastBottom = bottom;
		}
		else
		{
			if (this.lastLeft != left || this.lastRight != right)
			{
				int begin;
				int final_;
				// Moving left paints from the new left to one before the old left; otherwise from
				// one past the old right to the new right, e.g. old 2..13 to new 3..14 paints only
				// column 14.
				if (this.lastLeft >= left && this.lastRight >= right)
				{
					begin = left;
					final_ = this.lastLeft - 1;
				}
				else
				{
					begin = this.lastRight + 1;
					final_ = right;
				}
				paintTiles(start, end, begin, top, final_, bottom);
				this.lastLeft = left;
				this.lastRight = right;
			}
			if (this.lastTop != top || this.lastBottom != bottom)
			{
				int begin;
				int final_;
				if (this.lastTop >= top && this.lastBottom >= bottom)
				{
					begin = top;
					final_ = this.lastTop - 1;
				}
				else
				{
					begin = this.lastBottom + 1;
					final_ = bottom;
				}
				// The row strip uses the column range just updated, so it spans the full new
				// width.
				paintTiles(start, end, left, begin, right, final_);
				this.lastTop = top;
				this.lastBottom = bottom;
			}
		}
		// the buffer wraps around, so the view may need up to four pieces
		int bufferLeft = x % this.bufferWidth;
		int bufferTop = y % this.bufferHeight;
		int bufferRight = (this.width + x) % this.bufferWidth;
		int bufferBottom = (this.height + y) % this.bufferHeight;
		// When bufferRight > bufferLeft the view does not cross the buffer's right edge. Otherwise it splits, e.g.
		// bufferWidth 192, x 100, width 176 gives pieces 92 and 84 wide.
		if (bufferRight > bufferLeft)
		{
			if (bufferBottom > bufferTop)
			{
				this.blit(bufferLeft, bufferTop, this.width, this.height, 0, 0);
			}
			else
			{
				this.blit(bufferLeft, bufferTop, this.width, this.height - bufferBottom, 0, 0);
				this.blit(bufferLeft, 0, this.width, bufferBottom, 0, this.height - bufferBottom);
			}
		}
		else
		{
			if (bufferBottom > bufferTop)
			{
				this.blit(bufferLeft, bufferTop, this.width - bufferRight, this.height, 0, 0);
				this.blit(0, bufferTop, bufferRight, this.height, this.width - bufferRight, 0);
			}
			else
			{
				this.blit(bufferLeft, bufferTop, this.width - bufferRight, this.height - bufferBottom, 0, 0);
				this.blit(bufferLeft, 0, this.width - bufferRight, bufferBottom, 0, this.height - bufferBottom);
				this.blit(0, bufferTop, bufferRight, this.height - bufferBottom, this.width - bufferRight, 0);
				this.blit(0, 0, bufferRight, bufferBottom, this.width - bufferRight, this.height - bufferBottom);
			}
		}
	}

	private void blit(int x, int y, int width, int height, int dx, int dy)
	{
		// The clip limits drawing to the target piece; drawing the whole buffer at (dx - x, dy -
		// y) with TOP|LEFT anchor 20 puts buffer point (x, y) at screen point (dx, dy).
		Display.getRootGroup().setClip(dx, dy, width, height);
		Display.getRootGroup().clipRect(dx, dy, width, height);
		Display.drawImage(cache_image, dx - x, dy - y, 20);
	}

	private void paintTiles(int start, int end, int left, int top, int right, int bottom)
	{
		// Buffer x of the first column; each row restarts here and wraps at bufferWidth, as the
		// rows wrap at bufferHeight. Only layers of type 2 are painted.
		int curX = this.tileWidth * left % this.bufferWidth;
		for (int k = start; k <= end; k++)
		{
			if (this.layers[k].type != 2)
			{
				continue;
			}
			for (int i = top; i <= bottom; i++)
			{
				if (i >= this.rows)
				{
					break;
				}
				int y = this.tileHeight * i % this.bufferHeight;
				if (y >= this.bufferHeight)
				{
					y = y - this.bufferHeight;
				}
				int bufferX = curX;
				for (int j = left; j <= right; j++)
				{
					if (j >= this.columns)
					{
						break;
					}
					else
					{
						short index = this.layers[k].tiles[this.columns * i + j];
						// -1 marks an empty cell: nothing is drawn, but the buffer position still
						// advances.
						if (index == -1)
						{
							bufferX += this.tileWidth;
							if (bufferX >= this.bufferWidth)
							{
								bufferX = bufferX - this.bufferWidth;
							}
						}
						else
						{
							// bits 0x4000 and 0x2000 hold the flip flags, the low 12 bits the tile index
							int trans = Display.getTransform((index & 0x4000) != 0,(index & 0x2000) != 0);
							index = (short) (index & 0xfff);
							// With a 128-pixel tileset and 16-pixel tiles there are 8 tiles per
							// row, so index 19 reads from x 48 in tile row 2.
							int tilesPerRow = this.layers[k].image.getWidth() / this.tileWidth;
							int x = index % tilesPerRow * this.tileWidth;
							int yIndex = index / tilesPerRow;
							int y0 = yIndex * this.tileHeight;
							cache_g.setClip(bufferX, y, this.tileWidth, this.tileHeight);
							cache_g.clipRect(bufferX, y, this.tileWidth, this.tileHeight);
							// Unflipped tiles draw the whole tileset offset under the tile clip;
							// flipped ones go through drawRegion with the transform.
							if (trans == 0)
							{
								cache_g.drawImage(this.layers[k].image, bufferX - x, y - y0, 20);
							}
							else
							{
								cache_g.drawRegion(this.layers[k].image,x,y0,this.tileWidth,this.tileHeight,trans,bufferX,y,0);
							}
							bufferX += this.tileWidth;
							if (bufferX >= this.bufferWidth)
							{
								bufferX = bufferX - this.bufferWidth;
							}
						}
					}
				}
			}
		}
	}

	public void reload()
	{
		if (this.buffered)
		{
			this.dirty = true;
			// Buffer sizes are ceil(view / tile) + 1 tiles: width 176 with 16-pixel tiles gives
			// 192, width 180 gives 208.
			this.bufferWidth = ((this.width + (this.tileWidth << 1) - 1) / this.tileWidth) * this.tileWidth;
			this.bufferHeight = ((this.height + (this.tileHeight << 1) - 1) / this.tileHeight) * this.tileHeight;
			// The image is created only while none exists, so its size follows the first map
			// reloaded after the cache was cleared.
			if (cache_image == null)
			{
				cache_image = ArrayUtil.createImage(this.bufferWidth, this.bufferHeight);
				cache_g = cache_image.getGraphics();
			}
		}
		for (int i = 0; i < this.layerCount; i++)
		{
			this.layers[i].reload();
		}
	}

	/**
	 * Drops the shared buffer and calls unload on each layer; reload creates the buffer again.
	 */
	public void unload()
	{
		cache_image = null;
		cache_g = null;
		for (int i = 0; i < this.layerCount; i++)
		{
			this.layers[i].unload();
		}
	}

	public void updateAnimation()
	{
		for (int i = 0; i < this.layerCount; i++)
		{
			this.layers[i].update();
		}
		frameCount++;
	}

	public void release()
	{
		for (int i = 0; i < this.layerCount; i++)
		{
			this.layers[i].release();
			this.layers[i] = null;
		}
		this.layers = null;
		this.objectLayer = null;
		cache_g = null;
		cache_image = null;
	}

	public void drawLayers(int start, int end)
	{
		// The XOR swap orders the bounds, so drawLayers(5, 2) draws layers 2 to 5; end is then
		// clamped to the last layer.
		if (end < start)
		{
			end ^= start;
			start ^= end;
			end = end ^ start;
		}
		if (start >= this.layerCount)
		{
			return;
		}
		if (end >= this.layerCount)
		{
			end = this.layerCount - 1;
		}
		for (int i = start; i <= end; i++)
		{
			// The layer at position 3 draws through drawObjects and also receives end; the others
			// use draw.
			if (i == 3)
			{
				this.layers[i].drawObjects(this.viewX, this.viewY, end);
			}
			else
			{
				this.layers[i].draw(this.viewX, this.viewY);
			}
		}
	}

	public void repaintLayer(int layer)
	{
		if (layer >= 0 && layer < layerCount)
			layers[layer].draw(viewX, viewY);
	}

	public void setView(int x, int y)
	{
		// A move of more than one tile in either axis marks the map dirty, so the next buffered
		// draw repaints the whole view instead of strips.
		if (Math.abs(x - this.viewX) > this.tileWidth)
		{
			this.dirty = true;
		}
		if (Math.abs(y - this.viewY) > this.tileHeight)
		{
			this.dirty = true;
		}
		this.viewX = x;
		this.viewY = y;
	}
	
	public void drawLayersBuffered(int start, int end)
    {
        if(end < start)
        {
            end ^= start;
            start ^= end;
            end = end ^ start;
        }
        // Unbuffered maps draw nothing here; reload must have sized the buffer, since
        // repaintRegion takes remainders by bufferWidth and bufferHeight.
        if(start >= layerCount || !buffered)
            return;
        if(end >= layerCount)
            end = layerCount - 1;
        repaintRegion(start, end, viewX, viewY);
    }
}
