package helpers;

/**
 * What the barcode scanner returned; a cancelled scan has no text.
 */
public final class ScanResult {
    public final String text;

    /**
     * Only the text is kept; the format, bytes, orientation, error correction level and image path
     * are dropped.
     */
    public ScanResult(String text, String format, byte[] rawBytes, Integer orientation, String errorCorrectionLevel, String imagePath) {
        this.text = text;
    }

    /** A cancelled scan. */
    public ScanResult() {
        // A null text marks the scan as cancelled.
        this(null, null, null, null, null, null);
    }
}
