package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void durationFromXmlAndGoneAfterFade() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel set = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(500, (int) ReflectionHelpers.getField(set, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(unset, "duration"));

        // runs the loaded fade to its end with the panel's listener
        Animation fade = ReflectionHelpers.getField(set, "animation");
        fade.setAnimationListener(set.animationListener);
        Transformation t = new Transformation();
        fade.getTransformation(1000, t);
        assertEquals(View.VISIBLE, set.getVisibility());
        fade.getTransformation(1000 + fade.getDuration(), t);
        assertEquals(0f, t.getAlpha(), 0f);
        assertEquals(View.GONE, set.getVisibility());
    }
}
