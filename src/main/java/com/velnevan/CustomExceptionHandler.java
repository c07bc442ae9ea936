/*
 * Records an uncaught exception's stack trace under a timestamped name. It writes the trace to a
 * local folder when a path is set and posts it with the extra info when a URL is set. It then
 * hands the exception to the previous default handler so normal crash handling still follows.
 */
package com.velnevan;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes stack traces of uncaught exceptions to a local file and/or posts them to a server
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	
	private String localPath;
	private String url;
	private String additionalInfo;
	
	public CustomExceptionHandler(String localPath, String url, String additionalInfo) {
		this.localPath = localPath;
		this.url = url;
		this.additionalInfo = additionalInfo;
		// Captures whichever handler is the default when this object is built, so build it before
		// installing it as the default.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		final Calendar c = Calendar.getInstance(); 
		
		SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		String strDate = df.format(c.getTime());
		
		
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		final String stacktrace = result.toString();
		printWriter.close();
		// The name joins the formatted time, a fixed tag and Main.version, and ends in
		// .stacktrace.
		final String filename = strDate + "-Taxi78-" + Main.version + ".stacktrace";
		
		if (this.localPath != null) {
			writeToFile(stacktrace, filename);
		}

		if (this.url != null) {
			// The server copy appends additionalInfo after a newline; the local file holds only
			// the trace.
			sendToServer(stacktrace + "\n" + this.additionalInfo, filename);
		}

		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/"  + filename));
			bos.write(stacktrace);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToServer(String stacktrace, String filename) {

		// Posts the form fields filename and stacktrace as UTF-8 on the crashing thread, before
		// the previous handler runs; any failure is printed and ignored.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(this.url);
		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("filename", filename));
		nvps.add(new BasicNameValuePair("stacktrace", stacktrace));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			httpClient.execute(httpPost);
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}

}
