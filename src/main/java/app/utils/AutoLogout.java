package app.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/* marks the session for logout; the dashboard and the splash log out while the VPN is off */
public class AutoLogout extends Worker {

    public AutoLogout(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Always succeeds, so WorkManager never retries; the logout itself happens later, once a
     * screen sees the flag.
     */
    @NonNull
    @Override
    public Result doWork() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setShouldAutoLogout(true);
        defaults.save();
        return Result.success();
    }
}
