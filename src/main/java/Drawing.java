import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu widget (list, text page or popup box) plus the shared fonts and drawing helpers.
 * Items sit in numbered slots: kind 0 is selectable, 1 static, 2 an option (value picker).
 * Events come back from poll as {1, item action} or {0, soft-key id}.
 */
public class Drawing {
	// Open animation clock in ms, advanced by poll; box input waits for 256 (DCWind) or 512 (MainCanvas).
	public static int animTick;
	// Stops DCWind.logicUpdate while true; nothing sets it.
	public static boolean frozen;
	// font: menus, HUD and drawText; textFont: story and credit text.
	public static Font font, textFont;

	private static final int OPTION = 2;
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;

	// Free scrolling of content that has nothing selectable (keys and drag).
	public boolean scrollable;
	// Slot selected by reset; -1 or a non-selectable slot means the first selectable item.
	public int defaultSelection;

	private int type, w, h, columns, background, leftKey, rightKey, titleStyle, backStyle;
	private boolean wrap, centered;
	private String title;
	private Sprite backImage;
	private int[] kinds, actions, values, maxes, ix, iy, iw, ih;
	private String[] texts;
	private Sprite[] icons;
	private String[][] lines;
	// View = area below the title that holds the items; base is its content origin.
	private int sel, scroll, contentH, top, viewH, base, margin;
	private int pressed, pressTime, lastY, originX, originY;
	private final Vector events = new Vector();

	static {
		initDrawing();
	}

	public Drawing() {
		setLayout(1, 0, 0);
	}

	public static void initDrawing() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/**
	 * Breaks text into lines no wider than width, between any two characters (the text is
	 * Chinese), and at the two characters backslash and n or a real newline.
	 */
	public static String[] wrapText(String text, Font f, int width) {
		final Vector v = new Vector();
		if (text != null) {
			final int n = text.length();
			int start = 0, lineW = 0, i = 0;
			while (i <= n) {
				final boolean mark = i + 1 < n && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n';
				if (i == n || mark || text.charAt(i) == '\n') {
					v.addElement(text.substring(start, i));
					i += mark ? 2 : 1;
					start = i;
					lineW = 0;
					continue;
				}
				final int cw = f.charWidth(text.charAt(i));
				// At least one character per line, however narrow the width
				if (lineW + cw > width && i > start) {
					v.addElement(text.substring(start, i));
					start = i;
					lineW = 0;
				}
				lineW += cw;
				i++;
			}
		}
		final String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/**
	 * Vertical gradient from top to bottom colour in bands of step pixels; the last band gets
	 * the bottom colour, so a following gradient can start from it.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step) {
		if (step < 1) {
			step = 1;
		}
		final int span = Math.max(1, h - step);
		for (int i = 0; i < h; i += step) {
			final int t = Math.min(i, span);
			int c = 0;
			for (int s = 0; s <= 16; s += 8) {
				final int a = top >> s & 0xff;
				c |= (a + ((bottom >> s & 0xff) - a) * t / span) << s;
			}
			g.setColor(c);
			g.fillRect(x, y + i, w, Math.min(step, h - i));
		}
	}

	/**
	 * Outlined text in font: the outline colour at the 4 neighbours, the fill on top.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int fill) {
		if (s == null) {
			return;
		}
		g.setFont(font);
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fill);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Framed rounded panel; lit gives the highlighted look of a selected item.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean lit) {
		g.setColor(0);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(lit ? 0x2F6DB5 : 0x132B48);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
		g.setColor(lit ? 0xFFE060 : 0x7FB2E0);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 9, 9);
	}

	// Draws frame (if >= 0) of s with its top-left at x, y; null draws nothing.
	private static void drawSprite(Graphics g, Sprite s, int frame, int x, int y) {
		if (s != null) {
			if (frame >= 0) {
				s.setFrame(frame);
			}
			s.draw(g, x + s.getRefX(), y + s.getRefY());
		}
	}

	/**
	 * Starts a new widget in this object: kind 0 list, 1 text page, 2 popup box; slots is the
	 * highest item index + 1. Drops items, title, soft keys, scroll and events. The style is
	 * not used by this look.
	 */
	public void setLayout(int kind, int slots, int style) {
		type = kind;
		kinds = new int[slots];
		actions = new int[slots];
		values = new int[slots];
		maxes = new int[slots];
		ix = new int[slots];
		iy = new int[slots];
		iw = new int[slots];
		ih = new int[slots];
		texts = new String[slots];
		icons = new Sprite[slots];
		lines = new String[slots][];
		for (int i = 0; i < slots; i++) {
			kinds[i] = -1;
		}
		title = null;
		backImage = null;
		leftKey = rightKey = -1;
		wrap = false;
		centered = kind != 2;
		scrollable = true;
		columns = 1;
		background = -1;
		defaultSelection = -1;
		viewH = 0;
		reset();
	}

	// Soft key shown by show(); side 0 left, 1 right.
	public void setSoftKey(int softKeyId, int side) {
		if (side == 0) {
			leftKey = softKeyId;
		} else {
			rightKey = softKeyId;
		}
	}

	// Selection wraps from the last item to the first and back.
	public void setWrap(boolean b) {
		wrap = b;
	}

	public void setColumns(int n) {
		columns = Math.max(1, n);
	}

	// Centres lines and short content; on by default except for popup boxes.
	public void setCentered(boolean b) {
		centered = b;
	}

	// Solid background instead of the default gradient.
	public void setBackground(int rgb) {
		background = rgb & 0xffffff;
	}

	/**
	 * Puts an item into a slot, replacing what was there; text and icon may be null. Icons
	 * have 3 frames: normal, selected, pressed.
	 */
	public void addItem(int index, int kind, String text, Sprite icon, int action) {
		kinds[index] = kind;
		texts[index] = text;
		icons[index] = icon;
		actions[index] = action;
		lines[index] = null;
	}

	public void addTextItem(int index, int kind, String text, int action) {
		addItem(index, kind, text, null, action);
	}

	// Picture behind the items (not a slot); style 1 centres it, else top-left. Text unused.
	public void addImageItem(String text, Sprite s, int style) {
		backImage = s;
		backStyle = style;
	}

	// Header above the items; style 1 draws it on a panel. The image is not used.
	public void addTitle(String text, Image img, int style) {
		title = text;
		titleStyle = style;
	}

	/**
	 * Value picker in slot id with values 0..max-1; a change by key or pointer queues
	 * {1, action}.
	 */
	public void addOption(int id, String label, Sprite s, int value, int max, int action) {
		addItem(id, OPTION, label, s, action);
		maxes[id] = max;
		setValue(id, value);
	}

	public int getValue(int id) {
		return values[id];
	}

	// Sets an option value without an event.
	public void setValue(int id, int v) {
		values[id] = Math.max(0, Math.min(v, maxes[id] - 1));
	}

	public int getSelection() {
		return sel;
	}

	/**
	 * Places the items in a w x h widget. Can be repeated; keeps selection and animation.
	 */
	public void layout(int width, int height) {
		w = width;
		h = height;
		final int lineH = font.getHeight();
		margin = 6;
		top = 6;
		if (type == 0) {
			// Room for the machine decoration on the top and the sides
			final Sprite t = DCWind.smMenuMachineTop;
			top = 4 + (t == null ? 0 : Math.min(t.getHeight(), h / 5));
			final int side = Math.max(DCWind.smMenuMachineLeft == null ? 0 : DCWind.smMenuMachineLeft.getWidth(),
					DCWind.smMenuMachineRight == null ? 0 : DCWind.smMenuMachineRight.getWidth());
			margin = Math.max(10, Math.min(w / 6, side + 2));
		}
		if (title != null) {
			top += lineH + 8;
		}
		// Full-screen widgets keep clear of the soft-key labels
		viewH = (type == 2 ? h - 6 : h - GameScreen.getHudHeight()) - top;
		final int cw = (w - 2 * margin) / columns;
		int y = 0, col = 0, rowH = 0;
		for (int i = 0; i < kinds.length; i++) {
			final int k = kinds[i];
			if (k < 0) {
				continue;
			}
			final Sprite s = icons[i];
			final int sw = s == null ? 0 : s.getWidth();
			final int sh = s == null ? 0 : s.getHeight();
			// Buttons have the icon left of the label, static items above the text
			final String[] l = lines[i] = wrapText(texts[i], font, cw - 12 - (k != 1 && sw > 0 ? sw + 4 : 0));
			final int th = (l.length + (k == OPTION ? 1 : 0)) * lineH;
			ix[i] = margin + col * cw;
			iy[i] = y;
			iw[i] = cw;
			ih[i] = k != 1 ? Math.max(sh, th) + 8 : sh + th + (sh > 0 && th > 0 ? 4 : 0);
			rowH = Math.max(rowH, ih[i]);
			if (++col == columns) {
				y += rowH + (rowH > 0 ? 4 : 0);
				col = 0;
				rowH = 0;
			}
		}
		contentH = Math.max(0, y + rowH - (col == 0 && y > 0 ? 4 : 0));
		base = top + (centered && contentH < viewH ? (viewH - contentH) / 2 : 0);
		if (sel < 0 || sel >= kinds.length || !selectable(sel)) {
			sel = firstSelection();
		}
		showSelection();
	}

	/**
	 * Selection back to defaultSelection or the first selectable item, scroll 0, no events.
	 */
	public void reset() {
		sel = firstSelection();
		scroll = 0;
		pressed = -1;
		pressTime = 0;
		events.removeAllElements();
		showSelection();
	}

	// Restarts the open animation.
	public void open() {
		animTick = 0;
		pressed = -1;
		events.removeAllElements();
	}

	// Publishes the soft keys set with setSoftKey.
	public void show() {
		GameScreen.clearSlots();
		if (leftKey >= 0) {
			GameScreen.updateSlot(leftKey, 1);
		}
		if (rightKey >= 0) {
			GameScreen.updateSlot(rightKey, 2);
		}
	}

	/**
	 * Advances the animation by t ms and returns the oldest queued event, or null.
	 */
	public int[] poll(int t) {
		if (animTick < 0x10000) {
			animTick += t;
		}
		if (pressTime > 0) {
			pressTime -= t;
		}
		if (type == 0) {
			if (DCWind.smMenuMachineTop != null) {
				DCWind.smMenuMachineTop.update(t);
			}
			if (DCWind.smMenuMachineLeft != null) {
				DCWind.smMenuMachineLeft.update(t);
			}
			if (DCWind.smMenuMachineRight != null) {
				DCWind.smMenuMachineRight.update(t);
			}
		}
		if (events.isEmpty()) {
			return null;
		}
		final int[] e = (int[]) events.elementAt(0);
		events.removeElementAt(0);
		return e;
	}

	/**
	 * Event 0 press and 2 repeat move; event 3 is a soft key with its slot id. Soft key 0
	 * selects like fire. Up/down move the selection, or scroll when nothing is selectable;
	 * left/right change an option (or move when there are several columns).
	 */
	public void onKey(int key, int event) {
		if (event == 3) {
			if (key == 0 && sel >= 0) {
				activate();
			} else {
				queue(0, key);
			}
			return;
		}
		if (event != 0 && event != 2) {
			return;
		}
		final int ga = GameScreen.mapGameAction(key);
		final int d = ga == Canvas.KEY_NUM2 || ga == Canvas.KEY_NUM4 ? -1 : 1;
		if (ga == Canvas.KEY_NUM2 || ga == Canvas.KEY_NUM8) {
			if (sel >= 0) {
				move(d);
			} else if (scrollable) {
				scroll += d * font.getHeight();
				clampScroll();
			}
		} else if ((ga == Canvas.KEY_NUM4 || ga == Canvas.KEY_NUM6) && sel >= 0) {
			if (kinds[sel] == OPTION) {
				change(sel, values[sel] + d);
			} else if (columns > 1) {
				move(d);
			}
		} else if (ga == Canvas.KEY_NUM5 && event == 0 && sel >= 0) {
			activate();
		}
	}

	/**
	 * Type 0 press, 1 release, 2 drag. A press on the selected item activates it; a press on
	 * another item selects it and the release on the same item activates it. An option steps
	 * down or up by a press on its left or right half. Drag scrolls when scrollable.
	 */
	public void onPointer(int x, int y, int event) {
		final int i = itemAt(x, y);
		if (event == 0) {
			lastY = y;
			pressed = -1;
			if (i >= 0) {
				if (kinds[i] == OPTION) {
					sel = i;
					change(i, values[i] + (x < originX + ix[i] + iw[i] / 2 ? -1 : 1));
				} else if (i == sel) {
					activate();
				} else {
					sel = pressed = i;
				}
			}
		} else if (event == 1) {
			if (i >= 0 && i == pressed) {
				activate();
			}
			pressed = -1;
		} else if (scrollable) {
			scroll -= y - lastY;
			lastY = y;
			clampScroll();
		}
	}

	/**
	 * Full-screen widgets fill their w x h area; popup boxes draw a panel centred over the
	 * screen that grows open with animTick. x, y is an offset.
	 */
	public void draw(Graphics g, int x, int y) {
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		final int a = Math.min(animTick, 256);
		final int lineH = font.getHeight();
		int px = x, py = y, ph = h;
		if (type == 2) {
			x += (GameScreen.getScreenWidth() - w) / 2;
			y += Math.max(0, (GameScreen.getScreenHeight() - GameScreen.getHudHeight() - h) / 2);
			ph = Math.max(12, h * a >> 8);
			px = x;
			py = y + (h - ph) / 2;
			g.clipRect(px, py, w, ph);
			drawPanel(g, px, py, w, ph, false);
		} else {
			g.clipRect(x, y, w, h);
			if (background >= 0) {
				g.setColor(background);
				g.fillRect(x, y, w, h);
			} else {
				fillGradient(g, x, y, w, h, 0x0B1E3A, 0x3C7FB8, 4);
			}
			if (backImage != null) {
				final boolean c = backStyle == 1;
				drawSprite(g, backImage, -1, x + (c ? (w - backImage.getWidth()) / 2 : 0),
						y + (c ? (h - backImage.getHeight()) / 2 : 0));
			}
			if (type == 0) {
				Sprite s = DCWind.smMenuMachineTop;
				if (s != null) {
					drawSprite(g, s, -1, x + (w - s.getWidth()) / 2, y);
				}
				if ((s = DCWind.smMenuMachineLeft) != null) {
					drawSprite(g, s, -1, x, y + (h - s.getHeight()) / 2);
				}
				if ((s = DCWind.smMenuMachineRight) != null) {
					drawSprite(g, s, -1, x + w - s.getWidth(), y + (h - s.getHeight()) / 2);
				}
			}
		}
		if (title != null) {
			final int ty = y + top - lineH - 6;
			if (titleStyle == 1) {
				drawPanel(g, x + margin, ty - 3, w - 2 * margin, lineH + 6, false);
			}
			drawText(g, title, x + w / 2, ty, TOP_CENTER, 0, 0xFFE060);
		}
		originX = x;
		originY = y;
		g.setClip(cx, cy, cw, ch);
		g.clipRect(px, py, w, ph);
		g.clipRect(x, y + top, w, viewH);
		// Full-screen items slide in from the right while opening
		final int sx = type == 2 ? x : x + ((256 - a) * w >> 8);
		for (int i = 0; i < kinds.length; i++) {
			final int iy0 = y + base - scroll + iy[i];
			if (kinds[i] >= 0 && lines[i] != null && iy0 < y + top + viewH && iy0 + ih[i] > y + top) {
				drawItem(g, i, sx + ix[i], iy0, lineH);
			}
		}
		// Arrows show that there is more to scroll
		g.setColor(0xffffff);
		final int ax = x + w - 8;
		if (scroll > 0) {
			g.fillTriangle(ax, y + top, ax - 4, y + top + 5, ax + 4, y + top + 5);
		}
		if (scroll < contentH - viewH) {
			final int by = y + top + viewH - 1;
			g.fillTriangle(ax, by, ax - 4, by - 5, ax + 4, by - 5);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void drawItem(Graphics g, int i, int x, int y, int lineH) {
		final int k = kinds[i], wd = iw[i], ht = ih[i];
		final Sprite s = icons[i];
		final int sw = s == null ? 0 : s.getWidth(), sh = s == null ? 0 : s.getHeight();
		final String[] l = lines[i];
		if (k == 1) {
			drawSprite(g, s, 0, centered ? x + (wd - sw) / 2 : x + 6, y);
			drawLines(g, l, centered ? x : x + 6, wd, y + sh + (sh > 0 ? 4 : 0), 0xffffff);
			return;
		}
		// Buttons: panel, icon left of the label, an option's value bar below the label
		final boolean on = i == sel;
		final int colour = on ? 0xFFE060 : 0xffffff;
		final int cells = maxes[i] - 1;
		int tw = k == OPTION ? font.stringWidth("< >") + cells * 8 : 0;
		for (int j = 0; j < l.length; j++) {
			tw = Math.max(tw, font.stringWidth(l[j]));
		}
		drawPanel(g, x + 2, y, wd - 4, ht, on);
		final int gap = sw > 0 ? sw + 4 : 0;
		int bx = centered ? x + (wd - gap - tw) / 2 : x + 8;
		drawSprite(g, s, on ? (pressTime > 0 || pressed == i ? 2 : 1) : 0, bx, y + (ht - sh) / 2);
		bx += gap;
		final int ty = y + (ht - (l.length + (k == OPTION ? 1 : 0)) * lineH) / 2;
		drawLines(g, l, bx, tw, ty, colour);
		if (k == OPTION) {
			final int by = ty + l.length * lineH;
			drawText(g, "<", bx, by, TOP_LEFT, 0, colour);
			final int cx = bx + font.stringWidth("< ");
			for (int j = 0; j < cells; j++) {
				g.setColor(0);
				g.fillRect(cx + j * 8, by + 1, 7, lineH - 2);
				g.setColor(j < values[i] ? colour : 0x405060);
				g.fillRect(cx + j * 8 + 1, by + 2, 5, lineH - 4);
			}
			drawText(g, ">", cx + cells * 8 + font.stringWidth(" "), by, TOP_LEFT, 0, colour);
		}
	}

	// Lines from y down, centred in x..x+width or left-aligned at x.
	private void drawLines(Graphics g, String[] l, int x, int width, int y, int colour) {
		for (int j = 0; j < l.length; j++) {
			drawText(g, l[j], centered ? x + width / 2 : x, y + j * font.getHeight(),
					centered ? TOP_CENTER : TOP_LEFT, 0, colour);
		}
	}

	private boolean selectable(int i) {
		return kinds[i] == 0 || kinds[i] == OPTION;
	}

	private int firstSelection() {
		if (defaultSelection >= 0 && defaultSelection < kinds.length && selectable(defaultSelection)) {
			return defaultSelection;
		}
		for (int i = 0; i < kinds.length; i++) {
			if (selectable(i)) {
				return i;
			}
		}
		return -1;
	}

	// Next selectable item in direction d, wrapping around if setWrap(true).
	private void move(int d) {
		final int n = kinds.length;
		int i = sel;
		for (int k = 0; k < n; k++) {
			i += d;
			if (i < 0 || i >= n) {
				if (!wrap) {
					return;
				}
				i = (i + n) % n;
			}
			if (selectable(i)) {
				sel = i;
				showSelection();
				return;
			}
		}
	}

	// Fire on a button queues its action; on an option it steps the value up, wrapping to 0.
	private void activate() {
		pressTime = 150;
		if (kinds[sel] == OPTION) {
			change(sel, maxes[sel] > 0 ? (values[sel] + 1) % maxes[sel] : 0);
		} else {
			queue(1, actions[sel]);
		}
	}

	private void change(int i, int v) {
		final int old = values[i];
		setValue(i, v);
		if (values[i] != old) {
			queue(1, actions[i]);
		}
	}

	private void queue(int kind, int id) {
		events.addElement(new int[] { kind, id });
	}

	// Scrolls so that the selected item is in view.
	private void showSelection() {
		if (sel >= 0 && viewH > 0) {
			if (iy[sel] + ih[sel] > scroll + viewH) {
				scroll = iy[sel] + ih[sel] - viewH;
			}
			if (iy[sel] < scroll) {
				scroll = iy[sel];
			}
		}
		clampScroll();
	}

	private void clampScroll() {
		scroll = Math.max(0, Math.min(scroll, contentH - viewH));
	}

	// Selectable item under the screen point, or -1.
	private int itemAt(int x, int y) {
		y -= originY;
		if (y < top || y >= top + viewH) {
			return -1;
		}
		x -= originX;
		y += scroll - base;
		for (int i = 0; i < kinds.length; i++) {
			if (selectable(i) && x >= ix[i] && x < ix[i] + iw[i] && y >= iy[i] && y < iy[i] + ih[i]) {
				return i;
			}
		}
		return -1;
	}
}
