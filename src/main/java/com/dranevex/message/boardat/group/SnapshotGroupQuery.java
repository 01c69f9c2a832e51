/*
 * Filter and paging criteria for listing image groups, covering a creation-time range, sort field
 * and direction, and grouping. Its numeric fields are zero when absent from JSON.
 */
package com.dranevex.message.boardat.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SnapshotGroupQuery {
	public String id;
	public String name;
	public String description;
	public String snapshotid;
	public String userid;
	
	public long start_time;           //创建时间起始  
	public long end_time;             //创建时间结束

	public String orderby;            //排序字段
	public String groupby;            //分组方式
	
	public int orderon  = 0;          //排序方向
	public int page_index;            //当前分页页编号
	public int page_size;             //分页每页数量
}
