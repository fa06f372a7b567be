/*
 * The screen first checks the picked path, then plays the video in a VideoView with a play/pause
 * toggle and keeps the chosen rotation in angle. Saving pauses playback and goes through the base
 * class's storage request. Once storage is granted, startConversion hands angle to EpEditor, which
 * writes a new timestamped mp4 into the app's video folder. The base class's listener reports the
 * result.
 */
package com.solvivel.strawberry.video.activity.function

import android.content.Context
import android.graphics.Color
import android.widget.Toast
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import VideoHandle.EpEditor
import VideoHandle.EpVideo
import kotlinx.android.synthetic.main.activity_fun_rotate.*
import org.jetbrains.anko.startActivity

/**
 * 视频旋转: each tap turns the preview a quarter turn clockwise; the save turns the video as much.
 */
class RotateActivity : BaseActivity() {
    /**
     * Degrees of rotation, always 0, 90, 180 or 270; the preview and the saved video both use it.
     */
    private var angle = 0

    companion object {
        /**
         * Passes the path as the "videoPath" extra, which the base class's videoPath and
         * isVideoPathValid read.
         */
        fun start(context: Context, path: String) {
            context.startActivity<RotateActivity>("videoPath" to path)
        }
    }

    override fun getLayoutId() = R.layout.activity_fun_rotate

    override fun initView() {
        topBar.setTitle("视频旋转").setTextColor(Color.WHITE)
        val leftButton = topBar.addLeftBackImageButton()
        leftButton.setColorFilter(Color.WHITE)
        leftButton.setOnClickListener { finish() }

        // finish() does not stop initView, so the return keeps the player from being set up on a
        // bad path.
        if (!isVideoPathValid()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        video_view.setVideoPath(videoPath)
        // When playback ends, the button goes back to the play icon so the next tap starts playing
        // again.
        video_view.setOnCompletionListener { playButton.setImageResource(R.mipmap.ic_video_play) }
        playButton.setOnClickListener {
            if (video_view.isPlaying) {
                video_view.pause()
                playButton.setImageResource(R.mipmap.ic_video_play)
            } else {
                video_view.start()
                playButton.setImageResource(R.mipmap.ic_video_pause)
            }
        }
        rotateButton.setOnClickListener {
            // Wraps after a full turn: 270 + 90 gives 0.
            angle = (angle + 90) % 360
            video_view.rotation = angle.toFloat()
        }

        val save = topBar.addRightTextButton("处理并保存", R.id.top_bar_right_text)
        save.setTextColor(Color.WHITE)
        save.textSize = 12f
        save.setOnClickListener {
            // Pausing also resets the icon, so the button matches the stopped player while the
            // conversion runs.
            if (video_view.isPlaying) {
                video_view.pause()
                playButton.setImageResource(R.mipmap.ic_video_play)
            }
            checkPermissionAndConvert()
        }
    }

    override fun startConversion() {
        showLoading()
        // The name is video_ followed by FileUtils' millisecond timestamp, so saves made in
        // different milliseconds don't overwrite each other.
        val path = "${App.getContext().videoDir}/video_${FileUtils.createFileName("")}.mp4"
        // angle is read at save time, so the last tap before saving decides the rotation;
        // createListener's callbacks hide the loading dialog and report the result.
        EpEditor.exec(EpVideo(videoPath).rotation(angle, false), EpEditor.OutputOption(path), createListener(path))
    }
}
