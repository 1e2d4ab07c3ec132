package JalviNia;

import AccuServerBase.ServerCore;
import POSDataObjects.TenderCode;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class ServerConfigScreen extends JDialog {
	ServerCore core = null;

	CompoundBorder editBorder = null;

	Font titleFont = null;
	Font editFont = null;
	
	FontMetrics fontMetrics = null;

	JTabbedPane tabbedPane = null;
	
	boolean loadingData = false;
	boolean restartRequired = false;
	
	JPanel settingsPanel = null;
	
	JComboBox countryCodeBox = null;
	JCheckBox autoUpdatesCheckBox = null;
	JCheckBox debugLogCheckBox = null;
	JCheckBox removeFoodServiceCheckBox = null;
	JCheckBox secureLoginCheckBox = null;
	JCheckBox rightToLeftCheckBox = null;
	JLabel tipTenderCodeLabel = null;
	JComboBox tipsGLAccountBox = null;
	JButton tipTenderButton = null;
	JPanel tipsTenderPanel = null;
	boolean resetToCashTender = false;
	String tipsTenderCode = "";
	JTextField socketPortEdit = null;
	JComboBox taxCalculatorTypeBox = null;
	JCheckBox carryOutNotTaxableCheckBox = null;
	JLabel carryOutTaxCodeLabel = null;
	JComboBox carryOutTaxCodeBox = null;
	JLabel maximumTaxableAmountLabel = null;
	JTextField maximumTaxableAmountEdit = null;

	class MyFocusListener extends FocusAdapter {
		public void focusGained(java.awt.event.FocusEvent evt) {
			JTextComponent textField = (JTextComponent) evt.getSource();
			// The text is selected on focus, so the first keystroke replaces the old value.
			textField.requestFocus();
			textField.selectAll();
		}
	}
	
	class MyKeyListener implements KeyListener {
		public void keyTyped(KeyEvent e) {
		}
	
		public void keyPressed(KeyEvent e) {
	   		restartRequired = true;
		}
	
		public void keyReleased(KeyEvent e) {
		}
	}
	
	class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
	    	// Actions fired while the dialog fills its controls from stored settings are ignored.
	    	// Only user changes mark a restart.
	    	if(!loadingData)
	    		restartRequired = true;
		}
	}
	
	// Document that accepts only digits, up to a fixed number of characters
	public class JNumberFieldLimit extends PlainDocument {
	  	private int limit;
	
	  	JNumberFieldLimit(int limit) {
	  		super();
	  		this.limit = limit;
	  	}

		/**
		 * Insert requests are filtered here before they reach the document.
		 */
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
	  		// A null or empty insert is ignored.
	  		if(str == null || str.equals("")) return;
	
	  		// Only single-character inserts, as typed, are checked for being a digit. Longer
	  		// strings pass this test and are only limited by length.
	  		if(str.length() == 1 && !str.matches("[0-9]")) return;
	
	  		// The length limit counts the existing text plus the insert. For example, with limit
	  		// 7, a 5-character value accepts at most 2 more.
	  		if(getLength() + str.length() <= limit) super.insertString(offset, str, attr);
		}
	}	

	// Lays out the settings tab: general options, tips tender, socket and tax calculator controls
	private void loadSettingsPanel() {
		// The tabbed pane must already be sized when this runs: every position and width below is
		// a fraction of its width and height, so a zero-sized pane stacks all controls at the
		// origin. For example, an 800 x 600 pane puts the section title at x=20, y=30.
		int labelWidth = 0 , panelWidth = tabbedPane.getWidth(), panelHeight = tabbedPane.getHeight();
		
		// The section title is indented 2.5% of the width and each row moves down 7.5% of the
		// height. For an 800 x 600 pane that gives a 45-pixel row step, and a 90-pixel step (15%)
		// between sections.
		int xOffset = (int) (panelWidth * 0.025d), yOffset = (int) (panelHeight * 0.05d);
		
		JLabel sectionLabel = new JLabel();
        settingsPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Settings Options"));
        sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);
		// Rows inside a section are indented to 5%, twice the title indent, so entries sit under
		// their heading.
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
		
		JLabel label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Country Code:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        countryCodeBox = new JComboBox();
        settingsPanel.add(countryCodeBox);
        countryCodeBox.setFont(editFont);
        countryCodeBox.setBorder(null);
        countryCodeBox.setBounds(xOffset + labelWidth + 5, yOffset, 50, 20);
        countryCodeBox.addActionListener(new MyActionListener());
		
		// Row columns start at fixed fractions of the width: 5%, 35%, 55% and 75%. At width 800
		// these are x=40, 280, 440 and 600. Long translated texts can overlap the next column,
		// because only widths follow the text.
		xOffset = (int) (panelWidth * 0.35d);
        
        autoUpdatesCheckBox = new JCheckBox();
		autoUpdatesCheckBox.setContentAreaFilled(false);
		autoUpdatesCheckBox.setText(core.getLiteral("Auto Updates"));
		autoUpdatesCheckBox.setFont(editFont);
		autoUpdatesCheckBox.setBorder(null);
        autoUpdatesCheckBox.setForeground(Color.gray);
        // The fontMetrics value still comes from the edit-font label above, so it measures
        // checkbox text in the same font. The extra 20 pixels leave room for the check icon.
        int boxWidth = fontMetrics.stringWidth(autoUpdatesCheckBox.getText()) + 20;
        autoUpdatesCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(autoUpdatesCheckBox);
        autoUpdatesCheckBox.addActionListener(new MyActionListener());

        xOffset = (int) (panelWidth * 0.55d);
        
        debugLogCheckBox = new JCheckBox();
        debugLogCheckBox.setContentAreaFilled(false);
        debugLogCheckBox.setText(core.getLiteral("Debug Log"));
        debugLogCheckBox.setFont(editFont);
        debugLogCheckBox.setBorder(null);
        debugLogCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(debugLogCheckBox.getText()) + 20;
        debugLogCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(debugLogCheckBox);

        xOffset = (int) (panelWidth * 0.75d);
        
        removeFoodServiceCheckBox = new JCheckBox();
        removeFoodServiceCheckBox.setContentAreaFilled(false);
        removeFoodServiceCheckBox.setText(core.getLiteral("Remove FoodService"));
        removeFoodServiceCheckBox.setFont(editFont);
        removeFoodServiceCheckBox.setBorder(null);
        removeFoodServiceCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(removeFoodServiceCheckBox.getText()) + 20;
        removeFoodServiceCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(removeFoodServiceCheckBox);

        xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
        
        secureLoginCheckBox = new JCheckBox();
		secureLoginCheckBox.setContentAreaFilled(false);
		secureLoginCheckBox.setText(core.getLiteral("Has Secure Login"));
		secureLoginCheckBox.setFont(editFont);
		secureLoginCheckBox.setBorder(null);
        secureLoginCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(secureLoginCheckBox.getText()) + 20;
        secureLoginCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(secureLoginCheckBox);
        secureLoginCheckBox.addActionListener(new MyActionListener());

        xOffset = (int) (panelWidth * 0.35d);
        label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Tips Tender Code:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
        fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset += labelWidth + 5;
        
        tipTenderCodeLabel = new JLabel();
        settingsPanel.add(tipTenderCodeLabel);
        // An empty or null tips tender code means cash. This same test also picks the button
        // caption below, so the two must stay in step.
        tipsTenderCode = core.getTipsTenderCode();
        if(tipsTenderCode == null || tipsTenderCode.isEmpty())
        	tipTenderCodeLabel.setText(core.getLiteral("Cash"));
        else {
        	TenderCode tenderCode = core.getTenderCode(tipsTenderCode);
        	tipTenderCodeLabel.setText(tenderCode.description);
        }
        tipTenderCodeLabel.setForeground(Color.gray);
        tipTenderCodeLabel.setFont(editFont);
        tipTenderCodeLabel.setVerticalAlignment(SwingConstants.CENTER);
        fontMetrics = tipTenderCodeLabel.getFontMetrics(editFont);
        // This width is a fixed 15% of the panel, not measured from the description, so long
        // tender descriptions are clipped.
        labelWidth = (int) (panelWidth * 0.15d);
        tipTenderCodeLabel.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int) (panelWidth * 0.6d);
        
        tipTenderButton = new JButton();
        if(tipsTenderCode == null || tipsTenderCode.isEmpty())
        	tipTenderButton.setText(core.getLiteral("Set Tips Tender Other than Cash"));
        else {
        	// The flag records which action the shared button performs next. True means the next
        	// press clears the tender back to cash; false means it opens the GL account panel.
        	resetToCashTender = true;
        	tipTenderButton.setText(core.getLiteral("Reset Tips Tender Back to Cash"));
        }
        settingsPanel.add(tipTenderButton);
        tipTenderButton.setBorder(new LineBorder(Color.darkGray, 1));
        tipTenderButton.setForeground(Color.black);
        tipTenderButton.setFont(editFont);
        tipTenderButton.setVerticalAlignment(SwingConstants.CENTER);
        fontMetrics = tipTenderButton.getFontMetrics(editFont);
        int buttonWidth = (int) (panelWidth * 0.3d);
        tipTenderButton.setBounds(xOffset, yOffset, buttonWidth, 25);
        tipTenderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The panel replaces the button rather than sitting beside it. Cancel in the panel
				// restores the button.
				if(!resetToCashTender) {
					tipTenderButton.setVisible(false);
					tipsTenderPanel.setVisible(true);
				}
				else {
					// Resetting only changes the in-memory code and the captions. It does not mark
					// a restart.
					tipsTenderCode = "";
					tipTenderButton.setText(core.getLiteral("Set Tips Tender Other than Cash"));
		        	tipTenderCodeLabel.setText(core.getLiteral("Cash"));
		        	resetToCashTender = false;
				}
			}
		});
        
        tipsTenderPanel = new JPanel();
        tipsTenderPanel.setLayout(null);
		Border grayline = BorderFactory.createLineBorder(Color.gray);
        TitledBorder title = BorderFactory.createTitledBorder(grayline, "Tender GL Account");
        title.setTitleJustification(TitledBorder.CENTER);
        title.setTitleFont(editFont);
        title.setTitleColor(Color.gray);
        tipsTenderPanel.setBorder(title);
        boxWidth = (int) (panelWidth * 0.375d); 
        
        int boxHeight = (int) (panelHeight * 0.2d);
        // The panel starts 10 pixels above the button row and uses the button's x, so it is drawn
        // over the area the hidden button occupied. Its height is 20% of the pane (120 at height
        // 600), which covers the row below.
        tipsTenderPanel.setBounds(xOffset, yOffset - 10, boxWidth, boxHeight);
        settingsPanel.add(tipsTenderPanel);
        // The panel is hidden until the set-tender button is pressed.
        tipsTenderPanel.setVisible(false);

        label = new JLabel();
        tipsTenderPanel.add(label);
		label.setText(core.getLiteral("Select or define a new GL Account and press OK"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBounds(0, 20, boxWidth, 20);
        
        tipsGLAccountBox = new JComboBox();
        tipsTenderPanel.add(tipsGLAccountBox);
        tipsGLAccountBox.setFont(editFont);
        // The box is editable so a new GL account can be typed as well as picked from the list.
        tipsGLAccountBox.setEditable(true);
        tipsGLAccountBox.setBorder(null);
        // Child controls use the panel's null layout, so their coordinates are relative to the
        // panel. For example, with boxWidth 300 and boxHeight 120, the combo box sits at (45, 48)
        // and is 210 pixels wide.
        tipsGLAccountBox.setBounds((int) (boxWidth * 0.15d), (int) (boxHeight * 0.4d), (int) (boxWidth * 0.7d), 20);

        JButton okButton = new JButton(core.getLiteral("OK"));
        tipsTenderPanel.add(okButton);
        okButton.setBorder(new LineBorder(Color.darkGray, 1));
        okButton.setForeground(Color.black);
        okButton.setFont(editFont);
        okButton.setVerticalAlignment(SwingConstants.CENTER);
        buttonWidth = (int) (boxWidth * 0.2d);
        // OK and Cancel sit at 25% and 60% of the panel width, each 20% wide, which leaves a 15%
        // gap between them.
        okButton.setBounds((int) (boxWidth * 0.25d), (int) (boxHeight * 0.675d), buttonWidth, 25);
        okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Reading and applying the chosen account is left to setTipsTenderCode.
				setTipsTenderCode();
			}
		});

        JButton cancelButton = new JButton(core.getLiteral("Cancel"));
        tipsTenderPanel.add(cancelButton);
        cancelButton.setBorder(new LineBorder(Color.darkGray, 1));
        cancelButton.setForeground(Color.black);
        cancelButton.setFont(editFont);
        cancelButton.setVerticalAlignment(SwingConstants.CENTER);
        buttonWidth = (int) (boxWidth * 0.2d);
        cancelButton.setBounds((int) (boxWidth * 0.6d), (int) (boxHeight * 0.675d), buttonWidth, 25);
        cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tipsTenderPanel.setVisible(false); 
		        tipTenderButton.setVisible(true);
			}
		});

		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
		
        rightToLeftCheckBox = new JCheckBox();
        rightToLeftCheckBox.setContentAreaFilled(false);
        rightToLeftCheckBox.setText(core.getLiteral("Print Reports Right to Left"));
        rightToLeftCheckBox.setFont(editFont);
        rightToLeftCheckBox.setBorder(null);
        rightToLeftCheckBox.setForeground(Color.gray);
        // The fontMetrics value here was last taken from the tender button, which also uses
        // editFont, so the measured width matches.
        boxWidth = fontMetrics.stringWidth(rightToLeftCheckBox.getText()) + 20;
        rightToLeftCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(rightToLeftCheckBox);

        xOffset = (int) (panelWidth * 0.025d);
        yOffset += (int) (panelHeight * 0.15d);

		sectionLabel = new JLabel();
        settingsPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Socket Settings Options"));
        sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
		
		label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Socket Port:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        xOffset += labelWidth + 5;
        
		socketPortEdit = new JTextField();
        socketPortEdit.setHorizontalAlignment(JTextField.LEFT);
        settingsPanel.add(socketPortEdit);
        socketPortEdit.setFont(editFont);
        socketPortEdit.setBorder(editBorder);
        boxWidth = (int) (panelWidth * 0.1d);
        socketPortEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        // Any key press, even a navigation key, marks a restart as required. This check does not
        // look at the loadingData flag.
        socketPortEdit.addKeyListener(new MyKeyListener());
        // The focus listener selects all text, so typing replaces the old value instead of
        // appending to it.
        socketPortEdit.addFocusListener(new MyFocusListener());

		xOffset = (int) (panelWidth * 0.025d);
        yOffset += (int) (panelHeight * 0.15d);

		sectionLabel = new JLabel();
        settingsPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Tax Calculator Options"));
        sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);

        label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Tax Calculator Type:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        xOffset += labelWidth + 5;
        
        taxCalculatorTypeBox = new JComboBox();
        settingsPanel.add(taxCalculatorTypeBox);
        taxCalculatorTypeBox.setFont(editFont);
        taxCalculatorTypeBox.setBorder(null);
        taxCalculatorTypeBox.setBounds(xOffset, yOffset, 270, 20);
        // This is an item listener, so it fires for both the deselected and the selected item of
        // one change. The visibility result depends only on the current selection, so running it
        // twice is harmless.
        taxCalculatorTypeBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// The carry out controls are created after this listener is added
				if(carryOutNotTaxableCheckBox == null || carryOutTaxCodeLabel == null || carryOutTaxCodeBox == null) return;
				
		        // Selections made while data is being loaded must not count as user edits needing
		        // a restart.
		        if(!loadingData)
		    		restartRequired = true;
		        
		        // The selected item is cast to String, so the box must only hold strings. A null
		        // selection throws here.
		        String taxCalculator = (String) taxCalculatorTypeBox.getSelectedItem();
	        	// The three built-in calculators use the not-taxable checkbox. Any other
	        	// calculator uses an explicit carry-out tax code instead.
	        	if(taxCalculator.equals("TorroRio") || taxCalculator.equals("TorroRioWithAlternates") || taxCalculator.equals("TorroRioWithMaximum")) {
		        	carryOutNotTaxableCheckBox.setVisible(true);
		        	carryOutTaxCodeLabel.setVisible(false);
		        	carryOutTaxCodeBox.setVisible(false);
		        	// Hiding the tax code box also clears its selection, so a hidden code does not
		        	// remain chosen.
		        	carryOutTaxCodeBox.setSelectedIndex(-1);
		        	if(taxCalculator.equals("TorroRioWithMaximum")) {
		        		maximumTaxableAmountLabel.setVisible(true);
		        		maximumTaxableAmountEdit.setVisible(true);
		        	}
		        	else {
		        		maximumTaxableAmountLabel.setVisible(false);
		        		maximumTaxableAmountEdit.setVisible(false);
		        	}
		        }
		        else {
		        	carryOutNotTaxableCheckBox.setVisible(false);
		        	carryOutTaxCodeLabel.setVisible(true);
		        	carryOutTaxCodeBox.setVisible(true);
		        	maximumTaxableAmountLabel.setVisible(false);
		        	maximumTaxableAmountEdit.setVisible(false);
		        }
			}
		});

		xOffset = (int) (panelWidth * 0.575d);
		
        // The carry-out controls and the maximum-amount controls are created after the type box
        // listener. They stay null until here, so a selection made earlier never reaches the
        // visibility logic.
        carryOutNotTaxableCheckBox = new JCheckBox();
        carryOutNotTaxableCheckBox.setContentAreaFilled(false);
        carryOutNotTaxableCheckBox.setText(core.getLiteral("Carry Out Not Taxable"));
        carryOutNotTaxableCheckBox.setFont(editFont);
        carryOutNotTaxableCheckBox.setBorder(null);
        carryOutNotTaxableCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(carryOutNotTaxableCheckBox.getText()) + 20;
        carryOutNotTaxableCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(carryOutNotTaxableCheckBox);
        carryOutNotTaxableCheckBox.addActionListener(new MyActionListener());

        xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);

        carryOutTaxCodeLabel = new JLabel();
        settingsPanel.add(carryOutTaxCodeLabel);
        carryOutTaxCodeLabel.setText(core.getLiteral("Carry Out Tax Code:"));
        carryOutTaxCodeLabel.setForeground(Color.gray);
        carryOutTaxCodeLabel.setFont(editFont);
        carryOutTaxCodeLabel.setVerticalAlignment(SwingConstants.CENTER);
        carryOutTaxCodeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = carryOutTaxCodeLabel.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(carryOutTaxCodeLabel.getText());
        carryOutTaxCodeLabel.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset += labelWidth + 5;
        
        carryOutTaxCodeBox = new JComboBox();
        settingsPanel.add(carryOutTaxCodeBox);
        carryOutTaxCodeBox.setFont(editFont);
        carryOutTaxCodeBox.setBorder(null);
        carryOutTaxCodeBox.setBounds(xOffset, yOffset, 50, 20);
        carryOutTaxCodeBox.addActionListener(new MyActionListener());

		// The maximum-amount row reuses the carry-out tax code row's y position. The listener
		// shows only one of the two sets at a time, so they never appear together.
		xOffset = (int) (panelWidth * 0.05d);

        maximumTaxableAmountLabel = new JLabel();
        settingsPanel.add(maximumTaxableAmountLabel);
        maximumTaxableAmountLabel.setText(core.getLiteral("Max Taxable Amount:"));
        maximumTaxableAmountLabel.setForeground(Color.gray);
        maximumTaxableAmountLabel.setFont(editFont);
        maximumTaxableAmountLabel.setVerticalAlignment(SwingConstants.CENTER);
        maximumTaxableAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = maximumTaxableAmountLabel.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(maximumTaxableAmountLabel.getText());
        maximumTaxableAmountLabel.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset += labelWidth + 5;
        
        maximumTaxableAmountEdit = new JTextField();
        // The field accepts at most 7 characters, so the largest value is 9999999. An insert that
        // would exceed the limit is dropped whole rather than cut short.
        maximumTaxableAmountEdit.setDocument(new JNumberFieldLimit(7));
        maximumTaxableAmountEdit.setHorizontalAlignment(JTextField.LEFT);
        settingsPanel.add(maximumTaxableAmountEdit);
        maximumTaxableAmountEdit.setFont(editFont);
        maximumTaxableAmountEdit.setBorder(editBorder);
        boxWidth = (int) (panelWidth * 0.1d);
        maximumTaxableAmountEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        maximumTaxableAmountEdit.addKeyListener(new MyKeyListener());
        maximumTaxableAmountEdit.addFocusListener(new MyFocusListener());
	}
}
