/*
 * Builds and immediately shows AlertDialog instances from static helpers: a two-button
 * confirmation, a single-button alert and a pick-one list. The short overloads fill in fixed
 * button labels or listeners and delegate to the fuller ones, so each dialog comes from one
 * AlertDialog.Builder and is shown at once, with nothing returned to the caller.
 */
package tutoring.framework.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogTool {

    /**
     * show confirm dialog that has OK and Cancel button
     */
    public static void confirmOkOrCancel(Context context, String title, String contents, DialogInterface.OnClickListener onClickOK) {
        // The Cancel handler cancels the dialog, so any cancel listener on it also fires; only the
        // OK listener is left to the caller.
        confirm(context, title, contents, "OK", "Cancel", onClickOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public static void confirm(Context context, String title, String contents, String txtOK, String txtCancel, DialogInterface.OnClickListener onClickOK, DialogInterface.OnClickListener onClickCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(contents);

        builder.setPositiveButton(txtOK, onClickOK);
        builder.setNegativeButton(txtCancel, onClickCancel);
        builder.show();
    }

    /**
     * show alert dialog with OK button
     */
    public static void alert(Context context, String title, String contents) {
        // A null listener still gives a working OK button, since AlertDialog dismisses itself on
        // any button press.
        alert(context, title, contents, null);
    }

    public static void alert(Context context, String title, String contents, DialogInterface.OnClickListener onClickOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(contents);

        builder.setPositiveButton("OK", onClickOK);
        builder.show();
    }

    public static void select(Context context, String title, DialogInterface.OnClickListener onClick, String... items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The listener's which argument is the index of the chosen entry in items.
        builder.setItems(items, onClick);
        builder.show();
    }
}
