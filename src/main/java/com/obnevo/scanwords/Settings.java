/*
 * Keeps app-wide options in static fields that other classes read directly, such as INVERSE for
 * the grid colors. initSettingsListener reloads them from the shared preferences file named after
 * the package plus "_preferences". It then passes the sleep mode to the game's surface view and
 * rebuilds the custom dialog font when its size has changed. Game.Instance, its surface view and
 * Game.dialogFontCustom must all exist before it runs.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.angle.AngleFont;

public class Settings {
	/**
	 * These starting values hold only until initSettingsListener runs. USE_KEYBOARD and
	 * USE_INERTION_SCROLL start false here but load as true when their preference is absent.
	 */
	public static int TOOLTIP_DELAY = 5000;
	public static int TOOLTIP_SHOW_LEVEL = 128;
	public static int KEYBOARD_TYPE = 0;
	public static boolean USE_KEYBOARD;
	public static boolean SCAN_JUMP_OVER_LETTER = true;
	public static boolean SCAN_FIX_CORRECT_LETTER = true;
	public static boolean SCAN_VIBRO_ON_TRY_CHANGE_FIXED = false;
	public static boolean SCAN_VIBRO_ON_CORRECT = true;
	public static boolean SCAN_VIBRO_ON_MENU = false;
	public static int DRAW_MIN_TILE_SIZE = 40;
	public static boolean DEBUG_HARDKEY_DOUBLELETTER = false;
	public static boolean DEBUG_SHOW_KEYCHAR = false;
	public static int DEBUG_HARDKEY_LAYOUT = 0;
	public static boolean USE_INTERNET = true;
	public static boolean USE_VOICE = false;
	public static boolean INVERSE = false;
	public static boolean AUTO_KEY_CODES = true;
	public static float KEY_PANEL_SCALE = 0.5f;
	public static float toolTipFontScale = 1f;
	public static boolean ENABLE_HELP = true;
	public static boolean SHOW_COMPLETE_SETS = false;
	public static boolean ON_KEYBOARD_ZOOM = false;
	public static boolean USE_INERTION_SCROLL = false;
	public static boolean SLEEP_MODE = false;
	public static void initSettingsListener(Context context){
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
				 Context.MODE_PRIVATE);
			// Numeric options are stored as strings and parsed. A stored value that is not a
			// number throws NumberFormatException out of this method, and every field after it
			// keeps its old value.
			TOOLTIP_DELAY = Integer.parseInt(prefs.getString("TOOLTIP_DELAY", "5000"));
			TOOLTIP_SHOW_LEVEL = Integer.parseInt(prefs.getString("TOOLTIP_SHOW_LEVEL", "128"));
			KEYBOARD_TYPE = Integer.parseInt(prefs.getString("KEYBOARD_TYPE", "0"));
			SCAN_JUMP_OVER_LETTER = prefs.getBoolean("SCAN_JUMP_OVER_LETTER", true);
			SCAN_FIX_CORRECT_LETTER = prefs.getBoolean("SCAN_FIX_CORRECT_LETTER", true);
			SCAN_VIBRO_ON_CORRECT = prefs.getBoolean("SCAN_VIBRO_ON_CORRECT", true);
			SCAN_VIBRO_ON_TRY_CHANGE_FIXED = prefs.getBoolean("SCAN_VIBRO_ON_TRY_CHANGE_FIXED", false);
			SCAN_VIBRO_ON_MENU = prefs.getBoolean("SCAN_VIBRO_ON_MENU", false);
			USE_INTERNET = prefs.getBoolean("USE_INTERNET", true);
			USE_VOICE = prefs.getBoolean("USE_VOICE", false);
			USE_KEYBOARD = prefs.getBoolean("USE_KEYBOARD", true);
			INVERSE = prefs.getBoolean("INVERSE", false);
			DRAW_MIN_TILE_SIZE = Integer.parseInt(prefs.getString("DRAW_MIN_TILE_SIZE", "40"));
			DEBUG_SHOW_KEYCHAR = prefs.getBoolean("DEBUG_SHOW_KEYCHAR", false);
			DEBUG_HARDKEY_DOUBLELETTER = prefs.getBoolean("DEBUG_HARDKEY_DOUBLELETTER", false);
			DEBUG_HARDKEY_LAYOUT = Integer.parseInt(prefs.getString("DEBUG_HARDKEY_LAYOUT", "0"));
			KEY_PANEL_SCALE = Float.parseFloat(prefs.getString("KEY_PANEL_SCALE", "0.5"));
			ENABLE_HELP =prefs.getBoolean("ENABLE_HELP", true);
			SHOW_COMPLETE_SETS =prefs.getBoolean("SHOW_COMPLETE_SETS", false);
			ON_KEYBOARD_ZOOM=prefs.getBoolean("ON_KEYBOARD_ZOOM", false);
			USE_INERTION_SCROLL=prefs.getBoolean("USE_INERTION_SCROLL", true);
			SLEEP_MODE=prefs.getBoolean("SLEEP_MODE", false);
			// setAwake receives SLEEP_MODE on every reload, not only when the value has changed.
			Game.Instance.mGLSurfaceView.setAwake(SLEEP_MODE);
			float ts = Float.parseFloat(prefs.getString("PANEL_FONT_SIZE", "24"));
			// Rebuild the custom dialog font only when its size changed
			if(Game.dialogFontCustom.mFontSize!=ts){
				Game.dialogFontCustom = new AngleFont(Game.Instance.mGLSurfaceView, ts, Typeface.MONOSPACE, Game.All, 1, 0,
						250, 255, 255, 255, false);
			}
			toolTipFontScale = Float.parseFloat(prefs.getString("TOOLTIP_FONT_SIZE","1" ));
	}
}
