/*
 * Handles board requests by message name. It forwards a ring message to a board, starts an
 * NsdScanner scan, and connects to or disconnects from a board through the shared
 * DeviceConnectionManager. Each action builds a UiBoardResponse and wraps it in a new envelope
 * with the request's sender and receiver.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.network.DeviceConnectionManager;
import com.dranevex.boardat.network.DeviceSender;
import com.dranevex.boardat.network.NsdScanner;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.board.UiBoardRequest;
import com.dranevex.message.boardat.board.UiBoardResponse;
import com.dranevex.message.json.JsonUtils;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;
import java.util.Map;

public class BoardRequestHandler implements RequestHandler {

    @Override
    public MessageEnvelope handle(MessageEnvelope req) {
        MessageEnvelope resp = null;

        switch (req.mname){
            case "BOARD/RING":
                resp = ring(req);
                break;
            case "BOARD/SCAN":
                resp = scan(req);
                break;
            case "BOARD/CONNECT":
                resp = connect(req);
                break;
            case "BOARD/DISCONNECT":
                resp = disconnect(req);
                break;
            // A heartbeat and any name not listed both leave resp null, so no reply envelope is
            // built.
            case "BOARD/HEARTBEAT":
                break;
        }
        return resp;
    }

    private MessageEnvelope ring(MessageEnvelope envelope) {
        UiBoardResponse msg = new UiBoardResponse("1.0", "BOARD/RING");
        UiBoardRequest req = UiBoardRequest.fromJson(envelope.json);
        // Every request argument, board_device included, is copied into the response before the
        // request is changed.
        for (Map.Entry<String,Object> e : req.args.entrySet()){
            msg.args.put(e.getKey(), e.getValue());
        }

        // board_device is turned into a BoardDevice by a JSON round trip. It is then removed from
        // the request, so the message forwarded to that board no longer carries it.
        BoardDevice toDevice = JsonUtils.fromJson(JsonUtils.toJson(req.args.get("board_device")), BoardDevice.class);
        req.args.remove("board_device");

        boolean result = DeviceSender.sendToDevice(req.toJson(), toDevice);
        // err 0 marks a successful send; a failed send is reported as ERROR_OTHER.
        if (result){
            msg.err = 0;
        }else{
            msg.err = UiMessage.ERROR_OTHER;
        }

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope scan(MessageEnvelope envelope) {
        UiBoardResponse msg = new UiBoardResponse("1.0", "BOARD/SCAN");

        // If a board is already connected, board_list holds just that board; otherwise board_list
        // is absent. Boards the scan finds are not part of this reply.
        BoardDevice localDevice = DeviceConnectionManager.getInstance().getConnectedDevice();
        if (localDevice != null){
            ArrayList<BoardDevice> list = new ArrayList<>();
            list.add(localDevice);
            msg.args.put("board_list", list);
        }

        boolean result = NsdScanner.getInstance().startScan();

        if (result){
            msg.err = 0;
        }else{
            msg.err = UiMessage.ERROR_OTHER;
        }

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope connect(MessageEnvelope envelope) {
        UiBoardResponse msg = new UiBoardResponse("1.0", "BOARD/CONNECT");
        UiBoardRequest req = UiBoardRequest.fromJson(envelope.json);
        // Unlike in ring, board_device is cast directly. If it is missing, the response is
        // ERROR_BLUETOOTH and no connect is attempted. A connection that has started is answered
        // as pending.
        BoardDevice device = (BoardDevice) req.args.get("board_device");

        if (device != null){
            msg.args.put("board_device", device);

            boolean result = DeviceConnectionManager.getInstance().connect(device);

            if (result){
                msg.err = UiMessage.ERROR_PENDING;
            }else{
                msg.err = UiMessage.ERROR_BLUETOOTH;
            }
        }else{
            msg.err = UiMessage.ERROR_BLUETOOTH;
        }

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope disconnect(MessageEnvelope envelope) {
        UiBoardResponse msg = new UiBoardResponse("1.0", "BOARD/DISCONNECT");
        DeviceConnectionManager manager = DeviceConnectionManager.getInstance();
        manager.disconnect();
        // Disconnect is always reported as pending, and no arguments are echoed back.
        msg.err = UiMessage.ERROR_PENDING;

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }
}
