/*
 * Declares the meeting message names, three argument keys and two status strings, and parses JSON
 * into UiMeetingRequest without converting any args value.
 */
package com.dranevex.message.boardat.meeting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiMeetingRequest extends UiMessageRequest {

    public static final String NAME_BOARD_MEETING_RESERVE = "BOARD/MEETING/RESERVE";
    public static final String NAME_BOARD_MEETING_CLOSE = "BOARD/MEETING/CLOSE";
    public static final String NAME_BOARD_MEETING_JOIN = "BOARD/MEETING/JOIN";
    public static final String NAME_BOARD_MEETING_EXIT = "BOARD/MEETING/EXIT";
    public static final String NAME_BOARD_MEETING_NOTIFY = "BOARD/MEETING/NOTIFY";

    public static final String ARGS_KEY_MEETING_STATUS = "meeting_status";
    public static final String ARGS_KEY_MEETING_NUMBER = "meeting_number";
    public static final String ARGS_KEY_MEETING_HOST = "meeting_host";

    /**
     * These are plain values, not keys. Nothing in this class links them to
     * ARGS_KEY_MEETING_STATUS, so senders and receivers must agree on where they go and compare
     * them as exact lowercase strings.
     */
    public static final String MEETING_STATUS_ONGOING = "ongoing";
    public static final String MEETING_STATUS_CLOSED = "closed";


    public UiMeetingRequest() {
    }

    public UiMeetingRequest(String ver, String mname) {
        super(ver, mname);
    }

    public static UiMeetingRequest fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, UiMeetingRequest.class);
    }
}
