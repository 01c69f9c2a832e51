/*
 * Handles BOARD/SETTING/GET and BOARD/SETTING/SET by forwarding the raw request JSON through
 * MessageSender. It replies at once with ERROR_PENDING when the send succeeded or ERROR_OTHER when
 * it failed. Both paths echo any 'bt_device' argument from the request. SET also stores a
 * non-blank 'ServerAddress' in the local settings before forwarding.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.boardat.wifi.MessageSender;
import com.dranevex.message.boardat.setting.UiSettingRequest;
import com.dranevex.message.boardat.setting.UiSettingResponse;
import com.dranevex.message.base.UiMessage;

public class SettingMessageHandler implements IMessageHandler {
    
    @Override
    public MessageWrapper handleRequest(MessageWrapper requestWrapper) {

        MessageWrapper result = null;
        switch (requestWrapper.mname) {
        case "BOARD/SETTING/GET":
            result = getSetting(requestWrapper);
            break;
        case "BOARD/SETTING/SET":
            result = setSetting(requestWrapper);
            break;
        }
        return result;
    }
    
    /**
     * Parsing is optional here: if the JSON does not parse, req is null, no bt_device is echoed,
     * and the unparsed message is still forwarded unchanged.
     */
    private MessageWrapper getSetting(MessageWrapper requestWrapper) {
        UiSettingResponse response = new UiSettingResponse("1.0", requestWrapper.mname);

        UiSettingRequest req = UiSettingRequest.fromJson(requestWrapper.wholeMessage);

        Object btitem = req != null ? req.args.get("bt_device") : null;
        if (btitem != null) {
            response.args.put("bt_device", btitem);
        }
        
        if (MessageSender.sendMessage(requestWrapper.wholeMessage)) {
            response.err = UiMessage.ERROR_PENDING;
        }
        else {
            response.err = UiMessage.ERROR_OTHER;
        }
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }

    private MessageWrapper setSetting(MessageWrapper requestWrapper) {
        UiSettingResponse response = new UiSettingResponse("1.0", requestWrapper.mname);

        UiSettingRequest request = UiSettingRequest.fromJson(requestWrapper.wholeMessage);

        Object btitem = request != null ? request.args.get("bt_device") : null;
        if (btitem != null) {
            response.args.put("bt_device", btitem);
        }
        
        if (request != null) {
            String server_address = (String)request.args.get("ServerAddress");
            // Whitespace-only addresses such as "   " are ignored, but a non-blank value is stored
            // untrimmed, so " host " keeps its spaces.
            if (server_address != null && server_address.trim().isEmpty() == false) {
                // The address is saved locally before the forward, so it stays stored even if
                // sendMessage then fails.
                AppSettingUtil.setStrSetting(AppSetting.KEY_SERVER_URL, server_address);
            }
        }
        
        if (MessageSender.sendMessage(requestWrapper.wholeMessage)) {
            response.err = UiMessage.ERROR_PENDING;
        }
        else {
            response.err = UiMessage.ERROR_OTHER;
        }
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
}
