import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Canvas of the ad client's forms: its two soft keys are Commands, keys reach the form as codes.
 */
public abstract class SoftKeyCanvas extends Canvas implements CommandListener {

	// multi-tap letters of the keys 0..9
	public static final String[][] keyLetters = new String[][] {
		{" ", "0"}, {".", ",", "?", "!", "-", "1"}, {"a", "b", "c", "2"}, {"d", "e", "f", "3"}, {"g", "h", "i", "4"},
		{"j", "k", "l", "5"}, {"m", "n", "o", "6"}, {"p", "q", "r", "s", "7"}, {"t", "u", "v", "8"}, {"w", "x", "y", "z", "9"}
	};

	private Command leftCommand;
	private Command rightCommand;

	public SoftKeyCanvas() {
		this.setCommandListener(this);
	}

	// key codes: 1 up, 2 down, 5 fire, 6 and 7 the soft keys, 48..57 the digits
	public abstract void handleKey(int key);

	public abstract void releaseKey(int key);

	// a type 0 leaves that soft key out
	public final void setSoftKeyBar(String left, int leftType, String right, int rightType) {
		this.clearSoftKeyBar();
		if(leftType != 0) {
			this.leftCommand = new Command(left, leftType, 1);
			this.addCommand(this.leftCommand);
		}

		if(rightType != 0) {
			this.rightCommand = new Command(right, rightType, 2);
			this.addCommand(this.rightCommand);
		}

	}

	public final void clearSoftKeyBar() {
		if(this.leftCommand != null) {
			this.removeCommand(this.leftCommand);
		}

		if(this.rightCommand != null) {
			this.removeCommand(this.rightCommand);
		}

		this.leftCommand = null;
		this.rightCommand = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.handleKey(command == this.leftCommand ? 6 : 7);
	}

	protected final void keyPressed(int keyCode) {
		int key = this.keyOf(keyCode);
		if(key != 0) {
			this.handleKey(key);
		}

	}

	protected final void keyReleased(int keyCode) {
		this.releaseKey(this.keyOf(keyCode));
	}

	private int keyOf(int keyCode) {
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode;
		}

		int action = this.getGameAction(keyCode);
		if(action == UP) {
			return 1;
		} else if(action == DOWN) {
			return 2;
		} else {
			return action == FIRE ? 5 : 0;
		}
	}

	// the letter that follows current on the key digit; an "int" field takes the digit itself
	public static String nextKeyLetter(String type, int digit, String current) {
		if(type.equals("int")) {
			return current + digit;
		}

		String[] letters = keyLetters[digit];
		for(int index = 0; index < letters.length; ++index) {
			if(letters[index].equalsIgnoreCase(current)) {
				return letters[(index + 1) % letters.length];
			}
		}

		return letters[0];
	}

}
