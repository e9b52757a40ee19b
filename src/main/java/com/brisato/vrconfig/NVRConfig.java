/*
 * Holds the optical and display parameters of a stereo headset and converts them between three
 * forms. The first is a 23-float array for native code, whose index layout getNativeData and the
 * float[] constructor share. The second is a Parcel of decimal strings, which writeToParcel and
 * the Parcel constructor must write and read in the same order. The third is a
 * CardboardDeviceParams object built from the first-generation fields. The plain fields feed the
 * Cardboard object, toFullString and the head of the parcel, while the v2 fields feed the native
 * array. Per-eye resolutions and aspect ratios are recomputed only by the default and Parcel
 * constructors and the two screen-size setters.
 */
package com.brisato.vrconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;

public class NVRConfig implements Parcelable {
	/**
	 * Required by Parcelable; every unparcel goes through the Parcel constructor, which owns the
	 * read order.
	 */
	public static final Parcelable.Creator<NVRConfig> CREATOR = new Parcelable.Creator<NVRConfig>() {

		@Override
		public NVRConfig createFromParcel(Parcel source) {
			return new NVRConfig(source);
		}

		@Override
		public NVRConfig[] newArray(int size) {
			return new NVRConfig[size];
		}
	};
	public static int DISTORTION = 0;

	private float vertical_distance_to_lens_center = 0.035f;// (r)

	private float screen_to_lens_distance = 0.042f; // (d)
	
	private float screen_to_lens_distance_v2 = 0.042f; //(d_i)
	// 左眼视场角，角度制
	private float left_eye_fov_left = 45f;
	private float left_eye_fov_right = 45f;
	private float left_eye_fov_bottom = 45f;
	private float left_eye_fov_top = 45f;

	/**
	 * This pair goes to the Cardboard params. The v2 pair below goes into the native array
	 * instead, and the Parcel constructor copies this pair into it when the parcel carries none.
	 */
	private float distortion_coef_k1 = 0.182f; // (k)
	private float distortion_coef_k2 = 0.146f; // (k)
	
	private float distortion_coef_v2_k1 = 0.182f; 
	private float distortion_coef_v2_k2 = 0.146f;
	
	private float screen_width = 1920f; // (a)
	private float screen_height = 1080f; // (b)

	
	private float border_size_meters = 0.003f; // (中间可视区域内)
	/**
	 * Physical screen size in meters. setDpi overwrites it from the pixel counts, and the Parcel
	 * constructor keeps a parceled value only when both numbers are positive.
	 */
	public float screen_size_x = 0.125f; // (a_p)
	public float screen_size_y = 0.072f; // (b_p)
	
	public float view_res_x;
	public float view_res_y;

	public float eye_fb_res_x;
	public float eye_fb_res_y;

	public int multi_samples;
	public float eye_ipd;

	public float eye_ipd_v2; //(d_i)
	
	public float lens_ipd;

	/**
	 * Set only in the default constructor and not recomputed when eye_ipd or screen_size_x change
	 * later; the defaults give 0.061 / 0.125 = 0.488.
	 */
	public float default_point_ratio;

	public float view_aspect_ratio;
	public float eye_fb_aspect_ratio;

	public int wrap_mesh_res_x;
	public int wrap_mesh_res_y;

	public float xMetersPerPixel;
	public float yMetersPerPixel;
	public String channel;

	/**
	 * Filled only by the Parcel constructor; stays 0 when the last parceled string is null, empty
	 * or not a long.
	 */
	public long timestamp;

	/**
	 * Becomes 1 only when a parcel carries a positive physical screen size; no other code here
	 * changes it.
	 */
	public int version = 0;

	public float point_z = 1.5f;
	
	/**
	 * Set only by the float[] constructor when it gets at least 23 entries, otherwise 0;
	 * getNativeData writes them at indices 20 to 22 in both cases.
	 */
	public float viewport_x_v3;
	public float viewport_y_v3;
	public float fillscale_v3;

	/**
	 * Splits the default 1920x1080 screen between two eyes, so each view is 960x1080 and both
	 * aspect ratios come out as 960 / 1080 ≈ 0.889.
	 */
	public NVRConfig() {
		view_res_x = screen_width / 2;
		view_res_y = screen_height;

		eye_fb_res_x = screen_width / 2;
		eye_fb_res_y = screen_height;

		multi_samples = 4;
		eye_ipd = 0.061f;
		eye_ipd_v2 = 0.061f;
		lens_ipd = 0.061f;
		default_point_ratio = eye_ipd / screen_size_x;

		view_aspect_ratio = view_res_x / view_res_y;
		eye_fb_aspect_ratio = eye_fb_res_x / view_res_y;

		wrap_mesh_res_x = 16;
		wrap_mesh_res_y = 16;
	}

	/**
	 * Reads values by the index layout getNativeData writes, so its output restores the
	 * native-facing fields. A null array, or one shorter than 20, leaves the defaults untouched.
	 * Index 14 is skipped. Indices 10 and 13 both target screen_to_lens_distance_v2, so index 13
	 * wins. The aspect ratios are taken as given, not recomputed from the resolutions.
	 */
	public NVRConfig(float[] config) {
		// screen_size_x, screen_size_y //0,1
		// screen_width, screen_height //2,3
		// view_res_x, view_res_y //4,5
		// eye_fb_res_x, eye_fb_res_y //6,7
		// multi_samples, eye_ipd_v2 //8,9
		// screen_to_lens_distance_v2, view_aspect_ratio //10,11
		// eye_fb_aspect_ratio, screen_to_lens_distance_v2 //12,13
		// 1000.0f, wrap_mesh_res_x, //14,15
		// wrap_mesh_res_y,distortion_coef_v2_k1 //16,17
		// distortion_coef_v2_k2, lens_ipd}; //18,19
		this();
		if (config == null || config.length < 20)
			return;
		screen_size_x = config[0];
		screen_size_y = config[1];

		screen_width = config[2];
		screen_height = config[3];

		view_res_x = config[4];
		view_res_y = config[5];

		eye_fb_res_x = config[6];
		eye_fb_res_y = config[7];

		// Casts truncate toward zero, so 4.9 becomes 4 samples; the mesh resolutions below are
		// cast the same way.
		multi_samples = (int) config[8];
		eye_ipd_v2 = config[9];
		screen_to_lens_distance_v2 = config[10];

		view_aspect_ratio = config[11];
		eye_fb_aspect_ratio = config[12];

		screen_to_lens_distance_v2 = config[13];
		wrap_mesh_res_x = (int) config[15];
		wrap_mesh_res_y = (int) config[16];

		distortion_coef_v2_k1 = config[17];
		distortion_coef_v2_k2 = config[18];
		lens_ipd = config[19];
		// Entries 20 to 22 are optional; an array of 20 to 22 entries leaves the viewport and
		// fill-scale fields at 0.
		if (config.length >= 23) {
			viewport_x_v3 = config[20];
			viewport_y_v3 = config[21];
			fillscale_v3 = config[22];
		}
	}

	/**
	 * Reads strings in exactly the order writeToParcel writes them. The first twelve are required,
	 * because Float.parseFloat throws on a null or malformed string. Each later group falls back
	 * to a default or a related value when its string is null, so a parcel that ends early still
	 * loads.
	 */
	public NVRConfig(Parcel source) {
		this();
		eye_ipd = Float.parseFloat(source.readString());
		vertical_distance_to_lens_center = Float
				.parseFloat(source.readString());
		screen_to_lens_distance = Float.parseFloat(source.readString());
		left_eye_fov_left = Float.parseFloat(source.readString());
		left_eye_fov_right = Float.parseFloat(source.readString());
		left_eye_fov_bottom = Float.parseFloat(source.readString());
		left_eye_fov_top = Float.parseFloat(source.readString());
		distortion_coef_k1 = Float.parseFloat(source.readString());
		distortion_coef_k2 = Float.parseFloat(source.readString());
		screen_width = Float.parseFloat(source.readString());
		screen_height = Float.parseFloat(source.readString());
		border_size_meters = Float.parseFloat(source.readString());
		
		String x = source.readString();
		String y = source.readString();
		// A non-positive size resets both values to the defaults; a positive pair is kept and also
		// marks version 1.
		if(x != null && y != null){
			screen_size_x = Float.parseFloat(x);
			screen_size_y = Float.parseFloat(y);
			if(screen_size_x <= 0 || screen_size_y <= 0){
				screen_size_x = 0.125f;
				screen_size_y = 0.072f;
			}else{
				version = 1;
			}
			
		}
		
		x = source.readString();
		y = source.readString();
		// Only null triggers the fallback to k1/k2; an empty string reaches Float.parseFloat and
		// throws.
		distortion_coef_v2_k1 = x != null ? Float.parseFloat(x):distortion_coef_k1;
		distortion_coef_v2_k2 = y != null ? Float.parseFloat(y):distortion_coef_k2;
		
		
		
		x = source.readString();
		y = source.readString();
		// The fallbacks chain: with neither string present, eye_ipd_v2 takes eye_ipd, and lens_ipd
		// then takes that same value.
		eye_ipd_v2 = (x != null && x.length() > 0) ? Float.parseFloat(x) : eye_ipd;
		screen_to_lens_distance_v2 = (y != null && y.length() > 0) ? Float.parseFloat(y) : screen_to_lens_distance;
		x = source.readString();
		lens_ipd = (x != null && x.length() > 0) ? Float.parseFloat(x) : eye_ipd_v2;

		x = source.readString();
		// writeToParcel writes these as int text such as "16", which Integer.parseInt accepts;
		// text in float form such as "16.0" would throw.
		wrap_mesh_res_x = (x != null && x.length() > 0) ? Integer.parseInt(x) : 16;
		x = source.readString();
		wrap_mesh_res_y = (x != null && x.length() > 0) ? Integer.parseInt(x) : 16;

		// Recomputed because screen_width and screen_height came from the parcel; for example,
		// 2560x1440 gives 1280x1440 per eye and an aspect ratio of about 0.889.
		view_res_x = screen_width / 2;
		view_res_y = screen_height;

		eye_fb_res_x = screen_width / 2;
		eye_fb_res_y = screen_height;

		view_aspect_ratio = view_res_x / view_res_y;
		eye_fb_aspect_ratio = eye_fb_res_x / view_res_y;

		// The timestamp is read last; a malformed value is caught and printed, so the object still
		// loads with timestamp 0.
		x = source.readString();
		if(x == null || x.length() <= 0)
			return;
		try {
			timestamp = Long.parseLong(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public float getBorder_size_meters() {
		return border_size_meters;
	}

	/**
	 * Builds Cardboard parameters from the first-generation fields only: eye_ipd,
	 * screen_to_lens_distance, k1/k2 and the four left-eye FOV angles. The v2 fields and lens_ipd
	 * play no part. The model string is a fixed prefix followed by the argument, not the channel
	 * field, so a null argument appends the text "null". Each call returns a new object.
	 */
	public CardboardDeviceParams getCardboardParam(String channel) 
	{
		CardboardDeviceParams deviceParam = new CardboardDeviceParams();
		deviceParam.setHasMagnet(false);
		deviceParam.setInterLensDistance(eye_ipd);
		deviceParam.setModel("Brisato OS" + channel);
		deviceParam.setScreenToLensDistance(screen_to_lens_distance);
		deviceParam.setVendor("ExampleVendor");
		deviceParam
				.setVerticalAlignment(CardboardDeviceParams.VerticalAlignmentType.BOTTOM);
		deviceParam.setVerticalDistanceToLensCenter(vertical_distance_to_lens_center);
		float[] distort = new float[2];
		distort[0] = distortion_coef_k1;
		distort[1] = distortion_coef_k2;
		deviceParam.getDistortion().setCoefficients(distort);
		deviceParam.getLeftEyeMaxFov().setLeft(left_eye_fov_left);
		deviceParam.getLeftEyeMaxFov().setRight(left_eye_fov_right);
		deviceParam.getLeftEyeMaxFov().setTop(left_eye_fov_top);
		deviceParam.getLeftEyeMaxFov().setBottom(left_eye_fov_bottom);
		return deviceParam;
	}
	
	public String getChannel()
	{
		return channel;
	}

	public float getDistortion_coef_k1() {
		return distortion_coef_k1;
	}

	public float getDistortion_coef_k2() {
		return distortion_coef_k2;
	}
	
	public float getDistortion_coef_v2_k1() {
		return distortion_coef_v2_k1;
	}
	
	public float getDistortion_coef_v2_k2() {
		return distortion_coef_v2_k2;
	}

	public float getInter_lens_distance() {
		return eye_ipd;
	}

	public float getLeft_eye_fov_bottom() {
		return left_eye_fov_bottom;
	}

	public float getLeft_eye_fov_left() {
		return left_eye_fov_left;
	}

	public float getLeft_eye_fov_right() {
		return left_eye_fov_right;
	}

	public float getLeft_eye_fov_top() {
		return left_eye_fov_top;
	}

	public float getLens_ipd() {
		return lens_ipd;
	}

	/**
	 * Produces the layout the float[] constructor reads back. Index 14 is a constant 1000.0f that
	 * the constructor skips, and indices 10 and 13 carry the same value. Integer fields are
	 * widened to float, which is exact below 2^24.
	 */
	public float[] getNativeData() {
		float[] datas = new float[23];
		datas[0] = screen_size_x;
		datas[1] = screen_size_y;

		datas[2] = screen_width;
		datas[3] = screen_height;

		datas[4] = view_res_x;
		datas[5] = view_res_y;

		datas[6] = eye_fb_res_x;
		datas[7] = eye_fb_res_y;

		datas[8] = multi_samples;
		datas[9] = eye_ipd_v2;

		datas[10] = screen_to_lens_distance_v2;

		datas[11] = view_aspect_ratio;
		datas[12] = eye_fb_aspect_ratio;

		datas[13] = screen_to_lens_distance_v2;
		datas[14] = 1000.0f;

		datas[15] = wrap_mesh_res_x;
		datas[16] = wrap_mesh_res_y;

		datas[17] = distortion_coef_v2_k1;
		datas[18] = distortion_coef_v2_k2;

		datas[19] = lens_ipd;
		
		datas[20] = viewport_x_v3;
		datas[21] = viewport_y_v3;
		datas[22] = fillscale_v3;
		
		return datas;
	}

	public float getScreen_height() {
		return screen_height;
	}

	public float getScreen_to_lens_distance() {
		return screen_to_lens_distance;
	}

	public float getScreen_to_lens_distance_v2() {
		return screen_to_lens_distance_v2;
	}

	public float getScreen_width() {
		return screen_width;
	}

	public float getVertical_distance_to_lens_center() {
		return vertical_distance_to_lens_center;
	}

	public int getWrap_mesh_res_x() {
		return wrap_mesh_res_x;
	}

	public int getWrap_mesh_res_y() {
		return wrap_mesh_res_y;
	}

	public void setBorder_size_meters(float border_size_meters) {
		this.border_size_meters = border_size_meters;
	}
	
	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	/**
	 * The v2 pair reaches only the native array and the parcel, never the Cardboard params.
	 */
	public void setDistortion_coef_v2_k1(float distortion_coef_v2_k1) {
		this.distortion_coef_v2_k1 = distortion_coef_v2_k1;
	}

	public void setDistortion_coef_v2_k2(float distortion_coef_v2_k2) {
		this.distortion_coef_v2_k2 = distortion_coef_v2_k2;
	}
	
	/**
	 * Writes k1, the Cardboard pair, not the v2 pair; the next setter writes k2 in the same way.
	 */
	public void setDistortion_coef_x(float distortion_coef_x) {
		this.distortion_coef_k1 = distortion_coef_x;
	}

	public void setDistortion_coef_y(float distortion_coef_y) {
		this.distortion_coef_k2 = distortion_coef_y;
	}
	
	/**
	 * Converts dots per inch to meters per pixel at 0.0254 m per inch, then multiplies by the
	 * current pixel counts, so call it after the screen size is set. At 400 dpi, 0.0254 / 400 =
	 * 0.0000635 m/px, and 1920 px gives 0.12192 m. Later width or height changes do not update
	 * screen_size, and default_point_ratio is left as is.
	 */
	public void setDpi(float dpix, float dpiy)
	{
		xMetersPerPixel = 0.0254f / dpix;
		yMetersPerPixel = 0.0254f / dpiy;
		screen_size_x = xMetersPerPixel * screen_width;
		screen_size_y = yMetersPerPixel * screen_height;
	}

	public void setInter_lens_distance(float inter_lens_distance) {
		this.eye_ipd = inter_lens_distance;
	}

	public void setLeft_eye_fov_bottom(float left_eye_fov_bottom) {
		this.left_eye_fov_bottom = left_eye_fov_bottom;
	}

	public void setLeft_eye_fov_left(float left_eye_fov_left) {
		this.left_eye_fov_left = left_eye_fov_left;
	}

	public void setLeft_eye_fov_right(float left_eye_fov_right) {
		this.left_eye_fov_right = left_eye_fov_right;
	}

	public void setLeft_eye_fov_top(float left_eye_fov_top) {
		this.left_eye_fov_top = left_eye_fov_top;
	}

	public void setLens_ipd(float lens_ipd) {
		this.lens_ipd = lens_ipd;
	}

	/**
	 * Keeps the vertical resolutions and both aspect ratios consistent with the new height, using
	 * the current horizontal values.
	 */
	public void setScreen_height(int screen_height) {
		this.screen_height = screen_height;
		view_res_y = screen_height;
		eye_fb_res_y = screen_height;
		view_aspect_ratio = view_res_x / view_res_y;
		eye_fb_aspect_ratio = eye_fb_res_x / eye_fb_res_y;
	}

	public void setScreen_to_lens_distance(float screen_to_lens_distance) {
		this.screen_to_lens_distance = screen_to_lens_distance;
	}

	public void setScreen_to_lens_distance_v2(float screen_to_lens_distance_v2) {
		this.screen_to_lens_distance_v2 = screen_to_lens_distance_v2;
	}

	/**
	 * The halving happens in int arithmetic before widening, so an odd width loses the half pixel:
	 * 1921 gives 960 per eye.
	 */
	public void setScreen_width(int screen_width) {
		this.screen_width = screen_width;
		view_res_x = screen_width / 2;
		eye_fb_res_x = screen_width / 2;
		view_aspect_ratio = view_res_x / view_res_y;
		eye_fb_aspect_ratio = eye_fb_res_x / eye_fb_res_y;
	}

	public void setVertical_distance_to_lens_center(
			float vertical_distance_to_lens_center) {
		this.vertical_distance_to_lens_center = vertical_distance_to_lens_center;
	}

	public void setWrap_mesh_res_x(int wrap_mesh_res_x) {
		this.wrap_mesh_res_x = wrap_mesh_res_x;
	}

	public void setWrap_mesh_res_y(int wrap_mesh_res_y) {
		this.wrap_mesh_res_y = wrap_mesh_res_y;
	}

	/**
	 * Joins 21 values with underscores and omits the timestamp. Its order differs from the parcel:
	 * FOV top comes before bottom, and the v2 IPD and lens distance come before the v2 distortion
	 * pair.
	 */
	public String toFullString() {

		return this.getInter_lens_distance() + "_"
				+ this.getVertical_distance_to_lens_center() + "_"
				+ this.getScreen_to_lens_distance() + "_"
				+ this.getLeft_eye_fov_left() + "_"
				+ this.getLeft_eye_fov_right() + "_"
				+ this.getLeft_eye_fov_top() + "_"
				+ this.getLeft_eye_fov_bottom() + "_"
				+ this.getDistortion_coef_k1() + "_"
				+ this.getDistortion_coef_k2() + "_"
				+ this.getScreen_width() + "_" + this.getScreen_height() + "_"
				+ this.getBorder_size_meters() + "_" + this.screen_size_x + "_"
				+ this.screen_size_y + "_" + this.eye_ipd_v2+ "_" + this.screen_to_lens_distance_v2 + "_" + this.getDistortion_coef_v2_k1()
				+ "_" + this.getDistortion_coef_v2_k2()+ "_" 
				+ this.getLens_ipd()+ "_" + this.wrap_mesh_res_x+ "_" + this.wrap_mesh_res_y;
	}

	/**
	 * Labels k1 and k2 as distortion_coef_x and distortion_coef_y, matching the names of their
	 * setters.
	 */
	@Override
	public String toString() {
		return "NVRConfig [vertical_distance_to_lens_center="
				+ vertical_distance_to_lens_center
				+ ", screen_to_lens_distance=" + screen_to_lens_distance
				+ ", screen_to_lens_distance_v2=" + screen_to_lens_distance_v2
				+ ", left_eye_fov_left=" + left_eye_fov_left
				+ ", left_eye_fov_right=" + left_eye_fov_right
				+ ", left_eye_fov_bottom=" + left_eye_fov_bottom
				+ ", left_eye_fov_top=" + left_eye_fov_top
				+ ", distortion_coef_x=" + distortion_coef_k1
				+ ", distortion_coef_y=" + distortion_coef_k2
				+ ", distortion_coef_v2_k1=" + distortion_coef_v2_k1
				+ ", distortion_coef_v2_k2=" + distortion_coef_v2_k2
				+ ", screen_width=" + screen_width + ", screen_height="
				+ screen_height + ", border_size_meters="
				+ border_size_meters + ", screen_size_x=" + screen_size_x
				+ ", screen_size_y=" + screen_size_y + ", view_res_x="
				+ view_res_x + ", view_res_y=" + view_res_y
				+ ", eye_fb_res_x=" + eye_fb_res_x + ", eye_fb_res_y="
				+ eye_fb_res_y + ", multi_samples=" + multi_samples
				+ ", eye_ipd=" + eye_ipd + ", eye_ipd_v2=" + eye_ipd_v2 + ", lens_ipd="
				+ lens_ipd + ", default_point_ratio="
				+ default_point_ratio + ", view_aspect_ratio="
				+ view_aspect_ratio + ", eye_fb_aspect_ratio="
				+ eye_fb_aspect_ratio + ", wrap_mesh_res_x="
				+ wrap_mesh_res_x + ", wrap_mesh_res_y=" + wrap_mesh_res_y
				+ ", xMetersPerPixel=" + xMetersPerPixel
				+ ", yMetersPerPixel=" + yMetersPerPixel + ", channel="
				+ channel + ", timestamp="
				+ timestamp + ", version=" + version + ", point_z="
				+ point_z + "]";
	}

	/**
	 * Writes each value as decimal text, and Float.toString output parses back to the same float.
	 * This order is the contract with the Parcel constructor. channel, multi_samples, point_z,
	 * version and the v3 viewport fields are not written, so they come back as defaults, although
	 * version may become 1 from the screen size.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eye_ipd + "");
		dest.writeString(vertical_distance_to_lens_center + "");
		dest.writeString(screen_to_lens_distance + "");
		dest.writeString(left_eye_fov_left + "");
		dest.writeString(left_eye_fov_right + "");
		dest.writeString(left_eye_fov_bottom + "");
		dest.writeString(left_eye_fov_top + "");
		dest.writeString(distortion_coef_k1 + "");
		dest.writeString(distortion_coef_k2 + "");
		dest.writeString(screen_width + "");
		dest.writeString(screen_height + "");
		dest.writeString(border_size_meters + "");
		dest.writeString(screen_size_x + "");
		dest.writeString(screen_size_y + "");
		dest.writeString(distortion_coef_v2_k1 + "");
		dest.writeString(distortion_coef_v2_k2 + "");
		
		dest.writeString(eye_ipd_v2 + "");
		dest.writeString(screen_to_lens_distance_v2 + "");
		dest.writeString(lens_ipd + "");
		dest.writeString(wrap_mesh_res_x + "");
		dest.writeString(wrap_mesh_res_y + "");
		dest.writeString(timestamp + "");
	}
}
