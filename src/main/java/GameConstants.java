/*
 * Shared compile-time constants for a 240×320 screen, layout sizes, key codes, fonts and small
 * state numbers. ItemShop takes them in by implementing this interface.
 */
import javax.microedition.lcdui.Font;

public interface GameConstants {
	int SCREEN_WIDTH = 240;

	int SCREEN_HEIGHT = 320;

	int ICON_SIZE = 16;

	int PANEL_SIZE = 32;

	int LEFT = 4;
	int RIGHT = 8;
	int ONE = 1;
	int TWO = 2;
	int BUTTON_SIZE = 20;
	int TEXT_HEIGHT = 17;
	int LINE_HEIGHT = 24;
	int THREE = 3;
	int MARGIN_X = 33;
	int MARGIN_Y = 36;
	int PADDING = 40;
	int SIX = 6;
	int TEN = 10;

	byte FOUR_BYTE = 4;

	byte FIVE_BYTE = 5;

	byte ZERO_BYTE = 0;
	byte ONE_BYTE = 1;
	byte TWO_BYTE = 2;
	byte THREE_BYTE = 3;

	/**
	 * These values match the MIDP Canvas game-action codes for up, down, left and right.
	 */
	int ACTION_UP = 1;
	int ACTION_DOWN = 6;
	int ACTION_LEFT = 2;
	int ACTION_RIGHT = 5;
	int EIGHT = 8;

	int KEY_SELECT = -6;
	int KEY_BACK = -7;
	int KEY_CLEAR = -8;

	int KEY_STAR = 42;
	int KEY_POUND = 35;

	int KEY_NUM0 = 48;
	int KEY_NUM1 = 49;
	int KEY_NUM2 = 50;
	int KEY_NUM3 = 51;
	int KEY_NUM4 = 52;
	int KEY_NUM5 = 53;
	int KEY_NUM6 = 54;
	int KEY_NUM7 = 55;
	int KEY_NUM8 = 56;
	int KEY_NUM9 = 57;

	/**
	 * The arguments select the system face and plain style, with size 0 for medium and 8 for
	 * small.
	 */
	Font FONT_MEDIUM = Font.getFont(0, 0, 0);
	Font FONT_SMALL = Font.getFont(0, 0, 8);

	byte STATE_0 = 0;
	byte STATE_1 = 1;
	byte STATE_2 = 2;
	byte STATE_3 = 3;
	byte STATE_4 = 4;
	byte STATE_5 = 5;

}
