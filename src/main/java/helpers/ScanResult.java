package helpers;

/**
 * What the barcode scanner returned; a cancelled scan has no text.
 */
public final class ScanResult {
    public final String text;
    public final String format;
    public final byte[] rawBytes;
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String imagePath;

    public ScanResult(String text, String format, byte[] rawBytes, Integer orientation, String errorCorrectionLevel, String imagePath) {
        this.text = text;
        this.format = format;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.imagePath = imagePath;
    }

    /** A cancelled scan. */
    public ScanResult(int kind) {
        this(null, null, null, null, null, null);
    }
}
