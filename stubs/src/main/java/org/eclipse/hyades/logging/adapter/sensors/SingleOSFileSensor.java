// Stand-in for org.eclipse.hyades.logging.adapter.sensors.SingleOSFileSensor (Eclipse Hyades/TPTP generic log
// adapter), which no registry serves. Reads the lines (UTF-8) added to one file since the last read. Properties:
// directory and fileName (the file); its configuration attribute maximumBlocking caps the lines of one batch
// (default 100). A batch that reaches the end of the file ends with a null element. A last line without a line
// break is taken once the file has not grown between two reads. A file that got shorter is read again from
// its start; a missing file gives nothing until it appears.
package org.eclipse.hyades.logging.adapter.sensors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.hyades.logging.adapter.AdapterInvalidConfig;
import org.eclipse.hyades.logging.adapter.impl.ProcessUnit;

public class SingleOSFileSensor extends ProcessUnit {

	private File file;
	private int maximumBlocking = 100;
	private long offset;
	private long partialLength = -1;
	private long partialOffset = -1;
	private volatile boolean stopped;

	public void update() throws AdapterInvalidConfig {
		super.update();
		String directory = getProperties().get("directory");
		String fileName = getProperties().get("fileName");
		if (directory == null || fileName == null || fileName.length() == 0) {
			throw new AdapterInvalidConfig("Sensor " + getName() + " needs the properties directory and fileName");
		}
		String max = getConfiguration() == null ? "" : getConfiguration().getAttribute("maximumBlocking");
		try {
			if (max.trim().length() > 0) {
				maximumBlocking = Integer.parseInt(max.trim());
			}
		} catch (NumberFormatException e) {
			throw new AdapterInvalidConfig("Sensor " + getName() + ": maximumBlocking " + max, e);
		}
		if (maximumBlocking < 1) {
			throw new AdapterInvalidConfig("Sensor " + getName() + ": maximumBlocking " + max);
		}
		synchronized (this) {
			file = new File(directory, fileName);
			offset = 0;
			partialLength = -1;
			stopped = false;
		}
	}

	/** The new lines (a String[]), or null when there is none, no file, or the sensor is stopped. */
	public synchronized Object[] getNext() {
		if (stopped || file == null || !file.isFile()) {
			return null;
		}
		long length = file.length();
		if (length < offset) {
			offset = 0;
			partialLength = -1;
		}
		if (length == offset) {
			return null;
		}
		ArrayList<String> lines = new ArrayList<String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		long consumed = offset;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(offset);
			byte[] buf = new byte[8192];
			long pos = offset;
			read: while (pos < length) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length - pos));
				if (n <= 0) {
					break;
				}
				for (int i = 0; i < n; i++) {
					pos++;
					if (buf[i] == '\n') {
						lines.add(decode(line));
						line.reset();
						consumed = pos;
						if (lines.size() >= maximumBlocking) {
							break read;
						}
					} else {
						line.write(buf[i]);
					}
				}
			}
		} catch (IOException e) {
			return null;
		}
		if (consumed < length && lines.size() < maximumBlocking) {
			// an unfinished last line: take it once the file stayed the same since the last read
			if (partialLength == length && partialOffset == consumed) {
				lines.add(decode(line));
				consumed = length;
				partialLength = -1;
			} else {
				partialLength = length;
				partialOffset = consumed;
			}
		}
		offset = consumed;
		if (lines.isEmpty()) {
			return null;
		}
		if (consumed == length) {
			lines.add(null);
		}
		return lines.toArray(new String[0]);
	}

	private static String decode(ByteArrayOutputStream line) {
		String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	public void start() {
		stopped = false;
		super.start();
	}

	/** After stop, getNext gives nothing until start. */
	public void stop() {
		stopped = true;
		super.stop();
	}

	/** Stops as stop() does; the code is not used. */
	public void stop(int code) {
		stop();
	}
}
