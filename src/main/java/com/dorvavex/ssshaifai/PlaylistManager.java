/*
 * Runs playlist load, expand and save requests as queued intents on a single IntentService worker
 * thread, and reports each outcome both as a PlaylistStatus committed to SharedPreferences and as
 * a local broadcast. Callers build requests with the static create*Intent methods. A load reads a
 * file through a PlaylistStore and makes the result the static current playlist. An expand builds
 * a new playlist from four string-array resources plus the current playlist's metadata, and a save
 * writes the current playlist to a private file. Other components read the stored status through
 * readStoredStatus and its helpers, while cancel requests are acted on at once in onStartCommand
 * on the main thread, which marks the shared store and expander as cancelled.
 */
package com.dorvavex.ssshaifai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate, and every broadcast in this class goes through it, so results reach only
     * receivers registered with this app's LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written only through setStatus and volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread; broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent in onStartCommand and never cleared in this class, so every later
     * load or expand handled by the same service instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * The store of the current load or save and the expander of the current expand; volatile so
     * the main-thread cancel paths in onStartCommand and onDestroy see the objects the worker
     * thread created.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so other components can reach it through getCurrentPlaylist; a successful load or
     * expand replaces it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    // Actions
    private static final String ACTION_LOAD =
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_PLAYLIST_ID =
            "com.dorvavex.ssshaifai.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.dorvavex.ssshaifai.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
            "com.dorvavex.ssshaifai.PlaylistManager.extra.STATUS";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = 
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
            "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.ERROR";

    /**
     * Creates an Intent to load a Playlist.
     */
    static Intent createLoadIntent(
            Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads; an
        // intent without this extra would get a one-day limit from onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Creates an Intent to expand the current Playlist from string-array resources,
     * saving it after to the file when saveAfterExpanding is set.
     */
    static Intent createExpandIntent(
            Context context, String fileName, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND,
                null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Each ID should name a string-array resource; onHandleIntent hands all four arrays to the
        // expander.
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Creates an Intent to save the current Playlist.
     */
    static Intent createSaveIntent(
            Context context, String fileName) {
        Intent intent = new Intent(ACTION_SAVE,
                null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        return intent;
    }

    /**
     * Creates an Intent to cancel loading and expanding.
     */
    static Intent createCancelIntent(Context context) {
        // The cancel is acted on in onStartCommand before this intent reaches the worker queue.
        return new Intent(ACTION_CANCEL,
                null, context, PlaylistManager.class);
    }

    /**
     * The returned name ends with a dot, so it differs from the preferences name that
     * readStoredStatus and setStatus open.
     */
    public static String getPreferencesName() {
        return "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.";
    }
    
    /**
     * Gets the status of the service stored in SharedPreferences.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextW) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same file and key as setStatus, so this reads the status the worker thread last
        // committed, from any context in the app.
        SharedPreferences prefs = 
                contextW.getSharedPreferences(
                        "com.dorvavex.ssshaifai.Audio457496.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = 
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name; a missing file or key leaves the result UNKNOWN.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    
    /**
     * Whether the service is expanding a Playlist.
     */
    static boolean isExpanding(ContextWrapper contextW) {
        // Reads the status from preferences rather than the instance field, so callers need no
        // reference to the running service.
        return (readStoredStatus(contextW) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether the service is loading or expanding a Playlist. 
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextW) {
        PlaylistStatus status = readStoredStatus(contextW);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether the service is saving or expanding a Playlist. 
     */
    static boolean isSavingOrExpanding(ContextWrapper contextW) {
        PlaylistStatus status = readStoredStatus(contextW);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets the Playlist currently managed by the service.
     * @return the Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }
    
    /**
     * Sets the Playlist currently managed by the service.
     * @param pl - the Playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist pl) {
            currentPlaylist = pl;
    }

    // Load the playlist from file - do not expand it
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null on failure, cancellation or a stale file, with the reason in the status it
        // sets; when the store reports cancelled or FAILED no status is set here, so the caller's
        // LOADING remains.
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled() || (store.state == Playlist.PlaylistStore.StoreState.FAILED)) {
                } else {
                    long age = (now - store.timestamp); 
                    // The file is rejected only when a positive limit is given and its age is
                    // negative or above it. Example: a limit of 86,400,000 ms and a timestamp
                    // 172,800,000 ms before now give an age over the limit, so STALE; a limit of 0
                    // accepts any age.
                    if (! (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))) {
                        result =
                            new Playlist(
                                    store, this);
                        if (result != null) {
                            // The audio service receives the playlist here, before onHandleIntent
                            // checks for cancellation and before it becomes the current playlist.
                            this.setStatus(PlaylistStatus.FRESH);
                            // Send the playlist to the audio service
                            AudioService.playlistLoaded(result);                        
                        }
                    } else {
                        // Too old
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it from a read error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /*
     * Persists the Playlist to file storage.
     * If file already exists, it will be overwritten.
     * Called by:
     *  - The onHandleIntent method when the ACTION_SAVE is received; and
     *  - The ACTION_EXPAND handler if the extra to save after expanding is set to true. 
     */
    private void savePlaylist(Playlist pl, String filename) {
        // Bad arguments set ERROR_SAVING before broadcastError, because the broadcast carries the
        // current status name.
        if (pl == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);                            
            // Write out to file
            store = new Playlist.PlaylistStore(pl);
            if (store != null) {
                try {
                    // The state moves from RUNNING to DONE or FAILED, so code that reads
                    // store.state can tell how the write ended.
                    store.state = Playlist.PlaylistStore.StoreState.RUNNING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,MODE_PRIVATE)));
                        store.write(out);
                        store.state = Playlist.PlaylistStore.StoreState.DONE;
                    } catch (IOException ex) {
                        // Mark the store as failed
                        store.state = Playlist.PlaylistStore.StoreState.FAILED;
                        // Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error;
                        // the finally block still closes the stream first.
                        throw ex;
                    } finally {
                        // Flush and close the file
                        if (out != null) {
                            // Flush and close run on both paths, and an IOException from them also
                            // lands in the outer catch, even when the write itself finished and
                            // the state is DONE.
                            out.flush();
                            out.close();
                        }
                    }
                    // Reached only when the write, flush and close all succeed, so SAVED and the
                    // saved broadcast mean the file is complete.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast save completed
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);                                                                                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    public PlaylistManager() {
        // The name passed to super names the worker thread that IntentService uses to run
        // onHandleIntent one intent at a time.
        super("PlaylistManager");
    }

    /*
     * Sets the status both privately, and by storing in SharedPreferences.  
     */
    private void setStatus(PlaylistStatus stat) {
        // The field serves this instance's broadcasts; the preferences copy serves
        // readStoredStatus in other components.
        this.status = stat;
        SharedPreferences prefs = 
                getSharedPreferences("com.dorvavex.ssshaifai.Audio457496.PlaylistManager", 
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to its next step or broadcast.
                editor.commit();            
            }            
        }    
    }
    
    /**
     * The file name and playlist ID are added only when non-null, so receivers must allow either
     * to be missing; the status comes from the field, so callers set it first.
     */
    private void broadcastError(String messageExtra, String playlistIdExtra) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());       
        if (messageExtra != null) {
            broadcast.putExtra(EXTRA_FILENAME, messageExtra);
        }                
        if (playlistIdExtra != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIdExtra);
        }
        broadcaster.sendBroadcast(broadcast);
    }    
    
    @Override
    public void onCreate() {
        // The broadcaster must exist before any intent is handled, since every branch ends in a
        // broadcast.
        super.onCreate();
        // Get instance of local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
        
    @Override
    public void onDestroy() {
        // A store in SAVING is left alone so a write under way is not marked CANCELLED; otherwise
        // pending or running stores and expanders are marked cancelled as the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.state == Playlist.PlaylistStore.StoreState.PENDING
                    || store.state == Playlist.PlaylistStore.StoreState.RUNNING) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();            
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the Intents to load, expand and save a Playlist. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch runs on the IntentService worker thread, one intent at a time in arrival
            // order.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && ! "".equals(filename)) {
                    // Load the playlist (do not expand).
                    Playlist pl = loadPlaylist(filename, maxAge);
                    //Check it wasn't cancelled.
                    if (cancelled || (store != null && store.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        // Cancellation is checked only after the load returns, from the flag, the
                        // store, or an expander left from an earlier expand; the playlist may
                        // already have reached the audio service in loadPlaylist, but it does not
                        // become current.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);                            
                    } else {
                        // If load ok broadcast that it's loaded.
                        if (pl != null) {
                            // Broadcast that loading completed
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist changes only on a successful, uncancelled load,
                            // so a later expand or save works on this one.
                            setCurrentPlaylist(pl);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            // Broadcast that it did not load
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers learn why nothing loaded.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);                                                         
                        }
                    }
                } else {
                    // Broadcast error (no filename given).
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);                    
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist pl = null;
                Playlist expanded = null;
                String plId = null;
                String fileName = null;
                boolean savePlaylist = false;
                this.setStatus(PlaylistStatus.EXPANDING);                            
                pl = getCurrentPlaylist();
                if (pl != null) {
                    plId = pl.id;
                    // A missing extra gives 0, which is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been broadcast.
                    savePlaylist = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked only before expansion starts; a cancel that arrives
                    // during expansion calls expander.cancel, and the check after the expansion
                    // reports it.
                    if (cancelled) {                    
                        expanded = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pl.id);                            
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = 
                                    new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps its description, author, category and language.
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.category = pl.category;
                                expander.language = pl.language;
                                expanded = expander.expand(
                                        files, titles, descriptions, 
                                        trackTypes).toPlaylist();                              
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }                            
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so this branch
                    // returns early with no playlist ID in the error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);                     
                    return;
                }
                // The expander field may still hold one from an earlier intent when this one took
                // the cancelled branch; either way a cancelled expander overrides any result.
                if (expander != null && expander.isCancelled()) {   
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, plId);                            
                } else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Pass the playlist to the audio service
                    AudioService.playlistExpanded(expanded);
                    // Broadcast that playlist has been expanded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast goes out, so
                    // receivers calling getCurrentPlaylist see it.
                    setCurrentPlaylist(expanded);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcast);
                    // The save runs after the expanded broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        // save after expanding results
                        this.savePlaylist(expanded, fileName);
                    }
                } else {
                    // It wasn't expanded, broadcast an error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, plId);                            
                } 
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or empty file name ends
                // in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, fileName);
            } else if (ACTION_CANCEL.equals(action)) { 
            }
        }
    }
    
    // Override to handle cancel intent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // Cancel service and expansion
       if (intent != null) {
           // onStartCommand runs on the main thread as each start request arrives, before the
           // intent is queued, so a cancel reaches work already running on the worker thread
           // instead of waiting behind it.
           final String action = intent.getAction();
           if (ACTION_CANCEL.equals(action)) {       
               // The flag and store state are set before stopSelf, so the worker's cancellation
               // checks see them.
               cancelled = true;
               if (store != null) {
                   store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
               }
               if (expander != null) {
                   expander.cancel();
               }
               // Stop the service.
               stopSelf();
           }
       }
       // super still queues the intent for the worker thread; onHandleIntent does nothing for a
       // cancel.
       return super.onStartCommand(intent, flags, startId);
    }

}
