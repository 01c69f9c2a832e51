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
     * Does the same conversion as UiSnapshotLabelRequest.fromJson. The literal keys must match its
     * ARGS_KEY constants, or values from one side stay untyped on the other.
     */
    public static UiSnapshotLabelResponse fromJson(String jsonString) {
        UiSnapshotLabelResponse response = JsonUtils.fromJson(jsonString, UiSnapshotLabelResponse.class);
        if (response == null) {
            return null;
        }
        if (response.args.containsKey("query")) { // process query
            Object data = response.args.get("query");
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabelQuery.class);
            response.args.put("query", data);
        }
        if (response.args.containsKey("label")) {
            Object data = response.args.get("label");
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabel.class);
            response.args.put("label", data);
        }
        if (response.args.containsKey("bind_rel")) {
            Object data = response.args.get("bind_rel");
            data = JsonUtils.fromJson(JsonUtils.toJson(data), SnapshotLabelRel.class);
            response.args.put("bind_rel", data);
        }
        if (response.args.containsKey("labellist")) {
            Object data = response.args.get("labellist");
            // A TypeReference is needed so elements become SnapshotLabel objects and not maps.
            data = JsonUtils.fromJson(JsonUtils.toJson(data), new TypeReference<ArrayList<SnapshotLabel>>() {
            });
            response.args.put("labellist", data);
        }
        return response;
    }
}
