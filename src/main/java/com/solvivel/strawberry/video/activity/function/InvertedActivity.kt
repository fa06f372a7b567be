/*
 * Plays a chosen video with a seek bar, then reverses its video, its audio or both into a new file
 * through EpEditor. initView checks the path and calls setupPlayer, which wires the VideoView,
 * seek bar and play button. PlayHandler runs on the main looper and moves the bar along with
 * playback. The save button pauses playback, requires at least one checkbox and calls
 * checkPermissionAndConvert, while startConversion builds the command. onPause stores the bar
 * position and onResume seeks back to it.
 */
package com.solvivel.strawberry.video.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.SeekBar
import android.widget.Toast
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import kotlinx.android.synthetic.main.activity_fun_inverted.*
import org.jetbrains.anko.startActivity
import VideoHandle.EpEditor
import java.io.File

/**
 * 视频倒放
 */
class InvertedActivity : BaseActivity() {

    /**
     * Assigned only in setupPlayer, so it stays uninitialized when initView finishes early on a
     * bad path.
     */
    private lateinit var mHandler: PlayHandler

    /**
     * Makes a second onPrepared call return early, so the duration labels, max and seek listener
     * are set once.
     */
    private var isPrepared = false

    /**
     * Before any pause has stored a value, onResume seeks to 100.
     */
    private var savedProgress: Int = 100

    @SuppressLint("HandlerLeak")
    private inner class PlayHandler : Handler(Looper.getMainLooper()) {

        /**
         * Wrapping the send in a Runnable lets postDelayed schedule the next tick.
         */
        private val progressRunnable: Runnable = Runnable { sendTick() }

        fun sendTick() {
            this.sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // The tick polls about every 50 ms while playing. It stops once playback pauses or
            // reaches max; at max it shows the play icon again and rewinds both the bar and the
            // video, while a pause short of max keeps its place.
            seek_bar.progress = video_view.currentPosition
            // With max 5000, playing at 4980 reposts a tick, while reaching 5000 falls to the
            // branch below.
            if (video_view.isPlaying && video_view.currentPosition < seek_bar.max) {
                // 保证进度条可及时更新位置
                postDelayed(progressRunnable, 50)
            } else if (video_view.isPlaying || video_view.currentPosition >= seek_bar.max) {
                // Pauses only when playback reached max while still running.
                if (video_view.isPlaying) {
                    video_view.pause()
                }
                btn_play.setImageResource(R.mipmap.ic_video_play)

                // 播放停止后将SeekBar和视频都定位到100
                seek_bar.progress = 100
                // Seeking to the bar's own value keeps the bar and the video on the same position.
                video_view.seekTo(seek_bar.progress)
            }
        }
    }

    override fun initView() {
        topBar.setTitle("视频倒放").setTextColor(Color.WHITE)
        val backButton = topBar.addLeftBackImageButton()
        backButton.setColorFilter(Color.WHITE)
        backButton.setOnClickListener { finish() }

        if (!isVideoPathValid()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupPlayer()
    }

    private fun setupPlayer() {
        mHandler = PlayHandler()
        video_view.setVideoPath(videoPath)
        video_view.setOnPreparedListener {
            if (isPrepared) return@setOnPreparedListener
            tv_time1.text = MediaUtils.formatTime(0)
            tv_time2.text = MediaUtils.formatTime(it.duration.toLong())

            // Setting max to the duration puts progress and currentPosition in the same
            // milliseconds, which formatTime also receives.
            seek_bar.max = it.duration
            seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Fires for handler ticks as well as drags, so the elapsed label follows
                    // playback.
                    tv_time1.text = MediaUtils.formatTime(progress.toLong())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Seeks only when the finger lifts, not on every drag step.
                    video_view.seekTo(seek_bar.progress)
                }
            })

            isPrepared = true
            // A play tapped before this starts the video only now, so polling starts again.
            mHandler.sendTick()
        }

        // Only restores the icon, and the handler does the rewind.
        video_view.setOnCompletionListener { btn_play.setImageResource(R.mipmap.ic_video_play) }

        btn_play.setOnClickListener {
            if (video_view.isPlaying) {
                video_view.pause()
                btn_play.setImageResource(R.mipmap.ic_video_play)
            } else {
                video_view.start()
                btn_play.setImageResource(R.mipmap.ic_video_pause)
                // Ticks stop when playback pauses, so starting again must restart them.
                mHandler.sendTick()
            }
        }

        val rightText = topBar.addRightTextButton("处理并保存", R.id.top_bar_right_text)
        rightText.setTextColor(Color.WHITE)
        rightText.textSize = 12f
        rightText.setOnClickListener {
            // 处理前先暂停播放
            if (video_view.isPlaying) {
                video_view.pause()
                btn_play.setImageResource(R.mipmap.ic_video_play)
            }

            // 都没选中时不能处理
            if (!cb_inverted_audio.isChecked && !cb_inverted_video.isChecked) {
                Toast.makeText(this, "至少有一个视频或音频倒放！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            checkPermissionAndConvert()
        }
    }

    override fun startConversion() {
        showLoading()

        val videoDir = App.getContext().videoDir
        val fileName = "video_${FileUtils.createFileName("")}"
        // The output keeps the source extension, so the container format stays the same; a
        // source without one gives ".mp4".
        val extension = ".${File(videoPath).extension.ifEmpty { "mp4" }}"
        val outputVideoPath = "$videoDir/$fileName$extension"

        // Checking both boxes reverses both streams, and this is the only command that passes
        // -preset superfast.
        var cmd = arrayOf("-i", videoPath, "-vf", "reverse", "-af", "areverse", "-preset", "superfast", outputVideoPath)
        // With video only, just the reverse video filter is passed, and with audio only, the video
        // stream is copied unchanged. Both unchecked cannot reach here because the save button
        // returns first.
        if (cb_inverted_video.isChecked && !cb_inverted_audio.isChecked) {
            cmd = arrayOf("-i", videoPath, "-vf", "reverse", outputVideoPath)
        } else if (!cb_inverted_video.isChecked && cb_inverted_audio.isChecked) {
            // 只倒放音频，视频流直接复制
            cmd = arrayOf("-i", videoPath, "-map", "0", "-c:v", "copy", "-af", "areverse", outputVideoPath)
        }

        // The listener is built for the same output path that ends the command.
        EpEditor.execCmd(cmd, Jni.getDuration(videoPath), createListener(outputVideoPath))
    }

    override fun onPause() {
        // Stored before pausing, so the position kept is the one on screen.
        savedProgress = seek_bar.progress
        if (video_view.isPlaying) {
            video_view.pause()
            btn_play.setImageResource(R.mipmap.ic_video_play)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Seeks back to the stored position so the frame matches the bar.
        video_view.seekTo(savedProgress)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_inverted
    }

    companion object InvertedLauncher {

        /**
         * Launch this activity.
         */
        fun start(context: Context, path: String) {
            // Sends the path as the "videoPath" extra.
            context.startActivity<InvertedActivity>(
                "videoPath" to path
            )
        }
    }

}
