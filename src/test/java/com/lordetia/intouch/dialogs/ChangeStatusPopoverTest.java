/*
 * Tests the status popover opened from the main screen's profile button. open seeds and signs in
 * the user only on its first call, reuses the same main screen on later calls, and returns the
 * latest dialog. One test picks a listed status and checks that it reaches the server, the locally
 * stored user and the marked row on reopening. The other checks that a blank status is refused and
 * that a failed request keeps the old status on both sides.
 */
package com.lordetia.intouch.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetia.intouch.AppTest;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.UserObj;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

public class ChangeStatusPopoverTest extends AppTest {

    private Store.User ann;
    private SlidingActivity main;

    private ChangeStatusPopover open() {
        // Reused on later calls so that reopening the popover in one test acts on the same user
        // and screen.
        ann = ann != null ? ann : seedUser("ann@acme.com", "Ann", "Archer");
        if (main == null) {
            signIn("ann@acme.com");
            main = openMain();
        }
        click(main, R.id.button_profile);
        ChangeStatusPopover popover = (ChangeStatusPopover) ShadowDialog.getLatestDialog();
        assertTrue(popover.isShowing());
        return popover;
    }

    /**
     * Builds the row view fresh from the adapter and reads the selected state of its status text,
     * which is how the current status is marked.
     */
    private static boolean marked(ChangeStatusPopover popover, int row) {
        ListView list = popover.findViewById(R.id.lv_status);
        return list.getAdapter().getView(row, null, list).findViewById(R.id.tv_status).isSelected();
    }

    @Test
    public void theStatusPopoverListsTheCompanysStatusesAndSetsOneOnTheServer() {
        ChangeStatusPopover popover = open();
        ListView list = popover.findViewById(R.id.lv_status);
        // Three statuses, with Busy at position 1 and Online first and marked as current.
        assertEquals(3, list.getCount());
        assertEquals("Busy", list.getItemAtPosition(1));
        assertTrue(marked(popover, 0)); // Online

        shadowOf(list).performItemClick(1);
        waitUntil("status sent", () -> !popover.isShowing() && !loading());
        synchronized (store) {
            assertEquals("Busy", ann.get("currentStatus"));
        }
        assertEquals("Busy", UserObj.load().currentStatus);
        assertTrue(marked(open(), 1));
    }

    @Test
    public void aBlankStatusIsRefusedAndAServerErrorKeepsTheOldOne() {
        ChangeStatusPopover popover = open();
        EditText edit = popover.findViewById(R.id.edt_status);
        // Whitespace alone counts as blank: the popover stays open and the status error is
        // alerted.
        edit.setText("   ");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(popover.isShowing());
        assertTrue(alert().contains(main.getString(R.string.error_status)));

        // Expiring the token makes the next request fail with the session message, and the popover
        // closes anyway.
        server.expireToken(AuthObj.load().authToken);
        edit.setText("At the dentist");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("error shown", () -> !popover.isShowing() && !loading());
        assertTrue(alert().contains("session has expired"));
        synchronized (store) {
            assertEquals("Online", ann.get("currentStatus"));
        }
        assertEquals("Online", UserObj.load().currentStatus);
    }
}
