/*
 * Binds a list of image ids to one group. The constructor creates an empty list, so snapshot_ids
 * is non-null when JSON omits it.
 */
package com.dranevex.message.boardat.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * 分组和图片绑定关系
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SnapshotGroupRel {
	public String groupid;            //分组id
	public ArrayList<String> snapshot_ids;  //图片id列表
	
	public SnapshotGroupRel() {
		snapshot_ids = new ArrayList<String>();
	}
}
