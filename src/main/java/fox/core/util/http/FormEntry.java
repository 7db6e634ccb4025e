/*
 * Holds one multipart form part. The constructor that is used decides whether text is set or
 * fileName and data are set; the other fields stay null.
 */
package fox.core.util.http;

import java.io.File;

/**
 * One part of a multipart form: a text field, or a file given as bytes.
 */
public class FormEntry {
	private String parameterName;
	private String text;
	private String fileName;
	/**
	 * No constructor here sets file, so getFile returns null.
	 */
	private File file;
	private byte[] data;
	private String contentType;

	public FormEntry(String parameterName, String text, String contentType) {
		this.parameterName = parameterName;
		this.text = text;
		this.contentType = contentType;
	}

	/**
	 * The data array is stored as given and is not copied.
	 */
	public FormEntry(String parameterName, String fileName, byte[] data, String contentType) {
		this.parameterName = parameterName;
		this.fileName = fileName;
		this.data = data;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public byte[] getData() {
		return data;
	}

	public String getText() {
		return text;
	}
}
