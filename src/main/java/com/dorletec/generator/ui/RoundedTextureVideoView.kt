/*
 * Plays a looping, muted video from a Uri on a TextureView, scaled to either letterbox or crop
 * inside the view. Playback needs both a stored Uri and an available surface texture, so
 * setVideoURI and onSurfaceTextureAvailable both lead into prepareVideo, whichever comes last.
 * Once the player is prepared, the loader is hidden, the thumbnail fades out and this view fades
 * in from alpha 0 before playing. Size changes re-run adjustAspectRatio, and destroying the
 * surface releases the player and Surface.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.View

class RoundedTextureVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    private var videoUri: Uri? = null
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    /**
     * isFitCenter letterboxes instead of cropping; isDynamicResize is read only when isFitCenter
     * is true and changes the layout height instead of scaling.
     */
    var isFitCenter: Boolean = false
    var isDynamicResize: Boolean = false
    var loaderView: View? = null
    var thumbnailView: View? = null

    init {
        surfaceTextureListener = this
    }

    /**
     * Before the surface is available, the uri is only stored, and onSurfaceTextureAvailable
     * starts playback later.
     */
    fun setVideoURI(uri: Uri) {
        this.videoUri = uri
        if (isAvailable) {
            prepareVideo()
        }
    }

    private fun prepareVideo() {
        val uri = videoUri ?: return
        val st = surfaceTexture ?: return

        // Stay invisible until the video is prepared
        alpha = 0f

        // Releasing the previous player and Surface first lets repeated calls replace the current
        // playback.
        try {
            mediaPlayer?.release()
            mediaPlayer = null
            surface?.release()

            surface = Surface(st)
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setDataSource(context, uri)
                setSurface(surface)
                isLooping = true
                setVolume(0f, 0f)
                setOnPreparedListener { mp ->
                    // MediaPlayer is ready! Animate thumb fade out, fade in, play
                    loaderView?.visibility = GONE
                    thumbnailView?.animate()
                        ?.alpha(0f)
                        ?.setDuration(250L)
                        ?.withEndAction {
                            thumbnailView?.visibility = GONE
                        }
                        ?.start()

                    adjustAspectRatio(mp.videoWidth, mp.videoHeight)
                    animate().alpha(1f).setDuration(250L).start()
                    mp.start()
                }
                // On error only the loader is hidden; alpha stays 0, so the view remains
                // invisible.
                setOnErrorListener { _, _, _ ->
                    loaderView?.visibility = GONE
                    false
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            loaderView?.visibility = GONE
        }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        prepareVideo()
    }

    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = width
        val viewHeight = height
        // A zero dimension, such as videoWidth before the size is known, would make the ratios
        // meaningless, so nothing changes.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return

        val aspectRatio = videoWidth.toFloat() / videoHeight
        val viewAspect = viewWidth.toFloat() / viewHeight

        if (isFitCenter) {
            // Example: a 1000 px wide view and a 16:9 video (ratio about 1.78) give a height of
            // 562 px, which the identity transform then fills.
            if (isDynamicResize) {
                val lp = layoutParams
                if (lp != null) {
                    val targetHeight = (viewWidth / aspectRatio).toInt()
                    if (lp.height != targetHeight) {
                        lp.height = targetHeight
                        layoutParams = lp
                    }
                }
                setTransform(Matrix())
                return
            }

            val matrix = Matrix()
            val scaleX: Float
            val scaleY: Float

            // TextureView stretches the frame to the view, so shrinking one axis restores the
            // video's shape; a 16:9 video in a square view gets scaleY 0.5625, a centered band.
            if (aspectRatio > viewAspect) {
                scaleY = viewAspect / aspectRatio
                scaleX = 1f
            } else {
                scaleX = aspectRatio / viewAspect
                scaleY = 1f
            }

            matrix.setScale(
                scaleX,
                scaleY,
                viewWidth / 2f,
                viewHeight / 2f
            )
            setTransform(matrix)
        } else {
            val matrix = Matrix()
            val scaleX: Float
            val scaleY: Float

            // Cropping enlarges one axis around the centre instead; a 16:9 video in a square view
            // gets scaleX about 1.78, so the sides fall outside.
            if (aspectRatio > viewAspect) {
                scaleX = aspectRatio / viewAspect
                scaleY = 1f
            } else {
                scaleY = viewAspect / aspectRatio
                scaleX = 1f
            }

            matrix.setScale(
                scaleX,
                scaleY,
                viewWidth / 2f,
                viewHeight / 2f
            )
            setTransform(matrix)
        }
    }

    /**
     * Both size hooks re-fit only once a player exists.
     */
    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (mediaPlayer != null) {
            adjustAspectRatio(mediaPlayer?.videoWidth ?: 0, mediaPlayer?.videoHeight ?: 0)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (mediaPlayer != null) {
            adjustAspectRatio(mediaPlayer?.videoWidth ?: 0, mediaPlayer?.videoHeight ?: 0)
        }
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture; a later
     * onSurfaceTextureAvailable prepares the video again.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        mediaPlayer?.release()
        mediaPlayer = null
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    /**
     * These three act only on an existing player and do nothing before prepareVideo or after
     * release.
     */
    fun play() {
        mediaPlayer?.start()
    }

    fun pause() {
        mediaPlayer?.pause()
    }

    fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }
}
