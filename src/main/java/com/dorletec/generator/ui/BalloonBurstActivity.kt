/*
 * Hosts a full-screen BalloonBurstView beneath an overlay with a mute toggle, a close button and a
 * footer, and plays looping background music. onCreate starts asset preparation on a worker
 * thread, restores the mute choice from shared preferences and routes the view's pop-milestone
 * callback to showAdBreak. The lifecycle methods pause and resume the view and music together, and
 * onDestroy releases the player. The adInFlight flag and the musicOn setting are shared by the ad
 * break, the toggle and startMusic, which decides whether music plays.
 */
package com.dorletec.generator.ui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dorletec.generator.R
import com.dorletec.generator.ui.game.BalloonAudio
import com.dorletec.generator.ui.game.BalloonBurstView
import com.dorletec.generator.ui.game.BalloonTextures

import kotlin.concurrent.thread

import app.core.AdManager

/**
 * Full-screen Balloon Burst minigame: renders [BalloonBurstView] with a
 * floating mute toggle, a close button and a footer credit, and shows an ad
 * break at pop milestones.
 */
class BalloonBurstActivity : AppCompatActivity() {
  private var view: BalloonBurstView? = null
  private var music: MediaPlayer? = null
  private var musicButton: TextView? = null
  /**
   * Loaded from preferences in onCreate and written back by toggleMusic; startMusic does nothing
   * while it is false.
   */
  private var musicOn = true
  /**
   * Set while an interstitial is showing so further milestones are ignored until the ad's
   * completion callback clears it.
   */
  private var adInFlight = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Prepare textures and audio off the main thread.
    thread(
      name = "BalloonAssetPrep",
    ) {
      BalloonTextures.prewarm()
      BalloonAudio.prepare()
    }
    musicOn = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_MUSIC, true)
    val root = FrameLayout(this)
    // Each milestone the view reports, with its running pop count, requests an ad break.
    view = BalloonBurstView(this).also { it.onPopMilestone = { n -> showAdBreak(n) } }
    root.addView(view, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    root.addView(buildOverlay())
    setContentView(root)
    onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
      override fun handleOnBackPressed() { finish() }
    })
  }

  /**
   * startMusic lazily creates the player on the first resume and restarts it after onPause; it is
   * a no-op while muted.
   */
  override fun onResume() { super.onResume(); view?.resume(); startMusic() }
  override fun onPause() {
    super.onPause()
    view?.pause()
    // MediaPlayer throws IllegalStateException when paused from some states, so any failure here
    // is swallowed.
    try { music?.pause() } catch (_: Throwable) {}
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stop and release are guarded separately so a failing stop still lets release run; clearing
    // the fields drops the references to the player and view.
    try { music?.stop() } catch (_: Throwable) {}
    try { music?.release() } catch (_: Throwable) {}
    music = null
    view = null
  }

  /** Pauses the music and shows an interstitial; once it is done the music
   * resumes if it is switched on. */
  private fun showAdBreak(totalPops: Int) {
    // Ignored while an ad is already showing or the activity is closing, so overlapping milestones
    // produce a single interstitial.
    if (adInFlight || isFinishing || isDestroyed) return
    adInFlight = true
    try { music?.pause() } catch (_: Throwable) {}
    // The completion callback clears the flag and restarts music unless the user has muted it
    // meanwhile.
    AdManager.showInterstitialAd(this) { adInFlight = false; if (musicOn) startMusic() }
  }

  private fun buildOverlay(): View {
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
      fitsSystemWindows = true
    }
    val top = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
    // Mute toggle on the left, close button on the right.
    musicButton = TextView(this).apply {
      textSize = 20f
      setTextColor(Color.argb(200, 0x3B, 0x35, 0x57))
      setPadding(dp(20), dp(16), dp(20), dp(16))
      isClickable = true
      contentDescription = getString(R.string.balloon_music_toggle)
      setOnClickListener { toggleMusic() }
    }
    top.addView(musicButton)
    // A weighted empty view pushes the close button to the right edge.
    top.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
    top.addView(TextView(this).apply {
      text = "✕"
      textSize = 22f
      setTextColor(Color.argb(200, 0x3B, 0x35, 0x57))
      setPadding(dp(20), dp(16), dp(20), dp(16))
      isClickable = true
      setOnClickListener { finish() }
    })
    column.addView(top)
    // Must run after musicButton is assigned above; it sets the initial icon from musicOn.
    renderMusicButton()

    // An empty weighted spacer pushes the footer to the bottom.
    column.addView(View(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

    val credit = TextView(this).apply {
      text = getString(R.string.balloon_footer)
      textSize = 10f
      setTextColor(Color.argb(150, 0x3B, 0x35, 0x57))
      gravity = Gravity.CENTER
      setPadding(dp(16), dp(8), dp(16), dp(14))
    }
    column.addView(credit)
    return column
  }

  private fun renderMusicButton() {
    musicButton?.text = if (musicOn) "🔊" else "🔇"
    musicButton?.alpha = if (musicOn) 1f else 0.55f
  }
  /**
   * Converts dp to pixels and truncates, e.g. 20dp at density 3.0 gives 60 px.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  private fun startMusic() {
    if (!musicOn) return
    try {
      // Creates the player once and keeps it in music; MediaPlayer.create returns null if the
      // track cannot be prepared, in which case nothing plays and the next call tries again.
      val m = music ?: MediaPlayer.create(this, R.raw.music_track).also {
        it?.isLooping = true
        it?.setVolume(0.15f, 0.15f)
        music = it
      }
      if (m != null && !m.isPlaying) m.start()
    } catch (_: Exception) {}
  }

  private fun toggleMusic() {
    musicOn = !musicOn
    // apply() persists the choice asynchronously so it survives restarts without blocking the
    // click.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_MUSIC, musicOn).apply()
    renderMusicButton()
    // Pausing keeps the player and its position, so unmuting resumes the track rather than
    // starting it over.
    if (musicOn) startMusic() else try { music?.pause() } catch (_: Throwable) {}
  }

  private companion object {
    const val PREFS = "balloon_burst"
    const val KEY_MUSIC = "music_on"
  }
}
