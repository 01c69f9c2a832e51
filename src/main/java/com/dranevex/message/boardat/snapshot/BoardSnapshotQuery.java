/*
 * Filter, grouping, ordering and paging parameters carried under the query key of the snapshot
 * messages.
 */
package com.dranevex.message.boardat.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardSnapshotQuery {
    public String id;
    public String name;
    public String remark;
    public String boardid;
    public String userid;

    public String groupby;
    public String orderby;
    /**
     * Every numeric field defaults to 0, so an unset page_size or start_time arrives as 0.
     */
    public int orderon = 0;

    public String groupid;
    public String labelid;

    public long start_time;
    public long end_time;

    public int page_index;
    public int page_size;
}
