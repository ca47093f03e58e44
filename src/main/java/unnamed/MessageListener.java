package unnamed;

/**
 * What the Bluetooth lobby (MenuScreen, BluetoothScreen) calls back on: the service it offers,
 * the screens it switches to, the devices it linked and each message that arrives.
 */
public interface MessageListener
{

    /** Passed with event 1 when the player backs out of the lobby. */
    public static final Object CANCEL = new Object();

    public abstract String getAppKey();

    public abstract String getServiceName();

    public abstract void openBluetoothMenu();

    public abstract void showMainMenu();

    public abstract void setRemoteIds(byte ids[], String names[]);

    public abstract void onEvent(int eventType, Object obj);

    public abstract void endTurn(byte friendID);

    public abstract void onRemoteMessage(byte fromId, byte msg[]);
}
