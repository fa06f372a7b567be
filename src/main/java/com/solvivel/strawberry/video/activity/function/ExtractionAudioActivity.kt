/*
 * Takes a video path from the intent, uses EpEditor to write the video's audio track to an mp3 in
 * the app's media directory, and then lets the user play the result. initData checks the path,
 * builds the output name and requests storage permission. Extraction starts only when every
 * permission in the group is granted; otherwise a denied state with a button to grant access is
 * shown. On success, setupPlayer prepares the single MediaPlayer and wires up the play button and
 * seek bar. The play button, seek bar, lifecycle callbacks and ProgressHandler all read and write
 * position and seeking, so playback resumes where it was paused or dragged to.
 */
package com.solvivel.strawberry.video.activity.function

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.SeekBar
import android.widget.Toast

import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.base.BaseActivity
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import VideoHandle.EpEditor
import VideoHandle.OnEditorListener

import kotlinx.android.synthetic.main.activity_fun_extraction_audio.*

import org.jetbrains.anko.startActivity

import java.io.File

class ExtractionAudioActivity : BaseActivity() {

    /**
     * These are assigned only after the path passes the checks in initData, and extractAudio and
     * setupPlayer read them, so neither may run before that.
     */
    private lateinit var mPath: String
    private lateinit var outPutName: String
    private lateinit var outPutPath: String

    /**
     * The screen uses one player for its whole life, and onDestroy releases it.
     */
    private val player = MediaPlayer()
    /**
     * This is true while the user drags the thumb, so ProgressHandler stops overwriting the
     * progress and the thumb does not jump back under the finger.
     */
    private var seeking = false
    /**
     * Last known playback time in milliseconds. For example, pausing at 12340 ms stores 12340, and
     * the next press of play seeks there before starting.
     */
    private var position = 0
    private val progressHandler = ProgressHandler()

    // Keeps the seek bar in step with playback, ticking every 50 ms while playing
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        // Each later tick is posted through this runnable with a delay rather than being sent at
        // once.
        private val tickRunnable = Runnable { sendTick() }
        fun sendTick() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // Returning here ends the tick loop, because no further tick is posted once playback
            // pauses or completes. Pressing play restarts the loop through sendTick.
            if (!player.isPlaying) return
            position = player.currentPosition
            if (!seeking) {
                seek_bar_audio.progress = position
            }
            // A 50 ms delay gives about 20 updates per second.
            postDelayed(tickRunnable, 50)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_fun_extraction_audio

    override fun initData() {
        topbar.setTitle("音频提取")
        topbar.addLeftBackImageButton().setOnClickListener { doOnBackPressed() }
        val stringPath = intent.getStringExtra("path")
        // The command line handed to EpEditor is split on spaces, so a path containing one cannot be passed as a single argument
        if (stringPath.isNullOrEmpty() || stringPath.contains(' ') || !File(stringPath).exists()) {
            Toast.makeText(this, "视频有误或不存在！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mPath = stringPath
        outPutName = "audio_${FileUtils.createFileName("")}.mp3"
        outPutPath = "${App.getContext().mediaDir}/${outPutName}"
        XXPermissions.with(this).run {
            permission(Permission.Group.STORAGE)
            request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                    // all is false when only part of the group was granted, and that case is
                    // treated as a denial.
                    if (all) {
                        extractAudio()
                    } else {
                        showPermissionDenied()
                    }
                }

                override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                    showPermissionDenied()
                }
            })
        }
    }

    override fun onPermissionGranted() {
        super.onPermissionGranted()
        // The whole storage group is checked again before showing the loading state and
        // extracting.
        if (XXPermissions.isGranted(this, Permission.Group.STORAGE)) {
            empty_view.show(true, "正在提取...", "", "", null)
            extractAudio()
        }
    }

    private fun extractAudio() {
        // Drop the video stream and encode the audio track as mp3
        val command = "-i $mPath -vn -acodec mp3 $outPutPath"
        // Each callback reaches the views through runOnUiThread, so the listener's thread does not
        // matter.
        EpEditor.execCmd(command, 0, object : OnEditorListener {
            override fun onFailure() {
                runOnUiThread {
                    // The retry button runs the same command with the same output path.
                    empty_view.show(false, "提取失败了！", null, "重试") {
                        empty_view.show(true, "正在提取...", null, null, null)
                        extractAudio()
                    }
                }
            }

            override fun onSuccess() {
                runOnUiThread {
                    MediaUtils.scanFile(this@ExtractionAudioActivity, outPutPath)
                    empty_view.show("提取成功~", null)
                    setupPlayer()
                }
            }

            override fun onProgress(progress: Float) {}
        })
    }

    private fun setupPlayer() {
        ll_audio.visibility = View.VISIBLE
        tv_audio_name.text = outPutName
        player.also {
            it.setDataSource(outPutPath)
            it.isLooping = false
            it.setOnPreparedListener {
                // The duration is in milliseconds, and using it as the seek bar's max makes
                // progress equal playback time. For example, progress 30000 means 30 s.
                tv_audio_des.text = MediaUtils.formatTime(player.duration)
                tv_audio_des.append("   ")
                tv_audio_des.append(FileUtils.formatFileSize(File(outPutPath)))
                seek_bar_audio.max = player.duration
            }
            // On completion, position and the bar go back to 0 so the next press of play starts
            // from the beginning.
            it.setOnCompletionListener {
                ib_play.setImageResource(R.mipmap.ic_audio_play)
                position = 0
                seek_bar_audio.progress = position
                player.seekTo(position)
            }
            // prepare blocks until the file is ready, and only then does the prepared listener
            // fill in the duration, size and seek bar range.
            it.prepare()
        }
        ib_play.setOnClickListener {
            if (player.isPlaying) {
                // Position is saved before pausing so the next start can seek back to it.
                position = player.currentPosition
                ib_play.setImageResource(R.mipmap.ic_audio_play)
                player.pause()
            } else {
                player.seekTo(position)
                ib_play.setImageResource(R.mipmap.ic_audio_pause)
                player.start()
                // This starts the tick loop. It must come after start, because handleMessage stops
                // when the player is not playing.
                progressHandler.sendTick()
            }
        }
        seek_bar_audio.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // This runs for handler ticks as well as drags, so the time label follows
                    // playback too.
                    tv_play_time.text = MediaUtils.formatTime(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    seeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seeking = false
                    // The seek happens only when the thumb is released, not at each step of the
                    // drag.
                    position = seek_bar_audio.progress
                    player.seekTo(position)
                }

            }
        )
    }

    override fun onPause() {
        position = player.currentPosition
        ib_play.setImageResource(R.mipmap.ic_audio_play)
        if (player.isPlaying) player.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The layout becomes visible only in setupPlayer, so this seeks only on a player that has
        // been prepared.
        if (ll_audio.visibility == View.VISIBLE) player.seekTo(position)
    }

    override fun onDestroy() {
        // The player's native resources are held until the screen goes.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    override fun doOnBackPressed() {
        // Leaving is blocked while the empty view shows its loading state; the dialog offers only
        // a dismiss action.
        if (empty_view.isLoading) {
            QMUIDialog.MessageDialogBuilder(this).run {
                setMessage("正在提取中，请稍后！")
                addAction("确定", DismissDialogListener)
                show()
            }
        } else {
            super.doOnBackPressed()
        }
    }

    private fun showPermissionDenied() {
        empty_view.show(false, "未授予相关权限，无法提取", "", "去授权", object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This opens the permission settings for the storage group so the user can grant
                // access there.
                XXPermissions.startPermissionActivity(this@ExtractionAudioActivity, Permission.Group.STORAGE)
            }
        })
    }

    companion object Launcher {
        /**
         * The path is passed under the "path" extra, which initData reads and checks.
         */
        fun launch(context: Context, path: String) {
            context.startActivity<ExtractionAudioActivity>("path" to path)
        }
    }
}
