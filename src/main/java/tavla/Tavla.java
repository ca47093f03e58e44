package tavla;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.TavlaCanvas;

/**
 * The MIDlet. It creates the canvas once, shows it and starts its render loop; pausing stops the
 * loop, and exitApp ends the MIDlet.
 */
public class Tavla extends MIDlet
{

    private TavlaCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
            canvas = new TavlaCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    protected void pauseApp()
    {
        if(canvas != null)
            canvas.stopLoop();
    }

    protected void destroyApp(boolean unconditional)
    {
        if(canvas != null)
            canvas.stopLoop();
    }

    public void exitApp()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
