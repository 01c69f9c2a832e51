/*
 * Serves user account requests by message name. One group of methods calls the server
 * synchronously over HTTP: register, login, tourist creation, password retrieval and logout. The
 * other group (cost card, user info, mobile, company, password update) forwards the request over
 * MQTT and replies at once with ERROR_PENDING when the send succeeds. A successful login or
 * tourist creation saves the credentials, sets the session user and opens the MQTT connection;
 * logout clears all three. Server notifications produce no reply and instead enqueue a new login
 * or logout request on the default message queue.
 */
package com.dranevex.boardat.handler;

import android.os.Build;
import android.util.Log;

import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.mqtt.MqttConnectionManager;
import com.dranevex.boardat.mqtt.MqttConverter;
import com.dranevex.boardat.mqtt.UiMqttMessage;
import com.dranevex.boardat.phone.MainActivity;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.boardat.util.HttpUtil;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.boardat.user.UiUserRequest;
import com.dranevex.message.boardat.user.UiUserResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.Map;

public class UserHandler implements RequestHandler {
    /**
     * Read once per instance from the platform; sent inside system_version by login and
     * createTourist.
     */
    int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Public and assigned from outside; only getAppVersionName reads it, and its exceptions are
     * caught, so a failure just leaves out app_version.
     */
    public MainActivity activity;

    @Override
    public MessageEnvelope handle(MessageEnvelope me) {
        MessageEnvelope renvelope = null;
        Log.i("~~~~~~~~~~~~~~~~~","handleRequest: "+me.toString());
        // BOARD/USER/SERVER/NOTIFY and unknown names both leave renvelope null, so a notification
        // never produces a reply envelope.
        switch (me.mname) {
            //BOARD/USER/LEVEL/COSTCARD
            case "BOARD/USER/LEVEL/COSTCARD":
                renvelope = handleCostCard(me);
                break;

            //BOARD/USER/REGISTER
            case "BOARD/USER/REGISTER":
                renvelope = register(me);
                break;

            case "BOARD/USER/SERVER/NOTIFY":
                handleServerNotify(me);
                break;

            case "BOARD/USER/LOGIN":
                renvelope = login(me);
                break;

            case "BOARD/USER/LOGOUT":
                renvelope = logout(me);
                break;

            case "BOARD/USER/INFO":
                renvelope = fetchUserInfo(me);
                break;

            case "BOARD/USER/MOBILE/UPDATE":
                renvelope = updateMobile(me);
                break;

            case "BOARD/USER/COMPANY/UPDATE":
                renvelope = updateCompany(me);
                break;

            case "BOARD/USER/PASSWORD/UPDATE":
                renvelope = updatePassword(me);
                break;

            case "BOARD/USER/PASSWORD/GET":
                renvelope = getPassword(me);
                break;

            case "BOARD/USER/TOURIST/CREATE":
                renvelope = createTourist(me);
                break;
        }


        return renvelope;
    }

    /**
     * Forwards the request over MQTT on behalf of the session user. The real answer comes later
     * through MQTT, so this reply only reports pending or failure.
     */
    private MessageEnvelope handleCostCard(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", me.mname);


        UserInfo ui = UserSession.getCurrentUser();
        // With no logged-in user nothing is sent, and the reply carries ERROR_USER.
        if (ui == null) {
            response.err = UiMessage.ERROR_USER;
        } else {
            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);

            // conversion failed
            if (mqttRequest == null) {
                response.err = UiMessage.ERROR_OTHER;
            } else {
                // send the request over mqtt
                boolean sent = MqttConnectionManager.getInstance().send(mqttRequest.toJson());
                // ERROR_PENDING means the request was handed to MQTT; a false from send maps to
                // ERROR_OTHER.
                if (sent) {
                    response.err = UiMessage.ERROR_PENDING;
                } else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }


        return new MessageEnvelope(response, me.sender, me.receiver);
    }

    private MessageEnvelope register(MessageEnvelope me) {
        UiUserResponse response = null;
        // rerr starts at ERROR_PARAMETERS, so an unparsable request or a blank email or password
        // ends with that code and nothing else is assigned.
        int rerr = UiMessage.ERROR_PARAMETERS;

        UiUserRequest request = UiUserRequest.fromJson(me.json);
        if (request != null) {
            String email = MapUtils.getString(request.args, "email", null);
            String password = MapUtils.getString(request.args, "password", null);
            // empty email or password
            boolean emailEmpty = ((email == null) || (email.trim().isEmpty() == true));
            boolean passwordEmpty = ((password == null) || (password.trim().isEmpty() == true));
            // Values made only of whitespace count as empty, so an email of "  " fails this check
            // and the server is never contacted.
            if (!emailEmpty && !passwordEmpty) {
                // A new UserInfo that holds only the email goes to the converter instead of the
                // session user, since no session is needed to register.
                UserInfo ui = new UserInfo();
                ui.email = email;

                UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);
                if (mqttRequest == null) {
                    rerr = UiMessage.ERROR_PARAMETERS;
                } else {

                    // Maps the stored UI language to a numeric code: zh-Hans gives 0, en 1,
                    // zh-Hant 2, ja 3, and anything else 0.
                    switch (AppSettingUtil.getStrSetting(AppSetting.KEY_LANGUAGE)) {
                        case "zh-Hans":
                            mqttRequest.args.put("language", "0");
                            break;
                        case "en":
                            mqttRequest.args.put("language", "1");
                            break;
                        case "zh-Hant":
                            mqttRequest.args.put("language", "2");
                            break;
                        case "ja":
                            mqttRequest.args.put("language", "3");
                            break;
                        default:
                            mqttRequest.args.put("language", "0");
                            break;
                    }
                    // This call waits for the server's HTTP reply; a null result counts as a
                    // network failure.
                    String rjson = HttpUtil.sendMsgToServer(mqttRequest.toJson());

                    if (rjson != null) {
                        UiMqttMessage rmessage = UiMqttMessage.fromJson(rjson);
                        // Any reply that parses counts as success here: err stays 0 and every
                        // server arg is copied over, so the caller must read any server-side
                        // status from those args.
                        if (rmessage != null) {
                            response = new UiUserResponse("1.0", "BOARD/USER/REGISTER");

                            if (rmessage.args != null) {
                                for (Map.Entry<String, Object> entry : rmessage.args.entrySet()){
                                    response.args.put(entry.getKey(), entry.getValue());
                                }

                            }

                            rerr = 0;
                        }
                    } else {
                        rerr = UiMessage.ERROR_NETWORK;
                    }
                }
            }
        }


        // Only the failure paths arrive with a null response. An unparsable server reply therefore
        // reports ERROR_PARAMETERS, and a failed HTTP call reports ERROR_NETWORK.
        if (response == null) {
            response = new UiUserResponse("1.0", "BOARD/USER/REGISTER");
            response.err = rerr;
        }
        return new MessageEnvelope(response, me.sender, me.receiver);
    }

    private MessageEnvelope createTourist(MessageEnvelope me) {
        UiUserResponse response = null;
        int rerr = UiMessage.ERROR_PARAMETERS;

        UiUserRequest request = UiUserRequest.fromJson(me.json);
        // The parse only decides whether to go on; the outgoing message is built from the envelope
        // itself.
        if (request == null) {
        } else {
            // An empty UserInfo is passed, since no session user is required to create a tourist
            // account.
            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, new UserInfo());
            if (mqttRequest == null) {
                rerr = UiMessage.ERROR_PARAMETERS;
            } else {
                // system_version is a fixed prefix followed by the SDK level; for example, SDK_INT
                // 33 gives the prefix followed by "33".
                mqttRequest.args.put("system_version", "安卓 "+sdkVersion);
                // A failure to read the version name is only printed; the request still goes out
                // without app_version.
                try {
                    mqttRequest.args.put("app_version", MainActivity.getAppVersionName(activity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (AppSettingUtil.getStrSetting(AppSetting.KEY_LANGUAGE)) {
                    case "zh-Hans":
                        mqttRequest.args.put("language", "0");
                        break;
                    case "en":
                        mqttRequest.args.put("language", "1");
                        break;
                    case "zh-Hant":
                        mqttRequest.args.put("language", "2");
                        break;
                    case "ja":
                        mqttRequest.args.put("language", "3");
                        break;
                    default:
                        mqttRequest.args.put("language", "0");
                        break;
                }
                String rjson = HttpUtil.sendMsgToServer(mqttRequest.toJson());

                // request failed
                if (rjson == null) {
                    rerr = UiMessage.ERROR_NETWORK;
                } else {
                    UiMqttMessage rmessage = UiMqttMessage.fromJson(rjson);
                    // check protocol message format
                    if (rmessage == null) {

                    } else {

                        // check protocol status code
                        String status = MapUtils.getString(rmessage.args, "state", "");
                        // Only state "0", in any letter case, leads to saving and connecting. The
                        // default "" and any other state still produce a reply with err 0 and the
                        // server args.
                        if (status != null && status.equalsIgnoreCase("0") == true) {
                            String userId = MapUtils.getString(rmessage.args, "userid", null);

                            // save the user login info
                            AppLoginInfo li = new AppLoginInfo();
                            String email = MapUtils.getString(rmessage.args, "email", null);
                            String password = MapUtils.getString(rmessage.args, "password", null);
                            // Unlike login, email and password come from the server reply, because
                            // this request carries none.
                            li.userid = userId;
                            li.email = email;
                            li.password = password;
                            // Credentials are saved and the session updated first. The MQTT setup
                            // below then uses li.userid and li.password from this same object.
                            AppSettingUtil.saveLoginInfo(li);
                            UserSession.updateFromLogin(li);

                            // set mqtt connection info and connect
                            String mqtt_url = AppSettingUtil.getStrSetting(AppSetting.KEY_MQTT_URL);
                            String sessionid = AppSettingUtil.getStrSetting(AppSetting.KEY_SESSIONID);
                            // The broker URL and session id are read from settings; connect is
                            // called after setConnectionInfo so it runs with the credentials just
                            // set.
                            MqttConnectionManager.getInstance().setConnectionInfo(mqtt_url, sessionid, li.userid, li.password);
                            MqttConnectionManager.getInstance().connect();
                        }

                        response = new UiUserResponse("1.0", "BOARD/USER/TOURIST/CREATE");

                        if (rmessage.args != null) {
                            for (Map.Entry<String, Object> entry : rmessage.args.entrySet()){
                                response.args.put(entry.getKey(), entry.getValue());
                            }

                        }

                        rerr = 0;
                    }
                }
            }
        }

        if (response == null) {
            response = new UiUserResponse("1.0", "BOARD/USER/TOURIST/CREATE");
            response.err = rerr;
        }
        return new MessageEnvelope(response, me.sender, me.receiver);
    }

    private MessageEnvelope login(MessageEnvelope me) {
        UiUserResponse response = null;
        int rerr = UiMessage.ERROR_PARAMETERS;

        // An unparsable request, or a blank email or password, reports ERROR_PARAMETERS without
        // contacting the server.
        UiUserRequest request = UiUserRequest.fromJson(me.json);
        if (request == null) {
        } else {
            String email = MapUtils.getString(request.args, "email", null);
            String password = MapUtils.getString(request.args, "password", null);
            // empty email or password
            boolean emailEmpty = ((email == null) || (email.trim().isEmpty() == true));
            boolean passwordEmpty = ((password == null) || (password.trim().isEmpty() == true));
            if (!emailEmpty && !passwordEmpty) {
                UserInfo ui = new UserInfo();
                ui.email = email;

                UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);
                if (mqttRequest == null) {
                    rerr = UiMessage.ERROR_PARAMETERS;
                } else {
                    // Like tourist creation, login sends the system and app versions, but unlike
                    // register and createTourist it adds no language code.
                    mqttRequest.args.put("system_version", "安卓 "+sdkVersion);
                    try {
                        mqttRequest.args.put("app_version", MainActivity.getAppVersionName(activity));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null reply means the HTTP exchange failed, and it maps to ERROR_NETWORK.
                    String rjson = HttpUtil.sendMsgToServer(mqttRequest.toJson());

                    // request failed
                    if (rjson == null) {
                        rerr = UiMessage.ERROR_NETWORK;
                    } else {
                        UiMqttMessage rmessage = UiMqttMessage.fromJson(rjson);
                        // check protocol message format
                        if (rmessage == null) {

                        } else {

                            // check protocol status code
                            String status = MapUtils.getString(rmessage.args, "state", "");
                            //成功
                            if (status != null && status.equalsIgnoreCase("0") == true) {
                                String userId = MapUtils.getString(rmessage.args, "userid", null);

                                // save the user login info
                                AppLoginInfo li = new AppLoginInfo();
                                // Stores the email and password typed in the request together with
                                // the userid from the reply; handleServerNotify reads these saved
                                // values to log in again.
                                li.userid = userId;
                                li.email = email;
                                li.password = password;
                                AppSettingUtil.saveLoginInfo(li);
                                UserSession.updateFromLogin(li);

                                // set mqtt connection info and connect
                                String mqtt_url = AppSettingUtil.getStrSetting(AppSetting.KEY_MQTT_URL);
                                String sessionid = AppSettingUtil.getStrSetting(AppSetting.KEY_SESSIONID);
                                MqttConnectionManager.getInstance().setConnectionInfo(mqtt_url, sessionid, li.userid, li.password);
                                MqttConnectionManager.getInstance().connect();
                            }

                            // Any reply that parses gives err 0, even when the state is not "0",
                            // so the caller tells success from failure by the copied state arg.
                            response = new UiUserResponse("1.0", "BOARD/USER/LOGIN");

                            if (rmessage.args != null) {
                                // email is put first, so an email key sent by the server
                                // overwrites the one from the request.
                                response.args.put("email", email);
                                for (Map.Entry<String, Object> entry : rmessage.args.entrySet()){
                                    response.args.put(entry.getKey(), entry.getValue());
                                }

                            }

                            rerr = 0;
                        }
                    }
                }
            }
        }

        // Reached only on failure: ERROR_PARAMETERS for bad input or an unparsable reply,
        // ERROR_NETWORK for a failed HTTP call.
        if (response == null) {
            response = new UiUserResponse("1.0", "BOARD/USER/LOGIN");
            response.err = rerr;
        }
        return new MessageEnvelope(response, me.sender, me.receiver);
    }


    private MessageEnvelope logout(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", "BOARD/USER/LOGOUT");

        UserInfo ui = UserSession.getCurrentUser();
        // The server is told only when a session user exists; its answer, including a null on
        // failure, is ignored.
        if (ui != null) {
            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);
            if (mqttRequest != null) {
                // userid is set explicitly, on top of whatever the converter produced.
                mqttRequest.args.put("userid", ui.userid);
                HttpUtil.sendMsgToServer(mqttRequest.toJson());
            }
        }

        // Args come straight from the envelope rather than from a parsed request, and are echoed
        // unchanged, so a reason arg such as "97" appears in the reply.
        for (Map.Entry<String, Object> entry : me.args.entrySet()){
            response.args.put(entry.getKey(), entry.getValue());
        }


        // The local logout runs on every path, even with no session user or a failed server call.
        // It clears the saved credentials, resets the session and disconnects MQTT, and err is
        // never set.
        AppSettingUtil.clearLoginInfo();
        UserSession.setCurrentUser(null);
        MqttConnectionManager.getInstance().disconnect();
        return new MessageEnvelope(response, me.sender, me.receiver);
    }



    /**
     * Same MQTT forwarding as handleCostCard; the user info itself arrives later, not in this
     * reply.
     */
    private MessageEnvelope fetchUserInfo(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", me.mname);


        UserInfo ui = UserSession.getCurrentUser();
        if (ui == null) {
            response.err = UiMessage.ERROR_USER;
        } else {
            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);

            // conversion failed
            if (mqttRequest == null) {
                response.err = UiMessage.ERROR_OTHER;
            } else {
                // send the request over mqtt
                boolean sent = MqttConnectionManager.getInstance().send(mqttRequest.toJson());
                if (sent) {
                    response.err = UiMessage.ERROR_PENDING;
                } else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }


        return new MessageEnvelope(response, me.sender, me.receiver);

    }

    /**
     * Same flow as handleCostCard: ERROR_USER with no session, ERROR_OTHER when conversion or
     * sending fails, and ERROR_PENDING otherwise.
     */
    private MessageEnvelope updateMobile(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", me.mname);


        UserInfo ui = UserSession.getCurrentUser();
        if (ui == null) {
            response.err = UiMessage.ERROR_USER;
        } else {

            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);

            // conversion failed
            if (mqttRequest == null) {
                response.err = UiMessage.ERROR_OTHER;
            } else {
                // send the request over mqtt
                boolean sent = MqttConnectionManager.getInstance().send(mqttRequest.toJson());
                if (sent) {
                    response.err = UiMessage.ERROR_PENDING;
                } else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }


        return new MessageEnvelope(response, me.sender, me.receiver);
    }



    /**
     * Same MQTT forwarding and error mapping as updateMobile, under this message name.
     */
    private MessageEnvelope updateCompany(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", me.mname);


        UserInfo ui = UserSession.getCurrentUser();
        if (ui == null) {
            response.err = UiMessage.ERROR_USER;
        } else {

            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);

            // conversion failed
            if (mqttRequest == null) {
                response.err = UiMessage.ERROR_OTHER;
            } else {
                // send the request over mqtt
                boolean sent = MqttConnectionManager.getInstance().send(mqttRequest.toJson());
                if (sent) {
                    response.err = UiMessage.ERROR_PENDING;
                } else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }


        return new MessageEnvelope(response, me.sender, me.receiver);
    }



    /**
     * Same forwarding as the other update methods; it requires a logged-in user even though
     * getPassword does not.
     */
    private MessageEnvelope updatePassword(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", me.mname);


        UserInfo ui = UserSession.getCurrentUser();
        if (ui == null) {
            response.err = UiMessage.ERROR_USER;
        } else {

            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);

            // conversion failed
            if (mqttRequest == null) {
                response.err = UiMessage.ERROR_OTHER;
            } else {
                // send the request over mqtt
                boolean sent = MqttConnectionManager.getInstance().send(mqttRequest.toJson());
                if (sent) {
                    response.err = UiMessage.ERROR_PENDING;
                } else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }


        return new MessageEnvelope(response, me.sender, me.receiver);
    }



    private MessageEnvelope getPassword(MessageEnvelope me) {
        UiUserResponse response = new UiUserResponse("1.0", me.mname);

        UserInfo ui = new UserInfo();
        // The email is read from the envelope args. Only null is rejected here, whereas register
        // and login also reject blank values.
        ui.email = MapUtils.getString(me.args, "email", null);

        if (ui.email == null) {
            response.err = UiMessage.ERROR_PARAMETERS;
        } else {

            UiMqttMessage mqttRequest = MqttConverter.toMqttMessageFromBoard(me, ui);
            // conversion failed
            if (mqttRequest == null) {
                response.err = UiMessage.ERROR_PARAMETERS;
            } else {

                // Uses the same language mapping as register.
                switch (AppSettingUtil.getStrSetting(AppSetting.KEY_LANGUAGE)) {
                    case "zh-Hans":
                        mqttRequest.args.put("language", "0");
                        break;
                    case "en":
                        mqttRequest.args.put("language", "1");
                        break;
                    case "zh-Hant":
                        mqttRequest.args.put("language", "2");
                        break;
                    case "ja":
                        mqttRequest.args.put("language", "3");
                        break;
                    default:
                        mqttRequest.args.put("language", "0");
                        break;
                }
                String rjson = HttpUtil.sendMsgToServer(mqttRequest.toJson());

                // request failed
                if (rjson == null) {
                    response.err = UiMessage.ERROR_NETWORK;
                } else {
                    // Unlike register and login, err is set directly on the response built at the
                    // start. A reply that parses leaves err as it is and copies every arg, with no
                    // state check.
                    UiMqttMessage rmessage = UiMqttMessage.fromJson(rjson);
                    if (rmessage == null) {
                        response.err = UiMessage.ERROR_PARAMETERS;

                    } else {
                        if (rmessage.args != null) {
                            for (Map.Entry<String, Object> entry : rmessage.args.entrySet()){
                                response.args.put(entry.getKey(), entry.getValue());
                            }

                        }
                    }
                }

            }
        }

        return new MessageEnvelope(response, me.sender, me.receiver);
    }



    private void handleServerNotify(MessageEnvelope me) {
        // state is read from the envelope args; a null state or any unlisted value does nothing.
        String status = MapUtils.getString(me.args, "state", null);

        if (status != null) {
            switch (status) {
                // log in again with the saved login info
                case "98":
                // States 98 and 99 queue a BOARD/USER/LOGIN request with the saved credentials
                // instead of calling login directly; with no saved info, nothing happens.
                case "99":
                    AppLoginInfo li = AppSettingUtil.getLoginInfo();
                    if (li != null) {
                        UiUserRequest r = new UiUserRequest("1.0", "BOARD/USER/LOGIN");
                        r.args.put("email", li.email);
                        r.args.put("password", li.password);

                        MessageQueue.getDefaultInstance().enqueue(r, null, null);
                    }
                    break;

                // log out with reason 97
                case "97":
                    // The logout is queued only while a user is logged in, so a repeated 97 after
                    // logout is ignored; the reason arg carries the state.
                    if (UserSession.getCurrentUser() != null) {
                        UiUserRequest r = new UiUserRequest("1.0", "BOARD/USER/LOGOUT");
                        r.args.put("reason", "97");

                        MessageQueue.getDefaultInstance().enqueue(r, null, null);
                    }
                    break;

                // log out with reason 96
                case "96":
                    // Same as 97, except the reason is "96".
                    if (UserSession.getCurrentUser() != null) {
                        UiUserRequest r = new UiUserRequest("1.0", "BOARD/USER/LOGOUT");
                        r.args.put("reason", "96");

                        MessageQueue.getDefaultInstance().enqueue(r, null, null);
                    }
                    break;
            }
        }
    }
}
