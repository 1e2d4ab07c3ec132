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

/**
 * Configuration dialog whose edit fields set restartRequired when the user changes them. Changes
 * made while loadingData is true are not counted.
 */
public class ServerConfigScreen extends JDialog {
  ServerCore core = null;

  CompoundBorder editBorder = null;
  Font titleFont = null;
  Font editFont = null;
  FontMetrics fontMetrics = null;
  JTabbedPane tabbedPane = null;

  JPanel accuShiftPanel = null;

  JComboBox databaseDriverBox = null;
  JTextField databasePathEdit = null;
  JCheckBox hasAccuShiftCheckBox = null;
  JCheckBox accuShiftNGCheckBox = null;
  JComboBox accuShiftDriverBox = null;
  JPanel accuShiftPathPanel = null;
  JTextField accuShiftPathEdit = null;

  JTextField clockPOSPrinterNameEdit = null;
  JTextField clockPrinterNameEdit = null;
  JComboBox clockPrinterPOSTypeBox = null;
  JTextField clockPrinterTemplateEdit = null;
  JTextField clockPrintWidthEdit = null;
  JTextField clockPrintLengthEdit = null;

  /**
   * Selects the whole text when a field gains focus, so typing replaces the old value instead of
   * adding to it.
   */
  class MyFocusListener extends FocusAdapter {
    @Override
    public void focusGained(FocusEvent evt) {
      JTextComponent textField = (JTextComponent)evt.getSource();
      textField.requestFocus();
      textField.selectAll();
    }
  }

  class MyKeyListener implements KeyListener {
    public void keyTyped(KeyEvent e) { }
    /**
     * Any key press marks a restart as needed, including Tab and the arrow keys, because
     * keyPressed fires for every key. It does not check loadingData, since setText while loading
     * raises no key events.
     */
    public void keyPressed(KeyEvent e) { restartRequired = true; }
    public void keyReleased(KeyEvent e) { }
  }

  class MyActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Combo boxes fire actionPerformed on programmatic setSelectedItem too. The loadingData
      // guard stops filling in saved values from being counted as a user change.
      if (!loadingData) restartRequired = true;
    }
  }

  // Builds the AccuShift database section and the TimeClock printer section of the
  // configuration tab, and wires their fields to the listeners that track user edits.
  private void loadAccuShiftPanel() {
    // The tab pane must already have its final size. Every position below is a fraction of it, and
    // a zero size would stack all controls at the origin.
    int panelWidth = tabbedPane.getWidth();
    int panelHeight = tabbedPane.getHeight();
    // For an 800x600 tab this gives xOffset 20 and yOffset 30. Each later 0.075 row step adds 45
    // pixels.
    int xOffset = (int)((double)panelWidth*0.025);
    int yOffset = (int)((double)panelHeight*0.05);
    JLabel label;

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("AccuShift Database Options"));
    label.setForeground(Color.gray);
    label.setFont(titleFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);

    xOffset = (int)((double)panelWidth*0.05);
    yOffset += (int)((double)panelHeight * 0.075);

    hasAccuShiftCheckBox = new JCheckBox();
    hasAccuShiftCheckBox.setContentAreaFilled(false);
    hasAccuShiftCheckBox.setText(core.getLiteral("Has AccuShift"));
    hasAccuShiftCheckBox.setFont(editFont);
    hasAccuShiftCheckBox.setBorder(null);
    hasAccuShiftCheckBox.setForeground(Color.gray);
    // Width is the text width plus 20 for the check mark. This uses whatever fontMetrics held on
    // entry, because it is only reassigned from editFont further down.
    int boxWidth = fontMetrics.stringWidth(hasAccuShiftCheckBox.getText())+20;
    hasAccuShiftCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
    accuShiftPanel.add(hasAccuShiftCheckBox);
    hasAccuShiftCheckBox.addActionListener(new MyActionListener());
    // This reads accuShiftPathPanel when the event fires, so it is fine that the panel is created
    // after this listener. JCheckBox.setSelected does not fire actionPerformed, so code that ticks
    // this box programmatically must set the panel's visibility itself.
    hasAccuShiftCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        if (hasAccuShiftCheckBox.isSelected())
          accuShiftPathPanel.setVisible(true);
        else
          accuShiftPathPanel.setVisible(false);
      }
    });

    //accuShiftPathPanel
    xOffset = (int)((double)panelWidth*0.35);
    // The panel starts hidden and only appears while Has AccuShift is ticked. Bounds of the
    // controls added to it are relative to the panel, which is why they use y 0 rather than
    // yOffset.
    accuShiftPathPanel = new JPanel();
    accuShiftPathPanel.setOpaque(true);
    accuShiftPathPanel.setLayout(null);
    accuShiftPathPanel.setVisible(false);
    // The panel is 90% of the tab wide but starts at 35%, so its right part extends past the tab
    // edge and is clipped.
    accuShiftPathPanel.setBounds(xOffset, yOffset, (int)((double)panelWidth*0.9), (int)((double)panelHeight*0.2));
    accuShiftPanel.add(accuShiftPathPanel);

    // AccuShift NG
    accuShiftNGCheckBox = new JCheckBox();
    accuShiftNGCheckBox.setContentAreaFilled(false);
    accuShiftNGCheckBox.setText(core.getLiteral("New Generation"));
    accuShiftNGCheckBox.setFont(editFont);
    accuShiftNGCheckBox.setBorder(null);
    accuShiftNGCheckBox.setForeground(Color.gray);
    boxWidth = fontMetrics.stringWidth(accuShiftNGCheckBox.getText())+20;
    accuShiftNGCheckBox.setBounds(10, 0, boxWidth, 20);
    accuShiftPathPanel.add(accuShiftNGCheckBox);
    accuShiftNGCheckBox.addActionListener(new MyActionListener());
    accuShiftNGCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // With New Generation ticked, the AccuShift path and driver are locked. They are filled
        // from the main database settings only when the path is blank, so a path the user already
        // typed is kept.
        if (accuShiftNGCheckBox.isSelected()) {
          showAccuShiftNote();
          if (accuShiftPathEdit != null) {
            accuShiftPathEdit.setEnabled(false);
            if (accuShiftPathEdit.getText().trim().isEmpty()) {
              if (databasePathEdit != null)
                accuShiftPathEdit.setText(databasePathEdit.getText());
              // setSelectedItem here fires the driver box's MyActionListener. Outside loading,
              // this marks a restart as needed.
              if (databaseDriverBox != null)
                accuShiftDriverBox.setSelectedItem(databaseDriverBox.getSelectedItem());
            }
          }
          if (accuShiftDriverBox != null)
            accuShiftDriverBox.setEnabled(false);
        } else {
          if (accuShiftPathEdit != null)
            accuShiftPathEdit.setEnabled(true);
          if (accuShiftDriverBox != null)
            accuShiftDriverBox.setEnabled(true);
        }
      }
    });

    // AccuShift database driver box
    xOffset = (int)((double)panelWidth * 0.25);
    label = new JLabel();
    accuShiftPathPanel.add(label);
    label.setText(core.getLiteral("Database Driver:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    // From here on, all label widths are measured with editFont, the font the labels are actually
    // drawn in.
    fontMetrics = label.getFontMetrics(editFont);
    int labelWidth = fontMetrics.stringWidth(label.getText());
    // The driver label sits at 25% of the tab width inside the path panel, on the same row as the
    // New Generation box.
    label.setBounds(xOffset, 0, labelWidth, 20);
    xOffset += labelWidth + 5;

    accuShiftDriverBox = new JComboBox<>();
    accuShiftPathPanel.add(accuShiftDriverBox);
    accuShiftDriverBox.setFont(editFont);
    accuShiftDriverBox.setBorder(null);
    boxWidth = 120;
    accuShiftDriverBox.setBounds(xOffset, 0, boxWidth, 20);
    accuShiftDriverBox.addActionListener(new MyActionListener());

    // AccuShift Database Path
    label = new JLabel();
    accuShiftPathPanel.add(label);
    label.setText(core.getLiteral("Database Path:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    // For a 600-pixel tab the path row sits 39 pixels below the top of the panel. The 20-pixel
    // driver row fits above it.
    label.setBounds(10, (int)((double)panelHeight*0.065), labelWidth, 20);
    accuShiftPathEdit = new JTextField();
    accuShiftPathEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPathPanel.add(accuShiftPathEdit);
    accuShiftPathEdit.setFont(editFont);
    accuShiftPathEdit.setBorder(editBorder);
    boxWidth = (int)((double)panelWidth*0.35);
    // The edit starts 5 pixels after the label's end, because the label begins at x 10 and 10 + 5
    // = 15.
    accuShiftPathEdit.setBounds(labelWidth+15, (int)((double)panelHeight*0.065), boxWidth, 20);
    accuShiftPathEdit.addKeyListener(new MyKeyListener());
    accuShiftPathEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)((double)panelWidth*0.025);
    // Skip by the path panel's height, 20% of the tab, so the printer section starts below it even
    // while the panel is hidden.
    yOffset += (int)((double)panelHeight * 0.2);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("TimeClock Printer Options"));
    label.setForeground(Color.gray);
    label.setFont(titleFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);

    xOffset = (int)((double)panelWidth*0.05);
    yOffset += (int)((double)panelHeight * 0.075);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Name (POS name):"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPOSPrinterNameEdit = new JTextField();
    clockPOSPrinterNameEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPOSPrinterNameEdit);
    clockPOSPrinterNameEdit.setFont(editFont);
    clockPOSPrinterNameEdit.setBorder(editBorder);
    // The three printer columns start at fixed 5%, 40% and 70% of the width. Each edit follows its
    // label by 5 pixels, so a long translated label can push an edit into the next column.
    boxWidth = (int)((double)panelWidth*0.15);
    clockPOSPrinterNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPOSPrinterNameEdit.addKeyListener(new MyKeyListener());
    clockPOSPrinterNameEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)((double)panelWidth*0.4);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Printer Name:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrinterNameEdit = new JTextField();
    clockPrinterNameEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrinterNameEdit);
    clockPrinterNameEdit.setFont(editFont);
    clockPrinterNameEdit.setBorder(editBorder);
    boxWidth = (int)((double)panelWidth*0.15);
    clockPrinterNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrinterNameEdit.addKeyListener(new MyKeyListener());
    clockPrinterNameEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)((double)panelWidth*0.7);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("POS Type:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrinterPOSTypeBox = new JComboBox<>();
    accuShiftPanel.add(clockPrinterPOSTypeBox);
    clockPrinterPOSTypeBox.setFont(editFont);
    clockPrinterPOSTypeBox.setBorder(null);
    clockPrinterPOSTypeBox.setBounds(xOffset, yOffset, 100, 20);
    clockPrinterPOSTypeBox.addActionListener(new MyActionListener());

    xOffset = (int)((double)panelWidth*0.05);
    yOffset += (int)((double)panelHeight * 0.075);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Template:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrinterTemplateEdit = new JTextField();
    clockPrinterTemplateEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrinterTemplateEdit);
    clockPrinterTemplateEdit.setFont(editFont);
    clockPrinterTemplateEdit.setBorder(editBorder);
    boxWidth = (int)((double)panelWidth*0.25);
    clockPrinterTemplateEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrinterTemplateEdit.addKeyListener(new MyKeyListener());
    clockPrinterTemplateEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)((double)panelWidth*0.4);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Report Width:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrintWidthEdit = new JTextField();
    clockPrintWidthEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrintWidthEdit);
    clockPrintWidthEdit.setFont(editFont);
    clockPrintWidthEdit.setBorder(editBorder);
    // Width and length fields are only 5% of the tab wide, 40 pixels at 800. They are sized for
    // short numbers.
    boxWidth = (int)((double)panelWidth*0.05);
    clockPrintWidthEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrintWidthEdit.addKeyListener(new MyKeyListener());
    clockPrintWidthEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)((double)panelWidth*0.7);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Report Length:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrintLengthEdit = new JTextField();
    clockPrintLengthEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrintLengthEdit);
    clockPrintLengthEdit.setFont(editFont);
    clockPrintLengthEdit.setBorder(editBorder);
    boxWidth = (int)((double)panelWidth*0.05);
    clockPrintLengthEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrintLengthEdit.addKeyListener(new MyKeyListener());
    clockPrintLengthEdit.addFocusListener(new MyFocusListener());

  }
}
