/*
 * Image group record carrying its meeting, cover image and image count. Both timestamps are set to
 * the current time in milliseconds when an instance is created, and values present in the JSON
 * overwrite them.
 */
package com.dranevex.message.boardat.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 图片分组
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SnapshotGroup {
	public String id;
	public String name;
	public String name_pinyin;
	public String description;
	public String meetingid;          // 会议id
	public String userid;
	public String thumb_path;         // 图片分组的封面图片
	public int snapshot_count;        // 图片数量
	public String create_by;
	public long   create_time = System.currentTimeMillis();
	public String update_by;
	public long   update_time = System.currentTimeMillis();
}
