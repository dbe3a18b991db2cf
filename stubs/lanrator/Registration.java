/*
 * Stand-in for the product's registration (unlock) service, which is not part of this project.
 * It answers "not registered" always, and no key, code or start option changes that, so the game
 * runs as its demo.
 */
package lanrator;

import javax.microedition.lcdui.Canvas;

class Registration {

    public Registration(Canvas canvas, String productCode) {
    }

    public boolean isRegistered() {
        return false;
    }

    /** There is no registration screen to show; the demo starts at once. */
    public void showRegistration() {
    }

    /** There is no registration menu to open; the game's menu comes back at once. */
    public void openMenu() {
    }
}
