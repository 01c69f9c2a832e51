/*
 * Parses image-group messages from JSON and converts the query, group, bind_rel and grouplist
 * entries of the inherited args map into SnapshotGroupQuery, SnapshotGroup, SnapshotGroupRel and a
 * list of SnapshotGroup. The message-name and args-key constants are shared with
 * UiSnapshotGroupResponse, whose fromJson applies the same four conversions.
 */
package com.dranevex.message.boardat.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UiSnapshotGroupRequest extends UiMessageRequest {
	public static final String NAME_BOARD_SNAPSHOT_GROUP_NEW    = "BOARD/SNAPSHOT/GROUP/NEW";
	public static final String NAME_BOARD_SNAPSHOT_GROUP_UPDATE = "BOARD/SNAPSHOT/GROUP/UPDATE";
	public static final String NAME_BOARD_SNAPSHOT_GROUP_LIST   = "BOARD/SNAPSHOT/GROUP/LIST";
	public static final String NAME_BOARD_SNAPSHOT_GROUP_COUNT  = "BOARD/SNAPSHOT/GROUP/COUNT";
	public static final String NAME_BOARD_SNAPSHOT_GROUP_DELETE = "BOARD/SNAPSHOT/GROUP/DELETE";
	public static final String NAME_BOARD_SNAPSHOT_GROUP_BIND   = "BOARD/SNAPSHOT/GROUP/BIND";
	public static final String NAME_BOARD_SNAPSHOT_GROUP_UNBIND = "BOARD/SNAPSHOT/GROUP/UNBIND";

	public static final String ARGS_KEY_QUERY     = "query";
	public static final String ARGS_KEY_GROUP     = "group";
	/**
	 * count has no conversion in fromJson, so its value keeps whatever type the base JSON parse
	 * gave it.
	 */
	public static final String ARGS_KEY_COUNT     = "count";
	public static final String ARGS_KEY_BIND_REL  = "bind_rel";
	public static final String ARGS_KEY_GROUPLIST = "grouplist";
	
	public UiSnapshotGroupRequest() {}
	public UiSnapshotGroupRequest(String ver, String mname) {
		super(ver, mname);
	}
	
	/**
	 * A null parse result is returned without conversion. Otherwise the four keys are checked
	 * independently, so a message may carry any combination of them, and absent keys stay absent.
	 */
	@SuppressWarnings("unchecked")
	public static UiSnapshotGroupRequest fromJson(String message) {
		UiSnapshotGroupRequest request = JsonUtils.fromJson(message, UiSnapshotGroupRequest.class);
		if (request != null) {
			if (request.args.containsKey(ARGS_KEY_QUERY)) {				
				// The entry is converted by writing its generic value back to JSON text and
				// parsing that text as the target class.
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_QUERY));				
				SnapshotGroupQuery value = JsonUtils.fromJson(tmp, SnapshotGroupQuery.class);
				request.args.put(ARGS_KEY_QUERY, value);
			}
			if (request.args.containsKey(ARGS_KEY_GROUP)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_GROUP));				
				SnapshotGroup value = JsonUtils.fromJson(tmp, SnapshotGroup.class);
				request.args.put(ARGS_KEY_GROUP, value);
			}
			if (request.args.containsKey(ARGS_KEY_BIND_REL)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_BIND_REL));				
				SnapshotGroupRel value = JsonUtils.fromJson(tmp, SnapshotGroupRel.class);
				request.args.put(ARGS_KEY_BIND_REL, value);
			}
			if (request.args.containsKey(ARGS_KEY_GROUPLIST)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_GROUPLIST));				
				ArrayList<SnapshotGroup> value = JsonUtils.fromJson(tmp, new TypeReference<ArrayList<SnapshotGroup>>() {});
				request.args.put(ARGS_KEY_GROUPLIST, value);
			}
		}
		return request;
	}
}
