/*
 * A plain label record used by the snapshot-label messages; Jackson fills its public fields by
 * name and skips JSON properties it does not know.
 */
package com.dranevex.message.boardat.label;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SnapshotLabel {
    public String id;
    public String name;
    public String description;
    public String name_pinyin;
    public String create_by;
    /**
     * Both timestamps start at the moment of construction, in epoch milliseconds, so JSON that
     * leaves them out keeps that moment.
     */
    public long create_time = System.currentTimeMillis();
    public String update_by;
    public long update_time =  System.currentTimeMillis();
    public String thumb_path;
    public String userid;
    public int snapshot_count;
}
