/*
 * Translates messages between the app's UI message model and an MQTT message form, in both
 * directions. Two outbound methods, one taking a UiMessage and one taking a MessageEnvelope, each
 * build a UiMqttMessage in the same steps. They stamp the header (version tag, current time,
 * session id from settings, sender email), keep or generate a sequence id, map the BOARD/...
 * operation name and its request-or-response flag to an APPSOCKET/... msg_type, and copy the args.
 * toUiMessage does the reverse: it picks a concrete request or response class from the trimmed
 * msg_type, fills that object's header and copies the args, and returns null for any type it has
 * no case for. The meetno argument is the only value rewritten in transit: it loses its leading
 * '@' on the way out and gets one back on the way in.
 */
package com.dranevex.boardat.mqtt;

import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.boardat.order.UiOrderRequest;
import com.dranevex.message.boardat.order.UiOrderResponse;
import com.dranevex.message.boardat.pot.UiPotRequest;
import com.dranevex.message.boardat.pot.UiPotResponse;
import com.dranevex.message.boardat.user.UiUserRequest;
import com.dranevex.message.boardat.user.UiUserResponse;
import com.dranevex.message.boardat.user.UserInfo;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static methods and no fields, so calls do not depend on each other or on call order.
 * Adding an operation means editing three switch tables: both outbound tables and the inbound
 * table in toUiMessage. Otherwise the operation either goes out without a msg_type or comes back
 * as null.
 */
public class MqttConverter {
    /**
     * Builds an outbound MQTT message from a UI message; only seq, mname, mtype and args are read
     * from request. From user, only the email is read. Arg values other than meetno are put into
     * the result as the same object references, not copies.
     */
    public static UiMqttMessage toMqttMessage(UiMessage request,UserInfo user)
    {
        // Only request is guarded here; a null user is handled below. request.mname must still be
        // non-null, because a switch on a null String throws NullPointerException.
        if(request == null)
        {
            return null;
        }
        // The header fields are set before the switch, so they are filled even when mname matches
        // no case.
        UiMqttMessage message = new UiMqttMessage();
        // The outbound version tag is "v1.0.0", while toUiMessage gives inbound UI messages "1.0";
        // neither value is compared anywhere in this class.
        message.ver="v1.0.0";
        // This is the conversion time in epoch milliseconds, not a value from request. toUiMessage
        // copies time into ts, so after a round trip ts holds the moment of outbound conversion.
        message.time= System.currentTimeMillis();
        // Keeping the caller's seq lets a reply carry the same id as its request so the two can be
        // paired; toUiMessage copies seq back unchanged.
        message.seq = request.seq;
        // The session id is read from settings on every call, so the next message picks up a
        // change to the stored value; this class keeps no cached copy.
        message.clientid = AppSettingUtil.getStrSetting("sessionid");
        // A null user gives an empty sender string rather than null; to_user is always set to an
        // empty string by this method.
        message.from_user = user!= null ? user.email:"";
        message.to_user= "";
        // Both null and "" count as missing, so a caller gets a fresh id by leaving seq blank.
        if(message.seq == null || message.seq.isEmpty())
        {
            // Example: the UUID 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123E4567E89B12D3A456426614174000, which is 32 hex characters with no dashes.
            // Locale.US keeps the upper-casing independent of the device's default locale.
            message.seq = UUID.randomUUID().toString().replace("-","").toUpperCase(Locale.US);
        }
        // Each case maps one BOARD name to a pair of wire types. mtype 0 picks the REQ form, and
        // any other value (1, 2 or -1 alike) picks RES. An mname with no case falls through
        // without assigning msg_type, leaving whatever value UiMqttMessage starts with.
        switch(request.mname)
        {
            case "BOARD/USER/LOGIN":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/LOGIN/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/LOGIN/RES";
                }
                break;
            case "BOARD/USER/LOGOUT":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/LOGOUT/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/LOGOUT/RES";
                }
                break;
            case "BOARD/USER/REGISTER":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/REGISTER/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/REGISTER/RES";
                }
                break;
            case "BOARD/USER/INFO":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/INFO/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/INFO/RES";
                }
                break;
            // POT operations gain a USER segment on the wire. For example, BOARD/POT/LIVEROOM/IN
            // with mtype 0 becomes APPSOCKET/USER/POT/LIVEROOM/IN/REQ, and toUiMessage drops the
            // USER segment again.
            case "BOARD/POT/LIVEROOM/IN":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/IN/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/IN/RES";
                }
                break;
            case "BOARD/POT/LIVEROOM/START":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/START/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/START/RES";
                }
                break;
            case "BOARD/POT/LIVEROOM/END":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/END/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/END/RES";
                }
                break;
            case "BOARD/POT/CRBOARDMEETNO":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/CRBOARDMEETNO/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/CRBOARDMEETNO/RES";
                }
                break;
            // Here the segments are also reordered: MEETNO/GET goes out as GETMEETNO, and
            // toUiMessage maps GETMEETNO back to BOARD/POT/MEETNO/GET.
            case "BOARD/POT/MEETNO/GET":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/GETMEETNO/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/GETMEETNO/RES";
                }
                break;
            case "BOARD/POT/EXIT":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/EXIT/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/EXIT/RES";
                }
                break;
            case "BOARD/POT/NOTE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/NOTE/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/NOTE/RES";
                }
                break;
            case "BOARD/POT/AT":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/AT/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/AT/RES";
                }
                break;
            case "BOARD/POT/BINDMEETING":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/BINDMEETING/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/BINDMEETING/RES";
                }
                break;
            // The user-update names fold two segments into one word: MOBILE/UPDATE becomes
            // UPDATEUSERMOBILE, and PASSWORD/GET and PASSWORD/UPDATE below become GETPASSWORD and
            // UPDATEPASSWORD.
            case "BOARD/USER/MOBILE/UPDATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERMOBILE/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERMOBILE/RES";
                }
                break;
            case "BOARD/USER/COMPANY/UPDATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERCOMPANY/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERCOMPANY/RES";
                }
                break;
            case "BOARD/USER/PASSWORD/GET":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/GETPASSWORD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/GETPASSWORD/RES";
                }
                break;
            case "BOARD/USER/PASSWORD/UPDATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEPASSWORD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEPASSWORD/RES";
                }
                break;
            case "BOARD/POT/IMAGE/UPLOAD":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/IMAGE/UPLOAD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/IMAGE/UPLOAD/RES";
                }
                break;
            case "BOARD/USER/LEVEL/COSTCARD":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/LEVEL/COSTCARD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/LEVEL/COSTCARD/RES";
                }
                break;
            case "BOARD/USER/TOURIST/CREATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/TOURIST/CREATE/REQ";
                }
                else
                {
                    // This constant begins with a space. toUiMessage trims msg_type before
                    // matching, so a message carrying it still reaches the TOURIST/CREATE/RES case
                    // on the way in.
                    message.msg_type = " APPSOCKET/USER/TOURIST/CREATE/RES";
                }
                break;
            // Order creation goes out as a single CREATEORDER word under USER. Inbound, it comes
            // back as UiOrderRequest or UiOrderResponse, not as a user or pot class.
            case "BOARD/ORDER/CREATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/CREATEORDER/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/CREATEORDER/RES";
                }
                break;
        }
        // A null args map is skipped, leaving message.args as UiMqttMessage created it.
        if(request.args != null)
        {
            // Entries are copied in the request map's iteration order, and each key is put with
            // its original spelling.
            for(Map.Entry<String,Object> entry : request.args.entrySet())
            {
                // meeting numbers go out without their '@' prefix
                if(entry.getKey().equalsIgnoreCase("meetno"))
                {
                    // The key match is case-insensitive, so "meetno", "MeetNo" and "MEETNO" all
                    // land here, and the output keeps the incoming spelling. The value must be
                    // non-null, because toString on null throws; any other type is accepted, and
                    // Integer 12345 becomes "12345".
                    String value = entry.getValue().toString();
                    if(value != null && value.startsWith("@"))
                    {
                        // Only the first character is removed: "@12345" goes out as "12345", and
                        // "@@12345" goes out as "@12345".
                        message.args.put(entry.getKey(),value.substring(1));
                    }
                    else
                    {
                        // A meetno without the prefix is still stored as its String form, so a
                        // numeric arg no longer goes out as a number.
                        message.args.put(entry.getKey(),value);
                    }
                }
                else
                {
                    // Every other arg is passed through unchanged, with the same value object.
                    message.args.put(entry.getKey(),entry.getValue());
                }
            }
        }

        // The method only builds the object; nothing is published here.
        return message;
    }


    /**
     * Performs the same conversion as toMqttMessage, but from a MessageEnvelope; only the
     * envelope's seq, mname, mtype and args are read. The table below repeats the one in
     * toMqttMessage case for case. A change to one table without the other makes the two input
     * types produce different msg_type values for the same operation.
     */
    public static UiMqttMessage toMqttMessageFromBoard(MessageEnvelope request, UserInfo user){

        // Same contract as toMqttMessage: a null envelope yields null, and a null mname throws at
        // the switch.
        if(request == null)
        {
            return null;
        }
        UiMqttMessage message = new UiMqttMessage();
        message.ver="v1.0.0";
        // This is the conversion time again, not a time taken from the envelope.
        message.time= System.currentTimeMillis();
        message.seq = request.seq;
        // This reads the same setting as the UiMessage path, so messages built from either input
        // carry the same clientid.
        message.clientid = AppSettingUtil.getStrSetting("sessionid");
        // A null user gives an empty sender, and the recipient is left empty.
        message.from_user = user!= null ? user.email:"";
        message.to_user= "";
        // A null or empty envelope seq is replaced with a fresh 32-character upper-case hex id,
        // built as in toMqttMessage.
        if(message.seq == null || message.seq.isEmpty())
        {
            message.seq = UUID.randomUUID().toString().replace("-","").toUpperCase(Locale.US);
        }
        // The same REQ/RES rule applies: mtype 0 means a request, any other value means a
        // response, and an unknown name leaves msg_type unassigned.
        switch(request.mname)
        {
            case "BOARD/USER/LOGIN":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/LOGIN/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/LOGIN/RES";
                }
                break;
            case "BOARD/USER/LOGOUT":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/LOGOUT/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/LOGOUT/RES";
                }
                break;
            case "BOARD/USER/REGISTER":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/REGISTER/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/REGISTER/RES";
                }
                break;
            case "BOARD/USER/INFO":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/INFO/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/INFO/RES";
                }
                break;
            case "BOARD/POT/LIVEROOM/IN":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/IN/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/IN/RES";
                }
                break;
            case "BOARD/POT/LIVEROOM/START":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/START/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/START/RES";
                }
                break;
            case "BOARD/POT/LIVEROOM/END":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/END/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/LIVEROOM/END/RES";
                }
                break;
            case "BOARD/POT/CRBOARDMEETNO":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/CRBOARDMEETNO/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/CRBOARDMEETNO/RES";
                }
                break;
            // This case also maps to GETMEETNO, the reordered form that toUiMessage maps back to
            // MEETNO/GET.
            case "BOARD/POT/MEETNO/GET":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/GETMEETNO/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/GETMEETNO/RES";
                }
                break;
            case "BOARD/POT/EXIT":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/EXIT/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/EXIT/RES";
                }
                break;
            case "BOARD/POT/NOTE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/NOTE/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/NOTE/RES";
                }
                break;
            case "BOARD/POT/AT":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/AT/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/AT/RES";
                }
                break;
            case "BOARD/POT/BINDMEETING":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/BINDMEETING/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/BINDMEETING/RES";
                }
                break;
            case "BOARD/USER/MOBILE/UPDATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERMOBILE/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERMOBILE/RES";
                }
                break;
            case "BOARD/USER/COMPANY/UPDATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERCOMPANY/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEUSERCOMPANY/RES";
                }
                break;
            case "BOARD/USER/PASSWORD/GET":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/GETPASSWORD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/GETPASSWORD/RES";
                }
                break;
            case "BOARD/USER/PASSWORD/UPDATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEPASSWORD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/UPDATEPASSWORD/RES";
                }
                break;
            case "BOARD/POT/IMAGE/UPLOAD":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/POT/IMAGE/UPLOAD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/POT/IMAGE/UPLOAD/RES";
                }
                break;
            case "BOARD/USER/LEVEL/COSTCARD":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/LEVEL/COSTCARD/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/LEVEL/COSTCARD/RES";
                }
                break;
            case "BOARD/USER/TOURIST/CREATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/TOURIST/CREATE/REQ";
                }
                else
                {
                    // The leading space appears here too, and the trim in toUiMessage absorbs it
                    // on receipt.
                    message.msg_type = " APPSOCKET/USER/TOURIST/CREATE/RES";
                }
                break;
            case "BOARD/ORDER/CREATE":
                if(request.mtype == 0)
                {
                    message.msg_type = "APPSOCKET/USER/CREATEORDER/REQ";
                }
                else
                {
                    message.msg_type = "APPSOCKET/USER/CREATEORDER/RES";
                }
                break;
        }
        // Args are copied as in toMqttMessage; a null map is skipped, and only meetno is
        // rewritten.
        if(request.args != null)
        {
            for(Map.Entry<String,Object> entry : request.args.entrySet())
            {
                // meeting numbers go out without their '@' prefix
                if(entry.getKey().equalsIgnoreCase("meetno"))
                {
                    // The key match is case-insensitive; a null meetno value throws, and any other
                    // value becomes its String form.
                    String value = entry.getValue().toString();
                    if(value != null && value.startsWith("@"))
                    {
                        // Example: "@987" goes out as "987"; a value with no leading '@' is stored
                        // unchanged below.
                        message.args.put(entry.getKey(),value.substring(1));
                    }
                    else
                    {
                        message.args.put(entry.getKey(),value);
                    }
                }
                else
                {
                    // Non-meetno values are shared by reference with the envelope's map.
                    message.args.put(entry.getKey(),entry.getValue());
                }
            }
        }

        return message;
    }

    /**
     * Converts a received MQTT message into a concrete UI message. User operations give
     * UiUserRequest or UiUserResponse, pot operations give UiPotRequest or UiPotResponse, and
     * orders give UiOrderRequest or UiOrderResponse. It returns null for any msg_type without a
     * case. request and its msg_type must be non-null, because trim() is called on them without a
     * check.
     */
    public static UiMessage toUiMessage(UiMqttMessage request)
    {
        UiMessage message;
        // Trimming first means whitespace around the wire type, such as the leading space the
        // outbound TOURIST/CREATE/RES constant carries, does not prevent a match.
        switch(request.msg_type.trim())
        {
            // Every case sets the same five header fields, and only the class, mtype and mname
            // differ. mtype is fixed by the case rather than read from the message, and clientid,
            // from_user and to_user are not carried over.
            case "APPSOCKET/USER/LOGIN/REQ":
                // The object is held as a UiMessage, so only fields declared on UiMessage are set
                // here; anything specific to the subclass keeps its default.
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/LOGIN";
                message.seq = request.seq;
                // Because the outbound methods stamp time at conversion, ts here is when the
                // message was converted, not when the original UI message was made.
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/LOGIN/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/LOGIN";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/LOGOUT/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/LOGOUT";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/LOGOUT/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/LOGOUT";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/REGISTER/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/REGISTER";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/REGISTER/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/REGISTER";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/INFO/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/INFO";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/INFO/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/INFO";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // The pot cases reverse the outbound USER insertion:
            // APPSOCKET/USER/POT/LIVEROOM/IN/REQ becomes BOARD/POT/LIVEROOM/IN with mtype 0.
            case "APPSOCKET/USER/POT/LIVEROOM/IN/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/LIVEROOM/IN";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/LIVEROOM/IN/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/LIVEROOM/IN";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/LIVEROOM/START/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/LIVEROOM/START";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/LIVEROOM/START/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/LIVEROOM/START";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/LIVEROOM/END/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/LIVEROOM/END";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/LIVEROOM/END/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/LIVEROOM/END";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // This is the inverse of the outbound reorder, so GETMEETNO becomes
            // BOARD/POT/MEETNO/GET again.
            case "APPSOCKET/USER/POT/GETMEETNO/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/MEETNO/GET";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/GETMEETNO/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/MEETNO/GET";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/CRBOARDMEETNO/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/CRBOARDMEETNO";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/CRBOARDMEETNO/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/CRBOARDMEETNO";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/EXIT/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/EXIT";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/EXIT/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/EXIT";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/NOTE/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/NOTE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/NOTE/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/NOTE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/AT/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/AT";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/AT/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/AT";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/BINDMEETING/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/BINDMEETING";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/BINDMEETING/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/BINDMEETING";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // The folded user-update words are split back into segments: UPDATEUSERMOBILE becomes
            // BOARD/USER/MOBILE/UPDATE.
            case "APPSOCKET/USER/UPDATEUSERMOBILE/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/MOBILE/UPDATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/UPDATEUSERMOBILE/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/MOBILE/UPDATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/UPDATEUSERCOMPANY/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/COMPANY/UPDATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/UPDATEUSERCOMPANY/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/COMPANY/UPDATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/GETPASSWORD/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/PASSWORD/GET";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/GETPASSWORD/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/PASSWORD/GET";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/UPDATEPASSWORD/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/PASSWORD/UPDATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/UPDATEPASSWORD/RES":
                message = new UiUserResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/PASSWORD/UPDATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/IMAGE/UPLOAD/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/IMAGE/UPLOAD";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/POT/IMAGE/UPLOAD/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/IMAGE/UPLOAD";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // The LEVEL/COSTCARD and TOURIST/CREATE cases keep a BOARD/USER name but are built as
            // UiPotRequest and UiPotResponse. Any handler that dispatches on the object's class
            // therefore sees them as pot messages.
            case "APPSOCKET/USER/LEVEL/COSTCARD/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/LEVEL/COSTCARD";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/LEVEL/COSTCARD/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/LEVEL/COSTCARD";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/TOURIST/CREATE/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/TOURIST/CREATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/TOURIST/CREATE/RES":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/USER/TOURIST/CREATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // Order messages get their own request and response classes, distinct from both the
            // user and pot classes.
            case "APPSOCKET/USER/CREATEORDER/REQ":
                message = new UiOrderRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/ORDER/CREATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/USER/CREATEORDER/RES":
                message = new UiOrderResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/ORDER/CREATE";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // The APPSOCKET/SER cases from here on have no counterpart in either outbound table.
            // This class can turn them into UI messages, but no outbound call here produces them.
            case "APPSOCKET/SER/POT/NOTIFY/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/NOTIFY";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // Although the wire type ends in REQ, this case and the MEETCLOSE case build a
            // UiPotResponse with mtype 1. Receivers see them as responses named MEETNO/NOTIFY and
            // CLOSE/NOTIFY.
            case "APPSOCKET/SER/POT/MEETNO/REQ":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/MEETNO/NOTIFY";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/SER/POT/MEETCLOSE/REQ":
                message = new UiPotResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/POT/CLOSE/NOTIFY";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // The PPTDATA and BOARDDATA cases become pot requests with mtype 0 under
            // BOARD/POT/LIVEROOM, like the LIVEROOM/NOTIFY case below.
            case "APPSOCKET/SER/POT/LIVEROOM/PPTDATA/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/LIVEROOM/PPTDATA";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/SER/POT/LIVEROOM/BOARDDATA/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/LIVEROOM/BOARDDATA";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            case "APPSOCKET/SER/POT/LIVEROOM/NOTIFY/REQ":
                message = new UiPotRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/POT/LIVEROOM/NOTIFY";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // Error notices are delivered as a user request named BOARD/USER/SERVER/NOTIFY.
            case "APPSOCKET/SER/ERRORNOTIFY/REQ":
                message = new UiUserRequest();
                message.ver="1.0";
                message.mtype = 0;
                message.mname="BOARD/USER/SERVER/NOTIFY";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // Order notices arrive as an order response with mtype 1, so they share a class with
            // CREATEORDER/RES.
            case "APPSOCKET/SER/ORDERNOTIFY/REQ":
                message = new UiOrderResponse();
                message.ver="1.0";
                message.mtype = 1;
                message.mname="BOARD/ORDER/NOTIFY";
                message.seq = request.seq;
                message.ts = request.time;
                break;
            // Unknown types produce null instead of throwing, and the args loop is then skipped;
            // callers must check the result for null.
            default:
                message = null;
                break;
        }
        // Both checks are needed: args may be absent, and message is null for types without a
        // case.
        if(request.args != null && message != null)
        {
            for(Map.Entry<String,Object>  entry : request.args.entrySet())
            {
                // meeting numbers come in without the '@' prefix the app uses
                if(entry.getKey().equalsIgnoreCase("meetno"))
                {
                    // This is the same case-insensitive key match as outbound. A null value throws
                    // at toString, and any other value is stored as a String.
                    String value = entry.getValue().toString();
                    if(value != null && !value.startsWith("@"))
                    {
                        // Example: "12345" becomes "@12345", so a meetno stripped by the outbound
                        // methods regains the exact form it had before sending.
                        message.args.put(entry.getKey(),"@"+value);
                    }
                    else
                    {
                        // A value that already starts with '@' is kept as it is, so "@12345" is
                        // not doubled to "@@12345".
                        message.args.put(entry.getKey(),value);
                    }
                }
                else
                {
                    // All other args are copied across by reference under their original keys.
                    message.args.put(entry.getKey(),entry.getValue());
                }
            }
        }
        // Returns null for unmatched types; otherwise it returns a new instance of the class
        // chosen by msg_type.
        return message;
    }
}
