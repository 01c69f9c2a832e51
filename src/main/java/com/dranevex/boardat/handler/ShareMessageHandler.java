/*
 * Handles BOARD/SHARE/IMAGES by opening the Android share chooser for image files named in the
 * request. shareImages converts the 'images_path' argument to a list of strings, keeps only paths
 * that exist as regular files, and turns them into file Uris. It then starts an
 * ACTION_SEND_MULTIPLE chooser through the Context given to the constructor. The response echoes
 * the requested paths and reports ERROR_OTHER when the JSON is malformed or no file passes the
 * filter.
 */
package com.dranevex.boardat.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareMessageHandler implements IMessageHandler {

    public static final String NAME_BOARD_SHARE_IMAGES = "BOARD/SHARE/IMAGES";
    public static final String ARGS_KEY_IMAGES_PATH = "images_path";
    
    private Context context = null;
    
    public ShareMessageHandler(Context ctx) {
        this.context = ctx;
    }
    
    @Override
    public MessageWrapper handleRequest(MessageWrapper requestWrapper) {

        MessageWrapper result = null;
        switch (requestWrapper.mname) {
        case NAME_BOARD_SHARE_IMAGES:
            result = shareImages(requestWrapper);
            break;
        }
        return result;
    }
    
    private MessageWrapper shareImages(MessageWrapper requestWrapper) {
        UiMessageResponse response = new UiMessageResponse("1.0", NAME_BOARD_SHARE_IMAGES);

        UiMessageRequest request = UiMessageRequest.fromJson(requestWrapper.wholeMessage);
        if (request == null) {
            response.err = UiMessage.ERROR_OTHER; // 错误消息，格式错误
        }
        else {
            if(request.args.containsKey(ARGS_KEY_IMAGES_PATH)) {
                
                // Round-tripping the generic args value through JsonUtils converts it into a typed
                // ArrayList<String>, whatever collection type the parser produced.
                ArrayList<String> pathList = JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_IMAGES_PATH)), new TypeReference<ArrayList<String> >() {});
                
                response.args.put(ARGS_KEY_IMAGES_PATH, pathList);
                
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // Missing paths and directories are skipped silently: of three paths with one
                // deleted file, the other two are shared and no error is set.
                for(String path:pathList) {
                    File file = new File(path);
                    if(file != null && file.exists() && file.isFile()) {
                        uris.add(Uri.fromFile(file));
                    }
                }
                
                if(uris.size() > 0) {

                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BOARD@");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
                    // createChooser shows the app picker each time instead of a default target;
                    // the subject and the chooser title both use the fixed text "BOARD@".
                    context.startActivity(Intent.createChooser(shareIntent, "BOARD@"));

                }
                else {
                    // 没有可分享的图片文件
                    response.err = UiMessage.ERROR_OTHER;
                }

            }
        }
        
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
}
