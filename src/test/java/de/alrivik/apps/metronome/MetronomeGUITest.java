/*
 * Drives a MetronomeGUI window through its Swing components and checks that they stay in step with
 * the MidiMetronome it holds. Before each test, openWindow builds a fresh window, finds the label,
 * spinner, slider, combo box and button by type among the content pane's direct children, and
 * reads the window's private metronome by reflection. Every step runs through onEdt, so all Swing
 * calls happen on the event dispatch thread. The tempo actually played is read from the
 * metronome's sequencer with tempoOf, and closeWindow stops the metronome and disposes the window
 * after each test.
 */
package de.alrivik.apps.metronome;

import static de.alrivik.apps.metronome.MidiMetronomeTest.tempoOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.lang.reflect.Field;
import java.text.ParseException;

import javax.sound.midi.Instrument;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MetronomeGUITest {
	private MetronomeGUI gui;
	private MidiMetronome metronome;
	private JLabel temponame;
	private JSpinner spinner;
	private JSlider slider;
	private JComboBox instruments;
	private JButton button;

	private interface Step {
		void run() throws Exception;
	}

	/** Runs a step on the event dispatch thread, as Swing wants, and hands on what it throws. */
	private static void onEdt(Step step) throws Throwable {
		// A one-slot array lets the Runnable record what the step threw, since the Runnable cannot
		// throw checked exceptions itself; rethrowing the original keeps assertion failures
		// reported with their own message.
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] != null) throw thrown[0];
	}

	@Before
	public void openWindow() throws Throwable {
		onEdt(() -> {
			gui = new MetronomeGUI();
			// If a type occurs more than once, the last match wins, so the lookup relies on each
			// widget appearing exactly once at this level.
			for (Component c : gui.getContentPane().getComponents()) {
				if (c instanceof JLabel) temponame = (JLabel) c;
				if (c instanceof JSpinner) spinner = (JSpinner) c;
				if (c instanceof JSlider) slider = (JSlider) c;
				if (c instanceof JComboBox) instruments = (JComboBox) c;
				if (c instanceof JButton) button = (JButton) c;
			}
			// Renaming the field in MetronomeGUI breaks this lookup with NoSuchFieldException.
			Field field = MetronomeGUI.class.getDeclaredField("metronome");
			field.setAccessible(true);
			metronome = (MidiMetronome) field.get(gui);
		});
	}

	@After
	public void closeWindow() throws Throwable {
		onEdt(() -> {
			metronome.stop();
			gui.dispose();
		});
	}

	/** Types into the spinner and presses Enter. */
	private void type(String text) throws ParseException {
		// commitEdit throws ParseException when the spinner's formatter rejects the text, which
		// spinnerRefusesOutOfRangeAndNonNumbers counts on.
		JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		field.setText(text);
		field.commitEdit();
	}

	@Test
	public void opensWithLarghettoAt60AndWoodblockChosen() throws Throwable {
		onEdt(() -> {
			gui.pack();
			gui.setVisible(true);
			assertEquals("Metronome", gui.getTitle());
			assertEquals("Larghetto", temponame.getText());
			assertEquals(60, spinner.getValue());
			assertEquals(0, slider.getMinimum());
			assertEquals(300, slider.getMaximum());
			assertEquals(60, slider.getValue());
			Instrument[] bank = metronome.getAvailableInstruments();
			assertEquals(bank.length, instruments.getItemCount());
			JList list = new JList();
			for (int i = 0; i < bank.length; i++) {
				// Each item is rendered into a throwaway JList to check that the combo box shows
				// instrument names rather than whatever toString gives.
				Component shown = instruments.getRenderer().getListCellRendererComponent(list, instruments.getItemAt(i), i, false, false);
				assertEquals(bank[i].getName(), ((JLabel) shown).getText());
			}
			assertEquals("Woodblock", ((Instrument) instruments.getSelectedItem()).getName());
			assertEquals("Start", button.getText());
		});
	}

	@Test
	public void spinnerAndSliderFollowEachOtherAndSetTheRunningTempo() throws Throwable {
		onEdt(() -> {
			button.doClick();
			type("100");
			assertEquals(100, slider.getValue());
			assertEquals("Andante", temponame.getText());
			assertEquals(100, tempoOf(metronome), 0.01);
			slider.setValue(168);
			assertEquals(168, spinner.getValue());
			assertEquals("Presto", temponame.getText());
			assertEquals(168, tempoOf(metronome), 0.01);
			// The next value after 168 being 228 means the spinner steps by 60.
			spinner.setValue(spinner.getNextValue()); // the up arrow
			assertEquals(228, slider.getValue());
			assertEquals(228, tempoOf(metronome), 0.01);
		});
	}

	@Test
	public void tempoNamesBeginAtTheirBounds() throws Throwable {
		// Each band is probed at its first and last tempo, e.g. 39 is still Grave and 40 already
		// Largo.
		Object[][] names = {{1, "Grave"}, {39, "Grave"}, {40, "Largo"}, {59, "Largo"}, {60, "Larghetto"},
				{65, "Larghetto"}, {66, "Adagio"}, {75, "Adagio"}, {76, "Andante"}, {107, "Andante"},
				{108, "Moderato"}, {119, "Moderato"}, {120, "Allegro"}, {167, "Allegro"}, {168, "Presto"},
				{207, "Presto"}, {208, "Prestissimo"}, {300, "Prestissimo"}};
		onEdt(() -> {
			for (Object[] name : names) {
				spinner.setValue(name[0]);
				assertEquals("at " + name[0], name[1], temponame.getText());
			}
		});
	}

	@Test
	public void spinnerRefusesOutOfRangeAndNonNumbers() throws Throwable {
		onEdt(() -> {
			for (String refused : new String[] {"301", "-1", "fast"}) {
				try {
					type(refused);
					fail(refused + " was taken");
				} catch (ParseException expected) {
				}
				// A refused entry leaves both widgets at the starting 60 rather than at the last
				// accepted value.
				assertEquals(60, spinner.getValue());
				assertEquals(60, slider.getValue());
			}
		});
	}

	@Test
	public void buttonStartsAndStops() throws Throwable {
		onEdt(() -> {
			button.doClick();
			assertEquals("Stop", button.getText());
			assertTrue(metronome.isRunning());
			assertEquals(60, tempoOf(metronome), 0.01);
			button.doClick();
			assertEquals("Start", button.getText());
			assertFalse(metronome.isRunning());
		});
	}

	@Test
	public void startAtTempoZeroSetsSixtyFirst() throws Throwable {
		onEdt(() -> {
			// Sets 100 and starts, then typing 0 stops the metronome, so the second click starts
			// from tempo 0 and must reset it to 60.
			type("100");
			button.doClick();
			type("0");
			button.doClick();
			assertEquals(60, spinner.getValue());
			assertEquals(60, slider.getValue());
			assertEquals("Larghetto", temponame.getText());
			assertTrue(metronome.isRunning());
			assertEquals(60, tempoOf(metronome), 0.01);
		});
	}

	@Test
	public void tempoZeroStopsWhenTypedOrReleasedButNotWhileDragged() throws Throwable {
		onEdt(() -> {
			button.doClick();
			type("0");
			assertFalse(metronome.isRunning());
			assertEquals("Start", button.getText());

			type("120");
			button.doClick();
			// While the slider is being dragged, passing through 0 must not stop playback. Only
			// releasing it at 0 does.
			slider.setValueIsAdjusting(true);
			slider.setValue(0);
			slider.setValue(30);
			assertTrue(metronome.isRunning());
			slider.setValue(0);
			slider.setValueIsAdjusting(false);
			assertFalse(metronome.isRunning());
			assertEquals("Start", button.getText());
		});
	}

	@Test
	public void choosingAnInstrumentKeepsTheMetronomeRunningOrStopped() throws Throwable {
		onEdt(() -> {
			Instrument first = (Instrument) instruments.getItemAt(0);
			Instrument second = (Instrument) instruments.getItemAt(1);
			// Choosing an instrument while stopped must not start the metronome.
			instruments.setSelectedItem(first);
			assertSame(first, metronome.getInstrument());
			assertFalse(metronome.isRunning());

			type("107");
			// Switching instruments while running must keep the tempo, here 107, and the Stop
			// label.
			button.doClick();
			instruments.setSelectedItem(second);
			assertSame(second, metronome.getInstrument());
			assertTrue(metronome.isRunning());
			assertEquals("Stop", button.getText());
			assertEquals(107, tempoOf(metronome), 0.01);
		});
	}
}
