package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the Bluetooth lobby screens. It draws a lobby box over the board while a screen is open,
 * keeps the one message box that every dialog shares, and holds the one link to the other device:
 * frames of a 2-byte length and the message bytes, read by a thread of their own.
 */
public abstract class DialogBox
    implements Runnable
{

    protected final MessageListener listener;
    // True while a lobby screen is showing; it then takes all keys.
    protected boolean opened;
    // The choice made in MenuScreen: create a game (true) or join one.
    protected static boolean hosting;

    private static String messageLines[];
    private static long messageEnd;
    private static int messageX;
    private static int messageY;
    private static int messageGap;
    private static boolean messageKeys;

    private static StreamConnection link;
    private static DataInputStream in;
    private static DataOutputStream out;
    private static byte linkedId;

    protected DialogBox(MessageListener listener)
    {
        this.listener = listener;
    }

    /** Draws the open lobby screen and acts on its keys. */
    protected abstract void drawScreen(Graphics g, int keyMask);

    /** Takes the message down so the board shows. */
    public void show()
    {
        clearMessage();
    }

    /** Ends the lobby, the message and the link. */
    public void close()
    {
        opened = false;
        clearMessage();
        StreamConnection conn = link;
        DataOutputStream o = out;
        link = null;
        out = null;
        try
        {
            if(conn != null)
            {
                // the link drops only once its streams are closed as well
                in.close();
                o.close();
                conn.close();
            }
        }
        catch(IOException e) { }
    }

    /**
     * Shows text wrapped in a box centred on line y, shifted by x. A duration of -1 keeps it until
     * clearMessage or show. With passKeys false only the soft keys reach the board under it.
     */
    public void showMessage(String text, int duration, int x, int y, boolean passKeys, int lineGap)
    {
        messageLines = TavlaCanvas.wrapText(text, 210, TavlaCanvas.smallFont);
        messageEnd = duration < 0 ? 0L : System.currentTimeMillis() + duration;
        messageX = x;
        messageY = y;
        messageGap = lineGap;
        messageKeys = passKeys;
    }

    public void clearMessage()
    {
        messageLines = null;
    }

    private static boolean hasMessage()
    {
        if(messageLines != null && messageEnd != 0L && System.currentTimeMillis() > messageEnd)
            messageLines = null;
        return messageLines != null;
    }

    public void draw(Graphics g, int keyMask)
    {
        if(opened)
            drawScreen(g, keyMask);
        drawMessage(g, keyMask);
    }

    /** The keys the board may act on: none under an open lobby, soft keys only under a fixed message. */
    public int filterKeys(int keyMask)
    {
        if(opened)
            return 0;
        if(hasMessage() && !messageKeys)
            return keyMask & 0x600;
        return keyMask;
    }

    public static void drawMessage(Graphics g, int keyMask)
    {
        if(!hasMessage())
            return;
        String lines[] = messageLines;
        int lineHeight = TavlaCanvas.smallFont.getHeight() + messageGap;
        int h = lines.length * lineHeight + 8;
        int x = 120 + messageX;
        int top = messageY - h / 2;
        drawFrame(g, x - 112, top, 224, h);
        g.setColor(0xffffff);
        g.setFont(TavlaCanvas.smallFont);
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], x, top + 4 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /** The dark box with a light border that messages and lobby screens are drawn in. */
    private static void drawFrame(Graphics g, int left, int top, int width, int height)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202020);
        g.fillRect(left, top, width, height);
        g.setColor(0xffbfa0);
        g.drawRect(left, top, width - 1, height - 1);
    }

    /** Draws a lobby box: a title, the rows with the chosen one starred, and the right soft label. */
    protected static void drawBox(Graphics g, String title, String rows[], int chosen, String softLabel)
    {
        int lineHeight = TavlaCanvas.smallFont.getHeight() + 2;
        int h = (rows.length + 1) * lineHeight + 8;
        int top = 160 - h / 2;
        drawFrame(g, 10, top, 220, h);
        g.setFont(TavlaCanvas.boldFont);
        g.drawString(title, 120, top + 4, Graphics.TOP | Graphics.HCENTER);
        g.setFont(TavlaCanvas.smallFont);
        for(int i = 0; i < rows.length; i++)
        {
            g.setColor(i == chosen ? 0xffff00 : 0xffffff);
            String row = i == chosen ? "* " + rows[i] + " *" : rows[i];
            g.drawString(row, 120, top + 4 + (i + 1) * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0);
        g.fillRect(0, 320 - lineHeight - 2, 240, lineHeight + 2);
        g.setColor(0xff0000);
        g.drawString(softLabel, 237, 319, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** The low byte of the local Bluetooth address. */
    public byte getLocalId()
    {
        try
        {
            return idOf(LocalDevice.getLocalDevice().getBluetoothAddress());
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    protected static byte idOf(String address)
    {
        return (byte)Integer.parseInt(address.substring(address.length() - 2), 16);
    }

    /** Writes one frame to the linked device; there is one link, so it always goes to that one. */
    public void send(byte to, byte msg[])
    {
        DataOutputStream o = out;
        if(o == null)
            return;
        try
        {
            synchronized(o)
            {
                o.writeShort(msg.length);
                o.write(msg);
                o.flush();
            }
        }
        catch(IOException e) { }
    }

    /** Takes the connection as the link; frames are read only once startReader is called. */
    protected static void setLink(StreamConnection conn, byte remoteId)
        throws IOException
    {
        in = conn.openDataInputStream();
        out = conn.openDataOutputStream();
        linkedId = remoteId;
        link = conn;
    }

    protected void startReader()
    {
        new Thread(this).start();
    }

    /** Hands each frame to the listener until the link drops, which a message then tells. */
    public void run()
    {
        StreamConnection conn = link;
        DataInputStream i = in;
        try
        {
            while(true)
            {
                byte msg[] = new byte[i.readUnsignedShort()];
                i.readFully(msg);
                listener.onRemoteMessage(linkedId, msg);
            }
        }
        catch(IOException e)
        {
            if(link == conn && conn != null)
                showMessage("Ba\u011Flant\u0131 koptu. Oyundan men\u00FCden \u00E7\u0131kabilirsiniz.", -1, 0, 160, false, 2);
        }
    }
}
