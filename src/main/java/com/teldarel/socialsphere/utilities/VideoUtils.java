/*
 * Decides whether a picked media file has to be shortened before upload and, if so, writes a
 * shortened copy. needToTrim skips audio by its extension (through getExtension(String) and
 * isAudioExtension) and reads the duration of the rest; trim then picks a fresh cache file with
 * getTrimOutputFile and fills it with copyFirstPart. copyFirstPart moves the compressed audio and
 * video samples from a MediaExtractor into a MediaMuxer, up to the time limit, and keeps the
 * rotation that readRotation finds. Failures are logged and end in false or null rather than an
 * exception, and a partial output file is deleted. The helpers keep no state; they share only the
 * constants.
 */
package com.teldarel.socialsphere.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * File name and video helpers for media uploads.
 */
public class VideoUtils {

	/**
	 * Videos longer than this are cut to this length before they are uploaded.
	 */
	public static final long MAX_UPLOAD_VIDEO_DURATION_MS = 30000;

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes, used only when no selected track reports
	 * KEY_MAX_INPUT_SIZE.
	 */
	private static final int DEFAULT_SAMPLE_BUFFER_SIZE = 2 * 1024 * 1024;

	/**
	 * Lower case, because isAudioExtension lowers the extension before comparing.
	 */
	private static final String[] AUDIO_EXTENSIONS = { "mp3", "aac", "m4a", "wav", "ogg", "oga", "amr", "awb", "flac", "mid", "midi", "wma", "opus" };

	/**
	 * Extension of the file name without the dot, case kept ("clip.MP4" gives "MP4"); "" when
	 * there is none.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		// lastIndexOf returns -1 when there is no slash, so substring(0) keeps the whole path; a
		// dot in a folder name is never taken: "/a.b/file" gives "".
		int slash = path.lastIndexOf('/');
		String name = path.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		// A trailing dot counts as no extension: "clip." gives "".
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * Extension, with the leading dot, of the files a MediaRecorder writes in the given output
	 * format.
	 */
	public static String getExtension(int mediaRecorderOutputFormat) {
		String extension;
		// THREE_GPP and any format not listed here both give ".3gp".
		switch (mediaRecorderOutputFormat) {
			case MediaRecorder.OutputFormat.AAC_ADTS:
				extension = ".aac";
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
				extension = ".mp4";
				break;
			case MediaRecorder.OutputFormat.AMR_NB:
				extension = ".amr";
				break;
			case MediaRecorder.OutputFormat.AMR_WB:
				extension = ".awb";
				break;
			case MediaRecorder.OutputFormat.MPEG_2_TS:
				extension = ".ts";
				break;
			case MediaRecorder.OutputFormat.WEBM:
				extension = ".webm";
				break;
			case MediaRecorder.OutputFormat.OGG:
				extension = ".ogg";
				break;
			case MediaRecorder.OutputFormat.THREE_GPP:
			default:
				extension = ".3gp";
				break;
		}
		return extension;
	}

	/**
	 * True only for a video longer than MAX_UPLOAD_VIDEO_DURATION_MS. Audio files (the album song
	 * goes through here too) and anything that can't be read give false.
	 */
	public static boolean needToTrim(String path) {
		// The extension check comes first, so audio files are never opened at all.
		if (path == null || isAudioExtension(getExtension(path))) {
			return false;
		}

		boolean needToTrim = false;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (hasVideo != null && duration != null) {
				// The duration is in milliseconds: "45000" gives 45000 > 30000, true; exactly
				// "30000" gives false.
				needToTrim = Long.parseLong(duration.trim()) > MAX_UPLOAD_VIDEO_DURATION_MS;
			}
		} catch (Exception e) {
			Log.d("msg", "VideoUtils::needToTrim can't read " + path + ": " + e);
			needToTrim = false;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}

		Log.d("msg", "VideoUtils::needToTrim " + path + " " + needToTrim);
		return needToTrim;
	}

	/**
	 * Writes a copy of the video holding only its first MAX_UPLOAD_VIDEO_DURATION_MS, in the cache
	 * folder, and returns its absolute path. The tracks are copied as they are, without
	 * re-encoding. Returns null on failure (the caller then uploads the original).
	 */
	public static String trim(String path) {
		// MediaMuxer only exists from API 18 (JELLY_BEAN_MR2), so older devices get null at once.
		if (path == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return null;
		}

		File outFile = getTrimOutputFile(path);
		if (outFile == null) {
			return null;
		}

		boolean success = false;
		try {
			// Sample times are in microseconds: 30000 ms * 1000 = 30,000,000 µs.
			success = copyFirstPart(path, outFile.getAbsolutePath(), MAX_UPLOAD_VIDEO_DURATION_MS * 1000);
		} catch (Exception e) {
			Log.d("msg", "VideoUtils::trim error trimming " + path + ": " + e);
			success = false;
		}

		if (!success) {
			// createTempFile already created the file, so a failed copy would otherwise leave an
			// empty or partial file in the cache.
			if (outFile.exists()) {
				outFile.delete();
			}
			return null;
		}

		Log.d("msg", "VideoUtils::trim wrote " + outFile.getAbsolutePath());
		return outFile.getAbsolutePath();
	}

	private static boolean isAudioExtension(String extension) {
		// Locale.US keeps lowercasing the same on every device; in some locales "I" lowers to a
		// different letter.
		String lower = extension.toLowerCase(Locale.US);
		for (String audio : AUDIO_EXTENSIONS) {
			if (audio.equals(lower)) {
				return true;
			}
		}
		return false;
	}

	private static File getTrimOutputFile(String path) {
		File dir = null;
		AppSingleton singleton = AppSingleton.getSingleton();
		if (singleton != null && singleton.getAppContext() != null) {
			Context context = singleton.getAppContext();
			dir = context.getCacheDir();
		}
		// No app context, or no cache dir from it, falls back to the JVM temp folder.
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"));
		}

		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole; "clip.mov" becomes "clip".
		if (dot > 0) {
			name = name.substring(0, dot);
		}

		try {
			// createTempFile adds a unique number, e.g. "clip_trimmed_123.mp4", so repeated trims
			// never overwrite each other; the "_trimmed_" part also keeps the prefix at three
			// characters or more, as createTempFile requires.
			return File.createTempFile(name + "_trimmed_", ".mp4", dir);
		} catch (IOException e) {
			Log.d("msg", "VideoUtils::trim can't create output file in " + dir + ": " + e);
			return null;
		}
	}

	/**
	 * Copies every audio and video sample with a time up to limitUs from src into an MP4 file.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static boolean copyFirstPart(String srcPath, String dstPath, long limitUs) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;
		boolean muxerStarted = false;
		boolean wroteSamples = false;

		try {
			extractor.setDataSource(srcPath);
			int trackCount = extractor.getTrackCount();
			// Maps each extractor track index to its muxer track; -1 marks a track that is not
			// copied.
			int[] muxerTrack = new int[trackCount];
			int bufferSize = 0;
			int tracksAdded = 0;

			muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			for (int i = 0; i < trackCount; i++) {
				muxerTrack[i] = -1;
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				// Other tracks, such as subtitles, are not selected, so the extractor never
				// returns their samples.
				if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
					extractor.selectTrack(i);
					muxerTrack[i] = muxer.addTrack(format);
					tracksAdded++;
					if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
						// The shared buffer must hold the largest sample of any copied track,
						// hence the maximum.
						bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
					}
				}
			}

			if (tracksAdded == 0) {
				Log.d("msg", "VideoUtils::trim no audio or video track in " + srcPath);
				// The finally block still releases the extractor and the muxer, which was never
				// started.
				return false;
			}

			// Keep the rotation the camera recorded, or a portrait video plays sideways.
			int rotation = readRotation(srcPath);
			// MediaMuxer takes the orientation hint only before start().
			if (rotation != 0) {
				muxer.setOrientationHint(rotation);
			}

			if (bufferSize <= 0) {
				bufferSize = DEFAULT_SAMPLE_BUFFER_SIZE;
			}
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// addTrack is allowed only before start() and writeSampleData only after it, which
			// fixes this order.
			muxer.start();
			muxerStarted = true;

			boolean[] trackDone = new boolean[trackCount];
			int tracksDone = 0;

			// Ends when every copied track has passed the limit, or below when the extractor runs
			// out of samples.
			while (tracksDone < tracksAdded) {
				int trackIndex = extractor.getSampleTrackIndex();
				if (trackIndex < 0) {
					break;
				}

				long sampleTime = extractor.getSampleTime();
				// The limit is inclusive: with 30,000,000 µs a sample at exactly 30,000,000 is
				// copied and one at 30,033,000 ends its track.
				if (sampleTime > limitUs) {
					// Samples of a track come in time order, so this track is finished.
					if (!trackDone[trackIndex]) {
						trackDone[trackIndex] = true;
						tracksDone++;
					}
				} else if (!trackDone[trackIndex] && muxerTrack[trackIndex] >= 0) {
					int size = extractor.readSampleData(buffer, 0);
					if (size >= 0) {
						info.offset = 0;
						info.size = size;
						info.presentationTimeUs = sampleTime;
						info.flags = 0;
						// The sync flag is turned into the muxer's sync-frame flag so keyframes
						// keep their mark in the output.
						if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
							info.flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
						}
						muxer.writeSampleData(muxerTrack[trackIndex], buffer, info);
						wroteSamples = true;
					}
				}

				// advance() returns false at the end of the stream.
				if (!extractor.advance()) {
					break;
				}
			}
		} finally {
			// Runs on every path, the early return and exceptions included.
			extractor.release();
			if (muxer != null) {
				try {
					if (muxerStarted) {
						// stop() is called only once start() has run; if stop fails, the file may
						// be unusable, so the copy counts as failed.
						muxer.stop();
					}
				} catch (IllegalStateException e) {
					Log.d("msg", "VideoUtils::trim muxer stop failed: " + e);
					wroteSamples = false;
				}
				try {
					muxer.release();
				} catch (IllegalStateException e) {
				}
			}
		}

		// False when no sample was written, e.g. when the first sample already lies beyond the
		// limit.
		return wroteSamples;
	}

	private static int readRotation(String path) {
		int rotation = 0;
		// METADATA_KEY_VIDEO_ROTATION is only available from API 17 (JELLY_BEAN_MR1), so older
		// devices get 0 and no hint is set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return rotation;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			if (value != null) {
				// The value is in degrees, e.g. "90" for a portrait recording.
				rotation = Integer.parseInt(value.trim());
			}
		} catch (Exception e) {
			// A missing file or a value that is not a number gives 0, which leaves the orientation
			// hint unset.
			rotation = 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
		return rotation;
	}
}
