import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    CarMidlet midlet;
    GameCanvas2 menu;
//creating Image objects

    Image splashImage;
    Image spareImage;
    Image onImage;
//stage used to paint images
    /*
     * 0-draw splash
     * 1-draw on.png
     */
    int stage = 0;

    public GameCanvas(CarMidlet midlet) {
        this.midlet = midlet;
        menu = new GameCanvas2(midlet);

    }

//paint method paints accordingly at the time    

    public void paint(Graphics g) {
        // Each image is loaded on every paint and released straight away, so it is not held
        // between repaints. Stage 2 and above paint nothing.
        switch (stage) {
            case 0:
                // If the image is missing, that stage paints nothing, but the sequence still goes
                // on.
                try {
                    splashImage = Image.createImage("/res/bbmf.png");
                    g.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
//image drawn and set to null
                    splashImage = null;
                    System.gc();
                } catch (IOException ex) {
                }
                break;
            case 1:
                try {
                    onImage = Image.createImage("/res/on.png");
                    g.drawImage(onImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    onImage = null;
                    System.gc();
                } catch (IOException ex) {
                }
                break;
        }
    }

    public void run() {

        // Loops twice: stage 0 shows the splash and stage 1 shows on.png, each for about two
        // seconds, so the menu appears after roughly four seconds.
        while (stage < 2) {
            repaint();
            try {
//waiting for 2 seconds
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
//increasing stage to change context of action
            stage++;
        }
//menu page coming in
        Display.getDisplay(midlet).setCurrent(menu);
        System.gc();
    }
}
