/*
 * Reads terminal2.log from the working directory, treating each line as a JSON array of
 * TouchDataUnit, and prints x, y and s of point id 1 from pointer and eraser units as "[x,y,s]",
 * with one blank line after each log line.
 */
package com.dranevex.message.test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.boardat.touchdata.TouchDataUnit;
import com.dranevex.message.json.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DataAnalyze {

	public static void main(String[] args) {
		File file = new File("terminal2.log");
		try (BufferedReader fbr = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			for (String line = fbr.readLine(); line != null; line = fbr.readLine()) {
				ArrayList<TouchDataUnit> unitList = JsonUtils.fromJson(line,
						new TypeReference<ArrayList<TouchDataUnit>>() {
				});
				for (int i = 0; i < unitList.size(); i++) {
					TouchDataUnit unit = unitList.get(i);
					// Only pointer and eraser units produce output; all others are skipped.
					switch (unit.t) {
						// Has no body and falls through to the shared eraser block.
						case TouchDataUnit.TYPE_POINTER:
						case TouchDataUnit.TYPE_ERASER: {
							if (unit.pt.id == 1) {
								System.out.println("[" + unit.pt.x + "," + unit.pt.y + "," + unit.pt.s + "]");
							}
							break;
						}
					}
				}
				// Printed even when the line yielded no points, so blank lines mark log-line
				// boundaries.
				System.out.println();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
