package app.uml.model;

import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;

/**
 * Resolves the order of messages in an interaction.
 */
public class MessageResolver {

	/**
	 * The message sent just before the given one: walking the interaction's fragments in order, the
	 * last message whose send event stands before the given message's send event.
	 * 
	 * @param message
	 *            the message
	 * @return the predecessor, or <code>null</code> for the first message, for a message with no
	 *         send event, and outside an interaction
	 */
	public static Message findPredecessor(Message message) {
		MessageEnd sendEvent = message.getSendEvent();
		Interaction interaction = message.getInteraction();
		if (sendEvent == null || interaction == null) {
			return null;
		}

		Message predecessor = null;
		// Fragments are walked in their stored order, which is taken as the order of events.
		for (InteractionFragment fragment : interaction.getFragments()) {
			if (fragment == sendEvent) {
				return predecessor;
			}
			// Only the send end of a message counts, so a receive end never makes its message a
			// predecessor.
			if (fragment instanceof MessageOccurrenceSpecification) {
				Message sent = ((MessageOccurrenceSpecification) fragment).getMessage();
				if (sent != null && sent.getSendEvent() == fragment) {
					predecessor = sent;
				}
			}
		}
		// Reached when the send event is not among the interaction's own fragments.
		return null;
	}
}
