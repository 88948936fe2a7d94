import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text SMS of a form's "+sms" action through WMA.
 */
public final class SmsSender {

	// whether the phone has WMA
	public final boolean isAvailable() {
		try {
			// Probing by name means any failure, including a missing class error, reads as no WMA.
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// sends it, and counts it in the bundle's statistics as a followed link
	public final void send(String number, String text, SaveBundle session) throws Exception {
		MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
		try {
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
		} finally {
			// The connection closes even if sending fails; the exception then skips the counting
			// below.
			connection.close();
		}

		if(session != null) {
			++session.answerCount;
			// A negative count means no limit and is left as it is.
			if(session.lives > 0)
				--session.lives;
			++session.linkCount;
			// With update, the write is skipped if the slot now holds another bundle.
			session.save(true);
		}
	}

}
