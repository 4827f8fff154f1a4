/*
 * Shows one of three promotional layouts at the top of the home screen and animates it, rotating
 * an index stored in preferences so that successive inits show successive types. TEXT loops a hand
 * image back and forth, ICONS grows a line to the width of advIcon on each start, and GIF has
 * Glide play a raw GIF resource. The animator field is shared by the lifecycle methods: onResume
 * starts it, onPause cancels it and stops the TEXT loop through the resumed flag, and onDestroy
 * releases it.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.elvaren.base.ui.BaseScaler;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

public class TopAdvFragment extends CandyFragment {
  private enum AdvType {
    TEXT, ICONS, GIF
  }
  
  private ConstraintLayout layoutTypeA;
  private ImageView handImage;
  private ImageView textImage;
  private ConstraintLayout layoutTypeB;
  private ImageView contactIcon;
  private ImageView allIcon;
  private ImageView advIcon;
  private ImageView attIcon;
  private ImageView lineImage;
  private AdvType advType;
  /**
   * Null for GIF, before the posted start runs, and after onDestroy; every use checks for null.
   */
  private Animator animator;
  private ConstraintLayout layoutTypeC;
  private ImageView gifImage;
  /**
   * Starts true and gates the TEXT loop: the set restarts itself on end only while this is true.
   */
  private boolean resumed = true;

  public static TopAdvFragment newInstance() {
    return new TopAdvFragment();
  }
  
  @Override
  protected void findViews(View view) {
    layoutTypeB = view.findViewById(R.id.layout_type_b);
    contactIcon = view.findViewById(R.id.iv_type_b_contact);
    allIcon = view.findViewById(R.id.iv_type_b_all);
    advIcon = view.findViewById(R.id.iv_type_b_adv);
    attIcon = view.findViewById(R.id.iv_type_b_att);
    layoutTypeA = view.findViewById(R.id.layout_type_a);
    textImage = view.findViewById(R.id.iv_type_a_text);
    handImage = view.findViewById(R.id.iv_type_a_hand);
    lineImage = view.findViewById(R.id.iv_type_b_line);
    layoutTypeC = view.findViewById(R.id.layout_type_c);
    gifImage = view.findViewById(R.id.iv_type_c);
  }

  @Override
  protected void init() {
    advType = loadAdType();
    layoutTypeA.setVisibility(advType == AdvType.TEXT ? View.VISIBLE : View.GONE);
    layoutTypeB.setVisibility(advType == AdvType.ICONS ? View.VISIBLE : View.GONE);
    layoutTypeC.setVisibility(advType == AdvType.GIF ? View.VISIBLE : View.GONE);
    // Posting defers the animation until the view has been laid out, so measured sizes such as
    // advIcon.getWidth() are available to createAnimator.
    root.post(this::startAdAnimation);
  }

  private void startAdAnimation() {
    if (advType == AdvType.GIF) {
      // Glide handles GIF playback for this fragment, so no animator is created and the lifecycle
      // methods have nothing to start or cancel.
      GlideApp.with(this).asGif().load(R.raw.main_ad_c).into(gifImage);
    } else {
      animator = createAnimator();
      if (animator != null)
        animator.start();
    }
  }

  /**
   * Runs the pre and post hooks back to back, so the fragment appears with no entrance animation.
   */
  @Override
  protected void enterAnim(AnimatorListenerAdapter listener) {
    onPreEnterAnim();
    onPostEnterAnim();
  }

  // Returns the stored ad type and rotates the stored value to the next type for the next launch
  private AdvType loadAdType() {
    // Without preferences the TEXT layout is always shown and nothing is rotated.
    AdvType type = AdvType.TEXT;
    if (getPref() != null) {
      int index = getPref().getInt("pref_adv_type", 0);
      type = AdvType.values()[index];
      // With three types the index wraps: 0 shows TEXT and stores 1, 1 shows ICONS and stores 2, 2
      // shows GIF and stores 0.
      int next = index < (AdvType.values().length - 1) ? index + 1 : 0;
      getPref().edit().putInt("pref_adv_type", next).apply();
    }
    return type;
  }

  private Animator createAnimator() {
    Animator animator = null;
    switch (advType) {
      case TEXT:
        AnimatorSet set = new AnimatorSet();
        animator = set;
        
        BaseScaler scaler = BaseScaler.getInstance(getContext());
        // BaseScaler converts the base offsets 10 and 7 into ints used as pixel translations.
        final int ax = (int) scaler.scale(10.0f);
        final int ay = (int) scaler.scale(7.0f);
        
        // pvhX1 and pvhY1 move the hand from rest to ax right and ay up (negative Y is upward),
        // and pvhX2 and pvhY2 move it back to rest.
        final PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofInt("pvhX1", 0, ax);
        final PropertyValuesHolder pvhY1 = PropertyValuesHolder.ofInt("pvhY1", 0, -ay);
        final PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofInt("pvhX2", ax, 0);
        final PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofInt("pvhY2", -ay, 0);
        // One ConstraintSet is reused by all four listeners; each frame clones layoutTypeA's
        // current constraints, sets the hand's translation and applies it back.
        final ConstraintSet constraintSet = new ConstraintSet();
        
        final ValueAnimator a1 = ValueAnimator.ofPropertyValuesHolder(pvhX1, pvhY1);
        a1.addUpdateListener(animation -> applyHandStepOne(pvhX1, pvhY1, constraintSet, animation));
        a1.setDuration(300);
        a1.setInterpolator(new DecelerateInterpolator());
        
        final ValueAnimator a2 = ValueAnimator.ofPropertyValuesHolder(pvhX2, pvhY2);
        a2.addUpdateListener(animation -> applyHandStepTwo(pvhX2, pvhY2, constraintSet, animation));
        a2.setDuration(300);
        a2.setInterpolator(new AccelerateInterpolator());
  
        final ValueAnimator a3 = ValueAnimator.ofPropertyValuesHolder(pvhX1, pvhY1);
        a3.addUpdateListener(animation -> applyHandStepThree(pvhX1, pvhY1, constraintSet, animation));
        a3.setDuration(300);
        a3.setInterpolator(new DecelerateInterpolator());
  
        final ValueAnimator a4 = ValueAnimator.ofPropertyValuesHolder(pvhX2, pvhY2);
        a4.addUpdateListener(animation -> applyHandStepFour(pvhX2, pvhY2, constraintSet, animation));
        a4.setDuration(300);
        a4.setInterpolator(new AccelerateInterpolator());
        a4.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
          }
        });
  
        // The order is a4, a3, a2, a1: back, out, back, out, 300 ms each. One pass takes 1200 ms
        // after the 1000 ms delay and ends at (ax, -ay), the value a4 starts from on the next
        // pass.
        set.playSequentially(a4, a3, a2, a1);
        set.setStartDelay(1000);
        set.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Restarts the set so it loops; cancel also triggers onAnimationEnd, so the resumed
            // check stops a paused fragment from restarting.
            if (TopAdvFragment.this.animator != null && resumed)
              TopAdvFragment.this.animator.start();
          }
        });
        break;
        
      case ICONS:
        // The width is read when the animator is built, so the line grows to advIcon's width at
        // that moment; there is no end listener, so it plays once per start.
        final ValueAnimator iconAnimator = ValueAnimator.ofInt(0, advIcon.getWidth());
        animator = iconAnimator;
        iconAnimator.setStartDelay(1000);
        iconAnimator.setDuration(500);
        iconAnimator.setInterpolator(new DecelerateInterpolator());
        final ConstraintSet lineConstraintSet = new ConstraintSet();
        iconAnimator.addUpdateListener(animation -> applyIconMotion(lineConstraintSet, animation));
        break;
        
      case GIF:
        break;
    }
    
    return animator;
  }

  /**
   * The four step methods share one body and differ only in which holder pair they read; each
   * moves handImage by the frame's x and y.
   */
  private void applyHandStepOne(PropertyValuesHolder pvhX1, PropertyValuesHolder pvhY1, ConstraintSet constraintSet, ValueAnimator animation) {
    final int x = (int) animation.getAnimatedValue(pvhX1.getPropertyName());
    final int y = (int) animation.getAnimatedValue(pvhY1.getPropertyName());
    constraintSet.clone(layoutTypeA);
    constraintSet.setTranslationX(handImage.getId(), x);
    constraintSet.setTranslationY(handImage.getId(), y);
    constraintSet.applyTo(layoutTypeA);
  }
  
  private void applyHandStepTwo(PropertyValuesHolder pvhX2, PropertyValuesHolder pvhY2, ConstraintSet constraintSet, ValueAnimator animation) {
    final int x = (int) animation.getAnimatedValue(pvhX2.getPropertyName());
    final int y = (int) animation.getAnimatedValue(pvhY2.getPropertyName());
    constraintSet.clone(layoutTypeA);
    constraintSet.setTranslationX(handImage.getId(), x);
    constraintSet.setTranslationY(handImage.getId(), y);
    constraintSet.applyTo(layoutTypeA);
  }
  
  private void applyHandStepThree(PropertyValuesHolder pvhX1, PropertyValuesHolder pvhY1, ConstraintSet constraintSet, ValueAnimator animation) {
    final int x = (int) animation.getAnimatedValue(pvhX1.getPropertyName());
    final int y = (int) animation.getAnimatedValue(pvhY1.getPropertyName());
    constraintSet.clone(layoutTypeA);
    constraintSet.setTranslationX(handImage.getId(), x);
    constraintSet.setTranslationY(handImage.getId(), y);
    constraintSet.applyTo(layoutTypeA);
  }
  
  private void applyHandStepFour(PropertyValuesHolder pvhX2, PropertyValuesHolder pvhY2, ConstraintSet constraintSet, ValueAnimator animation) {
    final int x = (int) animation.getAnimatedValue(pvhX2.getPropertyName());
    final int y = (int) animation.getAnimatedValue(pvhY2.getPropertyName());
    constraintSet.clone(layoutTypeA);
    constraintSet.setTranslationX(handImage.getId(), x);
    constraintSet.setTranslationY(handImage.getId(), y);
    constraintSet.applyTo(layoutTypeA);
  }

  private void applyIconMotion(ConstraintSet constraintSet, ValueAnimator animation) {
    // The animated int becomes the line's width in pixels, for example 0 to 120 over 500 ms when
    // advIcon is 120 pixels wide.
    int rx = (int) animation.getAnimatedValue();
    constraintSet.clone(layoutTypeB);
    constraintSet.constrainWidth(lineImage.getId(), rx);
    constraintSet.applyTo(layoutTypeB);
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
    // Starts again after a pause, so the ICONS line regrows each time the fragment resumes.
    if (animator != null)
      animator.start();
  }
  
  @Override
  public void onPause() {
    resumed = false;
    // stop animator
    if (animator != null)
      animator.cancel();
    super.onPause();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // release
    if (animator != null) {
      animator.cancel();
      animator.removeAllListeners();
      animator = null;
    }
  
    // Has Glide's request manager for this fragment release its requests, which stops the GIF.
    GlideApp.with(this).onDestroy();
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.fragment_top_adv;
  }
}
