/*
 * Turns Bluetooth request envelopes into response envelopes by choosing one method per message
 * name. Each method calls the shared BluetoothManager instance and builds a UiBluetoothResponse.
 * Each response goes into a new envelope with the request's sender and receiver passed in the same
 * order. Connect and disconnect only start the work, so their responses are marked pending.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.bluetooth.BluetoothManager;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.message.boardat.bluetooth.BluetoothItem;
import com.dranevex.message.boardat.bluetooth.UiBluetoothRequest;
import com.dranevex.message.boardat.bluetooth.UiBluetoothResponse;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;

public class BluetoothRequestHandler implements RequestHandler {

    /**
     * Fetched once in the constructor and used by every action.
     */
    private BluetoothManager manager = null;

    public BluetoothRequestHandler() {
        manager = BluetoothManager.getInstance();
    }

    @Override
    public MessageEnvelope handle(MessageEnvelope req) {
        MessageEnvelope resp = null;

        // Any name not listed leaves resp null, so the caller receives null.
        switch (req.mname){
            case "BOARD/BLUETOOTH/ENABLE":
                resp = enable(req);
                break;
            case "BOARD/BLUETOOTH/DISABLE":
                resp = disable(req);
                break;
            case "BOARD/BLUETOOTH/STATUS":
                resp = status(req);
                break;
            case "BOARD/BLUETOOTH/SCAN":
                resp = scan(req);
                break;
            case "BOARD/BLUETOOTH/CONNECT":
                resp = connect(req);
                break;
            case "BOARD/BLUETOOTH/DISCONNECT":
                resp = disconnect(req);
                break;
        }
        return resp;
    }

    private MessageEnvelope enable(MessageEnvelope envelope) {
        UiBluetoothResponse msg = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/ENABLE");

        boolean result = manager.enableAdapter();

        // A false result from the manager is reported as a Bluetooth error. On success err keeps
        // the response's default value.
        if (!result){
            msg.err = UiMessage.ERROR_BLUETOOTH;
        }

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope disable(MessageEnvelope envelope) {
        UiBluetoothResponse msg = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISABLE");

        boolean result = manager.disableAdapter();

        if (!result){
            msg.err = UiMessage.ERROR_BLUETOOTH;
        }

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope status(MessageEnvelope envelope) {
        UiBluetoothResponse msg = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/STATUS");
        String status = null;
        // The adapter state is sent as the string "on" or "off" under the status key.
        if (manager.isBluetoothEnabled()){
            status = "on";
        }else{
            status = "off";
        }
        msg.putValue("status", status);
        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope scan(MessageEnvelope envelope) {
        UiBluetoothResponse resp = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");

        // The btlist sent back is always empty, because the scan only starts afterwards, so
        // devices it finds are not in this reply.
        ArrayList<BluetoothItem> list = new ArrayList<>();
        resp.putValue("btlist", list);

        manager.scan();

        return new MessageEnvelope(resp, envelope.sender, envelope.receiver);
    }

    private MessageEnvelope connect(MessageEnvelope envelope) {
        UiBluetoothResponse msg = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/CONNECT");
        UiBluetoothRequest req = UiBluetoothRequest.fromJson(envelope.json);
        // The bt_device argument is cast to BluetoothItem. If it is missing, the response is a
        // Bluetooth error and no connect is attempted.
        BluetoothItem item = (BluetoothItem) req.args.get("bt_device");

        if (item != null){
            msg.args.put("bt_device", item);

            boolean result = manager.connect(item.address);

            // A connection that has started is answered as pending rather than finished, and the
            // device is echoed back in the response's args.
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
        UiBluetoothResponse msg = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISCONNECT");
        UiBluetoothRequest req = UiBluetoothRequest.fromJson(envelope.json);
        // The request's args are returned unchanged, and disconnect is always reported as pending,
        // whatever the manager does.
        msg.args = req.args;
        manager.disconnect();
        msg.err = UiMessage.ERROR_PENDING;

        return new MessageEnvelope(msg, envelope.sender, envelope.receiver);
    }
}
