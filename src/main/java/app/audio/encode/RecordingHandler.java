/*
 * Relays recording events to a RecordingListener on the thread of the Handler's Looper. Each send
 * method packs its arguments into a Message tagged with one of seven codes, and handleMessage
 * unpacks it by code and calls the matching listener method. The listener is held weakly, so
 * events that arrive after it has been collected are dropped. sendFrameData instead calls the
 * listener directly on the caller's thread and always returns true.
 */
package app.audio.encode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class RecordingHandler extends Handler {

	private final WeakReference<RecordingListener> listenerRef;

	public RecordingHandler(RecordingListener listener) {
		listenerRef = new WeakReference<>(listener);
	}

	public void sendStart(int value) {
		// value travels in arg1; arg2 is unused and set to 0.
		sendMessage(obtainMessage(MSG_ON_RECORD_STARTED_3_ARGS, value, 0));
	}

	public final boolean sendVideoInfo(RecordedVideoInfo info) {
		return sendMessage(obtainMessage(MSG_ON_VIDEO_INFO_AVAILABLE, info));
	}

	public final boolean sendFrameData(int textureId, int width, int height, long timestampUs, float[] textureMat) {
		RecordingListener listener = listenerRef.get();
		if (listener != null) {
			listener.onFrameData(textureId, width, height, timestampUs, textureMat);
		}

		return true;
	}

	public final void sendFileSaved(String videoFile) {
		sendMessage(obtainMessage(MSG_ON_FILE_SAVED, videoFile));
	}

	public final void sendFinished() {
		sendMessage(obtainMessage(MSG_ON_FINISHED));
	}

	public final void sendFrame(ByteBuffer buffer, int width, int height) {
		// Width and height go in arg1 and arg2. The same buffer object is delivered, so writes to
		// it before the message is handled are visible to the listener.
		sendMessage(obtainMessage(MSG_ON_FRAME, width, height, buffer));
	}

	public final boolean sendProgress(int progress) {
		return sendMessage(obtainMessage(MSG_ON_PROGRESS, progress, 0));
	}

	public final void sendError(Exception exception) {
		sendMessage(obtainMessage(MSG_ON_ERROR, exception));
	}

	@Override
	public void handleMessage(Message msg) {
		RecordingListener listener = listenerRef.get();
		if (listener != null) {
			switch (msg.what) {
				case MSG_ON_RECORD_STARTED_3_ARGS:
					listener.onStart(msg.arg1);
					break;
				case MSG_ON_VIDEO_INFO_AVAILABLE:
					listener.onVideoInfo((RecordedVideoInfo) msg.obj);
					break;
				case MSG_ON_FILE_SAVED:
					listener.onFileSaved((String) msg.obj);
					break;
				case MSG_ON_FINISHED:
					listener.onFinished();
					break;
				case MSG_ON_FRAME:
					listener.onFrame((ByteBuffer) msg.obj, msg.arg1, msg.arg2);
					break;
				case MSG_ON_PROGRESS:
					listener.onProgress(msg.arg1);
					break;
				case MSG_ON_ERROR:
					listener.onError((Exception) msg.obj);
					break;
				default:
					// Unknown codes are only logged.
					Log.w("RecordingHandler", "Unknown msg: " + msg.what);
			}
		}
	}

	/**
	 * The codes must stay distinct, because handleMessage tells messages apart only by these
	 * values.
	 */
	private static final int MSG_ON_PROGRESS = 1;
	private static final int MSG_ON_VIDEO_INFO_AVAILABLE = 2;
	private static final int MSG_ON_FILE_SAVED = 3;
	private static final int MSG_ON_FINISHED = 4;
	private static final int MSG_ON_FRAME = 5;
	private static final int MSG_ON_RECORD_STARTED_3_ARGS = 6;
	private static final int MSG_ON_ERROR = 7;
}
