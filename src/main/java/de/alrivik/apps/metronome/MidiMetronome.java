package de.alrivik.apps.metronome;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A simple metronome based on MIDI.
 * 
 * If the synthesizer has no default soundbank, the soundbank is loaded
 * from the resource "/soundbank-min.gm".
 */
public class MidiMetronome  {
  // We beep on channel 0, using note 69 (usually, the A above middle C), 
  //   using a velocity of 90

	// The MIDI channel. 0 is channel 1, 1 is channel 2, etc. 
	private static final int CHANNEL = 0;

	private static final int NOTE = 69;

	private static final int VELOCITY = 90;

	// Number of ticks of click
	private static final int LENGTH_ON = 2;

	// Number of ticks of silence between clicks
	private static final int LENGTH_OFF = 15;  

	private Sequencer sequencer;

	private final Synthesizer synth;

	private Soundbank soundbank;

	private Instrument instrument;

	private Sequence seq;

	public MidiMetronome() throws MidiUnavailableException {
		sequencer = MidiSystem.getSequencer(false);
		synth = MidiSystem.getSynthesizer();
		soundbank = synth.getDefaultSoundbank();
		// Soundbank.getInstrument returns null when no instrument sits at this patch, so the
		// instrument may start out null.
		instrument = getSoundbank().getInstrument(new Patch(0, 115));
	}

	/**
	 * Loads the bundled soundbank on first use when the synthesizer has none; a failure to load
	 * ends the process.
	 */
	private Soundbank getSoundbank() {
		synchronized(this) {
			if(soundbank == null) {
				try {
					soundbank = MidiSystem.getSoundbank(MidiMetronome.class.getResource("/soundbank-min.gm"));
				} catch(Exception ex) {
					ex.printStackTrace();
					System.exit(1);
				}
			}
		}
		return soundbank;
	}

	public void setInstrument(Instrument instr) throws MidiUnavailableException, InvalidMidiDataException {
		if(instrument == instr || instr == null) return; // nothing to update
		// A stopped metronome gives 0 here, which means it stays stopped after the change.
		int bpm = isRunning() ? Math.round(sequencer.getTempoInBPM()) : 0;
		stop();
		System.gc();
		instrument = instr;
		if(bpm != 0) {
			start(bpm);
		}
	}

	public Instrument[] getAvailableInstruments() throws MidiUnavailableException {
		return getSoundbank().getInstruments();
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * This only reaches the current sequencer; start() opens a new one, so the tempo must also be
	 * passed to start().
	 */
	public void setTempo(int bpm) {
		sequencer.setTempoInBPM(bpm);
	}

	public boolean isRunning() {
		return sequencer != null && sequencer.isRunning();
	}

	private Sequence generateTokSequence() throws MidiUnavailableException, InvalidMidiDataException {
		// At 17 ticks per quarter note and one click every LENGTH_ON + LENGTH_OFF = 17 ticks, each
		// beat is one click, so the sequencer's BPM equals clicks per minute.
		int length = 17;
		Sequence seq = new Sequence(Sequence.PPQ, length);

		Track track = seq.createTrack();
		// 170000 ticks hold about 10000 clicks (on at 1, off at 3, on at 18, off at 20, ...)
		// before the loop restarts.
		length *= 10000;
		// Clicks start at tick 1, so this program change is the only tick-0 event; start() relies
		// on it being event 0.
		track.add(makeInstrumentChange());


		for (int i=1; i < length; i+=LENGTH_OFF)
		{
			ShortMessage msg = new ShortMessage();  
			msg.setMessage(ShortMessage.NOTE_ON , CHANNEL, NOTE, VELOCITY); 
			track.add(new MidiEvent(msg, i)); 

			i += LENGTH_ON;
			msg = new ShortMessage();  
			msg.setMessage(ShortMessage.NOTE_OFF , CHANNEL, NOTE, 0); 
			track.add(new MidiEvent(msg, i)); 
		}
		return seq;
	}

	/**
	 * Starts the metronome at the given tempo.
	 * @throws MidiUnavailableException 
	 * @throws InvalidMidiDataException 
	 * 
	 * @see stop(), setTempo()
	 */
	public void start(int bpm) throws MidiUnavailableException, InvalidMidiDataException {
		// Acquire and open the synthesiser and sequencer devices 
		//   and connect the two devices together. 

		synth.open();
		// The instrument may come from the bundled soundbank, which the synthesizer does not hold.
		if(instrument != null) synth.loadInstrument(instrument);

		// Each start gets a new sequencer because stop() closes the previous one.
		// Unconnected, so that only synth below plays the clicks.
		sequencer = MidiSystem.getSequencer(false); 
		sequencer.open();
		sequencer.getTransmitter().setReceiver(synth.getReceiver());

		// The click sequence is a single track on a single channel 
		//   and is generated only once.
		synchronized(sequencer) {
			if(seq == null) {
				seq = generateTokSequence();
			}
		}
		sequencer.setSequence(seq); 

		// Loop the sequence indefinitely. 
		sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY); 

		Track track = sequencer.getSequence().getTracks()[0];
		// Swaps the tick-0 program change for one with the current instrument, so a changed
		// instrument is heard although the sequence is reused.
		track.remove(track.get(0));
		track.add(makeInstrumentChange());
		sequencer.setTempoInBPM(bpm);

		sequencer.start();
	}

	private MidiEvent makeInstrumentChange() throws MidiUnavailableException, InvalidMidiDataException {
		ShortMessage msg = new ShortMessage();
		System.err.println("Loading instrument " + instrument);
		Patch p = instrument != null ? instrument.getPatch() : new Patch(0, 0);
		msg.setMessage(ShortMessage.PROGRAM_CHANGE, CHANNEL, p.getProgram(), p.getBank());
		return new MidiEvent(msg, 0);
	}
	/**
	 * Stops the metronome.
	 * @see start()
	 */
	public void stop() {
		if(isRunning()) {
			sequencer.stop();

			// Close the devices to prevent any notes being left hanging... 
			sequencer.close(); 
			synth.close();  
		}
	}

	public static void main(String argv[]) throws Exception {
		if(argv.length > 0) {
			new MidiMetronome().start(Integer.parseInt(argv[0]));
		} else {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						MetronomeGUI gui = new MetronomeGUI();
						gui.pack();
						gui.setVisible(true);
					} catch(Exception ex) {
						System.err.println(ex);
						System.exit(1);
					}
				}
			});
		}
	}
}
