package com.markupartist.android.widget.actionbar;

public final class R {
	public static final class attr {
		public static final int title = 0x7f010000;
	}

	public static final class color {
		public static final int actionbar_separator_old = 0x7f080000;
		public static final int actionbar_separator = 0x7f080001;
		public static final int actionbar_title = 0x7f080002;
		public static final int actionbar_background_start = 0x7f080003;
		public static final int actionbar_background_end = 0x7f080004;
		public static final int actionbar_background_item_pressed_start = 0x7f080005;
		public static final int actionbar_background_item_pressed_end = 0x7f080006;
		public static final int alpha_grey_start = 0x7f080007;
		public static final int alpha_grey_end = 0x7f080008;
		public static final int transparency = 0x7f080009;
	}

	public static final class dimen {
		public static final int actionbar_height = 0x7f090000;
		public static final int actionbar_item_height = 0x7f090001;
		public static final int actionbar_item_width = 0x7f090002;
	}

	public static final class drawable {
		public static final int icon = 0x7f020070;
		public static final int actionbar_back_indicator = 0x7f020002;
		public static final int actionbar_background = 0x7f020003;
		public static final int actionbar_btn = 0x7f020004;
		public static final int actionbar_btn_normal = 0x7f020005;
		public static final int actionbar_btn_pressed = 0x7f020006;
	}

	public static final class id {
		public static final int screen = 0x7f0c0024;
		public static final int actionbar_home = 0x7f0c0025;
		public static final int actionbar_home_logo = 0x7f0c0026;
		public static final int actionbar_home_bg = 0x7f0c0027;
		public static final int actionbar_home_btn = 0x7f0c0028;
		public static final int actionbar_actions_title = 0x7f0c0029;
		public static final int actionbar_progress = 0x7f0c002a;
		public static final int actionbar_title = 0x7f0c002b;
		public static final int actionbar_home_is_back = 0x7f0c002c;
		public static final int actionbar_item = 0x7f0c002d;
	}

	public static final class layout {
		public static final int actionbar = 0x7f030006;
		public static final int actionbar_item = 0x7f030007;
	}

	public static final class string {
		public static final int actionbar_activity_not_found = 0x7f070002;
		public static final int hello = 0x7f070000;
		public static final int app_name = 0x7f070001;
	}

	public static final class style {
		public static final int ActionBar = 0x7f06000b;
		public static final int ActionBarHomeItem = 0x7f06000d;
		public static final int ActionBarHomeLogo = 0x7f06000e;
		public static final int ActionBarItem = 0x7f06000c;
		public static final int ActionBarProgressBar = 0x7f06000f;
	}

	public static final class styleable {
		/**
		 * Attributes for the ActionBar widget.
		 * 
		 * @attr ref
		 *       com.markupartist.android.widget.actionbar.R.styleable#ActionBar_title
		 */
		public static final int[] ActionBar = { 0x7f010000 };
		/**
		 * <p>
		 * This symbol is the offset where the {@link attr#title}
		 * attribute's value can be found in the {@link #ActionBar} array.
		 * 
		 * @attr name
		 *       com.markupartist.android.widget.actionbar.R.attr#title
		 */
		public static final int ActionBar_title = 0;
	}
}
