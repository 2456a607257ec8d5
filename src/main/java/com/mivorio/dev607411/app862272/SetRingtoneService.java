/*
 * Runs one ringtone job per intent on the IntentService's worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type. It calls copy, which picks the public folder and
 * streams the track into it through open. It then swaps the copy's media-store row for a fresh one
 * and makes that row the default for the type. A successful run and one ending in an IOException
 * each send one local broadcast, and both carry the requested type, so a receiver can tell which
 * request it answers.
 */
package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into that
 * folder of external storage, adds the copy to the media store as a sound of that type and sets
 * it as the default. Broadcasts RINGTONE_SET with the sound's uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra and action name starts with this prefix, which keeps it apart from other
	 * components' keys.
	 */
	private static final String PREFIX = "com.mivorio.dev607411.app862272.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** The playlist's asset folder, which a bundled track's uri is relative to. */
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * Filled only in the RINGTONE_SET broadcast: the new media-store row's uri, as a string.
	 */
	static final String EXTRA_SOUND_URI = PREFIX + "SOUND_URI";
	/**
	 * Filled only in the ERROR broadcast, from the exception's message, which may be null.
	 */
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		// IntentService uses this name for its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When the extra is missing the job counts as a ringtone, so both the folder and the flags
		// below fall back to ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			File file = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For the three known types exactly one flag is true. Any other type leaves all three
			// false, while copy still files it under Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The audio table is chosen from the file's path: the internal table for a path on
			// internal storage, otherwise the external one.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// An earlier copy's entry goes first, so the path stands in the store once.
			getContentResolver().delete(
					table,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
			// The insert comes after the delete above, so a path copied again gets one new row and
			// not a second one.
			Uri sound = getContentResolver().insert(table, values);
			// A null uri means the store took no row. Throwing turns that into the ERROR
			// broadcast, and setting a default from a null uri is never tried.
			if (sound == null)
			{
				throw new IOException("The media store did not take " + file);
			}
			// This is reached only after a row was inserted, so the default always points at the
			// copy just made.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_SOUND_URI, sound.toString());
		}
		catch (IOException e)
		{
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// An IntentFilter matches an intent only if it lists every category the intent has, so
		// receivers must declare CATEGORY_DEFAULT to get either broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Both outcomes carry the type back, so a receiver knows which default was, or was not,
		// changed.
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into the public folder of its sound type and returns the copy.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		// TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms. Every other value,
		// TYPE_RINGTONE included, goes to Ringtones.
		String directory =
				(type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
						: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
						: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// A folder that already exists is used as it is. Only a missing folder that mkdirs also
		// fails to create stops the job with an IOException.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Unable to create " + dir);
		}
		// The copy is named after the last segment of the track's uri, so sounds/silence_1.wav
		// becomes silence_1.wav. A later copy with the same name overwrites the earlier file.
		File file = new File(dir, new File(item.uri).getName());
		// Try-with-resources closes both streams when a read or a write throws. If the output file
		// cannot be opened, the input already opened is closed as well.
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int n;
			// read gives -1 only at the end of the stream, and each pass writes just the n bytes
			// that were read, so a short last chunk is copied exactly.
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		return file;
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// A non-empty folder is put in front of the uri: folder audio with uri x.wav opens the
			// asset audio/x.wav. A null or empty folder opens the uri from the asset root.
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
		}
		// A track that is not an asset is fetched through java.net.URL when it is a URL, and
		// otherwise read as a local file path.
		return item.isUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}
}
