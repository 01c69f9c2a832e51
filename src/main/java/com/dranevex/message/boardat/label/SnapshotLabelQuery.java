/*
 * Filter, ordering and paging fields for label queries, filled by Jackson by field name with
 * unknown JSON properties ignored; orderon starts at zero, which is also what an absent property
 * leaves.
 */
package com.dranevex.message.boardat.label;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SnapshotLabelQuery {
    public String id;
    public String name;
    public String description;
    public String userid;
    public long start_time;
    public long end_time;
    public int orderon = 0;
    public String orderby;
    public String groupby;
    public int page_size;
    public int page_index;

    public String snapshotid;
}
