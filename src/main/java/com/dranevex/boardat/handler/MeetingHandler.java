/*
 * Routes meeting requests by message name and forwards reserve, join, exit and close to a board
 * device. Each of those four first requires a logged-in user from UserSession. It then copies the
 * parsed request's args into the response, takes the target board from the "board_device" arg by a
 * JSON round trip, removes that arg, and sends the rest with DeviceSender. The reply reports only
 * whether that send succeeded: ERROR_PENDING if it did, ERROR_OTHER if not. Notify requests are
 * handed back unchanged.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.network.DeviceSender;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.meeting.UiMeetingRequest;
import com.dranevex.message.boardat.meeting.UiMeetingResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.json.JsonUtils;
import com.dranevex.message.base.UiMessage;

import java.util.Map;

/**
 * 会议消息handler
 */
public class MeetingHandler implements RequestHandler {

    @Override
    public MessageEnvelope handle(MessageEnvelope envelope) {
        MessageEnvelope response = null;

        // A switch on a String throws NullPointerException if mname is null; a name that matches
        // no case leaves response null, so handle returns null.
        switch (envelope.mname) {
            case "BOARD/MEETING/RESERVE": {
                response = reserveMeeting(envelope);
                break;
            }
            case "BOARD/MEETING/JOIN": {
                response = joinMeeting(envelope);
                break;
            }
            case "BOARD/MEETING/EXIT": {
                response = exitMeeting(envelope);
                break;
            }
            case "BOARD/MEETING/CLOSE": {
                response = closeMeeting(envelope);
                break;
            }
            case "BOARD/MEETING/NOTIFY": {
                response = notifyMeeting(envelope);
                break;
            }
        }

        return response;
    }

    /**
     * 预定会议
     */
    private MessageEnvelope reserveMeeting(MessageEnvelope request) {
        // The version is fixed at "1.0" and the response takes the request's message name, so a
        // reserve reply carries BOARD/MEETING/RESERVE.
        UiMeetingResponse response = new UiMeetingResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        // With no user nothing is parsed or sent, and the reply carries ERROR_USER without the
        // request's args.
        if (user == null) {//没有用户，形成用户未登录的返回消息
            response.err = UiMessage.ERROR_USER;
        } else {
            UiMeetingRequest req = UiMeetingRequest.fromJson(request.json);

            //fill request into response
            for (Map.Entry<String, Object> entry : req.args.entrySet()) {
                // The copy is made before board_device is removed, so the echoed args still
                // include the device description.
                response.args.put(entry.getKey(), entry.getValue());
            }

            //获取board_device对象
            Object obj_bd = req.args.get("board_device");
            // The arg holds whatever the JSON parser produced for it, so it is serialised back to
            // JSON and parsed again into a typed BoardDevice.
            String json_bd = JsonUtils.toJson(obj_bd);
            BoardDevice boardDevice = JsonUtils.fromJson(json_bd, BoardDevice.class);
            // Removing the arg keeps the device description out of the payload sent to that
            // device, while the response keeps its own copy.
            req.args.remove("board_device");

            //send to board
            boolean ok = DeviceSender.sendToDevice(req.toJson(), boardDevice);
            // ok reflects only the send call; this method does not wait for any reply from the
            // board.
            if (ok) {
                response.err = UiMessage.ERROR_PENDING;
            } else {
                response.err = UiMessage.ERROR_OTHER;
            }
        }

        // The new envelope keeps the request's sender and receiver in the same order.
        return new MessageEnvelope(response, request.sender, request.receiver);
    }

    /**
     * 加入会议：将请求转发给白板设备
     * @param request JOIN command
     */
    private MessageEnvelope joinMeeting(MessageEnvelope request) {
        // Same steps as reserveMeeting: check the user, echo the args, take out and strip
        // board_device, forward, then report PENDING or OTHER.
        UiMeetingResponse response = new UiMeetingResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        if (user == null) {//没有用户，形成用户未登录的返回消息
            response.err = UiMessage.ERROR_USER;
        } else {
            UiMeetingRequest req = UiMeetingRequest.fromJson(request.json);

            //fill request into response
            for (Map.Entry<String, Object> entry : req.args.entrySet()) {
                response.args.put(entry.getKey(), entry.getValue());
            }

            //获取board_device对象
            Object obj_bd = req.args.get("board_device");
            String json_bd = JsonUtils.toJson(obj_bd);
            BoardDevice boardDevice = JsonUtils.fromJson(json_bd, BoardDevice.class);
            req.args.remove("board_device");

            //send to board
            boolean ok = DeviceSender.sendToDevice(req.toJson(), boardDevice);
            if (ok) {
                response.err = UiMessage.ERROR_PENDING;
            } else {
                response.err = UiMessage.ERROR_OTHER;
            }
        }

        return new MessageEnvelope(response, request.sender, request.receiver);
    }

    /**
     * 退出会议关联消息
     */
    private MessageEnvelope exitMeeting(MessageEnvelope request) {
        // Same steps as reserveMeeting; only the message name carried in the request and the
        // response differs.
        UiMeetingResponse response = new UiMeetingResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        if (user == null) {//没有用户，形成用户未登录的返回消息
            response.err = UiMessage.ERROR_USER;
        } else {
            UiMeetingRequest req = UiMeetingRequest.fromJson(request.json);

            //fill request into response
            for (Map.Entry<String, Object> entry : req.args.entrySet()) {
                response.args.put(entry.getKey(), entry.getValue());
            }

            //获取board_device对象
            Object obj_bd = req.args.get("board_device");
            String json_bd = JsonUtils.toJson(obj_bd);
            BoardDevice boardDevice = JsonUtils.fromJson(json_bd, BoardDevice.class);
            req.args.remove("board_device");

            //send to board
            boolean ok = DeviceSender.sendToDevice(req.toJson(), boardDevice);
            if (ok) {
                response.err = UiMessage.ERROR_PENDING;
            } else {
                response.err = UiMessage.ERROR_OTHER;
            }
        }

        return new MessageEnvelope(response, request.sender, request.receiver);
    }

    /**
     * 关闭会议关联消息
     */
    private MessageEnvelope closeMeeting(MessageEnvelope request) {
        // Same steps as reserveMeeting; only the message name carried in the request and the
        // response differs.
        UiMeetingResponse response = new UiMeetingResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        if (user == null) {//没有用户，形成用户未登录的返回消息
            response.err = UiMessage.ERROR_USER;
        } else {
            UiMeetingRequest req = UiMeetingRequest.fromJson(request.json);

            //fill request into response
            for (Map.Entry<String, Object> entry : req.args.entrySet()) {
                response.args.put(entry.getKey(), entry.getValue());
            }

            //获取board_device对象
            Object obj_bd = req.args.get("board_device");
            String json_bd = JsonUtils.toJson(obj_bd);
            BoardDevice boardDevice = JsonUtils.fromJson(json_bd, BoardDevice.class);
            req.args.remove("board_device");

            //send to board
            boolean ok = DeviceSender.sendToDevice(req.toJson(), boardDevice);
            if (ok) {
                response.err = UiMessage.ERROR_PENDING;
            } else {
                response.err = UiMessage.ERROR_OTHER;
            }
        }

        return new MessageEnvelope(response, request.sender, request.receiver);
    }

    /**
     * 会议通知消息：原样返回请求
     */
    private MessageEnvelope notifyMeeting(MessageEnvelope request) {
        // Unlike the other branches, this one makes no user check, builds no response object and
        // creates no new envelope.
        return request;
    }
}
