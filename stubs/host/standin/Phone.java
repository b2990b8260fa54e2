package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's system side under Robolectric, which only records what an app asks for:
 * it starts the services the app starts, launches the activities it starts (one task, the top one
 * resumed, the ones below stopped), destroys the ones that finish, and runs the main looper.
 * Its media service plays any clip.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    public Phone(boolean setupFinished) {
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", setupFinished ? 1 : 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /**
     * Opens the app from the home screen's launcher icon.
     */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs the main looper and the system's part until nothing more is asked for.
     */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(getMainLooper()).idle();
            changed = false;
            for (Intent intent; (intent = system.getNextStartedService()) != null; changed = true) {
                startService(intent);
            }
            for (int i = task.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = task.get(i);
                if (controller.get().isFinishing()) {
                    task.remove(i);
                    if (i == task.size()) {
                        controller.pause().stop();
                        if (!task.isEmpty()) {
                            task.get(task.size() - 1).restart().resume();
                        }
                    }
                    controller.destroy();
                    changed = true;
                }
            }
            for (Intent intent; (intent = system.getNextStartedActivity()) != null; changed = true) {
                launchActivity(intent);
            }
        }
    }

    /**
     * Settles the phone until the condition holds, giving the app's own threads time to work;
     * the phone's clock runs meanwhile.
     */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        for (long waited = 0; ; waited += 10) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (waited > millis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            Class<? extends Service> serviceClass = load(name);
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * An activity that finishes in onCreate is destroyed at once, as Android does.
     */
    private void launchActivity(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;   // another app's screen: not on this phone
        }
        Class<? extends Activity> activityClass = load(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
            return;
        }
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause().stop();
        }
        task.add(controller.start().postCreate(null).resume().visible());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops every service and screen, so the app's threads end.
     */
    public void shutdown() {
        for (int i = task.size() - 1; i >= 0; i--) {
            task.get(i).pause().stop().destroy();
        }
        task.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        shadowOf(getMainLooper()).idle();
    }
}
