// Stand-in for the host's net.minecraft.client.KeyMapping: a key binding that counts presses until they are consumed.
package net.minecraft.client;

public class KeyMapping {
    private int key;
    private int clickCount;

    /**
     * Name and category are ignored, unlike the real mapping's.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.key = keyCode;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public int getKey() {
        return key;
    }

    /** Host side: one press of the bound key. */
    public void click() {
        clickCount++;
    }
}
