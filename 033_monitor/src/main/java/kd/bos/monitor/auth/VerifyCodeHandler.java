/*
 * Keeps issued codes in a static map from a cookie id to the pair of code text and issue time.
 * handle creates the code and the image, and checkVerifyCode is the only reader.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Draws a four-character verify code as a PNG and keeps it for five minutes under a cookie of
 * the browser's; the login checks it once (right or wrong, a code is used up).
 */
public class VerifyCodeHandler implements HttpHandler {
    static final String VERIFY_COOKIE = "monitorVerifyId";
    /**
     * Has 32 characters, without I, O, 0 or 1, giving 32^4 = 1,048,576 possible codes.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long TIMEOUT_MS = 5L * 60 * 1000;
    /**
     * Id to {code, issue millis as text}.
     */
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        long now = System.currentTimeMillis();
        // Each new request first purges codes older than five minutes, so the map only grows with
        // recent requests.
        codes.values().removeIf(v -> now - Long.parseLong(v[1]) > TIMEOUT_MS);
        String id = UUID.randomUUID().toString().replace("-", "");
        codes.put(id, new String[] { code.toString(), String.valueOf(now) });

        BufferedImage image = new BufferedImage(90, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 90, 32);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // The characters sit at x = 8, 28, 48, 68 with baselines from 22 to 26. Each colour
            // channel stays below 150, so the text is darker than the white background.
            g.drawString(String.valueOf(code.charAt(i)), 8 + i * 20, 24 + random.nextInt(5) - 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] bytes = out.toByteArray();
        exchange.getResponseHeaders().add("Set-Cookie", VERIFY_COOKIE + "=" + id + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        // no-store makes the browser fetch a new image, and with it a new id, each time.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static boolean checkVerifyCode(String id, String code) {
        if (id == null || code == null) {
            return false;
        }
        // Removing the code before comparing makes each code single-use, right or wrong.
        String[] saved = codes.remove(id);
        // A code expires after exactly five minutes, with the boundary included. The comparison
        // ignores case and surrounding spaces in the input.
        return saved != null && System.currentTimeMillis() - Long.parseLong(saved[1]) <= TIMEOUT_MS
                && saved[0].equalsIgnoreCase(code.trim());
    }
}
