/*
 * Holds the state of one object on the road: its kind, position, size, direction and speed, plus
 * flags for wrapping, falling and destruction. The images are loaded once for the class in a
 * static block and shared by every instance. The constructor copies position and direction, stores
 * the starting y in baseY, and from the kind code picks the image, width and height, plus a speed
 * for the moving kinds.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

class RoadObject {

    Image image;
    /**
     * Holds a kind code from the LevelScene constants, or 20 for the shoot image.
     */
    byte type;
    /**
     * Width and height are small pixel sizes (at most 37 here), so byte is enough.
     */
    byte height;
    byte width;
    int x = -1;
    int y = -1;
    int baseY = -1; // initial y
    byte direction;
    byte speed;
    boolean wrapped = false;

    boolean falling = false;
    boolean destroyed = false;
    byte state = 0;

    static Image lifeImage;
    static Image truckImage;
    static Image truck1Image;
    static Image mailboxImage;
    static Image policeImage;
    static Image gasboxImage;
    static Image superImage;
    static Image shootImage;
    static Image dollarImage;

    // Creating images
    static {
        // If one image fails to load, the exception is swallowed, leaving that image and all those
        // after it in this list null.
        try {
            lifeImage = Image.createImage("/res/life.png");
            truckImage = Image.createImage("/res/truck.png");
            truck1Image = Image.createImage("/res/truck1.png");
            mailboxImage = Image.createImage("/res/mailbox.png");
            policeImage = Image.createImage("/res/policewagon.png");
            gasboxImage = Image.createImage("/res/gasbox.png");
            superImage = Image.createImage("/res/super.png");
            shootImage = Image.createImage("/res/shoot.png");
            dollarImage = Image.createImage("/res/dollar.png");
        } catch (IOException ioe) {
        }
    }

    public RoadObject(byte type, int x, int y, byte direction, boolean wrapped) {
        this.type = type;
        this.x = x;
        this.y = y;
        baseY = y;
        this.direction = direction;
        this.wrapped = wrapped;

        // A kind that matches no case keeps a null image and zero width, height and speed.
        switch (type) {
            case LevelScene.KIND_LIFE:
                image = lifeImage;
                width = 17;
                height = 7;
                break;
            case LevelScene.KIND_TRUCK:
                // Direction 0 selects truck.png and any other value truck1.png, so the two images
                // face opposite ways.
                if (direction == 0) {
                    image = truckImage;
                } else {
                    image = truck1Image;
                }
                height = 20;
                width = 37;
                speed = 4;
                break;
            case LevelScene.KIND_MAILBOX:
                image = mailboxImage;
                width = 13;
                height = 16;
                break;
            case LevelScene.KIND_POLICE:
                image = policeImage;
                width = 26;
                height = 16;
                speed = 4;
                break;
            case LevelScene.KIND_GASBOX:
                image = gasboxImage;
                width = 10;
                height = 10;
                break;
            case LevelScene.KIND_SUPER:
                image = superImage;
                width = 18;
                height = 14;
                break;
            case LevelScene.KIND_DOLLAR:
                image = dollarImage;
                width = 17;
                height = 7;
                break;
            // Kind 20 uses the shoot image, is the smallest object at 6 by 6, and has the highest
            // speed set here, 16.
            case 20:
                image = shootImage;
                width = 6;
                height = 6;
                speed = 16;
                break;
        }
    }
}
