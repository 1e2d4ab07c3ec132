package JalviNia;

import AccuServerBase.ServerCore;
import POSDataObjects.PrinterConfigSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/*
 * Server configuration dialog. This code builds the printers page: the order
 * printer and shift printer sections, their headers, their lists and the cell
 * renderer that draws each printer entry.
 */
public class ServerConfigScreen extends JDialog {
  ServerCore core = null;

  Font titleFont = null;
  Font editFont = null;
  FontMetrics fontMetrics = null;
  JTabbedPane tabbedPane = null;

  boolean loadingData = false;
  boolean restartRequired = false;

  //printers page stuff
  JPanel printersPanel = null;
  JCheckBox poweredByAccuPOSCheckBox = null;

  //printers stuff
  JList printerList = null;
  JList shiftPrinterList = null;

  //values
  boolean showPoweredByAccuPOS = true;

  //flags
  boolean poweredByAccuPOSChanged = false;

  /**
   * Draws every list entry as a PrinterSetupPanel sized to a fixed width. Entries in any list
   * using this renderer must be PrinterConfigSetup objects, or the cast throws ClassCastException.
   */
  private class MyListCellRenderer extends DefaultListCellRenderer {
    int panelWidth = 0;

    MyListCellRenderer(int panelWidth) {
      this.panelWidth = panelWidth;
    }

    @Override
    public Component getListCellRendererComponent(JList list,
      Object value, int index, boolean isSelected, boolean hasFocus) {
      Color background = null;

      //each list element is drawn as a printer setup panel
      PrinterConfigSetup printerSetup = (PrinterConfigSetup) value;

      // A new panel is built on every call, so a list repaint creates one panel per visible entry.
      PrinterSetupPanel printerPanel = new PrinterSetupPanel
      (printerSetup.printerType,
        printerSetup.printerPOSName, printerSetup.printerName, panelWidth);

      // Selected entries are drawn yellow, matching the list's selection background; all other
      // entries are drawn white.
      if (isSelected) {
        background = Color.yellow;
      } else {
        background = Color.white;
      }

      printerPanel.setBackground(background);

      return printerPanel;
    }

  } //end MyListCellRenderer class

  //load printer section info
  private void loadPrinterPanel() {
    // Every position below is a fraction of the tabbed pane's current size. If the pane has not
    // been laid out yet, both values are 0 and every component collapses to the origin.
    int panelWidth = tabbedPane.getWidth();
    int panelHeight = tabbedPane.getHeight();

    // The layout is in absolute pixels, for example with an 800x600 pane. The order section label
    // sits at y=15, the button at 60, the header at 90 and the list at 120, with the list 150
    // high.
    int xOffset = (int) (panelWidth * .025);
    int yOffset = (int) (panelHeight * .025);

    JLabel sectionLabel = new JLabel();
    sectionLabel = new JLabel();
    printersPanel.add(sectionLabel);

    sectionLabel.setText(core.getLiteral("Order Printer Options"));
    sectionLabel.setForeground(Color.gray);
    sectionLabel.setFont(titleFont);
    sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
    sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .075);
    JButton newPrinterButton = new JButton("Add New Order Printer");
    printersPanel.add(newPrinterButton);
    newPrinterButton.setEnabled(true);
    newPrinterButton.setBounds(xOffset, yOffset, (int) (panelWidth * .2), 25);
    newPrinterButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        editOrderPrinterSetup(true);
      }
    });

    xOffset = (int) (panelWidth * .35);
    poweredByAccuPOSCheckBox = new JCheckBox();
    poweredByAccuPOSCheckBox.setContentAreaFilled(false);
    poweredByAccuPOSCheckBox.setText(core.getLiteral("Show Powered By AccuPOS"));
    poweredByAccuPOSCheckBox.setFont(editFont);
    poweredByAccuPOSCheckBox.setBorder(null);
    poweredByAccuPOSCheckBox.setForeground(Color.black);
    // Uses the fontMetrics already held by the dialog, before this method reassigns it below, so
    // it must be non-null here. The extra 20 pixels widen the box beyond the text width.
    int boxWidth = fontMetrics.stringWidth(poweredByAccuPOSCheckBox.getText()) + 20;
    poweredByAccuPOSCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
    printersPanel.add(poweredByAccuPOSCheckBox);
    poweredByAccuPOSCheckBox.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        // Changes made while loadingData is set come from filling in stored values. Only user
        // clicks mark the server as needing a restart.
        if (!loadingData) {
          restartRequired = true;
        }

        // The changed flag is set even during loading, so it records any change of the value, not
        // only user edits.
        showPoweredByAccuPOS = poweredByAccuPOSCheckBox.isSelected();
        poweredByAccuPOSChanged = true;
      }
    });

    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    JPanel headerPanel = new JPanel();
    // A null layout lets the setBounds calls on the header labels below take effect.
    headerPanel.setLayout(null);
    headerPanel.setBackground(Color.DARK_GRAY);
    headerPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), 30);
    headerPanel.setBorder(new LineBorder(Color.BLACK, 1));
    printersPanel.add(headerPanel);

    //these go in the header panel
    JLabel label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("Printer Type"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    // Each label re-measures its own text so its width fits the text exactly.
    fontMetrics = label.getFontMetrics(editFont);
    int labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(10, 0, labelWidth, 25);

    // Column starts at 25% and 50% of the pane width line up with the columns drawn by
    // PrinterSetupPanel in each row.
    xOffset = (int) (panelWidth * .25);

    label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("POS Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .5);

    label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);


    label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("(click on a printer below to edit)"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    // Right-aligns the hint so its right edge falls at 87.5% of the pane width. For an 800-wide
    // pane with a 200-pixel label, it starts at x=500.
    label.setBounds((int) (panelWidth * .875) - labelWidth, 0, labelWidth, 25);

    //panel for printer list
    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    JPanel borderPanel = new JPanel();
    borderPanel.setLayout(new BorderLayout());
    borderPanel.setBackground(Color.LIGHT_GRAY);
    borderPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    printerList = new JList();
    // In the NORTH slot the list keeps its preferred height, and the light gray panel fills any
    // space below it.
    borderPanel.add(printerList, BorderLayout.NORTH);
    printerList.setFont(editFont);
    printerList.setBackground(Color.LIGHT_GRAY);
    printerList.setForeground(Color.BLACK);
    printerList.setSelectionBackground(Color.yellow);
    // borderPanel's bounds were set just above, so its width is already 90% of the pane width. For
    // an 800-wide pane, each row panel is 720 - 20 = 700 wide.
    printerList.setCellRenderer(new MyListCellRenderer(borderPanel.getWidth() - 20));

    // Any press on the list opens the editor in edit mode, including a press on empty space below
    // the entries.
    printerList.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent evt) {
        editOrderPrinterSetup(false);
      }
    });

    // The scroll pane wraps borderPanel with the same bounds, so the scroll bar appears only when
    // the panel outgrows that area.
    JScrollPane scrollPanel = new JScrollPane(borderPanel);
    scrollPanel.setVerticalScrollBarPolicy
    (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    printersPanel.add(scrollPanel);
    scrollPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    // The list must exist and have its renderer set before the printer entries are loaded into it.
    setPrinterList();

    //shift printer section
    xOffset = (int) (panelWidth * .025);
    // The shift section always starts at half the pane height, whatever space the order section
    // used. With a 600-high pane it starts at 300, leaving a 30-pixel gap below the order list,
    // which ends at 270.
    yOffset = (int) (panelHeight * .5);

    sectionLabel = new JLabel();
    sectionLabel = new JLabel();
    printersPanel.add(sectionLabel);

    sectionLabel.setText(core.getLiteral("Shift Printer Options"));
    sectionLabel.setForeground(Color.gray);
    sectionLabel.setFont(titleFont);
    sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
    sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

    xOffset = (int) (panelWidth * .05);
    // The shift section has no Powered By check box, so the header follows the button after the
    // same 7.5% and 5% steps as the order section.
    yOffset += (int) (panelHeight * .075);
    JButton newShiftPrinterButton = new JButton("Add New Shift Printer");
    printersPanel.add(newShiftPrinterButton);
    newShiftPrinterButton.setEnabled(true);
    newShiftPrinterButton.setBounds(xOffset, yOffset, (int) (panelWidth * .2), 25);
    newShiftPrinterButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        editShiftPrinterSetup(true);
      }
    });

    //shift header panel
    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    JPanel shiftHeaderPanel = new JPanel();
    shiftHeaderPanel.setLayout(null);
    shiftHeaderPanel.setBackground(Color.darkGray);
    shiftHeaderPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), 30);
    shiftHeaderPanel.setBorder(new LineBorder(Color.BLACK, 1));
    printersPanel.add(shiftHeaderPanel);

    //these go in the header panel
    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("Printer Type"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .25);

    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("POS Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .5);

    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);


    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("(click on a printer below to edit)"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds((int) (panelWidth * .875) - labelWidth, 0, labelWidth, 25);

    //panel for shift printer list
    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    JPanel shiftBorderPanel = new JPanel();
    shiftBorderPanel.setLayout(new BorderLayout());
    shiftBorderPanel.setBackground(Color.LIGHT_GRAY);
    shiftBorderPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    shiftPrinterList = new JList();
    shiftBorderPanel.add(shiftPrinterList, BorderLayout.NORTH);
    shiftPrinterList.setFont(editFont);
    shiftPrinterList.setBackground(Color.LIGHT_GRAY);
    shiftPrinterList.setForeground(Color.BLACK);
    shiftPrinterList.setSelectionBackground(Color.yellow);
    // Uses the same width rule as the order list: 90% of the pane width minus 20 pixels.
    shiftPrinterList.setCellRenderer(new MyListCellRenderer(shiftBorderPanel.getWidth() - 20));

    shiftPrinterList.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent evt) {
        // Presses here open the shift printer editor, not the order printer editor.
        editShiftPrinterSetup(false);
      }
    });

    JScrollPane shiftScrollPanel = new JScrollPane(shiftBorderPanel);
    shiftScrollPanel.setVerticalScrollBarPolicy
    (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    printersPanel.add(shiftScrollPanel);
    shiftScrollPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    // Fills the shift list only after its renderer and listener are attached.
    setShiftPrinterList();

  } //end loadPrinterPanel method

} //end ServerConfigScreen class
