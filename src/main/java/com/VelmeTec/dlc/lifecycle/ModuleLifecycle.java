package com.VelmeTec.dlc.lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloadable content: files fetched over HTTP while the module is started (between
 * TaskRunner.initialize and shutdown); a cloud save is fetched from the address the login reply
 * gives (savingUrl).
 */
public final class ModuleLifecycle
{
	private static volatile boolean started;

	public static void start()
	{
		started = true;
	}

	public static void stop()
	{
		started = false;
	}

	/**
	 * Returns the body of the file at url, or null when stopped, on an HTTP error or on a failed
	 * connection.
	 */
	public static byte[] loadFile(String url)
	{
		if (!started)
			return null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1; )
				out.write(chunk, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The save file at the address source (the login reply's savingUrl); null when it can't be had.
	 */
	public static byte[] decode(String source)
	{
		return loadFile(source);
	}
}
