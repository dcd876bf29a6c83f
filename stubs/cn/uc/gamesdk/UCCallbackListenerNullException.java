package cn.uc.gamesdk;

/** Stand-in for the UC SDK's exception: a listener is missing. */
public class UCCallbackListenerNullException extends Exception {
}
