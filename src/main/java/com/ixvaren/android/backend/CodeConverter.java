/*
 * Maps integer key codes to fixed key strings that are built once when the class loads. Four base
 * strings are made from byte arrays. Each key constant is the shared prefix joined with one of
 * those bases. getCode picks a constant by number through a switch and returns an empty string for
 * any number it does not list.
 */
package com.ixvaren.android.backend;

class CodeConverter {
	/**
	 * These prefix and base fields must stay above the key fields, because the key fields read
	 * them while the class is initialized in textual order.
	 */
	private static String CONTROL_PREFIX = "";
	/**
	 * Each base is decoded from its byte array with the platform default charset, so the resulting
	 * characters depend on that charset.
	 */
	private static String CONTROL_BASE1 = (new String(new byte[] { 0x15, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00 }))+"";
	private static String CONTROL_BASE2 = (new String(new byte[] { 0x11, 0x00, 0x00, 0x00, 0x00, 0x0C, 0x00 }))+"";
	private static String CONTROL_BASE3 = (new String(new byte[] { 0x0D, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00 }))+"";
	private static String CONTROL_BASE4 = (new String(new byte[] { 0x1D, 0x00, 0x00, 0x00, 0x00, 0x18, 0x00 }))+"";
	
	/**
	 * Public, unlike the key constants, and not returned by getCode.
	 */
	public static String c_auth = "\0\24\0...\0d\0\20\0MTk\30\0\0\0"+"";
	
	/**
	 * Each key constant is the prefix followed by one of the four bases, computed once during
	 * class initialization, and getCode hands out these references.
	 */
	static String	c_poweroff	= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_chdown	= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_chup		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_src		= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_mute		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_volup		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_voldown	= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_a_red		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_b_grn		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_c_yel		= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_d_blu		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_enter		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_up		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_down		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_left		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_right		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_tools		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_info		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_ret_key	= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_exit_key	= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_key_1		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_2		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_3		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_4		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_5		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_6		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_7		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_8		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_9		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_key_0		= CONTROL_PREFIX + CONTROL_BASE3+"",
					c_minus		= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_prech		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_content	= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_menu		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_int_tv	= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_mediap	= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_yahoo		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_mts		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_favch		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_psize		= CONTROL_PREFIX + CONTROL_BASE4+"",
					c_cc		= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_rw		= CONTROL_PREFIX + CONTROL_BASE1+"",
					c_pause		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_ff		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_rec		= CONTROL_PREFIX + CONTROL_BASE2+"",
					c_play		= CONTROL_PREFIX + CONTROL_BASE2+"";

	/**
	 * Returns the key constant for a numeric code, or an empty string when no case matches, since
	 * the switch has no default branch. Codes form groups: 3 to 18 for power, channel, volume,
	 * mute and the digits 1 to 0; 21, 22, 33 and 38 to 42 for previous channel, source, menu,
	 * arrows and enter; and 900 to 921 for the colour and extra keys. For example, getCode(9)
	 * gives c_key_1 and getCode(19) gives an empty string.
	 */
	public static String getCode(int iCode) {
		String result = "";
		switch (iCode) {
			case 3:
				result = c_poweroff;
				break;
			case 4:
				result = c_chup;
				break;
			case 5:
				result = c_chdown;
				break;
			case 6:
				result = c_volup;
				break;
			case 7:
				result = c_voldown;
				break;
			case 8:
				result = c_mute;
				break;
			case 9:
				result = c_key_1;
				break;
			case 10:
				result = c_key_2;
				break;
			case 11:
				result = c_key_3;
				break;
			case 12:
				result = c_key_4;
				break;
			case 13:
				result = c_key_5;
				break;
			case 14:
				result = c_key_6;
				break;
			case 15:
				result = c_key_7;
				break;
			case 16:
				result = c_key_8;
				break;
			case 17:
				result = c_key_9;
				break;
			case 18:
				result = c_key_0;
				break;
			// The arrow codes are not in on-screen order: 38 is up, 39 down, 40 left and 41 right,
			// with 42 for enter.
			case 38:
				result = c_up;
				break;
			case 40:
				result = c_left;
				break;
			case 41:
				result = c_right;
				break;
			case 39:
				result = c_down;
				break;
			case 42:
				result = c_enter;
				break;
			case 22:
				result = c_src;
				break;
			case 33:
				result = c_menu;
				break;
			case 900:
				result = c_a_red;
				break;
			case 901:
				result = c_b_grn;
				break;
			case 902:
				result = c_c_yel;
				break;
			case 903:
				result = c_d_blu;
				break;
			case 904:
				result = c_tools;
				break;
			case 905:
				result = c_info;
				break;
			case 906:
				result = c_ret_key;
				break;
			case 907:
				result = c_exit_key;
				break;
			case 908:
				result = c_minus;
				break;
			case 909:
				result = c_content;
				break;
			case 910:
				result = c_int_tv;
				break;
			case 911:
				result = c_mediap;
				break;
			case 912:
				result = c_yahoo;
				break;
			case 913:
				result = c_mts;
				break;
			case 914:
				result = c_favch;
				break;
			case 915:
				result = c_psize;
				break;
			case 916:
				result = c_cc;
				break;
			case 917:
				result = c_rw;
				break;
			case 918:
				result = c_pause;
				break;
			case 919:
				result = c_ff;
				break;
			case 920:
				result = c_rec;
				break;
			case 921:
				result = c_play;
				break;
			// Case order does not matter in a switch, so 21 listed last still maps to the
			// previous-channel key.
			case 21:
				result = c_prech;
				break;
		}
		return result;
	}

	public static String getTextCode(int iCode) {
		String result = "";
		switch (iCode) {
			case 6:
				result = "";
				break;
			case 7:
				result = "";
				break;
			case 8:
				result = "";
				break;
			default:
				result = "";
				break;
		}
		return result;
	}
}
