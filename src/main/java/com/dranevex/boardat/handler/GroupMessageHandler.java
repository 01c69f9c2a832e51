/*
 * Serves the snapshot-group requests from the UI and stores groups and their snapshot bindings
 * through one GroupDao. Every operation follows the same order. It requires a logged-in user from
 * UserSession (else ERROR_USER), parses the request JSON, and requires the expected args key (else
 * ERROR_OTHER). It then calls the DAO with that user's id. Each successful change is re-serialized
 * with the user id added and queued to SynchronizeUtil, while list and count only read. Replies
 * carry the request's from and to and a version "1.0" response named after the operation.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.GroupDao;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.synchronize.SynchronizeUtil;
import com.dranevex.boardat.util.PinyinConverter;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.group.SnapshotGroupQuery;
import com.dranevex.message.boardat.group.SnapshotGroupRel;
import com.dranevex.message.boardat.group.UiSnapshotGroupRequest;
import com.dranevex.message.boardat.group.UiSnapshotGroupResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;
import java.util.UUID;

public class GroupMessageHandler implements IMessageHandler {
	private GroupDao groupDao = null;
	
	public GroupMessageHandler(){
		groupDao = new GroupDao();
	}
	
	@Override
	public MessageWrapper handleRequest(MessageWrapper requestWrapper) {
		// Unknown message names fall through the switch, and null is returned.
		MessageWrapper result = null;
		
		switch(requestWrapper.mname) {
		case "BOARD/SNAPSHOT/GROUP/DELETE":
			result = groupDelete(requestWrapper);
			break;
			
		case "BOARD/SNAPSHOT/GROUP/NEW":
			result = groupNew(requestWrapper);
			break;
			
		case "BOARD/SNAPSHOT/GROUP/BIND":
			result = groupBind(requestWrapper);
			break;
			
		case "BOARD/SNAPSHOT/GROUP/LIST":
			result = groupQuery(requestWrapper);
			break;
			
		case "BOARD/SNAPSHOT/GROUP/UNBIND":
			result = groupUnbind(requestWrapper);
			break;
			
		case "BOARD/SNAPSHOT/GROUP/UPDATE":
			result = groupUpdate(requestWrapper);
			break;
			
		case "BOARD/SNAPSHOT/GROUP/COUNT":
			result = groupCount(requestWrapper);
			break;
		};
		
		return result;
	}
	
	private MessageWrapper groupQuery(MessageWrapper requestWrapper){
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/LIST");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("query")){
				SnapshotGroupQuery query = (SnapshotGroupQuery)request.args.get("query");
				// The user id from the session overwrites whatever the client put in the query, so
				// the DAO query is keyed on the logged-in user's id.
				query.userid = userinfo.userid;
				
				// The adjusted query is echoed back alongside the result list under "grouplist".
				response.args.put("query", query);
				
				ArrayList<SnapshotGroup> list = groupDao.query(query);
				response.args.put("grouplist", list);
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper groupCount(MessageWrapper requestWrapper){
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/COUNT");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("query")){
				SnapshotGroupQuery query = (SnapshotGroupQuery)request.args.get("query");
				query.userid = userinfo.userid;
				
				response.args.put("query", query);
				
				// This uses the same user scoping as the list query; the DAO returns only a
				// number, stored under "count".
				int count = groupDao.count(query);
				response.args.put("count", count);
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper groupNew(MessageWrapper requestWrapper){
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/NEW");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("group")){
				SnapshotGroup group = (SnapshotGroup)request.args.get("group");
				
				// Names must be unique per user: an exact-name match for this user rejects the
				// request with ERROR_OTHER before anything is written.
				SnapshotGroup existGroup = groupDao.findByExactName(group.name, userinfo.userid);
				if(existGroup != null){
					response.err = UiMessage.ERROR_OTHER;
				}
				else{
					// The server assigns every bookkeeping field. A random UUID string has its
					// four hyphens removed, so a 36-character UUID becomes a 32-character id. The
					// creator and updater are the current user, both times equal the same
					// millisecond clock reading, and a new group starts with zero snapshots.
					group.id = UUID.randomUUID().toString().replaceAll("-","");
					group.create_by = userinfo.userid;
					group.update_by = userinfo.userid;
					group.create_time = System.currentTimeMillis();
					group.update_time = group.create_time;
					group.userid = userinfo.userid;
					group.snapshot_count = 0;
					// name_pinyin is derived from the name here, so the stored and synced copies
					// carry it.
					group.name_pinyin = PinyinConverter.toPinyin(group.name);
					
					// The group is put in the reply before saving, so it is echoed even when the
					// save fails.
					response.args.put("group", group);
					
					if(groupDao.saveOrUpdate(group) == false){
						response.err = UiMessage.ERROR_OTHER;
					}
					else{
						// Only after a successful save is the request, with the user id added,
						// queued for synchronization.
						request.args.put("userid", userinfo.userid);
						request.args.put("group", group);  // put the completed group back, including name_pinyin and other extra information
						SynchronizeUtil.getInstance().addData(request.toJson());
					}
				}
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper groupUpdate(MessageWrapper requestWrapper){
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/UPDATE");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("group")){
				SnapshotGroup group = (SnapshotGroup)request.args.get("group");
				
				// An update requires an existing group with this id for this user; an unknown id
				// gives ERROR_OTHER.
				SnapshotGroup existGroup = groupDao.findById(group.id, userinfo.userid);
				if(existGroup == null){
					response.err = UiMessage.ERROR_OTHER;
				}
				else{
					// Creation fields and snapshot_count are taken from the stored row, not from
					// the client, so an update keeps them. Only update_by, update_time, userid and
					// name_pinyin are recomputed.
					group.create_by = existGroup.create_by;
					group.create_time = existGroup.create_time;
					group.update_by = userinfo.userid;
					group.update_time = System.currentTimeMillis();
					group.userid = userinfo.userid;
					group.snapshot_count = existGroup.snapshot_count;
					group.name_pinyin = PinyinConverter.toPinyin(group.name);
					
					response.args.put("group", group);
					
					// As with a new group, the sync entry is queued only when saveOrUpdate
					// succeeds.
					if(groupDao.saveOrUpdate(group) == false){
						response.err = UiMessage.ERROR_OTHER;
					}
					else{
						request.args.put("userid", userinfo.userid);
						request.args.put("group", group);	// put the completed group back, including name_pinyin and other extra information
						SynchronizeUtil.getInstance().addData(request.toJson());
					}
				}
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}

	private MessageWrapper groupDelete(MessageWrapper requestWrapper) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/DELETE");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("group")){
				SnapshotGroup group = (SnapshotGroup)request.args.get("group");
				
				// Only group.id is used for the delete; the whole group object is echoed back.
				response.args.put("group", group);
				
				// A false delete result gives ERROR_OTHER, and nothing is queued for
				// synchronization.
				if(groupDao.delete(group.id, userinfo.userid) == false){
					response.err = UiMessage.ERROR_OTHER;
				}
				else{
					// The queued entry is the original delete request plus the user id.
					request.args.put("userid", userinfo.userid);
					SynchronizeUtil.getInstance().addData(request.toJson());
				}
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper groupBind(MessageWrapper requestWrapper) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("bind_rel")){
				// A bind relation names one group id and the snapshot ids to attach; both are
				// passed to the DAO in a single call with the user id.
				SnapshotGroupRel rel = (SnapshotGroupRel)request.args.get("bind_rel");
				
				response.args.put("bind_rel", rel);
				
				// A failure gives ERROR_OTHER; on success the request is queued for
				// synchronization with userid added.
				if(groupDao.bind(rel.groupid, rel.snapshot_ids, userinfo.userid) == false){
					response.err = UiMessage.ERROR_OTHER;
				}
				else{
					request.args.put("userid", userinfo.userid);
					SynchronizeUtil.getInstance().addData(request.toJson());
				}
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper groupUnbind(MessageWrapper requestWrapper) {
		UiSnapshotGroupResponse response = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/UNBIND");
		
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}
		else{
			UiSnapshotGroupRequest request = UiSnapshotGroupRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}
			else if(request.args.containsKey("bind_rel")){
				SnapshotGroupRel rel = (SnapshotGroupRel)request.args.get("bind_rel");
				
				response.args.put("bind_rel", rel);
				
				// This mirrors bind: the same relation shape is passed to unbind, and only a
				// success is queued for synchronization.
				if(groupDao.unbind(rel.groupid, rel.snapshot_ids, userinfo.userid) == false){
					response.err = UiMessage.ERROR_OTHER;
				}
				else{
					request.args.put("userid", userinfo.userid);
					SynchronizeUtil.getInstance().addData(request.toJson());
				}
			}
			else{
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
}
