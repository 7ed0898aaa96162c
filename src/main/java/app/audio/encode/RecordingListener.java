package app.audio.encode;

import java.nio.ByteBuffer;

/**
 * Every callback except onFrameData is posted through RecordingHandler and runs on that handler's
 * thread. onFrameData runs synchronously on the sender's thread. The handler holds the listener
 * weakly, so if the caller drops its own reference, events are silently lost.
 */
public interface RecordingListener {

	/**
	 * Called when recording has started.
	 *
	 * @param value - value sent with the start message
	 */
	void onStart(int value);

	/**
	 * Called when information about the recorded video is received.
	 *
	 * @param info - video information
	 */
	void onVideoInfo(RecordedVideoInfo info);

	/**
	 * Called when a video is ready.
	 *
	 * @param videoPath - path to video
	 */
	void onFileSaved(String videoPath);

	/**
	 * Called when the recording is complete.
	 */
	void onFinished();

	/**
	 * Called with the data of a video frame.
	 *
	 * @param frame  - Buffer with video frame data
	 * @param width  - video frame width
	 * @param height - video frame height
	 */
	void onFrame(ByteBuffer frame, int width, int height);

	/**
	 * Called directly on the calling thread with a video frame texture.
	 *
	 * @param textureId  - texture with video frame data
	 * @param width      - video frame width
	 * @param height     - video frame height
	 * @param timestamp  - video frame timestamp
	 * @param textureMat - matrix for video frame
	 */
	void onFrameData(int textureId, int width, int height, long timestamp, float[] textureMat);

	/**
	 * Called when recording progress changed.
	 *
	 * @param progress - recording progress
	 */
	void onProgress(int progress);

	/**
	 * Called when error occurred.
	 *
	 * @param exception - {@link Exception}
	 */
	void onError(Exception exception);
}
