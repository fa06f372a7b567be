/*
 * Turns a list of selected images into an MP4 slideshow as soon as the screen opens. initView
 * checks the paths and calls checkPermissionAndConvert without any user action. startConversion
 * copies the images on a worker thread into imageDir under sequential four-digit names. It then
 * runs EpEditor on the UI thread to encode them at one image per second. After success or failure
 * the staging directory is cleared; on success the video goes to the gallery and a play action is
 * offered.
 */
package com.solvivel.strawberry.video.activity.function

import android.content.Context
import android.view.View
import android.widget.Toast
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.util.FileUtils
import com.solvivel.strawberry.video.util.MediaUtils
import com.luck.picture.lib.PictureSelector
import VideoHandle.EpEditor
import VideoHandle.OnEditorListener
import kotlinx.android.synthetic.main.activity_fun_to_video.*
import org.jetbrains.anko.startActivity

/**
 * 图片转视频
 */

class ToVideoActivity : BaseActivity() {

    override fun initView() {
        qti!!.setTitle("图片转视频")
        qti!!.addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                finish()
            }
        })

        // Checked before conversion so the worker thread never copies from invalid paths.
        if (!isImagePathValid()) {
            Toast.makeText(this, "图片地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        checkPermissionAndConvert()
    }

    override fun startConversion() {
        // File copying runs off the UI thread; only the EpEditor call and the view updates are
        // posted back.
        Thread(object : Runnable {
            public override fun run() {
                var i = 0
                val count = imagePaths.size
                while (i < count) {
                    // Index 7 becomes "0007.jpg". Numbering from 0000 without gaps matches the
                    // %04d.jpg pattern in the command and keeps the selection order.
                    val frameNumber = String.format("%04d", i)
                    val framePath = App.getContext().imageDir + "/" + frameNumber + ".jpg"
                    println(framePath)
                    FileUtils.copyFile(imagePaths[i], framePath)
                    i++
                }
                val savePath = App.getContext().videoDir + "/video_" + FileUtils.createFileName("") + ".mp4"
                runOnUiThread(object : Runnable {
                    public override fun run() {
                        // -r 1 before -i sets the input rate to one image per second, so five
                        // images give about a five-second video.
                        val cmd = "-r 1 -f image2 -i " + App.getContext().imageDir + "/%04d.jpg -vcodec libx264 " + savePath
                        EpEditor.execCmd(cmd, 0, object : OnEditorListener {
                            public override fun onSuccess() {
                                // Clearing imageDir keeps stale frames out of the next run: after
                                // an 8-image run, a 5-image run would otherwise also pick up
                                // 0005–0007.
                                FileUtils.clearDirectory(App.getContext().imageDir)
                                runOnUiThread(object : Runnable {
                                    public override fun run() {
                                        // The video is saved to the gallery before the success
                                        // view offers PictureSelector playback of savePath.
                                        MediaUtils.saveVideoToGallery(activity, savePath)
                                        empty_view!!.show(false, "图片转视频成功, 视频已保存~", null, "播放视频", object : View.OnClickListener {
                                            public override fun onClick(v: View) {
                                                PictureSelector.create(activity).externalPictureVideo(savePath)
                                            }
                                        })
                                    }
                                })
                            }

                            public override fun onFailure() {
                                FileUtils.clearDirectory(App.getContext().imageDir)
                                runOnUiThread(object : Runnable {
                                    public override fun run() {
                                        empty_view!!.show(false, "图片转视频失败！", "请检查图片是否异常", null, null)
                                    }
                                })
                            }

                            // Progress is ignored, so no progress is shown during encoding.
                            public override fun onProgress(progress: Float) {

                            }
                        })
                    }
                })
            }
        }).start()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_to_video
    }

    protected override val isTopBarEnabled: Boolean
        get() = true

    companion object {
        /**
         * The list travels as the "imagePaths" extra.
         */
        fun start(context: Context, paths: ArrayList<String>) {
            context.startActivity<ToVideoActivity>("imagePaths" to paths)
        }
    }
}
