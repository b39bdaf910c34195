// Stand-in for the Bukkit API (org.bukkit.Input): only the members this project calls.
package org.bukkit;

/** The movement keys a client holds. */
public interface Input {
    boolean isForward();
    boolean isBackward();
    boolean isLeft();
    boolean isRight();
    boolean isSneak();
    boolean isSprint();
}
