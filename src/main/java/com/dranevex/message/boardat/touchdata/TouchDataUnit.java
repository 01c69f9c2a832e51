package com.dranevex.message.boardat.touchdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One frame entry. Which payload field matters depends on t, and the unused ones stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TouchDataUnit {
	// 触控数据包帧类型：触点
	public static final int TYPE_POINTER = 0;
	// 触控数据包帧类型：橡皮
	public static final int TYPE_ERASER = 1;
	// 触控数据包帧类型：手势
	public static final int TYPE_GESTURE = 2;
	// 触控数据包帧类型：快照
	public static final int TYPE_SNAPSHOT = 3;
	// 触控数据包帧类型：按钮-清空
	public static final int TYPE_BTN_CLEAR = 4;
	// 触控数据包帧类型：按钮-保存
	public static final int TYPE_BTN_SAVE = 5;
	// 触控数据包帧类型：按钮-拍摄
	@Deprecated
	public static final int TYPE_BTN_SHOOT = 6;
	// 触控数据包帧类型：按钮-Logo
	public static final int TYPE_BTN_LOGO = 7;
	// 触控数据包帧类型：会议-开始
	public static final int TYPE_MEETING_START = 8;
	// 触控数据包帧类型：会议-结束
	public static final int TYPE_MEETING_END = 9;
	// 触控数据包帧类型：按钮-切换菜单
	public static final int TYPE_BTN_SWITCH = 10;
	// 触控数据包帧类型：按钮-上翻
	public static final int TYPE_BTN_PAGEUP = 11;
	// 触控数据包帧类型：按钮-下翻
	public static final int TYPE_BTN_PAGEDOWN = 12;
	// 触控数据包帧类型：按钮-红色
	public static final int TYPE_BTN_RED = 13;
	// 触控数据包帧类型：按钮-蓝色
	public static final int TYPE_BTN_BLUE = 14;
	// 触控数据包帧类型：按钮-黑色
	public static final int TYPE_BTN_BLACK = 15;
	// 触控数据包帧类型：时间同步点
	public static final int TYPE_SYNC_TICK = 30;
	
	// 帧类型
	public int t = TYPE_POINTER;
	// 时间戳（Unix时间戳，毫秒）
	public long ts = System.currentTimeMillis();
	// 触点对象，t == TYPE_POINTER|TYPE_ERASER 时有效
	public TouchDataPoint pt = null;
	// 手势对象，t == TYPE_GESTURE 时有效
	public TouchDataGesture gst = null;
	// 图像数据（Base64），t == TYPE_SNAPSHOT 时有效，可选
	public String img = null;
	
	/**
	 * t defaults to TYPE_POINTER and ts to the clock time at construction. A deserialized unit
	 * keeps that time only when its JSON has no ts.
	 */
	public TouchDataUnit() {
		super();
	}
	
	/**
	 * Leaves pt, gst and img null, which suits types with no payload, such as button or meeting
	 * frames.
	 */
	public TouchDataUnit(int t) {
		this.t = t;
	}
	
	/**
	 * Nothing checks that t matches the payload. pt is meaningful only for TYPE_POINTER or
	 * TYPE_ERASER.
	 */
	public TouchDataUnit(int t, TouchDataPoint pt) {
		this.t = t;
		this.pt = pt;
	}
	
	public TouchDataUnit(int t, TouchDataGesture gst) {
		this.t = t;
		this.gst = gst;
	}
	
	/**
	 * A null literal as the second argument is ambiguous among TouchDataPoint, TouchDataGesture
	 * and String, so it needs a cast.
	 */
	public TouchDataUnit(int t, String img) {
		this.t = t;
		this.img = img;
	}
	
	/**
	 * 获取数据帧类型
	 * @return 数据帧类型
	 */
	public int getT() {
		return t;
	}

	/**
	 * 设置数据帧类型
	 * @param t 数据帧类型
	 */
	public void setT(int t) {
		this.t = t;
	}

	/**
	 * 获取数据帧时间戳（Unix时间戳，毫秒）
	 * @return 时间戳
	 */
	public long getTs() {
		return ts;
	}

	/**
	 * 设置数据帧时间戳（Unix时间戳，毫秒）
	 * @param ts 时间戳
	 */
	public void setTs(long ts) {
		this.ts = ts;
	}

	/**
	 * 获取触点数据（t == TYPE_POINTER|TYPE_ERASER 时有效）
	 * @return 触点数据
	 */
	public TouchDataPoint getPt() {
		return pt;
	}

	/**
	 * 设置触点数据（t == TYPE_POINTER|TYPE_ERASER 时有效）
	 * @param pt 触点数据
	 */
	public void setPt(TouchDataPoint pt) {
		this.pt = pt;
	}

	/**
	 * 获取手势数据（t == TYPE_GESTURE 时有效）
	 * @return 手势数据
	 */
	public TouchDataGesture getGst() {
		return gst;
	}

	/**
	 * 设置手势数据（t == TYPE_GESTURE 时有效）
	 * @param gst 手势数据
	 */
	public void setGst(TouchDataGesture gst) {
		this.gst = gst;
	}

	/**
	 * 获取快照图片数据（Base64，t == TYPE_SNAPSHOT 时有效）
	 * @return Base64图片数据
	 */
	public String getImg() {
		return img;
	}

	/**
	 * 设置快照图片数据（Base64，t == TYPE_SNAPSHOT 时有效）
	 * @param img Base64图片数据
	 */
	public void setImg(String img) {
		this.img = img;
	}

}
