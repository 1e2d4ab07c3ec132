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

/**
 * Configuration dialog; every edit listener sets restartRequired so the caller can tell the server
 * needs a restart once values change.
 */
public class ServerConfigScreen extends JDialog {
   ServerCore core = null;
   CompoundBorder editBorder = null;
   Font titleFont = null;
   Font editFont = null;
   FontMetrics fontMetrics = null;
   JTabbedPane tabbedPane = null;
   /**
    * Set while controls are filled from stored values, so that programmatic setSelected calls are
    * not counted as user edits.
    */
   boolean loadingData = false;
   /**
    * Set by any user edit in the dialog. Typing sets it even while loadingData is true, because
    * MyKeyListener does not check that flag.
    */
   boolean restartRequired = false;

   // outputs tab
   JPanel outputsPanel = null;
   JCheckBox hasRemoteDisplayCheckBox = null;
   JCheckBox showRemoteDisplayCheckBox = null;
   JTextField remoteDisplayHostEdit = null;
   JCheckBox hasIntegratedRemoteDisplayCheckBox = null;
   JCheckBox logIntegratedRemoteDisplayCheckBox = null;
   JTextField emailSubjectEdit = null;
   JCheckBox emailSignatureCheckBox = null;
   JCheckBox emailExceptionsCheckBox = null;
   JTextField[] emailExceptionsEdit = null;
   JPanel emailExceptionsPanel = null;

   /**
    * Selects the whole text when a field gains focus, so typing replaces the old value rather than
    * appending to it.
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
    * Marks a restart as needed on any key press, including arrows and other keys that change no
    * text.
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
    * Shared listener for check boxes that only flags a restart, and only outside data loading.
    */
   class MyActionListener implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent e) {
         if (! loadingData) {
            restartRequired = true;
         }
      }
   }

   /**
    * Builds the Outputs tab with absolute bounds. Rows advance yOffset by fixed fractions of the
    * pane height (5% inside a section, 12.5% between sections). Columns start at 5%, 35% and 55%
    * of the pane width.
    */
   private void loadOutputsPanel() {
      JLabel label;
      int boxWidth;
      int labelWidth;

      // Positions are fractions of the tabbed pane's current size, so the pane must already be
      // laid out; at size 0 every offset and width computes to 0. Example: an 800x600 pane gives
      // xOffset 20 and yOffset 15.
      int panelWidth = tabbedPane.getWidth();
      int panelHeight = tabbedPane.getHeight();

      int xOffset = (int)(panelWidth*0.025);
      int yOffset = (int)(panelHeight*0.025);

      // The two remote display sections are built only under a RemoteDisplay license; otherwise
      // their fields stay null and the email sections move up to the top.
      if (core.hasLicenseFor("RemoteDisplay")) {
         // Remote Display Options
         JLabel sectionLabel = new JLabel();

         sectionLabel = new JLabel();
         outputsPanel.add(sectionLabel);
         sectionLabel.setText(core.getLiteral("Remote Display Options"));
         sectionLabel.setForeground(Color.gray);
         sectionLabel.setFont(titleFont);
         sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
         sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

         xOffset = (int)(panelWidth*0.05);
         yOffset += (int)(panelHeight*0.05);
         hasRemoteDisplayCheckBox = new JCheckBox();
         hasRemoteDisplayCheckBox.setContentAreaFilled(false);
         hasRemoteDisplayCheckBox.setText(core.getLiteral("Has Remote Display"));
         hasRemoteDisplayCheckBox.setFont(editFont);
         hasRemoteDisplayCheckBox.setBorder(null);
         hasRemoteDisplayCheckBox.setForeground(Color.gray);
         // The check box width is the text width plus 20 pixels for the box glyph. It uses the
         // dialog's fontMetrics, which may not match editFont.
         boxWidth = fontMetrics.stringWidth(hasRemoteDisplayCheckBox.getText()) + 20;
         hasRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(hasRemoteDisplayCheckBox);
         // This box gets MyActionListener and the anonymous listener below, and both set
         // restartRequired. The extra listener adds the rule that this option and the integrated
         // one cannot both be selected.
         hasRemoteDisplayCheckBox.addActionListener(new MyActionListener());
         hasRemoteDisplayCheckBox.addActionListener(new ActionListener(){
               @Override
               public void actionPerformed(ActionEvent evt) {
                  if (! loadingData) {
                     restartRequired = true;
                  }
                  // The null check covers the time before the integrated box is built a few lines
                  // later. setSelected(false) does not fire this box's own action listeners, so
                  // the two boxes cannot bounce each other.
                  if ((hasIntegratedRemoteDisplayCheckBox != null) && hasRemoteDisplayCheckBox.isSelected()) {
                     hasIntegratedRemoteDisplayCheckBox.setSelected(false);
                  }
               }
            });

         xOffset = (int)(panelWidth*0.35);
         showRemoteDisplayCheckBox = new JCheckBox();
         showRemoteDisplayCheckBox.setContentAreaFilled(false);
         showRemoteDisplayCheckBox.setText(core.getLiteral("Show Remote Display"));
         showRemoteDisplayCheckBox.setFont(editFont);
         showRemoteDisplayCheckBox.setBorder(null);
         showRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(showRemoteDisplayCheckBox.getText()) + 20;
         showRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(showRemoteDisplayCheckBox);
         showRemoteDisplayCheckBox.addActionListener(new MyActionListener());

         xOffset = (int)(panelWidth*0.55);
         label = new JLabel();
         outputsPanel.add(label);
         label.setText(core.getLiteral("Host:"));
         label.setForeground(Color.gray);
         label.setFont(editFont);
         label.setVerticalAlignment(SwingConstants.CENTER);
         label.setHorizontalAlignment(SwingConstants.RIGHT);
         labelWidth = fontMetrics.stringWidth(label.getText());
         label.setBounds(xOffset, yOffset, labelWidth, 20);
         // The edit field starts 5 pixels after the label's measured text width.
         xOffset += labelWidth + 5;

         remoteDisplayHostEdit = new JTextField();
         remoteDisplayHostEdit.setHorizontalAlignment(SwingConstants.LEFT);
         outputsPanel.add(remoteDisplayHostEdit);
         remoteDisplayHostEdit.setFont(editFont);
         remoteDisplayHostEdit.setBorder(editBorder);
         boxWidth = (int)(panelWidth*0.25);
         remoteDisplayHostEdit.setBounds(xOffset, yOffset, boxWidth, 20);
         remoteDisplayHostEdit.addKeyListener(new MyKeyListener());
         remoteDisplayHostEdit.addFocusListener(new MyFocusListener());

         // Integrated Remote Display Options
         xOffset = (int)(panelWidth*0.025);
         yOffset += (int)(panelHeight*0.125);

         sectionLabel = new JLabel();
         outputsPanel.add(sectionLabel);
         sectionLabel.setText(core.getLiteral("Integrated Remote Display Options"));
         sectionLabel.setForeground(Color.gray);
         sectionLabel.setFont(titleFont);
         sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
         sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

         xOffset = (int)(panelWidth*0.05);
         yOffset += (int)(panelHeight*0.05);
         hasIntegratedRemoteDisplayCheckBox = new JCheckBox();
         hasIntegratedRemoteDisplayCheckBox.setContentAreaFilled(false);
         hasIntegratedRemoteDisplayCheckBox.setText(core.getLiteral("Has Integrated Remote Display"));
         hasIntegratedRemoteDisplayCheckBox.setFont(editFont);
         hasIntegratedRemoteDisplayCheckBox.setBorder(null);
         hasIntegratedRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(hasIntegratedRemoteDisplayCheckBox.getText()) + 20;
         hasIntegratedRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(hasIntegratedRemoteDisplayCheckBox);
         hasIntegratedRemoteDisplayCheckBox.addActionListener(new MyActionListener());
         // Mirror of the rule above: selecting the integrated display clears the plain remote
         // display option.
         hasIntegratedRemoteDisplayCheckBox.addActionListener(new ActionListener(){
               @Override
               public void actionPerformed(ActionEvent evt) {
                  if (! loadingData) {
                     restartRequired = true;
                  }
                  if ((hasRemoteDisplayCheckBox != null) && hasIntegratedRemoteDisplayCheckBox.isSelected()) {
                     hasRemoteDisplayCheckBox.setSelected(false);
                  }
               }
            });

         xOffset = (int)(panelWidth*0.35);
         logIntegratedRemoteDisplayCheckBox = new JCheckBox();
         logIntegratedRemoteDisplayCheckBox.setContentAreaFilled(false);
         logIntegratedRemoteDisplayCheckBox.setText(core.getLiteral("Log Remote Display Data"));
         logIntegratedRemoteDisplayCheckBox.setFont(editFont);
         logIntegratedRemoteDisplayCheckBox.setBorder(null);
         logIntegratedRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(logIntegratedRemoteDisplayCheckBox.getText()) + 20;
         logIntegratedRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(logIntegratedRemoteDisplayCheckBox);
         logIntegratedRemoteDisplayCheckBox.addActionListener(new MyActionListener());

         // Leaves a gap before the email section, which then starts just below the remote display
         // sections.
         yOffset += (int)(panelHeight*0.125);
      }

      // Email Receipt Options
      xOffset = (int)(panelWidth*0.025);

      // The email sections are always built, whether or not the license is present.
      JLabel sectionLabel = new JLabel();
      outputsPanel.add(sectionLabel);
      sectionLabel.setText(core.getLiteral("Email Receipt Options"));
      sectionLabel.setForeground(Color.gray);
      sectionLabel.setFont(titleFont);
      sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
      sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

      xOffset = (int)(panelWidth*0.05);
      // The email rows use a 7.5% step below the section title, not the 5% used in the remote
      // display sections.
      yOffset += (int)(panelHeight*0.075);

      label = new JLabel();
      outputsPanel.add(label);
      label.setText(core.getLiteral("Email Receipt Subject Line:"));
      label.setForeground(Color.gray);
      label.setFont(editFont);
      label.setVerticalAlignment(SwingConstants.CENTER);
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      labelWidth = fontMetrics.stringWidth(label.getText());
      label.setBounds(xOffset, yOffset, labelWidth, 20);
      xOffset += labelWidth + 5;

      emailSubjectEdit = new JTextField();
      emailSubjectEdit.setHorizontalAlignment(SwingConstants.LEFT);
      outputsPanel.add(emailSubjectEdit);
      emailSubjectEdit.setFont(editFont);
      emailSubjectEdit.setBorder(editBorder);
      boxWidth = (int)(panelWidth*0.25);
      emailSubjectEdit.setBounds(xOffset, yOffset, boxWidth, 20);
      emailSubjectEdit.addKeyListener(new MyKeyListener());
      emailSubjectEdit.addFocusListener(new MyFocusListener());

      xOffset = (int)(panelWidth*0.55);
      emailSignatureCheckBox = new JCheckBox();
      emailSignatureCheckBox.setContentAreaFilled(false);
      emailSignatureCheckBox.setText(core.getLiteral("Email Signature"));
      emailSignatureCheckBox.setFont(editFont);
      emailSignatureCheckBox.setBorder(null);
      emailSignatureCheckBox.setForeground(Color.gray);
      boxWidth = fontMetrics.stringWidth(emailSignatureCheckBox.getText()) + 20;
      emailSignatureCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
      outputsPanel.add(emailSignatureCheckBox);
      emailSignatureCheckBox.addActionListener(new MyActionListener());

      // Email Exception Options
      xOffset = (int)(panelWidth*0.025);
      yOffset += (int)(panelHeight*0.125);

      sectionLabel = new JLabel();
      outputsPanel.add(sectionLabel);
      sectionLabel.setText(core.getLiteral("Email Exception Options"));
      sectionLabel.setForeground(Color.gray);
      sectionLabel.setFont(titleFont);
      sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
      sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

      xOffset = (int)(panelWidth*0.05);
      yOffset += (int)(panelHeight*0.075);
      emailExceptionsCheckBox = new JCheckBox();
      emailExceptionsCheckBox.setContentAreaFilled(false);
      emailExceptionsCheckBox.setText(core.getLiteral("Email Exceptions"));
      emailExceptionsCheckBox.setFont(editFont);
      emailExceptionsCheckBox.setBorder(null);
      emailExceptionsCheckBox.setForeground(Color.gray);
      boxWidth = fontMetrics.stringWidth(emailExceptionsCheckBox.getText()) + 20;
      emailExceptionsCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
      outputsPanel.add(emailExceptionsCheckBox);
      // Uses an ItemListener, so a programmatic setSelected also shows or hides the address panel.
      // It flags a restart only when not loading.
      emailExceptionsCheckBox.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
               // The panel is created after this listener is attached, so a state change before
               // that point is ignored.
               if (emailExceptionsPanel != null) {
                  if (! loadingData) {
                     restartRequired = true;
                  }
                  if (emailExceptionsCheckBox.isSelected()) {
                     emailExceptionsPanel.setVisible(true);
                  }
                  else {
                     emailExceptionsPanel.setVisible(false);
                  }
               }
            }
         });

      xOffset = (int)(panelWidth*0.35);
      // The address panel uses absolute positioning. Its visibility is set only by the check box
      // listener, so it stays visible when the box starts out unchecked, until the box state first
      // changes.
      emailExceptionsPanel = new JPanel();
      emailExceptionsPanel.setLayout(null);
      Border grayline = BorderFactory.createLineBorder(Color.gray);
      // This title is passed as a plain string, not through core.getLiteral like the other labels,
      // so it is never translated.
      TitledBorder title = BorderFactory.createTitledBorder(grayline, "Email Exception Addresses");
      title.setTitleJustification(TitledBorder.CENTER);
      title.setTitleFont(editFont);
      title.setTitleColor(Color.gray);
      emailExceptionsPanel.setBorder(title);
      // The panel is half the pane width and 30% of the pane height. Five rows at 30-pixel spacing
      // need about 170 pixels, so on short panes the lower rows are clipped.
      boxWidth = (int)(panelWidth * 0.5);
      int boxHeight = (int)(panelHeight * 0.30);
      emailExceptionsPanel.setBounds(xOffset, yOffset, boxWidth, boxHeight);
      outputsPanel.add(emailExceptionsPanel);

      // There are always exactly five address slots, and the loop bound of 5 must match the size
      // of this array.
      emailExceptionsEdit = new JTextField[] {new JTextField(), new JTextField(), new JTextField(), new JTextField(), new JTextField()};
      for (int i = 0; i < 5; ++i) {
         JLabel emailLabel = new JLabel();
         emailExceptionsPanel.add(emailLabel);
         emailLabel.setText(""+(i+1)+":");
         emailLabel.setForeground(Color.gray);
         emailLabel.setFont(editFont);
         emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
         // Rows start at y=30 to clear the titled border, then step down 30 pixels each. The label
         // is only 10 pixels wide, so the number and colon can be cut off.
         emailLabel.setBounds(10, (i+1)*30, 10, 25);

         emailExceptionsEdit[i].setHorizontalAlignment(SwingConstants.LEFT);
         emailExceptionsEdit[i].setFont(editFont);
         emailExceptionsEdit[i].setBorder(editBorder);
         // The field is 45% of the pane width inside a panel 50% wide, starting 25 pixels in, so
         // on narrow panes it runs into the right border.
         boxWidth = (int)(panelWidth*0.45);
         emailExceptionsEdit[i].setBounds(25, (i+1)*30, boxWidth, 20);
         emailExceptionsPanel.add(emailExceptionsEdit[i]);
         // Address fields get no key listener, so editing them never sets restartRequired.
         emailExceptionsEdit[i].addFocusListener(new MyFocusListener());
      }
   }

}
