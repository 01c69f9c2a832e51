/*
 * Serves the snapshot-group messages: listing, counting, creating, renaming, deleting groups and
 * moving snapshots in or out of them. handle picks a private method by exact message name, and
 * each method follows the same path: check the session user, parse the JSON body, read one
 * argument, call the group DAO, and wrap a response that keeps the request's sender and receiver.
 * Deleting and binding also queue follow-up messages on the shared MessageQueue for other handlers
 * to process. The one piece of state shared between calls is the set of DAOs built in the
 * constructor.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.util.PinyinConverter;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.group.SnapshotGroupQuery;
import com.dranevex.message.boardat.group.SnapshotGroupRel;
import com.dranevex.message.boardat.group.UiSnapshotGroupRequest;
import com.dranevex.message.boardat.group.UiSnapshotGroupResponse;
import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.label.SnapshotLabelRel;
import com.dranevex.message.boardat.label.UiSnapshotLabelResponse;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SnapshotGroupHandler implements RequestHandler {
	/**
	 * Built once in the constructor and reused for every request. groupDao serves all operations,
	 * while snapshotDao and labelDao are only read during deleteGroup to find the affected
	 * snapshots and labels.
	 */
	private SnapshotGroupDao groupDao = null;
	private BoardSnapshotDao snapshotDao = null;
	private SnapshotLabelDao labelDao = null;

	public SnapshotGroupHandler() {
		this.groupDao = new SnapshotGroupDao();
		this.snapshotDao = new BoardSnapshotDao();
		this.labelDao = new SnapshotLabelDao();
	}

	@Override
	public MessageEnvelope handle(MessageEnvelope request) {
		MessageEnvelope response = null;

		// Names must match exactly, including case and slashes.
		switch(request.mname) {
		case "BOARD/SNAPSHOT/GROUP/LIST":
			response = this.listGroups(request);
			break;
		case "BOARD/SNAPSHOT/GROUP/COUNT":
			response = this.countGroups(request);
			break;
		case "BOARD/SNAPSHOT/GROUP/NEW":
			response = this.createGroup(request);
			break;
		case "BOARD/SNAPSHOT/GROUP/UPDATE":
			response = this.updateGroup(request);
			break;
		case "BOARD/SNAPSHOT/GROUP/DELETE":
			response = this.deleteGroup(request);
			break;
		case "BOARD/SNAPSHOT/GROUP/BIND":
			response = this.bindSnapshots(request);
			break;
		case "BOARD/SNAPSHOT/GROUP/UNBIND":
			response = this.unbindSnapshots(request);
			break;
		// An unknown message name leaves response null, so the caller gets null rather than an
		// error envelope.
		default:
			break;
		}

		return response;
	}

	private MessageEnvelope listGroups(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/LIST");

		// Every operation checks the session first. With no user, the reply carries ERROR_USER and
		// the request body is never parsed.
		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		// A null parse result and a missing argument key both end as ERROR_OTHER, but an envelope
		// is still returned.
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("query")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroupQuery query = (SnapshotGroupQuery)requestMessage.args.get("query");
			// The session user's id replaces any userid the client sent before the query reaches
			// the DAO, and this rewritten query is what gets echoed back.
			query.userid = user.userid;
			response.args.put("query", query);
			
			// The list is placed in the reply as returned by the DAO, under "grouplist".
			ArrayList<SnapshotGroup> list = this.groupDao.querySnapshotGroups(query);
			response.args.put("grouplist", list);
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope countGroups(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/COUNT");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("query")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroupQuery query = (SnapshotGroupQuery)requestMessage.args.get("query");
			query.userid = user.userid;
			response.args.put("query", query);
			
			// The reply carries the number alone; no group list is built for a count.
			int count = this.groupDao.countSnapshotGroups(query);
			response.args.put("count", count);
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope createGroup(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/NEW");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("group")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroup group = (SnapshotGroup)requestMessage.args.get("group");
			// Names only have to be unique among this user's groups, so two users may each own a
			// group with the same name.
			SnapshotGroup dupGroup = this.groupDao.getSnapshotGroupByName(group.name, user.userid);
			if (null != dupGroup) {
				//Duplicate group name.
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				//create.
				group.id = UUID.randomUUID().toString().replaceAll("-", "");
				group.create_by = user.userid;
				group.update_by = user.userid;
				// The time is in epoch milliseconds, and update_time copies the same value so a
				// new record starts with both times equal.
				group.create_time = System.currentTimeMillis();
				group.update_time = group.create_time;
				group.userid = user.userid;
				// Server-owned fields are reset, so any count, thumbnail or owner sent by the
				// client is ignored.
				group.snapshot_count = 0;
				group.thumb_path = null;
				// The pinyin form is always recomputed from the name rather than taken from the
				// request.
				group.name_pinyin = PinyinConverter.toPinyin(group.name);
				response.args.put("group", group);

				// The filled group is already in the reply, so on a failed save the client gets it
				// together with ERROR_OTHER.
				if (!this.groupDao.saveSnapshotGroup(group)) {
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope updateGroup(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/UPDATE");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("group")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroup group = (SnapshotGroup)requestMessage.args.get("group");
			SnapshotGroup dupGroup = this.groupDao.getSnapshotGroupByName(group.name, user.userid);
			// A name match is only rejected when it belongs to another group. Renaming group A to
			// its current name finds A itself and passes. Ids are compared case-insensitively.
			if (null != dupGroup && !dupGroup.id.equalsIgnoreCase(group.id)) {
				//Duplicate group name.
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				// The lookup uses both id and userid, so a group id owned by someone else counts
				// as not found and nothing is saved.
				SnapshotGroup oldGroup = this.groupDao.getSnapshotGroupById(group.id, user.userid);
				if (null == oldGroup) {
					//Group not found, cancel update.
					response.err = UiMessage.ERROR_OTHER;
				}
				else {
					//update.
					group.create_by = oldGroup.create_by;
					group.create_time = oldGroup.create_time;
					group.update_by = user.userid;
					group.update_time = System.currentTimeMillis();
					group.userid = user.userid;
					group.snapshot_count = oldGroup.snapshot_count;
					group.thumb_path = oldGroup.thumb_path;
					group.name_pinyin = PinyinConverter.toPinyin(group.name);
					response.args.put("group", group);

					if (!this.groupDao.saveSnapshotGroup(group)) {
						response.err = UiMessage.ERROR_OTHER;
					}
				}
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope deleteGroup(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/DELETE");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("group")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroup group = (SnapshotGroup)requestMessage.args.get("group");
			// The group from the request is echoed back whether or not the delete succeeds.
			response.args.put("group", group);

			// Only groupid is set on the query, so the lookup returns every snapshot in that
			// group.
			BoardSnapshotQuery query = new BoardSnapshotQuery();
			query.groupid = group.id;

			List<BoardSnapshot> list = this.snapshotDao.findSnapshots(query);
			ArrayList<String> snapshotIdList = new ArrayList<String>();
			for (BoardSnapshot snapshot : list) {
				snapshotIdList.add(snapshot.id);
			}
			// Snapshot and label lookups run before the delete, so they see the group's contents
			// as they were beforehand.
			List<SnapshotLabel> labelList = this.labelDao.queryLabelsForSnapshots(snapshotIdList);

			// On failure, nothing is queued and the error is returned.
			if (!this.groupDao.deleteSnapshotGroup(group.id, user.userid)) {
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				requestMessage.args.put("userid", user.userid);

				// With 3 snapshots carrying 2 labels, the handler queues one BOARD/SNAPSHOT/DELETE
				// listing the 3 ids, then 2 LABEL/UNBIND messages that each list the same 3 ids.
				// An empty group queues nothing.
				if (list.size() > 0) {
					UiBoardSnapshotResponse snapshotMessage = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/DELETE");
					snapshotMessage.args.put("id_list", snapshotIdList);
					// Queued messages have no sender or receiver.
					MessageQueue.getSharedInstance().enqueue(snapshotMessage, null, null);

					if (labelList.size() > 0) {
						//unbind all labels.
						for (SnapshotLabel label : labelList) {
							UiSnapshotLabelResponse labelMessage = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/UNBIND");
							SnapshotLabelRel bindRel = new SnapshotLabelRel();
							bindRel.labelid = label.id;
							// Every UNBIND message receives the same list object, holding all
							// snapshot ids from the group and not only the ones tagged with that
							// label.
							bindRel.snapshot_ids = snapshotIdList;
							labelMessage.args.put("bind_rel", bindRel);
							MessageQueue.getSharedInstance().enqueue(labelMessage, null, null);
						}
					}
				}
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope bindSnapshots(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("bind_rel")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroupRel rel = (SnapshotGroupRel)requestMessage.args.get("bind_rel");
			// The relation is echoed back before the ownership check, so it also appears in error
			// replies.
			response.args.put("bind_rel", rel);

			// Null means failure. Otherwise each entry maps a group id to a list of snapshot ids,
			// and each becomes a queued UNBIND for that group. An empty map queues nothing. Only the
			// caller's own groups are bound.
			Map<String, ArrayList<String>> removeRelMap = null == this.groupDao.getSnapshotGroupById(rel.groupid, user.userid) ? null : this.groupDao.addSnapshotsToGroup(rel.groupid, rel.snapshot_ids, user.userid);
			if (null == removeRelMap) {
				response.err = UiMessage.ERROR_OTHER;
			}
            else {
                // For a returned map {g2: [s1], g3: [s4, s5]}, the handler queues two GROUP/UNBIND
                // messages, one for g2 with s1 and one for g3 with s4 and s5.
                for (Map.Entry<String,ArrayList<String>> entry : removeRelMap.entrySet()) {
                    SnapshotGroupRel removeRel = new SnapshotGroupRel();
                    removeRel.groupid = entry.getKey();
                    removeRel.snapshot_ids = entry.getValue();
					UiSnapshotGroupResponse removeMessage = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/UNBIND");
					removeMessage.args.put("bind_rel", removeRel);
					MessageQueue.getSharedInstance().enqueue(removeMessage, null, null);
                }
            }
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope unbindSnapshots(MessageEnvelope request) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/UNBIND");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotGroupRequest requestMessage = UiSnapshotGroupRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("bind_rel")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotGroupRel rel = (SnapshotGroupRel)requestMessage.args.get("bind_rel");
			response.args.put("bind_rel", rel);

			// Only the caller's own groups are unbound.
			if (null == this.groupDao.getSnapshotGroupById(rel.groupid, user.userid) || !this.groupDao.removeSnapshotsFromGroup(rel.groupid, rel.snapshot_ids)) {
				// Reached when the group is not found for this user, in which case the || skips
				// removeSnapshotsFromGroup, or when the removal reports failure. Unbinding queues
				// no follow-up messages.
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

}
