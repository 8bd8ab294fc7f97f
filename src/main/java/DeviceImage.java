/*
 * Wraps an LCDUI Image so that tiles, animation frames and mirrored or rotated views can be drawn
 * without copying pixels. A DeviceImage either owns a decoded Image or shares its parent's Image
 * and records a clip rectangle (clip_x, clip_y, width, height) inside it; divide builds such
 * sub-images. Drawing with no transform uses Graphics.drawRegion on the clip rectangle. Any other
 * transform first builds a transformed copy of the whole Image, once per Image and transform, in
 * the static rotatedCache. It then computes where the clip rectangle lies in that copy and draws
 * that region untransformed.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * LCDUI image with an optional clipping region and transform.
 */
public class DeviceImage
	implements Constants
{
    public static final boolean USE_CLIPPING = false;

    public Image image;

	/**
	 * A Sprite transform value applied by drawImage; only the cloning constructor sets it, and it
	 * is 0 otherwise.
	 */
	private int manipulation = 0;

	/**
	 * Top-left of this region inside the shared Image, measured from that Image's origin.
	 */
	private int clip_x;
	private int clip_y;

	// Size of the (clipped) image region
    public short width;
    public short height;

	// Transformed copies of whole images, keyed by image hash and transform
	static Hashtable rotatedCache= new Hashtable();

    // Constructors
    public DeviceImage()
    {
    }

    public DeviceImage(byte[] bytes)
    {
        createImage(bytes);
    }

    public DeviceImage(int resourceId)
    {
		byte[] bytes = ResourceMaster.getResource(resourceId);
        createImage(bytes);
    }

    // Create and store image from byte array
    private void createImage(byte[] bytes)
    {
        // Any failure, including null bytes failing at bytes.length, is caught and printed,
        // leaving image null and width and height at 0.
        try
        {
            image = Image.createImage(bytes, 0, bytes.length);
			// Cast to short, so a size above 32767 would wrap.
			width = (short)image.getWidth();
			height = (short)image.getHeight();
        }
        catch (Exception e)
        {
            System.out.println("DeviceImage :: Error loading "+bytes);
            System.out.println(e);
        }
    }

    // Constructor using a portion of another DeviceImage's raw image data
    public DeviceImage(DeviceImage parentImage, int x, int y, int w, int h)
    {
        // No pixels are copied: the region keeps a reference to the parent's Image and uses no
        // transform.
        width = (short)w;
        height = (short)h;
        image = parentImage.image;
		clip_x = x;
		clip_y = y;
	}

    // Constructor to clone a DeviceImage with a different manipulation
    public DeviceImage(DeviceImage parentImage, int manipulation)
    {
        // Copies the parent's region but not its manipulation, which the given value replaces.
        image = parentImage.image;

        width = parentImage.width;
        height = parentImage.height;

		clip_x = parentImage.clip_x;
		clip_y = parentImage.clip_y;

		this.manipulation = manipulation;
    }

    // Divides an animation strip evenly into frames
    public DeviceImage[] divide(int frames)
    {
        // Integer division drops leftover pixels: a 100-pixel strip split into 3 frames gives
        // three 33-pixel frames and ignores the last column.
        int frameWidth = width/frames;
        int frameHeight = height;

        return divide(frameWidth, frameHeight);
    }

    // Divides a tileset evenly into tiles
    public DeviceImage[] divide(int tileX, int tileY)
    {
        // Tiles are created in row-major order; a 64x32 image cut into 16x16 tiles gives 4x2 = 8
        // images, with tile (x, y) at index y*4 + x. Offsets are measured from the shared Image's
        // origin, not from this image's clip.
        int tilesX = width/tileX;
        int tilesY = height/tileY;

        DeviceImage[] images = new DeviceImage[tilesX*tilesY];
        int count = 0;

        for(int y=0; y<tilesY; y++)
        {
            int yVal = y*tileY;
            for(int x=0; x<tilesX; x++)
            {
                images[count++] = new DeviceImage(this, x*tileX, yVal, tileX, tileY);
            }
        }
        return images;
    }

	public void drawImage(Graphics g, int x, int y)
	{
		drawImage(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

    public void drawImage(Graphics g, int x, int y, int anchor)
    {
		// Untransformed regions are drawn straight from the shared Image.
		if (manipulation == Device.DEVICE_MANIPULATION_NONE)
		{
			g.drawRegion(image, clip_x, clip_y, width, height, Device.DEVICE_MANIPULATION_NONE, x, y, anchor);
		}
		else
		{
			Image i = null;

			// The key combines the Image's hash code and the transform, so all regions cut from
			// one Image share a single transformed copy; this class never removes entries.
			String key = new String(image.hashCode()+"/"+manipulation);
			i = (Image)rotatedCache.get(key);
			if (i==null)
			{
				// Transforms the whole Image rather than just this region, so one copy serves
				// every sibling tile.
				i = Image.createImage(image, 0, 0,image.getWidth(), image.getHeight(), manipulation);
				rotatedCache.put(key,i);
			}

			int dx=0, dy=0;
			short w=0, h=0;

			// Places the clip rectangle within the transformed copy according to the transform
			// value, swapping width and height for values 4 to 7, the quarter-turn transforms. For
			// example, value 2 on a 64-pixel-wide image with clip_x 16 and width 16 gives dx = 64
			// - 32 = 32.
			switch (manipulation) {
				case 0:
					dx = clip_x;
					dy = clip_y;
					w = width;
					h = height;
					break;
				case 1:
					dy = image.getHeight() - (clip_y + height);
					dx = clip_x;
					w = width;
					h = height;
					break;
				case 2:
					dx = image.getWidth() - (clip_x + width);
					dy = clip_y;
					w = width;
					h = height;
					break;
				case 3:
					dx = image.getWidth() - (clip_x + width);
					dy = image.getHeight() - (clip_y + height);
					w = width;
					h = height;
					break;
				case 4:
					dy = image.getWidth() - (clip_x + width);
					dx = clip_y;
					w = height;
					h = width;
					break;
				case 5:
					dy = clip_x;
					dx = clip_y;
					w = height;
					h = width;
					break;
				case 6:
					dy = image.getWidth() - (clip_x + width);
					dx = image.getHeight() - (clip_y + height);
					w = height;
					h = width;
					break;
				case 7:
					dx = image.getHeight() - (clip_y + height);
					dy = image.getWidth() - (clip_x + width);
					w = height;
					h = width;
					break;
			}
			// The copy is already transformed, so the region is drawn with TRANS_NONE.
			g.drawRegion(i, dx, dy, w, h, Sprite.TRANS_NONE, x, y, anchor);
		}
    }

    public void drawImageAs(Graphics g, int x, int y, int manipulation)
    {
        drawImageAs(g, x, y, manipulation, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Works like drawImage but takes the transform as a parameter, ignoring this object's
     * manipulation field, and shares rotatedCache with it.
     */
    public void drawImageAs(Graphics g, int x, int y, int manipulation, int anchor)
    {
		if (manipulation == Device.DEVICE_MANIPULATION_NONE)
		{
			g.drawRegion(image, clip_x, clip_y, width, height, Device.DEVICE_MANIPULATION_NONE, x, y, anchor);
		}
		else
		{
			Image i = null;

			String key = new String(image.hashCode()+"/"+manipulation);
			i = (Image)rotatedCache.get(key);
			if (i==null)
			{
				i = Image.createImage(image, 0, 0,image.getWidth(), image.getHeight(), manipulation);
				rotatedCache.put(key,i);
			}

			int dx=0, dy=0;
			short w=0, h=0;

			switch (manipulation) {
				case 0:
					dx = clip_x;
					dy = clip_y;
					w = width;
					h = height;
					break;
				case 1:
					dx = clip_x;
					dy = image.getHeight() - (clip_y + height);
					w = width;
					h = height;
					break;
				case 2:
					dx = image.getWidth() - (clip_x + width);
					dy = clip_y;
					w = width;
					h = height;
					break;
				case 3:
					dx = image.getWidth() - (clip_x + width);
					dy = image.getHeight() - (clip_y + height);
					w = width;
					h = height;
					break;
				case 4:
					dy = image.getWidth() - (clip_x + width);
					dx = clip_y;
					w = height;
					h = width;
					break;
				case 5:
					dy = clip_x;
					dx = clip_y;
					w = height;
					h = width;
					break;
				case 6:
					dy = image.getWidth() - (clip_x + width);
					dx = image.getHeight() - (clip_y + height);
					w = height;
					h = width;
					break;
				case 7:
					dx = image.getHeight() - (clip_y + height);
					dy = image.getWidth() - (clip_x + width);
					w = height;
					h = width;
					break;
			}
			g.drawRegion(i, dx, dy, w, h, Sprite.TRANS_NONE, x, y, anchor);
		}
    }

	public void drawImageNoClipping(Graphics g, int x, int y)
	{
		// Draws the entire shared Image offset by the clip origin, so the region's top-left lands
		// at (x, y) and the surrounding pixels are drawn too; any transform is ignored.
		g.drawImage(image, x - clip_x, y - clip_y, Graphics.TOP | Graphics.LEFT);
	}
}
