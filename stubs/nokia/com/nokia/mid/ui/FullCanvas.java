/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves and MicroEmulator
 * does not have: a Canvas that takes the whole screen. It is packed into the MIDlet JAR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
