/*
 * Empty gesture payload used as TouchDataUnit.gst; any JSON properties it receives are ignored.
 */
package com.dranevex.message.boardat.touchdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TouchDataGesture {
}
