// Stand-in for org.eclipse.hyades.logging.adapter.outputters.CBEFileOutputter (Eclipse Hyades/TPTP generic log
// adapter), which no registry serves. Appends each Common Base Event it is given to directory/fileName (set by the
// setters) as one line of CBE XML (util.EventFormatter), creating the directory when needed.
package org.eclipse.hyades.logging.adapter.outputters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.hyades.logging.adapter.IOutputter;
import org.eclipse.hyades.logging.adapter.impl.ProcessUnit;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;

public class CBEFileOutputter extends ProcessUnit implements IOutputter {

	private String directory;
	private String fileName;

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public synchronized Object[] processEventItems(Object[] msgs) {
		if (msgs == null || fileName == null) {
			return msgs;
		}
		File file = directory == null ? new File(fileName) : new File(directory, fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			for (Object msg : msgs) {
				if (msg instanceof CommonBaseEvent) {
					out.write(EventFormatter.toCanonicalXMLString((CommonBaseEvent) msg));
					out.write(System.lineSeparator());
				}
			}
		} catch (IOException e) {
			return null;
		}
		return msgs;
	}
}
