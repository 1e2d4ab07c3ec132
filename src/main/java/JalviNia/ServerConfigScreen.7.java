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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class ServerConfigScreen extends JDialog {

	ServerCore core = null;
	CompoundBorder editBorder = null;
	Font titleFont = null;
	Font editFont = null;
	FontMetrics fontMetrics = null;

	JTabbedPane tabbedPane = null;

	/**
	 * True while stored settings are being pushed into the controls. Listeners test it to tell
	 * loaded values from user edits.
	 */
	boolean loadingData = false;
	/**
	 * Set by any user edit on this screen and never cleared here.
	 */
	boolean restartRequired = false;

	JPanel cardHandlerPanel = null;
	JCheckBox hasCardHandlerCheckBox = null;
	JCheckBox hasGiftCardHandlerCheckBox = null;
	JCheckBox hasCardPostAuthHandlerCheckBox = null;
	JPanel postAuthEmailPanel = null;
	JTextField[] postAuthEmailEdit = null;
	JCheckBox hasCibusCardHandlerCheckBox = null;
	JTextField cibusResIdEdit = null;
	JTextField cibusPosIdEdit = null;
	JCheckBox cibusDebugCheckBox = null;
	JCheckBox hasTenbisCardHandlerCheckBox = null;
	JTextField tenbisUserNameEdit = null;
	JTextField tenbisUserPasswordEdit = null;
	JTextField tenbisResIdEdit = null;
	JTextField tenbisVendorEdit = null;
	JCheckBox tenbisDebugCheckBox = null;
	JCheckBox hasEConduitCardHandlerCheckBox = null;
	JCheckBox eConduitDebugCheckBox = null;

	/**
	 * Selects the whole field on focus so typing replaces the current value instead of appending
	 * to it.
	 */
	class MyFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent evt) {
			JTextComponent textField;
			textField = (JTextComponent)evt.getSource();
			textField.requestFocus();
			textField.selectAll();
		}
	}
	
	/**
	 * Only keyPressed matters. Typed and released events are ignored so each key is counted once.
	 */
	class MyKeyListener implements KeyListener {

		public void keyTyped(KeyEvent e) {
		}
		
		public void keyPressed(KeyEvent e) {
			// Unlike the action listener this does not check loadingData, and any key press
			// counts, including Tab or arrow keys. Text set from code produces no key events, so
			// loading values does not trip it.
			restartRequired = true;
		}

		public void keyReleased(KeyEvent e) {
		}
	}
	
	/**
	 * Shared by the checkboxes whose only effect is marking a restart as needed.
	 */
	class MyActionListener implements ActionListener {		
		public void actionPerformed(ActionEvent e) {
			// Programmatic setSelected during loading fires action events too. Only changes made
			// outside a load mark the configuration as needing a restart.
			if (!loadingData)
				restartRequired = true;
		}	
	}
	
	/**
	 * Builds the card handler tab with absolute bounds scaled from the tabbed pane's current size,
	 * so it must run after tabbedPane has been sized. At zero size every offset and width
	 * collapses to zero. For example, a 800x600 pane gives a 20x15 title inset and a 45-pixel row
	 * step (600*0.075).
	 */
	private void loadCardHandlerPanel() {
		int panelWidth = tabbedPane.getWidth();
		int panelHeight = tabbedPane.getHeight();
		
		int xOffset = (int)(panelWidth*0.025);
		int yOffset = (int)(panelHeight*0.025);
		JLabel sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasCardHandlerCheckBox = new JCheckBox();
		hasCardHandlerCheckBox.setContentAreaFilled(false);
		hasCardHandlerCheckBox.setText(core.getLiteral("Has Card Handler"));
		hasCardHandlerCheckBox.setFont(editFont);
		hasCardHandlerCheckBox.setBorder(null);
		hasCardHandlerCheckBox.setForeground(Color.gray);
	    // Widths are measured with fontMetrics while the text is drawn in editFont, so the two
	    // must match or labels clip. The extra 20 pixels leave room for the check icon, so 120
	    // pixels of text gives a 140-pixel box.
	    int boxWidth = fontMetrics.stringWidth(hasCardHandlerCheckBox.getText())+20;
		hasCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasCardHandlerCheckBox);
		hasCardHandlerCheckBox.addActionListener(new MyActionListener());

		yOffset += (int)(panelHeight*0.075);
		hasGiftCardHandlerCheckBox = new JCheckBox();
		hasGiftCardHandlerCheckBox.setContentAreaFilled(false);
		hasGiftCardHandlerCheckBox.setText(core.getLiteral("Has Gift Card Handler"));
		hasGiftCardHandlerCheckBox.setFont(editFont);
		hasGiftCardHandlerCheckBox.setBorder(null);
		hasGiftCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasGiftCardHandlerCheckBox.getText())+20;
		hasGiftCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasGiftCardHandlerCheckBox);
		hasGiftCardHandlerCheckBox.addActionListener(new MyActionListener());

		yOffset += (int)(panelHeight*0.075);
		hasCardPostAuthHandlerCheckBox = new JCheckBox();
		hasCardPostAuthHandlerCheckBox.setContentAreaFilled(false);
		hasCardPostAuthHandlerCheckBox.setText(core.getLiteral("Has Card Post Auth Handler"));
		hasCardPostAuthHandlerCheckBox.setFont(editFont);
		hasCardPostAuthHandlerCheckBox.setBorder(null);
		hasCardPostAuthHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasCardPostAuthHandlerCheckBox.getText())+20;
		hasCardPostAuthHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasCardPostAuthHandlerCheckBox);
		
		hasCardPostAuthHandlerCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The item listener is registered before postAuthEmailPanel is created below, so a
				// state change fired in between would reach a null panel. The check skips both the
				// restart flag and the visibility toggle until the panel exists.
				if (postAuthEmailPanel != null) {
					// Selecting the box from loaded settings also fires this listener. loadingData
					// keeps that from counting as a user change, but the panel visibility is still
					// updated, so loaded state shows or hides the email addresses correctly.
					if (!loadingData)
						restartRequired = true;
					if (hasCardPostAuthHandlerCheckBox.isSelected())
						postAuthEmailPanel.setVisible(true);
					else
						postAuthEmailPanel.setVisible(false);
				}
			}
		});
		
		// The email panel sits to the right of the three checkboxes. It spans y 0.05 to 0.35 of
		// the pane height, ending just above the Cibus section at 0.375.
		xOffset = (int)(panelWidth*0.35);
		yOffset = (int)(panelHeight*0.05);
		postAuthEmailPanel = new JPanel();
		postAuthEmailPanel.setLayout(null);
		Border grayline = BorderFactory.createLineBorder(Color.gray);
		TitledBorder title = javax.swing.BorderFactory.createTitledBorder(grayline, "Post Auth Email Addresses");
		title.setTitleJustification(TitledBorder.CENTER);
		title.setTitleFont(editFont);
		title.setTitleColor(Color.gray);
		postAuthEmailPanel.setBorder(title);
		boxWidth = (int)(panelWidth*0.5);
		int boxHeight = (int)(panelHeight*0.3);
		postAuthEmailPanel.setBounds(xOffset, yOffset, boxWidth, boxHeight);
		// The panel starts hidden and is only shown through the post auth checkbox listener.
		postAuthEmailPanel.setVisible(false);
		cardHandlerPanel.add(postAuthEmailPanel);
		postAuthEmailEdit = new JTextField[] {
				new JTextField(),
				new JTextField(),
				new JTextField(),
				new JTextField(),
				new JTextField()
		};
		// The bound 5 must match the length of postAuthEmailEdit. Rows sit at y 30, 60 ... 150
		// inside the panel, so the panel height of 0.3*panelHeight must exceed about 170 plus its
		// border. With a 600-pixel pane it is 180.
		for (int i=0; i<5; i++) {		
			JLabel emailLabel = new JLabel();
			postAuthEmailPanel.add(emailLabel);
			emailLabel.setText(""+(i+1)+":");
			emailLabel.setForeground(Color.gray);
			emailLabel.setFont(editFont);
			emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
			// The 10-pixel label width only fits a one-digit number, and the edit starts at x 25
			// to clear it.
			emailLabel.setBounds(10, (i+1)*30, 10, 25);
			postAuthEmailEdit[i].setHorizontalAlignment(SwingConstants.LEFT);
			postAuthEmailEdit[i].setFont(editFont);
			postAuthEmailEdit[i].setBorder(editBorder);
		    boxWidth = (int)(panelWidth*0.45);
			// The edit is 0.45 of the pane width inside a panel 0.5 wide. At 800 it runs from 25
			// to 385 of 400, leaving room for the border.
			postAuthEmailEdit[i].setBounds(25, (i+1)*30, boxWidth, 20);
			postAuthEmailPanel.add(postAuthEmailEdit[i]);
			postAuthEmailEdit[i].addFocusListener(new MyFocusListener());
		}		
		
		xOffset = (int)(panelWidth*0.025);
		// This y is absolute rather than accumulated, so the Cibus section stays below the email
		// panel whatever the rows above add up to.
		yOffset = (int)(panelHeight*0.375);
		sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Cibus Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasCibusCardHandlerCheckBox = new JCheckBox();
		hasCibusCardHandlerCheckBox.setContentAreaFilled(false);
		hasCibusCardHandlerCheckBox.setText(core.getLiteral("Has Cibus Card Handler"));
		hasCibusCardHandlerCheckBox.setFont(editFont);
		hasCibusCardHandlerCheckBox.setBorder(null);
		hasCibusCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasCibusCardHandlerCheckBox.getText())+20;
		hasCibusCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasCibusCardHandlerCheckBox);
		hasCibusCardHandlerCheckBox.addActionListener(new MyActionListener());

		// Restaurant and device fields share the checkbox row, starting at fixed fractions 0.275
		// and 0.6 of the width. Long translated labels can push a box into the next column.
		xOffset = (int)(panelWidth*0.275);
		JLabel label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Restaurant Id:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		int labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		// Each edit box starts 5 pixels after its label's measured text width. The label is right
		// aligned inside exactly that width.
		xOffset += labelWidth+5;
		cibusResIdEdit = new JTextField();
		cibusResIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(cibusResIdEdit);
		cibusResIdEdit.setFont(editFont);
		cibusResIdEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		cibusResIdEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		cibusResIdEdit.addKeyListener(new MyKeyListener());
		cibusResIdEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.6);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Device Id:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		cibusPosIdEdit = new JTextField();
		cibusPosIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(cibusPosIdEdit);
		cibusPosIdEdit.setFont(editFont);
		cibusPosIdEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		cibusPosIdEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		cibusPosIdEdit.addKeyListener(new MyKeyListener());
		cibusPosIdEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.9);
		cibusDebugCheckBox = new JCheckBox();
		cibusDebugCheckBox.setContentAreaFilled(false);
		cibusDebugCheckBox.setText(core.getLiteral("Debug"));
		cibusDebugCheckBox.setFont(editFont);
		cibusDebugCheckBox.setBorder(null);
		cibusDebugCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(cibusDebugCheckBox.getText())+20;
		cibusDebugCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(cibusDebugCheckBox);
		cibusDebugCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.025);
		// A step of 0.1 rather than 0.075 leaves a wider gap before each new section title.
		yOffset += (int)(panelHeight*0.1);
		sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Tenbis Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasTenbisCardHandlerCheckBox = new JCheckBox();
		hasTenbisCardHandlerCheckBox.setContentAreaFilled(false);
		hasTenbisCardHandlerCheckBox.setText(core.getLiteral("Has Tenbis Card Handler"));
		hasTenbisCardHandlerCheckBox.setFont(editFont);
		hasTenbisCardHandlerCheckBox.setBorder(null);
		hasTenbisCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasTenbisCardHandlerCheckBox.getText())+20;
		hasTenbisCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasTenbisCardHandlerCheckBox);
		hasTenbisCardHandlerCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.275);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("User Name:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisUserNameEdit = new JTextField();
		tenbisUserNameEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisUserNameEdit);
		tenbisUserNameEdit.setFont(editFont);
		tenbisUserNameEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisUserNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisUserNameEdit.addKeyListener(new MyKeyListener());
		tenbisUserNameEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.6);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("User Password:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisUserPasswordEdit = new JTextField();
		tenbisUserPasswordEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisUserPasswordEdit);
		tenbisUserPasswordEdit.setFont(editFont);
		tenbisUserPasswordEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisUserPasswordEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisUserPasswordEdit.addKeyListener(new MyKeyListener());
		tenbisUserPasswordEdit.addFocusListener(new MyFocusListener());

		// The second Tenbis row restarts at the checkbox column, so the restaurant label sits
		// under the checkbox rather than under User Name.
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Restaurant Id:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisResIdEdit = new JTextField();
		tenbisResIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisResIdEdit);
		tenbisResIdEdit.setFont(editFont);
		tenbisResIdEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisResIdEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisResIdEdit.addKeyListener(new MyKeyListener());
		tenbisResIdEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.4);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Vendor:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisVendorEdit = new JTextField();
		tenbisVendorEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisVendorEdit);
		tenbisVendorEdit.setFont(editFont);
		tenbisVendorEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisVendorEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisVendorEdit.addKeyListener(new MyKeyListener());
		tenbisVendorEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.725);
		tenbisDebugCheckBox = new JCheckBox();
		tenbisDebugCheckBox.setContentAreaFilled(false);
		tenbisDebugCheckBox.setText(core.getLiteral("Debug"));
		tenbisDebugCheckBox.setFont(editFont);
		tenbisDebugCheckBox.setBorder(null);
		tenbisDebugCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(tenbisDebugCheckBox.getText())+20;
		tenbisDebugCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(tenbisDebugCheckBox);
		tenbisDebugCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.025);
		yOffset += (int)(panelHeight*0.1);
		sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("EConduit Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasEConduitCardHandlerCheckBox = new JCheckBox();
		hasEConduitCardHandlerCheckBox.setContentAreaFilled(false);
		hasEConduitCardHandlerCheckBox.setText(core.getLiteral("Has EConduit Card Handler"));
		hasEConduitCardHandlerCheckBox.setFont(editFont);
		hasEConduitCardHandlerCheckBox.setBorder(null);
		hasEConduitCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasEConduitCardHandlerCheckBox.getText())+20;
		hasEConduitCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasEConduitCardHandlerCheckBox);
		hasEConduitCardHandlerCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.35);
		eConduitDebugCheckBox = new JCheckBox();
		eConduitDebugCheckBox.setContentAreaFilled(false);
		eConduitDebugCheckBox.setText(core.getLiteral("Debug"));
		eConduitDebugCheckBox.setFont(editFont);
		eConduitDebugCheckBox.setBorder(null);
		eConduitDebugCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(eConduitDebugCheckBox.getText())+20;
		eConduitDebugCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(eConduitDebugCheckBox);
		eConduitDebugCheckBox.addActionListener(new MyActionListener());
	}
}
