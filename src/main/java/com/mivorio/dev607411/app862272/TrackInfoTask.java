package com.mivorio.dev607411.app862272;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups (MetadataTask, AssetInfoTask, FileInfoTask), so a
 * screen can hold whichever one runs in one field and cancel it. Each runs in the background and
 * hands its result to its listener in onPostExecute, on the main thread; a cancelled task hands
 * over nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
