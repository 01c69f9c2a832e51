/*
 * Handles the BOARD/SNAPSHOT message family by dispatching each envelope on its message name to a
 * private handler. Every handler answers with a UiBoardSnapshotResponse addressed back to the
 * request's sender and receiver. Image saving runs in three public entry points: saveSnapshot,
 * saveBitmapSnapshot and saveFromBase64. Each one writes a full image and a 150x150 thumbnail
 * under storageDir/<userid>/, stores the record through BoardSnapshotDao and may bind the snapshot
 * to a group through SnapshotGroupDao. The phone side learns about these changes through messages
 * enqueued on the shared MessageQueue. Deleting snapshots broadcasts UNBIND messages for every
 * group and label found for the deleted ids.
 */
package com.dranevex.boardat.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.network.DeviceSender;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.mqtt.MqttConnectionManager;
import com.dranevex.boardat.mqtt.MqttConverter;
import com.dranevex.boardat.mqtt.UiMqttMessage;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.util.PinyinConverter;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.group.SnapshotGroupRel;
import com.dranevex.message.boardat.group.UiSnapshotGroupResponse;
import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.label.SnapshotLabelRel;
import com.dranevex.message.boardat.label.UiSnapshotLabelResponse;
import com.dranevex.message.boardat.pot.UiPotRequest;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.snapshot.BoardSnapshotRemark;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotRequest;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 投影截图 - 消息处理器
 * 处理所有图片相关的消息请求
 */
public class BoardSnapshotHandler implements RequestHandler {
	
	/**
	 * One DAO instance per table, created once in the constructor and shared by every handler
	 * method.
	 */
	private BoardSnapshotDao snapshotDao = null;
	private SnapshotGroupDao groupDao = null;
	private SnapshotLabelDao labelDao = null;
	
	/**
	 * Root folder for image files; handleUpload refuses to run while it is null, and every path
	 * below is built as storageDir + "/" + userid + "/" + file name.
	 */
	private String storageDir = null;
	/**
	 * Builds file names from the current time down to milliseconds, using dots instead of colons
	 * in the time part, so two saves in different milliseconds get different names.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS", Locale.CHINESE);
	
	/**
	 * storageDir is taken as given; no folder is created here, because each save creates the user
	 * folder on demand.
	 */
	public BoardSnapshotHandler(String storageDir) {
		this.storageDir = storageDir;
		
		this.snapshotDao = new BoardSnapshotDao();
		this.groupDao = new SnapshotGroupDao();
		this.labelDao = new SnapshotLabelDao();
	}
	
	/**
	 * Returns null for any message name not listed below, so the caller sends no reply for unknown
	 * names.
	 */
	@Override
	public MessageEnvelope handle(MessageEnvelope msg) {
		MessageEnvelope ret = null;
		// REMARK/NEW and REMARK/UPDATE share one handler, which echoes req.mname so the reply
		// keeps the name that was requested.
		switch (msg.mname) {
		case "BOARD/SNAPSHOT/UPLOAD":
			ret = this.handleUpload(msg);
			break;
		case "BOARD/SNAPSHOT/LIST":
			ret = this.handleList(msg);
			break;
		case "BOARD/SNAPSHOT/COUNT":
			ret = this.handleCount(msg);
			break;
		case "BOARD/SNAPSHOT/DELETE":
			ret = this.handleDelete(msg);
			break;
		case "BOARD/SNAPSHOT/SHOOT":
			ret = this.handleShoot(msg);
			break;
		case "BOARD/SNAPSHOT/REMARK/NEW":
		case "BOARD/SNAPSHOT/REMARK/UPDATE":
			// 新增(修改)备注
			ret = this.handleRemarkUpdate(msg);
			break;
		case "BOARD/SNAPSHOT/REMARK/DELETE":
			// 删除备注
			ret = this.handleRemarkDelete(msg);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * 将位图按照最大尺寸进行等比缩放
	 * @param source 原始图片
	 * @param maxWidth 最大宽
	 * @param maxHeight 最大高
	 */
	public static Bitmap scaleToFit(Bitmap source, int maxWidth, int maxHeight) {
		// Example: for a 3840x2160 source and a 1920x1920 limit, scaleW is 0.5 and scaleH is about
		// 0.89, so the smaller 0.5 is used and the result is 1920x1080.
		float scaleW = (float)maxWidth / source.getWidth();
		float scaleH = (float)maxHeight / source.getHeight();
		Matrix matrix = new Matrix();
		// Scaling happens only when one side is larger than its limit; an 800x600 source with a
		// 1920 limit keeps an identity matrix and is copied at its own size, never enlarged.
		if (scaleW < 1 || scaleH < 1) {
			if (scaleW < scaleH) {
				matrix.postScale(scaleW, scaleW);
			}
			else {
				matrix.postScale(scaleH, scaleH);
			}
		}
		// The whole source is passed with the matrix; with an identity matrix, Bitmap.createBitmap
		// may hand back the source object itself instead of a copy.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * 将位图等比缩放并按中心裁剪
	 * @param source 原始图片
	 * @param width 新图片宽度
	 * @param height 新图片高度
	 */
	public static Bitmap cropToCenter(Bitmap source, int width, int height) {
		// Scales the source so it covers the target on both sides, then cuts the centred source
		// region that maps onto exactly width x height.
		float scaleW = (float)width / source.getWidth();
		float scaleH = (float)height / source.getHeight();
		Matrix matrix = new Matrix();
		// The larger factor is used so that neither side falls short of the target; the extra
		// length on the other side is cropped away.
		float scale = (scaleW > scaleH) ? scaleW : scaleH;
		matrix.postScale(scale, scale);
		// x and y are the crop size in source pixels, and they become width and height once
		// scaled. Example: a 1920x1080 source and a 150x150 target give scale = 150/1080, so x and
		// y come out at about 1080.
		int x = (int) Math.floor(width / scale);
		int y = (int) Math.floor(height / scale);
		// With that example the offsets are (1920-1080)/2 = 420 and 0, so the middle 1080x1080
		// square is kept and scaled to 150x150.
		return Bitmap.createBitmap(source, (source.getWidth() - x) / 2, (source.getHeight() - y) / 2, x, y, matrix, true);
	}

	/**
	 * 读取图片，并将其缩放为指定尺寸
	 * @param path 文件路径
	 */
	private static Bitmap decodeScaled(String path, int width, int height) {
		// Decodes the file at full size; inJustDecodeBounds is false, so pixels are loaded and not
		// only the bounds.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inJustDecodeBounds = false;
		// BitmapFactory.decodeFile returns null when the file cannot be decoded; cropToCenter then
		// throws, so callers must catch exceptions.
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		// 将原始图片裁剪为指定尺寸
		bitmap = cropToCenter(bitmap, width, height);
		return bitmap;
	}
	
	// 保存投影截图
	public BoardSnapshot saveSnapshot(Bitmap snapshot, String groupId, UserInfo user) {
		// Returns the saved record, or null when an argument is missing, a file write or the
		// database save fails, or any exception is thrown.
		if (snapshot == null || groupId == null || user == null) {
			return null;
		}
		Bitmap scaled = null;
		Bitmap thumbnail = null;
		Bitmap fittedThumbnail = null;
		BoardSnapshot ret = null;
		
		try {
			// 拼装截图对象（不保存图像数据）
            ret = new BoardSnapshot();
            // Ids are random UUIDs without dashes; the same format is used for group ids below.
            ret.id = UUID.randomUUID().toString().replaceAll("-", "");
            ret.create_by = user.userid;
            ret.create_time = System.currentTimeMillis();
            ret.update_by = user.userid;
            ret.update_time = ret.create_time;
            ret.remark = "";
            // The file name comes only from the current time; the thumbnail reuses it with a
            // Thumb_ prefix, so the two files stay paired.
            ret.name = this.dateFormat.format(new Date()) + ".jpg";
            ret.userid = user.userid;
            ret.flag = null;
            ret.base64 = null;
            
            // 计算新的图片尺寸（等比压缩）
            // 保存原始图片
            scaled = BoardSnapshotHandler.scaleToFit(snapshot, 1920, 1920);
            if (scaled != null) {
	            // Files go into a per-user subfolder.
	            String path = storageDir + "/" + (user != null ? user.userid : "null") + "/" + ret.name;
				File file = new File(path);
				// 如果上级路径不存在，则创建
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				// flush and then getFD().sync() force the bytes to the storage device before the
				// path is recorded, so a stored record does not point at a half-written file.
				try (FileOutputStream os = new FileOutputStream(file)) {
					scaled.compress(Bitmap.CompressFormat.JPEG, 70, os);
					os.flush();
					os.getFD().sync();
				}
				ret.path = path;
            }
            
            // 计算符合最大值的缩略图尺寸
            fittedThumbnail = BoardSnapshotHandler.scaleToFit(scaled, 150, 150);
            if (fittedThumbnail != null) {
            	// 生成符合标准尺寸的缩略图
            	thumbnail = BoardSnapshotHandler.cropToCenter(scaled, 150, 150);
            	String path = storageDir + "/" + (user != null ? user.userid : "null") + "/Thumb_" + ret.name;
				File file = new File(path);
				// 如果上级路径不存在，则创建
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				try (FileOutputStream os = new FileOutputStream(file)) {
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.getFD().sync();
				}
				ret.thumb_path = path;
            }
            
            // 保存截图记录到数据库
            if (this.snapshotDao.saveSnapshot(ret)) {
    			// 将投影截图数据对象发送给手机端
    			UiBoardSnapshotResponse msg_snapshot = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/UPLOAD");
    			// Reached only after the database save succeeds; the full record, with base64
    			// null, is queued for the phone side.
    			msg_snapshot.args.put("upload", ret);
    			// 追加本地投影标识
    			msg_snapshot.args.put("source", "local");
				// The source key set to local marks a snapshot that was captured on this device.
				MessageQueue.getSharedInstance().enqueue(msg_snapshot, null, null);
				// 如果该截图需要自动加入到分组中
				if (groupId != null && !groupId.isEmpty()) {
					// 获取指定分组
					SnapshotGroup group = this.groupDao.getSnapshotGroupById(groupId, user.userid);
					// This path looks the group up by its id only; an unknown id leaves the
					// snapshot ungrouped, and no group is created.
					if (group != null) {
						// 构造图片和分组关系对象
						ArrayList<String> ids = new ArrayList<String>();
						ids.add(ret.id);
						// 将该截图添加到指定的分组中
						Map<String, ArrayList<String>> groups = this.groupDao.addSnapshotsToGroup(group.id, ids, user.userid);
						// A null map from addSnapshotsToGroup is treated as failure, and then no
						// BIND message is sent; the snapshot stays saved either way.
						if (groups != null) {
							SnapshotGroupRel rel = new SnapshotGroupRel();
							rel.groupid = group.id;
							rel.snapshot_ids = ids;
							// 将绑定关系发送给手机端
							UiSnapshotGroupResponse msg_rel = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");
							msg_rel.args.put("bind_rel", rel);
							MessageQueue.getSharedInstance().enqueue(msg_rel, null, null);
						}
					}
				}
            }
            else {
            	// 保存记录失败
            	ret = null;
            }
		}
		catch (Exception e) {
			// Any failure, including a file write, turns the result into null even if earlier
			// steps already wrote files or sent messages.
			e.printStackTrace();
			ret = null;
		}
		finally {
			// 释放图片资源
			if (scaled != null) {
				// Recycled in every outcome, because the returned record holds only paths and
				// never the bitmaps.
				scaled.recycle();
			}
			if (thumbnail != null) {
				thumbnail.recycle();
			}
			if (fittedThumbnail != null) {
				fittedThumbnail.recycle();
			}
		}
		return ret;
	}
	
	// 保存投影截图
	public boolean saveBitmapSnapshot(Bitmap snapshot, String group_name, String meetingid, UserInfo user, String remark) {
		// Unlike saveSnapshot, groups are chosen by meeting id, and a missing group is created
		// under group_name. Returns true only when the database record is saved.
		if (snapshot == null || group_name == null || user == null) {
			return false;
		}
		boolean ret = false;
		Bitmap scaled = null;
		Bitmap thumbnail = null;
		try {
			// 拼装截图对象（不保存图像数据）
            BoardSnapshot snap = new BoardSnapshot();
            snap.id = UUID.randomUUID().toString().replaceAll("-", "");
            snap.create_by = user.userid;
            snap.create_time = System.currentTimeMillis();
            snap.update_by = user.userid;
            snap.update_time = snap.create_time;
            // A null remark is stored as an empty string.
            snap.remark = (remark != null) ? remark : "";
            snap.name = this.dateFormat.format(new Date()) + ".jpg";
            snap.userid = user.userid;
            snap.flag = null;
            snap.base64 = null;
            
            // 计算新的图片尺寸（等比压缩）
            // 保存原始图片
            scaled = BoardSnapshotHandler.scaleToFit(snapshot, 1920, 1920);
            if (scaled != null) {
	            String path = storageDir + "/" + (user != null ? user.userid : "null") + "/" + snap.name;
				File file = new File(path);
				// 如果上级路径不存在，则创建
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				try (FileOutputStream os = new FileOutputStream(file)) {
					// Quality 100 keeps the most detail at the cost of a larger file.
					scaled.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.getFD().sync();
				}
				snap.path = path;
            }
			
			// 生成缩略图
			thumbnail = BoardSnapshotHandler.cropToCenter(scaled, 150, 150);
			String path = storageDir + "/" + (user != null ? user.userid : "null") + "/Thumb_" + snap.name;
			File file = new File(path);
			// 如果上级路径不存在，则创建
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			try (FileOutputStream os = new FileOutputStream(file)) {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
				os.getFD().sync();
			}
			snap.thumb_path = path;
            
            // 保存截图记录到数据库
            if (this.snapshotDao.saveSnapshot(snap)) {
    			// 将投影截图数据对象发送给手机端
    			UiBoardSnapshotResponse msg_snapshot = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/UPLOAD");
    			// This upload message carries no source key, unlike the one from saveSnapshot.
    			msg_snapshot.args.put("upload", snap);
   				MessageQueue.getSharedInstance().enqueue(msg_snapshot, null, null);
   				// 如果该截图需要自动加入到分组中
   				if (group_name != null && !group_name.isEmpty() && meetingid != null && !meetingid.isEmpty()) {
   					// 获取指定分组
   					SnapshotGroup group = this.groupDao.getSnapshotGroupByMeetingId(meetingid, user.userid);
   					// A group is matched by meetingid and the current user; group_name is used
   					// only if a new group has to be created.
   					if (group != null) {
   						// 构造图片和分组关系对象
   						ArrayList<String> ids = new ArrayList<String>();
   						ids.add(snap.id);
   						// 将该截图添加到指定的分组中
   						Map<String, ArrayList<String>> groups = this.groupDao.addSnapshotsToGroup(group.id, ids, user.userid);
   						if (groups != null) {
   							SnapshotGroupRel rel = new SnapshotGroupRel();
   							rel.groupid = group.id;
   							rel.snapshot_ids = ids;
   							// 将绑定关系发送给手机端
   							UiSnapshotGroupResponse msg_rel = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");
   							msg_rel.args.put("bind_rel", rel);
   							MessageQueue.getSharedInstance().enqueue(msg_rel, null, null);
   						}
   					}
   					else {
   						// 如果指定分组不存在，则自动创建新的分组
   						SnapshotGroup new_group = new SnapshotGroup();
   						// A fresh group starts with snapshot_count 0; the bind call below adds
   						// this snapshot to it.
   						new_group.id = UUID.randomUUID().toString().replaceAll("-", "");
   						new_group.create_by = user.userid;
   						new_group.update_by = user.userid;
   						new_group.create_time = System.currentTimeMillis();
   			            new_group.update_time = new_group.create_time;
   			            new_group.name = group_name;
   			            // The pinyin form of the name is stored beside it.
   			            new_group.name_pinyin = PinyinConverter.toPinyin(new_group.name);
   			            new_group.userid = user.userid;
   			            // The NEW message goes out before the BIND message, so the phone side has
   			            // the group before it receives the relation.
   			            new_group.snapshot_count = 0;
   			            new_group.meetingid = meetingid;
   			            // 保存新的分组
   			            if (this.groupDao.saveSnapshotGroup(new_group)) {
   			            	// 将新的分组发送给手机端
   			            	UiSnapshotGroupResponse msg_group = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/NEW");
   			            	msg_group.args.put("group", new_group);
   			            	MessageQueue.getSharedInstance().enqueue(msg_group, null, null);
   			            	// 构造图片和分组关系对象
   							ArrayList<String> imgids = new ArrayList<String>();
   							imgids.add(snap.id);
   			            	// 将该截图添加到新的分组中
   			            	Map<String, ArrayList<String>> new_groups = this.groupDao.addSnapshotsToGroup(new_group.id, imgids, user.userid);
   			            	if (new_groups != null) {
   			            		SnapshotGroupRel new_rel = new SnapshotGroupRel();
								new_rel.groupid = new_group.id;
								new_rel.snapshot_ids = imgids;
								// 将绑定关系发送给手机端
								UiSnapshotGroupResponse msg_bind = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");
								msg_bind.args.put("bind_rel", new_rel);
								MessageQueue.getSharedInstance().enqueue(msg_bind, null, null);
   			            	}
   			            }
   					}
   				}
                // Success depends only on the database save; a failure while grouping or binding
                // still returns true.
                ret = true;
            }
			
		} catch (Exception e) {
			e.printStackTrace();
			// An exception after the record was saved still makes the result false.
			ret = false;
		} finally {
			// 释放图片资源
			if (scaled != null) {
				scaled.recycle();
			}
			if (thumbnail != null) {
				thumbnail.recycle();
			}
		}
		return ret;
	}
	
	/**
	 * Stores an image that arrives as Base64 in snap.base64 and fills in snap.path and
	 * snap.thumb_path. The caller sets snap.id and snap.name. Unlike the bitmap savers, no UPLOAD
	 * message is enqueued here; handleUpload returns the record in its reply instead.
	 */
	public boolean saveFromBase64(BoardSnapshot snap, String group_name, String meetingid, UserInfo user) {
		boolean ret = false;
		if (snap != null && user != null && (snap.base64 != null && !snap.base64.isEmpty())) {
			try {
				// NO_WRAP matches input without line breaks. Malformed Base64 throws
				// IllegalArgumentException, which the catch below turns into false.
				byte[] bytes = Base64.decode(snap.base64, Base64.NO_WRAP);
				if (bytes != null) {
		            String path = storageDir + "/" + (user != null ? user.userid : "null") + "/" + snap.name;
					File file = new File(path);
					// 如果上级路径不存在，则创建
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					try (FileOutputStream os = new FileOutputStream(file)) {
						// The decoded bytes are written unchanged, so the file keeps whatever
						// format the client sent, whatever its extension.
						os.write(bytes);
						os.flush();
						os.getFD().sync();
					}
					snap.path = path;
					// 生成缩略图
					Bitmap bitmap = BoardSnapshotHandler.decodeScaled(path, 150, 150);
					String filename = snap.name;
					// Strips the extension so the thumbnail always ends in .png. Example:
					// 12.30.00.000.jpg gives Thumb_12.30.00.000.png.
					int pos = snap.name.lastIndexOf(".");
					if (pos >= 0) {
						filename = snap.name.substring(0, pos);
					}
					path = storageDir + "/" + (user != null ? user.userid : "null") + "/Thumb_" + filename + ".png";
					file = new File(path);
					// 如果上级路径不存在，则创建
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					try (FileOutputStream thumbOut = new FileOutputStream(file)) {
						// PNG is lossless, so the quality argument 100 has no effect here.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
						thumbOut.flush();
						thumbOut.getFD().sync();
					}
					bitmap.recycle();
					snap.thumb_path = path;
					// The database record is saved only after both files are on disk.
					if (this.snapshotDao.saveSnapshot(snap)) {
						// 如果该截图需要自动加入到分组中
						if (group_name != null && !group_name.isEmpty() && meetingid != null && !meetingid.isEmpty()) {
							// 获取指定分组
							SnapshotGroup group = this.groupDao.getSnapshotGroupByMeetingId(meetingid, user.userid);
							if (group != null) {
								// 构造图片和分组关系对象
								ArrayList<String> ids = new ArrayList<String>();
								ids.add(snap.id);
								// 将该截图添加到指定的分组中
								Map<String, ArrayList<String>> groups = this.groupDao.addSnapshotsToGroup(group.id, ids, user.userid);
								if (groups != null) {
									SnapshotGroupRel rel = new SnapshotGroupRel();
									rel.groupid = group.id;
									rel.snapshot_ids = ids;
									// 将绑定关系发送给手机端
									UiSnapshotGroupResponse msg_rel = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");
									msg_rel.args.put("bind_rel", rel);
									MessageQueue.getSharedInstance().enqueue(msg_rel, null, null);
								}
							}
							else {
								// 如果指定分组不存在，则自动创建新的分组
								SnapshotGroup new_group = new SnapshotGroup();
								new_group.id = UUID.randomUUID().toString().replaceAll("-", "");
								new_group.create_by = user.userid;
								new_group.update_by = user.userid;
								new_group.create_time = System.currentTimeMillis();
							    new_group.update_time = new_group.create_time;
							    new_group.name = group_name;
							    new_group.name_pinyin = PinyinConverter.toPinyin(new_group.name);
							    new_group.userid = user.userid;
							    new_group.snapshot_count = 0;
							    new_group.meetingid = meetingid;
							    // 保存新的分组
							    if (this.groupDao.saveSnapshotGroup(new_group)) {
							    	// 将新的分组发送给手机端
							    	UiSnapshotGroupResponse msg_group = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/NEW");
							    	msg_group.args.put("group", new_group);
							    	MessageQueue.getSharedInstance().enqueue(msg_group, null, null);
							    	// 构造图片和分组关系对象
									ArrayList<String> imgids = new ArrayList<String>();
									imgids.add(snap.id);
							    	// 将该截图添加到新的分组中
							    	Map<String, ArrayList<String>> new_groups = this.groupDao.addSnapshotsToGroup(new_group.id, imgids, user.userid);
							    	if (new_groups != null) {
							    		SnapshotGroupRel new_rel = new SnapshotGroupRel();
										new_rel.groupid = new_group.id;
										new_rel.snapshot_ids = imgids;
										// 将绑定关系发送给手机端
										UiSnapshotGroupResponse msg_bind = new UiSnapshotGroupResponse("1.0", "BOARD/SNAPSHOT/GROUP/BIND");
										msg_bind.args.put("bind_rel", new_rel);
										MessageQueue.getSharedInstance().enqueue(msg_bind, null, null);
							    	}
							    }
							}
						}
						// As in saveBitmapSnapshot, grouping failures do not change the true
						// result.
						ret = true;
					}
				}
			} catch (Exception e) {
				// Failures are only logged; ret stays false.
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	// 处理上传请求
	private MessageEnvelope handleUpload(MessageEnvelope req) {
		// Without a storage folder, no reply at all is produced, unlike the error replies used
		// elsewhere.
		if (this.storageDir == null) {
			return null;
		}
		// An unparsable request also yields null instead of an error response.
		UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
		if (request == null) {
			// 返回空指针
			return null;
		}
		
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/UPLOAD");
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		// The error reply still goes back through the envelope at the end.
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 获取指定参数
			BoardSnapshot snap = (BoardSnapshot) request.args.get("upload");
			if (snap == null) {
				// 请求参数不完整
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				// 从请求消息中取出会议号和会议ID，此信息只用于添加到自动分组
				String meetingNumber = (String) request.args.get("meeting_number");
				// meeting_number becomes the name of an auto-created group, and meetingid selects
				// the group; both are optional.
				String meetingId = (String) request.args.get("meetingid");
				// 补充参数
				snap.id = UUID.randomUUID().toString().replaceAll("-", "");
	            snap.create_by = user.userid;
	            snap.create_time = System.currentTimeMillis();
	            snap.update_by = user.userid;
	            snap.update_time = snap.create_time;
	            snap.userid = user.userid;
	            if (snap.remark == null) {
	            	snap.remark = "";
	            }
	            if (snap.name != null) {
	            	// The client name supplies only the extension, and the rest is replaced by the
	            	// time-based name. Example: photo.jpeg becomes <time>.jpeg.
	            	int pos = snap.name.lastIndexOf(".");
	            	if (pos >= 0) {
	            		// 以当前时间为图片文件命名
		            	String extension = snap.name.substring(pos);
		            	// An extension holding a path separator, such as .a/b, is replaced by
		            	// .png, so the final name cannot point into another folder through its
		            	// extension.
		            	if (extension.indexOf('/') >= 0 || extension.indexOf('\\') >= 0) {
		            		extension = ".png";
		            	}
		            	snap.name = this.dateFormat.format(new Date()) + extension;
	            	}
	            }
	            else {
	            	// 以当前时间为图片文件命名
	            	snap.name = this.dateFormat.format(new Date()) + ".png";
	            }
				// 保存文件和记录
				if (this.saveFromBase64(snap, meetingNumber, meetingId, user)) {
					// 清空Base64图片数据，不随响应返回
					snap.base64 = null;
					// The reply carries the stored record, including path and thumb_path, without
					// the image data.
					response.args.put("upload", snap);
				}
				else {
					// 保存图片失败
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		// Every outcome except the two early nulls returns an envelope, whether or not err is set.
		return new MessageEnvelope(response, req.sender, req.receiver);
	}
	
	/**
	 * Replies with snapshot_list from the DAO for the query sent by the client; a request without
	 * a query key gets ERROR_OTHER.
	 */
	private MessageEnvelope handleList(MessageEnvelope req) {
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/LIST");
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 获取指定参数
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
			if (request == null) {
				// 请求参数不完整
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				boolean isOk = false;
				// 处理不同类型的请求
				if (request.args.containsKey("query")) {
					BoardSnapshotQuery query = (BoardSnapshotQuery) request.args.get("query");
					// 强制使用当前用户作为查询参数
					query.userid = user.userid;
					// userid was overwritten just before, so the echoed query and the lookup
					// always carry the caller's userid, whatever the client sent.
					response.args.put("query", query);
					// 查找所有符合条件的截图
					ArrayList<BoardSnapshot> snapshots = this.snapshotDao.findSnapshots(query);
					// The list is passed on exactly as the DAO returns it.
					response.args.put("snapshot_list", snapshots);
					isOk = true;
				}
				// The empty branch keeps the same shape as the other handlers; only a missing
				// query sets an error.
				if (isOk) {
					// OK
				}
				else {
					// 请求参数不完整
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, req.sender, req.receiver);
	}
	
	/**
	 * Same flow as handleList, but the reply carries only the count.
	 */
	private MessageEnvelope handleCount(MessageEnvelope req) {
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/COUNT");
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 获取指定参数
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
			if (request == null) {
				// 请求参数不完整
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				boolean isOk = false;
				// 处理不同类型的请求
				if (request.args.containsKey("query")) {
					BoardSnapshotQuery query = (BoardSnapshotQuery) request.args.get("query");
					// 强制使用当前用户作为查询参数
					query.userid = user.userid;
					// The query echoed in the reply shows the userid that was forced for the
					// count.
					response.args.put("query", query);
					// 统计符合条件的截图数量
					int count = this.snapshotDao.countSnapshots(query);
					response.args.put("count", count);
					isOk = true;
				}
				if (isOk) {
					// OK
				}
				else {
					// 请求参数不完整
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, req.sender, req.receiver);
	}
	
	/**
	 * Deletes the listed snapshots of the current user and tells the phone side which group and
	 * label relations went away.
	 */
	private MessageEnvelope handleDelete(MessageEnvelope req) {
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/DELETE");
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 获取指定参数
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
			if (request == null) {
				// 请求参数不完整
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				boolean isOk = false;
				// 处理不同类型的请求
				if (request.args.containsKey("id_list")) {
					// The id list is echoed unchanged in the reply, so the client can match the
					// reply to its request.
					List<String> ids = (List<String>) request.args.get("id_list");
					response.args.put("id_list", ids);
					// 查找所有指定图片相关的分组
					List<SnapshotGroup> groups = this.groupDao.findSnapshotGroupsBySnapshotIds(ids);
					// 查找所有指定图片相关的标签
					List<SnapshotLabel> labels = this.labelDao.queryLabelsForSnapshots(ids);
					// 执行删除
					isOk = this.snapshotDao.deleteSnapshots(ids, user.userid);
					// Groups and labels were collected before the delete runs; UNBIND messages go
					// out only after a successful delete.
					if (isOk) {
						// 打包图片和分组关系对象
						if (groups.size() > 0) {
							// One message per group, each carrying the whole id list, not only the
							// ids that belonged to that group.
							for (SnapshotGroup group : groups) {
								String mname = "BOARD/SNAPSHOT/GROUP/UNBIND";
								UiSnapshotGroupResponse msg_group = new UiSnapshotGroupResponse("1.0", mname);
								SnapshotGroupRel rel = new SnapshotGroupRel();
								rel.groupid = group.id;
								// The cast to ArrayList needs the parsed request to hold an
								// ArrayList here.
								rel.snapshot_ids = (ArrayList<String>) ids;
								msg_group.args.put("bind_rel", rel);
								MessageQueue.getSharedInstance().enqueue(msg_group, null, null);
							}
						}
						// 打包图片和标签关系对象
						if (labels.size() > 0) {
							// Labels follow the same pattern, sending one UNBIND message per label
							// with the full id list.
							for (SnapshotLabel label : labels) {
								String mname = "BOARD/SNAPSHOT/LABEL/UNBIND";
								UiSnapshotLabelResponse msg_label = new UiSnapshotLabelResponse("1.0", mname);
								SnapshotLabelRel rel = new SnapshotLabelRel();
								rel.labelid = label.id;
								rel.snapshot_ids = (ArrayList<String>) ids;
								msg_label.args.put("bind_rel", rel);
								MessageQueue.getSharedInstance().enqueue(msg_label, null, null);
							}
						}
					}
					else {
						// 删除失败
						response.err = UiMessage.ERROR_OTHER;
					}
				}
				// A failed delete and a missing id_list both end here with ERROR_OTHER.
				if (isOk) {
					// OK
				}
				else {
					// 请求参数不完整
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, req.sender, req.receiver);
	}
	
	/**
	 * Serves both NEW and UPDATE; for snapshots flagged POT, the remark is also forwarded to the
	 * device over MQTT.
	 */
	private MessageEnvelope handleRemarkUpdate(MessageEnvelope req) {
		// req.mname is echoed, so the reply name matches whichever of the two names was sent.
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", req.mname);
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 获取指定参数
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
			if (request == null) {
				// 请求参数不完整
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				boolean isOk = false;
				// 处理不同类型的请求
				if (request.args.containsKey("remark")) {
					BoardSnapshotRemark remark = (BoardSnapshotRemark) request.args.get("remark");
					response.args.put("remark", remark);
					// 如果截图标记为POT，则将备注转发给设备端
					// 检查该截图的来源
					BoardSnapshot snap = this.snapshotDao.findSnapshot(remark.id, user.userid);
					// The flag is compared ignoring case; a missing snapshot or a null flag skips
					// the forward.
					if (snap != null && snap.flag != null && "POT".equalsIgnoreCase(snap.flag)) {
						// 构造一个将要发送到设备端的请求参数
						UiPotRequest msg_send = new UiPotRequest("1.0", "BOARD/POT/NOTE");
						msg_send.args.put("imgid", remark.id);
						msg_send.args.put("note", remark.remark);
						// 将图片备注加入到MQTT消息队列
						UiMqttMessage mqtt_msg = MqttConverter.toMqttMessage(msg_send, user);
						// The MQTT send happens before the database update and whatever its
						// result, so the device can receive a note that was not saved locally.
						if (mqtt_msg != null) {
							MqttConnectionManager.getInstance().send(mqtt_msg.toJson());
						}
					}
					// 修改备注
					isOk = this.snapshotDao.updateRemark(remark.id, remark.remark, user.userid);
				}
				// isOk comes only from updateRemark; the MQTT forward does not affect it.
				if (isOk) {
					// OK
				}
				else {
					// 更新图片的状态信息时出错
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, req.sender, req.receiver);
	}
	
	/**
	 * Clears the remark by passing null to updateRemark; no MQTT forward is sent here, unlike on
	 * update.
	 */
	private MessageEnvelope handleRemarkDelete(MessageEnvelope req) {
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/REMARK/DELETE");
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 获取指定参数
			UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
			if (request == null) {
				// 请求参数不完整
				response.err = UiMessage.ERROR_OTHER;
			}
			else {
				boolean isOk = false;
				// 处理不同类型的请求
				if (request.args.containsKey("remark")) {
					BoardSnapshotRemark remark = (BoardSnapshotRemark) request.args.get("remark");
					response.args.put("remark", remark);
					// 清空备注
					isOk = this.snapshotDao.updateRemark(remark.id, null, user.userid);
				}
				// A missing remark key or a failed update both give ERROR_OTHER.
				if (isOk) {
					// OK
				}
				else {
					// 更新图片的状态信息时出错
					response.err = UiMessage.ERROR_OTHER;
				}
			}
		}
		return new MessageEnvelope(response, req.sender, req.receiver);
	}

	/**
	 * Forwards a capture command to the device and replies at once; the saved snapshot arrives
	 * later through the upload path.
	 */
	private MessageEnvelope handleShoot(MessageEnvelope req) {
		UiBoardSnapshotResponse response = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/SHOOT");
		UiBoardSnapshotRequest request = UiBoardSnapshotRequest.fromJson(req.json);
		if (request == null) {
			// 请求参数不完整
			response.err = UiMessage.ERROR_OTHER;
			return new MessageEnvelope(response, req.sender, req.receiver);
		}
		// All request args are echoed before the login check, so even an error reply carries them.
		for (Map.Entry<String, Object> pair : request.args.entrySet()) {
			response.args.put(pair.getKey(), pair.getValue());
		}
		// 获取当前登录的用户信息
		UserInfo user = UserSession.getCurrentUser();
		if (user == null) {
			// 请先登录
			response.err = UiMessage.ERROR_USER;
		}
		else {
			// 向设备端广播截图指令
			boolean isOk = DeviceSender.sendToDevice(req.json, null);
			// ERROR_PENDING tells the caller that the command was sent and the result comes later,
			// not that something failed.
			if (isOk) {
				// 截图指令发送成功，等待保存后回复结果
				response.err = UiMessage.ERROR_PENDING;
			}
			else {
				// 发送指令失败
				response.err = UiMessage.ERROR_OTHER;
			}
		}
		return new MessageEnvelope(response, req.sender, req.receiver);
	}
}
