/*
 * Shows a scrollable form on a MIDP canvas and collects the user's answers from it. Callers add
 * images, text, input fields, links, buttons and check boxes through addItem and the other builder
 * methods, then call activate to lay them out top to bottom and select one. After that, paint
 * draws the visible part and handleKey moves the selection, edits fields and runs the action
 * strings. Actions beginning with "+" submit the answers, push or pop forms, or send an SMS; any
 * other string is opened as a platform request after a yes/no alert. Three kinds of timer share
 * the canvas state: frame animation every 100 ms, the cursor blink every 250 ms for input fields,
 * and auto-scroll every 150 ms while the canvas is shown.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends SoftKeyCanvas {

	/**
	 * Indexed by host.localeIndex: 0 is Russian, 1 is English; the same indexing holds for the
	 * other label arrays.
	 */
	private static final String[] exitMessages = new String[] {
	"Для продолжения необходимо выйти из игры. Все несохраненные данные будут утеряны. Продолжить?",
	"To proceed you will need to quit the game. All unsaved data will be lost. Proceed?"
	};
	/**
	 * Default palette; setColors replaces all twelve values at once.
	 */
	private int textColor = 0xFFFFFF;
	private int backColor = 0x000000;
	private int borderColor = 0x000000;
	private int buttonColor = 0xFFFFFF;
	private int selectionColor = 0xFF3333;
	private int titleColor = 0xFF3333;
	private int edgeLightColor = 0xCCAA99;
	private int trackColor = 0xFFCCAA;
	private int trackShadowColor = 0xFFCCAA;
	private int edgeDarkColor = 0xCCAA99;
	private int labelColor = 0x000000;
	private int checkColor = 0xFFCCAA;

	private static final String[] selectLabels = new String[] {
		"Выбор",
		"Select"
	};

	private static final String[] deleteLabels = new String[] {
		"Убрать",
		"Delete"
	};

	/**
	 * Static, so the most recently constructed canvas sets it for every instance: three quarters
	 * of the canvas width, e.g. 180 on a 240-pixel screen.
	 */
	private static int buttonWidth;

	/**
	 * Static and set by the constructor; layout and text height both depend on it, so a canvas
	 * must exist before any layout is computed.
	 */
	public static Font menuFont;

	/**
	 * Null until setBackgroundImage is called; addAnimationFrame with target 'G' needs it to be
	 * set first.
	 */
	private Animation background;
	/**
	 * Vertical scroll offset in pixels; handleKey keeps it within 0 and contentHeight minus
	 * canvasHeight.
	 */
	private int scrollY;
	/**
	 * Total laid-out height returned by layoutItems, including the final 10-pixel gap.
	 */
	private int contentHeight;
	private int canvasWidth;
	private int canvasHeight;

	/**
	 * Animation objects in display order; the index here is the selection index.
	 */
	private Vector items;

	/**
	 * -1 and null mean nothing is selected, which stays true only while the item list is empty.
	 */
	private int selectedIndex = -1;
	private Animation selectedItem = null;

 	/**
 	 * Created lazily by the first addAnimationFrame call and scheduled only by activate.
 	 */
 	private TimerTask animationTask;
	private Timer blinkTimer;
	private Timer animationTimer;
	private Timer autoScrollTimer;

	/**
	 * Digit of the multi-tap key still being cycled, or -1 when the next digit starts a new
	 * character; idleTicks counts blink ticks since then.
	 */
	private int lastDigit;
	private int idleTicks;
	private boolean cursorOn;
	private boolean upperCase = false;

	/**
	 * An empty leftLabel means no soft key has been assigned yet; setSoftKeys relies on this.
	 */
	private String leftLabel = "";
	private String leftAction;
	private String rightLabel = "";
	private String rightAction;

	public byte screenType;

	private iMidlet midlet;
	private AdController host;
	private SaveBundle session;
	private BundleLoader returnScreen;
	/**
	 * Once true, handleKey only repaints; saveSelections clears it when an input field is still
	 * empty.
	 */
	private boolean exitRequested = false;

	/**
	 * Set by key presses, cleared by releaseKey and polled by the auto-scroll timer;
	 * lastScrollTime limits scroll steps to one per 150 ms.
	 */
	private boolean scrollingDown = false;
	private boolean scrollingUp = false;
	private long lastScrollTime;

	/**
	 * Caches the canvas size and sets the shared button width and font; no items, soft keys or
	 * timers exist yet.
	 */
	public MenuCanvas(SaveBundle session, BundleLoader returnScreen, iMidlet midlet, AdController host, byte screenType) {
		this.midlet = midlet;
		this.screenType = screenType;
		this.host = host;
		this.session = session;
		this.returnScreen = returnScreen;

		this.clearSoftKeyBar();
		this.canvasWidth = this.getWidth();
		this.canvasHeight = this.getHeight();
		buttonWidth = this.canvasWidth * 3 / 4;
		menuFont = Font.getFont(Font.FACE_SYSTEM ,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		this.items = new Vector();
	}

	public final void setBackgroundImage(Image image) {
		// Replaces any earlier background, including its frames.
		this.background = new Animation();
		this.background.image = image;
	}

	public final void addTextItem(String text) {
		// Inserted at index 0, so this text sits above all other items and is centred (align 1),
		// wrapped to the canvas width less a 10-pixel margin.
		this.items.insertElementAt(new Animation(11, 1, new WrappedText(text, this.canvasWidth - 10), "", null, "", ""), 0);
	}

	public final void setSoftKeys(String label, String action) {
		// The first call fills the left key, and every later call overwrites the right one; after
		// three calls the left key holds the first pair and the right key holds the third.
		if(this.leftLabel.equals("")) {
			this.leftLabel = label;
			this.leftAction = action;
		} else {
			this.rightLabel = label;
			this.rightAction = action;
		}

	}

	public final void addAnimationFrame(char target, int timing, int extraTiming, Image frame) {
		// Target 'G' means the background; any other target means the last item added, so frames
		// must follow the item they belong to.
		Animation animation;
		if(target == 'G') {
			animation = this.background;
		} else {
			animation = (Animation)this.items.lastElement();
		}

		// The first frame seeds the vector with the current still image, so the cycle includes it;
		// after that the vector holds an image, a timing, an image and an optional second timing.
		// How they are read is left to Animation.tick.
		if(animation.frames == null) {
			animation.frames = new Vector();
			animation.frames.addElement(animation.image);
		}

		animation.frames.addElement(new Integer(timing));
		animation.frames.addElement(frame);
		// A zero extraTiming adds nothing, so each frame may carry one or two timing entries.
		if(extraTiming != 0) {
			animation.frames.addElement(new Integer(extraTiming));
		}

		// A single task serves every animated item and the background; mode 1 selects the
		// animation branch below.
		if(this.animationTask == null) {
			this.animationTask = new TimerTask() {
				private final MenuCanvas owner;
				public long lastTime;
				public int mode;

				{
					this.owner = MenuCanvas.this;
					this.lastTime = 0L;
					this.mode = 1;
					this.lastTime = System.currentTimeMillis();
				}

				public final void run() {
					int changed = 0;
					// Mode 0 is the cursor-blink branch; this task never takes it because its mode
					// is fixed at 1.
					if(this.mode == 0) {
						if(MenuCanvas.getLastDigit(this.owner) >= 0) {
							MenuCanvas.incrementIdleTicks(this.owner);
						}

						// Four ticks of 250 ms make one second without a digit press; the
						// multi-tap character is then committed by clearing lastDigit.
						if(MenuCanvas.getIdleTicks(this.owner) * 250 >= 1000) {
							MenuCanvas.setLastDigit(this.owner, -1);
							MenuCanvas.setIdleTicks(this.owner, 0);
						}

						MenuCanvas.setCursorOn(this.owner, !MenuCanvas.isCursorOn(this.owner));
						this.owner.repaint();
					} else {
						// lastTime advances by exactly the measured amount, so each pass covers
						// only the time since the previous pass.
						int elapsed = (int)(System.currentTimeMillis() - this.lastTime);
						this.lastTime = this.lastTime + elapsed;

						// index -1 stands for the background
						for(int index = -1; index < MenuCanvas.getItems(this.owner).size(); ++index) {
							Animation item;
							if(index == -1) {
								item = MenuCanvas.getBackground(this.owner);
							} else {
								item = (Animation)MenuCanvas.getItems(this.owner).elementAt(index);
							}

							if(item != null && item.frames != null) {
								boolean frameChanged = item.tick(elapsed);
								// A repaint is requested only when the background or an item at
								// least partly on screen changed frame.
								if(frameChanged && (item == MenuCanvas.getBackground(this.owner) || MenuCanvas.isItemVisible(this.owner, item))) {
									changed = 1;
								}
							}
						}

						if(changed != 0) {
							this.owner.repaint();
						}
					}

				}
			};
		}

	}

	// item types: 10 image, 11 text, 12 input field, 13 link, 14 button, 15 check box, 16 group of check boxes
	public final void addItem(int type, int align, String caption, String value, Image image, String label, String hint, String link) {
		// Text is wrapped narrower for buttons (buttonWidth - 8) and check boxes (20 pixels less,
		// to make room for the box); other types use the canvas width less 10. Unknown types and
		// images with a zero dimension add nothing. A non-empty link adds a separate link item
		// after the new item, but never after a link or button.
		Animation item = null;
		if(type == 14) {
			item = new Animation(type, align, new WrappedText(caption, buttonWidth - 8), value, image, label, hint);
		} else if(type == 15) {
			item = new Animation(type, align, new WrappedText(caption, this.canvasWidth - 10 - 10), value, image, label, hint);
		} else if(type == 13) {
			if(image != null) {
				item = new Animation(type, align, new WrappedText(caption, this.canvasWidth - 10), value, image, label, hint);
			} else {
				// A link without an image is always left-aligned (align 0), whatever align was
				// passed.
				item = new Animation(type, 0, new WrappedText(caption, this.canvasWidth - 10), value, image, label, hint);
			}
		} else if(type == 16) {
			// A heading is added unless the caption is "untitled".
			if(!caption.equals("untitled")) {
				Animation title = new Animation(11, align, new WrappedText(caption, this.canvasWidth - 10), "", image, "", "");
				this.items.addElement(title);
			}

			// value has the form "group#id1|id2", and hint holds captions such as "Yes|No". Each
			// option becomes a check box whose hint is "group#id". Label "C" makes independent
			// cross boxes that all start off. Any other label makes radio boxes with only the
			// first one on: for example "g#1|2" gives "g#1" on and "g#2" off.
			Tokenizer groupTokens = new Tokenizer(value, '#');
			String groupId = groupTokens.next();
			Tokenizer optionIds = new Tokenizer(groupTokens.next(), '|');
			String optionState;
			if(!label.equals("C")) {
				optionState = "on";
			} else {
				optionState = "off";
			}

			Tokenizer optionCaptions = new Tokenizer(hint, '|');

			String optionId;
			while((optionId = optionIds.next()) != null) {
				this.addItem(15, align, optionCaptions.next(), optionState, null, label, (new StringBuffer()).append(groupId).append("#").append(optionId).toString(), "");
				optionState = "off";
			}

			// Groups return here, so the link argument is ignored for them.
			return;
		} else if(type != 11 && type != 12) {
			if(type == 10 && image.getHeight() > 0 && image.getWidth() > 0) {
				item = new Animation(type, align, new WrappedText(caption, this.canvasWidth - 10), value, image, label, hint);
			}
		} else {
			item = new Animation(type, align, new WrappedText(caption, this.canvasWidth - 10), value, image, label, hint);
		}

		if(item != null) {
			this.items.addElement(item);
			// The link item reuses value, so activating it runs the same action string.
			if(!link.equals("") && item.type != 13 && item.type != 14) {
				this.addItem(13, align, link, value, null, "", "", "");
			}
		}

	}

	public final Animation findItemByName(String name) {
		// Linear search by hint that returns the first match, or null when nothing matches; items
		// without a hint are skipped.
		for(int index = 0; index < this.items.size(); ++index) {
			Animation item;
			if((item = (Animation)this.items.elementAt(index)).hint != null && item.hint.equals(name)) {
				return item;
			}
		}

		return null;
	}

	public final void activate() {
		// Must follow every addItem call, because layout and selection are computed only here.
		// With more than one item the second is selected.
		this.contentHeight = this.layoutItems();
		// the item after the logo, or the only one
		this.selectItem(this.items.size() > 1 ? 1 : 0);
		// The animation timer starts only if some frame was added; its period is 100 ms.
		if(this.animationTask != null) {
			this.animationTimer = new Timer();
			this.animationTimer.scheduleAtFixedRate(this.animationTask, 0L, 100L);
		}

	}

	private int layoutItems() {
		// Items start 10 pixels from the top with 10 pixels between them. Heights of 20 and 30
		// give tops of 10 and 40 and a return value of 80.
		int top = 10;

		for(int index = 0; index < this.items.size(); ++index) {
			Animation item;
			(item = (Animation)this.items.elementAt(index)).top = top;
			item.height = this.itemHeight(item);
			top += item.height + 10;
		}

		return top;
	}

	private int itemHeight(Animation item) {
		// Images use their own height. Text and check boxes use line count times font height. A
		// link uses its image height, or its text plus 1 for the underline. A button adds 5 to its
		// text. An input field adds a field row of font height plus 5. Any other type takes no
		// space.
		if(item.type == 10) {
			return item.image.getHeight();
		} else if(item.type != 11 && item.type != 15) {
			if(item.type == 13) {
				return item.image != null? item.image.getHeight(): textHeight(item.lines) + 1;
			} else if(item.type == 14) {
				return textHeight(item.lines) + 5;
			} else {
				return item.type == 12?textHeight(item.lines) + 5 + menuFont.getHeight():0;
			}
		} else {
			return textHeight(item.lines);
		}
	}

	private static int textHeight(WrappedText text) {
		return text.size() * menuFont.getHeight();
	}

	private boolean isItemFullyVisible(Animation item) {
		// True only when both the top and bottom edges lie inside the viewport; used to decide
		// whether the selection may move.
		if(item.visible && item.top >= this.scrollY && item.top + item.height <= this.canvasHeight + this.scrollY) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isItemVisible(Animation item) {
		// True when any part overlaps the viewport.
		if(item.visible && rangesOverlap(item.top, item.height, this.scrollY, this.canvasHeight)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean rangesOverlap(int start, int length, int rangeStart, int rangeLength) {
		// Both ends are inclusive, so ranges that only touch count: start 100 with length 20
		// overlaps the range 0..100.
		if(start <= rangeLength + rangeStart && length + start >= rangeStart) {
			return true;
		} else {
			return false;
		}
	}

	public final void paint(Graphics g) {
		// Clears the canvas, draws the background at the origin, then draws each visible item
		// shifted up by scrollY.
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		g.setFont(menuFont);
		g.setColor(this.backColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if(this.background != null) {
			g.drawImage(this.background.image, 0, 0, 0);
		}

		for(int index = 0; index < this.items.size(); ++index) {
			Animation item = (Animation)this.items.elementAt(index);
			if(this.isItemVisible(item)) {
				this.drawItem(g, item, item.top - this.scrollY);
			}

			// A text item whose first line is a single space gets no selection frame, so it can
			// act as a spacer; off-screen frames are cut off by the clip.
			if(index == this.selectedIndex && (this.selectedItem.type != 11 || !this.selectedItem.lines.getLine(0).equals(" "))) {
				g.setColor(this.selectionColor);
				g.drawRect(3, item.top - this.scrollY - 2, this.canvasWidth - 10 + 3, item.height + 3);
			}
		}

	}

	private void drawItem(Graphics g, Animation item, int top) {
		int anchorX;
		int boxX;
		int anchor;
		// The anchors are Graphics TOP|LEFT, TOP|HCENTER and TOP|RIGHT. boxX is the left edge of a
		// button-wide box: on a 240-pixel canvas with centring it is 120 - 90 = 30.
		if(item.align == 0) {
			anchorX = 5;
			boxX = 5;
			anchor = 20;
		} else if(item.align == 1) {
			anchorX = this.canvasWidth / 2;
			boxX = anchorX - buttonWidth / 2;
			anchor = 17;
		} else {
			anchorX = this.canvasWidth - 5;
			boxX = anchorX - buttonWidth;
			anchor = 24;
		}

		if(item.type == 10) {
			g.drawImage(item.image, anchorX, top, anchor);
		} else if(item.type == 11) {
			g.setColor(this.textColor);
			this.drawLines(g, item.lines, anchorX, top, anchor, false);
		} else if(item.type == 13) {
			if(item.image != null) {
				g.drawImage(item.image, anchorX, top, anchor);
			}

			g.setColor(this.titleColor);
			this.drawLines(g, item.lines, anchorX, top, anchor, true);
		} else if(item.type == 15) {
			g.setColor(this.checkColor);
			if(!item.label.equals("C")) {
				drawRadio(g, anchorX, top + (menuFont.getHeight() - 9) / 2, item.text.equals("on"));
			} else {
				drawCross(g, anchorX, top + (menuFont.getHeight() - 9) / 2, item.text.equals("on"));
			}

			g.setColor(this.textColor);
			this.drawLines(g, item.lines, anchorX + 11, top, anchor, false);
		} else if(item.type == 12) {
			g.setColor(this.textColor);
			this.drawLines(g, item.lines, anchorX, top, anchor, false);
			// Moves top down to the field row at the bottom of the item, below the caption lines.
			top += item.height - 4 - menuFont.getHeight();
			g.setColor(this.buttonColor);
			g.fillRect(6, top + 1, this.canvasWidth - 10 - 2, 2 + menuFont.getHeight());
			g.setColor(this.borderColor);
			g.drawRect(5, top, this.canvasWidth - 10 - 1, 3 + menuFont.getHeight());
			g.drawString(item.text, 10, top + 2, 0);
			// The cursor is drawn one pixel after the typed text only on the selected field, and
			// only during the blink's on phase.
			if(this.selectedItem.equals(item) && this.cursorOn) {
				g.drawLine(10 + menuFont.stringWidth(item.text) + 1, top + 2, 10 + menuFont.stringWidth(item.text) + 1, top + menuFont.getHeight());
			}
		} else if(item.type == 14) {

			// Bevel: light top and left edges, a filled face, a shadow line inside the bottom and
			// right, then dark outer bottom and right edges; the label is centred 2 pixels below
			// the top.
			g.setColor(this.edgeLightColor);
			g.drawLine(boxX, top, boxX + buttonWidth - 1, top);
			g.drawLine(boxX, top, boxX, top + item.height - 1);
			g.setColor(this.trackColor);
			g.fillRect(boxX + 1, top + 1, buttonWidth - 3, item.height - 3);
			g.setColor(this.trackShadowColor);
			g.drawLine(boxX + 1, top + item.height - 2, boxX + buttonWidth - 3, top + item.height - 2);
			g.drawLine(boxX + buttonWidth - 2, top + 1, boxX + buttonWidth - 2, top + item.height - 2);
			g.setColor(this.edgeDarkColor);
			g.drawLine(boxX, top + item.height - 1, boxX + buttonWidth - 1, top + item.height - 1);
			g.drawLine(boxX + buttonWidth - 1, top, boxX + buttonWidth - 1, top + item.height - 1);
			g.setColor(this.labelColor);
			this.drawLines(g, item.lines, boxX + buttonWidth / 2, top + 2, 17, false);
		}

	}

	private void drawLines(Graphics g, WrappedText text, int x, int y, int anchor, boolean underline) {
		// y is a screen coordinate, so lines falling outside the canvas are skipped one at a time;
		// the underline is still drawn for them.
		for(int line = 0; line < text.size(); ++line) {
			if(rangesOverlap(y, menuFont.getHeight(), 0, this.canvasHeight)) {
				g.drawString(text.getLine(line), x, y, anchor);
			}

			if(underline) {
				g.drawLine(x, y + menuFont.getHeight(), x + menuFont.stringWidth(text.getLine(line)), y + menuFont.getHeight());
			}

			y += menuFont.getHeight();
		}

	}

	private static void drawCross(Graphics g, int x, int y, boolean checked) {
		// A width of 8 in drawRect covers 9 pixels, matching the 9 used to centre the box.
		g.drawRect(x, y, 8, 8);
		if(checked) {
			g.drawLine(x, y, x + 8, y + 8);
			g.drawLine(x + 8, y, x, y + 8);
		}

	}

	private static void drawRadio(Graphics g, int x, int y, boolean checked) {
		// Radio boxes are also squares, marked by a filled 5-pixel centre.
		g.drawRect(x, y, 8, 8);
		if(checked) {
			g.fillRect(x + 2, y + 2, 5, 5);
		}
	}

	// key codes: 1 and 2 scroll, 5 selects, 6 and 7 are the soft keys, 48..57 are digits
	public final void handleKey(int key) {
		// Any key restarts the multi-tap timeout.
		this.idleTicks = 0;
		if(!this.exitRequested) {
			// Only the soft keys work while nothing is selected, that is, when the form has no
			// items.
			if(this.selectedItem == null) {
				if(key == 6) {
					if(!this.leftLabel.equals("")) {
						this.runAction(this.leftAction);
					}
				} else if(key == 7 && !this.rightLabel.equals("")) {
					this.runAction(this.rightAction);
				}

			} else {
				if(this.selectedItem.type == 12 && key >= 48 && key <= 57) {
					// Pressing the same digit again replaces the last character with the next
					// letter for that key. A new digit appends the key's first letter, or, for an
					// "int" field, the result of nextKeyLetter. Case is applied in both paths.
					if(this.lastDigit == key - 48) {
						this.selectedItem.text = (new StringBuffer()).append(this.selectedItem.text.substring( 0, this.selectedItem.text.length() - 1) ).append(this.applyCase(nextKeyLetter(this.selectedItem.label, this.lastDigit, this.selectedItem.text.substring(this.selectedItem.text.length() - 1, this.selectedItem.text.length())))).toString();
					} else {
						this.lastDigit = key - 48;
						if(this.selectedItem.label.equals("int")) {
							this.selectedItem.text = (new StringBuffer()).append(this.selectedItem.text).append(nextKeyLetter("int", this.lastDigit, "")).toString();
						} else {
							this.selectedItem.text = (new StringBuffer()).append(this.selectedItem.text).append(this.applyCase(keyLetters[this.lastDigit][0])).toString();
						}
					}

					this.repaint();
				} else {
					// Any key other than a digit in a field ends the multi-tap character.
					this.lastDigit = -1;
					int nextIndex = -1;
					if(key == 2) {
						// Each scroll step moves 10 pixels and proposes the neighbouring item.
						// Steps closer than 150 ms apart are dropped, so the auto-scroll timer and
						// held keys do not double the rate.
						if(System.currentTimeMillis() - this.lastScrollTime >= 150L) {
							this.scrollY += 10;
							nextIndex = this.selectedIndex + 1;
							this.scrollingDown = true;
							this.lastScrollTime = System.currentTimeMillis();
						}
					} else if(key == 1) {
						if(System.currentTimeMillis() - this.lastScrollTime >= 150L) {
							this.scrollY += -10;
							nextIndex = this.selectedIndex - 1;
							this.scrollingUp = true;
							this.lastScrollTime = System.currentTimeMillis();
						}
					} else if(key == 5) {
						if(this.selectedItem.type == 14 || this.selectedItem.type == 13 || this.selectedItem.type == 15) {
							this.activateSelected();
						}
					} else if(key == 6) {
						// The left soft key toggles case in a field. On plain items it runs the
						// form's left action. On buttons, links and check boxes it activates the
						// item, and it sets the exit flag if the item's action is "+exit".
						if(this.selectedItem.type == 12) {
							this.upperCase = !this.upperCase;
							this.updateSoftKeys();
						} else if(this.selectedItem.type != 14 && this.selectedItem.type != 13 && this.selectedItem.type != 15) {
							if(!this.leftLabel.equals("")) {
								if(this.leftAction.equals("+exit")) {
									this.exitRequested = true;
								}

								this.runAction(this.leftAction);
							}
						} else {
							if(this.selectedItem.text.equals("+exit")) {
								this.exitRequested = true;
							}

							this.activateSelected();
						}
					} else if(key == 7) {
						// The right soft key deletes the last character in a field; deleting from
						// an empty field does nothing.
						if(this.selectedItem.type == 12) {
							if(!this.selectedItem.text.equals("")) {
								this.selectedItem.text = this.selectedItem.text.substring(0, this.selectedItem.text.length() - 1);
							}
						} else if(!this.rightLabel.equals("")) {
							this.runAction(this.rightAction);
							if(this.rightAction.equals("+exit")) {
								this.exitRequested = true;
							}
						}
					}

					// When the content is shorter than the screen the upper limit is negative, and
					// the next check brings it back to 0.
					if(this.scrollY > this.contentHeight - this.canvasHeight) {
						this.scrollY = this.contentHeight - this.canvasHeight;
					}

					if(this.scrollY < 0) {
						this.scrollY = 0;
					}

					if(nextIndex >= 0 && nextIndex < this.items.size()) {
						// The selection moves only if the current item has scrolled out of view or
						// the next one fits entirely. An item taller than the screen is therefore
						// scrolled through 10 pixels at a time before the next one is selected.
						if(!this.isItemVisible((Animation)this.items.elementAt(this.selectedIndex)) || this.isItemFullyVisible((Animation)this.items.elementAt(nextIndex))) {
							this.selectItem(nextIndex);
						}
					}

					this.repaint();
				}
			}
		} else {
			this.repaint();
		}
	}

	private void scrollToItem(Animation item) {
		// An item not fully on screen is placed 20 pixels below the top; scrollY is not clamped
		// here.
		if(!this.isItemFullyVisible(item)) {
			this.scrollY = item.top - 20;
		}

		this.selectItem(this.items.indexOf(item));
		this.repaint();
	}

	private void activateSelected() {
		// Cross boxes toggle on their own. Turning a radio box on sets every box in the same
		// unbroken run of check boxes to the old "off" state, then jumps to the first item after
		// the run. An already-on radio box stays on and only jumps. All other types run their text
		// as an action.
		if(this.selectedItem.type == 15) {
			String previous = this.selectedItem.text;
			if(this.selectedItem.label.equals("C")) {
				if(this.selectedItem.text.equals("off")) {
					this.selectedItem.text = "on";
				} else {
					this.selectedItem.text = "off";
				}
			} else if(this.selectedItem.text.equals("off")) {
				this.selectedItem.text = "on";

				for(int index = this.selectedIndex - 1; index >= 0; --index) {
					Animation sibling;
					if((sibling = (Animation)this.items.elementAt(index)).type != 15) {
						break;
					}

					sibling.text = previous;
				}

				for(int index = this.selectedIndex + 1; index < this.items.size(); ++index) {
					Animation sibling;
					if((sibling = (Animation)this.items.elementAt(index)).type != 15) {
						this.scrollToItem(sibling);
						break;
					}

					sibling.text = previous;
				}
			} else {
				for(int index = this.selectedIndex + 1; index < this.items.size(); ++index) {
					Animation sibling;
					if((sibling = (Animation)this.items.elementAt(index)).type != 15) {
						this.scrollToItem(sibling);
						break;
					}
				}
			}
		} else {
			this.runAction(this.selectedItem.text);
		}

	}

	private void selectItem(int index) {
		// With no items only the soft-key bar is set. Re-selecting the current index does nothing,
		// so the blink timer is not restarted.
		if(this.items.size() == 0) {
			if(!this.leftLabel.equals("")) {
				if(this.rightLabel.equals("")) {
					this.setSoftKeyBar(this.leftLabel, 4, "", 0);
				} else {
					this.setSoftKeyBar(this.leftLabel, 4, this.rightLabel, 2);
				}
			} else {
				this.clearSoftKeyBar();
			}

		} else if(this.selectedIndex != index) {
			this.selectedIndex = index;
			this.selectedItem = (Animation)this.items.elementAt(index);

			// blinkTimer is null until an input field has been selected once, so the cancel call
			// is wrapped.
			try {
				this.blinkTimer.cancel();
			} catch (Exception e) {
				;
			}

			// Only input fields get a blink timer: mode 0 at a 250 ms period, starting with the
			// cursor on and no pending digit.
			if(this.selectedItem.type == 12) {
				this.lastDigit = -1;
				this.cursorOn = true;
				this.idleTicks = 0;
				this.blinkTimer = new Timer();
				TimerTask cursorTask = new TimerTask() {
					private final MenuCanvas owner;
					public long lastTime;
					public int mode;

					{
						this.owner = MenuCanvas.this;
						this.lastTime = 0L;
						this.mode = 0;
						this.lastTime = System.currentTimeMillis();
					}

					public final void run() {
						int changed = 0;
						if(this.mode == 0) {
							if(MenuCanvas.getLastDigit(this.owner) >= 0) {
								MenuCanvas.incrementIdleTicks(this.owner);
							}

							if(MenuCanvas.getIdleTicks(this.owner) * 250 >= 1000) {
								MenuCanvas.setLastDigit(this.owner, -1);
								MenuCanvas.setIdleTicks(this.owner, 0);
							}

							MenuCanvas.setCursorOn(this.owner, !MenuCanvas.isCursorOn(this.owner));
							this.owner.repaint();
						} else {
							int elapsed = (int)(System.currentTimeMillis() - this.lastTime);
							this.lastTime = this.lastTime + elapsed;

							for(int itemIndex = -1; itemIndex < MenuCanvas.getItems(this.owner).size(); ++itemIndex) {
								Animation item;
								if(itemIndex == -1) {
									item = MenuCanvas.getBackground(this.owner);
								} else {
									item = (Animation)MenuCanvas.getItems(this.owner).elementAt(itemIndex);
								}

								if(item != null && item.frames != null) {
									boolean frameChanged = item.tick(elapsed);
									if(frameChanged && (item == MenuCanvas.getBackground(this.owner) || MenuCanvas.isItemVisible(this.owner, item))) {
										changed = 1;
									}
								}
							}

							if(changed != 0) {
								this.owner.repaint();
							}
						}

					}
				};
				this.blinkTimer.scheduleAtFixedRate(cursorTask, 0L, 250L);
			}

			// Fields show the case and delete keys. Buttons, links and check boxes show a
			// localized "Select". Other items show the form's own soft keys.
			if(this.selectedItem.type == 12) {
				this.updateSoftKeys();
			} else if(this.selectedItem.type != 14 && this.selectedItem.type != 13 && this.selectedItem.type != 15) {
				if(!this.leftLabel.equals("")) {
					if(this.rightLabel.equals("")) {
						this.setSoftKeyBar(this.leftLabel, 4, "", 0);
					} else {
						this.setSoftKeyBar(this.leftLabel, 4, this.rightLabel, 2);
					}
				} else {
					this.clearSoftKeyBar();
				}
			} else {
				this.setSoftKeyBar(selectLabels[this.host.localeIndex], 4, "", 0);
			}

		}
	}

	private void saveSelections() {
		// Builds "hint#text|" for each input field and "hint|" for each checked box, in item
		// order. A field "name" holding "Bob" and box "g#2" on give "name#Bob|g#2|". The first
		// empty field stops the build.
		int emptyIndex = -1;
		String result = "";

		for(int index = 0; index < this.items.size(); ++index) {
			Animation item;
			if((item = (Animation)this.items.elementAt(index)).type == 12) {
				if(item.text.equals("")) {
					emptyIndex = index;
					break;
				}

				result = (new StringBuffer()).append(result).append(item.hint).append("#").append(item.text).append("|").toString();
			} else if(item.type == 15 && item.text.equals("on")) {
				result = (new StringBuffer()).append(result).append(item.hint).append("|").toString();
			}
		}

		if(emptyIndex == -1) {
			// On success the session records one more answer, one fewer life (never below 0) and
			// the result, and then the host receives the result.
			if(this.session != null) {
				++this.session.answerCount;
				if(session.lives>0)
					--this.session.lives;
				this.session.extraData = result;
			}

			this.host.onEvent(result, this.screenType, this.session);
		} else {
			// On an empty field the exit is cancelled and that field is selected and scrolled to
			// its top.
			this.exitRequested = false;
			this.selectItem(emptyIndex);
			this.scrollY = this.selectedItem.top;
			this.repaint();
		}

	}

	private void updateSoftKeys() {
		// The label names the case the key switches to, so lower-case mode shows "ABC".
		if(this.upperCase) {
			this.setSoftKeyBar("abc", 4, deleteLabels[this.host.localeIndex], 2);
		} else {
			this.setSoftKeyBar("ABC", 4, deleteLabels[this.host.localeIndex], 2);
		}

	}

	private String applyCase(String text) {
		return this.upperCase?text.toUpperCase():text;
	}


	public final void setColors(int textColor, int backColor, int borderColor, int buttonColor, int selectionColor, int titleColor, int edgeLightColor, int trackColor, int trackShadowColor, int edgeDarkColor, int labelColor, int checkColor) {
		// Colours take effect at the next paint; no repaint is requested here.
		this.textColor = textColor;
		this.backColor = backColor;
		this.borderColor = borderColor;
		this.buttonColor = buttonColor;
		this.selectionColor = selectionColor;
		this.titleColor = titleColor;
		this.edgeLightColor = edgeLightColor;
		this.trackColor = trackColor;
		this.trackShadowColor = trackShadowColor;
		this.edgeDarkColor = edgeDarkColor;
		this.labelColor = labelColor;
		this.checkColor = checkColor;
	}


	public final void releaseKey(int key) {
		// Releasing a direction key stops auto-scroll in that direction.
		if(key == 1) {
			this.scrollingUp = false;
		}

		if(key == 2) {
			this.scrollingDown = false;
		}

	}


	private void runAction(String action) {
		// "+exit" submits the answers. "+more" or "+return" with a "|" pushes the form whose
		// decimal id follows it, e.g. "+more|3" pushes form 3; without a "|" they pop a form.
		// "+sms|a|b" passes a and b to SmsSender when it is available, and logs any exception. Any
		// other string is a URL that needs confirmation.
		if(action.equals("+exit")) {
			this.exitRequested = true;
		}

		if(action.equals("+exit")) {
			this.saveSelections();
		} else {
			if(!action.startsWith("+more") && !action.startsWith("+return")) {
				if(action.startsWith("+sms")) {
					try {
						Tokenizer tokens = new Tokenizer(action, '|');
						tokens.next();
						SmsSender sender;
						if((sender = new SmsSender()).isAvailable()) {
							sender.send(tokens.next(), tokens.next(), this.session);
						}

						return;
					} catch (Exception e) {
						AdController.log("SMS failed");
					}
				} else {
					showExitConfirm(action, this.midlet, this, this.host.localeIndex, this.session);
				}
			} else if(action.indexOf('|') != -1) {
				Tokenizer tokens = new Tokenizer(action, '|');
				tokens.next();
				int formId = Integer.valueOf(tokens.next()).intValue();
				this.host.pushForm(this.returnScreen, (byte)formId);
			} else {
				this.host.popForm();
			}
		}

	}

	private static void showExitConfirm(String url, iMidlet midlet, Canvas canvas, int locale, SaveBundle session) {
		// Shows a warning alert with Yes (Command.OK) and No (Command.BACK), worded for the given
		// locale; the canvas is shown again after the alert.
		try {
			AdController.log((new StringBuffer()).append("Platform request require exit..: ").append(url).toString());
			class ExitConfirmListener implements CommandListener {
				public iMidlet midlet;
				public SaveBundle session;
				public String url;
				public Command yesCommand;
				public Command noCommand;
				private Canvas canvas;
				private String[][] labels;

				public ExitConfirmListener(iMidlet ownerMidlet, Canvas returnCanvas, String requestUrl, int localeIndex, SaveBundle bundle) {
					this.labels = new String[][]{{"Да", "Yes"}, {"Нет", "No"}};
					this.canvas = returnCanvas;
					this.midlet = ownerMidlet;
					this.session = bundle;
					this.url = requestUrl;
					this.yesCommand = new Command(this.labels[0][localeIndex], 4, 1);
					this.noCommand = new Command(this.labels[1][localeIndex], 2, 1);
				}

				public final void commandAction(Command command, Displayable displayable) {
					// Yes records the answer and link in the session, saves it, issues the
					// platform request and quits. No returns to the canvas.
					if(command == this.yesCommand) {
						try {
							if(this.session != null) {
								++this.session.answerCount;
								if(session.lives>0)
									--this.session.lives;
								++this.session.linkCount;
								this.session.save(true);
							}

							this.midlet.platformRequest(this.url);
							this.midlet.quit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if(command == this.noCommand) {
						Display.getDisplay(this.midlet).setCurrent(this.canvas);
					}

				}
			}

			ExitConfirmListener listener = new ExitConfirmListener(midlet, canvas, url, locale, session);
			Alert alert;
			(alert = new Alert("", exitMessages[locale], null, AlertType.WARNING)).addCommand(listener.yesCommand);
			alert.addCommand(listener.noCommand);
			alert.setCommandListener(listener);
			Display.getDisplay(midlet).setCurrent(alert, canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a held key goes on scrolling while the form is shown
	public final void showNotify() {
		// A new timer is created each time the canvas is shown and cancelled in hideNotify; its
		// handleKey calls run on the timer thread.
		this.autoScrollTimer = new Timer();
		this.autoScrollTimer.schedule(new TimerTask() {
			private final MenuCanvas menu;

			{
				this.menu = MenuCanvas.this;
			}

			public final void run() {
				if(MenuCanvas.isScrollingDown(this.menu)) {
					this.menu.handleKey(2);
				}

				if(MenuCanvas.isScrollingUp(this.menu)) {
					this.menu.handleKey(1);
				}

			}
		}, 0L, 150L);
	}

	public final void hideNotify() {
		// The animation timer is cleared here and is started again only by activate; the blink
		// timer keeps running.
		if(this.animationTimer != null) {
			this.animationTimer.cancel();
			this.animationTimer = null;
		}

		this.autoScrollTimer.cancel();

	}

	/**
	 * The static accessors below let the timer tasks read and change the canvas state;
	 * incrementIdleTicks returns the value from before the increment.
	 */
	private static int getLastDigit(MenuCanvas menu) {
		return menu.lastDigit;
	}

	private static int incrementIdleTicks(MenuCanvas menu) {
		return menu.idleTicks++;
	}

	private static int getIdleTicks(MenuCanvas menu) {
		return menu.idleTicks;
	}

	private static int setLastDigit(MenuCanvas menu, int value) {
		return menu.lastDigit = value;
	}

	private static int setIdleTicks(MenuCanvas menu, int value) {
		return menu.idleTicks = value;
	}

	private static boolean setCursorOn(MenuCanvas menu, boolean value) {
		return menu.cursorOn = value;
	}

	private static boolean isCursorOn(MenuCanvas menu) {
		return menu.cursorOn;
	}

	private static Vector getItems(MenuCanvas menu) {
		return menu.items;
	}

	private static Animation getBackground(MenuCanvas menu) {
		return menu.background;
	}

	private static boolean isItemVisible(MenuCanvas menu, Animation item) {
		return menu.isItemVisible(item);
	}

	private static boolean isScrollingDown(MenuCanvas menu) {
		return menu.scrollingDown;
	}

	private static boolean isScrollingUp(MenuCanvas menu) {
		return menu.scrollingUp;
	}

}
