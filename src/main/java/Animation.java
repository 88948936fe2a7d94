import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An item of an ad form, and its animation.
 */
public final class Animation {

	// item type (see MenuCanvas.addItem) and alignment: 0 left, 1 centre, 2 right
	public int type;
	public int align;
	public WrappedText lines;
	public String text;
	public Image image;
	public String label;
	public String hint;
	// top and height in the form
	public int top;
	public int height;
	public boolean visible = true;
	// images with Integer delays (ms) between them
	public Vector frames;

	private int frame;
	private int elapsed;

	public Animation() {
	}

	public Animation(int type, int align, WrappedText lines, String text, Image image, String label, String hint) {
		this.type = type;
		this.align = align;
		this.lines = lines;
		this.text = text;
		this.image = image;
		this.label = label;
		this.hint = hint;
	}

	// moves on once a delay has passed, at most one image a call; returns whether the image changed
	public final boolean tick(int ms) {
		Image shown = this.image;
		this.elapsed += ms;

		// Bounded by the list's length, so a list with no image in it cannot loop forever; the
		// loop also stops as soon as an image has been taken.
		for(int left = this.frames.size(); left > 0 && this.image == shown; --left) {
			Object next = this.frames.elementAt(this.frame);
			if(next instanceof Integer) {
				int delay = ((Integer)next).intValue();
				if(this.elapsed < delay) {
					break;
				}

				// The rest carries over to the next delay: 450 ms elapsed against a 400 ms delay
				// leaves 50.
				this.elapsed -= delay;
			} else {
				this.image = (Image)next;
			}

			// Wraps to the first entry, so the animation repeats.
			this.frame = (this.frame + 1) % this.frames.size();
		}

		return this.image != shown;
	}

}
