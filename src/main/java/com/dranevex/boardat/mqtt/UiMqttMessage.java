/*
 * Mirrors the JSON carried inside MQTT payloads and converts it to and from text through
 * JsonUtils. Fields missing from the input keep the defaults below.
 */
package com.dranevex.boardat.mqtt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.json.JsonUtils;

import java.util.HashMap;

/**
 * Unknown JSON properties are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiMqttMessage {

    public String clientid;
    public String ver = "";
    /**
     * Defaults to construction time; a parsed message overwrites it only when its JSON has a time
     * field.
     */
    public long time = System.currentTimeMillis();
    public String seq = "";
    public String from_user = "";
    public String to_user = "";
    public String msg_type = "";
    public HashMap<String, Object> args = new HashMap<>();



    public static UiMqttMessage fromJson(String json) {
        return JsonUtils.fromJson(json, UiMqttMessage.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
