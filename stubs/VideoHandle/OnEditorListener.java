// Stand-in for the ffmpeg-wrapper library: the real work is done by Debian's ffmpeg binary.
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
