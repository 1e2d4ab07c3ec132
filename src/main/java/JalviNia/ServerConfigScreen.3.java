package JalviNia;

import AccuServerBase.ServerCore;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class ServerConfigScreen extends JDialog
{
	ServerCore core = null;
	CompoundBorder editBorder = null;
	Font titleFont = null, editFont = null;
	FontMetrics fontMetrics = null;
	
	JTabbedPane tabbedPane = null;
	JComboBox databaseDriverBox = null;
	JTextField databasePathEdit = null;
	JTextField backupPathEdit = null;
	JTextField msAccessPathEdit = null;
	JTextField databaseNameEdit = null;
	JTextField databaseUserEdit = null;
	JTextField databasePasswordEdit = null;
	JTextField databaseHostEdit = null;
	JCheckBox verifyOrdersCheckBox = null;
	JCheckBox clearClosedSalesCustomersCheckBox = null;
	JCheckBox hasCloudDatabaseCheckBox = null;
	JCheckBox oneConnectionCheckBox = null;
	
	class MyFocusListener extends FocusAdapter
	{
		public void focusGained(FocusEvent evt)
		{
			// The cast assumes this listener is only attached to text components; every field in
			// this class that gets it is a JTextField.
			JTextComponent textField = (JTextComponent)evt.getSource();
			textField.requestFocus();
			// Selecting the whole text on focus lets a typed value replace the old one instead of
			// being inserted into it.
			textField.selectAll();
		}
	}

	class MyKeyListener implements KeyListener
	{
		public void keyTyped(KeyEvent e)
		{
		}

		public void keyPressed(KeyEvent e)
		{
			// Unlike the action and item listeners, this does not check loadingData, so any key
			// press in a field marks a restart, even navigation keys that change no text.
			restartRequired = true;
		}

		public void keyReleased(KeyEvent e)
		{
		}
	}
	
	class MyActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// loadingData is checked so that setting the check boxes while values are loaded does
			// not count as a user change.
			if (!loadingData)
				ServerConfigScreen.this.restartRequired = true;
		}
	}
	boolean loadingData = false;
	boolean restartRequired = false;

	JPanel databasePanel = null;
	JPanel sqlExpressPanel = null;
	/**
	 * Positions are fractions of the tabbed pane's current size, so the pane must already be laid
	 * out; if its width or height is still 0, every computed offset and width is 0 too. The panel
	 * uses absolute bounds, so each component needs setBounds or it does not show.
	 */
	private void loadDatabasePanel()
	{
		int w = tabbedPane.getWidth();
		int h = tabbedPane.getHeight();
		// For example, with a 600 by 400 pane the section title starts at x 15 and y 20, and each
		// following row moves down (int)(400 * .075) = 30 pixels.
		int x = (int)(w * .025);
		int y = (int)(h * .05);
		JPanel panel = null;
		JLabel label = null;
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Database Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(x, y, w - x, 25);
		
		x = (int)(w * .05);
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Database Driver:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		// These metrics, taken for editFont, are reused to size every later label and check box,
		// so all of them must keep using editFont for the widths to match.
		this.fontMetrics = label.getFontMetrics(editFont);
		int xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
				
		// edit fields of the main section line up after the driver label
		int x2 = x + xw + 5;
		this.databaseDriverBox = new JComboBox();
		databasePanel.add(databaseDriverBox);
		databaseDriverBox.setFont(editFont);
		databaseDriverBox.setBorder(null);
		databaseDriverBox.setBounds(x2, y, 120, 20);
		databaseDriverBox.addItemListener
		(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent evt)
				{
					// Items can be added to the driver box before sqlExpressPanel exists, which
					// fires this listener; the null check skips those early events, so
					// restartRequired and panel visibility are left alone until the panel is
					// built.
					if (sqlExpressPanel != null)
					{
						// Setting the selection while loadingData is true also fires this
						// listener; the guard keeps programmatic loads from marking a restart,
						// while the panel visibility is still updated.
						if (!loadingData)
							ServerConfigScreen.this.restartRequired = true;

						// the SQL Express options only apply to that driver
						if (databaseDriverBox.getSelectedItem().equals("SQLExpress"))
							sqlExpressPanel.setVisible(true);
						else
							sqlExpressPanel.setVisible(false);
					}
				}
			}
		);
		
		x = (int)(w * .05);
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Database Path:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
		
		JTextField textField = new JTextField();
		this.databasePathEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		databasePanel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		int bw = (int)(w * .3);
		textField.setBounds(x2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		x = (int)(w * .05);
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Backup Path:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
		
		textField = new JTextField();
		this.backupPathEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		databasePanel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(x2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		// x is not reset here because it still holds the .05 value set just above.
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("MsAccess Path:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
		
		textField = new JTextField();
		this.msAccessPathEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		databasePanel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(x2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		// The SQL Express box sits in the right half, starting at the height of the driver row and
		// spanning 45% of the width and 27% of the height, e.g. 270 by 108 for a 600 by 400 pane.
		x = (int)(w * .5);
		y = (int)(h * .11);
		
		panel = new JPanel();
		this.sqlExpressPanel = panel;
		panel.setLayout(null);
		Border grayline = BorderFactory.createLineBorder(Color.gray);
		TitledBorder title = BorderFactory.createTitledBorder
		(
			grayline, 
			"SQL Express Options"
		);
		title.setTitleJustification(TitledBorder.CENTER);
		title.setTitleFont(editFont);
		title.setTitleColor(Color.gray);
		panel.setBorder(title);
		bw = (int)(w * .45);
		int bh = (int)(h * .27);
		panel.setBounds(x, y, bw, bh);
		databasePanel.add(panel);

		// Positions inside the SQL Express panel are relative to that panel, not to databasePanel;
		// y 30 leaves room for the titled border.
		x = 10;
		y = 30;
		bw = (int)(w * .3);
		
		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("Host:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);

		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("DB Name:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y + 30, xw, 20);

		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("User:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y + 60, xw, 20);
		int xw2 = x + xw + 5;

		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("Password:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y + 90, xw, 20);
		// xw2 is recomputed from the "Password:" label, the last one placed, so all four SQL
		// Express fields start after that label's right edge; the "User:" value from the line
		// above is overwritten and never used.
		xw2 = x + xw + 5;

		textField = new JTextField();
		this.databaseHostEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		textField = new JTextField();
		this.databaseNameEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y + 30, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		textField = new JTextField();
		this.databaseUserEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y + 60, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		textField = new JTextField();
		this.databasePasswordEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y + 90, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		x = (int)(w * .05);
		// This row's y is absolute rather than stepped from the rows above, so adding a row above
		// it means moving this value too.
		y = (int)(h * .425);

		JCheckBox checkBox = new JCheckBox();
		this.verifyOrdersCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Verify Orders"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		// The extra 20 pixels leave room for the check box icon next to its text.
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());

		x = (int)(w * .35);

		checkBox = new JCheckBox();
		this.clearClosedSalesCustomersCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Clear Customers On Closed Sales"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());

		x = (int)(w * .025);
		y += (int)(h * .15);

		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Cloud Database Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(x, y, w - x, 25);
		
		x = (int)(w * .05);
		y += (int)(h * .075);
		
		checkBox = new JCheckBox();
		this.hasCloudDatabaseCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Has Cloud Database"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());

		x = (int)(w * .35);

		checkBox = new JCheckBox();
		this.oneConnectionCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Use One Connection"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());
	}
	
}
