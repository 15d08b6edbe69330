/*
 * Keeps a button enabled only while a condition over watched input controls holds, and hides the
 * soft keyboard. A ButtonEnabler dims and disables the button on creation, then attaches listeners
 * so every text change in an EditText and every toggle of a CheckBox re-runs triggerCheck, which
 * sets the button's enabled state and alpha and runs the matching callback. Without a
 * caller-supplied Condition, the check requires every watched EditText to be non-empty.
 */
package tutoring.framework.android.tools;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class InputControlTool {

    /**
     * Caller-supplied rule that triggerCheck evaluates each time a watched control changes.
     */
    public interface Condition {
        boolean isConditionOK();
    }

    public static ButtonEnabler enableButtonWhenAllRequired(View button, View... monitoringControls) {
        // No callbacks, and the null condition selects the default non-empty-text rule in
        // triggerCheck.
        return new ButtonEnabler(button, null, null, null, monitoringControls);
    }

    public static ButtonEnabler enableButtonOnCondition(View button, Condition condition, Runnable callbackOnEnabled, Runnable callbackOnDisabled, View... monitoringControls) {
        return new ButtonEnabler(button, condition, callbackOnEnabled, callbackOnDisabled, monitoringControls);
    }

    public static class ButtonEnabler {
        View button;
        Condition condition;
        View[] monitoringControls;
        Runnable callbackOnEnabled;
        Runnable callbackOnDisabled;

        /**
         * The button starts dimmed and disabled until the first check.
         */
        private ButtonEnabler(View button, Condition condition, Runnable callbackOnEnabled, Runnable callbackOnDisabled, View... monitoringControls) {
            this.button = button;
            this.monitoringControls = monitoringControls;
            this.condition = condition;
            this.callbackOnEnabled = callbackOnEnabled;
            this.callbackOnDisabled = callbackOnDisabled;

            this.button.setAlpha(0.5f);
            this.button.setEnabled(false);
            // No check runs here, so the button stays disabled until a watched control changes or
            // the caller invokes triggerCheck.
            addEventListeners();
        }

        private void addEventListeners() {
            for (View control : monitoringControls) {
                // Only EditText and CheckBox controls get listeners; other view types never
                // trigger a check.
                if (control instanceof EditText) {
                    ((EditText) control).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            triggerCheck();
                        }
                    });
                } else if (control instanceof CheckBox) {
                    ((CheckBox) control).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // Registered with setOnCheckedChangeListener, which replaces any listener
                        // the CheckBox already had, whereas text watchers are added alongside
                        // existing ones.
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            triggerCheck();
                        }
                    });
                }
            }
        }

        public void triggerCheck() {
            if (condition == null) {
                // The default rule is created lazily on the first check and then kept in the
                // field, so later checks reuse it. CheckBox state does not count in it: two
                // EditTexts holding "a" and "" keep the button disabled whatever the boxes show.
                condition = new Condition() {
                    @Override
                    public boolean isConditionOK() {
                        for (View control : monitoringControls) {
                            if (control instanceof EditText) {
                                if (((EditText) control).getText().toString().isEmpty()) {
                                    return false;
                                }
                            }
                        }

                        return true;
                    }
                };
            }

            // Callbacks run on every check, not only when the state flips, so typing one more
            // character while the condition stays true runs callbackOnEnabled again.
            if (condition.isConditionOK()) {
                button.setAlpha(1.0f);
                button.setEnabled(true);

                if (callbackOnEnabled != null) {
                    callbackOnEnabled.run();
                }
            } else {
                button.setAlpha(0.5f);
                button.setEnabled(false);

                if (callbackOnDisabled != null) {
                    callbackOnDisabled.run();
                }
            }
        }
    }

    /**
     * Replaces any click listener already set on rootView.
     */
    public static void hideSoftInputOnClickView(final Activity activity, View rootView) {
        //Set up click listener on the view to hide keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(activity);
            }
        });
    }

    public static void hideSoftInput(Activity activity) {
        // The decor view's token identifies the activity's window, so the keyboard is hidden
        // whichever field in it has focus; flag 0 asks for no special hide behaviour.
        View view = activity.getWindow().getDecorView();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
