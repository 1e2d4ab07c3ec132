/*
 * Draws one row of three printer text values in fixed columns on a white panel with a light grey
 * border. The constructor stores the strings and sizes the panel from the height of a bold
 * 12-point font. paint draws the strings on top of whatever the superclass painted, using that
 * same font.
 */
package JalviNia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class PrinterSetupPanel extends JPanel {
    Font font = null;
    Color textColor = Color.black;
    
    String printerType;
    String printerPOSName;
    String printerName;

    int panelWidth = 0;
    int panelHeight = 0;

    /**
     * The height is the font's line height plus 10, which leaves about 5 pixels above and below
     * the text. The preferred size set here replaces the 100 by 65 set in initComponents, so
     * initComponents must run first.
     */
    public PrinterSetupPanel(String printerType, String printerPOSName, String printerName, int width) {
        initComponents();
        
        font = new Font("Arial", Font.BOLD, 12);
        this.printerType = printerType;
        this.printerPOSName = printerPOSName;
        this.printerName = printerName;
        panelWidth = width;

        JLabel myLabel = new JLabel();
        FontMetrics fontMetrics = myLabel.getFontMetrics(font);
        panelHeight = fontMetrics.getHeight() + 10;

        setPreferredSize(new Dimension(panelWidth, panelHeight));
        setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
    }
    
    
    public void paint(Graphics g) {
        super.paint(g);
        Rectangle bounds = getBounds();
        double recHeight = bounds.height;

        // Cast g to Graphics2D
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g2.setFont(font);
        FontMetrics fm = g2.getFontMetrics();
        int textHeight = fm.getHeight();
        float fontFactor = textHeight / 24.0f;

        // The baseline is a fixed 20 scaled by textHeight/24, plus half of the free vertical
        // space. For instance, a text height of 15 in a 25-pixel panel gives 20*0.625 + (25-15)/2
        // = 17.5.
        float yPosition = 20f * fontFactor + (((float)recHeight - textHeight) / 2.0f);
        g2.setColor(textColor);
        g2.drawString(printerType, 10.0f, yPosition);
        // The columns start at 30% and 60% of the width passed to the constructor, not the current
        // width, so a resized panel keeps its first column positions. Each string must be non-null
        // or drawString throws.
        g2.drawString(printerPOSName, (int)(panelWidth * 0.30), yPosition);
        g2.drawString(printerName, (int)(panelWidth * 0.60), yPosition);
    }
    
    
    private void initComponents() {
        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        setPreferredSize(new java.awt.Dimension(100, 65));
        setLayout(new java.awt.BorderLayout());
    }
}
