package kd.bos.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture helpers: the EXIF orientation of a JPEG and the turn it stands for.
 */
public class ImageUtils {

    private static final int ORIENTATION_TAG = 0x0112;

    /**
     * The EXIF orientation (1 to 8) of a JPEG stream; 1 (upright) when it has none or is no JPEG.
     */
    public static int getImageExifOrientation(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.read() != 0xFF || data.read() != 0xD8) {
            return 1;
        }
        while (true) {
            int marker;
            do {
                marker = data.read();
            } while (marker == 0xFF);
            // end of image, start of scan or no more segments: no EXIF before the picture data
            if (marker < 0 || marker == 0xD9 || marker == 0xDA) {
                return 1;
            }
            int length = data.readUnsignedShort() - 2;
            byte[] segment = new byte[length];
            data.readFully(segment);
            if (marker == 0xE1 && length > 14 && new String(segment, 0, 4, "ISO-8859-1").equals("Exif")) {
                return orientation(segment, 6);
            }
            if (data.read() != 0xFF) {
                return 1;
            }
        }
    }

    // reads tag 0x0112 of IFD0 of the TIFF data starting at tiff
    private static int orientation(byte[] b, int tiff) {
        boolean little = b[tiff] == 'I';
        int ifd = tiff + readInt(b, tiff + 4, little);
        if (ifd + 2 > b.length) {
            return 1;
        }
        int count = readShort(b, ifd, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > b.length) {
                break;
            }
            if (readShort(b, entry, little) == ORIENTATION_TAG) {
                return readShort(b, entry + 8, little);
            }
        }
        return 1;
    }

    private static int readShort(byte[] b, int at, boolean little) {
        int b0 = b[at] & 0xFF;
        int b1 = b[at + 1] & 0xFF;
        return little ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    private static int readInt(byte[] b, int at, boolean little) {
        int hi = readShort(b, at + (little ? 2 : 0), little);
        int lo = readShort(b, at + (little ? 0 : 2), little);
        return (hi << 16) | lo;
    }

    /**
     * Degrees clockwise the picture is turned for an orientation: 3 gives 180, 6 gives 90, 8 gives
     * 270, the others 0.
     */
    public static double getRotateByOrientation(int orientation) {
        switch (orientation) {
        case 3:
            return 180;
        case 6:
            return 90;
        case 8:
            return 270;
        default:
            return 0;
        }
    }
}
