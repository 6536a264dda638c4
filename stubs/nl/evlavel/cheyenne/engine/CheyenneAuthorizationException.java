// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine;

/** Thrown by a dialog that the signed-in role may not open; the host answers 403. */
public class CheyenneAuthorizationException extends RuntimeException {
	public CheyenneAuthorizationException(String message) {
		super(message);
	}
}
