/*
 * A Jackson bean: the public fields and the getters map to the same JSON keys, and unknown keys
 * are ignored.
 */
package com.dranevex.message.boardat.touchdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One touch point from the board: id, position, contact size, diameter, state and colour.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TouchDataPoint {
	public int id;
	public float x;
	public float y;
	public float w;
	public float h;
	public float d;
	public int s;
	public int c;

	/**
	 * Jackson makes the object with this constructor, then fills the fields.
	 */
	public TouchDataPoint() {
	}

	/**
	 * Arguments in field order: id, x, y, w, h, d, s, c.
	 */
	public TouchDataPoint(int id, float x, float y, float w, float h, float d, int s, int c) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.d = d;
		this.s = s;
		this.c = c;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getW() {
		return w;
	}

	public float getH() {
		return h;
	}

	public int getS() {
		return s;
	}

	public int getC() {
		return c;
	}
}
