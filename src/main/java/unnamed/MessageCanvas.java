/*
 * Shows a full-screen dialog over the game scene that confirms and performs a message send.
 * sendMessage wraps the text, makes this canvas current and blocks its caller while a thread
 * running run() reads keys, sends up to lineCount times through a GameState and saves after each
 * success. keyPressed stores the newest key in the static keyCode, run() consumes it every 60 ms,
 * and paint draws the scene plus a dialog chosen by GameState.getPhase(). When run() clears
 * running, sendMessage resets state, drops lines, hands the display back to resources and returns
 * the last send result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import jdev.CatMID;

public final class MessageCanvas extends Canvas implements Runnable {

	private MessageCanvas(TextUtil util, GameWorld2 game) {
		statusText = " ";
		title = null;
		message = null;
		sending = false;
		sendSucceeded = false;
		running = false;
		lines = null;
		scrollOffset = 0;
		lineCount = 0;
		selectedIndex = 0;
		state = null;
		engine = game;
		resources = util;
		setFullScreenMode(true);
	}

	/**
	 * The first call creates the single instance; util and _engine given on later calls are
	 * ignored.
	 */
	public static final MessageCanvas getInstance(TextUtil util, GameWorld2 _engine) {
		if (instance == null)
			instance = new MessageCanvas(util, _engine);
		return instance;
	}

	public final boolean sendMessage(int roomIndex, String title, String message, String lines, int lineCount,
			int stepIndex) {
		this.title = title;
		this.message = message;
		// With a step index, the steps already counted in smsCounts are deducted. selectedIndex
		// is stored one higher so that -1 can mean no step.
		if (stepIndex == -1) {
			this.lineCount = lineCount;
			selectedIndex = -1;
		} else {
			// Example: lineCount 3 with smsCounts[stepIndex] already 1 leaves 2 sends; once the
			// count reaches lineCount the result is zero or less and run() sends nothing.
			this.lineCount = lineCount - resources.smsCounts[stepIndex];
			selectedIndex = stepIndex + 1;
		}
		// Wrapped to screenWidth - 22 so text drawn at x 11 keeps an 11-pixel margin on each side.
		this.lines = resources
				.wrapText(lines, TextUtil.screenWidth - 22, false, 0, true);
		// 30 pixels are kept for padding and buttons; a 320-pixel screen with 16-pixel lines shows
		// (320 - 30) / 16 = 18 lines, capped at the line count so scrollList's upper bound is
		// never negative.
		visibleLines = ((getHeight() - 30) / resources.lineHeight);
		if (visibleLines > this.lines.length)
			visibleLines = this.lines.length;
		resources.dirty = true;
		state = GameState.create(this, roomIndex);
		Display.getDisplay(CatMID.instance).setCurrent(this);
		// Without a GameState nothing is sent and the dialog ends after 300 ms; otherwise the
		// caller's thread repaints every 100 ms until run() clears running.
		if (state != null) {
			running = true;
			(new Thread(this)).start();
			do
				try {
					repaint();
					Thread.sleep(100L);
				} catch (InterruptedException interruptedexception) {
				}
			while (running);
		} else {
			sendSucceeded = false;
			try {
				Thread.sleep(300L);
			} catch (InterruptedException interruptedexception1) {
			}
		}
		reset();
		// With lines null, paint returns after the scene, so no dialog stays on screen.
		this.lines = null;
		repaint();
		Display.getDisplay(CatMID.instance).setCurrent(resources);
		engine.updateBadge(7, true);
		return sendSucceeded;
	}

	/**
	 * Keys -1 and KEY_NUM2 move up, -2 and KEY_NUM8 down, and the offset is clamped to 0 through
	 * lines.length - visibleLines; with 10 lines and 4 visible it stops at 6.
	 */
	public final void scrollList() {
		if (currentKey == -1 || currentKey == -2 || currentKey == 50 || currentKey == 56) {
			if (currentKey != -1 && currentKey != 50) {
				if (currentKey == -2 || currentKey == 56) {
					scrollOffset++;
				}
			} else {
				scrollOffset--;
			}
			if (scrollOffset <= 0) {
				scrollOffset = 0;
			} else if (scrollOffset >= lines.length - visibleLines)
				scrollOffset = lines.length - visibleLines;
		}
	}

	public final void reset() {
		scrollOffset = 0;
		visibleLines = 0;
		currentKey = 0;
		keyCode = 0;
		GameState.reset();
	}

	/**
	 * Runs GameState.sendMessage on its own thread and polls every 100 ms until it ends; only a
	 * result of 4 counts as success, and an exception leaves sendSucceeded false.
	 */
	public final boolean send() {
		sending = true;
		sendSucceeded = false;
		(new Thread(new Runnable() {

			public final void run() {
				try {
					statusText = "==申请发送==";
					int retv = state.sendMessage(title, message);
					sendSucceeded = retv == 4;
					statusText = (new StringBuffer()).append("发送")
							.append(
									(sendSucceeded) ? ("成功,请及时保存") : ("失败")).toString();
					sending = false;
				} catch (Exception exception) {
					exception.printStackTrace();
					sending = false;
				}
			}

		})).start();
		do
			try {
				Thread.sleep(100L);
			} catch (InterruptedException interruptedexception1) {
			}
		while (sending);
		sending = false;
		return sendSucceeded;
	}

	/**
	 * keyMap is read as pairs of raw code and replacement, and the first match is substituted;
	 * only the newest key is kept, so one run() has not yet read is overwritten.
	 */
	public final void keyPressed(int key) {
		if (resources.keyMap != null) {
			for (int i = 0; i < resources.keyMap.length; i += 2) {
				if (key != resources.keyMap[i])
					continue;
				key = resources.keyMap[i + 1];
				break;
			}

		}
		if (keyCode != key) {
			keyCode = key;
		}
	}

	public final void paint(Graphics g) {
		try {
			int w = getWidth();
			int h = getHeight();
			// 重要!!! 字库
			g.setFont(resources.font);
			g.setClip(0, 0, w, h);
			// The game scene is redrawn under the dialog on each paint while a map view exists.
			if (engine.mapView != null) {
				engine.mapView.shake(g);
				if (!engine.mapView.drawFlash(g) && !engine.mapView.drawBlackout(g)) {
					engine.mapView.render(g);
				}
				// 地上的物品
				for (int i = 0; i < engine.effectManager.groundItems.size(); i++) {
					short[] item = (short[]) engine.effectManager.groundItems.elementAt(i);
					byte frame;
					// Ground items of kind 4 use frame 20; kind 5 take column 2 of materialTable
					// and others column 1 of itemTable, minus one in both cases.
					if (item[3] == 4) {
						frame = 20;
					} else if (item[3] == 5) {
						frame = (byte) (resources.readTable(resources.materialTable, item[0], 2, 0, null, false) - 1);
					} else {
						frame = (byte) (resources.readTable(resources.itemTable, item[0], 1, 0, null, false) - 1);
					}
					resources.drawSprite(g, resources.sprites, item[1] + engine.viewport[6] - 8,
							item[2] + engine.viewport[7] - 8, 9, frame, engine.cameraBounds);
				}
				engine.mapView.drawLayers(g);
				// flashTicks falls by one per paint, so the repaint rate sets how long a flash
				// lasts.
				if (engine.mapView.flashTicks > 0) {
					engine.mapView.flashTicks--;
				}
				if (engine.mapView.shakeTicks > 0) {
					// Translating by the negative shake offset makes the effects, HUD and dialog
					// draw unshifted.
					g.translate(-engine.mapView.shakeX, -engine.mapView.shakeY);
				}
				engine.paintEffects(g);
				if (engine.player != null) {
					engine.player.paintHud(g);
				}
				if (engine.player != null && engine.player.category > 0) {
					resources.drawSprite(g, resources.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 19,
							-1, null);
				}
				engine.mapView.drawLetterbox(g);
			}

			int i = h - 30;
			// After sendMessage sets lines to null only the scene is drawn; this return skips the
			// final setClip.
			if (lines == null) {
				return;
			}

			// 绘制对话框
			short frameHeight = (short) Math.min(lines.length * resources.lineHeight, i);
			switch (GameState.getPhase()) {
			case 0: // 确认发送
				resources.drawFrame(g, 0, i / 2 - frameHeight / 2, w, frameHeight + 10 + 20, 0xffe9bd, 16, 16, 0, 0,
						0);
				// 绘制可见的文本行
				int j = lines.length > visibleLines ? visibleLines : lines.length;
				int k = 0;
				for (int l = 0; l < j; l++) {
					int realIndex;
					if (lines.length <= (realIndex = l + scrollOffset)) {
						break;
					}
					g.setColor(0);
					g.drawString(lines[realIndex], 11, i / 2 - frameHeight / 2 + 6 + k, 20);
					k += resources.lineHeight;
				}

				// 底部按钮的位置
				k = i / 2 - frameHeight / 2 + frameHeight + 6 + 2 * 10;
				// 向下的ui
				if (lines.length > visibleLines + scrollOffset) {
					// The lower arrow shows while lines remain below the window, the upper one
					// while any have scrolled off the top.
					resources.drawSprite(g, resources.arrowImages, TextUtil.screenWidth / 2 + 4, TextUtil.screenHeight - 19, 4, 3,
							null);
				}
				if (scrollOffset > 0) {
					resources.drawSprite(g, resources.arrowImages, TextUtil.screenWidth / 2 - 5, TextUtil.screenHeight - 19, 4, 2,
							null);
				}
				BaseMenu.drawLabels(g, "确定", "返回", 11, k, 0);
				break;
			// Phases 1 to 3 show only statusText, 4 and 5 add a press-any-key prompt, and other
			// phases draw no dialog.
			case 1:
			case 2:
			case 3:
				resources.drawFrame(g, 0, h / 2 - resources.lineHeight, w, resources.lineHeight + 6, 0xffe9bd, 16, 16,
						0, 0, 0);
				g.setColor(0);
				g.drawString(statusText, w / 2 - resources.font.stringWidth(statusText) / 2,
						h / 2 - resources.lineHeight + 5, 20);
				break;

			case 4:
			case 5:
				resources.drawFrame(g, 0, h / 2 - resources.lineHeight * 2, w, resources.lineHeight * 2 + 6, 0xffe9bd,
						16, 16, 0, 0, 0);
				g.setColor(0);
				g.drawString(statusText, w / 2 - resources.font.stringWidth(statusText) / 2,
						h / 2 - resources.lineHeight * 2 + 5, 20);
				g.drawString("按任意键返回！", w / 2 - resources.font.stringWidth("按任意键返回！") / 2,
						h / 2 - resources.lineHeight * 2 + 5 + resources.lineHeight, 20);
				break;
			}
			g.setClip(0, 0, w, h);
		} catch (Exception exception) {
		}
	}

	/**
	 * The first loop polls every 60 ms until a confirm key (-6, KEY_NUM5, -5) or -7; confirm sends
	 * up to lineCount times and stops at the first failure because the loop condition stores each
	 * send() result, and with lineCount zero or less sendSucceeded keeps its earlier value.
	 */
	public final void run() {
		boolean flag = true;
		while (flag) {
			currentKey = keyCode;
			keyCode = 0;
			scrollList();
			if (currentKey == -6 || currentKey == 53 || currentKey == -5) {
				flag = false;
				for (int i = 0; i < lineCount && (sendSucceeded = send()); i++) {
					if (selectedIndex != -1) {
						// With a step, its smsCounts entry is raised and saved, then potionUses is
						// raised and saved again, so each success writes two saves.
						resources.smsCounts[selectedIndex - 1]++;
						task = new SaveManager(engine);
						task.save();
						task = null;
					}
					engine.potionUses++;
					task = new SaveManager(engine);
					task.save();
					task = null;
				}

			} else if (currentKey == -7) {
				// -7 cancels without sending and returns at once, ending sendMessage's wait with
				// false.
				sendSucceeded = false;
				running = false;
				return;
			}
			currentKey = 0;
			repaint();
			resources.sleep(60);
		}
		// After a confirm this loop keeps the result shown until any key arrives, then clears
		// running so sendMessage can return.
		do {
			currentKey = keyCode;
			keyCode = 0;
			if (currentKey != 0)
				running = false;
			currentKey = 0;
			if (!running)
				return;
			repaint();
			resources.sleep(60);
		} while (true);
	}

	public SaveManager task;

	private static MessageCanvas instance;

	public TextUtil resources;

	public GameWorld2 engine;

	public String statusText;

	public String title;

	public String message;

	public boolean sending;

	public boolean sendSucceeded;

	public boolean running;

	public String lines[];

	public int visibleLines;

	public int scrollOffset;

	public int lineCount;

	public int selectedIndex;

	public GameState state;

	/**
	 * Written by the event thread in keyPressed, read and cleared by the run() thread.
	 */
	private static int keyCode = 0;

	/**
	 * The key being handled in the current pass of run(); scrollList reads it.
	 */
	private static int currentKey = 0;

}
