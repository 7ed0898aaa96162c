/*
 * Holds fixed recording settings (48 kHz stereo 16-bit PCM and 30 fps video), conversions between
 * PCM byte counts and time, and builders for audio and video MediaFormats. chooseVideoFormat
 * builds a format for each CodecProfile2 of the chosen CodecProfile in order. It returns the first
 * one that MediaCodecList finds an encoder for, or else one using H264_BASELINE_FALLBACK.
 * createVideoFormat sets the frame rate, a bitrate from estimateVideoBitrate, the profile, the
 * level and the key-frame interval.
 */
package app.media;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import java.util.concurrent.TimeUnit;

import app.android.SizeMapper;
import app.android.TimeUtils;

public final class RecordingParams {

	/**
	 * Rounds down to a multiple of getFrameAlignment, which is 4; for example, 1,000,003 becomes
	 * 1,000,000.
	 */
	private static long alignDown(long value) {
		return value - (value % getFrameAlignment());
	}

	/**
	 * count is a PCM byte count; 19,200 bytes are 4,800 sample frames, which is 4,800 * 1,000,000
	 * / 48,000 = 100,000 µs.
	 */
	public static long framesToMicros(int count) {
		long framesCount = count / (getBytesPerSample() * getChannelCount());
		// The resulting time, not the byte count, is what gets aligned to a multiple of 4.
		return alignDown(framesCount * TimeUnit.SECONDS.toMicros(1L) / getSampleRate());
	}

	public static long framesToNanos(int count) {
		long framesCount = count / (getBytesPerSample() * getChannelCount());
		return alignDown(framesCount * TimeUnit.SECONDS.toNanos(1L) / getSampleRate());
	}

	/**
	 * duration is in nanoseconds; 100,000,000 ns gives 0.1 * 2 * 2 * 48,000 = 19,200 bytes,
	 * aligned to whole 4-byte frames.
	 */
	public static int bytesForDuration(long duration) {
		double seconds = TimeUtils.nanosToSeconds(duration);
		int rawSize = (int) Math.round(seconds * getBytesPerSample() * getChannelCount() * getSampleRate());
		return (int) alignDown(rawSize);
	}

	public static MediaFormat createVideoFormat(Size sourceVideoSize, CodecProfile2 profile, float bitrateFactor, boolean highQuality, boolean longGOP) {
		MediaFormat format = MediaFormat.createVideoFormat(profile.getMimeType(), sourceVideoSize.getWidth(), sourceVideoSize.getHeight());
		// Input comes from a Surface rather than byte buffers, matching an encoder fed through its
		// input surface.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, getVideoFrameRate());
		format.setInteger(MediaFormat.KEY_CAPTURE_RATE, getVideoFrameRate());
		format.setInteger(MediaFormat.KEY_BIT_RATE, estimateVideoBitrate(sourceVideoSize.getWidth(), sourceVideoSize.getHeight(), profile, bitrateFactor, highQuality));
		final float IFRAME_INTERVAL_2S = 2;
		if (profile.getProfile() != null) {
			format.setInteger(MediaFormat.KEY_PROFILE, profile.getProfile());
		}
		// KEY_LEVEL is only set on API 23 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (profile.getLevel() != null) {
				format.setInteger(MediaFormat.KEY_LEVEL, profile.getLevel());
			}
		}
		float iFrameInterval = longGOP ? IFRAME_INTERVAL_2S : 0.16666667F;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
		} else {
			// Before API 25 the interval must be whole seconds, so 2 stays 2, while 0.16666667
			// rounds to 0 and is raised to 1.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, Math.round(iFrameInterval)));
		}
		return format;
	}

	public static MediaFormat createAudioFormat() {
		final int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
		MediaFormat audioFormat = MediaFormat.createAudioFormat(getAudioMime(), getSampleRate(), getChannelCount());
		//Initialize audioFormat with required params
		audioFormat.setString(MediaFormat.KEY_MIME, getAudioMime());
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, getChannelMask());
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
		audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getSampleRate());
		return audioFormat;
	}

	private static int estimateVideoBitrate(int width, int height, CodecProfile2 profile, float bitrateFactor, boolean highQuality) {
		int baseline;
		if (highQuality) {
			// For 1920x1080, 2,073,600 * 16 / 9 / 175 * 1024 gives about 21.57 million bits per
			// second.
			baseline = Math.round((float) height * width * 16f / 9f / 175f * 1024);
		} else {
			int size = Math.min(height, width);
			// Only the shorter side drives the bitrate when highQuality is false.
			baseline = SizeMapper.findCodeBySize(size);
			// -1 means no predefined bitrate for this size
			if (baseline == -1) {
				baseline = Math.round((float) size * size * 16f / 9f / 175f * 1024);
			}
			if (profile == CodecProfile2.H265_MAIN) {
				// The compound division truncates to an int; for example, 12,000,000 becomes
				// 8,000,000.
				baseline /= 1.5;
			}
		}
		// A bitrateFactor of 1 adds nothing; 1.2 on a 4,000,000 baseline adds 600,000, and factors
		// below 1 subtract.
		float bonus = (bitrateFactor - 1) * baseline * 3f / 4f;
		return Math.round(baseline + bonus);
	}

	public static int estimateTotalBitrate(int width, int height, float bitrateFactor) {
		// Adds the 131,072 bps audio rate set by createAudioFormat to the baseline-profile video
		// estimate.
		return estimateVideoBitrate(width, height, CodecProfile2.H264_BASELINE, bitrateFactor, false) + 128 * 1024;
	}

	private static MediaFormat chooseVideoFormat(Size sourceVideoSize, float bitrateFactor, boolean highQuality, boolean longGOP) {
		// Short key-frame intervals always go through the BASELINE profile list.
		CodecProfile preferredProfile = longGOP ? CodecProfile.getCurrentCodec() : CodecProfile.BASELINE;
		CodecProfile2[] codecs = preferredProfile.getCodecs();
		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		for (CodecProfile2 profile : codecs) {
			MediaFormat format = createVideoFormat(sourceVideoSize, profile, bitrateFactor, highQuality, longGOP);
			String encoderName = mediaCodecList.findEncoderForFormat(format);
			if (encoderName != null) {
				Log.d(RecordingParams.class.getSimpleName(), "Choose codec " + profile.name());
				return format;
			}
		}
		// This fallback is returned without checking for an encoder.
		return createVideoFormat(sourceVideoSize, CodecProfile2.H264_BASELINE_FALLBACK, bitrateFactor, highQuality, longGOP);
	}

	public static MediaFormat createPreferredVideoFormat(Size sourceVideoSize, float bitrateFactor, boolean highQuality) {
		return chooseVideoFormat(sourceVideoSize, bitrateFactor, highQuality, true);
	}

	public static MediaFormat createBaselineVideoFormat(Size sourceVideoSize, float bitrateFactor) {
		return chooseVideoFormat(sourceVideoSize, bitrateFactor, false, false);
	}

	public static int getBytesPerSample() {
		return 2;
	}

	public static int getSampleSize() {
		return 2;
	}

	public static String getAudioMime() {
		return "audio/mp4a-latm";
	}

	public static int getSampleRate() {
		return 48000;
	}

	public static int getFrameAlignment() {
		return getSampleSize() * getChannelCount();
	}

	public static int getChannelMask() {
		return AudioFormat.CHANNEL_OUT_STEREO;
	}

	public static int getChannelCount() {
		return 2;
	}

	public static int getAudioBitrateKbps() {
		return 192;
	}

	public static int getVideoFrameRate() {
		return 30;
	}

}
