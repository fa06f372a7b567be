// Stand-in for the ffmpeg-wrapper library: the real work is done by Debian's ffmpeg binary.
package VideoHandle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class EpEditor {
    public enum PTS { VIDEO, AUDIO, ALL }

    public static class OutputOption {
        private final String path;
        private int width;
        private int height;

        public OutputOption(String path) {
            this.path = path;
        }

        public void setWidth(int w) {
            width = w;
        }

        public void setHeight(int h) {
            height = h;
        }
    }

    private static final List<String> X264 = Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p");

    /** Runs "ffmpeg -y" + cmd; cmd is split on single spaces, so no argument may contain one. */
    public static void execCmd(String cmd, long duration, OnEditorListener listener) {
        execCmd(cmd.trim().split(" "), duration, listener);
    }

    /** Runs "ffmpeg -y" + cmd, one argument each, spaces and all. */
    public static void execCmd(String[] cmd, long duration, OnEditorListener listener) {
        List<String> args = ffmpeg();
        args.addAll(Arrays.asList(cmd));
        start(listener, () -> run(args) != null);
    }

    /** Always re-encodes (also without filters) so that clips are cut exactly. */
    public static void exec(EpVideo video, OutputOption option, OnEditorListener listener) {
        List<String> args = ffmpeg();
        if (video.getStart() > 0) args.addAll(Arrays.asList("-ss", "" + video.getStart()));
        if (video.getLength() > 0) args.addAll(Arrays.asList("-t", "" + video.getLength()));
        args.addAll(Arrays.asList("-i", video.getPath()));
        String vf = video.getFilters();
        if (option.width > 0 || option.height > 0) {
            String scale = "scale=" + even(option.width, -2) + ":" + even(option.height, -2);
            vf = vf.isEmpty() ? scale : vf + "," + scale;
        }
        if (!vf.isEmpty()) args.addAll(Arrays.asList("-vf", vf));
        args.addAll(X264);
        args.addAll(Arrays.asList("-c:a", "aac", option.path));
        start(listener, () -> run(args) != null);
    }

    /** Joins the videos at the option's size (default 1280x720); with audio only if every input has some. */
    public static void merge(List<EpVideo> videos, OutputOption option, OnEditorListener listener) {
        start(listener, () -> {
            String size = even(option.width, 1280) + ":" + even(option.height, 720);
            List<String> args = ffmpeg();
            StringBuilder fc = new StringBuilder();
            StringBuilder video = new StringBuilder();
            StringBuilder both = new StringBuilder();
            boolean audio = true;
            for (int i = 0; i < videos.size(); i++) {
                String path = videos.get(i).getPath();
                args.addAll(Arrays.asList("-i", path));
                audio &= hasAudio(path);
                fc.append("[" + i + ":v]scale=" + size + ":force_original_aspect_ratio=decrease,pad="
                        + size + ":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=25[v" + i + "];");
                video.append("[v" + i + "]");
                both.append("[v" + i + "][" + i + ":a]");
            }
            fc.append((audio ? both : video) + "concat=n=" + videos.size() + ":v=1:a=" + (audio ? "1[v][a]" : "0[v]"));
            args.addAll(Arrays.asList("-filter_complex", fc.toString(), "-map", "[v]"));
            if (audio) args.addAll(Arrays.asList("-map", "[a]", "-c:a", "aac"));
            args.addAll(X264);
            args.add(option.path);
            return run(args) != null;
        });
    }

    /** Makes the input times as long; PTS.VIDEO drops the audio, which would no longer match. */
    public static void changePTS(String input, String output, float times, PTS pts, OnEditorListener listener) {
        start(listener, () -> {
            if (!(times > 0)) return false;
            List<String> args = ffmpeg();
            args.addAll(Arrays.asList("-i", input));
            if (pts == PTS.AUDIO) {
                args.addAll(Arrays.asList("-c:v", "copy"));
            } else {
                args.addAll(Arrays.asList("-filter:v", "setpts=" + times + "*PTS"));
                args.addAll(X264);
            }
            if (pts == PTS.VIDEO || !hasAudio(input)) {
                args.add("-an");
            } else {
                StringBuilder af = new StringBuilder();
                float tempo = 1 / times;
                for (; tempo < 0.5f; tempo /= 0.5f) af.append("atempo=0.5,");
                for (; tempo > 100f; tempo /= 100f) af.append("atempo=100,");
                args.addAll(Arrays.asList("-filter:a", af + "atempo=" + tempo, "-c:a", "aac"));
            }
            args.add(output);
            return run(args) != null;
        });
    }

    /**
     * Listeners hear only onSuccess or onFailure, called from this new thread once ffmpeg exits.
     * onProgress is never called, and the duration passed to execCmd goes unused, whereas the
     * library uses that duration to report progress through onProgress.
     */
    private static void start(OnEditorListener listener, BooleanSupplier job) {
        new Thread(() -> {
            if (job.getAsBoolean()) listener.onSuccess();
            else listener.onFailure();
        }).start();
    }

    private static List<String> ffmpeg() {
        return new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
    }

    private static int even(int value, int fallback) {
        return value > 0 ? value / 2 * 2 : fallback;
    }

    private static boolean hasAudio(String path) {
        String out = run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=index", "-of", "csv=p=0", path));
        return out != null && !out.trim().isEmpty();
    }

    /** Runs the command and returns its output (stderr included), or null if it failed. */
    private static String run(List<String> args) {
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return p.waitFor() == 0 ? out.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
