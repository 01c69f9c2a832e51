/*
 * Request message for snapshot operations: upload, delete, edit, count, list, shoot and remark
 * changes. fromJson first parses the whole message, then checks five known args keys and re-parses
 * each value present into its concrete type. Those types are BoardSnapshot, BoardSnapshotQuery,
 * BoardSnapshotRemark, a list of BoardSnapshot, or a list of id strings. Entries under other keys,
 * such as count or the meeting keys, are left as the first parse gave them.
 */
package com.dranevex.message.boardat.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiBoardSnapshotRequest extends UiMessageRequest {
    public static final String NAME_BOARD_SNAPSHOT_UPLOAD = "BOARD/SNAPSHOT/UPLOAD";
    public static final String NAME_BOARD_SNAPSHOT_DELETE = "BOARD/SNAPSHOT/DELETE";
    public static final String NAME_BOARD_SNAPSHOT_EDIT = "BOARD/SNAPSHOT/EDIT";
    public static final String NAME_BOARD_SNAPSHOT_COUNT = "BOARD/SNAPSHOT/COUNT";
    public static final String NAME_BOARD_SNAPSHOT_LIST = "BOARD/SNAPSHOT/LIST";
    public static final String  NAME_BOARD_SNAPSHOT_SHOOT = "BOARD/SNAPSHOT/SHOOT";

    public static final String NAME_BOARD_SNAPSHOT_REMARK_NEW = "BOARD/SNAPSHOT/REMARK/NEW";
    public static final String NAME_BOARD_SNAPSHOT_REMARK_UPDATE = "BOARD/SNAPSHOT/REMARK/UPDATE";
    public static final String NAME_BOARD_SNAPSHOT_REMARK_DELETE = "BOARD/SNAPSHOT/REMARK/DELETE";

    public static final String ARGS_KEY_UPLOAD = "upload";    //BoardSnapshot类型,上传或保存;使用flag=POT标记为POT截图
    public static final String ARGS_KEY_QUERY = "query";      //BoardSnapshotQuery类型,查询用参数
    public static final String ARGS_KEY_REMARK = "remark";      //BoardSnapshotRemark类型,修改用参数
    public static final String ARGS_KEY_COUNT = "count";
    public static final String ARGS_KEY_LIST = "snapshot_list";
    public static final String ARGS_KEY_ID_LIST = "id_list";

    public static final String ARGS_KEY_MEETING_NUMBER = "meeting_number";
    public static final String ARGS_KEY_MEETINGID = "meetingid";

    /**
     * Re-serializing each args value to JSON and parsing it again turns whatever the generic first
     * parse stored into the typed object that callers cast to. The five checks are independent, so
     * their order does not matter and a message may carry any subset of the keys.
     */
    @SuppressWarnings("unchecked")
    public static UiBoardSnapshotRequest fromJson(String json) {
        UiBoardSnapshotRequest request = JsonUtils.fromJson(json, UiBoardSnapshotRequest.class);
        if (request != null) {
            // Single objects are written back through putValue under the same key, replacing the
            // untyped value.
            if (request.args.containsKey(ARGS_KEY_UPLOAD)) {
                request.putValue(ARGS_KEY_UPLOAD, JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_UPLOAD)), BoardSnapshot.class));
            }
            if (request.args.containsKey(ARGS_KEY_QUERY)) {
                request.putValue(ARGS_KEY_QUERY, JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_QUERY)), BoardSnapshotQuery.class));
            }
            if (request.args.containsKey(ARGS_KEY_REMARK)) {
                request.putValue(ARGS_KEY_REMARK, JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_REMARK)), BoardSnapshotRemark.class));
            }
            // Lists are written with args.put directly, and a TypeReference keeps the element type
            // that a bare ArrayList class would lose to erasure.
            if (request.args.containsKey(ARGS_KEY_LIST)) {
                ArrayList<BoardSnapshot> list = JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_LIST)), new TypeReference<ArrayList<BoardSnapshot>>() {
                });
                request.args.put(ARGS_KEY_LIST, list);
            }
            // Ids become an ArrayList of String; for example ["a","b"] yields a two-element list.
            if (request.args.containsKey(ARGS_KEY_ID_LIST)) {
                ArrayList<String> list = JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_ID_LIST)), new TypeReference<ArrayList<String>>() {
                });
                request.args.put(ARGS_KEY_ID_LIST, list);
            }
        }
        // Null when the first parse yields null, so callers must check before use.
        return request;
    }

    public UiBoardSnapshotRequest() {
        super();
    }

    public UiBoardSnapshotRequest(String ver, String mname) {
        super(ver, mname);
    }

}
