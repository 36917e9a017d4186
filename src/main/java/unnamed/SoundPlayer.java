package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so every instance shares one player. A background thread polls for requests
 * every 15 ms.
 */
public final class SoundPlayer implements Runnable {

	private static String[] resourceNames = new String[0];

	private static volatile boolean running = false;

	// État du lecteur (1 : désactivé, 2 : en lecture, 3 : arrêté)
	private static int state = 3;

	private static Player player = null;

	private static int currentIndex = -1;
	private static int pendingRequests = 0;
	private static int requestedIndex = 0;
	private static boolean loop = false;

	private static byte[][] soundData = null;

	private static volatile Thread playerThread = null;

	/* Player listener. This waits for events and updates the playback
	 * state accordingly. */
	public PlayerListener playerListener = new PlayerListener()
	{
		public final void playerUpdate( Player player, String event, Object eventData )
		{
			if ( event.equals( PlayerListener.DEVICE_AVAILABLE )
				|| event.equals( PlayerListener.STOPPED )
				|| event.equals( PlayerListener.ERROR )
				|| event.equals( PlayerListener.END_OF_MEDIA ))
			{
				// The listener sets 0 after stop, error or end of media. play() only refuses state
				// 1, so it still accepts requests after this.
				setState( 0 );
			}
			else if ( event.equals( PlayerListener.STARTED ))
			{
				setState( 2 );

				/* The device is currently not available for playback:
				 * mark the player as disabled and stop playing. */
			}
			else if ( event.equals( PlayerListener.DEVICE_UNAVAILABLE ))
			{
				// A device loss stops and closes the player from inside the callback.
				setState( 1 );
				stopPlayback();
			}
		}
	};

	// -------------------------------------------------------------------------
	// Création du sound player et chargement des sons
	public final boolean loadResources( String[] soundNames )
	{
		// Two passes: first each resource is counted byte by byte to size its array, then it is
		// reopened and read fully. A resource that cannot be opened ends up as an empty array.
		resourceNames = soundNames;
		soundData = new byte[ resourceNames.length ][];

		//----------------- Préparation des sons
		for ( int i = 0; i < resourceNames.length; ++i ) {
			// Récupération de la taille en mémoire du son
			int bytes = 0;
			InputStream is = getClass().getResourceAsStream( resourceNames[ i ] );
			try
			{
				while ( is.read() != -1 )
					++bytes;
			}
			catch ( Exception e ) {
			}

			// Fermer le stream qui a servi à récupérer la taille
			try
			{
				is.close();
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}

			// Allouer l'espace en mémoire pour charger le son
			soundData[ i ] = new byte[ bytes ];
		}

		//----------------- Chargement des sons
		for ( int i = 0; i < resourceNames.length; ++i ) {
			DataInputStream dis = null;
			try {
				// Charger le fichier
				dis = new DataInputStream( getClass().getResourceAsStream( resourceNames[ i ] ));
				// read may return fewer bytes than asked, so it loops until the array is full.
				for ( int j = 0; j < soundData[ i ].length; )
					j += dis.read( soundData[ i ], j, soundData[ i ].length - j );

				// Fermer le stream
				try {
					dis.close();
					dis = null;
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

			}
			catch ( Exception e ) {
				e.printStackTrace();

				// Fermer le stream
				try {
					dis.close();
				}
				catch ( Exception ex )
				{
					ex.printStackTrace();
				}

				// Recommencer le chargement de ce son
				--i;
				continue;
			}

		}

		return true;
	}

	// -------------------------------------------------------------------------
	// Lancer le sound player...
	public final void setRunning( boolean run ) {
		// Arrêter la lecture du son courant
		stopPlayback();

		// Clearing running makes run() leave its loop. Dropping playerThread lets the next
		// setRunning(true) start a fresh thread, and an old thread that has not yet seen the
		// stop leaves its loop once it is no longer playerThread.
		running = run;

		if ( running ) {
			if ( playerThread == null ) {
				playerThread = new Thread( this );
				playerThread.start();
			}
		}
		else {
			playerThread = null;
		}
	}

	public final boolean isRunning() {
		return running;
	}

	public final int getState() {
		return state;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	// -------------------------------------------------------------------------
	// Demander de jouer un son
	public final boolean play( int index, boolean loopIt )
	{
		if ( !running || ( index < 0 ) || ( index >= resourceNames.length )
			|| ( state == 1 ))
			return false;

		// Ne pas relancer un son déja joué
		if ( loopIt && ( index == currentIndex ) && ( getState() == 2 ))
			return true;

		// Faire jouer un nouveau son
		requestedIndex = index;
		loop = loopIt;

		// Only the latest request is kept. run() plays requestedIndex once and resets the counter,
		// so several calls for one sound between polls, or while it is created, collapse into one.
		++pendingRequests;
		return true;
	}

	public final void run() {
		while ( running && playerThread == Thread.currentThread() ) {
			if ( pendingRequests > 0 ) {
				// Arrêter la lecture et libérer le lecteur courant
				stopPlayback();

				// The request is taken here. One for another sound, made while this one is being
				// created, stays pending for the next poll.
				int index = requestedIndex;
				boolean success = createPlayer( index );

				if ( success ) {
					try {
						// Préparer la lecture
						player.realize();
						player.addPlayerListener( playerListener );

						// A looping sound plays 255 times; the looping is finite.
						if ( loop )
							player.setLoopCount( 0xFF );
						else
							player.setLoopCount( 1 );

						// Lancer la lecture
						player.start();
						// Set only after start() succeeds, so getCurrentIndex() reflects a sound
						// that actually began.
						currentIndex = index;
						// As the STARTED event does, which not every player sends.
						setState( 2 );
					}
					catch ( Exception e ) {
						e.printStackTrace();
					}
				}
				else {
					currentIndex = -1;
				}

				if ( requestedIndex == index )
					pendingRequests = 0;
			}

			try {
				Thread.sleep( 15 );
			}
			catch ( InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}

	private boolean createPlayer( int index )
	{
		// Plays from the preloaded bytes, so no resource I/O happens at play time.
		DataInputStream soundStream = new DataInputStream( new ByteArrayInputStream( soundData[ index ] ));

		try {
			// Unknown extensions fall back to audio/midi.
			String type = "audio/midi", fallbackType = null;

			// Du wav ?
			if ( resourceNames[ index ].toLowerCase().endsWith( ".wav" )) {
				type = "audio/x-wav";
				fallbackType = "audio/wav";

				// Du mp3 ?
			}
			else if ( resourceNames[ index ].toLowerCase().endsWith( ".mp3" )) {
				type = "audio/mpeg";
				fallbackType = "audio/mp3";

				// Du amr ?
			}
			else if ( resourceNames[ index ].toLowerCase().endsWith( ".amr" )) {
				type = "audio/amr";

				// Du mid ?
			}
			else if ( resourceNames[ index ].toLowerCase().endsWith( ".mid" )) {
				type = "audio/midi";
			}

			// Charger le son
			try {
				// The second type is tried only if the first throws MediaException. With no
				// fallback, player is still null from stopPlayback, so prefetch throws and this
				// returns false.
				player = Manager.createPlayer( soundStream, type );
			}
			catch ( MediaException e ) {
				// Essayer le deuxième type s'il y en a un
				if ( fallbackType != null )
					player = Manager.createPlayer( soundStream, fallbackType );
			}

			player.prefetch();

			return true;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stop/deallocate and close sit in separate try blocks, so close still runs if stopping fails.
	 * Only a playing state becomes 3; a disabled state stays 1.
	 */
	public final void closePlayer( int index )
	{
		try {
			if ( player != null )
			{
				// Stop sound
				player.stop();

				// Deallocate player
				player.deallocate();
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}

		try {
			if ( player != null )
			{
				// Close player
				player.close();
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}

		player = null;

		if ( state == 2 ) {
			setState( 3 );
		}
	}

	public final void stopPlayback()
	{
		// A request not yet played would start the sound again after the stop.
		pendingRequests = 0;
		closePlayer( 0 );

		currentIndex = -1;
	}

	public final void disable() {
		// Setting 1 first keeps closePlayer from turning the state into 3.
		setState( 1 );
		stopPlayback();
	}

	public final void enable() {
		setState( 3 );
	}

	public static final int setState( int state )
	{
		SoundPlayer.state = state;
		return state;
	}
}
