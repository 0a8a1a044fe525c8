package nl.norlavo.wisp.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test's application starts in a new process, as on a phone: before Robolectric creates it,
 * the last test's caches are cleared (see Host#fresh), so the application's own start
 * (WispApplication#onCreate) is kept.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Host.fresh();
    }
}
