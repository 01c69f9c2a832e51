/*
 * Decodes the Base64 text in requestInfo with commons-codec and writes the resulting bytes to
 * 456.png in the working directory, printing the stack trace on an IOException.
 */
package com.dranevex.message.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

public class MessageTest {

	public static void main(String[] args) {
		try {
			String requestInfo = "";
			byte[] bytes = Base64.decodeBase64(requestInfo);
	        File file = new File("456.png");
	        OutputStream out = new FileOutputStream(file);
	        out.write(bytes);
	        out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
