/*
 * Drives StartPointSeekBar with synthetic touches under Robolectric. A bar spanning -50 to 50 is
 * sized, then dragged right, then left, then past its left edge. The listener's start and stop
 * calls, the values it reports and the final progress are all checked.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPointSeekBarTest {

  @Test
  public void aDragReportsValuesAroundTheStartPointAndStopsAtTheEnds() {
    // The range straddles zero, so the resting progress of 0 sits between the two ends.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.spMinValue, "-50")
        .addAttribute(R.attr.spMaxValue, "50")
        .build();
    StartPointSeekBar bar = new StartPointSeekBar(RuntimeEnvironment.getApplication(), attrs);
    // Measuring and laying out at 400 by 60 px gives the touches a width to land on: x = 200 is
    // the middle, and 10 and 390 lie 10 px inside the ends.
    bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
    bar.layout(0, 0, 400, 60);
    assertEquals(0, bar.getProgress());

    List<String> calls = new ArrayList<>();
    List<Double> values = new ArrayList<>();
    bar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
      @Override public void onStartTrackingTouch(StartPointSeekBar seekBar) { calls.add("start"); }
      @Override public void onProgressChanged(StartPointSeekBar seekBar, double value) { values.add(value); }
      @Override public void onStopTrackingTouch(StartPointSeekBar seekBar) { calls.add("stop"); }
    });

    touch(bar, MotionEvent.ACTION_DOWN, 200);
    touch(bar, MotionEvent.ACTION_MOVE, 390);
    touch(bar, MotionEvent.ACTION_MOVE, 10);
    // -300 lies beyond the left edge; the bar must clamp to its minimum rather than report a value
    // below -50.
    touch(bar, MotionEvent.ACTION_MOVE, -300);
    touch(bar, MotionEvent.ACTION_UP, -300);

    assertEquals(List.of("start", "stop"), calls);
    // The press at the middle is expected to report nothing, so the first value comes from the
    // move to 390 and the second from the move to 10.
    double right = values.get(0);
    double left = values.get(1);
    assertEquals(true, right > 40 && right <= 50);
    assertEquals(true, left < -40 && left >= -50);
    assertEquals(-50.0, values.get(values.size() - 1), 0.0);
    assertEquals(-50, bar.getProgress());
  }

  private static void touch(View view, int action, float x) {
    // y = 30 is the bar's vertical middle; recycle hands the event back to the pool once the bar
    // has handled it.
    MotionEvent event = MotionEvent.obtain(0, 0, action, x, 30, 0);
    view.onTouchEvent(event);
    event.recycle();
  }
}
