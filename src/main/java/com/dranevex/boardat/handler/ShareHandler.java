/*
 * Turns share requests carried in message envelopes into Android share choosers. handle routes by
 * message name to shareUrl or shareImages, and returns null for any other name. Each of these
 * parses the request JSON, echoes its input back in a response, and starts a chooser through the
 * Context passed to the constructor. It then wraps the response in a new envelope that carries the
 * incoming sender and receiver.
 */
package com.dranevex.boardat.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareHandler implements RequestHandler{

    /**
     * Set only by the constructor; both share methods use it to start the chooser activity.
     */
    private Context context = null;

    public ShareHandler(Context context){
        this.context = context;
    }

    @Override
    public MessageEnvelope handle(MessageEnvelope me) {
        MessageEnvelope renvelope = null;

        // Any name other than the two cases leaves renvelope null, so callers must accept a null
        // return.
        switch (me.mname) {
            case "BOARD/SHARE/URL": {
                renvelope = shareUrl(me);
                break;
            }

            case "BOARD/SHARE/IMAGES": {
                renvelope = shareImages(me);
                break;
            }
        }

        return renvelope;
    }


    private MessageEnvelope shareImages(MessageEnvelope me) {
        // Built before parsing so that every path, including a failed parse, returns an envelope
        // with this message name.
        UiMessageResponse response = new UiMessageResponse("1.0", "BOARD/SHARE/IMAGES");

        UiMessageRequest request = UiMessageRequest.fromJson(me.json);
        if (request == null) {
            response.err = UiMessage.ERROR_OTHER;

        } else {
            if (request.args.containsKey("images_path") == true) {
                //with images list, build and send the share intent
                ArrayList<String> rpaths = JsonUtils.fromJson(JsonUtils.toJson(request.args.get("images_path")),
                        new TypeReference<ArrayList<String>>(){});
                // rpaths comes from a round trip through JSON text, which turns whatever the args
                // map holds for images_path into a typed string list; that converted list is
                // echoed back in the response.
                response.args.put("images_path", rpaths);

                // images path to images uri
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                // Paths that don't exist or that name a directory are dropped without error. For
                // example, with ["/a.png", "/missing.png"] where only the first exists, one URI is
                // shared and err stays unset.
                for (String path : rpaths) {
                    File file = new File(path);
                    if (file != null && file.exists() && file.isFile()) {
                        imageUris.add(Uri.fromFile(file));
                    }
                }


                // The chooser opens only when at least one file passed the filter; otherwise err
                // is ERROR_OTHER, while the paths are still echoed.
                if (imageUris.size() > 0) {
                    //build the intent
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    // A wildcard image type with ACTION_SEND_MULTIPLE lets the chooser list apps
                    // that accept several images; the URIs travel in EXTRA_STREAM as a parcelable
                    // list.
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "BOARD@");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                    //start the intent
                    context.startActivity(Intent.createChooser(intent, "BOARD@"));
                } else {
                    response.err = UiMessage.ERROR_OTHER;
                }

            }

        }


        // The reply keeps the incoming sender and receiver in the same order.
        return new MessageEnvelope(response, me.sender, me.receiver);
    }

    private MessageEnvelope shareUrl(MessageEnvelope me) {
        UiMessageResponse response = new UiMessageResponse("1.0", "BOARD/SHARE/URL");

        UiMessageRequest request = UiMessageRequest.fromJson(me.json);
        if (request == null) {
            response.err = UiMessage.ERROR_OTHER;

        } else {
            // When the url key is absent, the response goes back without an error and no activity
            // is started.
            if (request.args.containsKey("url") == true) {
                //with url, build and send the share intent
                String rurl = MapUtils.getString(request.args, "url", null);
                response.args.put("url", rurl);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The url goes in EXTRA_TEXT, so receiving apps get it as plain text rather than
                // as a stream.
                intent.putExtra(Intent.EXTRA_TEXT, rurl);

                //start the intent
                context.startActivity(Intent.createChooser(intent, "BOARD@"));
            }

        }


        return new MessageEnvelope(response, me.sender, me.receiver);
    }


}
