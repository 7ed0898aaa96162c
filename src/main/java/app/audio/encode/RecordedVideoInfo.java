/*
 * Immutable pair of an output file name and its recorded length, sent through RecordingHandler to
 * onVideoInfo. toString uses Locale.ENGLISH so the number formats the same on every device.
 */
package app.audio.encode;

import java.util.Locale;

public final class RecordedVideoInfo {

	private final String fileName;
	private final long recordedLength;

	public RecordedVideoInfo(final long recordedLength, final String fileName) {
		this.recordedLength = recordedLength;
		this.fileName = fileName;
	}

	public final String getFileName() {
		return fileName;
	}

	public final long getRecordedLength() {
		return recordedLength;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "RecordedVideoInfo {fileName = %s, recordedLength = %d} ", fileName, recordedLength);
	}
}
