/*
 * The response side of the snapshot-label request. It parses JSON into a UiSnapshotLabelResponse
 * and replaces the query, label, bind_rel and labellist arguments with typed objects. It leaves
 * all other arguments untouched. It declares no keys of its own and reads every key from
 * UiSnapshotLabelRequest, so changing a key there changes what both classes look up.
 */
package com.dranevex.message.boardat.label;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiSnapshotLabelResponse extends UiMessageResponse {

    public UiSnapshotLabelResponse() {
    }

    public UiSnapshotLabelResponse(String ver, String mname) {
        super(ver, mname);
    }

    /**
     * Does the same conversion as UiSnapshotLabelRequest.fromJson, keyed by its ARGS_KEY
     * constants, so both sides convert the same values.
     */
    public static UiSnapshotLabelResponse fromJson(String jsonString) {
        UiSnapshotLabelResponse response = JsonUtils.fromJson(jsonString, UiSnapshotLabelResponse.class);
        if (response == null) {
            // Returning here keeps a null parse result from reaching args.
            return null;
        }
        // The round trip through toJson and fromJson turns whatever generic value sat under the
        // key into the typed class; a key that is missing is never added.
        if (response.args.containsKey(UiSnapshotLabelRequest.ARGS_KEY_QUERY)) { // process query
            Object data = response.args.get(UiSnapshotLabelRequest.ARGS_KEY_QUERY);
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabelQuery.class);
            response.args.put(UiSnapshotLabelRequest.ARGS_KEY_QUERY, data);
        }
        if (response.args.containsKey(UiSnapshotLabelRequest.ARGS_KEY_LABEL)) {
            Object data = response.args.get(UiSnapshotLabelRequest.ARGS_KEY_LABEL);
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabel.class);
            response.args.put(UiSnapshotLabelRequest.ARGS_KEY_LABEL, data);
        }
        if (response.args.containsKey(UiSnapshotLabelRequest.ARGS_KEY_BIND_REL)) {
            Object data = response.args.get(UiSnapshotLabelRequest.ARGS_KEY_BIND_REL);
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabelRel.class);
            response.args.put(UiSnapshotLabelRequest.ARGS_KEY_BIND_REL, data);
        }
        if (response.args.containsKey(UiSnapshotLabelRequest.ARGS_KEY_LABELLIST)) {
            Object data = response.args.get(UiSnapshotLabelRequest.ARGS_KEY_LABELLIST);
            // The anonymous TypeReference subclass makes the list elements SnapshotLabel objects
            // rather than generic values.
            data = JsonUtils.fromJson(JsonUtils.toJson(data), new TypeReference<ArrayList<SnapshotLabel>>() {
            });
            response.args.put(UiSnapshotLabelRequest.ARGS_KEY_LABELLIST, data);
        }
        return response;
    }
}
