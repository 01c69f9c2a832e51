/*
 * Forwards setting get and set requests to a board device without checking for a logged-in user.
 * Both methods parse the request and copy its args into the response. They then take the target
 * from the "board_device" arg by a JSON round trip, remove that arg, and send the rest with
 * DeviceSender. The reply is ERROR_PENDING when the send succeeds and ERROR_OTHER when it fails or
 * the request does not parse.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.network.DeviceSender;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.setting.UiSettingRequest;
import com.dranevex.message.boardat.setting.UiSettingResponse;
import com.dranevex.message.json.JsonUtils;
import com.dranevex.message.base.UiMessage;

import java.util.Map;

/**
 * 设置Handler
 */
public class SettingHandler implements RequestHandler
{

    @Override
    public MessageEnvelope handle(MessageEnvelope envelope)
    {
        MessageEnvelope response = null;

        switch(envelope.mname)
        {
            case "BOARD/SETTING/GET": {
                response = getSetting(envelope);
                break;
            }
            case "BOARD/SETTING/SET": {
                response = setSetting(envelope);
                break;
            }
        }

        return response;
    }

    /**
     * 获取设置：都是会发送给设备
     */
    private MessageEnvelope getSetting(MessageEnvelope request)
    {
        UiSettingResponse response = new UiSettingResponse("1.0", request.mname);

        //此处不需要判断用户是否登陆
        UiSettingRequest req = UiSettingRequest.fromJson(request.json);
        // A request that does not parse returns ERROR_OTHER with no args echoed.
        if(req == null)
        {
            response.err = UiMessage.ERROR_OTHER;
            return new MessageEnvelope(response, request.sender, request.receiver);
        }

        //fill request into response
        for (Map.Entry<String, Object> entry : req.args.entrySet())
        {
            response.args.put(entry.getKey(), entry.getValue());
        }

        //获取board_device对象
        Object obj_bd = req.args.get("board_device");
        String json_bd = JsonUtils.toJson(obj_bd);
        // obj_bd holds whatever the JSON parser produced, so it is serialised back to JSON and
        // parsed again into a BoardDevice.
        BoardDevice boardDevice = JsonUtils.fromJson(json_bd, BoardDevice.class);
        // The arg is removed after the echo, so the response keeps board_device while the device
        // receives the request without it.
        req.args.remove("board_device");

        //send to board
        boolean ok = DeviceSender.sendToDevice(req.toJson(), boardDevice);
        if(ok)
        {
            response.err = UiMessage.ERROR_PENDING;
        }
        else
        {
            response.err = UiMessage.ERROR_OTHER;
        }

        return new MessageEnvelope(response, request.sender, request.receiver);
    }

    /**
     * 设置设置
     */
    private MessageEnvelope setSetting(MessageEnvelope request)
    {
        // Same steps as getSetting; only the message name carried in the request and the response
        // differs.
        UiSettingResponse response = new UiSettingResponse("1.0", request.mname);

        //此处不需要判断用户是否登陆
        UiSettingRequest req = UiSettingRequest.fromJson(request.json);
        if(req == null)
        {
            response.err = UiMessage.ERROR_OTHER;
            return new MessageEnvelope(response, request.sender, request.receiver);
        }

        //fill request into response
        for (Map.Entry<String, Object> entry : req.args.entrySet())
        {
            response.args.put(entry.getKey(), entry.getValue());
        }

        //获取board_device对象
        Object obj_bd = req.args.get("board_device");
        String json_bd = JsonUtils.toJson(obj_bd);
        BoardDevice boardDevice = JsonUtils.fromJson(json_bd, BoardDevice.class);
        req.args.remove("board_device");

        //send to board
        boolean ok = DeviceSender.sendToDevice(req.toJson(), boardDevice);
        if(ok)
        {
            response.err = UiMessage.ERROR_PENDING;
        }
        else
        {
            response.err = UiMessage.ERROR_OTHER;
        }

        return new MessageEnvelope(response, request.sender, request.receiver);
    }
}
