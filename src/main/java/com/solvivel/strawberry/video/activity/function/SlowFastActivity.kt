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
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import com.jaygoo.widget.RangeSeekBar
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import VideoHandle.EpEditor
import org.jetbrains.anko.startActivity
import java.io.File

class SlowFastActivity : BaseActivity() {


    /**
     * This is the playback position in milliseconds, restored in onResume. The default of 100
     * matches the rewind point used when playback ends.
     */
    private var savedProgress: Int = 100



    override fun initView() {
        (findCachedView(R.id.top_bar) as QMUITopBarLayout).setTitle("视频快慢放").setTextColor(Color.WHITE)
        val mIvBack = (findCachedView(R.id.top_bar) as QMUITopBarLayout).addLeftBackImageButton()
        mIvBack.setColorFilter(Color.WHITE)

        mIvBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                this@SlowFastActivity.finish()
            }
        })
        // An invalid path finishes the screen before the player and handler are set up.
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
        // This must be assigned before the play button can be tapped, since its listener calls
        // sendTick on it.
        mHandler = PlaybackHandler()

        (findCachedView(R.id.video_view) as VideoView).setVideoPath(videoPath)
        (findCachedView(R.id.video_view) as VideoView).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                (findCachedView(R.id.tv_time1) as TextView).text = MediaUtils.formatTime(0)
                (findCachedView(R.id.tv_time2) as TextView).text = MediaUtils.formatTime(mp.duration.toLong())
                (findCachedView(R.id.seek_bar) as SeekBar).max = mp.duration
                (findCachedView(R.id.seek_bar) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        (findCachedView(R.id.tv_time1) as TextView).text = MediaUtils.formatTime(progress.toLong())
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        (findCachedView(R.id.video_view) as VideoView).seekTo((findCachedView(R.id.seek_bar) as SeekBar).progress)
                    }
                })
                // A play tapped before this starts the video only now, so polling starts again.
                mHandler.sendTick()
            }
        })
        (findCachedView(R.id.video_view) as VideoView).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_video_play)
            }
        })
        (findCachedView(R.id.range_seek_bar) as RangeSeekBar).setProgress(50f)
        (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if ((findCachedView(R.id.video_view) as VideoView).isPlaying) {
                    (findCachedView(R.id.video_view) as VideoView).pause()
                    (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_video_play)
                } else {
                    (findCachedView(R.id.video_view) as VideoView).start()
                    (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_video_pause)
                    // Ticking is restarted on every start, because the handler stops rescheduling
                    // itself once playback pauses or ends.
                    mHandler.sendTick()
                }
            }
        })
        (findCachedView(R.id.top_bar) as QMUITopBarLayout).addRightTextButton("处理并保存", R.id.top_bar_right_text).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            // Playback is paused and the icon reset before saving starts, so the preview is not
            // left running during processing.
            setOnClickListener { v ->
                if ((findCachedView(R.id.video_view) as VideoView).isPlaying) {
                    (findCachedView(R.id.video_view) as VideoView).pause()
                    (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_video_play)
                }
                checkPermissionAndConvert()
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_fun_slow_fast
    }


    override fun onResume() {
        super.onResume()
        (findCachedView(R.id.video_view) as VideoView).seekTo(savedProgress)
    }

    override fun onPause() {
        // The position is read before pausing so that returning to the screen resumes at the same
        // spot.
        savedProgress = (findCachedView(R.id.seek_bar) as SeekBar).progress
        if ((findCachedView(R.id.video_view) as VideoView).isPlaying) {
            (findCachedView(R.id.video_view) as VideoView).pause()
            (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_video_play)
        }
        super.onPause()
    }


    private var viewCache: HashMap<Int, View>? = null

    /**
     * Each id hits findViewById only on its first lookup. Later calls return the stored view.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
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
            (findCachedView(R.id.seek_bar) as SeekBar).progress = (findCachedView(R.id.video_view) as VideoView).currentPosition
            if ((findCachedView(R.id.video_view) as VideoView).isPlaying && (findCachedView(R.id.video_view) as VideoView).currentPosition < (findCachedView(R.id.seek_bar) as SeekBar).max) {
                postDelayed(progressRunnable, 50)
            } else if ((findCachedView(R.id.video_view) as VideoView).isPlaying || (findCachedView(R.id.video_view) as VideoView).currentPosition >= (findCachedView(R.id.seek_bar) as SeekBar).max) {
                if ((findCachedView(R.id.video_view) as VideoView).isPlaying) {
                    (findCachedView(R.id.video_view) as VideoView).pause()
                }
                (findCachedView(R.id.btn_play) as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_video_play)
                (findCachedView(R.id.seek_bar) as SeekBar).progress = 100
                (findCachedView(R.id.video_view) as VideoView).seekTo((findCachedView(R.id.seek_bar) as SeekBar).progress)
            }
        }

        private val progressRunnable = Runnable { this@PlaybackHandler.sendTick() }
    }

    override fun startConversion() {

        // 0.先找到合适的速度
        val progress = ((findCachedView(R.id.range_seek_bar) as RangeSeekBar).getLeftSeekBar().s() + 0.5).toInt()
        println("doSave: progress=$progress")
        // 50 is the starting position set in initPlayer, so reaching it means the speed was left
        // unchanged and nothing is written.
        if (progress == 50) {
            Toast.makeText(this, "未修改，无需保存！", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading()
        val folderDirs = App.getContext().videoDir
        val fileName = FileUtils.createFileName("")
        val input: String = videoPath
        // The saved file keeps the source file's extension, or takes ".mp4" when it has none.
        val sonInput = ".${File(input).extension.ifEmpty { "mp4" }}"
        val output = "$folderDirs/video_$fileName$sonInput"
        // Readings below 50 give factors under 1 and readings above 50 give factors over 1. Any
        // value not listed, including the far right end, falls through to 4.
        val setpts: Float = when (progress) {
            0 -> 0.2500f
            17 -> 0.3334f
            33 -> 0.5000f
            67 -> 2.0000f
            83 -> 3.0000f
            else -> 4.000f
        }
        println("doSave: setpts=$setpts")
        EpEditor.changePTS(
            videoPath,
            output,
            setpts,
            EpEditor.PTS.ALL, createListener(output)
        )
    }

    companion object {


        fun start(context: Context, path: String) {
            // The path is passed under the "videoPath" extra.
            context.startActivity<SlowFastActivity>("videoPath" to path)
        }
    }


}
