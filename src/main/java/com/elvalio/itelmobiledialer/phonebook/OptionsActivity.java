/*
 * Shows the phone book options layout and slides its button bar in from the left whenever the
 * window focus changes, both on gaining and on losing focus.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class OptionsActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_options_layout);
	}
	

	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        View optionsBar = findViewById(R.id.options_buttons);
        // x runs from -1.0 to 0 of the parent width, so the bar starts one full width off to the
        // left; y stays fixed. Over 700 ms the anticipate-overshoot curve pulls back a little,
        // passes the resting spot, then settles.
        TranslateAnimation animation = new TranslateAnimation(
                                            Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
        animation.setDuration(700);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.anticipate_overshoot_interpolator));
        optionsBar.startAnimation(animation);
    }
}
