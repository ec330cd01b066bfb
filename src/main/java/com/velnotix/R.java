package com.velnotix;

public final class R  {

	public R() {

	}
	public static final class drawable  {
		public drawable() {

		}

		public static final int ic_launcher = 2131230842;

	}

	public static final class mipmap  {
		public mipmap() {

		}

		public static final int ic_launcher_round = 2131558401;

	}

	public static final class string  {
		public string() {

		}

		public static final int changelog_close = 2131623999;

		public static final int title_changelog = 2131624204;

		public static final int title_release = 2131624221;

	}

	public static final class style  {
		public style() {

		}

		public static final int AppBaseTheme = 2131689479;

		public static final int AppTheme = 2131689480;

	}

	public static final class xml  {
		public xml() {

		}

		public static final int changelog_en = 2131820544;

		public static final int changelog_ru = 2131820545;

	}

}
