/*
 * A modal-style undecorated Swing dialog that edits one printer configuration, either an order
 * printer or a shift-report printer, and writes the result back into a PrinterConfigSetup. Callers
 * set the mode and the setup, then call displayScreen, which builds the layout for that mode with
 * loadFields and fills it from the setup with loadData. The exit button runs saveData, which
 * validates the required text fields and copies all values into the setup, creating one if none
 * was given. The cancel and remove buttons only adjust the setup's changed and remove flags before
 * disposing, so the caller reads the outcome through getPrinterConfigSetup and those flags.
 */
package JalviNia;

import AccuServerBase.ServerCore;

import POSDataObjects.PrinterConfigSetup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Every field is placed by absolute bounds on a null-layout panel, with positions taken as
 * fractions of the dialog's width and height, so changing the size passed to the constructor
 * rescales the whole form.
 */
public class EditPrinterSetupScreen extends JDialog {
    ServerCore core = null;
    /**
     * Pixel size of the dialog; loadFields reads it both for setSize and for every component
     * position, so it must be positive before displayScreen.
     */
    int width = 0;
    int height = 0;
    /**
     * Chooses which of the two layouts loadFields builds and which fields loadData and saveData
     * touch; it must not change between displayScreen and the save.
     */
    boolean isOrderPrinter = true;
    /**
     * Null means a new printer: the remove button is hidden, key presses flag nothing, and
     * saveData creates the object on a successful save.
     */
    PrinterConfigSetup printerSetup = null;
    CompoundBorder editBorder = null;
    
    Font labelFont = null;
    Font titleFont = null;
    Font editFont = null;
    Font boldFont = null;
    FontMetrics fontMetrics = null;
    
    /**
     * The editors below are created by loadFields; those belonging to the other printer mode stay
     * null, so any access must follow the same isOrderPrinter branch.
     */
    JComboBox printerTypeBox = null;
    JTextField posPrinterNameEdit = null;
    JTextField printerNameEdit = null;
    JComboBox printerPOSTypeBox = null;
    JTextField printerTemplateEdit = null;
    JTextField printWidthEdit = null;
    JTextField printLengthEdit = null;
    /**
     * summarizeTaxesCheckBox is narrower still: it exists only for an order printer whose existing
     * setup has type ClientOrderPrinter, so loadData and saveData check it for null.
     */
    JCheckBox summarizeItemsCheckBox = null;
    JCheckBox summarizeTaxesCheckBox = null;
    JTextField adDelayEdit = null;
    /**
     * Always five editors when built, matching the five slots loadData and saveData index in
     * printerTipPercentage.
     */
    JTextField[] tipPercentagesEdit = null;
    JButton removeButton = null;
    JTextField serverTemplateEdit = null;
    JTextField resetTemplateEdit = null;
    
    /** Creates new form EditPrinterSetupScreen */
    public EditPrinterSetupScreen(Frame parent, boolean modal, ServerCore core, int width, int height) {
        super(new JFrame(), modal);
        
        // initComponents runs before core, width and height are assigned, so it relies on none of
        // them; the real form is built later in displayScreen.
        initComponents();
        
        this.core = core;
        this.width = width;
        this.height = height;
    }
    
    public void setOrderPrinter(boolean isOrderPrinter) {
        this.isOrderPrinter = isOrderPrinter;
    }
    
    public void setPrinterConfigSetup(PrinterConfigSetup printerSetup) {
        this.printerSetup = printerSetup;
    }
    
    public PrinterConfigSetup getPrinterConfigSetup() {
        return printerSetup;
    }
    
    /**
     * loadFields must run before loadData because loadData writes into the fields it creates, and
     * both read isOrderPrinter and printerSetup, so setOrderPrinter and setPrinterConfigSetup have
     * to be called before this.
     */
    public void displayScreen() {
        // Component creation depends on printerSetup as well as isOrderPrinter, because the
        // summarize-taxes box is only added for an existing ClientOrderPrinter setup.
        loadFields();
        
        loadData();
        
        toFront();
        // Passing null centers the dialog on the screen rather than over a parent window.
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // For a modal dialog this call blocks until one of the buttons disposes it, so the caller
        // can read getPrinterConfigSetup and its flags right after displayScreen returns.
        setVisible(true);
    }
    
    private void loadFields() {
        JLabel label = null;
        int xOffset = 0, yOffset = 0;
        int labelWidth = 0, boxWidth = 0;
        
        labelFont = new Font("Arial", Font.BOLD, 16);
        titleFont = new Font("Arial", Font.BOLD, 20);
        editFont = new Font("Arial", Font.BOLD, 12);
        // One border instance is shared by every text field: a dark gray outline with 5 pixels of
        // left padding so text does not touch the edge.
        editBorder = new CompoundBorder(new LineBorder(Color.darkGray, 1), new EmptyBorder(0, 5, 0, 0));
        
        setSize(new Dimension(width, height));
        
        mainPanel = new JPanel();
        mainPanel.setBounds(0, 0, width, height);
        mainPanel.setBorder(new LineBorder(Color.blue, 2));
        // Null layout means the setBounds calls are the only thing positioning components; nothing
        // is resized when the dialog is.
        mainPanel.setLayout(null);
        add(mainPanel);
        
        //Title label
        xOffset = (int)(width * .025);
        yOffset = (int)(height * .05);
        
        JLabel sectionLabel = new JLabel();
        sectionLabel = new JLabel();
        mainPanel.add(sectionLabel);
        if(isOrderPrinter) {
            sectionLabel.setText(core.getLiteral("Order Printer Options"));
        } else {
            sectionLabel.setText(core.getLiteral("Shift Printer Options"));
        }
        sectionLabel.setForeground(Color.gray);
        sectionLabel.setFont(titleFont);
        sectionLabel.setHorizontalAlignment(JLabel.LEFT);
        sectionLabel.setBounds(xOffset, yOffset, width - xOffset, 25);
        
        //Printer Type
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        label = new JLabel();
        mainPanel.add(label);
        label.setText(core.getLiteral("Printer Type:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setHorizontalAlignment(JLabel.RIGHT);
        // Labels are right aligned in a box 20% of the width wide starting at 5%, so for width
        // 1000 they end at x 250 and the editor starts 10 pixels later at 260.
        labelWidth = (int)(width * .2);
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int)(width * .25) + 10;
        printerTypeBox = new JComboBox();
        mainPanel.add(printerTypeBox);
        printerTypeBox.setFont(editFont);
        printerTypeBox.setBorder(null);
        boxWidth = (int)(width * .2);
        printerTypeBox.setBounds(xOffset, yOffset, boxWidth, 20);
        // The entries added depend on the mode, so loadData can only select a stored type that
        // belongs to this mode; for a non-editable combo box an unknown value leaves the first
        // entry selected.
        if(isOrderPrinter) {
            printerTypeBox.addItem("ClientOrderPrinter");
            printerTypeBox.addItem("ClientOrderPrinterVat");
        } else {
            printerTypeBox.addItem("ShiftReportPrinter");
            printerTypeBox.addItem("ShiftReportPrinterVat");
        }
        
        //POS Printer Name
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        label = new JLabel();
        mainPanel.add(label);
        label.setText(core.getLiteral("Name (POS name):"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setHorizontalAlignment(JLabel.RIGHT);
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int)(width * .25) + 10;
        posPrinterNameEdit = new JTextField();
        posPrinterNameEdit.setHorizontalAlignment(JTextField.LEFT);
        mainPanel.add(posPrinterNameEdit);
        posPrinterNameEdit.setFont(editFont);
        posPrinterNameEdit.setBorder(editBorder);
        boxWidth = (int)(width * .2);
        posPrinterNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        // Each text field gets a focus listener that selects its text and a key listener that
        // flags an existing setup as changed; the same pair is attached to every editor below.
        posPrinterNameEdit.addFocusListener(new MyFocusListener());
        posPrinterNameEdit.addKeyListener(new MyKeyListener());
        
        //Printer Name
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        label = new JLabel();
        mainPanel.add(label);
        label.setText(core.getLiteral("Printer Name:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setHorizontalAlignment(JLabel.RIGHT);
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int)(width * .25) + 10;
        printerNameEdit = new JTextField();
        printerNameEdit.setHorizontalAlignment(JTextField.LEFT);
        mainPanel.add(printerNameEdit);
        printerNameEdit.setFont(editFont);
        printerNameEdit.setBorder(editBorder);
        boxWidth = (int)(width * .2);
        printerNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        printerNameEdit.addFocusListener(new MyFocusListener());
        printerNameEdit.addKeyListener(new MyKeyListener());
        
        //Printer POS Type
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        label = new JLabel();
        mainPanel.add(label);
        label.setText(core.getLiteral("POS Type:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setHorizontalAlignment(JLabel.RIGHT);
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int)(width * .25) + 10;
        printerPOSTypeBox = new JComboBox();
        mainPanel.add(printerPOSTypeBox);
        printerPOSTypeBox.setFont(editFont);
        printerPOSTypeBox.setBorder(null);
        boxWidth = (int)(width * .1);
        printerPOSTypeBox.setBounds(xOffset, yOffset, boxWidth, 20);
        printerPOSTypeBox.addItem("PC");
        printerPOSTypeBox.addItem("Mobile");
        printerPOSTypeBox.addItem("Server");
        // Combo boxes get no key listener, so an item listener flags the change instead; it also
        // fires when loadData selects a stored POS type other than the first entry, marking the
        // setup changed on load.
        printerPOSTypeBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(printerSetup != null) {
                    printerSetup.changed = true;
                }
            }
        });
        
        //Receipt template name
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        // Order printers get one receipt template row; shift printers get two template rows, which
        // pushes every later row down by one step.
        if(isOrderPrinter) {
            label = new JLabel();
            mainPanel.add(label);
            label.setText(core.getLiteral("Receipt Template:"));
            label.setForeground(Color.gray);
            label.setFont(editFont);
            label.setVerticalAlignment(JLabel.CENTER);
            label.setHorizontalAlignment(JLabel.RIGHT);
            label.setBounds(xOffset, yOffset, labelWidth, 20);
        
            xOffset = (int)(width * .25) + 10;
            printerTemplateEdit = new JTextField();
            printerTemplateEdit.setHorizontalAlignment(JTextField.LEFT);
            mainPanel.add(printerTemplateEdit);
            printerTemplateEdit.setFont(editFont);
            printerTemplateEdit.setBorder(editBorder);
            boxWidth = (int)(width * .2);
            printerTemplateEdit.setBounds(xOffset, yOffset, boxWidth, 20);
            printerTemplateEdit.addFocusListener(new MyFocusListener());
            printerTemplateEdit.addKeyListener(new MyKeyListener());
        } else {
            label = new JLabel();
            mainPanel.add(label);
            label.setText(core.getLiteral("Server Report Template:"));
            label.setForeground(Color.gray);
            label.setFont(editFont);
            label.setVerticalAlignment(JLabel.CENTER);
            label.setHorizontalAlignment(JLabel.RIGHT);
            label.setBounds(xOffset, yOffset, labelWidth, 20);
        
            xOffset = (int)(width * .25) + 10;
            serverTemplateEdit = new JTextField();
            serverTemplateEdit.setHorizontalAlignment(JTextField.LEFT);
            mainPanel.add(serverTemplateEdit);
            serverTemplateEdit.setFont(editFont);
            serverTemplateEdit.setBorder(editBorder);
            boxWidth = (int)(width * .2);
            serverTemplateEdit.setBounds(xOffset, yOffset, boxWidth, 20);
            serverTemplateEdit.addFocusListener(new MyFocusListener());
            serverTemplateEdit.addKeyListener(new MyKeyListener());
            
            xOffset = (int)(width * .05);
            yOffset += (int)(height * .075);
            
            label = new JLabel();
            mainPanel.add(label);
            label.setText(core.getLiteral("Reset Report Template:"));
            label.setForeground(Color.gray);
            label.setFont(editFont);
            label.setVerticalAlignment(JLabel.CENTER);
            label.setHorizontalAlignment(JLabel.RIGHT);
            label.setBounds(xOffset, yOffset, labelWidth, 20);
        
            xOffset = (int)(width * .25) + 10;
            resetTemplateEdit = new JTextField();
            resetTemplateEdit.setHorizontalAlignment(JTextField.LEFT);
            mainPanel.add(resetTemplateEdit);
            resetTemplateEdit.setFont(editFont);
            resetTemplateEdit.setBorder(editBorder);
            boxWidth = (int)(width * .2);
            resetTemplateEdit.setBounds(xOffset, yOffset, boxWidth, 20);
            resetTemplateEdit.addFocusListener(new MyFocusListener());
            resetTemplateEdit.addKeyListener(new MyKeyListener());
        }
        
        //Receipt print width
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        label = new JLabel();
        mainPanel.add(label);
        label.setText(core.getLiteral("Print Width:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setHorizontalAlignment(JLabel.RIGHT);
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int)(width * .25) + 10;
        printWidthEdit = new JTextField();
        // Width, length and ad delay accept only digits and at most 5 characters, so the
        // Integer.valueOf calls in saveData see at most 99999 and cannot overflow.
        printWidthEdit.setDocument(new JNumberFieldLimit(5, "[0-9]+"));
        printWidthEdit.setHorizontalAlignment(JTextField.LEFT);
        mainPanel.add(printWidthEdit);
        printWidthEdit.setFont(editFont);
        printWidthEdit.setBorder(editBorder);
        boxWidth = (int)(width * .05);
        printWidthEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        printWidthEdit.addFocusListener(new MyFocusListener());
        printWidthEdit.addKeyListener(new MyKeyListener());
        
        //Receipt print length 
        xOffset = (int)(width * .05);
        yOffset += (int)(height * .075);
        
        label = new JLabel();
        mainPanel.add(label);
        label.setText(core.getLiteral("Print Length:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(JLabel.CENTER);
        label.setHorizontalAlignment(JLabel.RIGHT);
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int)(width * .25) + 10;
        printLengthEdit = new JTextField();
        printLengthEdit.setDocument(new JNumberFieldLimit(5, "[0-9]+"));
        printLengthEdit.setHorizontalAlignment(JTextField.LEFT);
        mainPanel.add(printLengthEdit);
        printLengthEdit.setFont(editFont);
        printLengthEdit.setBorder(editBorder);
        boxWidth = (int)(width * .05);
        printLengthEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        printLengthEdit.addFocusListener(new MyFocusListener());
        printLengthEdit.addKeyListener(new MyKeyListener());
        
        // Everything in this block exists only for order printers; shift printers end with the
        // print length row.
        if(isOrderPrinter) {
            //Ad delay
            xOffset = (int)(width * .05);
            yOffset += (int)(height * .075);
        
            label = new JLabel();
            mainPanel.add(label);
            label.setText(core.getLiteral("Ad Delay:"));
            label.setForeground(Color.gray);
            label.setFont(editFont);
            label.setVerticalAlignment(JLabel.CENTER);
            label.setHorizontalAlignment(JLabel.RIGHT);
            label.setBounds(xOffset, yOffset, labelWidth, 20);
        
            xOffset = (int)(width * .25) + 10;
            adDelayEdit = new JTextField();
            adDelayEdit.setDocument(new JNumberFieldLimit(5, "[0-9]+"));
            adDelayEdit.setHorizontalAlignment(JTextField.LEFT);
            mainPanel.add(adDelayEdit);
            adDelayEdit.setFont(editFont);
            adDelayEdit.setBorder(editBorder);
            boxWidth = (int)(width * .05);
            adDelayEdit.setBounds(xOffset, yOffset, boxWidth, 20);
            adDelayEdit.addFocusListener(new MyFocusListener());
            adDelayEdit.addKeyListener(new MyKeyListener());
        
            //Summarize items checkbox
            xOffset = (int)(width * .25) + 10;
            yOffset += (int)(height * .075);
        
            summarizeItemsCheckBox = new JCheckBox();
            mainPanel.add(summarizeItemsCheckBox);
            summarizeItemsCheckBox.setContentAreaFilled(false);
            summarizeItemsCheckBox.setText(core.getLiteral("Summarize Items"));
            summarizeItemsCheckBox.setFont(editFont);
            summarizeItemsCheckBox.setBorder(null);
            summarizeItemsCheckBox.setForeground(Color.gray);
            // The checkbox width is fitted to its text plus 20 pixels for the tick box; these
            // metrics for editFont are reused below to size the tip labels.
            fontMetrics = summarizeItemsCheckBox.getFontMetrics(editFont);
            boxWidth = fontMetrics.stringWidth(summarizeItemsCheckBox.getText()) + 20;
            summarizeItemsCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
            summarizeItemsCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(printerSetup != null) {
                        printerSetup.changed = true;
                    }
                }
            });
            
            //Summarize taxes checkbox
            if(printerSetup != null && printerSetup.printerType.equalsIgnoreCase("ClientOrderPrinter")) {
                yOffset += (int)(height * .075);
        
                summarizeTaxesCheckBox = new JCheckBox();
                mainPanel.add(summarizeTaxesCheckBox);
                summarizeTaxesCheckBox.setContentAreaFilled(false);
                summarizeTaxesCheckBox.setText(core.getLiteral("Summarize Taxes"));
                summarizeTaxesCheckBox.setFont(editFont);
                summarizeTaxesCheckBox.setBorder(null);
                summarizeTaxesCheckBox.setForeground(Color.gray);
                fontMetrics = summarizeTaxesCheckBox.getFontMetrics(editFont);
                boxWidth = fontMetrics.stringWidth(summarizeTaxesCheckBox.getText()) + 20;
                summarizeTaxesCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
                summarizeTaxesCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(printerSetup != null) {
                            printerSetup.changed = true;
                        }
                    }
                });
            }
            
            //Tip percentages
            xOffset = (int)(width * .6);
            yOffset = (int)(height * .125);
            
            JPanel tipsPctPanel = new JPanel();
            tipsPctPanel.setBounds(xOffset, yOffset, (int)(width * .175), (int)(height * .4));
            tipsPctPanel.setBorder(new LineBorder(Color.DARK_GRAY, 1));
            tipsPctPanel.setLayout(null);
            mainPanel.add(tipsPctPanel);
            
            // Inside the panel, coordinates restart at the panel's corner; rows begin at 20 and
            // step by 45 for height 600, so the five rows sit at 20, 65, 110, 155 and 200.
            yOffset = 20;
            tipPercentagesEdit = new JTextField[] { new JTextField(), new JTextField(), new JTextField(),
                                                    new JTextField(), new JTextField() };
            for(int i = 0; i < 5; i++) {
                xOffset = 20;
                label = new JLabel();
                tipsPctPanel.add(label);
                label.setText(core.getLiteral("Tip Pct") + " " + (i + 1) + ":");
                label.setForeground(Color.gray);
                label.setFont(editFont);
                label.setVerticalAlignment(JLabel.CENTER);
                label.setHorizontalAlignment(JLabel.RIGHT);
                // Each label is sized to its own text, so the editor that follows starts 5 pixels
                // after it rather than in a fixed column.
                labelWidth = fontMetrics.stringWidth(label.getText());
                label.setBounds(xOffset, yOffset, labelWidth, 20);
                
                xOffset += labelWidth + 5;
                tipPercentagesEdit[i].setHorizontalAlignment(JTextField.LEFT);
                // Tip percentages allow digits and dots with a 4 character cap, enough for a value
                // such as 12.5; they are kept as text, not parsed.
                tipPercentagesEdit[i].setDocument(new JNumberFieldLimit(4, "[0-9.]+"));
                tipsPctPanel.add(tipPercentagesEdit[i]);
                tipPercentagesEdit[i].setFont(editFont);
                tipPercentagesEdit[i].setBorder(editBorder);
                boxWidth = (int)(width * .05);
                tipPercentagesEdit[i].setBounds(xOffset, yOffset, boxWidth, 20);
                tipPercentagesEdit[i].addFocusListener(new MyFocusListener());
                tipPercentagesEdit[i].addKeyListener(new MyKeyListener());
                
                label = new JLabel();
                tipsPctPanel.add(label);
                label.setText(core.getLiteral("%"));
                label.setForeground(Color.gray);
                label.setFont(editFont);
                label.setVerticalAlignment(JLabel.CENTER);
                label.setHorizontalAlignment(JLabel.RIGHT);
                // The percent sign is placed 2 pixels to the right of the editor's right edge.
                label.setBounds(xOffset + boxWidth + 2, yOffset, 10, 20);
                
                yOffset += (int)(height * .075);
            }
        }
        
        //Exit button
        ImageIcon buttonImage = new ImageIcon(core.getImage("exit-rect-106-but.aci"));
        JButton exitButton = new JButton(buttonImage);
        mainPanel.add(exitButton);
        exitButton.setEnabled(true);
        exitButton.setBounds((int)(width * .85), (int)(height * .95), 106, 20);
        exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // A failed validation shows its message and leaves the dialog open with the user's
                // input intact.
                if(saveData()) {
                    exitScreen();
                }
            }
        });
        
        //Cancel button
        buttonImage = new ImageIcon(core.getImage("cancel-button-106x20.aci"));
        JButton cancelButton = new JButton(buttonImage);
        mainPanel.add(cancelButton);
        cancelButton.setEnabled(true);
        cancelButton.setBounds((int)(width * .7), (int)(height * .95), 106, 20);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                //Cancel any changes
                if(printerSetup != null) {
                    printerSetup.changed = false;
                    printerSetup.remove = false;
                }
                
                exitScreen();
            }
        });
        
        //Remove printer button
        buttonImage = new ImageIcon(core.getImage("remove-button-106.aci"));  
        removeButton = new JButton(buttonImage);
        mainPanel.add(removeButton);
        removeButton.setEnabled(true);
        removeButton.setBounds(10, (int)(height * .95), 106, 20);
        removeButton.setVisible(true);
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Removal skips saveData entirely: no validation runs and the edited fields are
                // discarded, leaving the caller to act on the remove flag.
                if(printerSetup != null) {
                    printerSetup.changed = true;
                    printerSetup.remove = true;
                }
                exitScreen();
            }
        });
        
        invalidate();
        repaint();
    }
    
    private void loadData() {
        // Text is copied only into editors that exist for the current mode, mirroring the branches
        // in loadFields.
        if(printerSetup != null) {
            printerTypeBox.setSelectedItem(printerSetup.printerType);
            posPrinterNameEdit.setText(printerSetup.printerPOSName);
            printerNameEdit.setText(printerSetup.printerName);
            printerPOSTypeBox.setSelectedItem(printerSetup.printerPOSType);
            // A zero or negative stored value leaves the field blank, and a blank field is skipped
            // by saveData, so such a value survives a save unchanged.
            if(printerSetup.printerPrintWidth > 0) {
                printWidthEdit.setText("" + printerSetup.printerPrintWidth);
            }
            if(printerSetup.printerPrintLength > 0) {
                printLengthEdit.setText("" + printerSetup.printerPrintLength);
            }
            if(isOrderPrinter) {
                printerTemplateEdit.setText(printerSetup.printerReceiptTemplate);
                if(printerSetup.printerAdDelay > 0) {
                    adDelayEdit.setText("" + printerSetup.printerAdDelay);
                }
                summarizeItemsCheckBox.setSelected(printerSetup.printerSummarizeItems);
                if(summarizeTaxesCheckBox != null) {
                    summarizeTaxesCheckBox.setSelected(printerSetup.printerSummarizeTaxes);
                }
                for(int i = 0; i < 5; i++) {
                    // Null entries leave the field blank; non-null ones are shown as stored, since
                    // tip percentages are kept as strings.
                    if(printerSetup.printerTipPercentage[i] != null) {
                        tipPercentagesEdit[i].setText(printerSetup.printerTipPercentage[i]);
                    }
                }
            } else {
                serverTemplateEdit.setText(printerSetup.printerServerReportTemplate);
                resetTemplateEdit.setText(printerSetup.printerResetReportTemplate);
            }
        } else {
            //Not an existing printer so hide the remove button
            removeButton.setVisible(false);
        }
    }
    
    /**
     * Returns false at the first missing required field after telling the user which one; only
     * when every check passes does it create or update printerSetup, so a failed save never alters
     * it.
     */
    private boolean saveData() {
        //Validate POS printer name
        if(posPrinterNameEdit.getText().trim().isEmpty()) {
            String configTitle = core.getLiteral("Printer Config");
            String configMsg = core.getLiteral("Printer POS Name must be defined.");
            JOptionPane.showMessageDialog(this, configMsg + "\n\n", configTitle, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        //Validate server printer name
        if(printerNameEdit.getText().trim().isEmpty()) {
            String configTitle = core.getLiteral("Printer Config");
            String configMsg = core.getLiteral("Printer Name must be defined.");
            JOptionPane.showMessageDialog(this, configMsg + "\n\n", configTitle, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // Template requirements follow the mode: one receipt template for order printers, both
        // report templates for shift printers.
        if(isOrderPrinter) {
            //Validate receipt template
            if(printerTemplateEdit.getText().trim().isEmpty()) {
                String configTitle = core.getLiteral("Printer Config");
                String configMsg = core.getLiteral("Order Printer Receipt config file must be defined.");
                JOptionPane.showMessageDialog(this, configMsg + "\n\n", configTitle, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            //Validate server report template
            if(serverTemplateEdit.getText().trim().isEmpty()) {
                String configTitle = core.getLiteral("Printer Config");
                String configMsg = core.getLiteral("Shift Printer Server Report config file must be defined.");
                JOptionPane.showMessageDialog(this, configMsg + "\n\n", configTitle, JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            //Validate reset report template
            if(resetTemplateEdit.getText().trim().isEmpty()) {
                String configTitle = core.getLiteral("Printer Config");
                String configMsg = core.getLiteral("Shift Printer Reset Report config file must be defined.");
                JOptionPane.showMessageDialog(this, configMsg + "\n\n", configTitle, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // A new setup is made only once every field passed, and is marked changed at once, because
        // no key listener could flag it while printerSetup was still null.
        if(printerSetup == null) {
            printerSetup = new PrinterConfigSetup();
            printerSetup.changed = true;
        }
        
        // A successful save always clears any earlier remove request on the same object.
        printerSetup.remove = false;
        
        // Both combo boxes always hold a selection because items were added, so the String cast
        // and trim see a value.
        printerSetup.printerType = ((String)printerTypeBox.getSelectedItem()).trim();
        printerSetup.printerPOSName = posPrinterNameEdit.getText().trim();
        printerSetup.printerName = printerNameEdit.getText().trim();
        printerSetup.printerPOSType = ((String)printerPOSTypeBox.getSelectedItem()).trim();
        // Blank numeric fields are skipped rather than written as zero, so the previous value in
        // the setup is kept; a filled field like "080" is stored as 80.
        if(printWidthEdit.getText().trim().length() > 0) {
            printerSetup.printerPrintWidth = Integer.valueOf(printWidthEdit.getText().trim());
        }
        if(printLengthEdit.getText().trim().length() > 0) {
            printerSetup.printerPrintLength = Integer.valueOf(printLengthEdit.getText().trim());
        }
        if(isOrderPrinter) {
            printerSetup.printerReceiptTemplate = printerTemplateEdit.getText().trim();
            if(adDelayEdit.getText().trim().length() > 0) {
                printerSetup.printerAdDelay = Integer.valueOf(adDelayEdit.getText().trim());
            }
            printerSetup.printerSummarizeItems = summarizeItemsCheckBox.isSelected();
            // The summarize-taxes value is written only when its checkbox was built, leaving the
            // setup's previous value otherwise.
            if(summarizeTaxesCheckBox != null) {
                printerSetup.printerSummarizeTaxes = summarizeTaxesCheckBox.isSelected();
            }
            for(int i = 0; i < 5; i++) {
                // An emptied tip field does not clear the stored percentage; only non-blank
                // entries overwrite their slot.
                if(!tipPercentagesEdit[i].getText().trim().isEmpty()) {
                    printerSetup.printerTipPercentage[i] = tipPercentagesEdit[i].getText().trim();
                }
            }
        } else {
            printerSetup.printerServerReportTemplate = serverTemplateEdit.getText().trim();
            printerSetup.printerResetReportTemplate = resetTemplateEdit.getText().trim();
        }
        
        return true;
    }
    
    /**
     * All three buttons leave through here; disposing also ends the blocking setVisible call of a
     * modal dialog.
     */
    private void exitScreen() {
        dispose();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds only an empty, undecorated, always-on-top shell; loadFields later supplies the
        // visible content and the real size.
        mainPanel = new JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);

        mainPanel.setPreferredSize(new Dimension(0, 0));
        mainPanel.setLayout(null);
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * Standalone launcher that shows the empty shell at 400 by 600 with a null core; it does not
     * call displayScreen, so no fields are built.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                EditPrinterSetupScreen dialog = new EditPrinterSetupScreen(new JFrame(), true, null, 400, 600);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing this test dialog ends the whole JVM.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    
    private JPanel mainPanel;
    
    /**
     * Selecting all text on focus lets a typed value replace the old one instead of being appended
     * to it.
     */
    class MyFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent evt) {
            final JTextComponent textField = (JTextComponent) evt.getSource();
            
            textField.requestFocus();
            textField.selectAll();
        }
    }
    
    /**
     * Any key pressed in a text field, including navigation keys such as Tab or arrows, marks an
     * existing setup as changed; it does not compare old and new text.
     */
    class MyKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
        }
        
        @Override
        public void keyPressed(KeyEvent e) {
            if(printerSetup != null) {
                printerSetup.changed = true;
            }
        }
        
        @Override
        public void keyReleased(KeyEvent e) {
        }
    }
    
    /**
     * Document for numeric fields that takes only text of the characters given to the constructor
     * (digits for widths, lengths and delays; digits and dots for tip percentages) and caps the
     * total text length at the limit given with them.
     */
    public class JNumberFieldLimit extends PlainDocument {
        /**
         * Maximum total characters the field may hold after an insertion.
         */
        private int limit;
        /**
         * A regular expression that each inserted string must match in full, as String.matches
         * requires.
         */
        private String allowed;

        JNumberFieldLimit(int limit, String allowed) {
            this.limit = limit;
            this.allowed = allowed;
        }

        @Override
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            // Null or empty insertions are ignored silently rather than passed to the superclass.
            if(str == null || str.equals("")) {
                return;
            } else if(!str.matches(allowed)) {
                return;
            }

            // An insertion that would exceed the limit is rejected entirely, not truncated: with
            // "123" in a 5 character field, pasting "456" gives 6 and nothing is inserted, while
            // "45" is accepted.
            if((getLength() + str.length()) <= limit) {
                super.insertString(offset, str, attr);
            }
        }
    }
}
