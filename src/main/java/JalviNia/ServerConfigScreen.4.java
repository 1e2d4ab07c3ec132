package JalviNia;

import AccuServerBase.ServerCore;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.text.JTextComponent;

public class ServerConfigScreen extends JDialog {

	ServerCore core = null;

	CompoundBorder editBorder = null;
	Font titleFont = null;
	Font editFont = null;
	FontMetrics fontMetrics = null;
	
	JTabbedPane tabbedPane = null;
	
	JPanel serverOptionsPanel = null;
	
	JTextField webServerPortEdit = null;
	JCheckBox webServerSecureCheckBox = null;
	JCheckBox webServerTimeDecimalCheckBox = null;
	JCheckBox webServerShowGraphsCheckBox = null;
	JTextField webServerSessionTimeoutEdit = null;
	JComboBox dateFormatBox = null;
	JComboBox dateTimeFormatBox = null;

	JCheckBox hasNetReportServerCheckBox = null;
	JTextField reportCompanyIdEdit = null;
	JTextField reportStationIdEdit = null;
	JCheckBox hasAd2POSServiceCheckBox = null;
	JTextField ad2MerchantIdEdit = null;
	JCheckBox hasRegionalServersCheckBox = null;
	JCheckBox regionalServerSecureCheckBox = null;
	JTextField regionalServerSyncIntervalEdit = null;

	/**
	 * Selects the whole text when a field gains focus, so typing replaces the old value instead of
	 * appending to it.
	 */
	class MyFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent evt) {
			JTextComponent textField = (JTextComponent)evt.getSource();
			textField.requestFocus();
			textField.selectAll();
		}
	}

	/**
	 * Any key pressed in a text field sets restartRequired, even a navigation key that leaves the
	 * text unchanged. The flag is never cleared here.
	 */
	class MyKeyListener implements KeyListener {
		public void keyTyped(KeyEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			restartRequired = true;
		}

		public void keyReleased(KeyEvent e) {
		}
	}
	
	/**
	 * Marks a restart as needed when a checkbox or combo box fires an action, but not while
	 * loadingData is set. Filling the controls from stored values fires the same events, and those
	 * must not count as user edits.
	 */
	class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if(!loadingData)
				restartRequired = true;
		}
	}

	/**
	 * Builds the server options tab with absolute bounds taken from the tabbed pane's current
	 * size. So the pane must already be sized; at width or height 0 every fractional position and
	 * width is 0. Sections are stacked top to bottom: web server, net report server, AD2 POS
	 * service, regional servers. Each title sits at 2.5% of the width, and the rows under it are
	 * indented to 5%.
	 */
	private void loadServerOptionsPanel() {
		int verticalPos, horizontalPos, formWidth, formHeight, editWidth, editHeight;
		JLabel label = null;
		int labelWidth;

		formWidth = tabbedPane.getWidth();
		formHeight = tabbedPane.getHeight();
		
		// With an 800x500 pane, the title starts at x=20, y=25, and the first row then lands at
		// y=25+37=62.
		horizontalPos = (int)(formWidth * 0.025);
		verticalPos = (int)(formHeight * 0.05);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Web Server Management Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		// Title labels stretch from their start to the right edge of the pane, with a fixed height
		// of 25.
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		// After a title, controls are indented to 5% of the width, for example x=40 on an 800-wide
		// pane.
		verticalPos += (int)(formHeight * 0.075);
		horizontalPos = (int)(formWidth * 0.05);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Port:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		// The label is exactly as wide as its measured text, and the edit starts 5 pixels past it.
		// The edit's x therefore depends on the translated text returned by getLiteral.
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		webServerPortEdit = new JTextField();
		webServerPortEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(webServerPortEdit);
		webServerPortEdit.setFont(editFont);
		webServerPortEdit.setBorder(editBorder);
		// The port edit is 5% of the pane width, for example 40 pixels at width 800.
		editWidth = (int)(formWidth * 0.05);
		webServerPortEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		webServerPortEdit.addKeyListener(new MyKeyListener());
		webServerPortEdit.addFocusListener(new MyFocusListener());
		
		// The three checkboxes on this row start at fixed quarters of the width (25%, 50%, 75%)
		// instead of following the port edit. A long port label can push the edit into the Secure
		// box.
		horizontalPos = (int)(formWidth * 0.25);
		
		webServerSecureCheckBox = new JCheckBox();
		webServerSecureCheckBox.setContentAreaFilled(false);
		webServerSecureCheckBox.setText(core.getLiteral("Secure"));
		webServerSecureCheckBox.setFont(editFont);
		webServerSecureCheckBox.setBorder(null);
		webServerSecureCheckBox.setForeground(Color.gray);
		// The extra 20 pixels beside the text leave room for the checkbox glyph; without them the
		// text would be clipped.
		labelWidth = fontMetrics.stringWidth(webServerSecureCheckBox.getText()) + 20;
		webServerSecureCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(webServerSecureCheckBox);
		webServerSecureCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.5);
		
		webServerTimeDecimalCheckBox = new JCheckBox();
		webServerTimeDecimalCheckBox.setContentAreaFilled(false);
		webServerTimeDecimalCheckBox.setText(core.getLiteral("Time Format Decimal"));
		webServerTimeDecimalCheckBox.setFont(editFont);
		webServerTimeDecimalCheckBox.setBorder(null);
		webServerTimeDecimalCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(webServerTimeDecimalCheckBox.getText()) + 20;
		webServerTimeDecimalCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(webServerTimeDecimalCheckBox);
		webServerTimeDecimalCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.75);
		
		webServerShowGraphsCheckBox = new JCheckBox();
		webServerShowGraphsCheckBox.setContentAreaFilled(false);
		webServerShowGraphsCheckBox.setText(core.getLiteral("Show Graphs"));
		webServerShowGraphsCheckBox.setFont(editFont);
		webServerShowGraphsCheckBox.setBorder(null);
		webServerShowGraphsCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(webServerShowGraphsCheckBox.getText()) + 20;
		webServerShowGraphsCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(webServerShowGraphsCheckBox);
		webServerShowGraphsCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.05);
		// A new row inside the same section moves down 7.5% of the height, for example 37 pixels
		// at height 500.
		verticalPos += (int)(formHeight * 0.075);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Session Timeout (min):"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		webServerSessionTimeoutEdit = new JTextField();
		webServerSessionTimeoutEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(webServerSessionTimeoutEdit);
		webServerSessionTimeoutEdit.setFont(editFont);
		webServerSessionTimeoutEdit.setBorder(editBorder);
		editWidth = (int)(formWidth * 0.05);
		webServerSessionTimeoutEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		webServerSessionTimeoutEdit.addKeyListener(new MyKeyListener());
		webServerSessionTimeoutEdit.addFocusListener(new MyFocusListener());
		
		// The date format label starts at 35% of the width and the date/time label at 65%. Both
		// combo boxes have fixed pixel widths (120 and 160), so at small pane widths the second
		// one can run past the right edge.
		horizontalPos = (int)(formWidth * 0.35);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Date Format:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		// fontMetrics is replaced here with metrics for editFont taken from this label. Every
		// width measured after this point, including the checkbox labels in later sections, uses
		// these metrics rather than the ones the field held on entry.
		fontMetrics = label.getFontMetrics(editFont);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		dateFormatBox = new JComboBox();
		serverOptionsPanel.add(dateFormatBox);
		dateFormatBox.setFont(editFont);
		dateFormatBox.setBorder(null);
		dateFormatBox.setBounds(horizontalPos, verticalPos, 120, 20);
		dateFormatBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.65);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Date/Time Format:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		dateTimeFormatBox = new JComboBox();
		serverOptionsPanel.add(dateTimeFormatBox);
		dateTimeFormatBox.setFont(editFont);
		dateTimeFormatBox.setBorder(null);
		dateTimeFormatBox.setBounds(horizontalPos, verticalPos, 160, 20);
		dateTimeFormatBox.addActionListener(new MyActionListener());
		
		horizontalPos = (int)(formWidth * 0.025);
		// Moving to a new section adds 12.5% of the height, for example 62 pixels at height 500,
		// which leaves a wider gap above each title than between rows.
		verticalPos += (int)(formHeight * 0.125);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Net Report Server Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);
		
		hasNetReportServerCheckBox = new JCheckBox();
		hasNetReportServerCheckBox.setContentAreaFilled(false);
		hasNetReportServerCheckBox.setText(core.getLiteral("Has Net Report Server"));
		hasNetReportServerCheckBox.setFont(editFont);
		hasNetReportServerCheckBox.setBorder(null);
		hasNetReportServerCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(hasNetReportServerCheckBox.getText()) + 20;
		hasNetReportServerCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(hasNetReportServerCheckBox);
		hasNetReportServerCheckBox.addActionListener(new MyActionListener());

		// The company ID row keeps the 5% indent set after the section title, because
		// horizontalPos is not reset before the label.
		verticalPos += (int)(formHeight * 0.075);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Company ID:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		reportCompanyIdEdit = new JTextField();
		reportCompanyIdEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(reportCompanyIdEdit);
		reportCompanyIdEdit.setFont(editFont);
		reportCompanyIdEdit.setBorder(editBorder);
		// editWidth is set to 25% of the width here and then reused unchanged for the station ID
		// edit below.
		editWidth = (int)(formWidth * 0.25);
		reportCompanyIdEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		reportCompanyIdEdit.addKeyListener(new MyKeyListener());
		reportCompanyIdEdit.addFocusListener(new MyFocusListener());

		horizontalPos = (int)(formWidth * 0.5);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Station ID:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		reportStationIdEdit = new JTextField();
		reportStationIdEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(reportStationIdEdit);
		reportStationIdEdit.setFont(editFont);
		reportStationIdEdit.setBorder(editBorder);
		// No new editWidth is set, so this edit has the same width as the company ID edit.
		reportStationIdEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		reportStationIdEdit.addKeyListener(new MyKeyListener());
		reportStationIdEdit.addFocusListener(new MyFocusListener());
		
		horizontalPos = (int)(formWidth * 0.025);
		verticalPos += (int)(formHeight * 0.125);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("AD2 POS Service Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);
		
		hasAd2POSServiceCheckBox = new JCheckBox();
		hasAd2POSServiceCheckBox.setContentAreaFilled(false);
		hasAd2POSServiceCheckBox.setText(core.getLiteral("Has AD2 POS Service"));
		hasAd2POSServiceCheckBox.setFont(editFont);
		hasAd2POSServiceCheckBox.setBorder(null);
		hasAd2POSServiceCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(hasAd2POSServiceCheckBox.getText()) + 20;
		hasAd2POSServiceCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(hasAd2POSServiceCheckBox);
		hasAd2POSServiceCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.35);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Merchant ID:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		ad2MerchantIdEdit = new JTextField();
		ad2MerchantIdEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(ad2MerchantIdEdit);
		ad2MerchantIdEdit.setFont(editFont);
		ad2MerchantIdEdit.setBorder(editBorder);
		// The merchant ID edit is 15% of the width, for example 120 pixels at width 800.
		editWidth = (int)(formWidth * 0.15);
		ad2MerchantIdEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		ad2MerchantIdEdit.addKeyListener(new MyKeyListener());
		ad2MerchantIdEdit.addFocusListener(new MyFocusListener());

		horizontalPos = (int)(formWidth * 0.025);
		verticalPos += (int)(formHeight * 0.125);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Regional Servers Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);
		
		hasRegionalServersCheckBox = new JCheckBox();
		hasRegionalServersCheckBox.setContentAreaFilled(false);
		hasRegionalServersCheckBox.setText(core.getLiteral("Has Regional Servers"));
		hasRegionalServersCheckBox.setFont(editFont);
		hasRegionalServersCheckBox.setBorder(null);
		hasRegionalServersCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(hasRegionalServersCheckBox.getText()) + 20;
		hasRegionalServersCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(hasRegionalServersCheckBox);
		hasRegionalServersCheckBox.addActionListener(new MyActionListener());

		// This Secure box belongs to the regional servers row; it is a separate control from
		// webServerSecureCheckBox, even though both use the "Secure" literal.
		horizontalPos = (int)(formWidth * 0.35);
		
		regionalServerSecureCheckBox = new JCheckBox();
		regionalServerSecureCheckBox.setContentAreaFilled(false);
		regionalServerSecureCheckBox.setText(core.getLiteral("Secure"));
		regionalServerSecureCheckBox.setFont(editFont);
		regionalServerSecureCheckBox.setBorder(null);
		regionalServerSecureCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(regionalServerSecureCheckBox.getText()) + 20;
		regionalServerSecureCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(regionalServerSecureCheckBox);
		regionalServerSecureCheckBox.addActionListener(new MyActionListener());
		
		horizontalPos = (int)(formWidth * 0.55);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Sync Interval:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		regionalServerSyncIntervalEdit = new JTextField();
		regionalServerSyncIntervalEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(regionalServerSyncIntervalEdit);
		regionalServerSyncIntervalEdit.setFont(editFont);
		regionalServerSyncIntervalEdit.setBorder(editBorder);
		// The sync interval edit is sized like the port and session timeout edits, at 5% of the
		// width.
		editWidth = (int)(formWidth * 0.05);
		regionalServerSyncIntervalEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		regionalServerSyncIntervalEdit.addKeyListener(new MyKeyListener());
		regionalServerSyncIntervalEdit.addFocusListener(new MyFocusListener());
	}

}
