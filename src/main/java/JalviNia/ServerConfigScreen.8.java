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
import javax.swing.ButtonGroup;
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
 * Configuration dialog. restartRequired records whether the user has changed any setting since the
 * data was loaded, and loadingData suppresses that flag while values are being filled in from
 * code.
 */
public class ServerConfigScreen extends JDialog {
    ServerCore core = null;
    CompoundBorder editBorder = null;
    Font titleFont = null;
    Font editFont = null;
    FontMetrics fontMetrics = null;
    JTabbedPane tabbedPane = null;
    boolean loadingData = false;
    boolean restartRequired = false;
    JPanel optionalPanel = null;
    JCheckBox hasAccountingCheckBox = null;
    JComboBox integratorTypeBox = null;
    JLabel integratorPathLabel = null;
    JTextField integratorPathEdit = null;
    JCheckBox updateItemPricesCheckBox = null;
    JCheckBox skipItemsover20CheckBox = null;
    JCheckBox summarizeCashSalesCheckBox = null;
    JCheckBox updateItemTypesCheckBox = null;
    JCheckBox useAutomatedTaxCheckBox = null;
    JCheckBox hasLoyaltyHandlerCheckBox = null;
    JTextField loyaltyMerchantIdEdit = null;
    JTextField loyaltyLocationEdit = null;
    JTextField loyaltyCompReasonEdit = null;
    JCheckBox hasComoLoyaltyCheckBox = null;
    JTextField comoLoyaltyMerchantIdEdit = null;
    JTextField comoLoyaltyLocationEdit = null;
    JCheckBox useComoCreditsCheckBox = null;
    JCheckBox useComoPointsCheckBox = null;

    /**
     * Selects the whole text when a field gains focus, so typing replaces the old value instead of
     * being inserted into it.
     */
    class MyFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent evt) {
            JTextComponent textField = (JTextComponent)evt.getSource();
            textField.requestFocus();
            textField.selectAll();
        }
    }

    /**
     * Any key press in a field sets restartRequired, including keys that leave the text unchanged,
     * such as arrows or Tab. Unlike MyActionListener, this does not check loadingData, so it
     * relies on programmatic setText not producing key events.
     */
    class MyKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            restartRequired = true;
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
    }

    /**
     * Shared by check boxes and the combo box. Events fired while loadingData is true, such as a
     * combo selection set during loading, do not mark a restart as required.
     */
    class MyActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!loadingData)
                restartRequired = true;
        }
    }

    /**
     * Builds the optional-settings tab with absolute pixel bounds derived from the tabbed pane's
     * current size. The pane must already be sized, and core, optionalPanel, the fonts, editBorder
     * and fontMetrics must be set before this runs. Otherwise the layout collapses to zero or the
     * first stringWidth call fails. The bounds only take effect if optionalPanel has no layout
     * manager.
     */
    private void loadOptionalPanel() {
        // Positions scale with the pane. For an 800x600 pane, the start is x=20, y=30, each row
        // adds 45 pixels and each section gap adds 90.
        int panelWidth = tabbedPane.getWidth();
        int panelHeight = tabbedPane.getHeight();
        int xOffset = (int)(panelWidth * 0.025);
        int yOffset = (int)(panelHeight * 0.05);
        // The integrator section is built only under this license. Without it, the integrator
        // fields stay null and the loyalty section starts at the top of the panel.
        if (core.hasLicenseFor("AccountingIntegration")) {
            JLabel sectionLabel = new JLabel();
            sectionLabel = new JLabel();
            optionalPanel.add(sectionLabel);
            sectionLabel.setText(core.getLiteral("Integrator Options"));
            sectionLabel.setForeground(Color.gray);
            sectionLabel.setFont(titleFont);
            sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
            sectionLabel.setBounds(xOffset,yOffset,panelWidth-xOffset,25);

            xOffset = (int)(panelWidth * 0.05);
            yOffset += (int)(panelHeight * 0.075);
            hasAccountingCheckBox = new JCheckBox();
            hasAccountingCheckBox.setContentAreaFilled(false);
            hasAccountingCheckBox.setText(core.getLiteral("Has Accounting"));
            hasAccountingCheckBox.setFont(editFont);
            hasAccountingCheckBox.setBorder(null);
            hasAccountingCheckBox.setForeground(Color.gray);
            // This uses the fontMetrics field as it stood on entry. The next row replaces it with
            // metrics for editFont, which every later width then uses.
            int boxWidth = fontMetrics.stringWidth(hasAccountingCheckBox.getText()) + 20;
            hasAccountingCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
            optionalPanel.add(hasAccountingCheckBox);
            hasAccountingCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.25);
            JLabel label = new JLabel();
            optionalPanel.add(label);
            label.setText(core.getLiteral("Integrator Type:"));
            label.setForeground(Color.gray);
            label.setFont(editFont);
            label.setVerticalAlignment(SwingConstants.CENTER);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            // From here on, widths are measured with editFont, which is the font the labels and
            // boxes are drawn in.
            fontMetrics = label.getFontMetrics(editFont);
            int labelWidth = fontMetrics.stringWidth(label.getText());
            label.setBounds(xOffset,yOffset,labelWidth,20);
            // Each edit control starts 5 pixels to the right of its label's measured text width.
            xOffset +=  (labelWidth + 5);
            integratorTypeBox = new JComboBox<String>();
            optionalPanel.add(integratorTypeBox);
            integratorTypeBox.setFont(editFont);
            integratorTypeBox.setBorder(null);
            boxWidth = (int)(panelWidth * 0.25);
            integratorTypeBox.setBounds(xOffset,yOffset,boxWidth,20);
            integratorTypeBox.addActionListener(new MyActionListener());
            // Shows only the controls that apply to the selected integrator type. The null checks
            // are needed because this listener is attached before the check boxes and path
            // controls below are created, so an early event would find them unset. Type names are
            // compared ignoring case, and any type not matched here falls into the last branch.
            integratorTypeBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!loadingData)
                        restartRequired = true;
                    // This cast assumes the combo box holds only String items.
                    String integratorType = (String) integratorTypeBox.getSelectedItem();
                    // For this type, every optional integrator control is hidden. Only the
                    // accounting flag, the type and the price option remain visible.
                    if (integratorType.equalsIgnoreCase("Sage Live")) {
                        if (skipItemsover20CheckBox != null)
                            skipItemsover20CheckBox.setVisible(false);
                        if (summarizeCashSalesCheckBox != null)
                            summarizeCashSalesCheckBox.setVisible(false);
                        if (updateItemTypesCheckBox != null)
                            updateItemTypesCheckBox.setVisible(false);
                        if (useAutomatedTaxCheckBox != null)
                            useAutomatedTaxCheckBox.setVisible(false);
                        if (integratorPathLabel != null)
                            integratorPathLabel.setVisible(false);
                        if (integratorPathEdit != null)
                            integratorPathEdit.setVisible(false);
                    }
                    else if (integratorType.equalsIgnoreCase("QuickBooks Online")) {
                        if (skipItemsover20CheckBox != null)
                            skipItemsover20CheckBox.setVisible(false);
                        if (summarizeCashSalesCheckBox != null)
                            summarizeCashSalesCheckBox.setVisible(true);
                        if (updateItemTypesCheckBox != null)
                            updateItemTypesCheckBox.setVisible(true);
                        if (useAutomatedTaxCheckBox != null)
                            useAutomatedTaxCheckBox.setVisible(true);
                        if (integratorPathLabel != null)
                            integratorPathLabel.setVisible(false);
                        if (integratorPathEdit != null)
                            integratorPathEdit.setVisible(false);
                    }
                    else {
                        if (skipItemsover20CheckBox != null)
                            skipItemsover20CheckBox.setVisible(true);
                        if (summarizeCashSalesCheckBox != null)
                            summarizeCashSalesCheckBox.setVisible(true);
                        if (updateItemTypesCheckBox != null)
                            updateItemTypesCheckBox.setVisible(false);
                        if (useAutomatedTaxCheckBox != null)
                            useAutomatedTaxCheckBox.setVisible(false);
                        if (integratorPathLabel != null)
                            integratorPathLabel.setVisible(true);
                        if (integratorPathEdit != null)
                            integratorPathEdit.setVisible(true);
                    }
                }
            });

            // This box sits on the same row as the type combo, in the right-hand column at 65% of
            // the width.
            xOffset = (int)(panelWidth * 0.65);
            updateItemTypesCheckBox = new JCheckBox();
            updateItemTypesCheckBox.setContentAreaFilled(false);
            updateItemTypesCheckBox.setText(core.getLiteral("Do Not Update Item Types"));
            updateItemTypesCheckBox.setFont(editFont);
            updateItemTypesCheckBox.setBorder(null);
            updateItemTypesCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(updateItemTypesCheckBox.getText()) + 20;
            updateItemTypesCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(updateItemTypesCheckBox);
            updateItemTypesCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.05);
            yOffset += (int)(panelHeight * 0.075);
            updateItemPricesCheckBox = new JCheckBox();
            updateItemPricesCheckBox.setContentAreaFilled(false);
            updateItemPricesCheckBox.setText(core.getLiteral("Update Item Prices"));
            updateItemPricesCheckBox.setFont(editFont);
            updateItemPricesCheckBox.setBorder(null);
            updateItemPricesCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(updateItemPricesCheckBox.getText()) + 20;
            updateItemPricesCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(updateItemPricesCheckBox);
            updateItemPricesCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.35);
            summarizeCashSalesCheckBox = new JCheckBox();
            summarizeCashSalesCheckBox.setContentAreaFilled(false);
            summarizeCashSalesCheckBox.setText(core.getLiteral("Summarize All Cash Sales"));
            summarizeCashSalesCheckBox.setFont(editFont);
            summarizeCashSalesCheckBox.setBorder(null);
            summarizeCashSalesCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(summarizeCashSalesCheckBox.getText()) + 20;
            summarizeCashSalesCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(summarizeCashSalesCheckBox);
            summarizeCashSalesCheckBox.addActionListener(new MyActionListener());

            // Automated tax and the skip option below share the same row and the same 65% column.
            // The type listener above never shows both at once, and keeping that rule stops them
            // from overlapping.
            xOffset = (int)(panelWidth * 0.65);
            useAutomatedTaxCheckBox = new JCheckBox();
            useAutomatedTaxCheckBox.setContentAreaFilled(false);
            useAutomatedTaxCheckBox.setText(core.getLiteral("Use Automated Tax"));
            useAutomatedTaxCheckBox.setFont(editFont);
            useAutomatedTaxCheckBox.setBorder(null);
            useAutomatedTaxCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(useAutomatedTaxCheckBox.getText()) + 20;
            useAutomatedTaxCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(useAutomatedTaxCheckBox);
            useAutomatedTaxCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.65);
            skipItemsover20CheckBox = new JCheckBox();
            skipItemsover20CheckBox.setContentAreaFilled(false);
            skipItemsover20CheckBox.setText(core.getLiteral("Skip Items over 20"));
            skipItemsover20CheckBox.setFont(editFont);
            skipItemsover20CheckBox.setBorder(null);
            skipItemsover20CheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(skipItemsover20CheckBox.getText()) + 20;
            skipItemsover20CheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(skipItemsover20CheckBox);
            skipItemsover20CheckBox.addActionListener(new MyActionListener());

            // The path row is the last row of the integrator section. Its visibility follows the
            // integrator type.
            xOffset = (int)(panelWidth * 0.05);
            yOffset += (int)(panelHeight * 0.075);
            integratorPathLabel = new JLabel();
            optionalPanel.add(integratorPathLabel);
            integratorPathLabel.setText(core.getLiteral("Path:"));
            integratorPathLabel.setForeground(Color.gray);
            integratorPathLabel.setFont(editFont);
            integratorPathLabel.setVerticalAlignment(SwingConstants.CENTER);
            integratorPathLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            labelWidth = fontMetrics.stringWidth(integratorPathLabel.getText());
            integratorPathLabel.setBounds(xOffset,yOffset,labelWidth,20);
            xOffset +=  (labelWidth + 5);
            integratorPathEdit = new JTextField();
            integratorPathEdit.setHorizontalAlignment(SwingConstants.LEFT);
            optionalPanel.add(integratorPathEdit);
            integratorPathEdit.setFont(editFont);
            integratorPathEdit.setBorder(editBorder);
            boxWidth = (int)(panelWidth * 0.25);
            integratorPathEdit.setBounds(xOffset,yOffset,boxWidth,20);
            integratorPathEdit.addKeyListener(new MyKeyListener());
            integratorPathEdit.addFocusListener(new MyFocusListener());
            // This default is set directly. It fires no key events, so it does not mark a restart
            // as required.
            integratorPathEdit.setText("C:\\accupos");

            // A double row step leaves a gap before the next section. For a 600-pixel-high pane,
            // that is 90 pixels.
            yOffset += (int)(panelHeight * 0.15);
        }

        // The loyalty sections are always built, whether or not the integrator license is present.
        xOffset = (int)(panelWidth * 0.025);
        JLabel sectionLabel = new JLabel();
        sectionLabel = new JLabel();
        optionalPanel.add(sectionLabel);
        sectionLabel.setText(core.getLiteral("Loyalty Handler Options"));
        sectionLabel.setForeground(Color.gray);
        sectionLabel.setFont(titleFont);
        sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset,yOffset,panelWidth-xOffset,25);

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        hasLoyaltyHandlerCheckBox = new JCheckBox();
        hasLoyaltyHandlerCheckBox.setContentAreaFilled(false);
        hasLoyaltyHandlerCheckBox.setText(core.getLiteral("Has Loyalty Handler"));
        hasLoyaltyHandlerCheckBox.setFont(editFont);
        hasLoyaltyHandlerCheckBox.setBorder(null);
        hasLoyaltyHandlerCheckBox.setForeground(Color.gray);
        // This width is the check box text width plus 20 pixels for the box icon. The merchant ID
        // field below reuses this same value, so its width follows the length of this caption
        // rather than the 25% used by the other fields.
        int boxWidth = fontMetrics.stringWidth(hasLoyaltyHandlerCheckBox.getText()) + 20;
        hasLoyaltyHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        optionalPanel.add(hasLoyaltyHandlerCheckBox);
        hasLoyaltyHandlerCheckBox.addActionListener(new MyActionListener());

        xOffset = (int)(panelWidth * 0.5);
        JLabel label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Merchant ID:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        int labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        loyaltyMerchantIdEdit = new JTextField();
        loyaltyMerchantIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(loyaltyMerchantIdEdit);
        loyaltyMerchantIdEdit.setFont(editFont);
        loyaltyMerchantIdEdit.setBorder(editBorder);
        // The width here is still the check box width computed above.
        loyaltyMerchantIdEdit.setBounds(xOffset,yOffset,boxWidth,20);
        loyaltyMerchantIdEdit.addKeyListener(new MyKeyListener());
        loyaltyMerchantIdEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Location:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        loyaltyLocationEdit = new JTextField();
        loyaltyLocationEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(loyaltyLocationEdit);
        loyaltyLocationEdit.setFont(editFont);
        loyaltyLocationEdit.setBorder(editBorder);
        // From here on, the width is a quarter of the pane, and the comp reason field on this row
        // uses the same value.
        boxWidth = (int)(panelWidth * 0.25);
        loyaltyLocationEdit.setBounds(xOffset,yOffset,boxWidth,20);
        loyaltyLocationEdit.addKeyListener(new MyKeyListener());
        loyaltyLocationEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.5);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Comp Reason:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        loyaltyCompReasonEdit = new JTextField();
        loyaltyCompReasonEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(loyaltyCompReasonEdit);
        loyaltyCompReasonEdit.setFont(editFont);
        loyaltyCompReasonEdit.setBorder(editBorder);
        loyaltyCompReasonEdit.setBounds(xOffset,yOffset,boxWidth,20);
        loyaltyCompReasonEdit.addKeyListener(new MyKeyListener());
        loyaltyCompReasonEdit.addFocusListener(new MyFocusListener());

        // Leaves a section gap after the loyalty rows before the second loyalty section.
        xOffset = (int)(panelWidth * 0.025);
        yOffset += (int)(panelHeight * 0.15);
        sectionLabel = new JLabel();
        sectionLabel = new JLabel();
        optionalPanel.add(sectionLabel);
        sectionLabel.setText(core.getLiteral("Como Loyalty Handler Options"));
        sectionLabel.setForeground(Color.gray);
        sectionLabel.setFont(titleFont);
        sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset,yOffset,panelWidth-xOffset,25);

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        hasComoLoyaltyCheckBox = new JCheckBox();
        hasComoLoyaltyCheckBox.setContentAreaFilled(false);
        hasComoLoyaltyCheckBox.setText(core.getLiteral("Has Como Loyalty Handler"));
        hasComoLoyaltyCheckBox.setFont(editFont);
        hasComoLoyaltyCheckBox.setBorder(null);
        hasComoLoyaltyCheckBox.setForeground(Color.gray);
        // The merchant ID field below again takes its width from this check box caption.
        boxWidth = fontMetrics.stringWidth(hasComoLoyaltyCheckBox.getText()) + 20;
        hasComoLoyaltyCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        optionalPanel.add(hasComoLoyaltyCheckBox);
        hasComoLoyaltyCheckBox.addActionListener(new MyActionListener());

        xOffset = (int)(panelWidth * 0.5);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Merchant ID:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        comoLoyaltyMerchantIdEdit = new JTextField();
        comoLoyaltyMerchantIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(comoLoyaltyMerchantIdEdit);
        comoLoyaltyMerchantIdEdit.setFont(editFont);
        comoLoyaltyMerchantIdEdit.setBorder(editBorder);
        comoLoyaltyMerchantIdEdit.setBounds(xOffset,yOffset,boxWidth,20);
        comoLoyaltyMerchantIdEdit.addKeyListener(new MyKeyListener());
        comoLoyaltyMerchantIdEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Location:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        comoLoyaltyLocationEdit = new JTextField();
        comoLoyaltyLocationEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(comoLoyaltyLocationEdit);
        comoLoyaltyLocationEdit.setFont(editFont);
        comoLoyaltyLocationEdit.setBorder(editBorder);
        // Reset to a quarter of the pane for the location field only. The two check boxes that
        // follow compute their own widths.
        boxWidth = (int)(panelWidth * 0.25);
        comoLoyaltyLocationEdit.setBounds(xOffset,yOffset,boxWidth,20);
        comoLoyaltyLocationEdit.addKeyListener(new MyKeyListener());
        comoLoyaltyLocationEdit.addFocusListener(new MyFocusListener());

        // Credits and points share the location row, at the 50% and 75% columns.
        xOffset = (int)(panelWidth * 0.5);
        useComoCreditsCheckBox = new JCheckBox();
        useComoCreditsCheckBox.setContentAreaFilled(false);
        useComoCreditsCheckBox.setText(core.getLiteral("Use Credits"));
        useComoCreditsCheckBox.setFont(editFont);
        useComoCreditsCheckBox.setBorder(null);
        useComoCreditsCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(useComoCreditsCheckBox.getText()) + 20;
        useComoCreditsCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
        optionalPanel.add(useComoCreditsCheckBox);
        useComoCreditsCheckBox.addActionListener(new MyActionListener());

        xOffset = (int)(panelWidth * 0.75);
        useComoPointsCheckBox = new JCheckBox();
        useComoPointsCheckBox.setContentAreaFilled(false);
        useComoPointsCheckBox.setText(core.getLiteral("Use Points"));
        useComoPointsCheckBox.setFont(editFont);
        useComoPointsCheckBox.setBorder(null);
        useComoPointsCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(useComoPointsCheckBox.getText()) + 20;
        useComoPointsCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
        optionalPanel.add(useComoPointsCheckBox);
        useComoPointsCheckBox.addActionListener(new MyActionListener());
        // The group makes credits and points mutually exclusive: selecting one clears the other.
        // Once either has been selected, a user click cannot clear both again. Only code calling
        // clearSelection on this group could do that, and the group is a local variable, so it is
        // not kept after this method returns.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(useComoCreditsCheckBox);
        buttonGroup.add(useComoPointsCheckBox);
    }
}
