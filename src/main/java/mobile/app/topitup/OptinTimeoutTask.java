package mobile.app.topitup;

/**
 * Closes the opt-in screen when the user has not answered in time (posted for five minutes by
 * OptinActivity1373235031). No answer is kept.
 */
class OptinTimeoutTask implements Runnable {
    final OptinActivity1373235031 activity;

    OptinTimeoutTask(final OptinActivity1373235031 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (activity.dialog != null) {
                activity.dialog.dismiss();
            }
        } catch (Exception e) {
        }
        activity.finish();
    }
}
