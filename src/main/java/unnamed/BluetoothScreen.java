/*
 * Runs the Bluetooth half of the lobby for one role. open resets the lists and starts lobby on a
 * new thread. A host offers the service under the listener's app key and blocks in acceptAndOpen.
 * A joiner runs an inquiry, then searches each found device for the service through the
 * DiscoveryListener callbacks, filling names and urls in step, while the lobby thread waits on
 * this object until searchNext clears searching or cancel clears opened. drawScreen moves the
 * choice, and FIRE sets connectUrl and runs lobby again to connect.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Graphics;

/**
 * The second lobby screen. Creating, it offers the game's service and waits for a player; joining,
 * it searches the devices around for that service, lists those that offer it and FIRE connects to
 * the chosen one. Once linked it hands both devices to the listener and starts the game.
 */
public final class BluetoothScreen extends DialogBox
    implements DiscoveryListener
{

    /**
     * linked fills slots 0 and 1 of arrays this long, so a value below 2 makes it throw.
     */
    private final int players;
    private String status = "";
    private final Vector found = new Vector();
    /**
     * names and urls grow together in servicesDiscovered, so index i of one matches index i of the
     * other.
     */
    private final Vector names = new Vector();
    private final Vector urls = new Vector();
    /**
     * Index into urls; drawBox gets chosen + 1 because row 0 is the status.
     */
    private int chosen;
    private int searchId;
    /**
     * True from the inquiry's start until searchNext runs out of devices; FIRE is ignored while it
     * holds.
     */
    private boolean searching;
    /**
     * Once set, the next lobby run connects instead of searching, and the list keys stop acting.
     */
    private String connectUrl;
    /**
     * Kept so cancel can close it and end a host's blocked acceptAndOpen.
     */
    private StreamConnectionNotifier notifier;
    private DiscoveryAgent agent;

    public BluetoothScreen(MessageListener listener, int players)
    {
        super(listener);
        this.players = players;
    }

    public void open()
    {
        // Set before the thread starts, since the search loop and the wait stop as soon as opened
        // is false.
        opened = true;
        chosen = 0;
        connectUrl = null;
        found.removeAllElements();
        names.removeAllElements();
        urls.removeAllElements();
        status = hosting ? "Oyuncu bekleniyor..." : "Oyun aran\u0131yor...";
        startLobby();
    }

    private void startLobby()
    {
        // A thread of its own, because acceptAndOpen, Connector.open and the wait all block while
        // drawScreen must keep drawing.
        new Thread(new Runnable() {
            public void run()
            {
                lobby();
            }
        }).start();
    }

    private void lobby()
    {
        try
        {
            LocalDevice local = LocalDevice.getLocalDevice();
            if(hosting)
            {
                local.setDiscoverable(DiscoveryAgent.GIAC);
                // A joiner's searchNext looks for this same app key as a UUID.
                notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + listener.getAppKey() + ";name=" + listener.getServiceName());
                StreamConnection conn = notifier.acceptAndOpen();
                // Only one player is taken, so the notifier closes at the first connection.
                notifier.close();
                // Event 3 marks the creating side, which also hands the turn over in linked; event
                // 4 below marks the joiner.
                linked(conn, RemoteDevice.getRemoteDevice(conn), 3);
            } else
            if(connectUrl != null)
            {
                status = "Ba\u011Flan\u0131l\u0131yor...";
                StreamConnection conn = (StreamConnection)Connector.open(connectUrl);
                linked(conn, RemoteDevice.getRemoteDevice(conn), 4);
            } else
            {
                agent = local.getDiscoveryAgent();
                searching = true;
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                synchronized(this)
                {
                    // The loop guards against a wake-up while both conditions still hold.
                    while(searching && opened)
                        wait();
                }
                status = urls.size() > 0 ? "Bir oyun se\u00E7in." : "Oyun bulunamad\u0131.";
            }
        }
        catch(Exception e)
        {
            // Errors after cancel are dropped, since closing the notifier or stopping the search
            // can make the blocked call throw.
            if(opened)
                status = "Bluetooth hatas\u0131: " + e.getMessage();
        }
    }

    private void linked(StreamConnection conn, RemoteDevice remote, int event)
        throws Exception
    {
        // The id is the address's last two hex digits, e.g. an address ending in 1A gives 26.
        byte remoteId = idOf(remote.getBluetoothAddress());
        // Set first so any frame sent while the listener handles the events below goes over this
        // connection.
        setLink(conn, remoteId);
        byte ids[] = new byte[players];
        String playerNames[] = new String[players];
        ids[0] = getLocalId();
        playerNames[0] = LocalDevice.getLocalDevice().getFriendlyName();
        ids[1] = remoteId;
        playerNames[1] = remote.getFriendlyName(false);
        // Closed before the events, so draw stops calling drawScreen and filterKeys passes keys to
        // the board again.
        opened = false;
        listener.setRemoteIds(ids, playerNames);
        listener.onEvent(event, null);
        if(event == 3)
            listener.endTurn(remoteId);
        // The reader starts last, so no incoming frame reaches the listener before it has the ids.
        startReader();
    }

    protected void drawScreen(Graphics g, int keyMask)
    {
        if((keyMask & 0x400) != 0)
        {
            cancel();
            listener.showMainMenu();
            return;
        }
        // Keys act only once a game is listed and no connection has begun; both steps wrap, e.g.
        // stepping back from 0 with 3 games gives (0 + 3 - 1) % 3 = 2.
        if(urls.size() > 0 && connectUrl == null)
            if((keyMask & 2) != 0)
                chosen = (chosen + urls.size() - 1) % urls.size();
            else
            if((keyMask & 0x40) != 0)
                chosen = (chosen + 1) % urls.size();
            else
            if((keyMask & 0x100) != 0 && !searching)
            {
                connectUrl = (String)urls.elementAt(chosen);
                startLobby();
            }
        // Row 0 is the status and the games follow, so the highlight is chosen + 1, or -1 when
        // none is listed.
        String rows[] = new String[names.size() + 1];
        rows[0] = status;
        for(int i = 0; i < names.size(); i++)
            rows[i + 1] = (String)names.elementAt(i);
        drawBox(g, hosting ? "Oyun Kur" : "Oyuna Kat\u0131l", rows, urls.size() > 0 ? chosen + 1 : -1, "Geri");
    }

    /** Ends the search or the wait. */
    private void cancel()
    {
        opened = false;
        // Failures are ignored so the wake-up below still happens.
        try
        {
            if(notifier != null)
                notifier.close();
            if(agent != null)
            {
                agent.cancelInquiry(this);
                agent.cancelServiceSearch(searchId);
            }
        }
        catch(Exception e) { }
        synchronized(this)
        {
            notifyAll();
        }
    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
    {
        found.addElement(btDevice);
    }

    public void inquiryCompleted(int discType)
    {
        // Searches start whether the inquiry finished, was cancelled or failed.
        searchNext();
    }

    /** Searches the next found device for the game's service, one at a time. */
    private void searchNext()
    {
        // A device whose search cannot start is skipped; the loop returns at the first one that
        // starts, and serviceSearchCompleted calls back for the next.
        while(opened && found.size() > 0)
        {
            RemoteDevice device = (RemoteDevice)found.elementAt(0);
            found.removeElementAt(0);
            try
            {
                searchId = agent.searchServices(null, new UUID[] {
                    new UUID(listener.getAppKey(), false)
                }, device, this);
                return;
            }
            catch(Exception e) { }
        }
        // Reached with no devices left or the screen closed; it ends the wait in lobby.
        synchronized(this)
        {
            searching = false;
            notifyAll();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord servRecord[])
    {
        for(int i = 0; i < servRecord.length; i++)
        {
            String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if(url == null)
                continue;
            String name;
            try
            {
                name = servRecord[i].getHostDevice().getFriendlyName(false);
            }
            catch(Exception e)
            {
                // If the name query fails, the address is listed instead.
                name = servRecord[i].getHostDevice().getBluetoothAddress();
            }
            names.addElement(name);
            urls.addElement(url);
        }
    }

    public void serviceSearchCompleted(int transID, int respCode)
    {
        searchNext();
    }
}
