/*
 * Plays MIDI tracks one at a time through a lazily created singleton. load builds, realizes and
 * prefetches one Player per resource name and caches it. play either starts a track on a
 * short-lived thread or, if a track is current, stops it and queues the request. playerUpdate
 * reacts to the stop or end by clearing current and starting the queued track or restarting the
 * looping one, so play, stopCurrent and the listener share current, pending and loopPlayer.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener, java.lang.Runnable {
    
    private static MusicPlayer instance    = null;
    public static boolean   enabled     = false;
    public Player           current     = null;
    private Player          pending     = null;
    public int              pendingLoop = 0;
    public Player           loopPlayer  = null;
    private Player          toStart     = null;
    /**
     * Parallel arrays: names[i] is the resource key of players[i]; cachePlayer grows both by one
     * per newly loaded track.
     */
    private Player          players[]   = new Player[0];
    private String          names[]     = new String[0];
    public boolean          playing;

    // --- Konstruktor (privat) ---
    private MusicPlayer() {
    }

    // --- Instanz zurückgeben, falls notwendig neu erzeugen ---
    public static MusicPlayer getInstance() {
        if ( instance == null ) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public static void setEnabled( boolean isEnabled ) {
        enabled = isEnabled;
    }

    private Player findPlayer( String name ) {
        for ( int i = 0; i < names.length; i++ ) {
            if ( name.compareTo( names[i] ) == 0 ) {
                return players[i];
            }
        }
        return null;
    }
    
    private void cachePlayer( String name, Player player ) {
        int length = players.length;
        Player[] newPlayers = new Player[length + 1];
        String[] newNames = new String[length + 1];
        
        System.arraycopy( players, 0, newPlayers, 0, length );
        System.arraycopy( names, 0, newNames, 0, length );
        
        players = newPlayers;
        names = newNames;
        players[length] = player;
        names[length] = name;
    }

    // --- Musik laden ---
    public final Object load( String resource ) {
        Player player = null;
        try {
            player = findPlayer( resource );
            if ( player == null ) {
                // The resource name gets a .mid suffix, and realize and prefetch run here so the
                // player is ready before play.
                player = Manager.createPlayer( getClass().getResourceAsStream( new StringBuffer().append( resource ).append( ".mid" ).toString() ), "audio/midi" );
                player.addPlayerListener( this );
                player.realize();
                player.prefetch();
                
                cachePlayer( resource, player );
            }
            return player;
        } 
        catch ( Exception e ) {
            // On any failure the partly built player is closed and null is returned, so callers
            // must handle null.
            if ( player != null ) player.close();
            return null;
        }
    }

    // --- Alle Instanzen freigeben ---
    public final void releaseAll() {
       // Every cached player is closed, and current too unless it is already closed; the cache
       // then starts empty.
       for ( int i = 0; i < players.length; i++ ) {
           Player player = players[i];

           player.deallocate();
           player.close();
       }
       if ( current != null && current.getState() != Player.CLOSED ) {
           current.deallocate();
           current.close();
       }
       players = new Player[0];
       names = new String[0];

       System.gc();
    }

    // --- Musik abspielen ---
    public final synchronized void play( Object sound, int iLoop ) {
        try {
            // When music is disabled, requests are ignored and the queue state is left unchanged.
            if ( !enabled ) return;

            if ( current != null ) {
                // With a track running, the request is queued and the running track stopped; its
                // STOPPED event in playerUpdate then starts the queued one.
                pending = (Player) sound;
                pendingLoop = iLoop;
                stopCurrent();
            } else {
                pending = null;
                // An iLoop of 0 or less marks the track to repeat when it reaches END_OF_MEDIA.
                if ( iLoop <= 0 ) {
                    loopPlayer = (Player) sound;
                }
                toStart = (Player) sound;

                // Starting happens on a new thread, and current is set there only after start
                // succeeds.
                new Thread( this ).start();
                playing = true;
            }
        } 
        catch ( Exception e ) {
        }
    }

    public final void run() {
        try {
            toStart.start();
            current = toStart;
        }
        catch ( Exception e ) {
            playing = false;
        }
        toStart = null;
    }

    // --- Musik stoppen ---
    public final void stopCurrent() {
        if ( current != null ) {
            try {
                current.stop();
                playing = false;
                // Dropping loopPlayer means a stopped track is not restarted later.
                loopPlayer = null;
            } 
            catch ( Exception e ) {
            }
        }
    }

    // --- Erforderlich für Implementierung des Listeners ---
    public final void playerUpdate( Player player, String event, Object eventData ) {
        // Events are compared by identity with the PlayerListener constants. Any end state frees
        // the slot, a queued request takes priority over looping, and looping happens only on
        // END_OF_MEDIA.
        if ( event == PlayerListener.CLOSED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED || event == PlayerListener.ERROR ) {
            playing = false;
            current = null;
            if ( loopPlayer != null && event == PlayerListener.END_OF_MEDIA && pending == null ) {
                // Calling play with iLoop 0 sets loopPlayer again, so the track keeps repeating.
                play( loopPlayer, 0 );
            } 
            else {
                if ( pending != null ) {
                    play( pending, pendingLoop );
                }
            }
        }
    }
    
}
