/*
 * Defines the request message for the POT exchange between a board client and the POT service. It
 * supplies the set of message-name strings for that exchange plus constructors and a JSON parser,
 * and takes all payload handling from UiMessageRequest. Unlike the snapshot request, its fromJson
 * applies no typed conversion to args values, so callers receive them exactly as the base parse
 * left them.
 */
package com.dranevex.message.boardat.pot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

/**
 * Unknown JSON properties are skipped rather than causing a parse failure, so a message with extra
 * fields still maps onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPotRequest extends UiMessageRequest {

    public static final String NAME_BOARD_POT_AT = "BOARD/POT/AT";   //客户端向POT服务发出联机注册
    public static final String NAME_BOARD_POT_NOTIFY = "BOARD/POT/NOTIFY";   //POT服务向客户端进行通知,获取短码
    public static final String NAME_BOARD_POT_EXIT = "BOARD/POT/EXIT";   //客户端向POT服务发出断线请求
    public static final String NAME_BOARD_POT_BINDMEETING = "BOARD/POT/BINDMEETING";
    public static final String NAME_BOARD_POT_IMAGE_UPLOAD = "BOARD/POT/IMAGE/UPLOAD";
    public static final String NAME_BOARD_POT_NOTE = "BOARD/POT/NOTE";   //客户端向POT服务发出笔迹更新通知
    public static final String NAME_BOARD_POT_CLOSE_NOTIFY = "BOARD/POT/CLOSE/NOTIFY";   //POT服务向客户端发出关闭通知

    public static final String NAME_BOARD_POT_MEETNO_NOTIFY = "BOARD/POT/MEETNO/NOTIFY";   //POT服务向客户端进行会议号通知

    public static final String NAME_BOARD_POT_LIVEROOM_IN = "BOARD/POT/LIVEROOM/IN";   //POT服务向客户端进行通知,进入直播间
    public static final String NAME_BOARD_POT_LIVEROOM_START = "BOARD/POT/LIVEROOM/START"; // 通知画板开始直播
    public static final String NAME_BOARD_POT_LIVEROOM_PPTDATA = "BOARD/POT/LIVEROOM/PPTDATA";  // 将ppt数据发给画板
    public static final String NAME_BOARD_POT_LIVEROOM_BOARDDATA = "BOARD/POT/LIVEROOM/BOARDDATA"; // 获取画板数据
    public static final String NAME_BOARD_POT_LIVEROOM_END = "BOARD/POT/LIVEROOM/END"; // 直播间结束通知

    public static final String NAME_BOARD_POT_LIVEROOM_NOTIFY = "BOARD/POT/LIVEROOM/NOTIFY"; // 画板向服务器发送直播通知
    public static final String NAME_BOARD_POT_CREATE_BOARD_MEETING = "BOARD/POT/CRBOARDMEETNO"; // 画板向服务器获取会议号
    public static final String NAME_BOARD_POT_MEETNO_GET = "BOARD/POT/MEETNO/GET"; // 画板向服务器获取已创建的会议号

    public UiPotRequest() {
        super();
    }

    /**
     * Both values go straight to the parent constructor, and this class adds no fields of its own.
     */
    public UiPotRequest(String ver, String mname) {
        super(ver, mname);
    }

    /**
     * Delegates to JsonUtils with this class as the target type, so the result is typed as
     * UiPotRequest with no further processing of args.
     */
    public static UiPotRequest fromJson(String json) {
        return JsonUtils.fromJson(json, UiPotRequest.class);
    }

}
