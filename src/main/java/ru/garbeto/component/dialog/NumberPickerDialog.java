/*
 * Shows a dialog with a number wheel whose positions 1 to 100 are displayed shifted down by 50, so
 * they read -49 to 50. The wheel and selected start from the "selected" argument shifted up by 50.
 * Each wheel change is stored in selected, and OK passes the stored position to the listener. The
 * wheel's change listener is attached after the initial positioning, so the wheel is kept on the
 * start position that selected holds.
 */
package ru.garbeto.component.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import java.lang.reflect.Method;

import ru.garbeto.R;

public class NumberPickerDialog extends DialogFragment {

    /**
     * Holds the raw wheel position (1 to 100): it starts as the "selected" argument shifted up by
     * 50 and is overwritten on every change; OK hands over whatever it holds.
     */
    private int selected;
    /**
     * May stay null, in which case OK only closes the dialog.
     */
    private NumberPickerListener listener;

    public void setListener(NumberPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        selected = getArguments().getInt("selected") + 50;
        final View customView = getActivity().getLayoutInflater().inflate(R.layout.number_picker, null);
        final NumberPicker picker = (NumberPicker) customView.findViewById(R.id.number_picker);
        picker.setMinValue(1);
        picker.setMaxValue(100);
        picker.setWrapSelectorWheel(true);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Only the label is shifted: position 50 shows "0", 1 shows "-49" and 100 shows
                // "50".
                return Integer.toString(value - 50);
            }
        });
        // An argument of 0 puts the wheel on position 50, labelled "0".
        picker.setValue(selected);
        try {
            // Calls the picker's non-public changeValueByOne method with true through reflection;
            // any exception, for example when the method is absent, is only logged and leaves the
            // wheel where setValue put it. A step it makes is taken back, so the wheel shows the
            // start value that OK returns untouched.
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);
            picker.setValue(selected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selected = newVal;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Выберите значение")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.valueSelected(selected);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        builder.setView(customView);

        return builder.create();
    }

    public interface NumberPickerListener {
        void valueSelected(int selected);
    }
}
