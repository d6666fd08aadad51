/*
 * Maps movement names, which must match the library's names exactly (including the em dash), to
 * Android resource ids and colors. Three static tables give each name an icon part, a color
 * resource name and a description image part, with several names sharing one entry. The getters
 * build a resource name from these tables or from the movement name itself and resolve it with
 * Resources.getIdentifier. Each getter falls back to its default only when res or movement is
 * null.
 */
package com.bralelix.hpc.ui;

import android.content.res.Resources;
import android.graphics.Color;

import com.bralelix.hpc.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Link movements names with string identifiers (and R resources)
 */
public class MovementResources {

	/**
	 * Icon parts become drawables named ic_<part>, for example ic_slide_fromright.
	 */
	private static Map<String, String> movementsIcons = new HashMap<String, String>();
	/**
	 * The values are names of color resources, not color values.
	 */
	private static Map<String, String> movementsColors = new HashMap<String, String>();
	/**
	 * Through idDescImageForMovement, the values become drawables named img_descr_<part>.
	 */
	private static Map<String, String> movementsDescr = new HashMap<String, String>();
	static {
		// Keys are the movement names of the library, values are resource name parts.
		movementsIcons.put("Follow \u2014 From far away", "follow");
		movementsIcons.put("Follow \u2014 Close", "follow");
		movementsIcons.put("Hover \u2014 High", "hover");
		movementsIcons.put("Hover \u2014 Close", "hover");
		movementsIcons.put("360 \u2014 Far away", "360");
		movementsIcons.put("360 \u2014 Close", "360");
		movementsIcons.put("Slide sideways \u2014 From right", "slide_fromright");
		movementsIcons.put("Slide sideways \u2014 From left", "slide_fromleft");
		movementsIcons.put("Slide in \u2014 Towards me", "dolly_in");
		movementsIcons.put("Slide out \u2014 From me", "dolly_out");
		movementsIcons.put("Fly in \u2014 Downwards", "fly_in");
		movementsIcons.put("Fly out \u2014 Upwards", "fly_out");

		movementsColors.put("Follow \u2014 From far away", "hexo_purple");
		movementsColors.put("Follow \u2014 Close", "hexo_purple");
		movementsColors.put("Hover \u2014 High", "hexo_green");
		movementsColors.put("Hover \u2014 Close", "hexo_green");
		movementsColors.put("360 \u2014 Far away", "hexo_cyan");
		movementsColors.put("360 \u2014 Close", "hexo_cyan");
		movementsColors.put("Slide sideways \u2014 From right", "hexo_red");
		movementsColors.put("Slide sideways \u2014 From left", "hexo_red");
		movementsColors.put("Slide in \u2014 Towards me", "hexo_orange");
		movementsColors.put("Slide out \u2014 From me", "hexo_orange");
		movementsColors.put("Fly in \u2014 Downwards", "hexo_dark_blue");
		movementsColors.put("Fly out \u2014 Upwards", "hexo_dark_blue");

		movementsDescr.put("Follow \u2014 From far away", "follow");
		movementsDescr.put("Follow \u2014 Close", "follow");
		movementsDescr.put("Hover \u2014 High", "hover");
		movementsDescr.put("Hover \u2014 Close", "hover");
		movementsDescr.put("360 \u2014 Far away", "360");
		movementsDescr.put("360 \u2014 Close", "360");
		movementsDescr.put("Slide sideways \u2014 From right", "slide");
		movementsDescr.put("Slide sideways \u2014 From left", "slide");
		movementsDescr.put("Slide in \u2014 Towards me", "dolly");
		movementsDescr.put("Slide out \u2014 From me", "dolly");
		movementsDescr.put("Fly in \u2014 Downwards", "fly");
		movementsDescr.put("Fly out \u2014 Upwards", "fly");
	}

	private MovementResources() {
	}

	// -----------------
	// Utils
	// -----------------

	private static String movementToKeyStr(String movement) {
		// Every character other than a-z and 0-9 becomes '_'. Make sure the resulting
		// string exists in your String resources.
		String res = "_" + movement;
		// Example: "Hover — High" becomes _hover___high, with the space, em dash and space each
		// turning into one underscore. Lowercasing with Locale.ENGLISH gives the same result under
		// every device locale, and the leading underscore keeps names like _360___far_away from
		// starting with a digit, which resource names cannot do.
		res = res.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "_");
		return res;
	}

	private static String movementToRes(String movement) {
		String res = "ic_";

		// A name missing from movementsIcons appends "null", giving ic_null.
		res += movementsIcons.get(movement);

		return res;
	}

	private static String movementToDescImg(String movement) {
		// Returns null for a name missing from movementsDescr.
		String res = movementsDescr.get(movement);
		return res;
	}

	// -----------------
	// Getters
	// -----------------

	public static int idForMovement(Resources res, String movement) {
		// The placeholder is kept only when res or movement is null; a built name with no matching
		// drawable makes getIdentifier return 0.
		int id = R.drawable.placeholder;
		if (res != null && movement != null) {
			String resName = movementToRes(movement);
			id = res.getIdentifier(resName, "drawable",
					"com.bralelix.hpc");
		}
		return id;
	}

	public static int idDescForMovement(Resources res, String movement) {
		int id = R.drawable.placeholder;
		if (res != null && movement != null) {
			// Builds names such as descr_ic_follow for the two follow movements.
			String resName = "descr_" + movementToRes(movement);
			id = res.getIdentifier(resName, "drawable",
					"com.bralelix.hpc");
		}
		return id;
	}

	public static int colorForMovement(Resources res, String movement) {
		int color = Color.TRANSPARENT;
		if (res != null && movement != null) {
			// Get the resource string
			String strName = movementsColors.get(movement);
			// Get the corresponding color
			int idColor = res.getIdentifier(strName, "color", 
					"com.bralelix.hpc");
			// A name without a matching color resource gives id 0, for which getColor throws
			// Resources.NotFoundException.
			color = res.getColor(idColor);
		}
		return color;
	}

	public static int descriptionForMovement(Resources res, String movement) {
		int id = R.drawable.placeholder;
		// Resolves a string resource named after the movement itself, so every movement needs a
		// string such as _follow___close.
		if (res != null && movement != null) {
			// Get the resource string
			String strName = movementToKeyStr(movement);
			// Get the corresponding string
			id = res.getIdentifier(strName, "string", 
					"com.bralelix.hpc");
		}
		return id;
	}

	public static int idDescImageForMovement(Resources res, String movement) {
		int id = R.drawable.placeholder;
		// For "Fly in — Downwards" this looks up img_descr_fly.
		if (res != null && movement != null) {
			// Get the resource string
			String strName = movementToDescImg(movement);
			// Get the corresponding drawable
			id = res.getIdentifier("img_descr_" + strName, "drawable", 
					"com.bralelix.hpc");
		}
		return id;
	}
}
