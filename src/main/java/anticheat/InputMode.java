package anticheat;

/** Input device a Bedrock client reports; UNKNOWN until one is detected. */
public enum InputMode {
    /**
     * Reordering these constants changes their ordinal() and compareTo() results.
     */
    UNKNOWN, KEYBOARD_MOUSE, TOUCH, CONTROLLER, VR
}
