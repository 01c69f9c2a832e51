/*
 * Posts a JSON string over HTTP and returns the response body, or null when the input is null, the
 * status isn't 200 or an IOException occurs; main passes null, so the call returns before any
 * connection is opened.
 */
package com.dranevex.message.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostTest {

	private static String sendMsgToServer(String msg) {
		if (msg == null) {
			return null;
		}
		try {
			String body = "";
			URL url = new URL("http://203.0.113.10:8080/WhiteBoard/whiteboard/sendmessage.do");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Connecting and reading each wait at most 5 seconds; a timeout surfaces as an
			// IOException and yields null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
			osw.write(msg);
			osw.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				// Lines are joined without separators, so line breaks in the response are lost.
				body += line;
			}
			br.close();
			connection.disconnect();
			return connection.getResponseCode() == 200 ? body : null;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) {
		sendMsgToServer(null);
	}
}
