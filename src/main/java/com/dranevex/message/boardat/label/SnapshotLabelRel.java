/*
 * Pairs one label id with a list of snapshot ids; the list starts empty rather than null.
 */
package com.dranevex.message.boardat.label;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SnapshotLabelRel {
    public String labelid;
    public ArrayList<String> snapshot_ids = new ArrayList<String>() ;// 截图id列表
}
