/*
 * Record of one saved board snapshot, carried under the upload key of the snapshot messages. It
 * holds ids, names, file paths, an optional Base64 thumbnail and audit fields.
 */
package com.dranevex.message.boardat.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardSnapshot {
    public String id;
    public String name;
    public String name_pinyin;
    public String boardid;
    public String userid;

    /**
     * Both timestamps are taken from the clock in milliseconds when the object is built, so JSON
     * input that lacks them keeps the construction time.
     */
    public long create_time = System.currentTimeMillis();
    public long update_time = System.currentTimeMillis();

    public String remark;

    public String path;
    public String thumb_path;
    //Base64编码的缩略图数据
    public String base64;

    public String create_by;
    public String update_by;

    public static final String FLAG_POT = "POT";    //POT截图
    public String flag;
}
