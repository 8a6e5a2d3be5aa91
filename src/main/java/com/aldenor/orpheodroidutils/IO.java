/*
 * Static helpers that read text from files, streams and app assets and write a string to a file.
 * The readers differ in how they handle lines: readFromFile and readAssetToString join lines with
 * no separator, while inputStreamToString ends each line with a newline. Failures are logged or
 * printed instead of thrown, and each method returns a fallback value.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class IO {

	public static String readFromFile(String filePath) {

		try {
			File yourFile = new File(filePath);
			InputStream inputStream = new FileInputStream(yourFile);

			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			StringBuilder stringBuilder = new StringBuilder();
			String line;
			// Lines are appended without their breaks, so a file holding a and b on two lines
			// yields ab; bytes are decoded with the platform default charset.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}

			inputStream.close();

			return stringBuilder.toString();
		} catch (FileNotFoundException e) {
			Log.d(IO.class.getSimpleName(), "File not found: " + e.toString());
		} catch (IOException e) {
			Log.d(IO.class.getSimpleName(), "Can not read file: " + e.toString());
		}

		// Returned for a missing or unreadable file, so callers cannot tell an empty file from a
		// failure.
		return "";
	}

	public static void writeToFile(String filePath, String jstonString) {
		Log.d(IO.class.getSimpleName(), "writeToFile");
		try {
			File yourFile = new File(filePath);
			Log.d(IO.class.getSimpleName(), "file " + yourFile.getAbsolutePath());

			// Creates the file if it is absent; the stream then truncates any existing content, so
			// the string replaces the file rather than being appended.
			yourFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(yourFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.write(jstonString);

			// Closing the writer flushes it and closes the underlying stream; on a write error the
			// method only logs.
			myOutWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}


	public static String inputStreamToString(InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder result = new StringBuilder();
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Every line, the last included, gets a trailing newline, so lines a and b come
				// back as a, newline, b, newline.
				result.append(line).append("\n");
			}
			bufferedReader.close();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Null, not an empty string, signals a read failure here.
			return null;
		}


		return result.toString();
	}

	public static boolean isAssetExists(Context context, String filePath) {
		AssetManager assetManager = context.getResources().getAssets();
		InputStream inputStream = null;
		try {
			// Existence is tested by opening the asset: any IOException counts as absent, and a
			// stream that did open is closed before returning true.
			inputStream = assetManager.open(filePath);
		} catch (IOException e) {
			return false;
		} finally{
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}

	@SuppressWarnings("CharsetObjectCanBeUsed")
	public static String readAssetToString(Context context, String inputFileName) {
		BufferedReader reader = null;

		StringBuilder builder = new StringBuilder();
		try {
			InputStream inputStream = context.getAssets().open(inputFileName);
			// Decodes as UTF-8 whatever the platform charset; lines are joined without separators.
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// After any failure, returns whatever was read so far, which is empty if the asset could
		// not be opened.
		return builder.toString();
	}

}
