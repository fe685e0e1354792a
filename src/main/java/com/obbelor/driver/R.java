package com.obbelor.driver;

/**
 * Automatic generated R.java file
 * DO NOT MODIFY
 */
public final class R {

	private R() {}

	public static final class drawable {

		private drawable() {}

		public static int notification_icon = 2131165305;
		public static int splashscreen_logo = 2131165312;
	}

	public static final class color {

		private color() {}

		public static int iconBackground = 2131034176;
		public static int notification_icon_color = 2131034191;
	}

	public static final class mipmap {

		private mipmap() {}

		public static int ic_launcher = 2131492864;
		public static int ic_launcher_foreground = 2131492865;
		public static int ic_launcher_round = 2131492866;
	}

	public static final class string {

		private string() {}

		public static int app_name = 2131623964;
		public static int project_id = 2131624062;
		public static int gcm_defaultSenderId = 2131623996;
		public static int google_api_key = 2131623997;
		public static int google_app_id = 2131623998;
		public static int google_storage_bucket = 2131624000;
		public static int google_crash_reporting_api_key = 2131623999;
	}

	public static final class xml {

		private xml() {}

		public static int foto_yollari = 2131820544;
	}

	public static final class style {

		private style() {}

		public static int Tema = 2131689665;
	}

	public static final class raw {

		private raw() {}

		public static int ses_adim = 2131558401;
		public static int ses_asama = 2131558402;
		public static int ses_bitti = 2131558403;
		public static int ses_hata = 2131558404;
		public static int ses_kuyruk = 2131558405;
		public static int ses_mesaj = 2131558406;
		public static int ses_yeni_is = 2131558407;
	}
}
