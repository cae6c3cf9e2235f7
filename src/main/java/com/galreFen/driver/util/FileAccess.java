/*
 * Keeps a plain-text log in a folder on external storage. appendString adds one timestamped line,
 * getStringList reads all lines back, and backup renames the current log so the next append starts
 * a new file. All three build the same folder and file path. Failures are caught and logged or
 * printed, never thrown.
 */
package com.galreFen.driver.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileAccess {
	public static final String TAG = "FileAccess";

	private static final String DIR_NAME = "taxi_driver_log";
	private static final String FILE_NAME = "log.txt";

	public static void backup(long currentTime) {
		try {
			File logFile = new File(new File(Environment.getExternalStorageDirectory(), DIR_NAME), FILE_NAME);
			// The backup name puts "bak" and the given time in front of the file name; for
			// example, 12345 gives bak12345_log.txt. The boolean result of renameTo is ignored.
			File backuped = new File(new File(Environment.getExternalStorageDirectory(), DIR_NAME), "bak" + currentTime + "_"+FILE_NAME);
			logFile.renameTo(backuped);
		} catch (Exception e) {
			Tlog.e(TAG, "Error " + e);
		}
	}

	public static List<String> getStringList() {
		List<String> outString = new ArrayList<String>();
		try {
			File logFile = new File(new File(Environment.getExternalStorageDirectory(), DIR_NAME), FILE_NAME);

			FileInputStream fis = new FileInputStream(logFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String strLine;
			while ((strLine = reader.readLine()) != null) {
				outString.add(strLine);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list is empty or partial if the file is missing or a read fails.
		return outString;
	}

	public static void appendString(String s) {
		// If date formatting fails, the line is still written, with an empty time prefix.
		String time = "";
		try {
			DateFormat format = DateFormat.getDateTimeInstance();
			Date date = new Date();
			time = format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File folder = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File logFile = new File(folder, FILE_NAME);

			// Passing true opens the file in append mode and creates it if it is absent.
			BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
			writer.write(time + " - " + s);
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (Exception e) {
			Tlog.e(TAG, "Error " + e);
		}

	}
}
