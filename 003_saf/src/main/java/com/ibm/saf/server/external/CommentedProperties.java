package com.ibm.saf.server.external;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties read from a commented properties file (lines starting with # or ! are comments).
 */
public class CommentedProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Loads the key/value lines of the file.
	 * @throws IOException when the file cannot be read
	 */
	public void load(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			load(in);
		}
	}
}
