package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The first lobby screen over the board: create a game or join one. FIRE opens the Bluetooth
 * screen in that role; the right soft key backs out to the main menu.
 */
public final class MenuScreen extends DialogBox
{

    private static final String items[] = {
        "Oyun Kur", "Oyuna Kat\u0131l"
    };
    private int chosen;

    public MenuScreen(MessageListener listener)
    {
        super(listener);
    }

    public void open()
    {
        opened = true;
        chosen = 0;
    }

    protected void drawScreen(Graphics g, int keyMask)
    {
        if((keyMask & 0x42) != 0)
            chosen = (chosen + 1) % items.length;
        else
        if((keyMask & 0x100) != 0)
        {
            hosting = chosen == 0;
            listener.openBluetoothMenu();
        } else
        if((keyMask & 0x400) != 0)
        {
            opened = false;
            listener.onEvent(1, MessageListener.CANCEL);
            return;
        }
        drawBox(g, "Bluetooth Oyun", items, chosen, "Geri");
    }
}
