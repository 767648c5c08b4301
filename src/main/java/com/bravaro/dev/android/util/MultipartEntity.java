package com.bravaro.dev.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class MultipartEntity {
	private static final String CHARSET = "UTF-8";
	private final HttpURLConnection connection;
	private final OutputStream outputStream;
	private final String boundary;
	private final PrintWriter writer;
	private static final String CRLF = "\r\n";
	private final ZMIOUtil.UploadProgress progress;

	//	Don't need volatile. Ok to miss an update. Care about timely reporting than anything super accurate
	private long lastProcessUpdate = 0;
	
	MultipartEntity(final HttpURLConnection iConnection, final ZMIOUtil.UploadProgress iProgress) throws IOException {
		boundary = "---------------------------" + System.currentTimeMillis();
		connection = iConnection;
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		this.progress = iProgress;
		outputStream = connection.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
	}
	
	MultipartEntity addFilePart(final String fieldName, final File uploadFile) throws IOException {
		
		final String fileName = uploadFile.getName();
		writer.append("--").append(boundary).append(CRLF)
				.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(CRLF)
				.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(CRLF)
				.append("Content-Transfer-Encoding: binary").append(CRLF).append(CRLF);
		
		writer.flush();
		outputStream.flush();
		
		final double fileLength = uploadFile.length();
		
		try (final FileInputStream inputStream = new FileInputStream(uploadFile)) {
			final byte[] buffer = new byte[1024 * 40];
			int bytesRead = -1;
			long totalBytesRead = 0;
			int progressUpdate = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				if (progress != null) {
					totalBytesRead += bytesRead;
					final double progress = (totalBytesRead / fileLength) * 100;
					final int nextProgressUpdate = (int) Math.min(Math.ceil(progress), 99);	//	Cap at 99%
					if (nextProgressUpdate > progressUpdate) {
						progressUpdate = nextProgressUpdate;
						notifyProgress(progressUpdate);
					}
				}
			}
			
			outputStream.flush();
		}
		
		writer.append(CRLF);
		return this;
	}

	private void notifyProgress(final int iUpdate) {
		//	Report at most once every 2 seconds
		if ((lastProcessUpdate + TimeUnit.SECONDS.toMillis(2)) >= System.currentTimeMillis()) {
			return;
		}
		lastProcessUpdate = System.currentTimeMillis();
		progress.post(iUpdate);
	}
	
	public void finish() {
		writer.append("--" + boundary + "--").append(CRLF);
		writer.close();
	}
	
}
