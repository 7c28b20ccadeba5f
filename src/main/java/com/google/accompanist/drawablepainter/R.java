package com.google.accompanist.drawablepainter;

public final class R {

	private R() {
	}

	public static final class color {

		private color() {
		}

		public static int vector_tint_color = 0x7f06034e;

		public static int vector_tint_theme_color = 0x7f06034f;
	}

	public static final class id {

		private id() {
		}

		public static int accessibility_custom_action_0 = 0x7f0a002d;

		public static int accessibility_custom_action_1 = 0x7f0a002e;

		public static int accessibility_custom_action_10 = 0x7f0a002f;

		public static int accessibility_custom_action_11 = 0x7f0a0030;

		public static int accessibility_custom_action_12 = 0x7f0a0031;

		public static int accessibility_custom_action_13 = 0x7f0a0032;

		public static int accessibility_custom_action_14 = 0x7f0a0033;

		public static int accessibility_custom_action_15 = 0x7f0a0034;

		public static int accessibility_custom_action_16 = 0x7f0a0035;

		public static int accessibility_custom_action_17 = 0x7f0a0036;

		public static int accessibility_custom_action_18 = 0x7f0a0037;

		public static int accessibility_custom_action_19 = 0x7f0a0038;

		public static int accessibility_custom_action_2 = 0x7f0a0039;

		public static int accessibility_custom_action_20 = 0x7f0a003a;

		public static int accessibility_custom_action_21 = 0x7f0a003b;

		public static int accessibility_custom_action_22 = 0x7f0a003c;

		public static int accessibility_custom_action_23 = 0x7f0a003d;

		public static int accessibility_custom_action_24 = 0x7f0a003e;

		public static int accessibility_custom_action_25 = 0x7f0a003f;

		public static int accessibility_custom_action_26 = 0x7f0a0040;

		public static int accessibility_custom_action_27 = 0x7f0a0041;

		public static int accessibility_custom_action_28 = 0x7f0a0042;

		public static int accessibility_custom_action_29 = 0x7f0a0043;

		public static int accessibility_custom_action_3 = 0x7f0a0044;

		public static int accessibility_custom_action_30 = 0x7f0a0045;

		public static int accessibility_custom_action_31 = 0x7f0a0046;

		public static int accessibility_custom_action_4 = 0x7f0a0047;

		public static int accessibility_custom_action_5 = 0x7f0a0048;

		public static int accessibility_custom_action_6 = 0x7f0a0049;

		public static int accessibility_custom_action_7 = 0x7f0a004a;

		public static int accessibility_custom_action_8 = 0x7f0a004b;

		public static int accessibility_custom_action_9 = 0x7f0a004c;

		public static int androidx_compose_ui_view_composition_context = 0x7f0a0079;

		public static int compose_view_saveable_id_tag = 0x7f0a00c1;

		public static int consume_window_insets_tag = 0x7f0a00c5;

		public static int hide_in_inspector_tag = 0x7f0a016c;

		public static int inspection_slot_table_set = 0x7f0a0183;

		public static int wrapped_composition_tag = 0x7f0a02e4;
	}

	public static final class string {

		private string() {
		}

		public static int close_drawer = 0x7f130057;

		public static int close_sheet = 0x7f130058;

		public static int default_error_message = 0x7f130087;

		public static int default_popup_window_title = 0x7f13008c;

		public static int dropdown_menu = 0x7f13008e;

		public static int in_progress = 0x7f130103;

		public static int indeterminate = 0x7f130104;

		public static int navigation_menu = 0x7f1301b2;

		public static int not_selected = 0x7f1301b4;

		public static int range_end = 0x7f1301c5;

		public static int range_start = 0x7f1301c6;

		public static int selected = 0x7f1301d0;

		public static int switch_role = 0x7f1301e2;

		public static int tab = 0x7f1301e3;

		public static int template_percent = 0x7f1301e5;
	}

	public static final class style {

		private style() {
		}

		public static int DialogWindowTheme = 0x7f140130;

		public static int FloatingDialogWindowTheme = 0x7f140153;
	}
}
