/*
 * Request message for reading and writing board settings. It supplies two message names for set
 * and get, the args keys under which each setting travels, and integer codes for the board's
 * working mode. fromJson parses into this type and does not convert args values afterwards. A
 * layout or layout collection sent under its key therefore stays in the form the base parse
 * produced, not a BoardLayout object.
 */
package com.dranevex.message.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiSettingRequest extends UiMessageRequest {

    public static final String NAME_BOARD_SETTING_SET = "BOARD/SETTING/SET";
    public static final String NAME_BOARD_SETTING_GET = "BOARD/SETTING/GET";

    public static final String ARGS_KEY_SERVER_ADDRESS = "ServerAddress";//服务器地址
    public static final String ARGS_KEY_WORKING_MODE = "WorkingMode";//工作模式
    public static final String ARGS_KEY_PACKAGE_VERSION = "PackageVersion";    //显示版本号.
    /**
     * The width and height keys carry the board size; their names say millimetres, while
     * BoardLayout's own size fields accept any unit.
     */
    public static final String ARGS_KEY_WIDTH_MM = "WidthMM";//画板尺寸
    public static final String ARGS_KEY_HEIGHT_MM = "HeightMM";//画板尺寸
    public static final String ARGS_KEY_ORIENTATION = "Orientation";//按钮布局方向
    public static final String ARGS_KEY_BOARD_NAME = "BoardName";    //画板名称
    //画笔橡皮擦阈值
    public static final String ARGS_KEY_ERASER_THRESHOLD = "EraserThreshold";
    //画笔采样间隔
    public static final String ARGS_KEY_SAMPLE_INTERVAL = "SampleInterval";

    /**
     * These keys match the BoardLayout and BoardLayoutCollection classes of this package by name
     * only; nothing here enforces the value type.
     */
    public static final String ARGS_KEY_BOARD_LAYOUT = "BoardLayout";//按钮布局
    public static final String ARGS_KEY_BOARD_LAYOUT_COLLECTION = "BoardLayoutCollection";//按钮布局集合

    //白板的工作模式
    public static final int WORKING_MODE_USB = 0;
    /**
     * Working-mode codes run from 0 to 2; they are separate from BoardMusic's WORKING_MODE
     * constants, which are sound-name strings.
     */
    public static final int WORKING_MODE_BLUETOOTH = 1;
    public static final int WORKING_MODE_INTERNET = 2;

    public UiSettingRequest() {
        super();
    }

    public UiSettingRequest(String ver, String mname) {
        super(ver, mname);
    }

    public static UiSettingRequest fromJson(String json) {
        return JsonUtils.fromJson(json, UiSettingRequest.class);
    }

}
