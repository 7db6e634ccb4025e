package fox.device.system;

/**
 * 资源ID定义
 */
public final class R {

	public static final class layout {
		public static final int activity_camera = 0x7f04001a;
		public static final int activity_record = 0x7f04001e;
		public static final int activity_write_pad = 0x7f04001f;
	}
	
	public static final class attr {
		public static final int icon=0x7f010003;
		public static final int insideColor=0x7f010004;
		
		public static final int outsideColor=0x7f010006;
		public static final int outsideWidth=0x7f010007;
		public static final int pressInsideColor=0x7f010008;
	}
	public static final class drawable {
		public static final int take = 0x7f020073;
		
		public static final int bg_config=0x7f020055;
		public static final int back=0x7f020054;
		public static final int change=0x7f02005b;
		public static final int start=0x7f020071;
		public static final int pause=0x7f02006f;
		public static final int stop=0x7f020072;
	}
	public static final class id {
		public static final int capture_view = 0x7f0e0080;
		public static final int capture_surface_view = 0x7f0e007f;
		public static final int view_container = 0x7f0e007e;
		public static final int clock = 0x7f0e008e;
		public static final int display = 0x7f0e0084;
		public static final int back = 0x7f0e0083;
		public static final int change = 0x7f0e0081;
		public static final int take = 0x7f0e0082;
		
		public static final int count = 0x7f0e0085;
		
		public static final int start=0x7f0e002c;
		public static final int pause=0x7f0e008f;
		
		//手写版
		public static final int tablet_view=0x7f0e0090;
		public static final int tablet_cancel=0x7f0e0091;
		public static final int tablet_clear=0x7f0e0092;
		public static final int tablet_ok=0x7f0e0093;
	}
	public static final class string {
		public static final int device_tmp_dir=0x7f07007d;
		public static final int location_action=0x7f070093;
		public static final int image_override_tip=0x7f07008f;
		public static final int default_desc=0x7f070079;
		
		public static final int sys_image_index=0x7f0700a9;
		public static final int device_circle_count=0x7f07007c;
		
		public static final int btn_ok=0x7f07006f;
		public static final int btn_cancel=0x7f07006d;
		public static final int btn_clear=0x7f07006e;
		public static final int debugMode=0x7f070077;
		public static final int native_proxy=0x7f070096;
	}
	public static final class color{
		public static final int ltgray=0x7f0d0031;
		public static final int border_color=0x7f0d000e;
		public static final int green=0x7f0d002c;
		public static final int red=0x7f0d0047;
		public static final int yellow=0x7f0d0056;
		public static final int white=0x7f0d0055;
		public static final int black=0x7f0d000d;
		public static final int transparent=0x7f0d0054;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f080019;
		public static final int activity_vertical_margin = 0x7f080053;
	}
	
	public static final class style {
		public static final int Theme_CustomDialog = 0x7f090149;
	}
	
	public static final class styleable{
		public static final int[] MyStyleView = {0x7f010003,0x7f010004,0x7f010006,0x7f010007,0x7f010008};
		public static final int MyStyleView_insideColor = 1;
		public static final int MyStyleView_icon = 0;
		public static final int MyStyleView_outsideColor = 2;
		public static final int MyStyleView_outsideWidth = 3;
		public static final int MyStyleView_pressInsideColor = 4;
	}
}
