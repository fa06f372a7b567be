/*
 * Plays a chosen video with a seek bar and play button, lets the user pick a speed on a range bar,
 * and writes a re-timed copy through EpEditor.changePTS. Playback position reaches the UI through
 * PlaybackHandler. The play button and the player's prepared callback each send a tick, and each
 * tick copies the player position into the seek bar. While the video is playing and short of its
 * end, each tick reposts itself after 50 ms. The seek bar counts milliseconds of video, so its
 * progress doubles as a seek target, and savedProgress carries it across pause and resume.
 */
package com.solvivel.strawberry.video.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import VideoHandle.EpEditor
import kotlinx.android.synthetic.main.activity_fun_slow_fast.*
import org.jetbrains.anko.startActivity
import java.io.File

class SlowFastActivity : BaseActivity() {


    /**
     * Position in milliseconds that onResume seeks to; before the first pause it is 100, so the
     * first resume starts 100 ms into the video.
     */
    private var savedProgress: Int = 100



    override fun initView() {
        top_bar.setTitle("视频快慢放").setTextColor(Color.WHITE)
        val mIvBack = top_bar.addLeftBackImageButton()
        mIvBack.setColorFilter(Color.WHITE)

        mIvBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                this@SlowFastActivity.finish()
            }
        })
        // Returning here skips initPlayer, so no player listeners or buttons are set up for a bad
        // path.
        if (!isVideoPathValid()) {
            Toast.makeText(this@SlowFastActivity, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        initPlayer()
    }

    private lateinit var mHandler: PlaybackHandler


    // 播放控制器
    private fun initPlayer() {
        // Created before any listener that calls sendTick, because mHandler is lateinit and would
        // throw if a tick came first.
        mHandler = PlaybackHandler()

        video_view.setVideoPath(videoPath)
        video_view.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                tv_time1.text = MediaUtils.formatTime(0)
                tv_time2.text = MediaUtils.formatTime(mp.duration.toLong())
                // The bar's range equals the video length in milliseconds, so a progress of 1500
                // shows and seeks to 1.5 s.
                seek_bar.max = mp.duration
                seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        tv_time1.text = MediaUtils.formatTime(progress.toLong())
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // Seeking happens only on release; while dragging, only the time label
                        // follows the thumb.
                        video_view.seekTo(seek_bar.progress)
                    }
                })
                // A play tapped before this starts the video only now, so polling starts again.
                mHandler.sendTick()
            }
        })
        video_view.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                btn_play.setImageResource(R.mipmap.ic_video_play)
            }
        })
        // 50 is the neutral speed; startConversion refuses to save when the rounded value is still
        // 50.
        range_seek_bar.setProgress(50f)
        btn_play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if (video_view.isPlaying) {
                    video_view.pause()
                    btn_play.setImageResource(R.mipmap.ic_video_play)
                } else {
                    video_view.start()
                    btn_play.setImageResource(R.mipmap.ic_video_pause)
                    // Restarts polling, which stopped when playback was paused or ended.
                    mHandler.sendTick()
                }
            }
        })
        top_bar.addRightTextButton("处理并保存", R.id.top_bar_right_text).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            setOnClickListener {
                if (video_view.isPlaying) {
                    video_view.pause()
                    btn_play.setImageResource(R.mipmap.ic_video_play)
                }
                // Pausing first keeps the preview from running while the conversion works.
                checkPermissionAndConvert()
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_fun_slow_fast
    }


    override fun onResume() {
        super.onResume()
        video_view.seekTo(savedProgress)
    }

    override fun onPause() {
        // Read before pausing so the exact position survives a trip to the background.
        savedProgress = seek_bar.progress
        if (video_view.isPlaying) {
            video_view.pause()
            btn_play.setImageResource(R.mipmap.ic_video_play)
        }
        super.onPause()
    }


    @SuppressLint("HandlerLeak")
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {
        fun sendTick() {
            sendEmptyMessage(0)
        }

        /**
         * This polls the player every 50 ms while it is playing and short of the end. At the end it
         * stops polling, shows the play icon and rewinds to 100 ms; paused short of the end, or not
         * yet playing, it only stops polling and the bar keeps its place.
         */
        override fun handleMessage(msg: Message) {
            seek_bar.progress = video_view.currentPosition
            if (video_view.isPlaying && video_view.currentPosition < seek_bar.max) {
                postDelayed(progressRunnable, 50)
            } else if (video_view.isPlaying || video_view.currentPosition >= seek_bar.max) {
                if (video_view.isPlaying) {
                    video_view.pause()
                }
                btn_play.setImageResource(R.mipmap.ic_video_play)
                seek_bar.progress = 100
                video_view.seekTo(seek_bar.progress)
            }
        }

        /**
         * Posting this runnable rather than a delayed message lets each 50 ms step reuse sendTick.
         */
        private val progressRunnable = Runnable { this@PlaybackHandler.sendTick() }
    }

    override fun startConversion() {

        // 0.先找到合适的速度
        val progress = (range_seek_bar.leftSeekBar.progress + 0.5).toInt()
        println("doSave: progress=$progress")
        if (progress == 50) {
            Toast.makeText(this, "未修改，无需保存！", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading()
        val videoDir = App.getContext().videoDir
        val fileName = FileUtils.createFileName("")
        // The saved file keeps the source file's extension, or takes ".mp4" when it has none.
        val extension = ".${File(videoPath).extension.ifEmpty { "mp4" }}"
        // For a source "clip.mov" this gives "<videoDir>/video_<name>.mov".
        val output = "$videoDir/video_$fileName$extension"
        // Maps the rounded bar value to the factor passed to changePTS. For example, 0 gives 0.25,
        // 33 gives 0.5 and 83 gives 3.0. Any value not listed, 100 included, falls to 4.0.
        val setpts: Float = when (progress) {
            0 -> 0.2500f
            17 -> 0.3334f
            33 -> 0.5000f
            67 -> 2.0000f
            83 -> 3.0000f
            else -> 4.000f
        }
        println("doSave: setpts=$setpts")
        // EpEditor.PTS.ALL is passed with the factor, and the listener is built for this output
        // path.
        EpEditor.changePTS(
            videoPath,
            output,
            setpts,
            EpEditor.PTS.ALL, createListener(output)
        )
    }

    companion object {


        fun start(context: Context, path: String) {
            // The path is passed as the "videoPath" intent extra.
            context.startActivity<SlowFastActivity>("videoPath" to path)
        }
    }


}
