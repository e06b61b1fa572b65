/*
 * Callbacks for gaining or losing audio focus, including whether ducking is allowed.
 */
package com.mivorio.dev628627.app956934;

public interface FocusListener {
    void onFocusLost(boolean canDuck);

    void onFocusGained();
}
