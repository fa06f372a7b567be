/*
 * Plays a chosen video in a square TextureView with a mirrored preview, and on save runs an
 * EpEditor job that writes a new file into the app's video directory. A MediaPlayer is created
 * only when the view's surface becomes available and released when it is destroyed, so every
 * player access allows for it being null. ProgressHandler polls the player every 50 ms to move the
 * seek bar, and the bar's progress is where onPause saves the place that onResume and a newly
 * prepared player seek back to. A single Matrix holds both the fit to the square and the
 * horizontal flip, so the mirror button and fitTextureView both edit it.
 */
package com.solvivel.strawberry.video.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import VideoHandle.EpEditor
import VideoHandle.EpVideo
import kotlinx.android.synthetic.main.activity_fun_mirror.*
import org.jetbrains.anko.startActivity
import java.io.File

class MirrorActivity : BaseActivity(), TextureView.SurfaceTextureListener {
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Position in milliseconds that play, resume and a newly prepared player seek to; it starts at
     * 100, the same spot the progress handler rewinds to at the end.
     */
    private var seekPosition = 100
    private lateinit var mHandler: ProgressHandler
    private val matrix = Matrix()
    /**
     * Starts true, so the first fit already flips the preview and the mirror button starts tinted.
     */
    private var mirrored = true

    /**
     * Side of the square view in pixels, set in fitTextureView and used as the flip pivot; it
     * stays 0 until a player has been prepared.
     */
    private var viewSize = 0f

    companion object {
        fun start(context: Context, path: String) {
            // The path travels as the "videoPath" extra.
            context.startActivity<MirrorActivity>("videoPath" to path)
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {

        fun startProgressUpdates() {
            sendEmptyMessage(0)
        }

        /**
         * Each run sends message 0 again, so polling is a chain of handleMessage, a 50 ms delay
         * and this task, which ends when handleMessage stops posting it.
         */
        private val updateTask = object : Runnable {
            override fun run() {
                startProgressUpdates()
            }
        }

        override fun handleMessage(msg: Message) {
            // 当前播放位置
            seek_bar.progress = mediaPlayer!!.currentPosition

            // Polling continues every 50 ms only while playing and short of the bar's end; at the
            // end playback stops and rewinds to 100 ms, and a pause short of it keeps its place.
            if (mediaPlayer!!.isPlaying && mediaPlayer!!.currentPosition < seek_bar.max) {
                postDelayed(updateTask, 50)
            } else if (mediaPlayer!!.isPlaying || mediaPlayer!!.currentPosition >= seek_bar.max) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                }
                playButton.setImageResource(R.mipmap.ic_video_play)
                seek_bar.progress = 100
                mediaPlayer!!.seekTo(seek_bar.progress)
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_fun_mirror
    }

    override fun initView() {

        topBar.setTitle("视频镜像").setTextColor(Color.WHITE)
        val leftButton = topBar.addLeftBackImageButton()
        leftButton.setColorFilter(Color.WHITE)
        leftButton.setOnClickListener { finish() }

        // On a bad path initViews never runs, so no surface listener is set, no player is made and
        // the uninitialised mHandler is never reached.
        if (!isVideoPathValid()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            initViews()
        }

    }

    private fun initViews() {
        // The handler must exist before the listener is set, because onSurfaceTextureDestroyed
        // clears it whenever a player exists.
        mHandler = ProgressHandler()
        texture_view.surfaceTextureListener = this

        playButton.setOnClickListener {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    // Pausing stores the position so the next tap seeks back there; for example, a
                    // pause at 4200 ms resumes at 4200 ms.
                    seekPosition = mediaPlayer!!.currentPosition
                    mediaPlayer!!.pause()
                    playButton.setImageResource(R.mipmap.ic_video_play)
                } else {
                    mediaPlayer!!.seekTo(seekPosition)
                    seek_bar.progress = seekPosition
                    mediaPlayer!!.start()
                    playButton.setImageResource(R.mipmap.ic_video_pause)
                    mHandler.startProgressUpdates()
                }

            } else {
                Toast.makeText(this@MirrorActivity, "加载视频失败！", Toast.LENGTH_SHORT).show()
            }
        }

        // The tint matches mirrored being true at start.
        mirrorButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
        mirrorButton.setOnClickListener {
            mirrored = !mirrored
            if (mirrored) {
                mirrorButton.setColorFilter(ContextCompat.getColor(this@MirrorActivity, R.color.colorPrimary))
            } else {
                mirrorButton.setColorFilter(Color.WHITE)
            }
            // Each tap composes another flip into the same matrix, so taps alternate between
            // mirrored and plain; pivot x is viewSize / 2, the centre of the square view.
            matrix.postScale(-1f, 1f, viewSize / 2, 0f)
            texture_view.setTransform(matrix)
            texture_view.postInvalidate()
        }

        val save = topBar.addRightTextButton("处理并保存", R.id.top_bar_right_text)
        save.setTextColor(Color.WHITE)
        save.setTextSize(12f)

        save.setOnClickListener {
            // Playback is paused and the icon reset before the permission check and the conversion
            // start.
            if (null != mediaPlayer && mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
            }
            playButton.setImageResource(R.mipmap.ic_video_play)

            checkPermissionAndConvert()
        }
    }

    override fun startConversion() {
        showLoading()

        // For a source named a.mov the output is videoDir/video_<name>.mov.
        val path = StringBuilder(App.getContext().videoDir).append("/video_")
        // The extension is the source file's own, or ".mp4" when it has none.
        path.append(FileUtils.createFileName("")).append(".").append(File(videoPath).extension.ifEmpty { "mp4" })

        val mirrorTask = EpVideo(videoPath)
        mirrorTask.rotation(0, true)
        val options = EpEditor.OutputOption(path.toString())
        // The same path string goes to the output option and to createListener, so the listener is
        // built with the file being written.
        EpEditor.exec(mirrorTask, options, createListener(path.toString()))
    }

    override fun onPause() {
        // The bar's progress trails the player by at most one 50 ms poll while playing. If the
        // surface is destroyed while the activity is away, the new player seeks to this value once
        // it is prepared.
        seekPosition = seek_bar.progress
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                playButton.setImageResource(R.mipmap.ic_video_play)
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (mediaPlayer != null) {
            // Only seeks; playback waits for the play button.
            mediaPlayer!!.seekTo(seekPosition)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        println("onSurfaceTextureAvailable")
        this.surface = Surface(surface)
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource(videoPath)
        mediaPlayer?.setSurface(this.surface)

        // The duration and the video size are needed here, so the seek bar range and the view fit
        // are set only once the player is prepared.
        mediaPlayer?.setOnPreparedListener {
            mediaPlayer?.seekTo(seekPosition)
            tv_time1.text = MediaUtils.formatTime(0)
            tv_time2.text = MediaUtils.formatTime(it.duration.toLong())
            seek_bar.max = it.duration
            seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Fires for the handler's updates as well as for drags, so the time label
                    // follows playback too.
                    tv_time1.text = MediaUtils.formatTime(progress.toLong())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Drags move the player only when the touch ends, not while the thumb is
                    // moving.
                    mediaPlayer?.seekTo(seek_bar.progress)
                }
            })

            fitTextureView()
        }

        // Only the icon changes here; the rewind is done by the progress handler's end branch.
        mediaPlayer?.setOnCompletionListener { playButton.setImageResource(R.mipmap.ic_video_play) }
        // Called last, after the surface and all the listeners are set.
        mediaPlayer?.prepare()

    }


    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        println("onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        println("onSurfaceTextureDestroyed")
        if (null != this.surface) {
            this.surface!!.release()
            this.surface = null
        }
        // The player goes with its surface; a new one is made when the surface is available again.
        if (null != mediaPlayer) {
            // Pending polls are dropped before release because handleMessage dereferences the
            // player with !!.
            mHandler.removeCallbacksAndMessages(null)
            if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        println("onSurfaceTextureUpdated")
    }

    /**适配TextureView窗口和视频比例差异  */
    private fun fitTextureView() {
        // For a 1080×1500 view, viewSize is 1080 and the view is resized to a 1080×1080 square.
        viewSize = Math.min(texture_view.width, texture_view.height).toFloat()


        var params: FrameLayout.LayoutParams = texture_view.layoutParams as FrameLayout.LayoutParams
        params.width = viewSize.toInt()
        params.height = viewSize.toInt()
        texture_view.layoutParams = params


        /** 通过缩放的方式来适配，防止高度溢出 */
        val videoWidth = mediaPlayer!!.videoWidth.toFloat()
        val videoHeight = mediaPlayer!!.videoHeight.toFloat()
        val sx = viewSize / videoWidth
        val sy = viewSize / videoHeight

        // TextureView stretches the frame to fill the view; the pre-scale undoes that stretch to
        // the native video size, and the translate centres it in the square. A surface made
        // again fits the view again, so the matrix starts over.
        matrix.reset()
        matrix.preTranslate((viewSize - videoWidth) / 2, (viewSize - videoHeight) / 2)
        // For a 1920×1080 video in a 1080 square, this is a pre-scale of (1.78, 1) and a translate
        // of (−420, 0), which gives the native frame centred.
        matrix.preScale(videoWidth / viewSize, videoHeight / viewSize)

        var scale = sx
        // The smaller ratio fits the whole frame inside the square: sx = 0.5625 and sy = 1 give
        // 0.5625, so the frame is 1080×607.5.
        if (sx >= sy) {
            scale = sy
        }
        // Negative x scale flips horizontally about the square's centre, so the video appears
        // mirrored while mirrored is true (as it starts).
        matrix.postScale(if (mirrored) -scale else scale, scale, viewSize / 2, viewSize / 2)

        texture_view.setTransform(matrix)
        texture_view.postInvalidate()
    }

}
