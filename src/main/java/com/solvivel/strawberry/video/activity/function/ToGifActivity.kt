/*
 * Plays the chosen video, lets the user mark a slice with the two-thumb seek bar, and turns that
 * slice into a GIF through EpEditor. Once the player is prepared, the seek bar spans the whole
 * duration, and each thumb move stores whole-second start and end values that startConversion
 * later reads. The play button always starts from the left thumb, and a main-looper handler polls
 * the position until playback stops or passes the right thumb. The save button pauses playback and
 * hands off to checkPermissionAndConvert. onPause and onResume keep the playback position in
 * savedPosition.
 */
package com.solvivel.strawberry.video.activity.function

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import com.solvivel.strawberry.video.util.StringUtils
import com.solvivel.strawberry.video.view.VideoSliceSeekBar
import VideoHandle.EpEditor
import kotlinx.android.synthetic.main.activity_fun_to_gif.*
import org.jetbrains.anko.startActivity

/**
 * 视频转GIF
 */

class ToGifActivity : BaseActivity() {

    //视频开始时间
    private var startTime = 0

    //视频结束时间
    private var endTime = 0

    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume; until the
     * first pause, onResume seeks to 100 ms.
     */
    private var savedPosition = 100

    /**
     * Assigned only in setupPlayer, so the play button's sendEmptyMessage relies on setupPlayer
     * having run.
     */
    private lateinit var mHandler: Handler

    override fun initView() {
        qti!!.setTitle("视频转GIF").setTextColor(Color.WHITE)
        val img_btn_back = qti!!.addLeftBackImageButton()
        img_btn_back.setColorFilter(Color.WHITE)
        img_btn_back.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                finish()
            }
        })

        // Returning after finish() keeps setupPlayer from handing a bad path to the video view.
        if (!isVideoPathValid()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupPlayer()
    }

    private fun setupPlayer() {
        //刷新播放进度，到达右侧滑块或暂停时停止
        mHandler = object : Handler(Looper.getMainLooper()) {
            // Each message moves the seek bar's playing marker. When playback has stopped or
            // reached the right thumb, it resets the icon and thumbs and does not reschedule,
            // which ends the loop. Otherwise it posts another message 50 ms later, about 20
            // updates a second.
            public override fun handleMessage(msg: Message) {
                video_seek_bar!!.videoPlayingProgress(video_view!!.currentPosition)
                if (!video_view!!.isPlaying || video_view!!.currentPosition >= video_seek_bar!!.rightProgress) {
                    if (video_view!!.isPlaying) {
                        video_view!!.pause()
                    }
                    iv_play!!.setImageResource(R.mipmap.ic_video_play)
                    video_seek_bar!!.setSliceBlocked(false)
                    video_seek_bar!!.removeVideoStatusThumb()
                    return
                }
                mHandler.postDelayed(object : Runnable {
                    public override fun run() {
                        sendEmptyMessage(0)
                    }
                }, 50)
            }
        }
        //初始化视频路径
        video_view!!.setVideoPath(videoPath)
        video_view!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            public override fun onPrepared(mp: MediaPlayer) {
                // Registered in onPrepared because the seek bar's range needs mp.duration, which
                // is known only once the video is prepared.
                video_seek_bar!!.setSeekBarChangeListener(object : VideoSliceSeekBar.SeekBarChangeListener {
                    override fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int) {
                        // Only when selectedThumb is 1 does the preview jump to the left thumb;
                        // any other value leaves the video where it is.
                        if (video_seek_bar!!.selectedThumb == 1) {
                            video_view!!.seekTo(video_seek_bar!!.leftProgress)
                        }
                        tv_time1!!.text = MediaUtils.formatTime(leftThumb)
                        tv_time2!!.text = MediaUtils.formatTime(rightThumb)
                        // Integer division drops the milliseconds: a left thumb at 12,750 ms gives
                        // startTime 12, the value passed to -ss.
                        startTime = leftThumb / 1000
                        endTime = rightThumb / 1000
                        tv_video_cutter_time!!.text = StringUtils.formatDuration("裁剪时长：", endTime, startTime)
                    }
                })
                // Range is the duration in milliseconds with both thumbs at the ends; min diff 0
                // lets the thumbs meet, which makes endTime - startTime zero.
                video_seek_bar!!.setMaxValue(mp.duration)
                video_seek_bar!!.setLeftProgress(0)
                video_seek_bar!!.setRightProgress(mp.duration)
                video_seek_bar!!.setProgressMinDiff(0)

            }
        })
        // Only the icon is reset here; the handler loop sees !isPlaying on its next tick and
        // clears the seek bar state.
        video_view!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            public override fun onCompletion(mp: MediaPlayer) {
                iv_play!!.setImageResource(R.mipmap.ic_video_play)
            }
        })
        iv_play!!.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                if (video_view!!.isPlaying) {
                    video_view!!.pause()
                    iv_play!!.setImageResource(R.mipmap.ic_video_play)
                    video_seek_bar!!.setSliceBlocked(false)
                    video_seek_bar!!.removeVideoStatusThumb()
                    return
                }
                // Playback restarts from the left thumb, not from where it was paused.
                video_view!!.seekTo(video_seek_bar!!.leftProgress)
                video_view!!.start()
                video_seek_bar!!.videoPlayingProgress(video_seek_bar!!.leftProgress)
                iv_play!!.setImageResource(R.mipmap.ic_video_pause)
                // Starts the 50 ms polling loop in mHandler.
                mHandler.sendEmptyMessage(0)
            }
        })

        val save = qti!!.addRightTextButton("处理并保存", R.id.top_bar_right_text)
        save.setTextColor(Color.WHITE)
        save.textSize = 12f
        save.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                if (video_view!!.isPlaying) {
                    video_view!!.pause()
                    iv_play!!.setImageResource(R.mipmap.ic_video_play)
                }
                checkPermissionAndConvert()
            }
        })

    }

    override fun startConversion() {
        showLoading()
        val imagePath = App.getContext().gifDir + "/img_" + FileUtils.createFileName("") + ".gif"
        // -ss before -i seeks the input, and -t is the length in seconds: start 3 and end 8 give
        // -ss 3 -t 5. The GIF is written at 10 frames per second, 320 pixels wide, with the height
        // set by aspect ratio (-1).
        val cmd = arrayOf("-ss", "" + startTime, "-i", videoPath, "-t", "" + (endTime - startTime), "-f", "gif", "-b", "2000k", "-r", "10", "-vf", "scale=320:-1", imagePath)
        // The listener from createListener gets the output path.
        EpEditor.execCmd(cmd, 0, createListener(imagePath))
    }

    override fun onPause() {
        // Position is read before pausing, so onResume returns to the same spot.
        savedPosition = video_view!!.currentPosition

        if (video_view!!.isPlaying) {
            video_view!!.pause()
            iv_play!!.setImageResource(R.mipmap.ic_video_play)
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        video_view!!.seekTo(savedPosition)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_to_gif
    }

    companion object {
        /**
         * The path travels as the "videoPath" extra.
         */
        fun start(context: Context, path: String) {
            context.startActivity<ToGifActivity>("videoPath" to path)
        }
    }
}
