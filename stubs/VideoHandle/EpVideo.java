// Stand-in for the ffmpeg-wrapper library: the real work is done by Debian's ffmpeg binary.
package VideoHandle;

public class EpVideo {
    private final String path;
    private float start;
    private float length;
    private String filters = "";

    public EpVideo(String path) {
        this.path = path;
    }

    /** Keeps length seconds starting at start seconds. */
    public EpVideo clip(float start, float length) {
        this.start = start;
        this.length = length;
        return this;
    }

    /** Crops a width x height area at (x, y); the size is rounded down to even numbers for libx264. */
    public EpVideo crop(float width, float height, float x, float y) {
        return filter("crop=" + Math.round(width) / 2 * 2 + ":" + Math.round(height) / 2 * 2
                + ":" + Math.round(x) + ":" + Math.round(y));
    }

    /** Turns clockwise by angle (0, 90, 180 or 270); mirror flips horizontally afterwards. */
    public EpVideo rotation(int angle, boolean mirror) {
        int turns = ((angle / 90) % 4 + 4) % 4;
        if (turns == 1) filter("transpose=clock");
        if (turns == 2) filter("transpose=clock,transpose=clock");
        if (turns == 3) filter("transpose=cclock");
        return mirror ? filter("hflip") : this;
    }

    private EpVideo filter(String f) {
        filters = filters.isEmpty() ? f : filters + "," + f;
        return this;
    }

    String getPath() {
        return path;
    }

    float getStart() {
        return start;
    }

    float getLength() {
        return length;
    }

    String getFilters() {
        return filters;
    }
}
