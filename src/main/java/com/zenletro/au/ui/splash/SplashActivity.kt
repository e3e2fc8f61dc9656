/*
 * Plays a launch animation and then opens the map screen. Four views are put into their start
 * state, then animated in on staggered delays: logo, name, tagline and finally branding. A
 * callback posted for 2500 ms later starts MapActivity with a fade and finishes the splash.
 * onDestroy drops that callback, so leaving the splash early does not launch the map.
 */
package com.zenletro.au.ui.splash

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenletro.au.R
import com.zenletro.au.ui.map.MapActivity

class SplashActivity : AppCompatActivity() {
    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread, and kept as a
     * field so onDestroy can cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val logo = findViewById<ImageView>(R.id.splashLogo)
        val appName = findViewById<TextView>(R.id.splashAppName)
        val tagline = findViewById<TextView>(R.id.splashTagline)
        val branding = findViewById<TextView>(R.id.splashBranding)

        // Start everything invisible
        logo.alpha = 0f
        logo.scaleX = 0.5f
        logo.scaleY = 0.5f
        appName.alpha = 0f
        appName.translationY = 30f
        tagline.alpha = 0f
        tagline.translationY = 30f
        branding.alpha = 0f

        // Animate logo
        val logoAnim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(logo, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(logo, "scaleY", 0.5f, 1f)
            )
            duration = 800
            // A tension of 2 makes the logo grow slightly past full size before settling back to
            // 1.
            interpolator = OvershootInterpolator(2f)
            startDelay = 200
        }

        // Animate app name
        val nameAnim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(appName, "translationY", 30f, 0f)
            )
            duration = 500
            // The delays stagger the entrances: the logo plays over 200–1000 ms, the name over
            // 600–1100 ms, the tagline over 900–1400 ms and the branding over 1200–2000 ms. All
            // four finish before the 2500 ms navigation.
            startDelay = 600
        }

        // Animate tagline
        val taglineAnim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(tagline, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(tagline, "translationY", 30f, 0f)
            )
            duration = 500
            startDelay = 900
        }

        // Animate branding
        val brandAnim = ObjectAnimator.ofFloat(branding, "alpha", 0f, 0.7f).apply {
            duration = 800
            startDelay = 1200
        }

        // All four start together; their visible order comes only from each startDelay.
        logoAnim.start()
        nameAnim.start()
        taglineAnim.start()
        brandAnim.start()

        // Navigate to the map after the animation, unless the splash is left first
        handler.postDelayed({
            startActivity(Intent(this, MapActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes the splash from the back stack, so Back from the map does not
            // return here.
            finish()
        }, 2500)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, including the navigation
        // runnable.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
