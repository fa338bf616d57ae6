/*
 * Builds a modal dialog whose look depends on a type code: error, success or warning frames, a
 * custom image, or a progress wheel. Setters store their value in a field and also apply it once
 * the views exist, so they work before show(), when onCreate replays the stored values, and after
 * it. onStart plays the entry animation and the type's own animation. Closing runs through
 * animateDismiss, which plays the exit animation and fades the window, and only when the exit
 * animation ends calls Dialog's own cancel or dismiss, as the cancelling flag chooses.
 */
package islamic.apps.full.quran.download.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;

import java.util.List;

/**
 * Animated alert dialog with error, success, warning, custom image and progress modes.
 */
public class StatusDialog extends Dialog implements View.OnClickListener {
    /**
     * Called for a button press. When a listener is set for a button, the dialog does not close
     * itself, so the listener has to call dismiss.
     */
    public interface DialogButtonListener {
        void onButtonClick(StatusDialog dialog);
    }

    /**
     * Type codes read by applyType and startTypeAnimation; any other value shows none of the type
     * frames.
     */
    public static final int TYPE_PROGRESS = 5;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_SUCCESS = 2;
    public static final int TYPE_WARNING = 3;
    public static final int TYPE_CUSTOM_IMAGE = 4;

    /**
     * Drives the progress wheel; created in the constructor and given its view in onCreate.
     */
    private ProgressWheelController progressHelper;
    private FrameLayout errorFrame;
    private FrameLayout successFrame;
    private FrameLayout progressFrame;
    private FrameLayout warningFrame;
    private TextView titleView;
    private TextView contentTextView;
    private Button confirmButton;
    private Button cancelButton;
    private ImageView customImageView;

    private SuccessTickView successTick;
    private ImageView errorX;
    private View maskLeft;
    private View maskRight;

    private String title;
    private String content;
    private boolean showCancel;
    private boolean showContent;

    private DialogButtonListener cancelListener;
    private DialogButtonListener confirmListener;
    /**
     * Written by animateDismiss and read when the exit animation ends, to choose cancel over
     * dismiss.
     */
    private boolean cancelling;
    private boolean suppressed = false;
    private Drawable customDrawable;
    private String cancelText;
    private String confirmText;
    /**
     * Layout inflated in onCreate.
     */
    private int layoutId = R.layout.alert_dialog;
    private int type;

    private Context context;
    private View dialogRoot;
    private Animation errorFrameIn;
    private AnimationSet errorXIn;
    private Animation successBowRotate;
    private AnimationSet successMaskIn;
    private AnimationSet modalIn;
    private AnimationSet modalOut;
    private Animation fadeOut;

    /**
     * Loads every animation up front, while the views they run on are only found in onCreate.
     */
    public StatusDialog(Context context, final int type) {
        super(context, R.style.alert_dialog);
        this.context = context;
        progressHelper = new ProgressWheelController(context);

        this.type = type;
        errorFrameIn = AnimationLoader.load(getContext(), R.anim.error_frame_in);
        errorXIn = (AnimationSet) AnimationLoader.load(getContext(), R.anim.error_x_in);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Drop the alpha animation from the error mark on old API levels
            List<Animation> animations = errorXIn.getAnimations();
            int i = 0;
            // The loop leaves i at the first AlphaAnimation, or at the list size when there is
            // none, so at most one animation is removed.
            for (i = 0; i < animations.size(); i++) {
                Animation a = animations.get(i);
                if (a instanceof AlphaAnimation) {
                    break;
                }
            }
            if (i < animations.size()) {
                animations.remove(i);
            }
        }

        successBowRotate = AnimationLoader.load(getContext(), R.anim.success_bow_roate);
        successMaskIn = (AnimationSet) AnimationLoader.load(getContext(), R.anim.success_mask_layout);

        modalIn = (AnimationSet) AnimationLoader.load(getContext(), R.anim.modal_in);
        modalOut = (AnimationSet) AnimationLoader.load(getContext(), R.anim.modal_out);

        // When the exit animation ends, the root is hidden and the real close is posted to the
        // root's queue, so it runs after this callback has returned.
        modalOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                dialogRoot.setVisibility(View.GONE);
                dialogRoot.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (cancelling) {
                                    // StatusDialog.super reaches Dialog's own cancel, skipping the
                                    // override below, which would only start the exit animation
                                    // again.
                                    StatusDialog.super.cancel();
                                } else {
                                    StatusDialog.super.dismiss();
                                }
                            }
                        });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // dialog overlay fade out
        fadeOut =
                new Animation() {
                    // Lowers the whole window's alpha from 1 to 0 over 120 ms, e.g. at
                    // interpolated time 0.5 the alpha is 0.5.
                    @Override
                    protected void applyTransformation(
                            float interpolatedTime, Transformation transformation) {
                        WindowManager.LayoutParams wlp = getWindow().getAttributes();
                        wlp.alpha = 1 - interpolatedTime;
                        getWindow().setAttributes(wlp);
                    }
                };
        fadeOut.setDuration(120);
    }



    @Override
    public void cancel() {
        animateDismiss(true);
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            if (cancelListener != null) {
                cancelListener.onButtonClick(this);
            } else {
                dismissAnimated();
            }
        } else if (v.getId() == R.id.confirm_button) {
            if (confirmListener != null) {
                confirmListener.onButtonClick(this);
            } else {
                dismissAnimated();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        dialogRoot = getWindow().getDecorView().findViewById(android.R.id.content);

        titleView = findViewById(R.id.title_text);
        contentTextView = findViewById(R.id.content_text);

        errorFrame = findViewById(R.id.error_frame);
        errorX = errorFrame.findViewById(R.id.error_x);

        successFrame = findViewById(R.id.success_frame);
        progressFrame = findViewById(R.id.progress_dialog);
        successTick = successFrame.findViewById(R.id.success_tick);
        maskLeft = successFrame.findViewById(R.id.mask_left);
        maskRight = successFrame.findViewById(R.id.mask_right);

        customImageView = findViewById(R.id.custom_image);

        warningFrame = findViewById(R.id.warning_frame);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);

        progressHelper.setWheel(findViewById(R.id.progressWheel));

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        setTitleText(title);
        setContentText(content);
        setCancelText(cancelText);
        setConfirmText(confirmText);
        applyType(type, true);
    }

    @Override
    protected void onStart() {
        dialogRoot.startAnimation(modalIn);
        startTypeAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            updateWindowWidth();
        } catch (Exception e) {
        }
    }

    /**
     * With init false, as from setType, all frames are reset first and the new type's animation
     * starts at once. Before onCreate dialogRoot is null, so only the type is stored and onCreate
     * applies it later.
     */
    private void applyType(int type, boolean init) {
        this.type = type;
        if (dialogRoot == null) {
            return;
        }
        if (!init) {
            resetViews();
        }
        switch (this.type) {
            case TYPE_CUSTOM_IMAGE:
                if (!suppressed) setCustomImage(customDrawable);
                break;
            case TYPE_ERROR:
                if (!suppressed) errorFrame.setVisibility(View.VISIBLE);
                break;
            case TYPE_SUCCESS:
                if (!suppressed) {
                    successFrame.setVisibility(View.VISIBLE);
                    maskLeft.startAnimation(successMaskIn.getAnimations().get(0));
                    maskRight.startAnimation(successMaskIn.getAnimations().get(1));
                }
                break;
            case TYPE_WARNING:
                // Warning gives the confirm button the red background; resetViews sets the blue
                // one back when the type changes.
                confirmButton.setBackgroundResource(R.drawable.red_button_background);
                if (!suppressed) warningFrame.setVisibility(View.VISIBLE);
                break;
            case TYPE_PROGRESS:
                // Progress hides the title and the confirm button, and hides the content too when
                // it has no text yet.
                progressFrame.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                if (contentTextView.getText().length() == 0) contentTextView.setVisibility(View.GONE);
                break;
        }
        if (!init) startTypeAnimation();
    }

    /**
     * Only error and success have an animation here.
     */
    private void startTypeAnimation() {
        switch (type) {
            case TYPE_ERROR:
                errorFrame.startAnimation(errorFrameIn);
                errorX.startAnimation(errorXIn);
                break;
            case TYPE_SUCCESS:
                successTick.playAnimation();
                maskRight.startAnimation(successBowRotate);
                break;
        }
    }

    private void resetViews() {
        customImageView.setVisibility(View.GONE);
        errorFrame.setVisibility(View.GONE);
        successFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        // The progress type hides the title and the confirm button; the other types show them,
        // unless the confirm button was hidden with setConfirmText.
        titleView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        setConfirmText(confirmText);
        confirmButton.setBackgroundResource(R.drawable.blue_button_background);

        // Clears running animations on the error and success views so the next type starts from
        // their resting state.
        errorFrame.clearAnimation();
        errorX.clearAnimation();

        successTick.clearAnimation();
        maskLeft.clearAnimation();
        maskRight.clearAnimation();
    }

    private void updateWindowWidth() {

        // 93% of the screen width in pixels, truncated, e.g. 1080 px gives 1004 px.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.93f);
        getWindow().setLayout(width, getWindow().getDecorView().getHeight());
    }

    public StatusDialog setTitleText(String title) {
        this.title = title;
        // A null title is stored but leaves the shown text as it was.
        if (titleView != null && this.title != null) {
            titleView.setText(this.title);
        }
        return this;
    }



    public StatusDialog setContentVisible(boolean show) {
        this.showContent = show;
        if (contentTextView != null) {
            contentTextView.setVisibility(this.showContent ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public StatusDialog setConfirmText(String text) {
        // This special value hides the confirm button
        if (text != null && text.equals("00000hide11121")) {
            if (confirmButton != null) {
                confirmButton.setVisibility(View.GONE);
                confirmButton.invalidate();
            }
            // Kept as is, so onCreate hides the button when this is called before show().
            this.confirmText = text;
            return this;
        }
        this.confirmText = text;
        // A null text is stored but leaves the button's current label.
        if (confirmButton != null && this.confirmText != null) {
            confirmButton.setText(this.confirmText);
        }
        return this;
    }

    public StatusDialog setContentText(String text) {
        this.content = text;
        // Non-null text makes the content visible and null hides it, once the view exists; before
        // onCreate only the text is stored.
        if (contentTextView != null && this.content != null) {
            setContentVisible(true);
            contentTextView.setText(this.content);
        }
        if (text == null && contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
        }
        return this;
    }

    public StatusDialog setConfirmListener(DialogButtonListener listener) {
        confirmListener = listener;
        return this;
    }

    /**
     * Needs onCreate to have run, as both views are null before it. fadeOut is started on the
     * confirm button, but its transformation changes the window's alpha.
     */
    private void animateDismiss(boolean cancel) {
        cancelling = cancel;
        confirmButton.startAnimation(fadeOut);
        dialogRoot.startAnimation(modalOut);
    }

    /**
     * Changes the type after showing: resets the frames and plays the new type's animation.
     */
    public void setType(int type) {
        applyType(type, false);
    }

    /**
     * Shows the image only when the view exists and the drawable is non-null; otherwise the
     * drawable is kept for applyType.
     */
    public StatusDialog setCustomImage(Drawable drawable) {
        customDrawable = drawable;
        if (customImageView != null && customDrawable != null) {
            customImageView.setVisibility(View.VISIBLE);
            customImageView.setImageDrawable(customDrawable);
        }

        return this;
    }



    public StatusDialog setShowCancel(boolean show) {
        this.showCancel = show;
        if (cancelButton != null) {
            cancelButton.setVisibility(this.showCancel ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * Non-null text also shows the cancel button and null hides it; before onCreate only the text
     * is stored.
     */
    public StatusDialog setCancelText(String text) {
        this.cancelText = text;
        if (cancelButton != null && this.cancelText != null) {
            setShowCancel(true);
            cancelButton.setText(this.cancelText);
        }
        if (text == null && cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
        return this;
    }

    public StatusDialog setCancelListener(DialogButtonListener listener) {
        cancelListener = listener;
        return this;
    }

    /**
     * Closes with the exit animation and then Dialog's dismiss rather than cancel, so a Dialog
     * cancel listener is not called.
     */
    public void dismissAnimated() {
        animateDismiss(false);
    }
}
