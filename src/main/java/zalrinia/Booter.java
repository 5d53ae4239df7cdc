/*
 * Builds the game window on the Swing event thread. The game panel fills the top row and takes all
 * extra space. A spawn-rate field and an "Only in view" checkbox sit under it and write straight
 * into the game. The simulation threads start only after the frame is shown.
 */
package zalrinia;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Booter implements Runnable {
	JFrame frame;
	JPanel root;
	Zalrinia game;
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Booter());
	}
	
	@Override
	public void run() {
		frame = new JFrame("Zalrinia");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(true);
		
		root = new JPanel(new GridBagLayout());
		frame.add(root);
		GridBagConstraints gbc = new GridBagConstraints();
		// The panel's constructor already starts its repaint and pointer threads.
		game = new Zalrinia(frame);
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.gridwidth = 2; gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1; gbc.weighty = 1;
		root.add(game, gbc);
		game.setPreferredSize(new Dimension(700, 500));
		JTextField spawn = new JTextField("" + game.getSpawnRate());
		spawn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs on Enter. Text that is not a number makes Double.valueOf throw, so the rate
				// stays unchanged. Negative values are clamped to 0 by setSpawnRate.
				game.setSpawnRate(Double.valueOf(spawn.getText()));
			}
		});
		gbc.gridx = 0; gbc.gridy = 1;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1; gbc.weighty = 0;
		root.add(spawn, gbc);
		final JCheckBox view = new JCheckBox("Only in view", game.getOnlyInView());
		view.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				game.setOnlyInView(view.isSelected());
			}
		});
		gbc.gridx = 1; gbc.gridy = 1;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0; gbc.weighty = 0;
		root.add(view, gbc);
		
		// pack sizes the frame to the panel's 700 by 500 preferred size plus the control row
		// beneath it.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		// Spawning reads gameBounds, which the panel's resize and move listeners fill from its
		// on-screen rectangle once it is laid out and shown.
		game.start();
	}
}
