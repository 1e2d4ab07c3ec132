/*
 * Runs a borderless, modal, multi-step dialog that offers to download setup data through core,
 * collects a serial number and password, and reports the outcome. displayScreen builds a separate
 * modal JDialog holding one null-layout panel. Each later step (getSetupInputs, showLoadingData,
 * showErrorMessage, showRestartMessage) clears that panel and lays out new labels; image labels
 * act as buttons through mouse listeners. showLoadingData Base64-encodes the entered values and
 * queues LoadSetupData, which asks core to create the setup data and branches on core's message.
 * Every No, Cancel and Okay button, and the final Yes, ends in closeSetupDialog.
 */
package JalviNia;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SetupDataReceiverScreen extends javax.swing.JDialog {
    /**
     * Supplies translated text through getLiteral, the button images, the setup download and the
     * restart. displayScreen and every later step use it, so it must be non-null before
     * displayScreen runs.
     */
    ServerCore core = null;
    /**
     * The size of the step dialog. Every layout step divides the dialog height by 10 into line
     * units, so a height of 360 gives a lineHeight of 36.
     */
    int    width = 540;
    int    height = 360;

    /**
     * The dialog the user actually sees, created by displayScreen. All later steps read its size
     * and clear downloadPanel, so they must run after displayScreen.
     */
    JDialog setupDataDialog = null;
    JPanel downloadPanel = null;

    /**
     * Created by getSetupInputs and read by showLoadingData; both stay null until the credentials
     * step has been shown.
     */
    JTextField serialNumberField = null;
    JTextField passwordField = null;

    /**
     * The owner is a new frame that is never shown, and the true flag makes this dialog modal.
     * initComponents packs the dialog, and the setSize call after it replaces the packed size with
     * 540 by 360.
     */
    public SetupDataReceiverScreen(ServerCore core) {
        super(new javax.swing.JFrame(), true);
        initComponents();

        this.core = core;
        setSize(new Dimension(width, height));
    }


    /**
     * Shows the first step: four centred lines of text and No/Yes image buttons. Because
     * setupDataDialog is modal, setVisible(true) blocks this call until closeSetupDialog hides the
     * dialog, while clicks keep being dispatched.
     */
    public void displayScreen() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Image iconImage = Utility.readImageFromJar("accupos-icon-server.png");

        setupDataDialog = new JDialog();
        setupDataDialog.setModal(true);
        setupDataDialog.setLocationRelativeTo(this);
        setupDataDialog.setSize(width, height);
        // This overrides the relative placement on the line above and centres the dialog on the
        // screen; on a 1920 by 1080 screen it lands at (690, 360).
        setupDataDialog.setLocation((screen.width-width)/2, (screen.height-height)/2);
        setupDataDialog.setIconImage(iconImage);
        setupDataDialog.setTitle(core.getLiteral("AccuServer/AccuPOS Setup"));
        // These are read back after setSize, so they are 540 and 360. lineHeight is then 36 and
        // drives every vertical position below.
        int dialogWidth = setupDataDialog.getWidth();
        int dialogHeight = setupDataDialog.getHeight();
        int lineHeight = dialogHeight/10;

        downloadPanel = new JPanel();
        // With a null layout, each child is placed only by its setBounds call; a child added
        // without bounds would have zero size and not show.
        downloadPanel.setLayout(null);
        downloadPanel.setBackground(new Color(43, 43, 43));

        setupDataDialog.add(downloadPanel);


        JLabel label1 = new JLabel();
        label1.setBounds(0, lineHeight, dialogWidth, lineHeight);
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        label1.setFont(new Font("Arial", Font.BOLD, 20));
        label1.setText(core.getLiteral("Your current AccuServer is a Demo version"));
        label1.setForeground(Color.white);
        downloadPanel.add(label1);

        JLabel label2 = new JLabel();
        // Rows are fractional multiples of lineHeight: 2.5, 3.25 and 4.0 give y values of 90, 117
        // and 144 at the default height. This sets the three 16-point lines closer together than
        // the gap below the 20-point heading.
        label2.setBounds(0, (int)(lineHeight*2.5), dialogWidth, lineHeight);
        label2.setHorizontalAlignment(SwingConstants.CENTER);
        label2.setFont(new Font("Arial", Font.BOLD, 16));
        label2.setText(core.getLiteral("Would you like to download and create your"));
        label2.setForeground(Color.white);
        downloadPanel.add(label2);

        JLabel label3 = new JLabel();
        label3.setBounds(0, (int)(lineHeight*3.25), dialogWidth, lineHeight);
        label3.setHorizontalAlignment(SwingConstants.CENTER);
        label3.setFont(new Font("Arial", Font.BOLD, 16));
        label3.setText(core.getLiteral("AccuPOS configuration based on Setup Wizard"));
        label3.setForeground(Color.white);
        downloadPanel.add(label3);

        JLabel label4 = new JLabel();
        label4.setBounds(0, (int)(lineHeight*4.0), dialogWidth, lineHeight);
        label4.setHorizontalAlignment(SwingConstants.CENTER);
        label4.setFont(new Font("Arial", Font.BOLD, 16));
        label4.setText(core.getLiteral("data you have completed?"));
        label4.setForeground(Color.white);
        downloadPanel.add(label4);

        // A failed image read jumps to the catch, so the dialog is then never made visible and the
        // exception goes to core.
        try {
            JLabel noButton = new JLabel();
            // core returns the raw bytes of the named image, which ImageIO decodes into the icon.
            byte[] imageBytes = core.getImage("No.png");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            noButton.setIcon(new ImageIcon(image));
            // The buttons are 160 by 50 pixels at x = 15% and 55% of the width, which is 81 and
            // 297 for a width of 540, both at y = 6 lines (216).
            noButton.setBounds((int)(dialogWidth*0.15), (int)(lineHeight*6.0), 160, 50);
            downloadPanel.add(noButton);

            // The action fires on mouse press rather than on a full click, as with every button
            // listener in this class.
            noButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                  closeSetupDialog();
                }
              });

            JLabel yesButton = new JLabel();
            imageBytes = core.getImage("Yes.png");
            image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            yesButton.setIcon(new ImageIcon(image));
            yesButton.setBounds((int)(dialogWidth*0.55), (int)(lineHeight*6.0), 160, 50);
            downloadPanel.add(yesButton);

            yesButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    getSetupInputs();
                }
            });

            setupDataDialog.setVisible(true);
        } catch (IOException ex) {
            core.raiseException(ex);
        }
    }


    /**
     * Second step: replaces the panel contents with a serial number field, a password field,
     * right-aligned captions, and Cancel/Accept buttons. The fields are kept in instance fields so
     * showLoadingData can read them when Accept is pressed.
     */
    private void getSetupInputs() {
        int dialogWidth = setupDataDialog.getWidth();
        int dialogHeight = setupDataDialog.getHeight();
        int lineHeight = dialogHeight/10;

        // removeAll followed by repaint clears the previous step's components from view before the
        // new ones are added; every step repeats this pair.
        downloadPanel.removeAll();
        downloadPanel.repaint();


        JLabel title = new JLabel();
        title.setBounds(0, (int)(lineHeight*1.0), dialogWidth, lineHeight);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setFont(new Font("Arial", Font.BOLD, 20));
        title.setText(core.getLiteral("Enter your Setup Wizard login info"));
        title.setForeground(Color.white);
        downloadPanel.add(title);

        JLabel label1 = new JLabel();
        // Captions end at 40% of the width (216 px) with trailing alignment, and fields start at
        // 45% (243 px), leaving a 27-pixel gap. Each caption and its field share the same y of
        // 2.75 or 4.0 lines.
        label1.setBounds(0, (int)(lineHeight*2.75), (int)(dialogWidth*0.40), (int)(lineHeight*0.75));
        label1.setHorizontalAlignment(SwingConstants.TRAILING);
        label1.setFont(new Font("Arial", Font.BOLD, 16));
        label1.setText(core.getLiteral("Serial Number:"));
        label1.setForeground(Color.white);
        downloadPanel.add(label1);

        JLabel label2 = new JLabel();
        label2.setBounds(0, (int)(lineHeight*4.0), (int)(dialogWidth*0.40), (int)(lineHeight*0.75));
        label2.setHorizontalAlignment(SwingConstants.TRAILING);
        label2.setFont(new Font("Arial", Font.BOLD, 16));
        label2.setText(core.getLiteral("Password:"));
        label2.setForeground(Color.white);
        downloadPanel.add(label2);

        serialNumberField = new JTextField();
        serialNumberField.setBounds((int)(dialogWidth*0.45), (int)(lineHeight*2.75), (int)(dialogWidth*0.35), (int)(lineHeight*0.75));
        serialNumberField.setForeground(Color.black);
        serialNumberField.setMargin(new Insets(0, 5, 0, 0));
        serialNumberField.setFont(new Font("Arial", Font.BOLD, 16));
        downloadPanel.add(serialNumberField);

        // A JPasswordField masks what is typed. It is stored in a JTextField-typed field, and
        // getText still returns its content later.
        passwordField = new JPasswordField();
        passwordField.setBounds((int)(dialogWidth*0.45), (int)(lineHeight*4.0), (int)(dialogWidth*0.35), (int)(lineHeight*0.75));
        passwordField.setForeground(Color.black);
        passwordField.setMargin(new Insets(0, 5, 0, 0));
        passwordField.setFont(new Font("Arial", Font.BOLD, 16));
        downloadPanel.add(passwordField);

        try {
            JLabel cancelButton = new JLabel();
            byte[] imageBytes = core.getImage("Cancel.png");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            cancelButton.setIcon(new ImageIcon(image));
            cancelButton.setBounds((int)(dialogWidth*0.15), (int)(lineHeight*6.0), 160, 50);
            downloadPanel.add(cancelButton);

            cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                   closeSetupDialog();
                }
            });

            JLabel acceptButton = new JLabel();
            imageBytes = core.getImage("Accept.png");
            image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            acceptButton.setIcon(new ImageIcon(image));
            acceptButton.setBounds((int)(dialogWidth*0.55), (int)(lineHeight*6.0), 160, 50);
            downloadPanel.add(acceptButton);

            acceptButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                  showLoadingData();
                }
              });

        }
        catch (IOException ex) {
            core.raiseException(ex);
        }

        // This runs even if an image failed to load, so focus still goes to the serial number
        // field.
        serialNumberField.requestFocusInWindow();
    }


    /**
     * Third step: reads and trims both fields, then encodes each one as Base64 text over its bytes
     * in the platform default charset. It then shows a wait message and queues the download. Empty
     * fields are not rejected here.
     */
    private void showLoadingData()
    {
        String serialNumber = serialNumberField.getText().trim();
        String encodedSerialNumber = new String(Base64.encode(serialNumber.getBytes()));

        String password = passwordField.getText().trim();
        String encodedPassword = new String(Base64.encode(password.getBytes()));

        int dialogWidth = setupDataDialog.getWidth();
        int dialogHeight = setupDataDialog.getHeight();
        int lineHeight = dialogHeight/10;

        downloadPanel.removeAll();
        downloadPanel.repaint();


        JLabel label1 = new JLabel();
        label1.setBounds(0, (int)(lineHeight*2.0), dialogWidth, lineHeight);
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        label1.setFont(new Font("Arial", Font.BOLD, 20));
        label1.setText(core.getLiteral("Loading Setup Wizard Data"));
        label1.setForeground(Color.white);
        downloadPanel.add(label1);

        JLabel label2 = new JLabel();
        label2.setBounds(0, (int)(lineHeight*4.0), dialogWidth, lineHeight);
        label2.setHorizontalAlignment(SwingConstants.CENTER);
        label2.setFont(new Font("Arial", Font.BOLD, 20));
        label2.setText(core.getLiteral("Please wait ..."));
        label2.setForeground(Color.white);
        downloadPanel.add(label2);

        // The panel is repainted again after the labels are added, so the wait message is
        // requested before the queued work starts.
        downloadPanel.repaint();

        LoadSetupData setupData = new LoadSetupData(encodedSerialNumber, encodedPassword);
        // invokeLater runs LoadSetupData on the event dispatch thread after events already queued,
        // so this handler returns first. The work, including its sleeps, then runs on that same
        // thread.
        SwingUtilities.invokeLater(setupData);
    }


    private void showErrorMessage(String errorType)
    {
        int dialogWidth = setupDataDialog.getWidth();
        int dialogHeight = setupDataDialog.getHeight();
        int lineHeight = dialogHeight/10;

        downloadPanel.removeAll();
        downloadPanel.repaint();

        if (errorType.equalsIgnoreCase("ConnectError")) {
            JLabel title1 = new JLabel();
            title1.setBounds(0, lineHeight, dialogWidth, lineHeight);
            title1.setHorizontalAlignment(SwingConstants.CENTER);
            title1.setFont(new Font("Arial", Font.BOLD, 20));
            title1.setText(core.getLiteral("FAILED"));
            title1.setForeground(new Color(240, 130, 160));
            downloadPanel.add(title1);

            JLabel title2 = new JLabel();
            title2.setBounds(0, lineHeight*2, dialogWidth, lineHeight);
            title2.setHorizontalAlignment(SwingConstants.CENTER);
            title2.setFont(new Font("Arial", Font.BOLD, 20));
            title2.setText(core.getLiteral("to connect to Setup server"));
            title2.setForeground(Color.white);
            downloadPanel.add(title2);

            JLabel label1 = new JLabel();
            label1.setBounds(0, (int)(lineHeight*3.5), dialogWidth, lineHeight);
            label1.setHorizontalAlignment(SwingConstants.CENTER);
            label1.setFont(new Font("Arial", Font.BOLD, 16));
            label1.setText(core.getLiteral("Please contact Tech Support"));
            label1.setForeground(Color.white);
            downloadPanel.add(label1);

            JLabel label2 = new JLabel();
            label2.setBounds(0, (int)(lineHeight*4.25), dialogWidth, lineHeight);
            label2.setHorizontalAlignment(SwingConstants.CENTER);
            label2.setFont(new Font("Arial", Font.BOLD, 16));
            label2.setText(core.getLiteral("(555) 010-0100"));
            label2.setForeground(Color.white);
            downloadPanel.add(label2);
        }
        else if (errorType.equalsIgnoreCase("SerialNumberError")) {
            JLabel title1 = new JLabel();
            title1.setBounds(0, lineHeight, dialogWidth, lineHeight);
            title1.setHorizontalAlignment(SwingConstants.CENTER);
            title1.setFont(new Font("Arial", Font.BOLD, 20));
            title1.setText(core.getLiteral("NO SETUP DATA"));
            title1.setForeground(new Color(240, 130, 160));
            downloadPanel.add(title1);

            JLabel title2 = new JLabel();
            title2.setBounds(0, lineHeight*2, dialogWidth, lineHeight);
            title2.setHorizontalAlignment(SwingConstants.CENTER);
            title2.setFont(new Font("Arial", Font.BOLD, 20));
            title2.setText(core.getLiteral("found for the serial number entered"));
            title2.setForeground(Color.WHITE);
            downloadPanel.add(title2);

            JLabel label1 = new JLabel();
            label1.setBounds(0, (int)(lineHeight*3.5), dialogWidth, lineHeight);
            label1.setHorizontalAlignment(SwingConstants.CENTER);
            label1.setFont(new Font("Arial", Font.BOLD, 16));
            label1.setText(core.getLiteral("Please check the number and enter it again,"));
            label1.setForeground(Color.white);
            downloadPanel.add(label1);

            JLabel label2 = new JLabel();
            label2.setBounds(0, (int)(lineHeight*4.25), dialogWidth, lineHeight);
            label2.setHorizontalAlignment(SwingConstants.CENTER);
            label2.setFont(new Font("Arial", Font.BOLD, 16));
            label2.setText(core.getLiteral("or contact Tech Support"));
            label2.setForeground(Color.white);
            downloadPanel.add(label2);
            
            JLabel label3 = new JLabel();
            label3.setBounds(0, (int)(lineHeight*5.0), dialogWidth, lineHeight);
            label3.setHorizontalAlignment(SwingConstants.CENTER);
            label3.setFont(new Font("Arial", Font.BOLD, 16));
            label3.setText(core.getLiteral("(555) 010-0100"));
            label3.setForeground(Color.white);
            downloadPanel.add(label3);
        }
        else if (errorType.equalsIgnoreCase("PasswordError")) {
            JLabel title1 = new JLabel();
            title1.setBounds(0, lineHeight, dialogWidth, lineHeight);
            title1.setHorizontalAlignment(SwingConstants.CENTER);
            title1.setFont(new Font("Arial", Font.BOLD, 20));
            title1.setText(core.getLiteral("INCORRECT PASSWORD"));
            title1.setForeground(new Color(240, 130, 160));
            downloadPanel.add(title1);

            JLabel title2 = new JLabel();
            title2.setBounds(0, lineHeight*2, dialogWidth, lineHeight);
            title2.setHorizontalAlignment(SwingConstants.CENTER);
            title2.setFont(new Font("Arial", Font.BOLD, 20));
            title2.setText(core.getLiteral("for the serial number entered"));
            title2.setForeground(Color.WHITE);
            downloadPanel.add(title2);

            JLabel label1 = new JLabel();
            label1.setBounds(0, (int)(lineHeight*3.5), dialogWidth, lineHeight);
            label1.setHorizontalAlignment(SwingConstants.CENTER);
            label1.setFont(new Font("Arial", Font.BOLD, 16));
            label1.setText(core.getLiteral("Please try entering your password again,"));
            label1.setForeground(Color.white);
            downloadPanel.add(label1);

            JLabel label2 = new JLabel();
            label2.setBounds(0, (int)(lineHeight*4.25), dialogWidth, lineHeight);
            label2.setHorizontalAlignment(SwingConstants.CENTER);
            label2.setFont(new Font("Arial", Font.BOLD, 16));
            label2.setText(core.getLiteral("or contact Tech Support"));
            label2.setForeground(Color.white);
            downloadPanel.add(label2);
            
            JLabel label3 = new JLabel();
            label3.setBounds(0, (int)(lineHeight*5.0), dialogWidth, lineHeight);
            label3.setHorizontalAlignment(SwingConstants.CENTER);
            label3.setFont(new Font("Arial", Font.BOLD, 16));
            label3.setText(core.getLiteral("(555) 010-0100"));
            label3.setForeground(Color.white);
            downloadPanel.add(label3);
        }
        else {
            JLabel title1 = new JLabel();
            title1.setBounds(0, lineHeight*3, dialogWidth, lineHeight);
            title1.setHorizontalAlignment(SwingConstants.CENTER);
            title1.setFont(new Font("Arial", Font.BOLD, 20));
            // Unknown messages are shown without going through getLiteral.
            title1.setText(errorType);
            title1.setForeground(new Color(240, 130, 160));
            downloadPanel.add(title1);
        }

        try {
            JLabel okButton = new JLabel();
            byte[] imageBytes = core.getImage("Okay.png");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            okButton.setIcon(new ImageIcon(image));
            // The button is centred by taking half the width minus half of the 160-pixel image,
            // 270 - 80 = 190, at 6.5 lines (234).
            okButton.setBounds((dialogWidth/2)-80, (int)(lineHeight*6.5), 160, 50);
            downloadPanel.add(okButton);

            okButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                  closeSetupDialog();
                }
            });
        }
        catch (IOException ex) {
            core.raiseException(ex);
        }
    }


    /**
     * Success step: asks whether to restart. No closes the dialog, and Yes closes it before
     * calling core's restart.
     */
    private void showRestartMessage()
    {
        int dialogWidth = setupDataDialog.getWidth();
        int dialogHeight = setupDataDialog.getHeight();
        int lineHeight = dialogHeight/10;

        downloadPanel.removeAll();
        downloadPanel.repaint();


        JLabel title = new JLabel();
        title.setBounds(0, lineHeight, dialogWidth, lineHeight);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setFont(new Font("Arial", Font.BOLD, 20));
        title.setText(core.getLiteral("Import Successful!!!"));
        title.setForeground(Color.white);
        downloadPanel.add(title);

        JLabel title1 = new JLabel();
        title1.setBounds(0, (int)(lineHeight*2.5), dialogWidth, lineHeight);
        title1.setHorizontalAlignment(SwingConstants.CENTER);
        title1.setFont(new Font("Arial", Font.BOLD, 16));
        title1.setText(core.getLiteral("All Setup configuration data was downloaded successfully."));
        title1.setForeground(Color.white);
        downloadPanel.add(title1);

        JLabel title2 = new JLabel();
        title2.setBounds(0, lineHeight*4, dialogWidth, lineHeight);
        title2.setHorizontalAlignment(SwingConstants.CENTER);
        title2.setFont(new Font("Arial", Font.BOLD, 16));
        title2.setText(core.getLiteral("Would you like to restart AccuServer?"));
        title2.setForeground(Color.white);
        downloadPanel.add(title2);

        try {
            JLabel noButton = new JLabel();
            byte[] imageBytes = core.getImage("No.png");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            noButton.setIcon(new ImageIcon(image));
            noButton.setBounds((int)(dialogWidth*0.15), lineHeight*6, 160, 50);
            downloadPanel.add(noButton);

            noButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                  closeSetupDialog();
                }
            });

            JLabel yesButton = new JLabel();
            imageBytes = core.getImage("Yes.png");
            image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            yesButton.setIcon(new ImageIcon(image));
            yesButton.setBounds((int)(dialogWidth*0.55), lineHeight*6, 160, 50);
            downloadPanel.add(yesButton);

            yesButton.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    // The dialog is hidden first, before the restart call runs.
                    closeSetupDialog();
                    core.restartAccuServer();
                }
            });

        }
        catch (IOException ex) {
            core.raiseException(ex);
        }

        setupDataDialog.setVisible(true);
    }


    /**
     * Hides the step dialog without disposing it, which ends the blocking setVisible in
     * displayScreen. mainPanel belongs to the outer dialog, not to the step dialog.
     */
    private void closeSetupDialog() {
        setupDataDialog.setVisible(false);
        mainPanel.repaint();
    }


    /**
     * Carries out the download handed over by showLoadingData, holding the credentials that are
     * already encoded.
     */
    class LoadSetupData implements Runnable {
        String serialNumber = "";
        String password = "";

        public LoadSetupData(String encodedSerialNumber, String encodedPassword)
        {
            serialNumber = encodedSerialNumber;
            password = encodedPassword;
        }


        @Override
        public void run() {
            try {
                // One-second pauses come before and after the core call. The message is read only
                // after createSetupData returns and the second pause has passed.
                Thread.sleep(1000);
                core.createSetupData(serialNumber, password);
                Thread.sleep(1000);
                String errorMsg = core.getSetupDataMessage();

                // An empty message means success and leads to the restart prompt; any non-empty
                // text is passed to showErrorMessage as the error key.
                if (!errorMsg.isEmpty())
                {
                    showErrorMessage(errorMsg);
                }
                else {
                    showRestartMessage();
                }
            }
            catch (InterruptedException ex) {
                // An interrupted sleep skips both result screens and only reports the exception to
                // core, so the wait message stays on screen.
                core.raiseException(ex);
            }
        }
    }


    /**
     * Makes this outer dialog borderless and always on top, and disposes it on close. mainPanel
     * has a zero preferred size, so pack yields a near-empty size that the constructor's setSize
     * then replaces.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);
        mainPanel.setPreferredSize(new java.awt.Dimension(0, 0));
        mainPanel.setLayout(null);
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);
        pack();
    }

    
    /**
     * Shows only the bare outer dialog with a null core and exits the JVM when the window closes.
     * displayScreen is not called, so the null core is never used here.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                SetupDataReceiverScreen dialog = new SetupDataReceiverScreen(null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }


    
    /**
     * The content panel of the outer dialog, created in initComponents and repainted when the step
     * dialog closes.
     */
    private javax.swing.JPanel mainPanel;

}
