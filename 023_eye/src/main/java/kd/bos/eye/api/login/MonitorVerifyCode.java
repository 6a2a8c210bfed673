/*
 * Picks a four-character code once, in the constructor, using SecureRandom, and getText returns
 * that same code every time. Each call to getImage draws the unchanged code again, with fresh
 * random noise lines and colours, on a new 90 by 32 image.
 */
package kd.bos.eye.api.login;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

/**
 * A verify code: four random letters and digits drawn with noise lines on an image.
 */
public class MonitorVerifyCode {
    /**
     * The alphabet lacks 0, 1, I, O, i, l and o, so none of those can appear in a code.
     */
    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String text;

    public MonitorVerifyCode() {
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        text = sb.toString();
    }

    public String getText() {
        return text;
    }

    public BufferedImage getImage() {
        BufferedImage image = new BufferedImage(90, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 90, 32);
        for (int i = 0; i < 6; i++) {
            // Noise colours reach at most 199 per channel, while text colours stay under 120, so
            // the letters come out darker than the lines.
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(90), RANDOM.nextInt(32), RANDOM.nextInt(90), RANDOM.nextInt(32));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            // Each glyph starts 20 pixels right of the previous one from x=8, so the fourth starts
            // at 68 inside the 90-pixel width, on baseline 24 of 32.
            g.drawString(String.valueOf(text.charAt(i)), 8 + i * 20, 24);
        }
        g.dispose();
        return image;
    }
}
