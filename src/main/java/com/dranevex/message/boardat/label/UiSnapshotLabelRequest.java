/*
 * Names the snapshot-label message types and their argument keys, and turns incoming JSON into a
 * request whose known arguments hold typed objects. fromJson first lets the base deserialization
 * fill args. Then, for each of four keys that is present, it writes the generic value back to JSON
 * and reads it again as SnapshotLabelQuery, SnapshotLabel, SnapshotLabelRel or a list of
 * SnapshotLabel. Callers can then cast args values by key.
 */
package com.dranevex.message.boardat.label;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiSnapshotLabelRequest extends UiMessageRequest {
    public static final String NAME_BOARD_SNAPSHOT_LABEL_NEW = "BOARD/SNAPSHOT/LABEL/NEW";
    public static final String NAME_BOARD_SNAPSHOT_LABEL_BIND = "BOARD/SNAPSHOT/LABEL/BIND";
    public static final String NAME_BOARD_SNAPSHOT_LABEL_UNBIND = "BOARD/SNAPSHOT/LABEL/UNBIND";
    public static final String NAME_BOARD_SNAPSHOT_LABEL_LIST = "BOARD/SNAPSHOT/LABEL/LIST";
    public static final String NAME_BOARD_SNAPSHOT_LABEL_DELETE = "BOARD/SNAPSHOT/LABEL/DELETE";
    public static final String NAME_BOARD_SNAPSHOT_LABEL_UPDATE = "BOARD/SNAPSHOT/LABEL/UPDATE";
    public static final String NAME_BOARD_SNAPSHOT_LABEL_COUNT = "BOARD/SNAPSHOT/LABEL/COUNT";

    public static final String ARGS_KEY_LABEL = "label";
    public static final String ARGS_KEY_LABELLIST = "labellist";
    public static final String ARGS_KEY_QUERY = "query";
    public static final String ARGS_KEY_BIND_REL = "bind_rel";
    /**
     * fromJson has no conversion step for this key, so its value stays as the base deserialization
     * left it.
     */
    public static final String ARGS_KEY_COUNT = "count";


    /**
     * Jackson needs this no-argument constructor to build the object in fromJson.
     */
    public UiSnapshotLabelRequest() {
    }

    public UiSnapshotLabelRequest(String ver, String mname) {
        super(ver, mname);
    }

    public static UiSnapshotLabelRequest fromJson(String jsonString) {
        UiSnapshotLabelRequest request = JsonUtils.fromJson(jsonString, UiSnapshotLabelRequest.class);
        if (request == null) {
            return null;
        }
        // Each key is handled on its own, so the order of these blocks does not matter, and absent
        // keys stay absent. Example: args {"label": {"name": "x"}} ends up holding a SnapshotLabel
        // whose name is x and whose two times are the moment of parsing.
        if (request.args.containsKey(ARGS_KEY_QUERY)) { // process query
            Object data = request.args.get(ARGS_KEY_QUERY);
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabelQuery.class);
            request.args.put(ARGS_KEY_QUERY, data);
        }
        if (request.args.containsKey(ARGS_KEY_LABEL)) {
            Object data = request.args.get(ARGS_KEY_LABEL);
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabel.class);
            request.args.put(ARGS_KEY_LABEL, data);
        }
        if (request.args.containsKey(ARGS_KEY_BIND_REL)) {
            Object data = request.args.get(ARGS_KEY_BIND_REL);
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabelRel.class);
            request.args.put(ARGS_KEY_BIND_REL, data);
        }
        if (request.args.containsKey(ARGS_KEY_LABELLIST)) {
            Object data = request.args.get(ARGS_KEY_LABELLIST);
            // A TypeReference keeps the SnapshotLabel element type, which a plain class literal
            // would lose to erasure.
            data = JsonUtils.fromJson(JsonUtils.toJson(data), new TypeReference<ArrayList<SnapshotLabel>>() {
            });
            request.args.put(ARGS_KEY_LABELLIST, data);
        }
        return request;
    }
}
