package Quavora.NCache.Common;

/** One byte of flags. Value 2 marks compressed data, value 4 JSON data. */
public class BitSet {

    private byte data;

    public BitSet() {
    }

    public static BitSet Create(byte data) {
        BitSet bitSet = new BitSet();
        bitSet.data = data;
        return bitSet;
    }

    public byte getData() {
        return data;
    }

    /** True when any bit of mask is set. */
    public boolean IsAnyBitSet(byte mask) {
        return (data & mask) != 0;
    }

    public void SetBit(byte bit) {
        data |= bit;
    }

    public void UnsetBit(byte bit) {
        data &= (byte) ~bit;
    }
}
