/*
 * Holds one batch of captured touch data: a length unit, the device's absolute screen width and
 * height, and a list of frames. Each frame is a list of TouchDataUnit entries. The fields are
 * public and also have getters and setters, so callers or a JSON mapper can fill them. fromJson
 * parses the whole package, then reads the frames again with their full nested generic type.
 */
package com.dranevex.message.boardat.touchdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TouchDataPackage {
	// 长度单位：像素
	public static final int LEN_UNIT_PIXEL = 0;
	// 长度单位：毫米
	public static final int LEN_UNIT_MM = 1;
	
	// 长度单位
	public int len_unit = LEN_UNIT_PIXEL;
	// 屏幕绝对宽度
	public float dev_width = 1;
	// 屏幕绝对高度
	public float dev_height = 1;
	// 数据帧集合, 按时间增序排列
	public ArrayList<ArrayList<TouchDataUnit>> frames = new ArrayList<ArrayList<TouchDataUnit>>();
	
	public TouchDataPackage() {
		super();
	}
	
	/**
	 * Frames start empty and are added afterwards. dev_width and dev_height are in the unit named
	 * by len_unit (LEN_UNIT_PIXEL or LEN_UNIT_MM).
	 */
	public TouchDataPackage(int len_unit, float dev_width, float dev_height) {
		this.len_unit = len_unit;
		this.dev_width = dev_width;
		this.dev_height = dev_height;
	}
	
	/**
	 * 获取采集数据长度单位
	 * @return 长度单位
	 */
	public int getLen_unit() {
		return len_unit;
	}

	/**
	 * 设置采集数据长度单位
	 * @param len_unit 长度单位
	 */
	public void setLen_unit(int len_unit) {
		this.len_unit = len_unit;
	}

	/**
	 * 获取采集数据屏幕绝对宽度
	 * @return 屏幕宽度
	 */
	public float getDev_width() {
		return dev_width;
	}

	/**
	 * 设置采集数据屏幕绝对宽度
	 * @param dev_width 屏幕宽度
	 */
	public void setDev_width(float dev_width) {
		this.dev_width = dev_width;
	}

	/**
	 * 获取采集数据屏幕绝对高度
	 * @return 屏幕高度
	 */
	public float getDev_height() {
		return dev_height;
	}

	/**
	 * 设置采集数据屏幕绝对高度
	 * @param dev_height 屏幕高度
	 */
	public void setDev_height(float dev_height) {
		this.dev_height = dev_height;
	}

	/**
	 * 获取采集数据帧集合
	 * @return 数据帧集合
	 */
	public ArrayList<ArrayList<TouchDataUnit>> getFrames() {
		return frames;
	}

	/**
	 * 设置采集数据帧集合
	 * @param frames 数据帧集合
	 */
	public void setFrames(ArrayList<ArrayList<TouchDataUnit>> frames) {
		this.frames = frames;
	}
	
	public static TouchDataPackage fromJson(String json) {
		TouchDataPackage tdp = JsonUtils.fromJson(json, TouchDataPackage.class);
		// A null result from the first parse is returned as is, and the frames pass is skipped.
		if (null != tdp) {
			// Frames are written back to JSON text and read with a TypeReference that carries the
			// full ArrayList<ArrayList<TouchDataUnit>> type, so each inner element is built as a
			// TouchDataUnit.
			tdp.frames = JsonUtils.fromJson(JsonUtils.toJson(tdp.frames), new TypeReference<ArrayList<ArrayList<TouchDataUnit>>>() {});
		}
		return tdp;
	}
}
