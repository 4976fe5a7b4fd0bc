package com.tallavik.pearlyn.audio;

public final class R {
	public static final class style {
		public static final int MyTheme=0x7f0b002f;
	}
	
	public static final class string {
		public static final int action_settings=0x7f08003a;
		public static final int app_name=0x7f08003c;
		public static final int button_label_connect=0x7f08007f;
		public static final int button_label_disconnect=0x7f080080;
		public static final int hello_world=0x7f08008e;
		public static final int ip_label=0x7f080095;
		public static final int port_label=0x7f0800bb;
	}
	
	public static final class menu {
		public static final int init=0x7f0f0000;
	}
	
	public static final class layout {
		public static final int activity_init=0x7f030023;
	}
	
	public static final class id {
		public static final int action_settings=0x7f0e00f5;
		public static final int button_connect=0x7f0e0092;
		public static final int editip=0x7f0e0090;
		public static final int editport=0x7f0e0091;
	}
	
	public static final class drawable {
		public static final int ic_launcher=0x7f0200f5;
	}
	
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f0a0011;
		public static final int activity_vertical_margin=0x7f0a0013;
	}
	
	
}
