package mobile.app.topitup.listener;

public interface OnDialogDismissListener {

    /**
     * Called when the positive button of the dialog with the specified class is pressed.
     *
     * @param dialogClass The class of the pressed dialog.
     */
    void onDialogPositiveButtonPressed(Class dialogClass);

    /**
     * Called when the negative button of the dialog with the specified class is pressed.
     *
     * @param dialogClass The class of the pressed dialog.
     */
    void onDialogNegativeButtonPressed(Class dialogClass);
}
