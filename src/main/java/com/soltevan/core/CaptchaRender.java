/*
 * Renders a 90 by 30 JPEG captcha and stores its four-character code in the session under one
 * fixed key. validate reads and removes that same key, so each code can be checked only once, and
 * a new image replaces any earlier code.
 */
package com.soltevan.core;

import com.jfinal.core.Controller;
import com.jfinal.render.Render;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * 验证码图片：随机4位码画成图片，码存入session
 */
public class CaptchaRender extends Render {

	private static final String SESSION_KEY = "_captcha_";
	/**
	 * Pool of 30 characters, so a four-character code has 30^4 = 810,000 combinations.
	 */
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXY3456789";
	private static final SecureRandom random = new SecureRandom();

	@Override
	public void render() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		// The code is stored before drawing, so it is in the session even if writing the image
		// fails later.
		request.getSession().setAttribute(SESSION_KEY, code.toString());

		BufferedImage image = new BufferedImage(90, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 90, 30);
		// Six noise lines with each colour channel below 200, so they stay visible on the white
		// background.
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(90), random.nextInt(30), random.nextInt(90), random.nextInt(30));
		}
		g.setFont(new Font("Serif", Font.BOLD, 22));
		for (int i = 0; i < code.length(); i++) {
			g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			// Each character is placed 20 pixels right of the previous one, starting at x=8, so
			// the last starts at x=68 inside the 90-pixel width; the baseline is at 23 of 30.
			g.drawString(String.valueOf(code.charAt(i)), 8 + i * 20, 23);
		}
		g.dispose();

		response.setContentType("image/jpeg");
		// no-cache keeps the browser from showing an old image whose code no longer matches the
		// session.
		response.setHeader("Cache-Control", "no-cache");
		try {
			ImageIO.write(image, "jpeg", response.getOutputStream());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 校验输入的验证码（不区分大小写），校验后作废 */
	public static boolean validate(Controller controller, String input) {
		String code = controller.getSessionAttr(SESSION_KEY);
		// Removing the code before comparing makes it single use, even when the check fails.
		controller.removeSessionAttr(SESSION_KEY);
		// A missing session code or a null input gives false; the input is trimmed, so " ab3c "
		// matches "AB3C".
		return code != null && input != null && code.equalsIgnoreCase(input.trim());
	}
}
