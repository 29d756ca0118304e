// Stand-in for the WinnerMicro smart config library (not served by any registry): only the
// members ACDeviceActivator calls; the config it makes sends nothing.
package com.winnermicro.smartconfig;

import android.content.Context;

public class SmartConfigFactory {
    public SmartConfigFactory() {
    }

    public ISmartConfig createSmartConfig(ConfigType type, Context context) {
        return new Config();
    }

    private static class Config implements ISmartConfig {
        @Override
        public void startConfig(String password) {
        }

        @Override
        public void stopConfig() {
        }
    }
}
