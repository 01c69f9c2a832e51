/*
 * Handles fetching a verification code. handle routes BOARD/VERIFY/FETCHCODE to fetchCode and
 * returns null for any other name. fetchCode checks the request locally and forwards the original
 * JSON to the server over HTTP. It returns the server's parsed response, or a bare response whose
 * err shows how far the request got.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.util.HttpUtil;
import com.dranevex.message.boardat.verify.UiVerifyRequest;
import com.dranevex.message.boardat.verify.UiVerifyResponse;
import com.dranevex.message.boardat.verify.VerifyCode;

public class VerifyHandler implements RequestHandler {

    @Override
    public MessageEnvelope handle(MessageEnvelope me) {
        MessageEnvelope renvelope = null;

        switch (me.mname) {
            case "BOARD/VERIFY/FETCHCODE": {
                renvelope = fetchCode(me);
                break;
            }
        }


        return renvelope;
    }

    private MessageEnvelope fetchCode(MessageEnvelope me) {
        UiVerifyResponse response = null;
        // rerr stays -99 when the request fails to parse, lacks verify_code or has a blank code
        // id. It becomes -4 once those checks pass, and 0 only when the server reply parses.
        int rerr = -99;

        // analyze request codes
        UiVerifyRequest request = UiVerifyRequest.fromJson(me.json);
        if (request == null) {

        } else {
            if (request.args.containsKey("verify_code") == false) {

            } else {
                // The cast requires fromJson to have already decoded verify_code into a
                // VerifyCode.
                VerifyCode vcode = (VerifyCode)request.args.get("verify_code");
                boolean idEmpty = ((vcode.id == null) || (vcode.id.trim().isEmpty() == true));
                if (idEmpty) {

                } else {
                    rerr = -4;

                    // The incoming JSON is sent as it is rather than rebuilt, so the server
                    // receives exactly the client's request.
                    String rjson = HttpUtil.sendMsgToServer(me.json);
                    if (rjson != null) {
                        // On success the server's parsed response replaces the local one entirely,
                        // including its own err value.
                        response = UiVerifyResponse.fromJson(rjson);
                        if (response != null) {
                            rerr = 0;
                        }
                    }
                }
            }
        }

        if (response == null) {
            response = new UiVerifyResponse("1.0", "BOARD/VERIFY/FETCHCODE");
            response.err = rerr;
        }
        return new MessageEnvelope(response, me.sender, me.receiver);
    }
}
