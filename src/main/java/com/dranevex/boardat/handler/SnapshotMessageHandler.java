/*
 * Routes incoming board-snapshot messages by name to handlers that store, list, count, delete,
 * annotate or trigger snapshots for the user of the current session. An upload decodes the base64
 * image and writes the full file plus a 150x150 PNG thumbnail under dataDir/userid. It then saves
 * the record through the DAO, queues the reply on MessageQueue instead of returning it, and passes
 * the request to SynchronizeUtil. The other handlers parse the request, require a logged-in user
 * and call the DAO, then return the reply wrapped with the request's from and to. Successful
 * changes are also handed to SynchronizeUtil tagged with the userid. The DAO and data directory
 * are fixed in the constructor and shared by every call.
 */
package com.dranevex.boardat.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Base64;

import com.dranevex.boardat.database.SnapshotDao;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.synchronize.SynchronizeUtil;
import com.dranevex.boardat.wifi.MessageSender;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.snapshot.BoardSnapshotRemark;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotRequest;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SnapshotMessageHandler implements IMessageHandler {
	
	/**
	 * Created in the constructor and used by every handler except the shoot handler, which only
	 * forwards the message.
	 */
	private SnapshotDao snapshotDao = null;
	
	/**
	 * Root of the per-user snapshot folders; when it is null, uploads are ignored and return null.
	 */
	private String dataDir = null;
	
	public SnapshotMessageHandler(String dataDir){
		this.dataDir = dataDir;
		this.snapshotDao = new SnapshotDao();
	}

	@Override
	public MessageWrapper handleRequest(MessageWrapper requestWrapper) {
		MessageWrapper result = null;
		// A null result means this handler sends no direct reply: EDIT requests, unknown names and
		// uploads (which queue their own reply) all end with null.
		switch(requestWrapper.mname){
			case "BOARD/SNAPSHOT/UPLOAD":
				result = snapshotUpload(requestWrapper);
				break;
			case "BOARD/SNAPSHOT/LIST":
				result = snapshotQuery(requestWrapper);
				break;
			case "BOARD/SNAPSHOT/COUNT":
				result = snapshotCount(requestWrapper);
				break;
			case "BOARD/SNAPSHOT/DELETE":
				result = snapshotDelete(requestWrapper);
				break;
			case "BOARD/SNAPSHOT/EDIT":
				//No response for edit requests.
				break;
			// NEW and UPDATE share one method, which copies the request's mname into the response
			// so the reply carries whichever name arrived.
			case "BOARD/SNAPSHOT/REMARK/NEW":
			case "BOARD/SNAPSHOT/REMARK/UPDATE":
				result = snapshotRemarkUpdate(requestWrapper);
				break;
			case "BOARD/SNAPSHOT/REMARK/DELETE":
				result = snapshotRemarkDelete(requestWrapper);
				break;			
			case "BOARD/SNAPSHOT/SHOOT":
				result = snapshotShoot(requestWrapper);
				break;			
			default:
				break;
		}
		return result;
	}
	
	/**
	 * Relay and save a BoardSnapshot object to local database and storage.
	 * @param requestWrapper contains received message.
	 * @return always null; the response is queued to the background response queue.
	 */
	private MessageWrapper snapshotUpload(MessageWrapper requestWrapper){
		if(this.dataDir == null)return null;
		//Parse request
		UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
		// Without an "upload" argument the request is dropped silently, with no error reply.
		if(request == null || !request.args.containsKey("upload"))return null;
		BoardSnapshot snapshot = (BoardSnapshot)request.args.get("upload");
		if(snapshot == null)return null;
		//Decode
		try {
			byte[] image = Base64.decode(snapshot.base64, Base64.NO_WRAP);
			if(image != null){
				UserInfo userinfo = UserSession.getCurrentUser();
				//Full size
				String path = this.dataDir + "/" + (userinfo!=null? userinfo.userid : "null") + "/" + snapshot.name;
				String thumb_path = this.dataDir + "/" + (userinfo!=null? userinfo.userid : "null") + "/" + "Thumb_" + snapshot.name;
				File userDir = new File(this.dataDir + "/" + (userinfo!=null? userinfo.userid : "null"));
				// Both paths are canonicalised before the check, so a name containing ".." that
				// resolves outside the user folder ends the upload before anything is written.
				if(!isInsideDir(userDir, new File(path)) || !isInsideDir(userDir, new File(thumb_path)))return null;
				File f = new File(path);
				// Creates the user folder on the first upload for that user.
				if(! f.getParentFile().exists()) f.getParentFile().mkdirs();
				f.createNewFile();
				try (FileOutputStream fOut = new FileOutputStream(f)) {
					fOut.write(image);
					fOut.flush();
					// Forces the bytes to storage before decodeFile reads the same file back
					// below.
					fOut.getFD().sync();
				}
				// A blank id is replaced by a 32-character hex UUID without dashes; a non-empty id
				// from the client is kept as sent.
				if(snapshot.id == null || snapshot.id.isEmpty())snapshot.id = UUID.randomUUID().toString().replaceAll("-", "");
				snapshot.path = path;
				snapshot.userid = (userinfo!=null? userinfo.userid : null);
				//Thumbnail
				Bitmap srcbmp = BitmapFactory.decodeFile(path);
				// Center-crops and scales to 150x150; OPTIONS_RECYCLE_INPUT lets ThumbnailUtils
				// free the source bitmap once it has made the copy.
				Bitmap dstbmp = ThumbnailUtils.extractThumbnail(srcbmp, 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				File fThumb = new File(thumb_path);
				if(! fThumb.getParentFile().exists()) fThumb.getParentFile().mkdirs();
				fThumb.createNewFile();
				try (FileOutputStream fThumbOut = new FileOutputStream(fThumb)) {
					dstbmp.compress(Bitmap.CompressFormat.PNG, 100, fThumbOut);
					fThumbOut.flush();
					fThumbOut.getFD().sync();
				}
				srcbmp.recycle();
				dstbmp.recycle();
				snapshot.thumb_path = thumb_path;
				//Save to database
				if(this.snapshotDao.saveOrUpdate(snapshot)){
					//Relay
					UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/UPLOAD");
					response.args.put("upload", snapshot);
					// The reply goes on the shared queue rather than being returned, which is why
					// this method always returns null.
					MessageQueue.getSharedInstance().enqueue(response, requestWrapper.from, requestWrapper.to);
					//Synchronize
					snapshot.path = null;
					snapshot.thumb_path = null;
					request.args.put("userid", (userinfo!=null? userinfo.userid : null));
					SynchronizeUtil.getInstance().addData(request.toJson());
				}
			}
		} catch (Exception e) {
                	e.printStackTrace();
             	}
                
		return null;
	}
	
	/**
	 * Query local snapshot.
	 * @param requestWrapper contains received message.
	 * @return contains the query and the list of BoardSnapshot, or an error code.
	 */
	private MessageWrapper snapshotQuery(MessageWrapper requestWrapper){
		// The response is built first so that every error code goes back in the same envelope as a
		// normal result.
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/LIST");
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			//Need login.
			response.err = UiMessage.ERROR_USER;
		}else{
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}else{
				if(request.args.containsKey("query")){
					BoardSnapshotQuery query = (BoardSnapshotQuery) request.args.get("query");
					// The client's userid is overwritten with the session user's, so the listing
					// covers only that user's snapshots whatever the request says.
					query.userid = userinfo.userid;
					response.args.put("query", query);
					ArrayList<BoardSnapshot> list = this.snapshotDao.query(query);
					response.args.put("snapshot_list", list);
				}else{
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	/**
	 * Works like snapshotQuery but puts an int under "count" instead of a list; a missing user, a
	 * request that won't parse, or a missing "query" argument each give an error code.
	 */
	private MessageWrapper snapshotCount(MessageWrapper requestWrapper){
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/COUNT");
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			//Need login.
			response.err = UiMessage.ERROR_USER;
		}else{
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}else{
				if(request.args.containsKey("query")){
					BoardSnapshotQuery query = (BoardSnapshotQuery) request.args.get("query");
					query.userid = userinfo.userid;
					response.args.put("query", query);
					int count = this.snapshotDao.count(query);
					response.args.put("count", count);
				}else{
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}

	/**
	 * Delete local snapshot.
	 * @param requestWrapper contains received message.
	 * @return contains deleted list.
	 */
	private MessageWrapper snapshotDelete(MessageWrapper requestWrapper){
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/DELETE");
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}else{
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}else{
				if(request.args.containsKey("id_list")){
					@SuppressWarnings("unchecked")
					List<String> idList =  (List<String>) request.args.get("id_list");
					response.args.put("id_list", idList);
					// The delete is scoped to the session user's id; when it fails, the error is
					// set and nothing is synchronized.
					if(!this.snapshotDao.delete(idList, userinfo.userid)){
						response.err = UiMessage.ERROR_OTHER;
					}else{
						//Synchronize
						request.args.put("userid", userinfo.userid);
						SynchronizeUtil.getInstance().addData(request.toJson());
					}
				}else{
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	/**
	 * Save extend information about the snapshot.
	 * @param requestWrapper contains received BoardSnapshotRemark information.
	 * @return contains the updated BoardSnapshotRemark object.
	 */
	private MessageWrapper snapshotRemarkUpdate(MessageWrapper requestWrapper){
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/REMARK/UPDATE");
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}else{
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}else{
				// Echoes REMARK/NEW or REMARK/UPDATE back to the caller instead of the fixed name
				// set above.
				response.setMname(request.getMname());
				if(request.args.containsKey("remark")){
					BoardSnapshotRemark remark = (BoardSnapshotRemark) request.args.get("remark");
					response.args.put("remark", remark);
					// remark.id picks the snapshot, and the text is stored only if the DAO reports
					// success for this user.
					if(!snapshotDao.updateRemark(remark.id, remark.remark, userinfo.userid)){
						response.err = UiMessage.ERROR_OTHER;
					}else{				
						//Synchronize
						request.args.put("userid", userinfo.userid);
						SynchronizeUtil.getInstance().addData(request.toJson());					}
				}else{
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}

	/**
	 * Delete extend information about the snapshot.
	 * @param requestWrapper contains received BoardSnapshotRemark information.
	 * @return contains the affected BoardSnapshotRemark object.
	 */
	private MessageWrapper snapshotRemarkDelete(MessageWrapper requestWrapper){
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/REMARK/DELETE");
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}else{
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
			if(request == null){
				response.err = UiMessage.ERROR_OTHER;
			}else{
				if(request.args.containsKey("remark")){
					BoardSnapshotRemark remark = (BoardSnapshotRemark) request.args.get("remark");
					response.args.put("remark", remark);
					// Deleting a remark passes null as its text through the same DAO method that
					// updates remarks.
					if(!this.snapshotDao.updateRemark(remark.id, null, userinfo.userid)){
						response.err = UiMessage.ERROR_OTHER;
					}else{
						//Synchronize
						request.args.put("userid", userinfo.userid);
						SynchronizeUtil.getInstance().addData(request.toJson());
					}
				}else{
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	/**
	 * Capture a snapshot directly
	 * @param requestWrapper contains received message.
	 * @return contains the request arguments and the send result as error code.
	 */
	private MessageWrapper snapshotShoot(MessageWrapper requestWrapper){
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/SHOOT");
		UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(requestWrapper.wholeMessage);
		// The response reuses the request's argument map itself, so the caller gets its own
		// arguments echoed back.
		if(request != null)response.args = request.args;
		UserInfo userinfo = UserSession.getCurrentUser();
		if(userinfo == null){
			response.err = UiMessage.ERROR_USER;
		}else if(request == null){
			response.err = UiMessage.ERROR_OTHER;
		}else if(MessageSender.sendMessage(requestWrapper.wholeMessage)){
			response.err = UiMessage.ERROR_PENDING;
		}else{
			response.err = UiMessage.ERROR_OTHER;
		}
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	/**
	 * The separator is appended so a sibling folder that shares a prefix does not match. For dir
	 * "/d/u1", the file "/d/u10/x" fails because it doesn't start with "/d/u1/", and the dir path
	 * itself also fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath + File.separator);
	}
	

}
