/*
 * Builds a Swing window that controls a MidiMetronome. The spinner and the slider share one change
 * listener that calls setTempo, which keeps both controls in step, updates the tempo-name label
 * and passes the tempo to the metronome. A combo box lists the soundbank's instruments and
 * switches the metronome's instrument, and the button starts or stops playback through
 * toggleOnOff.
 */
package de.alrivik.apps.metronome;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MetronomeGUI extends JFrame {
	private final MidiMetronome metronome = new MidiMetronome();
	private int bpm = 60;
	private final JLabel temponame = new JLabel("Larghetto");
	private final SortedMap<Integer, String> tempi = new TreeMap<Integer, String>();
	private final static int MAX_BPM = 300;
	private final JSlider bpmSlider = new JSlider(JSlider.VERTICAL, 0, MAX_BPM, bpm);
	/**
	 * The step size is the initial bpm of 60, so each spinner arrow moves the tempo by 60.
	 */
	private final JSpinner  bpmSpinner = new JSpinner(new SpinnerNumberModel(bpm, 0, MAX_BPM, bpm));
	private final JButton startStop = new JButton("Start");
	
	public MetronomeGUI() throws MidiUnavailableException {
		super("Metronome");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		final ChangeListener bpmCL = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// If the source is neither control, -1 remains, and setTempo handles it like zero.
				int newbpm = -1;
				Object source = e.getSource();
				if(source instanceof JSpinner) {
					newbpm = ((Integer)((JSpinner)source).getValue()).intValue();
				} else if(source instanceof JSlider) {
					newbpm = ((JSlider)source).getValue();
				}
				// setTempo sets the other control, which calls this listener again; its equality
				// checks stop that from repeating.
				setTempo(newbpm);
			}
		};
		bpmSlider.addChangeListener(bpmCL);
		bpmSlider.setMajorTickSpacing(60);
		bpmSlider.setPaintTicks(true);
		bpmSlider.setPaintTrack(true);
		bpmSlider.setPaintLabels(true);
		bpmSpinner.addChangeListener(bpmCL);
		
		defaultTempi();
		
		startStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleOnOff();
			}
		});
		final JComboBox clix = new JComboBox(metronome.getAvailableInstruments());
		{
			// The wrapper hands the instrument's name to the look-and-feel renderer, so entries
			// keep the default styling but show names.
			final ListCellRenderer defaultRenderer = clix.getRenderer();
			final ListCellRenderer renderer = new ListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					return defaultRenderer.getListCellRendererComponent(list, value == null ? null : ((Instrument)value).getName(), index, isSelected, cellHasFocus);
				}
			};
			clix.setRenderer(renderer);
		}
		// This selection happens before the action listener is added, so it does not call
		// setInstrument during construction.
		if(metronome.getInstrument() != null) {
			clix.setSelectedItem(metronome.getInstrument());
		}
		clix.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				JComboBox jcb = (JComboBox)e.getSource();
				Instrument clik = (Instrument) jcb.getSelectedItem();
				if(clik != null) {
					try {
						metronome.setInstrument(clik);
					} catch (RuntimeException ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(MetronomeGUI.this, ex, "Error", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(MetronomeGUI.this, ex, "Error", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		
		Box contentPane = Box.createVerticalBox();
		contentPane.setOpaque(true);
		setContentPane(contentPane);
		add(temponame);
		add(bpmSpinner);
		add(bpmSlider);
		add(clix);
		add(startStop);
		// this.bpm is already 60, so this call changes nothing; the label's starting text already
		// matches the tempi entry for 60.
		setTempo(60);
	}
	
	public JComponent add(JComponent comp) {
		// The content pane is a vertical Box, so centering the X alignment lines the widgets up
		// down the middle.
		comp.setAlignmentX(Component.CENTER_ALIGNMENT);
		getContentPane().add(comp);
		return comp;
	}
	
	private void defaultTempi() {
		tempi.put(1, "Grave");
		tempi.put(40, "Largo");
		tempi.put(60, "Larghetto");
		tempi.put(66, "Adagio");
		tempi.put(76,  "Andante");
		tempi.put(108,  "Moderato");
		tempi.put(120,  "Allegro");
		tempi.put(168, "Presto");
		tempi.put(208, "Prestissimo");	
	}
	
	private void toggleOnOff() {
		if(metronome.isRunning()) {
			metronome.stop();
			startStop.setText("Start");
		} else {
			// When the controls reach 0, this.bpm keeps the last positive tempo, and start would
			// use it; resetting to 60 makes the display and the playing tempo agree.
			if (bpmSlider.getValue() == 0) setTempo(60);
			try {
				metronome.start(bpm);
				startStop.setText("Stop");
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, ex, "Error", JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	private void setTempo(int bpm) {
		if(bpmSlider.getValue() != bpm) {
			bpmSlider.setValue(bpm);
		}
		if(!bpmSpinner.getValue().equals(bpm)) {
			bpmSpinner.setValue(bpm);
		}
		// Zero stops playback only after a slider drag has ended, so passing through 0 mid-drag
		// does not stop it; this.bpm and the label keep their last positive values.
		if(bpm <= 0) {
			if(!bpmSlider.getValueIsAdjusting() && metronome.isRunning()) {
				toggleOnOff();
			}
			return;
		}
		if (this.bpm != bpm) {
			this.bpm = bpm;	
			// The loop walks the keys in ascending order and keeps the last one that is at most
			// bpm. For example, at 100 the keys 1 to 76 pass and 108 breaks the loop, so the label
			// shows Andante.
			Integer key = 1;
			for (Integer ikey : tempi.keySet()) {
				if (ikey > bpm) { break; }
				key = ikey;
			}
			temponame.setText(tempi.get(key));
			metronome.setTempo(bpm);
			repaint();
		}		
	}

}
