/*
 * Two-phase splash screen driven by its own animation thread started in the constructor. The first
 * phase draws the title with a trail of bullet sprites orbiting it; after 100 frames or a key
 * press, advance swaps in the second splash image and its music. The second phase ends after 60
 * more frames or a key press, when advance clears the thread and images and asks the midlet to
 * show the menu. Frames are paced to at least about 50 ms each.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends FullCanvas implements Runnable
{
    private Thread thread;
    private final GameMIDlet midlet;
    /**
     * Advanced 10 per frame and wrapped at 1440, so one full cycle of the pattern takes 144
     * frames.
     */
    private short angle = 0;
    private int frame;
    private static AnimatedSprite bullet;
    private static Image splashImage;
    private int centerX;
    private int centerY;
    private int bulletX = 100;
    private int bulletY = 100;
    private int screenWidth = 176;
    private int screenHeight = 208;
    private boolean done = false;

    SplashCanvas(GameMIDlet midlet)
    {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Orbit center in the 176x208 layout coordinates used after the translate in paint.
        centerX = 83;
        centerY = 99;

        try
        {
            bullet = new AnimatedSprite(Image.createImage("/bullet.png"), 15, 15);
            splashImage = Image.createImage("/title.png");
        }
        catch (Exception e)
        {
        }

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called from both the key handler and the animation thread, so it is synchronized; the first
     * call switches phase and resets the frame count, the second ends the splash.
     */
    public final synchronized void advance()
    {
        if (!done)
        {
            GameMIDlet.stopMusic();
            GameMIDlet.playSplash();
            frame = 0;
            done = true;
            splashImage = null;

            try
            {
                splashImage = Image.createImage("/splashscreen.png");
            }
            catch (Exception e)
            {
            }

            return;
        }
        else if (thread != null)
        {
            thread = null;
            bullet = null;
            splashImage = null;
            GameMIDlet.stopMusic();
            System.gc();
            midlet.showMenu();
            return;
        }
    }

    public final void keyPressed(int key)
    {
        advance();
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centers the 176x208 layout on the actual screen.
        g.translate((screenWidth - 176) / 2, (screenHeight - 208) / 2);

        if (!done)
        {
            // bullets on the far half of the orbit are drawn behind the title
            for (short x = angle; x > angle - bullet.frameCount * 10; x -= 10)
            {
                // Each trail point sums a radius-18 circle at angle x and a radius-30 circle at
                // 1.5x, dividing the Trig results by 10000; the newest point gets frame 0 and
                // older ones later frames.
                bulletX = centerX + 18 * Trig.cos(x)/10000 + 30 * Trig.cos((short)(18*x/12))/10000;
                bulletY = centerY + 18 * Trig.sin(x)/10000 - 30 * Trig.sin((short)(18*x/12))/10000;
                // x/144 even selects points drawn behind the title, e.g. x from 0 to 143; odd
                // values, 144 to 287, are drawn in the front pass.
                if ((x/12/12)%2 == 0)
                {
                    bullet.setFrame((angle - x) / 10);
                    bullet.draw(g, bulletX, bulletY);
                }
            }

            if (splashImage != null)
            {
                // 88,104 is the center of the layout, and the anchor centers the image there.
                g.drawImage(splashImage, 88, 104, g.VCENTER|g.HCENTER);
            }

            for (short x = angle; x > angle - bullet.frameCount * 10; x -= 10)
            {
                bulletX = centerX + 18 * Trig.cos(x)/10000 + 30 * Trig.cos((short)(18*x/12))/10000;
                bulletY = centerY + 18 * Trig.sin(x)/10000 - 30 * Trig.sin((short)(18*x/12))/10000;
                if ((x/12/12)%2 == 1)
                {
                    bullet.setFrame((angle - x) / 10);
                    bullet.draw(g, bulletX, bulletY);
                }
            }
        }
        else
        {
            if (splashImage != null)
            {
                g.drawImage(splashImage, 88, 104, g.VCENTER|g.HCENTER);
            }
        }
    }

    public final void run()
    {
        Thread thisThread = Thread.currentThread();

        while (thisThread == thread)
        {
            try
            {
                long time = System.currentTimeMillis();
                // Counts frames within the current phase; advance resets it to 0 for the second
                // phase.
                frame++;

                if (!done)
                {
                    angle += 10;
                    angle %= 1440;

                    // With the 50 ms pacing, the first phase lasts at least about 5 seconds and
                    // the second about 3.
                    if (frame > 100)
                    {
                        advance();
                    }
                }
                else
                {
                    if (frame > 60)
                    {
                        advance();
                    }
                }

                time = System.currentTimeMillis() - time;

                if (time < 50L)
                {
                    synchronized (this)
                    {
                        wait(50L - time);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
            catch (Exception e)
            {
            }

            // Runs once more after advance clears the thread, before the loop condition ends it.
            repaint();
            serviceRepaints();
        }
    }
    
    /**
     * Refreshes the screen size each time the canvas is shown, since paint uses it to fill and
     * center.
     */
    public final void showNotify()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = 83;
        centerY = 99;
    }
}
