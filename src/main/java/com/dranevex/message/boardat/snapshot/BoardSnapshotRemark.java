/*
 * Pairs a snapshot id with its remark text, as sent under the remark key.
 */
package com.dranevex.message.boardat.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardSnapshotRemark {
    public String id;
    public String remark;
}
