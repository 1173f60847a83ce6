/*
 * Part of the phone stand-in: the app's MyApplication as the host runs it. Robolectric calls
 * Application.onTerminate after every test, which a real phone never does; MyApplication's
 * onTerminate ends the process (System.exit), which would end the host's JVM. Nothing else differs.
 */
package stubs;

import com.talrobex.gpreader.MyApplication;

public class HostApplication extends MyApplication {
    @Override
    public void onTerminate() {
    }
}
