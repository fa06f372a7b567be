/*
 * Lets the user trim two videos and join the trimmed parts into one file. Each VideoView gets a
 * VideoSliceSeekBar whose thumbs set a start and end in whole seconds, and a Handler loop that
 * moves the bar's playing marker and stops playback at the right thumb. The save button pauses
 * both players and calls checkPermissionAndConvert. Conversion is a chain of callbacks:
 * startConversion runs FirstClipTask to read sizes and trim clip one, its success trims clip two,
 * and that success merges both clips at the taller input's size. The code indexes videoPaths[0]
 * and [1], so it needs at least two paths.
 */
package com.solvivel.strawberry.video.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import com.solvivel.strawberry.video.util.StringUtils
import com.solvivel.strawberry.video.view.VideoSliceSeekBar
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import org.jetbrains.anko.startActivity

/**
 * 视频拼接
 */
class JoinerActivity : BaseActivity() {

    /**
     * Trim bounds in whole seconds, written only by the seek bar listeners as thumb milliseconds /
     * 1000 and read when the clip tasks are built; all four stay 0 until a listener fires.
     */
    private var start1 = 0
    private var end1 = 0
    private var start2 = 0
    private var end2 = 0
    /**
     * Playback positions in milliseconds saved by onPause and restored by onResume; until the
     * first pause, onResume seeks to this default of 100 ms.
     */
    private var position1 = 100
    private var position2 = 100
    /**
     * Created in setupViews before either play button listener is attached, so the sendTick calls
     * in those listeners always find them set.
     */
    private lateinit var mHandler1: VideoOneHandler
    private lateinit var mHandler2: VideoTwoHandler

    /**
     * Output size for the merge, written by readVideoSizes on the worker thread before the first
     * clip job starts and read later by mergeClips.
     */
    private var targetWidth = 0
    private var targetHeight = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_joiner
    }

    override fun initView() {
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle("视频拼接").setTextColor(Color.WHITE)
        val backImageButton = topBar.addLeftBackImageButton()
        backImageButton.setColorFilter(Color.WHITE)
        backImageButton.setOnClickListener { finish() }
        // The early return keeps setupViews from running, and so from touching videoPaths, after
        // an invalid path has already closed the screen.
        if (!this.isVideoPathValid()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        this.setupViews()
    }

    /**
     * Size reading and building the first clip task run off the main thread; the loading indicator
     * stays up until a failure callback or whatever createListener does.
     */
    override fun startConversion() {
        showLoading()
        Thread(FirstClipTask()).start()
    }

    /**
     * Positions are read before pausing and before super.onPause, and the icons are reset so a
     * paused player never shows the pause icon.
     */
    override fun onPause() {
        position1 = findViewById<VideoView>(R.id.video_view1).currentPosition
        if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
            findViewById<VideoView>(R.id.video_view1).pause()
            findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_play)
        }
        position2 = findViewById<VideoView>(R.id.video_view2).currentPosition
        if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
            findViewById<VideoView>(R.id.video_view2).pause()
            findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_play)
        }
        super.onPause()
    }

    /**
     * Seeks only, without starting, so both players come back paused at the frame where they left
     * off.
     */
    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.video_view1).seekTo(this.position1)
        findViewById<VideoView>(R.id.video_view2).seekTo(this.position2)
    }

    /**
     * 读取视频尺寸
     */
    private fun readVideoSizes() {
        // One retriever reads both files in turn and is released once, after the second read.
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(this.videoPaths[0])
        // The !! throws if a file has no width or height entry, and parseInt throws on non-numeric
        // text; both happen on the FirstClipTask thread.
        val width1 = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!)
        val height1 = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!)
        mediaMetadataRetriever.setDataSource(this.videoPaths[1])
        val width2 = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!)
        val height2 = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!)
        mediaMetadataRetriever.release()
        System.out.println("w1=$width1, h1=$height1")
        System.out.println("w2=$width2, h2=$height2")
        // Keeps both dimensions of the taller video, e.g. 1280x720 and 1920x1080 give 1920x1080;
        // on equal heights the second video's size wins.
        if (height1 > height2) {
            this.targetWidth = width1
            this.targetHeight = height1
        } else {
            this.targetWidth = width2
            this.targetHeight = height2
        }
    }

    /**
     * 初始化第一个视频播放器
     */
    private fun setupVideoOne() {
        // 第一个视频播放界面
        findViewById<VideoView>(R.id.video_view1).setVideoPath(videoPaths[0])
        // The seek bar is set up only once the player knows the duration: its range becomes
        // 0..duration in milliseconds, with both thumbs at the ends and no minimum gap.
        findViewById<VideoView>(R.id.video_view1).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                val seekBar = findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1)
                seekBar.setSeekBarChangeListener(object : VideoSliceSeekBar.SeekBarChangeListener {
                    override fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int) {
                        // The player jumps to the left thumb only when getSelectedThumb returns 1;
                        // other thumb moves update the labels and bounds without seeking.
                        if (findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).getSelectedThumb() == 1) {
                            findViewById<VideoView>(R.id.video_view1).seekTo(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).leftProgress)
                        }
                        findViewById<TextView>(R.id.tv_time1_1).text = MediaUtils.formatTime(leftThumb.toLong())
                        findViewById<TextView>(R.id.tv_time2_1).text = MediaUtils.formatTime(rightThumb.toLong())
                        // Integer division drops the fraction, e.g. leftThumb 2999 ms gives start1
                        // = 2 and rightThumb 10500 ms gives end1 = 10.
                        start1 = (leftThumb / 1000)
                        end1 = (rightThumb / 1000)
                        findViewById<TextView>(R.id.tv_video_cutter_time1).text = StringUtils.formatDuration("裁剪时长：", end1, start1)
                    }
                })
                seekBar.setMaxValue(mp.duration)
                seekBar.leftProgress = 0
                seekBar.rightProgress = mp.duration
                seekBar.setProgressMinDiff(0)
            }
        })
        findViewById<VideoView>(R.id.video_view1).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_play)
            }
        })
        // Acts as a toggle: pausing clears the bar's playing marker, and starting begins a tick
        // loop in mHandler1.
        findViewById<QMUIAlphaImageButton>(R.id.playButton1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Pauses the other player first so at most one video plays at a time.
                if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
                    findViewById<VideoView>(R.id.video_view2).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_play)
                }
                if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
                    findViewById<VideoView>(R.id.video_view1).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_play)
                    findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setSliceBlocked(false)
                    findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).removeVideoStatusThumb()
                } else {
                    // Playback always restarts from the left thumb, not from where it was paused,
                    // so the preview covers only the selected range.
                    findViewById<VideoView>(R.id.video_view1).seekTo(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).leftProgress)
                    findViewById<VideoView>(R.id.video_view1).start()
                    findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).videoPlayingProgress(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).leftProgress)
                    findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_pause)
                    // Starts the 50 ms loop in VideoOneHandler, which stops playback once the
                    // position reaches the right thumb.
                    mHandler1.sendTick()
                }
            }
        })
    }

    /**
     * 初始化第二个视频播放器
     */
    private fun setupVideoTwo() {
        // 第二个视频播放界面
        findViewById<VideoView>(R.id.video_view2).setVideoPath(videoPaths[1])
        // Same setup as the first player, applied to the second video's view, seek bar, labels and
        // start2/end2.
        findViewById<VideoView>(R.id.video_view2).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                val seekBar = findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2)
                seekBar.setSeekBarChangeListener(object : VideoSliceSeekBar.SeekBarChangeListener {
                    override fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int) {
                        if (findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).getSelectedThumb() == 1) {
                            findViewById<VideoView>(R.id.video_view2).seekTo(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).leftProgress)
                        }
                        findViewById<TextView>(R.id.tv_time1_2).text = MediaUtils.formatTime(leftThumb.toLong())
                        findViewById<TextView>(R.id.tv_time2_2).text = MediaUtils.formatTime(rightThumb.toLong())
                        start2 = (leftThumb / 1000)
                        end2 = (rightThumb / 1000)
                        findViewById<TextView>(R.id.tv_video_cutter_time2).text = StringUtils.formatDuration("裁剪时长：", end2, start2)
                    }
                })
                seekBar.setMaxValue(mp.duration)
                seekBar.leftProgress = 0
                seekBar.rightProgress = mp.duration
                seekBar.setProgressMinDiff(0)
            }
        })
        findViewById<VideoView>(R.id.video_view2).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_play)
            }
        })
        // Mirrors the first play button: it pauses video one, toggles video two, and drives
        // mHandler2.
        findViewById<QMUIAlphaImageButton>(R.id.playButton2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
                    findViewById<VideoView>(R.id.video_view1).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_play)
                }
                if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
                    findViewById<VideoView>(R.id.video_view2).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_play)
                    findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setSliceBlocked(false)
                    findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).removeVideoStatusThumb()
                } else {
                    findViewById<VideoView>(R.id.video_view2).seekTo(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).leftProgress)
                    findViewById<VideoView>(R.id.video_view2).start()
                    findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).videoPlayingProgress(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).leftProgress)
                    findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_pause)
                    mHandler2.sendTick()
                }
            }
        })
    }

    /**
     * 初始化布局
     */
    private fun setupViews() {
        // Handlers are built before the players are set up because the play button listeners call
        // sendTick on them.
        this.mHandler1 = VideoOneHandler()
        this.mHandler2 = VideoTwoHandler()
        this.setupVideoOne()
        this.setupVideoTwo()
        // 顶部带保存按钮
        val save = findViewById<QMUITopBarLayout>(R.id.topBar)
            .addRightTextButton("处理并保存", R.id.top_bar_right_text)
        save.setTextColor(Color.WHITE)
        save.setTextSize(12.0f)
        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both players are paused before conversion, so no tick loop keeps moving a seek
                // bar while the clips are processed.
                if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
                    findViewById<VideoView>(R.id.video_view1).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_play)
                }
                if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
                    findViewById<VideoView>(R.id.video_view2).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_play)
                }
                checkPermissionAndConvert()
            }
        })
    }

    /**
     * 第二段裁剪
     */
    private fun cropSecondClip(firstClip: String) {
        // Runs on the UI thread, called from the first clip's onSuccess; firstClip is the path of
        // the already trimmed first segment.
        val outPath = App.getContext().videoDir + "/VID_SPLICING2_" + FileUtils.createFileName("") + ".mp4"
        val task = EpVideo(this.videoPaths[1])
        // clip takes a start and a length, both in seconds. For example, start2=3 and end2=10
        // give (3, 7).
        task.clip(start2.toFloat(), (end2 - start2).toFloat())
        // On success, control passes to mergeClips with both temporary paths; on failure, both
        // temporary files go through cleanUpClips.
        EpEditor.exec(task, EpEditor.OutputOption(outPath), object : OnEditorListener {
            override fun onSuccess() {
                println("onSuccess2")
                runOnUiThread { mergeClips(firstClip, outPath) }
            }

            override fun onFailure() {
                runOnUiThread {
                    hideLoading()
                    cleanUpClips(firstClip, outPath)
                    Toast.makeText(applicationContext, "02处理失败！", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onProgress(percent: Float) {}
        })
    }

    /**
     * 清理视频
     */
    private fun cleanUpClips(clip1: String, clip2: String) {
        // Runs scanFile and then deleteFile on each temporary clip path.
        MediaUtils.scanFile(this, clip1)
        MediaUtils.scanFile(this, clip2)
        FileUtils.deleteFile(clip1)
        FileUtils.deleteFile(clip2)
    }

    /**
     * 合并多段视频
     */
    private fun mergeClips(clip1: String, clip2: String) {
        println("joiner")
        // The merged file gets a "video_" name in the same directory as the VID_SPLICING temporary
        // clips.
        val outPath = App.getContext().videoDir + "/video_" + FileUtils.createFileName("") + ".mp4"
        val clips: MutableList<EpVideo?> = ArrayList<EpVideo?>()
        clips.add(EpVideo(clip1))
        clips.add(EpVideo(clip2))
        val options = EpEditor.OutputOption(outPath)
        // The dimensions come from readVideoSizes, which ran at the start of FirstClipTask, so
        // they are set by the time this merge is reached.
        options.setWidth(this.targetWidth)
        options.setHeight(this.targetHeight)
        // The list order fixes the order of the joined output: the first trimmed clip plays before
        // the second.
        EpEditor.merge(clips, options, createListener(outPath))
    }

    /**
     * Worker task that starts the conversion chain: it fixes the output size, builds the first
     * trim job and hands it to the UI thread.
     */
    private inner class FirstClipTask : Runnable {
        override fun run() {
            // Must come before any merge, because mergeClips reads targetWidth and targetHeight
            // without checking them.
            readVideoSizes()
            val outPath = App.getContext().videoDir + "/VID_SPLICING1_" + FileUtils.createFileName("") + ".mp4"
            val task = EpVideo(videoPaths[0])
            task.clip(start1.toFloat(), (end1 - start1).toFloat())
            // Only metadata reading and building the task happen on the worker thread; the editor
            // is started from the UI thread.
            runOnUiThread {
                EpEditor.exec(task, EpEditor.OutputOption(outPath), object : OnEditorListener {
                    override fun onSuccess() {
                        println("onSuccess1")
                        runOnUiThread { cropSecondClip(outPath) }
                    }

                    override fun onFailure() {
                        runOnUiThread {
                            hideLoading()
                            // Only the first clip's file exists at this point, so only that path
                            // is scanned and deleted.
                            MediaUtils.scanFile(activity, outPath)
                            FileUtils.deleteFile(outPath)
                            Toast.makeText(applicationContext, "01处理失败！", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onProgress(percent: Float) {}
                })
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class VideoOneHandler : Handler(Looper.getMainLooper()) {
        /**
         * Posted with a delay instead of calling handleMessage directly, so each tick reaches
         * handleMessage as a new message.
         */
        private val tickRunnable = object : Runnable {
            override fun run() {
                this@VideoOneHandler.sendTick()
            }
        }

        /**
         * Every message, whatever it holds, triggers one tick in handleMessage.
         */
        fun sendTick() {
            this.sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // Runs on the main looper, so it reads the player position and updates the seek bar on
            // the UI thread.
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).videoPlayingProgress(findViewById<VideoView>(R.id.video_view1).currentPosition)
            // The loop continues every 50 ms only while the video plays and has not reached the
            // right thumb; e.g. a right thumb at 8000 ms ends the loop on the first tick at or
            // past 8000.
            if (findViewById<VideoView>(R.id.video_view1).isPlaying && (findViewById<VideoView>(R.id.video_view1).currentPosition < findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).rightProgress)) {
                postDelayed(tickRunnable, 50)
                return
            }
            // The stop path also runs after a manual pause or a completion, so the pause is done
            // only if playback is still running.
            if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
                findViewById<VideoView>(R.id.video_view1).pause()
            }
            findViewById<QMUIAlphaImageButton>(R.id.playButton1).setImageResource(R.mipmap.ic_video_play)
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setSliceBlocked(false)
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).removeVideoStatusThumb()
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class VideoTwoHandler : Handler(Looper.getMainLooper()) {
        private val tickRunnable = object : Runnable {
            override fun run() {
                this@VideoTwoHandler.sendTick()
            }
        }

        fun sendTick() {
            this.sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).videoPlayingProgress(findViewById<VideoView>(R.id.video_view2).currentPosition)
            if (findViewById<VideoView>(R.id.video_view2).isPlaying && (findViewById<VideoView>(R.id.video_view2).currentPosition < findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).rightProgress)) {
                postDelayed(tickRunnable, 50)
                return
            }
            if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
                findViewById<VideoView>(R.id.video_view2).pause()
            }
            findViewById<QMUIAlphaImageButton>(R.id.playButton2).setImageResource(R.mipmap.ic_video_play)
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setSliceBlocked(false)
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).removeVideoStatusThumb()
        }
    }

    /**
     * The paths list goes in under the "videoPaths" extra; it must hold at least two entries,
     * because the screen reads indexes 0 and 1.
     */
    companion object Launcher {
        fun start(context: Context, paths: ArrayList<String>) {
            context.startActivity<JoinerActivity>("videoPaths" to paths)
        }
    }
}
