/*
 * Parses image-group responses from JSON and converts the query, group, bind_rel and grouplist
 * args entries into their typed classes, using the key constants declared on
 * UiSnapshotGroupRequest.
 */
package com.dranevex.message.boardat.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UiSnapshotGroupResponse extends UiMessageResponse {
	public UiSnapshotGroupResponse() {}
	public UiSnapshotGroupResponse(String ver, String mname) {
		super(ver, mname);
	}
	
	/**
	 * Follows the same steps as UiSnapshotGroupRequest.fromJson. A null from JsonUtils is returned
	 * unchanged; otherwise each present key is re-serialized to JSON, parsed into its class, and
	 * the typed value replaces the original entry. The count entry is not converted.
	 */
	@SuppressWarnings("unchecked")
	public static UiSnapshotGroupResponse fromJson(String message) {
		UiSnapshotGroupResponse response = JsonUtils.fromJson(message, UiSnapshotGroupResponse.class);
		if (response != null) {
			if (response.args.containsKey(UiSnapshotGroupRequest.ARGS_KEY_QUERY)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiSnapshotGroupRequest.ARGS_KEY_QUERY));				
				SnapshotGroupQuery value = JsonUtils.fromJson(tmp, SnapshotGroupQuery.class);
				response.args.put(UiSnapshotGroupRequest.ARGS_KEY_QUERY, value);
			}
			if (response.args.containsKey(UiSnapshotGroupRequest.ARGS_KEY_GROUP)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiSnapshotGroupRequest.ARGS_KEY_GROUP));				
				SnapshotGroup value = JsonUtils.fromJson(tmp, SnapshotGroup.class);
				response.args.put(UiSnapshotGroupRequest.ARGS_KEY_GROUP, value);
			}
			if (response.args.containsKey(UiSnapshotGroupRequest.ARGS_KEY_BIND_REL)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiSnapshotGroupRequest.ARGS_KEY_BIND_REL));				
				SnapshotGroupRel value = JsonUtils.fromJson(tmp, SnapshotGroupRel.class);
				response.args.put(UiSnapshotGroupRequest.ARGS_KEY_BIND_REL, value);
			}
			if (response.args.containsKey(UiSnapshotGroupRequest.ARGS_KEY_GROUPLIST)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiSnapshotGroupRequest.ARGS_KEY_GROUPLIST));				
				// The anonymous TypeReference subclass keeps the generic element type at runtime,
				// so each list element is parsed as SnapshotGroup.
				ArrayList<SnapshotGroup> value = JsonUtils.fromJson(tmp, new TypeReference<ArrayList<SnapshotGroup>>() {});
				response.args.put(UiSnapshotGroupRequest.ARGS_KEY_GROUPLIST, value);
			}
		}
		return response;
	}
}
