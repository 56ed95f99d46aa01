/**
 * One object of a level: its properties from object.bin and its position, 8.8 fixed point.
 */
public final class GameObject {
    public short[] props = new short[46];
    public int x;
    public int y;

    /**
     * Reads one object.bin entry: big-endian signed shorts for props[0], props[1], ...; missing
     * ones stay 0.
     */
    public GameObject(int type, byte[] chunk) {
        int n = Math.min(props.length, chunk.length >> 1);
        for (int i = 0; i < n; i++) {
            props[i] = (short) ((chunk[2 * i] << 8) | (chunk[2 * i + 1] & 0xFF));
        }
        props[1] = (short) type;
        props[16] = -1;
    }

    public GameObject(GameObject template) {
        props = template.props.clone();
        x = template.x;
        y = template.y;
    }
}
