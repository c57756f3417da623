// Stand-in for the advertising-id service (com.pelvedex.tracking.AdvertisingIdCommand): an id made once on this device, kept under "GLAdvertisingID".
package com.pelvedex.tracking;

import android.content.Context;

import java.util.UUID;

class AdvertisingIdCommand extends TimedCommand {
    private final Context context;

    public AdvertisingIdCommand(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void handleCommand() {
        synchronized (AdvertisingIdCommand.class) {
            String id = PrefsHelper.readPrefs(context, "GLAdvertisingID");
            if (id == null || id.length() == 0) {
                PrefsHelper.writePrefs(context, "GLAdvertisingID", UUID.randomUUID().toString());
            }
        }
        fire();
    }
}
