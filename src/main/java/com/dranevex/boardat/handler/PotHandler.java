/*
 * Handles pot messages by sending them to the server over MQTT and answering with an immediate
 * status. Nine message names share sendPotRequest, which converts the board envelope with
 * MqttConverter and sends it through MqttConnectionManager. Image upload instead reads the file
 * named in the args, Base64-encodes it and builds its own UiPotRequest. uploadImage is a separate
 * public entry that scales and JPEG-compresses a Bitmap snapshot, sends it the same way, and posts
 * the status to the shared MessageQueue instead of returning it. Every path needs a non-null user
 * and reports ERROR_PENDING once the MQTT send succeeds.
 */
package com.dranevex.boardat.handler;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.mqtt.MqttConnectionManager;
import com.dranevex.boardat.mqtt.MqttConverter;
import com.dranevex.boardat.mqtt.UiMqttMessage;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.boardat.pot.UiPotRequest;
import com.dranevex.message.boardat.pot.UiPotResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * POT消息处理
 */
public class PotHandler implements RequestHandler
{

    @Override
    public MessageEnvelope handle(MessageEnvelope envelope)
    {
        MessageEnvelope response = null;

        // A name that matches no case falls through, and handle returns null.
        switch(envelope.mname)
        {
            case "BOARD/POT/BINDMEETING": {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/AT": {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/NOTE": {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/EXIT": {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/MEETNO/GET": {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/CRBOARDMEETNO":{
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/LIVEROOM/IN":
            {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/LIVEROOM/START":
            {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/LIVEROOM/END":
            {
                response = sendPotRequest(envelope);
                break;
            }
            case "BOARD/POT/IMAGE/UPLOAD":{
                response = uploadImageMessage(envelope);
                break;
            }
        }

        return response;
    }

    /**
     * 发送请求到MQTT服务器
     * @return envelope to board
     */
    private MessageEnvelope sendPotRequest(MessageEnvelope request)
    {
        // The response copies the request's name, so each of the nine routed names gets its own
        // echo.
        UiPotResponse response = new UiPotResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        if(user == null)//没有用户，形成用户未登录的返回消息
        {
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiMqttMessage mqttMsg = MqttConverter.toMqttMessageFromBoard(request, user);
            if(mqttMsg == null)
            {
                // Here a failed conversion and a failed send both give ERROR_OTHER, unlike the
                // upload paths, which give ERROR_NETWORK for a failed send.
                response.err = UiMessage.ERROR_OTHER;
            }
            else
            {
                boolean ok = MqttConnectionManager.getInstance().send(mqttMsg.toJson());
                if(ok)
                {
                    response.err = UiMessage.ERROR_PENDING;
                }
                else
                {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
        return new MessageEnvelope(response, request.sender, request.receiver);
    }
    /**
     * 读取图片文件，编码为base64后通过MQTT服务器上传
     * @return envelope to board; if upload fails, the error code tells the board
     */
    private MessageEnvelope uploadImageMessage(MessageEnvelope request) {
        UiPotResponse response = new UiPotResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        if (user == null)//没有用户，形成用户未登录的返回消息
        {
            response.err = UiMessage.ERROR_USER;
        } else {
            // Both meeting_number and image_path must be present; if either is missing the reply
            // is ERROR_PARAMETERS and the file is never opened.
            String meetingNumber = MapUtils.getString(request.args, "meeting_number", null);
            String imagePath = MapUtils.getString(request.args,"image_path", null);
            if(meetingNumber != null && imagePath != null) {
                String base64ImageData = "";
                try{
                    // Any read failure, such as a missing file, returns ERROR_PARAMETERS at once.
                    base64ImageData = readFileAsBase64(imagePath);
                }catch(Exception ne){
                    ne.printStackTrace();
                    response.err = UiMessage.ERROR_PARAMETERS;
                    return new MessageEnvelope(response, request.sender, request.receiver);
                }
                // The outgoing request is built from scratch through toMqttMessage, so only
                // meetno, imagename and image reach the server, not the envelope's other args.
                UiPotRequest req = new UiPotRequest("1.0", "BOARD/POT/IMAGE/UPLOAD");
                req.args.put("meetno", meetingNumber);
                // 此处是图片的名称
                req.args.put("imagename", "");
                req.args.put("image",base64ImageData);
                UiMqttMessage mqttMsg = MqttConverter.toMqttMessage(req, user);
                if (mqttMsg == null) {
                    response.err = UiMessage.ERROR_PARAMETERS;
                } else {
                    boolean ok = MqttConnectionManager.getInstance().send(mqttMsg.toJson());
                    if (ok) {
                        response.err = UiMessage.ERROR_PENDING;
                    } else {
                        // A failed send gives ERROR_NETWORK, which keeps it apart from a failed
                        // conversion.
                        response.err = UiMessage.ERROR_NETWORK;
                    }
                }
            }else{
                response.err = UiMessage.ERROR_PARAMETERS;
            }
        }
        return new MessageEnvelope(response, request.sender,request.receiver);
    }

    /**
     * Reads the file into one buffer sized by file.length() and encodes it with Base64.DEFAULT,
     * which inserts line breaks; uploadImage uses NO_WRAP instead.
     */
    public static String readFileAsBase64(String path) throws IOException{
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int)file.length()];
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
    /**
     * 缩放白板截图并压缩为JPEG，通过MQTT服务器上传，结果放入消息队列
     */
    public void uploadImage(Bitmap snapshot, String meetingNumber
            , UserInfo user) {
        // Declared outside the try so that finally can reach the scaled bitmap.
        Bitmap scaled = null;
        UiPotResponse response = new UiPotResponse("1.0", "BOARD/POT/IMAGE/UPLOAD");
        try {
            // If any argument is null, encoding is skipped and ERROR_PARAMETERS is enqueued.
            if (snapshot != null && meetingNumber != null && user != null) {
                // Passes a bound of 1920 by 1920 to BoardSnapshotHandler.scaleToFit before
                // compression.
                scaled = BoardSnapshotHandler.scaleToFit(snapshot, 1920, 1920);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // JPEG quality 70 shrinks the payload, and NO_WRAP keeps the Base64 text on a
                // single line.
                scaled.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                byte[] buffer = outputStream.toByteArray();
                String base64Image = Base64.encodeToString(buffer, Base64.NO_WRAP);

                UiPotRequest req = new UiPotRequest("1.0", "BOARD/POT/IMAGE/UPLOAD");
                req.args.put("meetno", meetingNumber);
                // 此处是图片的名称
                req.args.put("imagename", "");
                req.args.put("image", base64Image);
                UiMqttMessage mqttMsg = MqttConverter.toMqttMessage(req, user);


                if (mqttMsg == null) {
                    response.err = UiMessage.ERROR_PARAMETERS;
                } else {
                    boolean ok = MqttConnectionManager.getInstance().send(mqttMsg.toJson());
                    if (ok) {
                        response.err = UiMessage.ERROR_PENDING;
                    } else {
                        response.err = UiMessage.ERROR_NETWORK;
                    }
                }
            } else {
                response.err = UiMessage.ERROR_PARAMETERS;
            }
            // The status is enqueued with a null sender and receiver; if an exception is thrown
            // earlier, nothing is enqueued and only the stack trace is printed.
            MessageQueue.getSharedInstance().enqueue(response, null, null);
        } catch (Exception ne) {
            ne.printStackTrace();
        } finally {
            if (scaled != null) {
                // Runs on both success and failure, recycling whatever scaleToFit returned.
                scaled.recycle();
            }
        }
    }
}
