/** The sprite graphics groups and their animation data. */
public final class Assets {
    public static byte[] frames;

    public static final void play(byte playerType, Sprite sprite) {}
    public static final void setByte(byte[] data, int index, byte value) {}
    public static final void setShort(byte[] data, int index, short value) {}
}
