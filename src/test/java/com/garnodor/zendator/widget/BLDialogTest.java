/*
 * Drives BLDialog on an activity built by Robolectric. The not-found SD card dialog from
 * DialogUtil is checked for its texts and its single visible button, and a bare BLDialog for which
 * listeners each button calls. Every click is followed by idling the main looper so that posted
 * dismiss and cancel work runs before the assertions.
 */
package com.garnodor.zendator.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnodor.zendator.ui.dialog.NotFoundExternalSdCardDialog;
import com.garnodor.zendator.util.DialogUtil;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLDialogTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sdCardDialogShowsItsTextsAndOnlyItsButton() {
        final List<View> clicks = new ArrayList<>();
        NotFoundExternalSdCardDialog dialog = DialogUtil.showNotFoundExternalSdCardDialog(activity);
        // The listener is attached after the dialog is shown, and the looper is then idled so
        // pending show work has run.
        dialog.setOnPositiveButtonClickListener(clicks::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.title_textview);
        TextView message = dialog.findViewById(R.id.message_textview);
        Button positive = dialog.findViewById(R.id.positive_button);
        assertEquals(activity.getString(R.string.not_found_external_sdcard_dialog_title), title.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.not_found_external_sdcard_dialog_help), message.getText().toString());
        assertEquals(activity.getString(R.string.confirm), positive.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.negative_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.close_button).getVisibility());

        // One click must reach the listener exactly once and also dismiss the dialog.
        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeAndCloseCancelWhilePositiveOnlyDismisses() {
        final List<String> events = new ArrayList<>();
        BLDialog dialog = new BLDialog(activity);
        dialog.setNegativeButton("No", (d, which) -> events.add("negative " + which));
        dialog.setPositiveButton("Yes", (d, which) -> events.add("positive " + which));
        dialog.setCloseButton((d, which) -> events.add("close " + which));
        dialog.setOnCancelListener(d -> events.add("cancel"));

        // Each click closes the dialog, so it is shown again before every button; the ids are
        // clicked in the same order as the expected event list.
        for (int id : new int[]{R.id.negative_button, R.id.close_button, R.id.positive_button}) {
            dialog.show();
            dialog.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Negative and close run their own listener and then the cancel listener, while positive
        // only dismisses, so no cancel follows it. -1 and -2 are the platform's positive and
        // negative button codes.
        assertEquals(List.of("negative -2", "cancel", "close -4", "cancel", "positive -1"), events);
        assertFalse(dialog.isShowing());
    }
}
