/*
 * Tests BaseParamUtils reading system properties, overridden through Robolectric's
 * ShadowSystemProperties, and the app's manifest meta-data, set through the shadow package
 * manager.
 */
package com.evvinor.bigdatasdk.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BaseParamUtilsTest {

    @Test
    public void snOfTwentyTwoCharactersGivesItsParts() {
        // A 22-character serial: the first two characters are the factory id, the next four the
        // device type and the five after those the customer id.
        ShadowSystemProperties.override("persist.sys.hwconfig.seq_id", "FA1234CUST5-0000000001");
        assertEquals("FA", BaseParamUtils.getFactoryId(BaseParamUtils.getSnno()));
        assertEquals("1234", BaseParamUtils.getDeviceTypeId(BaseParamUtils.getSnno()));
        assertEquals("CUST5", BaseParamUtils.getCustomerid());

        // The same serial one character shorter, 21 in all, so each getter gives "".
        String shortSn = "FA1234CUST5-000000001";
        assertEquals("", BaseParamUtils.getFactoryId(shortSn));
        assertEquals("", BaseParamUtils.getDeviceTypeId(shortSn));
        assertEquals("", BaseParamUtils.getCustomerid(shortSn));
    }

    @Test
    public void softVersionParsesOrIsZero() {
        ShadowSystemProperties.override("persist.sys.hwconfig.soft_ver", "20391");
        assertEquals(20391, BaseParamUtils.getSoftVersion());
        // A value that is not a whole number gives 0 instead of throwing.
        ShadowSystemProperties.override("persist.sys.hwconfig.soft_ver", "v2");
        assertEquals(0, BaseParamUtils.getSoftVersion());
    }

    @Test
    public void getStringFromManifestReadsMetaDataOrGivesEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        assertEquals("", BaseParamUtils.getStringFromManifest(app, "report_channel"));

        Bundle metaData = new Bundle();
        metaData.putString("report_channel", "living-room");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        // Once the bundle is set, the same key gives its string value.
        assertEquals("living-room", BaseParamUtils.getStringFromManifest(app, "report_channel"));
    }
}
