/*
 * Holds only page message names, each a string made of BOARD/PAGE/ followed by an upper-case word.
 * Unlike its sibling request classes, it declares no argument keys and no fromJson, and has no
 * constructor beyond Java's implicit no-argument one. Parsing and any version or name setup are
 * therefore left to the inherited code and to callers. Jackson can still build it through the
 * implicit constructor, and it ignores unknown properties.
 */
package com.dranevex.message.boardat.page;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPageRequest extends UiMessageRequest {
    /**
     * Each value is a case-sensitive string. Changing its text changes the message name itself,
     * while renaming the Java constant does not.
     */
    public static final String  NAME_BOARD_PAGE_LOGIN                   = "BOARD/PAGE/LOGIN";
    public static final String  NAME_BOARD_PAGE_REGISTER                = "BOARD/PAGE/REGISTER";
    public static final String  NAME_BOARD_PAGE_COVER                   = "BOARD/PAGE/COVER";
    public static final String  NAME_BOARD_PAGE_ABOUT                   = "BOARD/PAGE/ABOUT";
    public static final String  NAME_BOARD_PAGE_MAIN                    = "BOARD/PAGE/MAIN";
    public static final String  NAME_BOARD_PAGE_BACK                    = "BOARD/PAGE/BACK";
    /**
     * ADDTAG and ADDTOGROUP, like CARDUPGRADE and IMAGEEDIT, run their words together without an
     * underscore, unlike PASSWORD_CHANGE and most other multi-word values. Copy values exactly
     * when adding or matching names.
     */
    public static final String  NAME_BOARD_PAGE_ADDTAG                  = "BOARD/PAGE/ADDTAG";
    public static final String  NAME_BOARD_PAGE_ADDTOGROUP              = "BOARD/PAGE/ADDTOGROUP";
    public static final String  NAME_BOARD_PAGE_PASSWORD_CHANGE         = "BOARD/PAGE/PASSWORD_CHANGE";
    public static final String  NAME_BOARD_PAGE_BASIC_INFO              = "BOARD/PAGE/BASIC_INFO";
    public static final String  NAME_BOARD_PAGE_COMPANY_MOBILE_UPDATE   = "BOARD/PAGE/COMPANY_MOBILE_UPDATE";
    public static final String  NAME_BOARD_PAGE_SEARCH                  = "BOARD/PAGE/SEARCH";
    public static final String  NAME_BOARD_PAGE_FEEDBACK                = "BOARD/PAGE/FEEDBACK";
    public static final String  NAME_BOARD_PAGE_PASSWORD_FORGET         = "BOARD/PAGE/PASSWORD_FORGET";
    public static final String  NAME_BOARD_PAGE_LEVEL_INFO              = "BOARD/PAGE/LEVEL_INFO";
    public static final String  NAME_BOARD_PAGE_SNAPSHOT_LIVE_COUNT     = "BOARD/PAGE/SNAPSHOT_LIVE_COUNT";
    public static final String  NAME_BOARD_PAGE_CARDUPGRADE             = "BOARD/PAGE/CARDUPGRADE";
    public static final String  NAME_BOARD_PAGE_SETTING                 = "BOARD/PAGE/SETTING";
    /**
     * The constant name has no underscore between BOARD and SETTING, but its value does, so code
     * comparing against BOARD/PAGE/BOARDSETTING would not match.
     */
    public static final String  NAME_BOARD_PAGE_BOARDSETTING            = "BOARD/PAGE/BOARD_SETTING";
    public static final String  NAME_BOARD_PAGE_DETAIL                  = "BOARD/PAGE/DETAIL";
    public static final String  NAME_BOARD_PAGE_DATA                    = "BOARD/PAGE/DATA";
    public static final String  NAME_BOARD_PAGE_DATA_TEMPLATE           = "BOARD/PAGE/DATA_TEMPLATE";
    public static final String  NAME_BOARD_PAGE_ACCOUNT                 = "BOARD/PAGE/ACCOUNT";
    public static final String  NAME_BOARD_PAGE_LANGUAGE                = "BOARD/PAGE/LANGUAGE";
    public static final String  NAME_BOARD_PAGE_BLUETOOTH               = "BOARD/PAGE/BLUETOOTH";
    public static final String  NAME_BOARD_PAGE_WLAN                    = "BOARD/PAGE/WLAN";
    public static final String  NAME_BOARD_PAGE_GROUP                   = "BOARD/PAGE/GROUP";
    public static final String  NAME_BOARD_PAGE_HINT                    = "BOARD/PAGE/HINT";
    public static final String  NAME_BOARD_PAGE_TAG                     = "BOARD/PAGE/TAG";
    public static final String  NAME_BOARD_PAGE_IMAGEEDIT               = "BOARD/PAGE/IMAGEEDIT";
    public static final String  NAME_BOARD_PAGE_JOIN_MEETING            = "BOARD/PAGE/JOIN_MEETING";
}
