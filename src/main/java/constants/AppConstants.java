package constants;

public final class AppConstants {
    public static final int defaultValue = 0;

    private AppConstants() {
    }
}
