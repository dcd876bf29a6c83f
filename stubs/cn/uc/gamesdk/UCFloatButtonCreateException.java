package cn.uc.gamesdk;

/** Stand-in for the UC SDK's exception: the float button could not be made. */
public class UCFloatButtonCreateException extends Exception {
}
