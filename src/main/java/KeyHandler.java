/**
 * The keys as bits: bit n is digit key n (the arrows and FIRE stand for 2, 8, 4, 6 and 5), 1 << 10
 * the left soft key and 1 << 11 the right soft key.
 */
public class KeyHandler
{
    private int held = 0;
    private int pressed = 0;

    /** Pressed since the last tick. */
    public final boolean isKeyPressed(int mask)
    {
        return (pressed & mask) != 0;
    }

    /** Down now. */
    public final boolean isKeyHeld(int mask)
    {
        return (held & mask) != 0;
    }

    public final void keyDown(int mask)
    {
        held |= mask;
        pressed |= mask;
    }

    public final void keyUp(int mask)
    {
        // Only held is cleared, so a key pressed and let go within one tick still reads as pressed
        // until clearPressed.
        held &= ~mask;
    }

    /** Ends a tick: the presses have been handled. */
    public final void clearPressed()
    {
        pressed = 0;
    }
}
