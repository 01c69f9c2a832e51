/*
 * Serves the snapshot-label messages: listing, counting, creating, renaming, deleting labels and
 * attaching or detaching snapshots. handle chooses a private method by exact message name. Each
 * method checks the session user, parses the JSON body into a label request, reads one argument,
 * calls the label DAO, and returns a response envelope with the request's sender and receiver.
 * Unlike the group handler, nothing here queues follow-up messages; each request touches only the
 * label DAO built in the constructor.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.util.PinyinConverter;
import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.label.SnapshotLabelQuery;
import com.dranevex.message.boardat.label.SnapshotLabelRel;
import com.dranevex.message.boardat.label.UiSnapshotLabelRequest;
import com.dranevex.message.boardat.label.UiSnapshotLabelResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;
import java.util.UUID;

public class SnapshotLabelHandler implements RequestHandler {
	/**
	 * Created once per handler and shared by all requests it handles.
	 */
	private SnapshotLabelDao labelDao = null;

	public SnapshotLabelHandler() {
		this.labelDao = new SnapshotLabelDao();
	}

	@Override
	public MessageEnvelope handle(MessageEnvelope request) {
		MessageEnvelope response = null;

		// Dispatch uses the exact message-name string.
		switch(request.mname) {
		case "BOARD/SNAPSHOT/LABEL/LIST":
			response = this.listLabels(request);
			break;
		case "BOARD/SNAPSHOT/LABEL/COUNT":
			response = this.countLabels(request);
			break;
		case "BOARD/SNAPSHOT/LABEL/NEW":
			response = this.createLabel(request);
			break;
		case "BOARD/SNAPSHOT/LABEL/UPDATE":
			response = this.updateLabel(request);
			break;
		case "BOARD/SNAPSHOT/LABEL/DELETE":
			response = this.deleteLabel(request);
			break;
		case "BOARD/SNAPSHOT/LABEL/BIND":
			response = this.bindSnapshots(request);
			break;
		case "BOARD/SNAPSHOT/LABEL/UNBIND":
			response = this.unbindSnapshots(request);
			break;
		// Unknown names leave response null, and null is what handle returns.
		default:
			break;
		}

		return response;
	}

	private MessageEnvelope listLabels(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/LIST");

		UserInfo user = UserSession.getCurrentUser();
		// A missing session user short-circuits with ERROR_USER before the body is parsed.
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		// Failing to parse and lacking the expected key both set ERROR_OTHER, with no DAO call.
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("query")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabelQuery query = (SnapshotLabelQuery)requestMessage.args.get("query");
			// The client's userid is always overwritten with the session user's before querying,
			// and the rewritten query is echoed back.
			query.userid = user.userid;
			response.args.put("query", query);
			
			// The DAO result goes into the reply under "labellist".
			ArrayList<SnapshotLabel> list = this.labelDao.queryLabels(query);
			response.args.put("labellist", list);
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope countLabels(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/COUNT");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("query")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabelQuery query = (SnapshotLabelQuery)requestMessage.args.get("query");
			query.userid = user.userid;
			response.args.put("query", query);
			
			// Only the count is returned, next to the echoed query.
			int count = this.labelDao.countLabels(query);
			response.args.put("count", count);
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope createLabel(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/NEW");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("label")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabel label = (SnapshotLabel)requestMessage.args.get("label");
			// The duplicate check is per user, by name.
			SnapshotLabel dupLabel = this.labelDao.findLabelByName(label.name, user.userid);
			if (null != dupLabel) {
				//Duplicate label name.
				response.err = UiMessage.ERROR_OTHER;
				// Unlike group creation, a duplicate name returns the existing label in the reply,
				// so the client can see which label already has that name.
				response.args.put("label", dupLabel);
			}
			else {
				//create.
				label.id = UUID.randomUUID().toString().replaceAll("-", "");
				label.create_by = user.userid;
				label.update_by = user.userid;
				// The time is in epoch milliseconds, and update_time is set to the same instant.
				label.create_time = System.currentTimeMillis();
				label.update_time = label.create_time;
				label.userid = user.userid;
				// The snapshot count, thumbnail and owner are set on the server, overriding
				// anything in the request, and the pinyin is derived from the name.
				label.snapshot_count = 0;
				label.thumb_path = null;
				label.name_pinyin = PinyinConverter.toPinyin(label.name);
				response.args.put("label", label);

				// On a failed save the reply still contains the filled label, with ERROR_OTHER.
				if (!this.labelDao.saveLabel(label)) {
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope updateLabel(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/UPDATE");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("label")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabel label = (SnapshotLabel)requestMessage.args.get("label");
			SnapshotLabel dupLabel = this.labelDao.findLabelByName(label.name, user.userid);
			// A name match is accepted only when its id equals this label's id, ignoring case, so
			// keeping a label's own name is allowed.
			if (null != dupLabel && !dupLabel.id.equalsIgnoreCase(label.id)) {
				//Duplicate label name.
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				// Looking up by id and userid together means another user's label is treated as
				// missing and the update is cancelled.
				SnapshotLabel oldLabel = this.labelDao.findLabelById(label.id, user.userid);
				if (null == oldLabel) {
					//Label not found, cancel update.
					response.err = UiMessage.ERROR_OTHER;
				}
				else {
					//update.
					label.create_by = oldLabel.create_by;
					label.create_time = oldLabel.create_time;
					label.update_by = user.userid;
					label.update_time = System.currentTimeMillis();
					label.userid = user.userid;
					label.snapshot_count = oldLabel.snapshot_count;
					label.thumb_path = oldLabel.thumb_path;
					label.name_pinyin = PinyinConverter.toPinyin(label.name);
					response.args.put("label", label);

					if (!this.labelDao.saveLabel(label)) {
						response.err = UiMessage.ERROR_OTHER;
					}
				}
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope deleteLabel(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/DELETE");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("label")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabel label = (SnapshotLabel)requestMessage.args.get("label");
			// The request's label is echoed back whatever the delete returns.
			response.args.put("label", label);

			// Only id and userid are passed to the DAO, and unlike group deletion, no follow-up
			// messages are queued.
			if (!this.labelDao.deleteLabel(label.id, user.userid)) {
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope bindSnapshots(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/BIND");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("bind_rel")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabelRel rel = (SnapshotLabelRel)requestMessage.args.get("bind_rel");
			// The relation is echoed even when binding fails.
			response.args.put("bind_rel", rel);

			// The DAO gives a plain success flag; unlike group binding, no UNBIND messages are
			// queued for other labels. Only the caller's own labels are bound.
			if (null == this.labelDao.findLabelById(rel.labelid, user.userid) || !this.labelDao.addSnapshotsToLabel(rel.labelid, rel.snapshot_ids, user.userid)) {
				// Reached when the label is not found for this user, in which case the || skips
				// addSnapshotsToLabel, or when adding the snapshots fails.
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

	private MessageEnvelope unbindSnapshots(MessageEnvelope request) {
		UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0", "BOARD/SNAPSHOT/LABEL/UNBIND");

		UserInfo user = UserSession.getCurrentUser();
		if (null == user) {
			response.err = UiMessage.ERROR_USER;
			return new MessageEnvelope(response, request.sender, request.receiver);
		}

		UiSnapshotLabelRequest requestMessage = UiSnapshotLabelRequest.fromJson(request.json);
		if (null == requestMessage) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else if (!requestMessage.args.containsKey("bind_rel")) {
			response.err = UiMessage.ERROR_OTHER;
		}
		else {
			SnapshotLabelRel rel = (SnapshotLabelRel)requestMessage.args.get("bind_rel");
			// The relation is echoed back whether or not the unbind succeeds.
			response.args.put("bind_rel", rel);

			// Only the caller's own labels are unbound.
			if (null == this.labelDao.findLabelById(rel.labelid, user.userid) || !this.labelDao.removeSnapshotsFromLabel(rel.labelid, rel.snapshot_ids)) {
				// Set when the label is not this user's, so removal is never attempted, or when
				// removeSnapshotsFromLabel returns false.
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		return new MessageEnvelope(response, request.sender, request.receiver);
	}

}
