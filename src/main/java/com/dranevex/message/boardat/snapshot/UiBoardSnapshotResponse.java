/*
 * Response message for the snapshot operations, parsed the same way as the request. After the base
 * parse, values under the upload, query, remark, snapshot_list and id_list keys are converted into
 * their typed forms. Every key constant comes from UiBoardSnapshotRequest, so renaming a key there
 * changes what both sides look for.
 */
package com.dranevex.message.boardat.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiBoardSnapshotResponse extends UiMessageResponse {
    public UiBoardSnapshotResponse() {
        super();
    }

    public UiBoardSnapshotResponse(String ver, String mname) {
        super(ver, mname);
    }

    /**
     * Mirrors UiBoardSnapshotRequest.fromJson step for step. A change to the typed conversions in
     * one must be repeated in the other, or request and response will hand callers different types
     * for the same key.
     */
    @SuppressWarnings("unchecked")
    public static UiBoardSnapshotResponse fromJson(String json) {
        UiBoardSnapshotResponse response = JsonUtils.fromJson(json, UiBoardSnapshotResponse.class);
        if (response != null) {
            if (response.args.containsKey(UiBoardSnapshotRequest.ARGS_KEY_UPLOAD)) {
                response.putValue(UiBoardSnapshotRequest.ARGS_KEY_UPLOAD, JsonUtils.fromJson(JsonUtils.toJson(response.args.get(UiBoardSnapshotRequest.ARGS_KEY_UPLOAD)), BoardSnapshot.class));
            }
            if (response.args.containsKey(UiBoardSnapshotRequest.ARGS_KEY_QUERY)) {
                response.putValue(UiBoardSnapshotRequest.ARGS_KEY_QUERY, JsonUtils.fromJson(JsonUtils.toJson(response.args.get(UiBoardSnapshotRequest.ARGS_KEY_QUERY)), BoardSnapshotQuery.class));
            }
            if (response.args.containsKey(UiBoardSnapshotRequest.ARGS_KEY_REMARK)) {
                response.putValue(UiBoardSnapshotRequest.ARGS_KEY_REMARK, JsonUtils.fromJson(JsonUtils.toJson(response.args.get(UiBoardSnapshotRequest.ARGS_KEY_REMARK)), BoardSnapshotRemark.class));
            }
            // As in the request, lists are replaced via args.put with TypeReference-typed lists,
            // while single objects go through putValue.
            if (response.args.containsKey(UiBoardSnapshotRequest.ARGS_KEY_LIST)) {
                ArrayList<BoardSnapshot> list = JsonUtils.fromJson(JsonUtils.toJson(response.args.get(UiBoardSnapshotRequest.ARGS_KEY_LIST)), new TypeReference<ArrayList<BoardSnapshot>>() {
                });
                response.args.put(UiBoardSnapshotRequest.ARGS_KEY_LIST, list);
            }
            if (response.args.containsKey(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST)) {
                ArrayList<String> list = JsonUtils.fromJson(JsonUtils.toJson(response.args.get(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST)), new TypeReference<ArrayList<String>>() {
                });
                response.args.put(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST, list);
            }
        }
        return response;
    }
}
