package actions;

/**
 * What a list adapter's row actions act on: the screen that hosts the list. kind 7 is the main
 * conversation list, whose click and long-click dispatchers reach MainActivity through host.
 */
public final class ItemActionHandler {
    public final int kind;
    public final Object host;

    public ItemActionHandler(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }
}
