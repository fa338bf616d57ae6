/*
 * Checks StatusDialog under Robolectric, shown on a plain Activity's window: the frame, texts,
 * button background and image each dialog type shows, and how the buttons, cancel() and the
 * listeners end the dialog. The helpers build and show a dialog, read one view's visibility, name
 * the confirm button's background resource, and move the main looper clock forward. Each dismissal
 * is checked twice: the dialog is still showing right after the request and is gone once 200 ms of
 * looper time have run, so the close waits for an animation.
 */
package islamic.apps.full.quran.download.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusDialogTest {

    /**
     * setup() takes the Activity through create, start and resume, so its window can host dialogs.
     * JUnit builds a new test instance for each test method, so each test gets its own Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private StatusDialog show(int type) {
        // Title and content are set before show(), so these tests check the values as they stand
        // once the dialog is first laid out.
        StatusDialog dialog = new StatusDialog(activity, type).setTitleText("Title").setContentText("Content");
        dialog.show();
        return dialog;
    }

    private int visibility(StatusDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    /**
     * Turns the confirm button's background into the entry name of the drawable resource it was
     * inflated from. The assertions can then compare names such as red_button_background rather
     * than raw resource ids.
     */
    private String background(StatusDialog dialog) {
        return activity.getResources().getResourceEntryName(
                shadowOf(dialog.findViewById(R.id.confirm_button).getBackground()).getCreatedFromResId());
    }

    /**
     * Robolectric's main looper is paused here, so posted work and animation frames run only when
     * its clock is moved forward by this call.
     */
    private void animate(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void eachTypeShowsItsOwnPart() {
        StatusDialog error = show(StatusDialog.TYPE_ERROR);
        // A non-null animation on the content view shows that show() starts an entrance animation.
        assertNotNull(error.findViewById(android.R.id.content).getAnimation());
        assertEquals(View.VISIBLE, visibility(error, R.id.error_frame));
        assertEquals(View.GONE, visibility(error, R.id.success_frame));
        assertEquals("Title", ((TextView) error.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Content", ((TextView) error.findViewById(R.id.content_text)).getText().toString());
        assertEquals(View.VISIBLE, visibility(error, R.id.content_text));

        assertEquals(View.VISIBLE, visibility(show(StatusDialog.TYPE_SUCCESS), R.id.success_frame));

        StatusDialog warning = show(StatusDialog.TYPE_WARNING);
        assertEquals(View.VISIBLE, visibility(warning, R.id.warning_frame));
        assertEquals("red_button_background", background(warning));
        // setType on a dialog that is already showing swaps the frames and resets the confirm
        // button to the blue background.
        warning.setType(StatusDialog.TYPE_ERROR);
        assertEquals(View.GONE, visibility(warning, R.id.warning_frame));
        assertEquals(View.VISIBLE, visibility(warning, R.id.error_frame));
        assertEquals("blue_button_background", background(warning));

        ColorDrawable image = new ColorDrawable(0xFF00FF00);
        StatusDialog custom = new StatusDialog(activity, StatusDialog.TYPE_CUSTOM_IMAGE).setCustomImage(image);
        custom.show();
        assertEquals(View.VISIBLE, visibility(custom, R.id.custom_image));
        // assertSame checks that the dialog shows the very drawable it was given.
        assertSame(image, ((ImageView) custom.findViewById(R.id.custom_image)).getDrawable());

        // A progress dialog gets no title or content, and the assertions below show that it hides
        // the confirm button, title and content views.
        StatusDialog progress = new StatusDialog(activity, StatusDialog.TYPE_PROGRESS);
        progress.show();
        assertEquals(View.VISIBLE, visibility(progress, R.id.progress_dialog));
        assertEquals(View.GONE, visibility(progress, R.id.confirm_button));
        assertEquals(View.GONE, visibility(progress, R.id.title_text));
        assertEquals(View.GONE, visibility(progress, R.id.content_text));
        progress.setType(StatusDialog.TYPE_SUCCESS);
        assertEquals(View.VISIBLE, visibility(progress, R.id.confirm_button));
        assertEquals(View.VISIBLE, visibility(progress, R.id.title_text));
    }

    @Test
    public void buttonsCallTheirListenersOrCloseWithTheAnimation() {
        List<StatusDialog> confirmed = new ArrayList<>();
        // These setters run after show(), so the assertions that follow show they update views
        // that are already on screen.
        StatusDialog dialog = show(StatusDialog.TYPE_WARNING).setCancelText("No").setConfirmText("Yes")
                .setConfirmListener(confirmed::add);
        Button cancel = dialog.findViewById(R.id.cancel_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("No", cancel.getText().toString());
        assertEquals("Yes", ((Button) dialog.findViewById(R.id.confirm_button)).getText().toString());

        dialog.findViewById(R.id.confirm_button).performClick();
        assertEquals(List.of(dialog), confirmed);
        // A confirm listener receives the dialog once and replaces the default close, so the
        // dialog stays open.
        assertTrue(dialog.isShowing());

        cancel.performClick();
        assertTrue(dialog.isShowing());
        // Cancel has no listener, so it closes the dialog, but only after the exit animation; 200
        // ms of looper time is enough for that.
        animate(200);
        assertFalse(dialog.isShowing());

        // Setting the confirm text to this exact value before show() leaves the confirm button
        // gone.
        StatusDialog hidden = new StatusDialog(activity, StatusDialog.TYPE_SUCCESS).setConfirmText("00000hide11121");
        hidden.show();
        assertEquals(View.GONE, visibility(hidden, R.id.confirm_button));

        boolean[] cancelled = {false};
        // A null content text hides the content view.
        StatusDialog second = show(StatusDialog.TYPE_SUCCESS).setConfirmText("00000hide11121").setContentText(null);
        second.setOnCancelListener(d -> cancelled[0] = true);
        assertEquals(View.GONE, visibility(second, R.id.confirm_button));
        assertEquals(View.GONE, visibility(second, R.id.content_text));
        // cancel() takes the same animated path; once the window closes, the OnCancelListener has
        // run.
        second.cancel();
        assertTrue(second.isShowing());
        animate(200);
        assertFalse(second.isShowing());
        assertTrue(cancelled[0]);
    }
}
