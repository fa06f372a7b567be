/*
 * Lets the user pick a time range and a rectangular region of one video, then trims and crops it
 * into a new file through EpEditor. initView checks the path and calls setupVideoPlayer, which
 * wires the VideoView, the slice seek bar and the play button, and then calls setupCropper.
 * setupCropper reads the video's size and rotation and sizes the crop view to match. The fields
 * are shared state: setupCropper fills the video metadata, the seek bar listener fills sliceStart
 * and sliceEnd, and startConversion refreshes the crop rectangle through calculateCropRect just
 * before it runs the edit. During playback, PlayProgressHandler polls the player every 50 ms to
 * move the seek bar thumb.
 */
package com.solvivel.strawberry.video.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.common.ui.util.ScreenUtil
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import com.solvivel.strawberry.video.util.StringUtils
import com.solvivel.strawberry.video.view.VideoSliceSeekBar
import com.edmodo.cropper.CropImageView
import com.edmodo.cropper.cropwindow.edge.Edge
import com.edmodo.cropper.AspectRatioAdapter
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity
import VideoHandle.EpEditor
import VideoHandle.EpVideo
import java.io.File

/**
 * 裁剪活动页面
 *
 */
class CcActivity : BaseActivity() {

    /**
     * Raw height from the metadata, before rotation is applied; calculateCropRect and setupCropper
     * swap width and height themselves when the video is rotated 90 or 270 degrees.
     */
    private var videoHeight: Int = 0//视频的高度

    private var videoRotation: Int = 0//视频的旋转角度

    private var cropWidth: Float = 0F//裁剪的宽度

    private var cropHeight: Float = 0F//裁剪的高度

    /**
     * Left offset of the crop in the stored (unrotated) frame's pixels, set only by
     * calculateCropRect.
     */
    private var cropX: Float = 0F

    /**
     * Top offset of the crop in the stored frame's pixels, set only by calculateCropRect.
     */
    private var cropY: Float = 0F

    /**
     * Set after the first prepare, so a later prepare (for example after resuming) does not reset
     * the seek bar range or its listener.
     */
    private var videoPrepared: Boolean = false//视频资源是否准备

    /**
     * Whole seconds, from integer division of the seek bar's milliseconds: 12999 ms becomes 12.
     */
    private var sliceStart: Int = 0//裁剪开始时间

    /**
     * Whole seconds, truncated the same way as sliceStart.
     */
    private var sliceEnd: Int = 0//裁剪结束时间

    /**
     * 截图View的高宽
     */
    private var containerSize: Int = 0//截图View的高宽

    private var videoWidth: Int = 0//视频的宽度

    /**
     * Milliseconds; onPause overwrites it and onResume seeks to it, so before any pause the video
     * resumes at 100 ms.
     */
    private var savedPosition: Int = 100//保存播放进度

    /**
     * Runs on the main looper, so it can touch the views directly. Each message moves the seek
     * bar's playing thumb, and the loop ends once playback stops or reaches the right handle.
     */
    private inner class PlayProgressHandler: Handler(Looper.getMainLooper()){

        /**
         * Posting this runnable sends message 0 again, which closes the 50 ms polling loop.
         */
        private val progressTask = Runnable { scheduleTick() }

        fun scheduleTick(){
            sendEmptyMessage(0)
        }

        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).videoPlayingProgress(findViewById<VideoView>(R.id.video_view).currentPosition)
            // Stops on either condition: the user paused (or onPause did), or playback passed
            // rightProgress. Playback is then paused, the play icon comes back, the slice handles
            // are unblocked and the status thumb is removed.
            if(!findViewById<VideoView>(R.id.video_view).isPlaying || findViewById<VideoView>(R.id.video_view).currentPosition >= findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).rightProgress){
                if (findViewById<VideoView>(R.id.video_view).isPlaying) {
                    findViewById<VideoView>(R.id.video_view).pause()
                }
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_video_play)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).setSliceBlocked(false)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).removeVideoStatusThumb()
                return
            }
            // Schedules the next tick only while playing inside the selected range.
            postDelayed(progressTask, 50L)
        }
    }

    private val playProgressHandler = PlayProgressHandler()

    /***
     * 通过视频宽高推算视频实际显示矩形宽高
     *
     * 计算品台矩形的图像按照视频原始宽高缩放的比例，计算选取矩形在视频中的起始坐标。
     */
    private fun calculateCropRect(){

        val sourceWidth: Float//视频宽度，去除旋转角度影响
        val sourceHeight: Float//视频高度，去除旋转角度影响
        val rectWidth: Float//截取区域宽度
        val rectHeight: Float//截取区域高度

        // A rotated video is shown upright, so the view's width matches the stored height.
        if(videoRotation == 90 || videoRotation == 270){//旋90或270，宽高需互换
            sourceWidth = videoHeight.toFloat()
            sourceHeight = videoWidth.toFloat()
            rectWidth = findViewById<CropImageView>(R.id.crop_view).width.toFloat()
            rectHeight = findViewById<CropImageView>(R.id.crop_view).height.toFloat()
        } else {
            sourceWidth = videoWidth.toFloat()
            sourceHeight = videoHeight.toFloat()
            rectWidth = findViewById<CropImageView>(R.id.crop_view).width.toFloat()
            rectHeight = findViewById<CropImageView>(R.id.crop_view).height.toFloat()
        }

        val x = Edge.LEFT.coordinate * sourceWidth / rectWidth // 左侧边距，裁剪
        val rx = Edge.RIGHT.coordinate * sourceWidth / rectWidth // 右侧边距，裁剪
        val y = Edge.TOP.coordinate * sourceHeight / rectHeight //上侧边距，裁剪
        val ry = Edge.BOTTOM.coordinate * sourceHeight / rectHeight // 下侧边距，裁剪

        when{
            // Maps the upright selection back onto the stored frame. For a stored 1920x1080 video,
            // where the source is 1080x1920, a selection of x 100..600 and y 200..1000 gives
            // cropX=200, cropWidth=800, cropHeight=500 and cropY=1080-(500+100)=480.
            videoRotation == 90 -> {
                cropX = y
                cropWidth = ry - y
                cropHeight = rx - x
                cropY = videoHeight - (cropHeight + x)
            }
            // With the same numbers as the 90-degree case: cropWidth=800, cropHeight=500,
            // cropX=1920-(800+200)=920 and cropY=100.
            videoRotation == 270 -> {
                cropWidth = ry - y
                cropHeight = rx - x
                cropX = videoWidth - (cropWidth + y)
                cropY = x
            }
            else -> {
                cropX = x
                cropY = y
                cropWidth = rx - x
                cropHeight = ry - y
            }
        }

    }

    /**
     * 设置裁剪
     */
    private fun setupCropper() {
        // Sets up the horizontal list of aspect-ratio presets above the crop view.
        findViewById<RecyclerView>(R.id.recycler_croper).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        //   设置 概览适配器
        findViewById<RecyclerView>(R.id.recycler_croper).adapter = AspectRatioAdapter().apply {
            setSelectedColor(ContextCompat.getColor(this@CcActivity, R.color.colorPrimary))
            //           设置监听器
            setOnRatioSelectedListener { data ->
                findViewById<CropImageView>(R.id.crop_view).setFixedAspectRatio(data.isFixed)
                // A preset that is not fixed only turns the fixed ratio off, which leaves the crop
                // window free.
                if (data.isFixed) {
                    findViewById<CropImageView>(R.id.crop_view).setAspectRatio(data.aspectRatioX, data.aspectRatioY)
                }
            }
        }

        // 设置截图的显示大小
        val containerLayoutParams = findViewById<FrameLayout>(R.id.fl_container).layoutParams as LinearLayout.LayoutParams
        //        使用屏幕的宽度
        containerSize = ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 20)
        // The container is a square whose side is the screen width minus 20 dp.
        containerLayoutParams.width = containerSize
        containerLayoutParams.height = containerSize
        findViewById<FrameLayout>(R.id.fl_container).layoutParams = containerLayoutParams

//        获取视频宽高
        val retriever = MediaMetadataRetriever()
        // videoPath comes from BaseActivity; this reads the width, height and rotation tags in one
        // pass.
        retriever.setDataSource(videoPath)
        // If a key is absent, `!!` throws. A non-numeric value makes parseInt throw.
        videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!)// 宽度
        videoHeight = Integer.parseInt( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!)// 高度
        videoRotation = Integer.parseInt( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)!!)// 视频的旋转角度
        retriever.release()

        //        设置裁剪view 的显示大小
        val cropImageLayoutParams = findViewById<CropImageView>(R.id.crop_view).layoutParams as FrameLayout.LayoutParams
        // The longer displayed side fills the square and the other side keeps the video's aspect
        // ratio. For example, 1920x1080 rotated 90 with containerSize 1000 gives height 1000 and
        // width 1000/(1920/1080)=562. Both inner branches compute the same ratio, and equal sides
        // fall into the first branch.
        when {
            videoRotation == 90 || videoRotation == 270 -> {
                //竖屏使用的图片
                when {
                    videoWidth >= videoHeight ->// 适当放大宽度，压缩高度
                        when {
                            videoWidth >= containerSize -> {
                                cropImageLayoutParams.height = containerSize
                                cropImageLayoutParams.width = (containerSize / (videoWidth / videoHeight.toFloat())).toInt()
                            }
                            else -> {
                                cropImageLayoutParams.height = containerSize
                                cropImageLayoutParams.width = (videoHeight * (containerSize / videoWidth.toFloat())).toInt()
                            }
                        }
                    videoHeight >= videoWidth ->// 适当放大高度，压缩宽度
                        when {
                            videoHeight >= containerSize -> {
                                cropImageLayoutParams.width = containerSize
                                cropImageLayoutParams.height = (containerSize / (videoHeight / videoWidth.toFloat())).toInt()
                            }
                            else -> {
                                cropImageLayoutParams.height = (videoWidth * (containerSize / videoHeight.toFloat())).toInt()
                                cropImageLayoutParams.width = containerSize
                            }
                        }
                    else -> {
                    }
                }
            }
            else -> {
                //横屏使用的截图
                when {
                    videoWidth >= videoHeight -> when {
                        videoWidth >= containerSize -> {
                            cropImageLayoutParams.width = containerSize
                            cropImageLayoutParams.height = (containerSize / (videoWidth / videoHeight.toFloat())).toInt()
                        }
                        else -> {
                            cropImageLayoutParams.width = containerSize
                            cropImageLayoutParams.height = (videoHeight * (containerSize / videoWidth.toFloat())).toInt()
                        }
                    }
                    videoHeight >= videoWidth -> when {
                        videoHeight >= containerSize -> {
                            cropImageLayoutParams.width = (containerSize / (videoHeight / videoWidth.toFloat())).toInt()
                            cropImageLayoutParams.height = containerSize
                        }
                        else -> {
                            cropImageLayoutParams.width = (videoWidth * (containerSize / videoHeight.toFloat())).toInt()
                            cropImageLayoutParams.height = containerSize
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        findViewById<CropImageView>(R.id.crop_view).layoutParams = cropImageLayoutParams

        // A transparent bitmap exactly the size of the view gives the crop window an image that
        // covers the whole area over the video, so Edge coordinates range over the view's pixels.
        findViewById<CropImageView>(R.id.crop_view).setImageBitmap(Bitmap.createBitmap(
            cropImageLayoutParams.width,
            cropImageLayoutParams.height,
            Bitmap.Config.ARGB_8888))
    }

    /**
     * 设置视频播放器
     */
    @SuppressLint("SetTextI18n")
    private fun setupVideoPlayer() {
        findViewById<VideoView>(R.id.video_view).setVideoPath(videoPath)
        findViewById<VideoView>(R.id.video_view).setOnPreparedListener { mp ->
            if (videoPrepared) return@setOnPreparedListener
            // Progress values are milliseconds. The video seeks to the left handle only when
            // selectedThumb is 1, and every change updates both time labels, the slice seconds and
            // the duration text.
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).setSeekBarChangeListener { leftProgress, rightProgress ->
                if (findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).selectedThumb == 1) {
                    findViewById<VideoView>(R.id.video_view).seekTo(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).leftProgress)
                }

                findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(leftProgress)
                findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(rightProgress)
                sliceStart = leftProgress / 1000
                sliceEnd = rightProgress / 1000

                findViewById<TextView>(R.id.tv_video_cutter_time).text = StringUtils.formatDuration("裁剪时长：", sliceEnd, sliceStart)
            }
            // The seek bar starts out covering the whole video, from 0 to mp.duration, with a
            // minimum gap of 0.
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).setMaxValue(mp.duration)
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).leftProgress = 0
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).rightProgress = mp.duration
            findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).setProgressMinDiff(0)
            videoPrepared = true
        }
        // Resets only the icon; the polling loop stops on its own at the next tick because the
        // video is no longer playing.
        findViewById<VideoView>(R.id.video_view).setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_video_play)
        }
        // Play always restarts from the left handle and starts the polling loop; pause also
        // unblocks the slice handles.
        findViewById<QMUIAlphaImageButton>(R.id.btn_play).setOnClickListener {
            if (findViewById<VideoView>(R.id.video_view).isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_video_play)
                findViewById<VideoView>(R.id.video_view).pause()
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).setSliceBlocked(false)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).removeVideoStatusThumb()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_video_pause)
                findViewById<VideoView>(R.id.video_view).seekTo(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).leftProgress)
                findViewById<VideoView>(R.id.video_view).start()
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).videoPlayingProgress(findViewById<VideoSliceSeekBar>(R.id.video_seek_bar).leftProgress)
                playProgressHandler.scheduleTick()
            }
        }
        setupCropper()

        // Pauses playback first, so the preview is not running while the file is being processed.
        findViewById<QMUITopBarLayout>(R.id.top_bar).addRightTextButton("处理并保存", R.id.top_bar_right_text).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            setOnClickListener {
                if (this@CcActivity.findViewById<VideoView>(R.id.video_view).isPlaying) {
                    this@CcActivity.findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_video_play)
                    this@CcActivity.findViewById<VideoView>(R.id.video_view).pause()
                }
                checkPermissionAndConvert()
            }
        }
    }

    override fun initView() {

        // Title and back button are set up before the path check, so they exist even when the
        // activity finishes at once.
        findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("视频剪辑").setTextColor(Color.WHITE)

        findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().apply {
            setColorFilter(Color.WHITE)
            setOnClickListener { finish() }
        }

        // An invalid path ends the activity before any player or cropper setup.
        if (!isVideoPathValid()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupVideoPlayer()
    }

    /**
     * calculateCropRect must run first so the crop fields match the crop window at the time of
     * saving. The clip takes a start and a length in seconds: a slice of 3 to 10 becomes clip(3,
     * 7).
     */
    override fun startConversion() {
        showLoading()
        calculateCropRect()
        // The output name keeps the source file's extension, or takes ".mp4" when it has none.
        val targetPath = "${App.getContext().videoDir}/video_${FileUtils.createFileName("")}.${File(videoPath).extension.ifEmpty { "mp4" }}"

        val cropTask = EpVideo(videoPath)
        cropTask.clip(sliceStart.toFloat(), (sliceEnd - sliceStart).toFloat())
        cropTask.crop(cropWidth, cropHeight, cropX, cropY)
        EpEditor.exec(cropTask, EpEditor.OutputOption(targetPath), createListener(targetPath))
    }

    /**
     * The position is saved before pausing; the paused player then makes the next progress tick
     * end its loop.
     */
    override fun onPause() {
        savedPosition = findViewById<VideoView>(R.id.video_view).currentPosition
        findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_video_play)
        if (findViewById<VideoView>(R.id.video_view).isPlaying) {
            findViewById<VideoView>(R.id.video_view).pause()
        }
        super.onPause()
    }

    /**
     * Returns to the position saved in onPause, or 100 ms if there has been no pause yet.
     */
    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.video_view).seekTo(savedPosition)
    }

    override fun getLayoutId() = R.layout.activity_fun_cc

    companion object {

        /**
         * Passes the path as the "videoPath" extra.
         */
        fun start(context: Context, videoPath: String) {
            context.startActivity<CcActivity>("videoPath" to videoPath)
        }

    }

}
