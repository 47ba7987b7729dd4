/*
 * Shows a Swing window that takes over System.out and System.err, appending every byte written to
 * them to a read-only text area, and displays a coloured status label next to a button that exits
 * the process. setStatus may be called after construction to switch the label among its three
 * states.
 */
package fr.tortenix.sipop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ControlWindow extends JFrame {
	/**
	 * Initialized before the constructor body runs, so it holds the error stream that was in place
	 * before System.setErr replaces it.
	 */
	final PrintStream originalErr = System.err;
	final JTextArea textArea = new JTextArea();
	final JLabel lblStatus = new JLabel();
	final OutputStream outStream = new OutputStream() {
		// Each byte is appended as one char, then the caret moves to the end so the newest output
		// stays visible.
		@Override public void write(int b) throws IOException {
			textArea.append(Character.toString((char)b));
			textArea.setCaretPosition(textArea.getText().length());
		}
	};
	final PrintStream out = new PrintStream(outStream);
	final PrintStream err = new PrintStream(outStream);
	
	/**
	 * Create the frame.
	 */
	public ControlWindow() {
		super("SIPOP POP3 Server");
		textArea.setRows(10);
		textArea.setColumns(60);
		System.setOut(out);
		System.setErr(err);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		{
			textArea.setEditable(false);
			JScrollPane sp = new JScrollPane(textArea);
			sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
			JPanel msgZone = new JPanel(new BorderLayout());
			msgZone.add(sp, BorderLayout.CENTER);
			msgZone.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			add(msgZone, BorderLayout.CENTER);
		}
		{
			JPanel buttonBar = new JPanel(new BorderLayout());
			buttonBar.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			JButton btnQuit = new JButton("Quit / Stop the server");
			buttonBar.add(btnQuit, BorderLayout.EAST);
			buttonBar.add(lblStatus, BorderLayout.WEST);
			btnQuit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
			add(buttonBar, BorderLayout.NORTH);
		}
		pack();
		setLocationRelativeTo(null);
		// JLabel is transparent by default; without this the status background colour would not be
		// painted.
		lblStatus.setOpaque(true);
		setStatus(0);
	}
	
	/**
	 * Parallel arrays indexed by status, e.g. 2 gives white " Failed " text on red.
	 */
	private final static Color[] statusFg = new Color[] { Color.BLACK, Color.BLACK, Color.WHITE };
	private final static Color[] statusBg = new Color[] { Color.YELLOW, Color.GREEN, Color.RED };
	private final static String[] statusMsg = new String[] { " Starting ", " Ready ", " Failed " };
	
	/** Affiche le statut en fonction du type.
	 * @param status 0: en cours, 1: prêt, 2: échec
	 */
	public void setStatus(int status) {
		// Values outside 0..2 leave the label unchanged.
		if (status < 0 || status > 2) return;
		lblStatus.setForeground(statusFg[status]);
		lblStatus.setBackground(statusBg[status]);
		lblStatus.setText(statusMsg[status]);
	}
	
	
}
