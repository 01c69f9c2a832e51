/*
 * The response type for meeting messages. fromJson parses straight into UiMeetingResponse with no
 * per-key conversion of args, and the no-argument constructor lets Jackson create the object.
 */
package com.dranevex.message.boardat.meeting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiMeetingResponse extends UiMessageResponse {

    public UiMeetingResponse() {
    }

    public UiMeetingResponse(String ver, String mname) {
        super(ver, mname);
    }

    public static UiMeetingResponse fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, UiMeetingResponse.class);
    }
}
