/*
 * Shows a radio playlist in a RecyclerView above a bar of play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist either comes straight from resource
 * arrays or is loaded and expanded by the Radio243925_PlaylistManager service, which hands the
 * result back through its static current playlist plus a local broadcast. The playlist field, the
 * audioService reference and the autoplay flags are shared by the lifecycle methods, the service
 * connection and three local broadcast receivers. onStart binds and registers and onStop unbinds
 * and unregisters, so service-driven UI updates arrive only between the two. Track details use two
 * dialogs in turn: dialog 3 shows progress and starts a fetch, and its result fills and shows
 * dialog 2.
 */
package com.jalbetix;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbetix.CacheItem.CacheState;
import com.jalbetix.Playlist.RepeatMode;
import com.jalbetix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-tap and row
 * context-menu callback, so row events arrive in onTrackSelected and onCreateTrackContextMenu.
 * Most playback work is done by sending intents to AudioService; this class mainly keeps its
 * playlist and the service's playlist aligned.
 */
public class Radio243925 extends AndromoActivity 
    implements View.OnClickListener,
               AudioListAdapter.OnTrackClickListener,
               AudioListAdapter.OnTrackMenuListener
{
    private static boolean playerEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * key, whether an up-navigation parent exists.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Creation parameters
    int stationId = -1;
        
    // Permission management    
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this records a ringtone request that is waiting on a
     * permission answer; -1 in both means nothing is pending. The two are set in
     * requestRingtonePermission or requestWriteSettingsPermission and cleared once the answer is
     * handled or the dialog is dismissed.
     */
    private int pendingTrackIndex = -1;
    
    // Player preferences
    private PlayerType playerType = PlayerType.STREAM;
    
    // UI
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaybackState to record the first fully visible row, and used by
     * updatePlaylistAdapter to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and is set back to null when
     * that item is removed; startRefreshAnimation checks it to decide whether it can animate now
     * or must defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation and the value is saved in the instance state so it survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set to null in onStop; resetProgress looks it up again, while progressRunnable and the
     * position broadcast fall back to the time text alone when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Set to null in onStop and in playTrack; updateNowPlayingUi treats null as a cue to refresh
     * the title, and setTrackTitle finds the view again.
     */
    private TextView trackTitleView;
	/**
	 * The three control buttons are looked up in onCreate and may stay null if the inflated
	 * controls lack them; every use checks for null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * Background color of the control bar, kept from onToolbarSwatchReady; it stays 0 until a
     * swatch with a color arrives.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, saved across recreation, and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    
    /**
     * One toast is reused, so quick successive shuffle or repeat toggles update the same toast
     * instead of queueing one per tap.
     */
    private Toast statusToast = null;
    
    // Tint colors of the player controls
    private int currentTint = 0xDFFFFFFF;
    private int themeTint = 0xDFFFFFFF;
    
    /**
     * Inflated in onCreateDialog for dialog 2 and then filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; the OK button and cancel clear it, and it is
     * saved so the dialog's views can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays; a null or empty one hides its heading, divider
     * and text, and all six go into the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched; non-null while dialog 3 is pending and saved as a
     * parcelable, so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; it is set back to null when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Holds the URI of the last live stream whose metadata request failed, and isNewTrackInfo
     * compares against it so the same stream is not queried again. It is volatile, so a write made
     * on any thread is visible to reads on another.
     */
    volatile String lastBad7Html;
        
    // Ringtones
    private boolean ringtoneEnabled = false;
    /**
     * These three flags, all false here, decide whether onCreateTrackContextMenu adds the
     * ringtone, notification and alarm entries and whether onContextItemSelected acts on them.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    
    // Sharing
    private boolean shareEnabled = true;
    /**
     * shareEnabled gates the Share entry of the row context menu; shareMenuEnabled decides whether
     * the toolbar keeps its share item.
     */
    private boolean shareMenuEnabled = true;
    
    // Cache
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheState cacheState;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Playlist manager
    private boolean playlistExpandable;
    
    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop; each null check keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Blinking of the current time while paused
    private boolean blinkOn = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    
    // Service
    private boolean serviceBound = false;
	/**
	 * Set from the binder when the connection comes up; it is cleared only in onDestroy, so every
	 * use checks it for null.
	 */
	private AudioService audioService;
    /**
     * True from bindService until onStop; it keeps onStart from binding a second time while the
     * first connection is still pending, and lets onStop unbind even if the connection never
     * arrived.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; if that yields null, audioService
            // stays null and the checks below skip all service work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the title, time and buttons reflect the service before any autoplay
            // decision below changes its state.
            updateNowPlayingUi();
            
            // First check if pause blinking is needed
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlayerState.Paused)
            {
                // Only a pause on this activity's own list starts the time text blinking;
                // isPlayingCurrentPlaylist rules out a pause on some other list.
                startBlinking();
            }
            
            // Sync with the service's current playlist, if any
            if (playlist != null && audioService != null)
            {                
                // An empty or missing service list means the service is free, so ours is installed
                // without autoplay; a service already busy with a different list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Update activity list, using the service's item list
                    if (playlist.isSameAs(serviceList))
                    {
                        // Adopting the service's own instance means later index changes made by
                        // the service show up directly in this activity's list and adapter.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                
                // The intent's track index takes precedence over plain autoplay. This path runs
                // only when the list already exists (the fixed list built in onCreate). An
                // expandable list still loading gets its autoplay from updatePlaylistAdapter.
                // Both start only when the service is stopped, or paused on another list.
                boolean isFree = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on list B while this activity shows list A, so
                // isPaused is true and isSameAs is false, and the track starts. If it is paused on
                // list A, isFree is false and the user's paused track is not replaced.
                if (autoPlayTrackIndex >= 0)
                {
                    if (isFree)
                        playTrack(autoPlayTrackIndex);
                    // Both flags are cleared whether or not a track started, so a later reconnect
                    // after onStart does not try to autoplay again.
                    autoPlayTrackIndex = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    if (isFree)
                        playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            // Only the bound flag is cleared; audioService keeps its last reference, so callers
            // that check audioService alone may still reach it.
            serviceBound = false;
        }
    };

    // Cache service
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Reached through the same binder type as AudioService; once bound, the context menu
            // cache actions call it directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // Load the cache state
            audioCacheService.selectCache("audio_cache.dat");
            
            // Merge in the Activity-specific cache file
            audioCacheService.mergeCacheFile("Radio243925_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            cacheBound = false;
            // Dropping cacheState together with the flag keeps no stale cache view after the
            // service goes away.
            cacheState = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkRunner blinkTask = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time text between visible and invisible, so calling it at a
            // steady rate makes the text blink; it does nothing while the view has not been looked
            // up.
            if (currentTimeView != null)
            {
                // blinkOn is read before it is negated: if it is true the text becomes visible and
                // the next run hides it, and so on alternately.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service for its position and reposts itself after 1000 ms only while the
            // service is playing, so the loop ends by itself on pause or stop.
            if (audioService == null)
                return;
            
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service does not know the position; the bar is still
                // handed -1 in that branch and the time text reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling from inside the runnable keeps exactly one pending update per
                // started loop; the loop ends when isPlaying turns false.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
                return;
            }
            
            // With no seek bar only the time text is updated, and the repost goes through
            // currentTimeView instead.
            int position = audioService.getPosition();
            if (position != -1)
                setCurrentTimeText(TimeFormat.format(position));
            else
                setCurrentTimeText("0:00");
            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * The activity's current list; after a sync it may be the same instance the service holds, so
     * changes made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none; whichever
     * of onServiceConnected and updatePlaylistAdapter runs with both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a first launch that did not come from the notification; it asks for track 0 to
     * start once both the list and the service are ready.
     */
    private boolean needsAutoPlay;
    
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    
    // Activity lifecycle
    
    private int rotation = -1;
        
    /**
     * The base class calls this to install the layout, so the views looked up in onCreate already
     * exist by then.
     */
    @Override
    protected void setContentView() 
    {
        setContentView(R.layout.audio_main);        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Setup order matters: the base class installs the layout, the controls stub is inflated,
        // the list is wired, saved state is restored, and only then is the playlist loaded or
        // built.
        super.onCreate(savedInstanceState);
        
        // Obtained here because onStart registers the receivers through it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio243925_activity_title);
        
        // Set up the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub swaps in the radio_controls layout; the inflated controls keep their own ids so
        // the button lookups below find them, and a failed inflation hides the stub area.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        
        // Each button is looked up only if still null and gets a listener only if found, so a
        // layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
                            
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
    
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Uses the app's default station unless an id was set before onCreate; the id is later
        // used to fall back on the station name in share text.
        if (stationId == -1)
            stationId = AppInfo.getDefaultStationId(this);
               
        // Set when track info is still being loaded
        boolean loadingTrackInfo = false;
        
        // Now we have a saved instance?
        if (savedInstanceState != null)
        {
            // Retrieve showing track info
            loadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // loadingTrackInfo starts from the saved showing flag and also becomes true below when
            // a fetch item was saved; either way the 24-hour age limit on loading the playlist is
            // dropped.
            showingTrackInfo = loadingTrackInfo;
            
            // Retrieve last bad7 html
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            
            // Retrieve track info item
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                
            // If we are going to load track info, we do deferred dialog
            // preparation
            if (gettingTrackItem != null)
                loadingTrackInfo = true;
            
            // Retrieve track info text
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, which means the top of the text.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                
            // Retrieve status text
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back into the title view at once keeps the last status
            // visible before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
                    
            // If progress indicator was active, queue it up to fire when ready
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            // Retrieve whether or not we need to show refresh action item
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            // Retrieve whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Check for auto play
        boolean fromNotification = false;
        // Both extras come from the launching intent and keep their defaults, -1 and false, when
        // the intent lacks them.
        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto play?
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            
            // From notification?
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: opening from the launcher gives true, so track 0 plays once ready; a recreation
        // after rotation or a tap on the playback notification gives false, so current playback is
        // left alone.
        needsAutoPlay = savedInstanceState == null && fromNotification == false;       
        
        // load playlist manager
        if (!Radio243925_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243925_track_types, R.array.Radio243925_track_files);
            // An expandable playlist is loaded asynchronously by the manager and arrives via
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed one is built right here from the
            // resource arrays.
            if (playlistExpandable)
            {
                // The refresh action only makes sense for a list the manager can expand again.
                needRefreshAction = true;
                
                // Load playlist via manager; accept any age if track info
                // is being shown or loaded
                loadPlaylistWithMaxAge(!showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // fromResources returns the builder to keep using, so the result is assigned back
                // before the remaining fields are set.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio243925/radio_playlist_859611_700909_243925";
                // The four resource arrays are read together, so entry i of files, titles,
                // descriptions and types all describe the same track.
                builder = builder.fromResources(this, R.array.Radio243925_track_files, R.array.Radio243925_track_titles, R.array.Radio243925_track_descriptions, R.array.Radio243925_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                
                // audioService is usually still null here, so autoplay is left to
                // onServiceConnected, which runs once the bind completes.
                updatePlaylistAdapter();
            }
        }
        else
        {
            // Playlist manager already running: retrieve expandable on first launch
            if (savedInstanceState == null)
            {
                // Restored state already holds this value; only a first launch must compute it,
                // since no load is started while the manager is busy.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio243925_track_types, R.array.Radio243925_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // If the manager is still expanding, the refresh spinner is requested now; with no
            // menu yet it is deferred through progressWhenReady.
            if (Radio243925_PlaylistManager.isExpanding(this))
            {
                // Set refresh icon to show progress spinner on future menu actions
                startRefreshAnimation();
            }
        }
        
        // Make volume buttons control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Get orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when no default display is available.
        if (display != null)
            rotation = display.getRotation();
            
        // -1 asks applyToolbarColors to read the text color from the toolbar theme instead of a
        // given swatch color.
        applyToolbarColors(-1);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        // The base state is saved first; everything below is what onCreate reads back to restore
        // the dialog, status text and refresh state.
        super.onSaveInstanceState(savedInstanceState);
        
        // Save the track info item being loaded
        if (gettingTrackItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        // Saved even when null, so a restored activity keeps skipping the metadata request for the
        // stream that failed.
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        
        // Always save this state so we get prepared dialog callback
        // to restore views
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored value is written below.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save scroll pos
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save progress indicator
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        
        // Save if we need refresh menu action
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        // Save playlist expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        // Saving the list position and player state here means they are stored before the activity
        // may be stopped or killed.
        super.onPause();
        
        // Remember where we left off
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        // Set retaining marker
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        // Player type is re-read on each start so a preference change made elsewhere applies when
        // this activity returns.
        super.onStart();
        
        // Retrieve player type
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to service: it will launch if it's not already running
        if (!serviceBound && !serviceBindRequested)
        {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;

            // Bind to media player service
            Intent intent = new Intent("com.jalbetix.audio.action.START",
                null, this, AudioService.class);
            // The PLAYER_TYPE extra of 3 matches the playerType value this activity sets on the
            // service everywhere else.
            intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
            // arrives later, so audioService may still be null for the rest of this method.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }           
        
        // Set up local broadcast receivers
        IntentFilter filter;
        
        // AudioService local broadcasts
        if (audioServiceReceiver == null)
        {
            // Service state, now-playing text, position, track change and error broadcasts all go
            // to one receiver, which ignores them unless the service is playing this activity's
            // list.
            filter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
            filter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalbetix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        // SetRingtoneService local broadcasts
        if (setRingtoneReceiver == null)
        {
            // Result broadcasts from the ringtone service go to their own receiver.
            filter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalbetix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        
        // PlaylistManager local broadcasts
        if (playlistManagerReceiver == null)
        {
            // Load, save, expand and error results from the playlist manager go to one receiver,
            // which replaces the activity's playlist when a list is loaded or expanded.
            filter = new IntentFilter("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalbetix.Radio243925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // Update UI
        updateNowPlayingUi();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Runs only when coming back from a stopped state, for expandable lists: an EXPANDED
        // status starts a new expansion and skips loading, a SAVED status reloads the stored list
        // if it is at most 24 hours (86,400,000 ms) old, and other statuses do nothing.
        super.onRestart();
        
        if (playlistExpandable)
        {
            // Prepare ads
            AdLoader.refresh();

            // Check if playlist needs expand or load
            PlaylistStatus status = Radio243925_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000L);
        }
    }
    
    @Override
    protected void onStop()
    {
        // Skipping the save while the manager is already saving or expanding keeps two writes of
        // the playlist file from overlapping.
        super.onStop();
        
        // Save the playlist
        if (playlistExpandable && Radio243925_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from service
        if (serviceBound || serviceBindRequested)
        {
            // Unbinding also covers a bind still pending, and resetting both flags lets the next
            // onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            // Each receiver is dropped after unregistering, so the null checks in onStart will
            // register a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
     	
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release UI
        trackTitleView = null;
        
        seekBar = null;
        
        // Get rid of that refresh animation!
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its result does not try to show dialogs for an activity being
        // destroyed.
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Request code 50 comes from requestWriteSettingsPermission: if the user granted
            // write-settings access, the pending ringtone request continues with the storage
            // permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // View clicks
    @Override
    public void onClick(View v)
    {
        // Dispatches by view id; ids with no branch here are ignored.
        if (v == null)
            return;
        
        int id = v.getId();
        if (id == R.id.play)
        {
            // Play from playlist current position
			if (audioService != null)
            {
				// The activity's list is installed first, so Play always plays this list from its
				// current index, replacing whatever the service was playing.
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;

				// With no playlist the track index falls back to 0.
				Intent intent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
				intent.putExtra("com.jalbetix.extra.TRACK_INDEX", 
					playlist != null ? playlist.getCurrentIndex() : 0); 
                intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
				startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause/resume playback
    		if (audioService != null)
            {
    			// Only sends the service its pause action; the service decides what that does in
    			// its current state.
    			Intent intent = new Intent(audioService.getPauseAction(), null, 
                    this, audioService.getClass());
    			startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            // Stop playback
	    	if (audioService != null)
            {
				Intent intent = new Intent(audioService.getStopAction(), null, 
					this, audioService.getClass());
				startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Prev track
            if (isPlayingCurrentPlaylist())
            {
    			// When the service plays this list it moves to the previous track itself;
    			// otherwise only the local index moves and the rows are redrawn so the highlight
    			// follows.
    			Intent intent = new Intent(audioService.getPreviousAction(), null, 
                    this, audioService.getClass());
    			startService(intent);
            }
            else
            {
                // Move in non-active playlist
                if (playlist != null)
                {
                    playlist.previous();
                    
                    // Adapter must be notified to trigger re-layout
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next track
            if (isPlayingCurrentPlaylist())
            {
    			// Same split as Prev: the service advances when it owns this list, otherwise the
    			// local list advances with a MANUAL reason.
    			Intent intent = new Intent(audioService.getNextAction(), null, 
                    this, audioService.getClass());
    			startService(intent);
            }
            else
            {
                // Move in non-active playlist
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    // Adapter must be notified to trigger re-layout
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle
            ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between the two modes; any mode other than SEQUENTIAL becomes SEQUENTIAL.
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle repeat
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode is
            // taken as OFF, so the first tap selects ONE_TRACK.
            switch (repeatMode)
            {
                case OFF:
                    // To Single repeat
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // To All repeat
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // To Off
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /*
     * Returns the analytics event name
     */
    private static String getAnalyticsEventName()
    {
        // Produces "radio_event" from the lower-cased type name plus the suffix.
        return "Radio".toLowerCase() + "_event";
    }
    
    /*
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated first; items are then removed when their feature is off, so the
        // inflated menu must contain both share and refresh.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
     
        // Set up the share item
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // The share item is pinned to the toolbar with its share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
            
        // Set up the refresh item
        if (needRefreshAction)
        {
            // Keeping the item lets startRefreshAnimation reach it later, and a spinner requested
            // before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Hands off to the base class's three-argument overload with the inflater used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container onCreate used once the base class signals a delayed
        // load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private boolean canWriteSettings()
    {
        // From Android M on, write-settings access is a separate user grant checked at runtime;
        // earlier versions grant it with the manifest, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	return Settings.System.canWrite(this);
        else
            return true;
    }
    
    private boolean hasPhoneService()
    {
        // A device reporting PHONE_TYPE_NONE, such as one without telephony, has no phone service;
        // a missing TelephonyManager counts as having one so the ringtone option is not hidden.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        // If we cannot get telephony manager, assume we have phone service
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    // We show a dialog which then calls through to onRequestPermissionsResult
    // on user response.
    private void requestRingtonePermission(final int type, final int trackIndex)
    {
        // The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
        // so onRequestPermissionsResult can tell which sound to set from the code alone.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        
        // See if we need to request
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // pendingPermissionType is used as the request code, so the answer
                            // comes back to onRequestPermissionsResult under the same 1 to 3
                            // value.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ok
                                ActivityCompat.requestPermissions(Radio243925.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog without a button also drops the pending request.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                    type);
        }
        else
        {
            // We already have permission: set the sound right away
            switch (type)
            {
                // Permission is already held, so the sound is set at once and nothing stays
                // pending.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
           }
           
           // Cleared after the direct path because no permission callback will follow.
           pendingPermissionType = -1;
           pendingTrackIndex = -1;
        }
    }
    
    private void loadPlaylistWithMaxAge(long ms)
    {
        // Asks the manager to load the stored playlist file if it is no older than ms; the answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and 0 means no age limit.
        Intent intent = new Intent("com.jalbetix.Radio243925.PlaylistManager.action.LOAD",
            null, this, Radio243925_PlaylistManager.class);

        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio243925_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        
        startService(intent);
    }
    
    /**
     * Called from task callbacks, so the dialog work is posted to the handler to run on the main
     * thread; the task fields are cleared at once so a cancel no longer reaches a finished task.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // No more task
    	trackInfoTask = null;
        gettingTrackItem = null;
        
    	// Clear out "Getting Track Info" Dialog
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);
                    
                    // Both null and the shared empty instance, compared by identity, mean no
                    // metadata: the title is the item's title alone and the stream section is
                    // hidden.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Append any title and set the display
                        String text = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Tune" gives "Station",
                        // two line separators, then "Tune"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = metadata.getSongTitle().length() > 0? 
                            item.title + text + text + metadata.getSongTitle() :
                            item.title;
                        // Builds the stream section one line each for server status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.serverStatus != 0 ? 
                            R.string.metadata_status_online : R.string.metadata_status_offline) + text +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + text + 
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + text +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + text +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    
                    // Streams carry no artist, album or year, so these sections are hidden.
                    trackInfoArtist = ""; 
                    trackInfoAlbum = ""; 
                    trackInfoYear = ""; 
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // Set before showDialog so that onPrepareDialog, which checks this flag, fills
                    // the views.
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }
       
    /**
     * True only when the cache service is bound, the string is non-empty, and the file at the
     * service's cache path for it exists on storage.
     */
    private boolean hasCachedFile(String uriString)
    {
        // Is saved to cache file?
        return audioCacheService != null && 
            uriString != null && 
            uriString.length() > 0 &&
            new File(audioCacheService.getCachePath(uriString)).exists();
    }
    
    /**
     * Example: after a failed request for stream URI U, lastBad7Html is U, so this returns false
     * for U and true for any other non-null URI; a null URI returns false.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastBad7Html);
    }
    

    // Permisssions handling
    
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        // Records the pending request before sending the user to the system settings screen;
        // onActivityResult picks it up when they return.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ok
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.jalbetix"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
                
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button constant; a dismissal
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from requestRingtonePermission; an empty result array, as when
        // the prompt is interrupted, counts as a denial and sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, so a later result cannot reuse a stale track index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // Hands the track to the ringtone service as the given sound type
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and phone service for ringtones; each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        // An out-of-range index yields null instead of asking the playlist for it.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Live streams cannot be used as sounds
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Only the ringtone type needs phone service; notification and alarm sounds may still be
        // set without it.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        // The ringtone service does the file work; its result comes back as a RINGTONE_SET or
        // ERROR broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws,
     * and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /*
     * Respond to menu item selections.
     */
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        boolean handled = false;
        // Each branch that handled the item sets handled; the shuffle branches and the repeat
        // branches with no playlist leave it false, so the item also goes to the base class.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                // set sequential
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
                
            case R.id.shuffle_mode_on:
                // Set random
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null) 
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) 
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) 
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            // The playback state is saved before expanding so the list position and current track
            // survive the playlist being replaced.
            case R.id.refresh:
            {
                // Save the playback state
                savePlaybackState();
                
                // Expand playlist
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
                break;

            case R.id.share:
            {            
                // Just open a share intent to simply share a message
                String playingText = "";
                
                // We have an audio service which has a track?
                if (audioService != null && 
                    audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is not worth sharing, so it is skipped.
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        playingText = getString(R.string.listening_to, title);
                    }
                    
                    // Append URL if it's a shareable item
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: title "Tune" with a shareable URI U gives "listening to Tune", a
                    // space, then U; with an empty title the text is just U.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (playingText.length() > 0)
                            playingText += " ";
                        playingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    playingText = getNowPlayingText(playlist.getCurrentItem());
                }
                
                // We have text or are just listening to Radio243925?
                if (playingText.length() == 0)
                    playingText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                    
        		Intent sendIntent = new Intent();
        		sendIntent.setAction(Intent.ACTION_SEND);
        		sendIntent.setType("text/plain");
        		sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
        		startActivity(sendIntent);
        		
        		handled = true;
            }
            break;
            
            // Stop sends the service its stop action whatever list it plays.
            case R.id.stop:
	    		if (audioService != null)
                {
					Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
					startService(intent);
	    		}
	    		handled = true;
                break;
        }
        
        if (!handled)
        {
            // Returns whatever the base class returns for items not handled here.
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }
    
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        // Runs on every showDialog call, even when the dialog already exists, so the track info
        // views are refreshed and a fetch for dialog 3 is started each time.
        super.onPrepareDialog(id, dialog);
        
        // Refresh the prepared dialog
        switch (id)
        {
            case 2:
                // Configure track info view with stored strings
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the page with data or set GONE if no data
                    View heading;
                    View line;
                    TextView text;
                    ScrollView scrollView;
                    
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                            
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                            
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                            
                        if (line != null)
                            line.setVisibility(View.GONE);
                            
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    // Album section, same rule as artist.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                            
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                            
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                            
                        if (line != null)
                            line.setVisibility(View.GONE);
                            
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    // Year section, same rule as artist.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                            
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                            
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                            
                        if (line != null)
                            line.setVisibility(View.GONE);
                            
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    // Stream status section, filled only for live streams with metadata.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                            
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                            
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                            
                        if (line != null)
                            line.setVisibility(View.GONE);
                            
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    // Description section; it is also where the saved scroll position is put back.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                            
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                            
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            
                            // Restore the scroll position
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling at once would clamp to the old content height.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                            
                        if (line != null)
                            line.setVisibility(View.GONE);
                            
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
                
            case 3:
                // The item is copied into a final local so the callbacks below keep it after the
                // field is cleared.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {                    
                        // A live stream whose URI did not fail before gets a network metadata
                        // request; one that failed before goes straight to an info dialog without
                        // stream data.
                        if (isNewTrackInfo(item.uri))
                        {
                            gettingTrackItem = item;
                            
                            // Show the stream metadata once it arrives
                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                                
                                @Override
                                public void onError(Exception e)
                                {
                                    // Remembering the failed URI makes the next request for the
                                    // same stream skip the network, and the dialog still opens
                                    // with what the item itself knows.
                                    lastBad7Html = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            }; 
                                                        
                            // Kick off task
                            UrlInfoTask infoTask = new UrlInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                        else
                        {
                            // Stream metadata is known to be unavailable
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-stream items have their file metadata read, from an asset or over
                        // HTTP.
                        gettingTrackItem = item;
                        
                        // Handle local tracks mainly, but allow remote MP3
                        MediaMetadataListener listener = new MediaMetadataListener() 
                        {
                            @Override
                            public void onResult(final String title, final String artist, final String albumTitle, 
                                final String year, String duration)
                            {
                                // Task is done
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        // Set strings
                                        public void run()
                                        {
                                            removeDialog(3);
                                            
                                            // An empty or null title from the file falls back to
                                            // the playlist item's title; the other file fields are
                                            // taken as they are, so null hides a section.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist; 
                                            trackInfoAlbum = albumTitle; 
                                            trackInfoYear = year; 
                                            trackInfoShoutcast = ""; 
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            
                                            // Show now
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                            
                            @Override
                            public void onError(Exception exception)
                            {
                                // Show what is known about the track
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        
                        // Kick off task: asset files and remote files
                        // are read by different tasks
                        if (item.isAsset())
                        {
                            // Asset tracks are opened from the app's assets under the playlist
                            // folder. Example: folder "audio" and URI "a.mp3" give "audio/a.mp3";
                            // a null or empty folder leaves the URI alone.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String folder = playlist.folder;
                                String fileName = item.uri;
                                
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                    
                                // openFd throws IOException when the asset cannot be opened this
                                // way; the catch below then shows what the item itself knows.
                                AssetFileDescriptor assetFileDescriptor = 
                                    getAssets().openFd(fileName);
                                assetTask.execute(assetFileDescriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // Show what is known about the track
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Anything that is not an asset is read from its URI by the HTTP
                            // loader.
                            HttpTrackInfoLoader infoTask = new HttpTrackInfoLoader(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item to get the info for
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(
                                    Radio243925.this, R.string.no_current_track, 
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	ProgressDialog pd;
    	
    	// Dialog 3 is the progress spinner shown during a fetch, dialog 2 the track info; any
    	// other id goes to the base class.
    	switch (id)
        {
    	    case 3:
	            pd = new ProgressDialog(this);
	            pd.setMessage(getString(R.string.getting_track_info));
	            pd.setIndeterminate(true);
	            // Cancelling the spinner cancels the task and forgets the item, so a late result
	            // will not open the info dialog; with no task running nothing is done.
	            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlgInterface)
                    {
                        // Task?
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            
            case 2:
                // The view is created each time the dialog is built and kept in a field, because
                // onPrepareDialog fills it on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                // Create the dialog
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
    			        public void onClick(DialogInterface dialog, int which) 
                        {
                            // OK clicked
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() 
                    {
                        public void onCancel(DialogInterface dialog) 
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
    		}
		    return super.onCreateDialog(id);
	  }

    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // Both the local list and the service's list get the mode so they agree even when they are
        // different instances.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
            
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        	serviceList.shuffleMode = shuffleMode;
            
        // Save the mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null)
            {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
                // constant would break stored values.
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();   
            }
        }
        
        // Menu selections pass a null message and so show no toast; only the indicator toggles
        // give one.
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // Update the service first since that tells listeners (e.g. notification) to update
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
            
        // Update our copy after that
        if (playlist != null)
            playlist.repeatMode = repeatMode;
                
        // Save the repeat mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null)
            {
                // Stored by enum name next to the shuffle mode, in the same preference file.
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();   
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void showToast(String message)
    {
        // Nothing is shown for a null or empty message.
        if (message == null || message.length() == 0)
            return;
        
        if (statusToast == null)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (statusToast != null)
        {
            statusToast.setText(message);
            statusToast.show();
        }
    }
    
	private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily, so calls made before the controls exist are ignored
        // without error.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    private void setTrackTitle(String text)
    {
        // statusText is kept even when no view is found, so it can be saved and restored later.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    
	/**
	 * Order matters: the list index moves first, the item comes from the adapter, then the service
	 * gets this list and a play intent for that index.
	 */
	private void playTrack(int position)
    {
        // Update playlist with the new setting
        if (playlist != null)
            playlist.setCurrentIndex(position);
       
        // Play the track if we have an item for it
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // With no adapter, no item or no service nothing plays, although the local current index
        // has already moved.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) :  null;
        if (item == null || audioService == null)
            return;
            
        // Start player
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        // First shut down
        audioService.setAutoPlay(false);
        
        // Now start with new track
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.jalbetix.extra.TRACK_INDEX", position);
        startService(intent);

        // Start text of track display later
        trackTitleView = null;
        
        // If service is not already bound, bind to it
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Update UI 
            updateNowPlayingUi();
        }
    }

    /**
     * Communicates with the list adapter
     */
    
    
    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;
            
        playTrack(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the group id for the action and the item id for the row position;
        // onContextItemSelected decodes both from those two ids.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            
            // Set up the header with summary or default message
            if (item != null)
            {
                // Only a found item gets the track info entry; otherwise the header shows the
                // generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                
            // The ringtone entry also needs phone service, the same condition setRingtoneFromItem
            // enforces.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // The item id carries the row position; -1 means the item is not a row entry, so it goes
        // to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
            
        // Handle context menu selection
        Intent i;
        switch (item.getGroupId())
        {
            case 6:        // Get track info
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        playlistItem.type.isLiveStream();
                        
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        gettingTrackItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
                
            case 1:        // Ringtone
                if (ringtoneEnabled)
                {
                    // Without write-settings access the user is first sent to the settings screen;
                    // with it the flow goes on to the storage permission step.
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;
                
            case 2:        // Notification sound
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;
                
            case 3:        // Alarm sound
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;
                
            case 4:        // Share
                if (shareEnabled)
                {
                    i = null;
                    // A missing item or playlist shows a toast and no share sheet opens.
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            // Create the text message with a string
                    		Intent sendIntent = new Intent();
                            String playingText = getNowPlayingText(shareItem);
                            // An empty now-playing text falls back to "listening to" plus the
                            // station name.
                            if (playingText.length() == 0)
                                playingText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                                
                    		sendIntent.setAction(Intent.ACTION_SEND);
                    		sendIntent.setType("text/plain");
                    		sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                    		i = sendIntent;
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                    // Open the intent
                    if (i != null)
                        startActivity(i);
                }
                return true;
                
            case 11:       // Play and cache
                if (playlist != null)
                {
                	AudioItem cacheItem = playlist.getItem(position);
                    // Only downloadable non-stream items can be cached.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        // The play intent and the load intent each get their own request code from
                        // RequestCodes. PendingIntents that differ only in extras would
                        // otherwise be matched as the same one, and flag 0 would reuse the
                        // existing one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        
                        // Intent that plays the track once it is cached
                        Intent playIntent = new Intent("com.jalbetix.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio243925_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.jalbetix.extra.TITLE", title);
                        Intent loadIntent = Radio243925_PlaylistManager.createLoadIntent(this,
                            "Radio243925_playlist.json");
                        playIntent.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        
                        // This play intent has its own request code, distinct from the load
                        // intent's, so both are kept as separate PendingIntents.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the cached track could not be started later, so
                        // the user is told and nothing is downloaded.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the URI and the autoplay intent so the service plays the track
                        // when done.
                        if (audioCacheService != null)
                        {
                            // Cache the item and play it when the cache is done
                            audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            // Kick off the download and make it autoplay
                            i = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.jalbetix.extra.FROM_URI", cacheItem.uri);
                            i.putExtra("com.jalbetix.extra.AUTOPLAY", true);
                            i.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(i);
                        }
                        
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
                
            case 12:       // Cache
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        // A bound cache service queues the download itself; otherwise a DOWNLOAD
                        // intent without autoplay is sent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(cacheItem.uri);
                            return true;
                        }
                        
                        i = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.jalbetix.extra.FROM_URI", cacheItem.uri);
                        i.putExtra("com.jalbetix.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                return true;
                
            case 13:       // Cancel caching
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null)
                        audioCacheService.cancelDownload(cacheItem.uri);
                }
                return true;
                
            // Both groups replay the row's track from the start through playTrack.
            case 14:
            case 15:
                // Replay the item
                playTrack(position);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
                
            case 16:       // Pause
                if (audioService != null && playlist != null)
                {
                	// Only pause if the playlist is the same
                    if (playlist.isSameAs(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
            			audioService.setAutoPlay(false);
                        i = new Intent(audioService.getPauseAction(), null, 
                            this, audioService.getClass());
            			startService(i);
                    }
                }
                return true;
                
            case 17:       // Stop
                if (audioService != null && playlist != null)
                {
                	// Only stop if the playlist is the same
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
            			audioService.setAutoPlay(false);
                        i = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
            			startService(i);
                    }
                }
                return true;
                
            case 18:       // Reset playback position
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    // For the track the service is on, the player is released before the stored
                    // progress is zeroed; for any other row only the stored progress is zeroed,
                    // and only when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    
                    // Rows are redrawn only when something changed, so their progress display
                    // updates.
                    if (updated)
                    {
                        // Update list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
                
            case 19:       // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent asks
                        // the service to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        
                        i = new Intent("com.jalbetix.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.jalbetix.extra.FROM_URI", audioItem.uri);
                        startService(i);
                    }
                }
                return true;
        }	    
        return super.onContextItemSelected(item);
    }
    
    
    // App settings
    
    private SharedPreferences getAudioPreferences()
    {
        // The shuffle and repeat modes live in this named preference file, apart from the
        // activity's own preferences used by savePlaybackState.
        return getSharedPreferences("com.jalbetix.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private ShuffleMode getShuffleMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw. Without a stored
        // name the mode comes from the local list, then the service, then SEQUENTIAL.
        ShuffleMode playbackMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (playbackMode == null)
        {
            if (playlist != null)
                playbackMode = playlist.shuffleMode;
            else if (audioService != null)
                playbackMode = audioService.getShuffleMode();
            else
                playbackMode = ShuffleMode.SEQUENTIAL;
        }
        
        return playbackMode;
    }

    // Playlist
    
    private void savePlaybackState()
    {
        // Remember where we left off
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, such as an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefs = preferences.edit();
                if (prefs != null)
                {
                    prefs.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Player state and current track are stored only when a playlist exists;
                        // the list position is stored in any case.
                        prefs.putString("playerState", playlist.playerState.name());
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefs.commit();
                }
            }
        }
    }
    
    private void savePlaylist()
    {
        // Send the playlist manager the playlist to save
        Intent intent = new Intent("com.jalbetix.Radio243925.PlaylistManager.action.SAVE",
            null, this, Radio243925_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio243925_playlist.json");
        
        // The list is handed over through the manager's static slot before the intent is sent,
        // because the intent itself carries only the file name.
        Radio243925_PlaylistManager.setCurrentPlaylist(playlist);
        
        // Call PlaylistManager to save the list
        startService(intent);
    }
    
    // Hands a newly loaded playlist to the service, keeping the
    // service's current track where the lists match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until both the service and a new list exist.
        if (audioService == null || newPlaylist == null)
            return;
        
        Playlist currentServiceList = audioService.getPlaylist();
        if (currentServiceList != null)
        {
            Playlist.prepare();
            // This compares the service list with the activity's playlist field. When they differ
            // and the service list isSameAs the new one, the service's current track is carried
            // into the new list.
            if (!currentServiceList.matches(playlist))
            {
                if (!currentServiceList.isSameAs(newPlaylist))
                    return;
                
                // Move current service item index to matching entry
                int index = currentServiceList.getCurrentIndex();
                // Example: the service list's index is 4 but its item 4 is not the service's
                // current item. The current item is then looked up in the new list by identity,
                // then by URI; found at 6, the new list's index becomes 6, and -1 leaves it
                // unchanged.
                if (index == -1 || !AudioItem.areSame(
                    currentServiceList.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            
            // Update player state
            newPlaylist.playerState = audioService.getState();
        }
        
        // The new list always becomes the service's list unless the early isSameAs check returned
        // first.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }
        
    private void updatePlaylistAdapter()
    {
        // Update adapter with loaded data
        if (recyclerView == null)
            return;
            
        // The adapter is created once; later calls only give it the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio243925));
        }
        else
        {            
            // Update the data
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // Scroll to position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by savePlaybackState, or to the top when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        if (playlist != null && audioService != null)
        {
            // See if we auto-play -- from start or first track
            if (autoPlayTrackIndex >= 0)
            {
                // See if we need to auto-play a specific track
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different list;
                // a service paused on this list keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(autoPlayTrackIndex);
                
                // Reset play index track
                autoPlayTrackIndex = -1;
                // Both flags are cleared after the decision so the autoplay happens at most once.
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(0);
                
                // Reset flag
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Several UI paths and the service receiver check this before acting, so a service playing
     * some other list never changes this activity's controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // The service and the activity count as playing the same list only when isSameAs says so.
        // The UI and broadcasts are gated on this.
        return audioService != null && playlist != null && 
            playlist.isSameAs(audioService.getPlaylist());
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        // Return true to enable Toolbar
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Return true if activity is a detail activity, that is, has drill-down
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
    {
        // -1 means the swatch has no color, so the bar keeps its background and only the tint is
        // updated.
        if (toolbarColor != -1)
        {
            // Set the controls background color
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Return false so the status bar color is not managed by the Toolbar color
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Return the activity's toolbar title
        return getString(R.string.Radio243925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Return the activity type for analytics event
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Get the list of parent classes
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The check is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Left empty so leaving the activity does nothing here and playback goes on.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing: we always continue playing even if are exiting
    }

    // UI handling
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void startRefreshAnimation()
    {
        // We delay adding the refresh animation if the menu item 
        // is not present yet
        if (refreshMenuItem != null)
        {
            // Start indeterminate progress
        	MenuItemCompat.expandActionView(refreshMenuItem);
        	progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }
    
    private void stopRefreshAnimation()
    {
        // Set refresh icon to not animated
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void startBlinking()
    {
        // BlinkRunner repeats the toggle runnable once started.
        if (blinkTask != null)
            blinkTask.start();
    }

    private void stopBlinking()
    {
        // Stop blinking and reset visibility
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Zeros the seek bar, looking it up if onStop cleared it, and sets the time text to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void applyToolbarColors(int textColor)
    {
        // Reread the theme
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                currentTint = textColor;
            }
        }
        else
            currentTint = textColor;

        // themeTint starts from the text tint and is replaced by the theme's icon color when a
        // toolbar theme exists.
        themeTint = currentTint;

        int toolbarTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            themeTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentTint);

        // Play, pause and stop icons get an SRC_IN filter, so each icon's shape keeps only the
        // tint color; the title and time texts get the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // Apply colored filter to the drawables
            imageView.setColorFilter(this.currentTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            // Apply colored filter to the drawables
            imageView.setColorFilter(this.currentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            // Set the primary text color
            textView.setTextColor(currentTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            // Set the primary text color
            textView.setTextColor(currentTint);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            // Apply colored filter to the drawables
            imageView.setColorFilter(this.currentTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     *  Local broadcast receivers
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the service's local broadcasts while registered between onStart and onStop, and
         * updates the controls and rows only for service events about this activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle events from the service for UI update
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays some other list, so the controls
            // show only this list's playback.
            if (!isPlayingCurrentPlaylist())
                return;
            
            if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.jalbetix.extra.STATE");
                intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 before playback starts.
                    case Preparing:
                        // Set title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        updatePlayPauseButtons(true);
                        
                        stopBlinking();
                
                        // Reset current time text and seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                        
                    // Stopped zeroes the progress, shows the play button and stops blinking.
                    case Stopped:
                        // Cleanup -- send 0's for positions
                        resetProgress();
                    
                        updatePlayPauseButtons(false);
                        
                        stopBlinking();

                        // Blank the title if we stopped and it's not 
                        // the No Current Track string
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                        
                    case Playing:
                        // updateNowPlayingUi also restarts the once-a-second progress updates.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                    
                        stopBlinking();
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        // Start pause blinking
                        startBlinking();
                        break;
                        
                    default:
                        break;
                }
                
                // Update list to reflect active item color
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action))
            {   
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing; without a seek bar only the
                    // time text changes.
                    int audioPos = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPos);
                    setCurrentTimeText(TimeFormat.format(audioPos));
                }
                else
                {
                    int audioPos = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(audioPos));
                }
            }
            else if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Read the text
                String text = intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
                
                // Example: text "Tune" while the service is stopped and the title is not no_track
                // becomes empty; an empty or missing text becomes the no_track string.
                if (text != null && text.length() != 0)
                {
                    // If we are stopped and the current text is not the
                    // no track text, clear it
                    if (audioService != null && 
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    // If there is no title, indicate audio has no current track
                    text = getString(R.string.no_track);
                }
                    
                setTrackTitle(text);
            }
            else if ("com.jalbetix.broadcast.TRACK_CHANGED".equals(action))
            {   
            }
            else if ("com.jalbetix.broadcast.ERROR".equals(action))
            {   
                // Only a non-null error message replaces the title.
                String errorMessage = intent.getStringExtra(
                    "com.jalbetix.extra.ERROR_MESSAGE");
            
                // Set the title section
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };
    
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalbetix.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Receives messages from playlist manager service (which may or may not be running)
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle events from the service for UI update
            String action = intent.getAction();
            
            // updateService is computed before playlist is replaced, so it compares the service's
            // list with the previous activity list.
            if ("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Service is free or already plays this playlist
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().isSameAs(playlist));
                
                // Set the audio activities playlist
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                    
                // The manager passes the loaded list through its static slot; with nothing there
                // the broadcast changes nothing.
                Playlist loadedPlaylist = Radio243925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat always starts OFF and shuffle comes from preferences, whatever the
                    // stored list held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Bind newly loaded playlist to service
                    syncServicePlaylist(playlist);
                    
                    // Update UI
                    updatePlaylistAdapter();
                    
                    // Now save the playlist
                    savePlaylist();
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                        
                    // Start pause blinking
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        // A service already paused on the new list gets the blinking time text, as
                        // after a fresh bind.
                        startBlinking();
                    }
                }
            }
            else if ("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We couldn't load -- expand it, and when done it will trigger the
                // message to load
                expandPlaylist();
            }
            else if ("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Service is free or already plays this playlist
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().isSameAs(playlist));
                
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                    
                Playlist expandedPlaylist = Radio243925_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Bind newly expanded playlist to service
                    syncServicePlaylist(playlist);
                    
                    // Update UI
                    updatePlaylistAdapter();
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Done with playlist manager -- stop refreshing our UI
                stopRefreshAnimation();
            }
            else if ("com.jalbetix.Radio243925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // We do nothing -- event is broadcast for consistency and completeness sake
            }
            else if ("com.jalbetix.Radio243925.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
                if (statusString == null)
                    return;
                    
                // A status name that is not a PlaylistStatus constant makes valueOf throw; a
                // missing status returns earlier.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                        
                    // Only an expansion error stops the refresh spinner; load and save errors
                    // change nothing.
                    case ERROR_EXPANDING:
                        // Stop anim on error
                        stopRefreshAnimation();
                        return;
                        
                    default:
                        return;
                }
            }
        }
    };

    /** Synchronizes the audio item activity states: ensures that
     * cached items are up-to-date and matches what must be playing
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Every read goes through this field, so it must point at the activity before execute is
         * called.
         */
        Radio243925 activity;
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // doInBackground runs off the main thread, so it only changes cache entries; the rows
            // are redrawn in onPostExecute.
            boolean updated = false;
        
            // Without a playlist or a bound cache service there is nothing to check, and false
            // means no redraw.
            if (activity.playlist == null || activity.audioCacheService == null)
                return updated;

            boolean tryLoadCache = CacheSettings.isEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();
            
            if (activity.audioService != null)
            {
                // If the service plays this playlist, get the item that must be playing
                boolean activeService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, the empty item stands in for the current
                // one so no row counts as playing.
                AudioItem currentItem = activeService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                
                int numItems = activity.playlist.size();
                // The loop checks isCancelled on each row so cancelling in onStop ends the pass
                // early.
                for (int i = 0; i < numItems && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                        
                    String uriString = item.uri;
                    boolean playingOrPausedItem = item.matches(currentItem);
                    
                    // See if we have anything in the cache
                    if (activity.audioCacheService.isTracked(uriString))
                    {
                    	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                        
                        // Saved file: check that the file is really on storage
                        if (cacheItem.saved)
                        {
                            if (!(tryLoadCache && activity.hasCachedFile(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setSaved(uriString, false);
                                updated = true;
                            }
                        }
                        // Cached track: check that the entry is up-to-date
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (tryLoadCache && activity.hasCachedFile(cacheItem.fileName))
                                activity.audioCacheService.setSaved(uriString, true);
                            else
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                            updated = true;
                        }
                        
                        // The state is read from the CacheItem fetched before the updates above.
                        CacheItem.CacheState cachedItemStatus = cacheItem.state;
                        // With auto-download on, a queued downloadable non-stream item starts
                        // downloading.
                        if (autoDownload && cachedItemStatus == CacheItem.CacheState.QUEUED)
                        {
                            // Queued item: download it if it can be downloaded by us
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.audioCacheService.downloadFile(item.uri);
                        }
                        else if ((cachedItemStatus == CacheItem.CacheState.PLAYING ||
                            cachedItemStatus == CacheItem.CacheState.STREAMING) &&
                            (!activeService || !playingOrPausedItem))
                        {
                            // Not playing this item anymore
                            activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    
                    // The service plays or pauses this item: mark it in the cache
                    if (activeService && playingOrPausedItem)
                    {
                        CacheItem.CacheState cachedItemStatus;
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                cachedItemStatus = CacheItem.CacheState.STREAMING;
                            else
                                cachedItemStatus = CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                            cachedItemStatus = CacheItem.CacheState.PAUSED;
                        else
                            continue;
                            
                    	activity.audioCacheService.setStatus(uriString, cachedItemStatus);
                        updated = true;
                    }
                }
            }
            else
            {
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    
                    String uriString = item.uri;
                    if (!activity.audioCacheService.isTracked(uriString))
                        continue;
                    
                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                    if (cacheItem.saved)
                    {
                        if (tryLoadCache && activity.hasCachedFile(cacheItem.fileName))
                            continue;
                        activity.audioCacheService.setSaved(uriString, false);
                    }
                    else
                    {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            continue;
                        if (tryLoadCache && activity.hasCachedFile(cacheItem.fileName))
                            activity.audioCacheService.setSaved(uriString, true);
                        else
                            activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                    }
                    updated = true;
                }
            }
            
            // Return the updated-status
            return updated;
        }
       
        @Override
        protected void onCancelled()
        {
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // If we updated the playlist, update the view to reflect any changes made
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    private void updateNowPlayingUi()
    {
        // Nothing changes unless the service is connected and plays this activity's list.
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.isActive())
        {   
            // The title is refreshed only when the view was cleared, as after onStop or playTrack,
            // which avoids rewriting it on each call.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            
            /* If we know the position, update it UI now -- otherwise handle dummy */
            int position = audioService.getPosition();
            if (position != -1)
                setCurrentTimeText(TimeFormat.format(position));
            else
                setCurrentTimeText("0:00");
        
            // Start progress update
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressRunnable, 1000);
        }
        else        
            setCurrentTimeText("0:00");
        
        // Switch play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing on another list counts as not playing, so Play stays visible and Pause hidden.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of Play and Pause is visible at a time.
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void expandPlaylist()
    {
        // The manager gets a fresh builder with this list's path and modes through its static
        // slot, and the four resource arrays by id in the extras; its result comes back as a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.jalbetix.Radio243925.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(), Radio243925_PlaylistManager.class); 

        // Set the new playlist on the playlist manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio243925/radio_playlist_859611_700909_243925";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio243925_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243925_track_files);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243925_track_titles);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Radio243925_track_descriptions);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio243925_track_types);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio243925_playlist.json");
        
        // Make sure we save after update
        intent.putExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // Show progress on the refresh item
        startRefreshAnimation();
    }
    
    private String getNowPlayingText(AudioItem item)
    {
        // A title with narrator "N" and author "A" gives "Title (N, A)", followed by the URI when
        // shareable. With no title only the URI is used. The result is wrapped in listening_to,
        // and is empty when there is neither.
        String nowPlaying = "";
                                
        if (item != null)
        {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0)
            {
                // Append all authors if set
                String narrator = item.narrator;
                String author = item.author;
                String contributor = item.contributor;
                boolean hasNarrator = narrator != null && narrator.length() > 0;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasContributor = contributor != null && contributor.length() > 0;
                
                // Names are joined in the order narrator, author, contributor, each only when
                // non-empty. Example: no narrator, author "A" and contributor "C" give "Title (A,
                // C)"; with none of them no parentheses are added.
                if (hasNarrator || hasAuthor || hasContributor)
                {
                    titleString += " (";
                    if (hasNarrator)
                    {
                        titleString += narrator;
                        
                        if (hasAuthor)
                            titleString += ", " + author;
                        if (hasContributor)
                            titleString += ", " + contributor;
                    }
                    else if (hasAuthor)
                    {
                        titleString += author;
                        
                        if (hasContributor)
                            titleString += ", " + contributor;
                    }
                    else if (hasContributor)
                        titleString += contributor;
                
                    titleString += ")";
                }
                
                if (item.hasShareableUri())
                {
                    if (titleString.length() > 0)
                        titleString += " ";
                    titleString += item.uri;
                }
                
                nowPlaying = titleString;
            }
            else 
            {
                // If no title, just the URI
                String uriString = item.uri;
                // An item with neither a title nor a URI leaves the text empty.
                if (uriString != null && uriString.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        
        // The text is wrapped in the listening_to string only when non-empty; callers treat an
        // empty result as "fall back to the station name".
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }
}
