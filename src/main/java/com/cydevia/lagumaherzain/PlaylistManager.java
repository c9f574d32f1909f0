/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and also in a private SharedPreferences file, so other components can poll
 * progress through readStatus and the is... helpers without a service instance. A successful load
 * or expansion replaces the static loadedPlaylist, which EXPAND and SAVE read, so a load or a
 * setLoadedPlaylist call has to come before them. Cancel requests are caught in onStartCommand on
 * the main thread, which sets flags that the worker checks after each step.
 */
package com.cydevia.lagumaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cydevia.lagumaherzain.Playlist.PlaylistExpander;
import com.cydevia.lagumaherzain.Playlist.PlaylistExpander.ExpanderState;
import com.cydevia.lagumaherzain.Playlist.PlaylistFile;
import com.cydevia.lagumaherzain.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	// PRIVATE STATIC INTENT ACTIONS
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	/**
	 * getPackagePrefix only returns a literal, so these static initializers can call it before the
	 * other statics are set.
	 */
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	// PRIVATE STATIC INTENT NOTIFICATIONS
	private static final String BROADCAST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String BROADCAST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	// PRIVATE STATIC INTENT EXTRAS
	private static final String EXTRA_FILENAME = "com.cydevia.lagumaherzain.PlaylistManager.extra.FILENAME";
	/**
	 * Value is in milliseconds: createLoadIntent stores 0, which turns the age check off, while a
	 * missing extra falls back to one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_FILE_AGE = "com.cydevia.lagumaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cydevia.lagumaherzain.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.cydevia.lagumaherzain.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.cydevia.lagumaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cydevia.lagumaherzain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagumaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagumaherzain.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagumaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// SHARED PREFERENCES FILE HOLDING THE STATUS
	private static final String PREFS_NAME = "com.cydevia.lagumaherzain.Audio498330.PlaylistManager";

	// PRIVATE NON-STATIC VARIABLES
	private volatile PlaylistFile playlistFile;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, hence volatile.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last persisted status; broadcastError and the NOT_LOADED broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast method relies on it being set first.
	 */
	private LocalBroadcastManager broadcastManager;

	// STATIC PLAYLIST CACHE OBJECT
	private static Playlist loadedPlaylist;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_FILE_AGE, 0L);
		return result;
	}

	/**
	 * The new PlaylistFile is kept in a field so a cancel can mark it CANCELLED while it is still
	 * reading. Returns null when the file is missing, fails to read, is invalid, is not COMPLETE,
	 * or is stale; in the invalid or incomplete cases status stays LOADING from the caller.
	 * Example: maxFileAge 86,400,000 and a timestamp 90,000,000 ms old gives fileAge > maxFileAge,
	 * so STALE; a timestamp in the future gives a negative age and is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {
		Playlist result = null;
		playlistFile = new PlaylistFile();
		try {
			// Taken before reading, so the time spent loading does not add to the file's age.
			long currentTime = System.currentTimeMillis();

			playlistFile.load(this, filename);
			if (!playlistFile.isInvalid() && playlistFile.state == FileState.COMPLETE) {
				long fileAge = currentTime - playlistFile.timestamp;
				if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before onHandleIntent caches it and
				// broadcasts.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted copy, not the field, so it works from any context; with no stored key it
	 * answers UNKNOWN. The stored string is the enum name written by persistStatus, which valueOf
	 * maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (null != prefs && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPackagePrefix() {
		return "com.cydevia.lagumaherzain.Audio498330.PlaylistManager.";
	}

	/**
	 * Lets other code seed the cache that EXPAND and SAVE use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast; on success the early return keeps that error path from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Build PLAYLIST_SAVED intent and broadcast it to all registered receivers
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Build ERROR intent and broadcast it to all registered receivers
		broadcastError(filename, null);
	}

	/**
	 * Field first, then storage, so broadcastError, which reads the field, sees the same value
	 * readers of the preferences will.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void persistStatus(String statusKey, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(statusKey, value.name());
				// commit writes synchronously, so the status is on disk before the worker moves to
				// its next step.
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status name from the field, so callers set the status before calling; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Build ERROR intent and broadcast it to all registered receivers
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers compare against the persisted value, so they reflect the last status written
	 * by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being read or written is marked CANCELLED unless status is SAVING, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.state == FileState.READING || playlistFile.state == FileState.WRITING))
			playlistFile.state = FileState.CANCELLED;
		// Only an expander that is starting or running is cancelled; finished ones are left
		// untouched.
		if (playlistExpander != null
				&& ((playlistExpander.state == ExpanderState.RUNNING) || playlistExpander.state == ExpanderState.STARTING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING up front, so pollers see it while the file is being read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxFileAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAge);

					// Check to see if the command was canceled by the user
					if (cancelled || (playlistFile != null && playlistFile.isInvalid())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Build ERROR intent with filename and broadcast it to all registered receivers
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation is checked before the result, so even a playlist that was
						// read is dropped and reported as an error.
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Build intent with filename and broadcast a PLAYLIST_LOADED command to all registered receivers
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced only on a successful, uncancelled load.
						loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						// No playlist was loaded: broadcast a PLAYLIST_NOT_LOADED intent with the status and filename
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the file was incomplete.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Build ERROR intent and broadcast it to all registered receivers
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// This local shadows the static field; the static is written later through the
				// class name.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					// Each id defaults to 0, so callers need to supply all four string-array
					// resource ids for getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, in which case savePlaylist ends in
					// ERROR_SAVING.
					final boolean save = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));

					if (cancelled) {
						// Build ERROR intent with the playlist id and broadcast it to all registered receivers
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {

							// The expander takes id and name from the cached playlist, and folder,
							// type, category and sort order are copied across below.
							playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							playlistExpander.folder = loadedPlaylist.folder;
							playlistExpander.type = loadedPlaylist.type;
							playlistExpander.category = loadedPlaylist.category;
							playlistExpander.sortOrder = loadedPlaylist.sortOrder;
							newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
					// This check runs even when the expander was cancelled while expanding; the
					// !cancelled guard below stops a second broadcast after the early cancellation
					// error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Build ERROR intent and broadcast it to all registered receivers
						broadcastError(null, playlistId);
					} else if (!cancelled) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the cache is replaced and EXPANDED is
							// broadcast.
							AudioService.onPlaylistExpanded(newPlaylist);
							// Build intent and broadcast a PLAYLIST_EXPANDED command to all registered receivers
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							PlaylistManager.loadedPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
							if (save) {
								// Saving comes after the EXPANDED broadcast, so receivers hear of
								// the expansion before SAVED or a save error.
								savePlaylist(newPlaylist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Build ERROR intent and broadcast it to all registered receivers
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Build ERROR intent and broadcast it to all registered receivers
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; the save uses whatever playlist is cached
				// at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued behind running work, so
	 * a cancel takes effect at once. super still queues the intent, and onHandleIntent does
	 * nothing for CANCEL; stopSelf leads to onDestroy once the queue drains.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see if the command is a request to cancel
		// If it is, then set a flag to indicate that the playlist
		// operation in progress has been canceled by the user.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
