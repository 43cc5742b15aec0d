/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and helpers
 * such as isExpanding. A static lastPlaylist links the actions: a successful load or expand
 * replaces it, and expand and save work on it. CANCEL is handled on the main thread in
 * onStartCommand, which flags the service and writes CANCELLED into the current storage or
 * expander; their loops notice it between tracks.
 */
package com.Obnetec.Sebastien;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 The PlaylistManager is responsible for loading and saving playlist files and creating a Playlist
 (collection of mediafiles to play) by expansion
 All expensive and potentially slow actions as loading and expanding playlists files are handled
 by this IntentService which broadcasts events like finished, cancelled, error
 Info:
 (Play)playlist: collection of playable mediafiles with some characteristics
 Playlist file: file containing a set of media files (not necessarily playable) which then get expanded in a playlist
  */
public class PlaylistManager extends IntentService {
    //LocalBroadcastManager for delivering intents to the UI-thread/activity
    private LocalBroadcastManager broadcastManager;

    //playlist loading/creation/saving
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Replaced by each expand run and kept afterwards. LOAD also checks it for a cancel.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile. Only ever set to true in this class, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The latest value passed to setStatus. onDestroy reads it so as not to cancel a save, and
     * error broadcasts send it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //static playlist, kept updated during calls to onHandleIntent()
    private static Playlist lastPlaylist;

    //Actions
    public static String actionPrefix() {return "com.Obnetec.Sebastien.Audioplayer_1609627283_a14ed023c4.PlaylistManager.";}
    /**
     * CANCEL is the only action that onStartCommand acts on before the intent is queued.
     */
    private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";

    //Extras for intents
    private static final String EXTRA_FILENAME = "com.Obnetec.Sebastien.PlaylistManager.extra.FILENAME";
    /**
     * Each of these extras holds the resource id of a string array. The arrays are read in
     * parallel, one track per index.
     */
    private static final String EXTRA_FILES_RES_ID = "com.Obnetec.Sebastien.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Obnetec.Sebastien.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Obnetec.Sebastien.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Obnetec.Sebastien.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long. Zero or a negative value turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Obnetec.Sebastien.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Obnetec.Sebastien.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Obnetec.Sebastien.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Obnetec.Sebastien.PlaylistManager.extra.PLAYLIST_ID";

    //Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist. Its status extra tells why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = actionPrefix() + "broadcast.ERROR";

    //name and key of the shared preferences holding the status
    private static final String PREFS_NAME = "com.Obnetec.Sebastien.Audioplayer_1609627283_a14ed023c4.PlaylistManager";
    /**
     * The single key under which the status enum name is stored.
     */
    private static final String PREF_STATUS = "STATUS";

    public PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before widening to long.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //default: 1 day

                //check for valid filename
                if (filename == null || "".equals(filename)) {
                    // An empty or missing filename fails before any file is opened, with
                    // ERROR_LOADING in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //start loading
                Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                //fail if cancelled
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Since cancelled is never cleared, every later LOAD in this instance also
                    // ends here. A playlist loaded just before the cancel is dropped, even though
                    // AudioService has already received it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //keep the loaded playlist and broadcast the result
                if (playlist != null) {
                    // lastPlaylist changes only on success, so a failed load keeps the previous
                    // playlist for EXPAND and SAVE.
                    lastPlaylist = playlist;
                    broadcastPlaylistLoadSuccess(filename, playlist);
                } else {
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when storage ended FAILED without an
                    // exception.
                    broadcastPlaylistLoadFailure(filename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last load, expand or setLastPlaylist.
                final Playlist currentPlaylist = lastPlaylist;

                //check validity of input
                if (currentPlaylist == null) {
                    // Without a playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept for the error broadcasts below, which carry the id of the playlist being
                // expanded.
                final String playlistId = currentPlaylist.id;
                boolean success = false;
                Playlist expandedPlaylist = null;
                // All four extras must hold string-array resource ids. The default 0 is not a
                // valid resource id.
                int filesres = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesres = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrres = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesres = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than "". A null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING after the expand
                // success has already been broadcast.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //report if cancelled, otherwise expand
                if (cancelled) {
                    // Checked before any resources are read, so a cancelled service expands
                    // nothing.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The field is replaced so that onStartCommand and onDestroy can cancel
                        // this run. mode, options, flags and extras must be copied before expand()
                        // is called.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no string array, and that exception is not caught here.
                            String[] files = resources.getStringArray(filesres);
                            String[] titles = resources.getStringArray(titlesres);
                            String[] descriptions = resources.getStringArray(descrres);
                            String[] trackTypes = resources.getStringArray(tracktypesres);
                            playlistExpander.mode = currentPlaylist.mode;
                            playlistExpander.options = currentPlaylist.options;
                            playlistExpander.flags = currentPlaylist.flags;
                            playlistExpander.extras = currentPlaylist.extras;
                            // build returns null if a cancel arrived during expand, and the check
                            // below turns that into CANCELLED_EXPANDING.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                //fail if cancelled (set status)
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    success = true;
                    //hand the expanded playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Replaced only on success, so a later SAVE writes the expanded playlist.
                    lastPlaylist = expandedPlaylist;
                } else {
                    // Reached when getResources returned null, because a null from build always
                    // means a cancel, which is handled above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                //broadcast the expanded playlist and save it if requested
                if (success) {
                    // Success is broadcast before saving, so listeners see EXPANDED even when the
                    // later save sends its own ERROR broadcast.
                    broadcastPlaylistExpandSuccess(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
                        // EXPANDED, and sends its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever lastPlaylist holds when this intent is processed, not when it was
                // queued.
                Playlist playlist = lastPlaylist;
                // A null lastPlaylist, or a null or empty filename, ends with ERROR_SAVING and an
                // error broadcast.
                savePlaylist(playlist, filename);
                return;
            }
            // CANCEL is also queued, because onStartCommand passes it on to super; by the time it
            // gets here the cancellation has already happened.
            if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND when saving is requested. The status goes to SAVING, then
     * either to SAVED with a SAVED broadcast, or to ERROR_SAVING with an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {
        //check for valid intent data
        if (filename == null || "".equals(filename) || savePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        //start saving
        setStatus(PlaylistStatus.SAVING);
        // The field is replaced so that a cancel can reach it. save never checks its state,
        // though, so a cancel during saving does not stop the write.
        playlistStorage = new Playlist.PlaylistStorage(savePlaylist);
        if (playlistStorage != null) {
            try {
                playlistStorage.save(this, filename);

                //finished saving
                setStatus(PlaylistStatus.SAVED);
                broadcastSaveSuccess(filename);

            } catch (IOException e) {
                //exception while saving
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
        // effect while an earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    // Storage is cancelled by writing its state; the expander has its own
                    // cancel().
                    playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, where IntentService quits its worker looper, so
                // intents that are still queued are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onCreate runs before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //cancel current load or save when destroyed, unless the status is SAVING
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            // Only PENDING or RUNNING are overwritten, so a finished DONE or FAILED result stays
            // as it is.
            if (playlistStorage.state == Playlist.PlaylistStorage.LoadState.PENDING ||
                    playlistStorage.state == Playlist.PlaylistStorage.LoadState.RUNNING) {
                //storage is in progress: cancel
                playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }
        //cancel current expand when destroyed
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                    playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                //expanding is in progress: cancel
                playlistExpander.cancel();
            }
        }

        // The worker thread is not interrupted; a running onHandleIntent goes on until it next
        // checks for a cancel.
        super.onDestroy();
    }

    //private methods

    //builds and sends a local broadcast
    private void broadcastEvent(String action, String category, PlaylistStatus status,
                                String filename, String playlistId) {
        // Null status, filename or playlistId are left out, so receivers find the extra missing
        // rather than null. Status travels as the enum name.
        Intent eventIntent = new Intent();
        eventIntent.setAction(action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT too, because a filter matches only
        // when it has every category of the intent.
        eventIntent.addCategory(category);
        if (status != null) {
            eventIntent.putExtra(EXTRA_STATUS, status.name());
        }
        if (filename != null) {
            eventIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        broadcastManager.sendBroadcast(eventIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Carries the current status, which tells receivers which operation failed or was
        // cancelled.
        broadcastEvent(BROADCAST_ERROR, Intent.CATEGORY_DEFAULT, status, filename, playlistId);
    }

    private void broadcastPlaylistLoadSuccess(String filename, Playlist playlist) {
        //need a valid playlist with valid id
        if (playlist != null) {
            // Carries the playlist id and the filename but no status. Receivers can fetch the
            // playlist itself through getLastPlaylist.
            broadcastEvent(BROADCAST_PLAYLIST_LOADED, Intent.CATEGORY_DEFAULT, null, filename, playlist.id);
        }
    }

    private void broadcastPlaylistLoadFailure(String filename) {
        // Carries the status left by loadPlaylist and the filename, but no playlist id.
        broadcastEvent(BROADCAST_PLAYLIST_NOT_LOADED, Intent.CATEGORY_DEFAULT, status, filename, null);
    }

    private void broadcastPlaylistExpandSuccess(Playlist playlist) {
        //need a valid playlist with valid id
        if (playlist != null) {
            // Carries only the id of the expanded playlist, with no filename even when a save
            // follows.
            broadcastEvent(BROADCAST_PLAYLIST_EXPANDED, Intent.CATEGORY_DEFAULT, null, null, playlist.id);
        }
    }

    private void broadcastSaveSuccess(String filename) {
        // Carries only the filename that was written.
        broadcastEvent(BROADCAST_PLAYLIST_SAVED, Intent.CATEGORY_DEFAULT, null, filename, null);
    }


    //sets the status and persists it in the shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting. commit() writes synchronously, which stays off the
        // main thread when called from onHandleIntent.
        status = newStatus;
        // putStatus writes the same value under PREF_STATUS, where readStatus picks it up for
        // other components.
        putStatus(PREF_STATUS, newStatus);
    }

    //read the current status from this class through the getsharedPreferences of the caller
    static PlaylistStatus readStatus(ContextWrapper caller) {
        // UNKNOWN when nothing was ever stored. The stored value outlives the service, so after
        // the process dies mid-operation the last written status, such as LOADING, is still
        // returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Any ContextWrapper of this app, such as an Activity, opens the same preferences file by
        // PREFS_NAME.
        SharedPreferences prefs = caller.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Stored values are enum names. Renaming a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException for an older stored value.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String tag, PlaylistStatus status) {
        // status must not be null, since its name is what gets stored; every caller passes a
        // constant.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    //status queries, e.g. to find out whether the PlaylistManager is busy
    static boolean isExpanding(ContextWrapper caller) {
        // A snapshot of the stored status that can change right after it is read.
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only in LOADING or EXPANDING. STALE, FRESH and the other results of a load count as
     * idle.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers a save that follows an expand, since savePlaylist sets it.
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //creates an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that names this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0l must be a long so the getLongExtra read in onHandleIntent finds it; an int 0 would be
        // ignored and the one-day default used instead. Zero turns the age check off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    //Helper for loading a playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        //create a new playlistStorage instance
        playlistStorage = new Playlist.PlaylistStorage();
        // A new storage for each load, kept in the field so that onStartCommand and onDestroy can
        // cancel it.
        if (playlistStorage != null) {
            try {
                //load file into playlistStorage
                long now = System.currentTimeMillis();
                // now is taken before the load, so the time spent reading does not count toward
                // the age. Example: a now of 1,000,000 and a timestamp of 900,000 give an age of
                // 100,000 ms.
                playlistStorage.load(this, filename);

                //if loading was neither cancelled nor failed then create a Playlist
                if (!playlistStorage.isCancelled() && playlistStorage.state != Playlist.PlaylistStorage.LoadState.FAILED) {
                    //check if file is not too old
                    long age = now - playlistStorage.timestamp;
                    // A non-positive maxAgeMillisec skips the age check. Otherwise a file older
                    // than the limit, or with a timestamp in the future (negative age), is STALE
                    // and yields no playlist. Example: with a limit of 86,400,000 ms, a file
                    // written 90,000,000 ms ago is stale.
                    if (maxAgeMillisec > 0 && (age < 0l || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    //create Playlist from playlistStorage
                    playlist = new Playlist(playlistStorage, this);
                    setStatus(PlaylistStatus.FRESH);

                    //hand the created playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                //filename was invalid
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Covers a file that is not a playlist, which load reports as an IOException.
                e.printStackTrace();
                //file could not be loaded
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing, unreadable, cancelled or ended FAILED.
        return playlist;
    }

    //replaces the last playlist
    static void setLastPlaylist(Playlist playlist) {
        // Replaces what later EXPAND and SAVE intents work on.
        lastPlaylist = playlist;
    }

    //gives access to the last loaded or expanded playlist
    static Playlist getLastPlaylist() {
        // Static, so it outlives each service instance and is shared with callers in the same
        // process.
        return lastPlaylist;
    }

}
