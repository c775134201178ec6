/*
 * Tests MidiMetronome both directly and through its main method run in a separate JVM. sequencerOf
 * and tempoOf read the private sequencer field by reflection, and MetronomeGUITest also uses them
 * to learn the tempo actually played.
 */
package de.alrivik.apps.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.Instrument;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

public class MidiMetronomeTest {

	/**
	 * Fails with NoSuchFieldException if the field is renamed.
	 */
	static Sequencer sequencerOf(MidiMetronome metronome) throws Exception {
		Field field = MidiMetronome.class.getDeclaredField("sequencer");
		field.setAccessible(true);
		return (Sequencer) field.get(metronome);
	}

	/** The tempo that the clicks follow. */
	static float tempoOf(MidiMetronome metronome) throws Exception {
		return sequencerOf(metronome).getTempoInBPM();
	}

	@Test
	public void startSetTempoChangeInstrumentAndStop() throws Exception {
		MidiMetronome metronome = new MidiMetronome();
		try {
			Instrument[] bank = metronome.getAvailableInstruments();
			assertEquals("Woodblock", metronome.getInstrument().getName());
			metronome.start(120);
			assertTrue(metronome.isRunning());
			assertEquals(120, tempoOf(metronome), 0.01);
			metronome.setTempo(90);
			assertEquals(90, tempoOf(metronome), 0.01);

			metronome.setInstrument(bank[0]);
			assertTrue(metronome.isRunning());
			assertSame(bank[0], metronome.getInstrument());
			// the click track begins with the program change that picks the instrument
			ShortMessage first = (ShortMessage) sequencerOf(metronome).getSequence().getTracks()[0].get(0).getMessage();
			assertEquals(ShortMessage.PROGRAM_CHANGE, first.getCommand());
			assertEquals(bank[0].getPatch().getProgram(), first.getData1());

			metronome.stop();
			assertFalse(metronome.isRunning());

			// what the constructor leaves when the soundbank lacks the default patch
			Field instrument = MidiMetronome.class.getDeclaredField("instrument");
			instrument.setAccessible(true);
			// Forces the null instrument, and start must still get the sequencer running.
			instrument.set(metronome, null);
			metronome.start(60);
			assertTrue(metronome.isRunning());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the sequencer playing.
			metronome.stop();
		}
	}

	@Test
	public void headlessMainKeepsClickingAfterItReturns() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child's classpath is only the location MidiMetronome was loaded from.
		String classes = Paths.get(MidiMetronome.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// Merging stderr into stdout lets one reader see the loading messages wherever they are
		// printed.
		Process process = new ProcessBuilder(java, "-cp", classes, MidiMetronome.class.getName(), "120")
				.redirectErrorStream(true).start();
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// start() names the instrument twice, the second time just before the sequencer starts
			for (int loads = 0; loads < 2;) {
				String line = output.readLine();
				assertNotNull("the process ended before it started clicking", line);
				// Counting two such lines means start() has reached the sequencer start.
				if (line.startsWith("Loading instrument")) loads++;
			}
			// waitFor returns false if the process is still alive after three seconds, which shows
			// that returning from main did not end the JVM.
			assertFalse("the process ended", process.waitFor(3, TimeUnit.SECONDS));
		} finally {
			// The child would otherwise keep clicking after the test.
			process.destroy();
		}
	}
}
