/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): the game only
 * holds one, so it declares no member.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
