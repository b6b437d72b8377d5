/*
 * Loads a resource by id into one shared stream and decodes a single tagged value from it,
 * building byte, short or int arrays, or arrays of them nested through recursion. Multi-byte
 * numbers are little-endian. Read and load errors are caught, so a failed read yields 0 rather
 * than an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class ObjectReader
{
    /**
     * Each load closes and replaces the stream left by the previous one.
     */
    static InputStream stream;
    private static int bytesRead;

    static Object load(int id) {
        open(id);
        return readValue();
    }

    private static boolean open(int id) {
        byte[] data;
        try {
            // The earlier stream is closed first, so only the newest resource's bytes are read.
            if(stream != null) {
                stream.close();
                stream = null;
            }

            data = Game.loadResource(id, true);
            stream = new ByteArrayInputStream(data);
        } catch (Exception ex) {
        }

        // Always returns true, even when loading failed; load ignores the result.
        return true;
    }

    private static int readByte() {
        int value = 0;

        try {
            // If the stream is null the exception is caught and 0 is returned, so a failed load
            // decodes as header 0 and length 0, which gives an empty byte array.
            value = stream.read();
        } catch (Exception ex) { }

        if(value >= 0) {
            ++bytesRead;
        }

        return value;
    }

    private static int readWord() {
        return readShort();
    }

    private static int readShort() {
        // Java evaluates the left operand first, so the first byte is the low one: 0x34 then 0x12
        // gives 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static int readInteger() {
        return readIntLittle();
    }

    private static int readIntLittle() {
        // Four bytes in little-endian order; no sign handling is needed because the top byte lands
        // in the sign bit.
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit length, low bits the kind.
    private static Object readValue() {
        // Header 0x29, for example, gives width 2, a 16-bit length and kind 1, which reads as a
        // short array of 16-bit values.
        int header = readByte();
        int width = header >> 4;
        int kind = header & 7;
        int length;
        if((header & 8) != 0) {
            // Without bit 3 the length is a single byte, so at most 255 elements.
            length = readWord();
        } else {
            length = readByte();
        }
        switch(kind) {
            case 0:
                byte[] bytes = new byte[length];

                for(int i = 0; i < length; ++i) {
                    bytes[i] = (byte)readByte();
                }

                return bytes;
            case 1:
                short[] shorts = new short[length];
                if(width == 0) {
                    for(int i = 0; i < length; ++i) {
                        // Width 0 stores each byte sign-extended.
                        shorts[i] = (short)((byte)readByte());
                    }
                } else {
                    for(int i = 0; i < length; ++i) {
                        shorts[i] = (short)readWord();
                    }
                }

                return shorts;
            case 2:
                int[] ints = new int[length];
                if(width == 0) {
                    for(int i = 0; i < length; ++i) {
                        ints[i] = (byte)readByte();
                    }
                } else if(width == 1) {
                    for(int i = 0; i < length; ++i) {
                        ints[i] = (short)readWord();
                    }
                } else {
                    for(int i = 0; i < length; ++i) {
                        ints[i] = readInteger();
                    }
                }

                return ints;
            // Kinds 3 to 7 build containers. kind & 3 picks the element type (0 byte, 1 short, 2
            // or 3 int), and width 2 means one-dimensional rows, any other width two-dimensional.
            default:
                Object[] items;
                switch(kind & 3) {
                    case 0:
                        if(width == 2) {
                            items = new byte[length][];
                        } else {
                            items = new byte[length][][];
                        }
                        break;
                    case 1:
                        if(width == 2) {
                            items = new short[length][];
                        } else {
                            items = new short[length][][];
                        }
                        break;
                    default:
                        if(width == 2) {
                            items = new int[length][];
                        } else {
                            items = new int[length][][];
                        }
                }

                for(int i = 0; i < length; ++i) {
                    // Each element is decoded recursively and must match the container's array
                    // type, or Java throws ArrayStoreException.
                    items[i] = readValue();
                }

                return items;
        }
    }
}
