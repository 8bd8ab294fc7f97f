/*
 * Loads the raw bytes for each sound slot once through ResourceMaster, then creates a fresh Player
 * from those bytes every time a sound is played. play maps a requested code to a slot, and the
 * slot's format picks between a looping MIDI track and a one-shot WAV effect. midi_current and
 * wav_current hold the single live player of each kind, and stop and isSoundPlaying work on them.
 * Engine.lastSound remembers the last MIDI slot so resume can restart the music.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class DeviceSound
{
	public static Player [] sounds;
	
	/**
	 * Resource id for each slot; a -1 entry gets no bytes in init, so that slot cannot play.
	 */
	public static int [] SOUND_FILES = 
	{	
		Resources.MUSIC_THEME_MID,	//0
		Resources.MUSIC_INGAME_1_MID,
		Resources.MUSIC_INGAME_2_MID,
		Resources.MUSIC_INGAME_3_MID,	
		-1,	//4
		-1,
		-1,
		-1,
		-1,	//8	
		-1,
		-1,
		-1,
	};
	
	/**
	 * Format 0 means MIDI, which loops and replaces the current music; any other value means a WAV
	 * effect.
	 */
	public static int [] SOUND_FORMATS = 
	{
		0,
		0,
		0,
		0,	
		1,
		1,
		1,
		1,
		1,		
		1,
		1,
		1,
	};
		
	/**
	 * Index 12 maps to slot 4, a WAV slot whose file is -1, so play(12) finds null bytes and plays
	 * nothing.
	 */
	public static int [] SOUND_MAPPING =
	{
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		4,
	};
	
	private static byte [][] soundBytes; //raw data the players are created from
	
	/**
	 * At most one MIDI player and one WAV player exist at a time.
	 */
	public static Player midi_current; //midi
	public static Player wav_current; //wav
	
	public static void init()
	{
		try
		{
			sounds = new Player[SOUND_FILES.length];
			soundBytes = new byte[SOUND_FILES.length][];
			for(int i=0;i<sounds.length;i++)
			{
				if(SOUND_FILES[i]!=-1)
				{
					soundBytes[i] = ResourceMaster.getResource(SOUND_FILES[i]);
				}
			}
		}
		catch(Exception e )
		{   
			Engine.echo("DeviceSound.init() :: "+e);
		}
	}
	
	public static void reload()
	{
		for(int i=0;i<sounds.length;i++)
			if( sounds[i]!=null )
			{
				sounds[i].close();
				sounds[i]=null;
			}	
		
		init();
	}
	
	public static void play(int code)
	{
		play(code,100);			
	}
	
	//only a single sound effect is played at a time
	public static void play(int code, int volume)
	{	
		//check if it is midi
		code = SOUND_MAPPING[code]; //map sound
		boolean midi = SOUND_FORMATS[code]==0;
		// lastSound is recorded before the sound-off check, so resume can later start the music
		// that was requested while sound was off.
		if (midi)
			Engine.lastSound = code;
		
		if (!Engine.soundOn || Engine.hideNotify) 
			return;
		
		try
		{
			if( midi )
			{
				stop(true);
				sounds[code] = Manager.createPlayer(new ByteArrayInputStream(soundBytes[code]), 
									"audio/midi");
				sounds[code].realize();
				sounds[code].prefetch();
				
				midi_current = sounds[code];
				midi_current.setLoopCount(-1);
				midi_current.setMediaTime(0L);
								
				VolumeControl vc = (VolumeControl)((Controllable)midi_current).getControl("VolumeControl");
				// MIDI volume is always 50; the volume argument only affects WAV effects.
				if (vc!=null)
					vc.setLevel(50);

				midi_current.start();
			}
			else
			{
				// An effect is skipped while another WAV is started, at volume 0, during the
				// countdown, or for a slot with no bytes.
				if (!isSoundPlaying( false ) && volume>0 && GameWorld.soundFxBlockCountdown == 0 && soundBytes[code] != null)
				{
					stop( false );
					wav_current = Manager.createPlayer(new ByteArrayInputStream(soundBytes[code]),
									"audio/x-wav");
					wav_current.realize();
					wav_current.prefetch();
						
					VolumeControl vc = (VolumeControl)((Controllable)wav_current).getControl("VolumeControl");
					if (vc!=null)
						vc.setLevel(volume);

					wav_current.start();
					// Blocks further effects until soundFxBlockCountdown returns to 0.
					GameWorld.soundFxBlockCountdown = 20;
					
					Thread.yield();

				}
			}
		}
		catch( Exception e )
		{
			Engine.echo("DeviceSound.play("+code+") :: "+e);
			Engine.debugWrite( "Error when playing sound: " + e.toString(), true );
			Engine.debugWrite( e.getClass().getName() + ": " + e.getMessage(), true);
		} //Exception
		
	} //play
	
	
	public static void stop(boolean midi)
	{
		try
		{
			//midi
			if (midi && midi_current!=null)
			{
				midi_current.close();
				midi_current = null;				
			}
			//wav
			else
				if (!midi && wav_current != null)
				{
					wav_current.stop();
					wav_current.close();
					wav_current = null;
				}
			
		}
		catch( Exception e )
		{
			System.out.println("DeviceSound.stop() :: "+e);
		}
	}
	
	//call to resume last looping sound
	public static boolean resume()
	{
		int last =Engine.lastSound; 
		if (!Engine.soundOn || 
			last==-1 || //no sound played yet
			isSoundPlaying(true))
			return true;
		
		// lastSound is already mapped, and codes 0 to 3 map to themselves, so replaying it reaches
		// the same slot.
		play( last );
		return isSoundPlaying(true);
	}
	
	//which sound (midi or wav) is playing
	public static boolean isSoundPlaying(boolean midi)
	{
		if (midi) //midi
			return midi_current != null && 
					midi_current.getState()==Player.STARTED;
		
		//wav
		return  wav_current != null && 
					wav_current.getState()==Player.STARTED;			
	}
}
