package com.dranevex.boardat.util;

import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.setting.AppSettingUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	
	/**
	 * POSTs msg as a UTF-8 JSON body to the server_url setting. Returns the response lines joined
	 * without line breaks, "" for an empty body, or null for a null msg, any exception or a
	 * non-200 status. SynchronizeUtil treats null as a failed upload.
	 */
	public static String sendMsgToServer(String msg){
		String result = null;
		if(msg == null) return null;
		HttpURLConnection http = null;
		
		try
        {
			result = "";
            URL url = new URL(AppSettingUtil.getStrSetting(AppSetting.KEY_SERVER_URL));
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("POST");  // HTTP request method
            http.setDoOutput(true);
            http.setConnectTimeout(5000); // 非正常连接超时 5秒
            http.setReadTimeout(5000); // 请求响应超时 5秒
            http.setRequestProperty("Content-Type", "application/json;charset=utf-8");

            OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "utf-8"); // utf-8编码
            out.write(msg);
            out.close();
            
            // 取得输入流，并使用Reader读取
            BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
            while(true){
	            String lines = "";
	            lines = reader.readLine();
	            if(lines == null)break;
	            result += lines;
            }
 
            reader.close();
            http.disconnect(); // 断开连接

            if(http.getResponseCode() != 200) result = null; // server error.
        }
        catch (Exception e){
            e.printStackTrace();
            result = null;
        }
        finally {
            // An error status or a timeout skips the closes above; disconnect releases the
            // connection and its streams.
            if(http != null) http.disconnect();
        }
 
        return result;
	}
}
