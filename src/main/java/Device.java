/*
 * Adapts the game to one handset profile. It is the full-screen GameCanvas and holds the screen
 * size, key mappings and font tables, and it routes sound and platform requests to DeviceSound and
 * the MIDlet. getKeyMap turns raw key codes into the engine's K_ bits, checking fixed character
 * and soft-key codes before falling back to getGameAction. hideNotify and showNotify keep
 * Engine.hideNotify in step with visibility, stopping sound on hide and releasing keys on show.
 * USE_BITMAP_FONTS and buffer are static and change at run time, through deviceFunction and
 * drawARGBRect.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class Device extends GameCanvas
 implements Constants
{
	public static final int DEVICE_ID = 300;

	// Screen dimensions.
	public static final int WIDTH = 176;
	public static final int HEIGHT = 208;

	// Graphics size settings for the UI and the game.
	public static final int GFX_SIZE_UI = 0;
	public static final int GFX_SIZE_GAME = 0;

	/**
	 * These alias the Sprite transform constants, so the values can go straight to drawRegion and
	 * Image.createImage; DeviceImage switches on their numeric values 0 to 7.
	 */
	public static final int DEVICE_MANIPULATION_NONE = Sprite.TRANS_NONE;
	public static final int DEVICE_MANIPULATION_FLIP_HORIZONTAL = Sprite.TRANS_MIRROR_ROT180;
	public static final int DEVICE_MANIPULATION_FLIP_VERTICAL = Sprite.TRANS_MIRROR;
	public static final int DEVICE_MANIPULATION_ROTATE_90 = Sprite.TRANS_ROT90;
	public static final int DEVICE_MANIPULATION_ROTATE_180 = Sprite.TRANS_ROT180;
	public static final int DEVICE_MANIPULATION_ROTATE_270 = Sprite.TRANS_ROT270;

	// Layout offsets
	public static final int HUD_NUMBERS_OFFSET_Y = 0;
	public static final int STATUS_ICON_OFFSET_Y = -1;
	public static final int MENU_TITLE_OFFSET_Y = -2;

	// Flags for font rendering.
	public static boolean USE_BITMAP_FONTS = false;

	private static final int MIDP_TYPEFACE_SMALL = 0;
	private static final int MIDP_TYPEFACE_MEDIUM = 1;
	private static final int MIDP_TYPEFACE_LARGE = 2;

	/**
	 * Indexed by the MIDP_TYPEFACE_ constants: 0 is small, 1 is medium and 2 is large, all in the
	 * plain system face.
	 */
	public static final Font[] MIDP_TYPEFACES = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
	};

    // These are used if we are using MIDP fonts
    // MUST be in the same order as the MIDP_TYPEFACES above
    public static final int[] MIDP_FONT_PROPS = {
		-1, 0,
		-1, -1,
		-1, -2
	};

	private static final int BMP_TYPEFACE_BLOCK = 0;

	public static final int[] BMP_TYPEFACES = {
		BMP_TYPEFACE_BLOCK + 0,
		BMP_TYPEFACE_BLOCK + 1,
	};

	/**
	 * Not final, so its entries can be changed at run time, unlike BMP_TYPEFACES, which holds the
	 * same values.
	 */
	public static int[] FONT_TYPE = {BMP_TYPEFACE_BLOCK + 0, BMP_TYPEFACE_BLOCK + 1};

	/**
	 * Read as two entries of two ints each, laid out like MIDP_FONT_PROPS.
	 */
	public static final int[] FONT_COMPOSITIONS = {
		0,  -1,
		0, -2,
	};

    public static final boolean BUGGY_TO_UPPER_CASE = true;

	public static final int HANDLE_EVENT_DELAY = 0;
	public static final int EVENT = 2;

	/**
	 * Compared as char values, because MIDP reports the number keys by their character code, so
	 * '2' is 50.
	 */
	private static final int KEY_UP_MAPPING = '2';
	private static final int KEY_DOWN_MAPPING = '8';
	private static final int KEY_LEFT_MAPPING = '4';
	private static final int KEY_RIGHT_MAPPING = '6';

	private static final int KEY_UL_MAPPING = '1';
	private static final int KEY_UR_MAPPING = '3';
	private static final int KEY_DL_MAPPING = '7';
	private static final int KEY_DR_MAPPING = '9';

	private static final int KEY_FIRE_MAPPING = '5';
	private static final int KEY_FIRE2_MAPPING = '0';

    private static final int KEY_STAR_MAPPING = '*';

	/**
	 * Soft keys arrive as these negative codes, and getKeyMap also accepts the positive value.
	 */
	private static final int KEY_SOFTLEFT = -6;
	private static final int KEY_SOFTRIGHT = -7;

	/**
	 * Listed in the same order as the up, down, left, right, UL, UR, DL and DR key mappings above.
	 */
	public static final String[] STRING_8WAY = {"2", "8", "4", "6",
												"1", "3", "7", "9"};

    public Device()
    {
    	// Passing false keeps key events flowing to the Canvas key callbacks instead of
    	// suppressing them.
    	super(false);
		setFullScreenMode(true);
    }

	// Sound functions.
	public static int soundFunction (int func) {
		// Passing {0} selects item 0; for SOUND_PLAY that gives volume 100, because only one value
		// is supplied.
		return soundFunction(func, new int[] {0} );
	}
	public static int soundFunction (int func, int[] args) {
		int ret = 0;
		switch (func) {
			// Initialise.
			case SOUND_INIT: {
				Engine.startMemCheck("Device.soundFunction init");
				DeviceSound.init();
				Engine.endMemCheck();
				break;
			}
			// Stop sound.
			case SOUND_STOP: {
				DeviceSound.stop(true);
				break;
			}
			// Resume sound.
			case SOUND_RESUME: {
				// SOUND_RESUME is the only case that can return something other than 0: it returns
				// 1 when DeviceSound.resume reports success.
				ret = DeviceSound.resume() ? 1 : 0;
				break;
			}
			// Play sound level.
			case SOUND_PLAY: {
				// args[0] picks what to play, and an optional second value sets the volume, which
				// defaults to 100. An empty args array throws ArrayIndexOutOfBoundsException.
				DeviceSound.play(args[0], args.length == 1 ? 100 : args[1]);
				break;
			}
			// Reload sound level.
			case SOUND_RELOAD: {
				DeviceSound.reload();
				break;
			}
		}
		return ret;
	}

    /**
     * Device-specific functions: platform request (0) and bitmap font flag (1).
     */
    public static int deviceFunction (int code, String value) throws Exception {
		// Unknown codes do nothing and return 0. An exception from platformRequest propagates to
		// the caller.
		switch (code) {
			// Platform request.
			case DEVICE_PLATFORM_REQUEST: {
				((MIDlet)Engine.parent).platformRequest(value);
				break;
			}
			case DEVICE_INIT_FONT: {
				// Bitmap fonts are turned on only by exactly "1"; any other string turns them off,
				// and a null value throws NullPointerException.
				USE_BITMAP_FONTS = value.equals("1");
				break;
			}
		}
        return 0;
    }

	public static void vibrate (int duration) {
	}

	public void setBackLight (boolean on) {
	}

	// javax.microedition.lcdui.Canvas methods.
    public void hideNotify()
    {
        Engine.handleEvent = true;
		// Indicate that the device is currently 'hidden'.
		Engine.hideNotify = true;
		// Immediately stop all sound.
		soundFunction(SOUND_STOP);
    }

    public void showNotify()
    {
		// Clears any key state held from before the canvas was hidden, so no key stays pressed
		// after the app returns.
		Engine.releaseAllKeys();
        Engine.hideNotify = false;
    }

	// Maps a key code to the engine's key bit; soft keys swap when tooltips are reversed.
	public int getKeyMap (final int keyCode) {
		int ret = 0;
		// Order matters: the fixed character codes are tested first, so '2' maps to K_UP directly
		// and only unlisted codes reach getGameAction. For example, keyCode -7 with
		// reverseTooltips false yields K_SOFT_BACK.
		if (keyCode == KEY_FIRE_MAPPING) {
			ret = K_FIRE;
		} else
		if (keyCode == KEY_SOFTLEFT || keyCode == -KEY_SOFTLEFT) {
			ret = Engine.reverseTooltips ? K_SOFT_BACK : K_SOFT_SELECT;
		} else if (keyCode == KEY_SOFTRIGHT || keyCode == -KEY_SOFTRIGHT) {
			ret = Engine.reverseTooltips ? K_SOFT_SELECT : K_SOFT_BACK;
		} else
		 if (keyCode == KEY_UP_MAPPING) {
			ret = K_UP;
		} else if (keyCode == KEY_DOWN_MAPPING) {
			ret = K_DOWN;
		} else if (keyCode == KEY_LEFT_MAPPING) {
			ret = K_LEFT;
		} else if (keyCode == KEY_RIGHT_MAPPING) {
			ret = K_RIGHT;
		} else if (keyCode == KEY_UL_MAPPING) {
			ret = K_UL;
		} else if (keyCode == KEY_UR_MAPPING) {
			ret = K_UR;
		} else if (keyCode == KEY_DL_MAPPING) {
			ret = K_DL;
		} else if (keyCode == KEY_DR_MAPPING) {
			ret = K_DR;
		} else if (keyCode == KEY_STAR_MAPPING) {
			ret = K_STAR;
		} else if (keyCode == '#') {
			ret = K_POUND;
		} else if (keyCode == KEY_FIRE2_MAPPING) {
			ret = K_0;
		} else {
			// Falls back to the handset's own game-action mapping. A code with no listed action
			// leaves ret at 0.
			int mapping = getGameAction(keyCode);

			switch (mapping) {
				case LEFT : ret = K_LEFT; break;
				case DOWN : ret = K_DOWN; break;
				case UP   : ret = K_UP; break;
				case RIGHT: ret = K_RIGHT; break;
				case FIRE : ret = K_FIRE; break;
			}
		}
		return ret;
	}

	public void paint(Graphics g) {
	}

	public static void drawFadeEffect(Graphics g)
	{
	}

	/**
	 * Scratch row for drawARGBRect, sized to WIDTH and shared by every call.
	 */
	public static int buffer[] = new int[176];

	public static void drawARGBRect (Graphics g, int colour, int x, int y, int width, int height)
	{
        // Only the first width entries are filled, so a width above 176 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < width; i++) buffer[i] = colour;
        // A scanlength of 0 makes each of the height rows reuse the same row of pixels, and
        // processAlpha true blends by the colour's alpha byte; for example, 0x80000000 draws
        // roughly half-transparent black.
        g.drawRGB(buffer, 0, 0, x, y, width, height, true);
    }

}
