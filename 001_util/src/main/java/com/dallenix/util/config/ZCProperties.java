package com.dallenix.util.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's settings. A JVM system property of the same name wins; else the value in the
 * properties file named by the system property "zc.properties" (default "zc.properties" in the
 * working directory); else null. A missing file means no values.
 */
public class ZCProperties
{
	private static Properties fileProps = null;

	public static String getProperty(String name)
	{
		String val = System.getProperty(name);
		if (val != null)
			return val;
		return loadFile().getProperty(name);
	}

	private static synchronized Properties loadFile()
	{
		if (fileProps == null)
		{
			fileProps = new Properties();
			InputStream in = null;
			try
			{
				in = new FileInputStream(System.getProperty("zc.properties", "zc.properties"));
				fileProps.load(in);
			}
			catch (IOException e)
			{
				// no file, no values
			}
			finally
			{
				try { if (in != null) in.close(); } catch (IOException e) {}
			}
		}
		return fileProps;
	}
}
