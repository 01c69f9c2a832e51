package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.LabelDao;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.synchronize.SynchronizeUtil;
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

public class LabelMessageHandler implements IMessageHandler{
    
    /**
     * One DAO instance per handler, created in the constructor and used by every operation.
     */
    private LabelDao labelDao = null;

    public LabelMessageHandler() {
        
        this.labelDao = new LabelDao();
    }
    
    /**
     * Dispatches on the exact message name; a name not listed leaves result null, so the caller
     * receives null rather than an error response.
     */
    public MessageWrapper handleRequest(MessageWrapper requestWrapper) {

        MessageWrapper result = null;
        switch (requestWrapper.mname) {
        case "BOARD/SNAPSHOT/LABEL/DELETE":
            result = labelDelete(requestWrapper);
            break;
        case "BOARD/SNAPSHOT/LABEL/UNBIND":
            result = labelUnbind(requestWrapper);
            break;
        case "BOARD/SNAPSHOT/LABEL/UPDATE":
            result = labelUpdate(requestWrapper);
            break;
        case "BOARD/SNAPSHOT/LABEL/NEW":
            result = labelNew(requestWrapper);
            break;
        case "BOARD/SNAPSHOT/LABEL/BIND":
            result = labelBind(requestWrapper);
            break;
        case "BOARD/SNAPSHOT/LABEL/LIST":
            result = labelQuery(requestWrapper);
            break;
        case "BOARD/SNAPSHOT/LABEL/COUNT":
            result = labelCount(requestWrapper);
            break;
        }
        return result;
    }

    /**
     * Lists the labels that match the client's query. Each of the three checks below (logged-in
     * user, parsable JSON, presence of the 'query' argument) sets its own error and skips the DAO
     * call, but a wrapped response is still returned.
     */
    private MessageWrapper labelQuery(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/LIST");

        UserInfo userinfo = UserSession.getCurrentUser();
        // ERROR_USER marks the no-user case so it can be told apart from malformed input, which
        // gets ERROR_OTHER.
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("query")) {
                    // The cast relies on fromJson having already turned the 'query' entry into a
                    // SnapshotLabelQuery; any other type throws ClassCastException here.
                    SnapshotLabelQuery query = (SnapshotLabelQuery)request.args.get("query");
                    // Overwrites whatever userid the client sent, so the DAO only sees the
                    // caller's own id, and the query echoed in the response shows that forced id.
                    query.userid = userinfo.userid;
                    response.args.put("query", query);
                    ArrayList<SnapshotLabel> list = labelDao.query(query);
                    response.args.put("labellist", list);
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
           
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
    
    /**
     * Same flow as labelQuery, but it returns only the number of matches under 'count' instead of
     * the list, with the query's userid forced to the current user in the same way.
     */
    private MessageWrapper labelCount(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/COUNT");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("query")) {
                    SnapshotLabelQuery query = (SnapshotLabelQuery)request.args.get("query");
                    query.userid = userinfo.userid;
                    response.args.put("query", query);
                    int count = labelDao.count(query);
                    response.args.put("count", count);
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
           
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
    
    /**
     * Creates a label after rejecting duplicates. The exact-name lookup is limited to the current
     * user's labels, so two users may each own a label with the same name, but one user cannot
     * create that name twice.
     */
    private MessageWrapper labelNew(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/NEW");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("label")) {
                    SnapshotLabel label = (SnapshotLabel)request.args.get("label");
                    
                    // 判断Label名称是否存在
                    SnapshotLabel existLabel = labelDao.findByExactName(label.name, userinfo.userid);
                    // A duplicate yields plain ERROR_OTHER, the same code as a malformed request,
                    // so err alone does not tell the two cases apart.
                    if (existLabel != null) {
                        // 已经存在，不能创建
                        response.err = UiMessage.ERROR_OTHER;
                    }
                    else {
                        // The id is assigned here and any client-supplied id is discarded: a
                        // random UUID such as 123e4567-e89b-12d3-a456-426614174000 loses its four
                        // hyphens and becomes a 32-character hex string.
                        label.id = UUID.randomUUID().toString().replaceAll("-", "");
                        label.create_by = userinfo.userid;
                        label.update_by = userinfo.userid;
                        // Create and update times share one System.currentTimeMillis() reading, so
                        // a new label's update_time equals its create_time exactly.
                        label.create_time = System.currentTimeMillis();
                        label.update_time = label.create_time;
                        label.userid = userinfo.userid;
                        // A new label starts with zero bound snapshots regardless of what the
                        // client sent.
                        label.snapshot_count = 0;
                        // name_pinyin is always recomputed from the name through PinyinConverter,
                        // so the client cannot set it separately.
                        label.name_pinyin = PinyinConverter.toPinyin(label.name);
                        // The label is put into the response before saving, so the client gets the
                        // completed label back even when saveOrUpdate fails and err is
                        // ERROR_OTHER.
                        response.args.put("label", label);
                        if (labelDao.saveOrUpdate(label) == false) {
                            response.err = UiMessage.ERROR_OTHER;
                        }
                        else {
                            // Only after a successful save is the request re-serialised for
                            // synchronization; it then carries the user id and the completed label
                            // (id, timestamps, pinyin) in place of what the client sent.
                            request.args.put("userid", userinfo.userid);
                            request.args.put("label", label);
                            SynchronizeUtil.getInstance().addData(request.toJson());
                        }
                    }
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
           
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
    
    /**
     * Replaces an existing label by id. The lookup is scoped to the current user, so an id owned
     * by another user is treated as not existing and gets ERROR_OTHER.
     */
    private MessageWrapper labelUpdate(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/UPDATE");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("label")) {
                    SnapshotLabel label = (SnapshotLabel)request.args.get("label");
                    
                    // 判断Label是否存在
                    SnapshotLabel existLabel = labelDao.findById(label.id, userinfo.userid);
                    if (existLabel == null) {
                        // 不存在，不能修改
                        response.err = UiMessage.ERROR_OTHER;
                    }
                    else {
                        // Creation fields and snapshot_count are copied from the stored label, so
                        // a client cannot reset them; only the update stamp and the name-derived
                        // pinyin are refreshed.
                        label.create_by = existLabel.create_by;
                        label.create_time = existLabel.create_time;
                        label.update_by = userinfo.userid;
                        label.update_time = System.currentTimeMillis();
                        // Ownership is set to the current user, matching the user-scoped lookup
                        // above.
                        label.userid = userinfo.userid;
                        label.snapshot_count = existLabel.snapshot_count;
                        label.name_pinyin = PinyinConverter.toPinyin(label.name);
                        response.args.put("label", label);
                        // labelNew and labelUpdate both persist through saveOrUpdate and differ
                        // only in how the label fields are filled in before the call.
                        if (labelDao.saveOrUpdate(label) == false) {
                            response.err = UiMessage.ERROR_OTHER;
                        }
                        else {
                            request.args.put("userid", userinfo.userid);
                            request.args.put("label", label);
                            SynchronizeUtil.getInstance().addData(request.toJson());
                        }
                    }
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
           
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
    
    /**
     * Deletes by the request label's id together with the current user id. Unlike labelUpdate
     * there is no prior lookup, so the DAO's boolean result alone decides between success and
     * ERROR_OTHER.
     */
    private MessageWrapper labelDelete(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/DELETE");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("label")) {
                    SnapshotLabel label = (SnapshotLabel)request.args.get("label");
                    // The client's label object is echoed unchanged; of its fields only id is
                    // used.
                    response.args.put("label", label);
                    if (labelDao.delete(label.id, userinfo.userid) == false) {
                        response.err = UiMessage.ERROR_OTHER;
                    }
                    else {
                        // The synchronized copy keeps the client's label as sent and only gains
                        // the user id.
                        request.args.put("userid", userinfo.userid);
                        SynchronizeUtil.getInstance().addData(request.toJson());
                    }
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
           
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
    
    /**
     * Attaches one label to a batch of snapshots. The 'bind_rel' argument carries the label id and
     * the snapshot ids, and the DAO receives them with the current user id in a single call whose
     * boolean result decides err.
     */
    private MessageWrapper labelBind(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/BIND");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("bind_rel")) {
                    SnapshotLabelRel rel = (SnapshotLabelRel)request.args.get("bind_rel");
                    response.args.put("bind_rel", rel);
                    if (labelDao.bind(rel.labelid, rel.snapshot_ids, userinfo.userid) == false) {
                        response.err = UiMessage.ERROR_OTHER;
                    }
                    else {
                        request.args.put("userid", userinfo.userid);
                        SynchronizeUtil.getInstance().addData(request.toJson());
                    }
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }

        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }

    /**
     * Mirrors labelBind with the same 'bind_rel' argument and flow, calling unbind instead of
     * bind.
     */
    private MessageWrapper labelUnbind(MessageWrapper requestWrapper) {
        
        UiSnapshotLabelResponse response = new UiSnapshotLabelResponse("1.0",
                "BOARD/SNAPSHOT/LABEL/UNBIND");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSnapshotLabelRequest request = UiSnapshotLabelRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                if (request.args.containsKey("bind_rel")) {
                    SnapshotLabelRel rel = (SnapshotLabelRel)request.args.get("bind_rel");
                    response.args.put("bind_rel", rel);
                    if (labelDao.unbind(rel.labelid, rel.snapshot_ids, userinfo.userid) == false) {
                        response.err = UiMessage.ERROR_OTHER;
                    }
                    else {
                        request.args.put("userid", userinfo.userid);
                        SynchronizeUtil.getInstance().addData(request.toJson());
                    }
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }

        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }

}
