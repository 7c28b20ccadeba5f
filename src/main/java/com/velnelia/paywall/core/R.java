package com.velnelia.paywall.core;

public final class R {

	private R() {
	}

	public static final class anim {

		private anim() {
		}

		public static int no_animation = 0x7f010032;

		public static int slide_in_up = 0x7f01004e;

		public static int slide_out_down = 0x7f01004f;
	}

	public static final class attr {

		private attr() {
		}

		public static int shimmerLayoutStyle = 0x7f040481;

		public static int shimmer_angle = 0x7f040482;

		public static int shimmer_center_width = 0x7f040483;

		public static int shimmer_color = 0x7f040484;

		public static int shimmer_duration = 0x7f040485;

		public static int shimmer_width = 0x7f040486;
	}

	public static final class bool {

		private bool() {
		}

		public static int isTablet = 0x7f050002;
	}

	public static final class color {

		private color() {
		}

		public static int default_foreground_color = 0x7f060055;
	}

	public static final class dimen {

		private dimen() {
		}

		public static int shimmer_width_center_default = 0x7f07035b;

		public static int shimmer_width_default = 0x7f07035c;
	}

	public static final class drawable {

		private drawable() {
		}

		public static int dialog_background = 0x7f08016d;

		public static int helium_round_corner = 0x7f0801e0;
	}

	public static final class id {

		private id() {
		}

		public static int dialog_button = 0x7f0a00e0;

		public static int dialog_message = 0x7f0a00e1;

		public static int dialog_title = 0x7f0a00e2;

		public static int helium_paywall_view = 0x7f0a0169;

		public static int main = 0x7f0a019e;
	}

	public static final class layout {

		private layout() {
		}

		public static int activity_helium_dialog = 0x7f0d001c;

		public static int activity_helium_paywall = 0x7f0d001d;

		public static int container_helium_paywall = 0x7f0d0027;

		public static int fragment_helium_paywall = 0x7f0d004c;

		public static int helium_loading = 0x7f0d004e;

		public static int helium_paywall_view = 0x7f0d004f;
	}

	public static final class style {

		private style() {
		}

		public static int Theme_App_DialogActivity = 0x7f14025c;
	}

	public static final class styleable {

		private styleable() {
		}

		public static int[] ShimmerLayout = new int[] { 0x7f040482, 0x7f040483, 0x7f040484, 0x7f040485, 0x7f040486 };

		public static int ShimmerLayout_shimmer_angle = 0;

		public static int ShimmerLayout_shimmer_center_width = 1;

		public static int ShimmerLayout_shimmer_color = 2;

		public static int ShimmerLayout_shimmer_duration = 3;

		public static int ShimmerLayout_shimmer_width = 4;
	}
}
