/*
 * Checks that ForestConfig puts its prefix in front of the unique file name, the database name and
 * two preference keys, and that an empty prefix throws with the message "the prefix is null!".
 */
package com.evvinor.bigdatasdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForestConfigTest {

    @Test
    public void prefixNamesEveryFileAndKey() throws Exception {
        ForestConfig config = new ForestConfig("tv_");
        assertEquals("tv_" + ForestConfig.UNIQUE_FILE_NAME, config.getUniqueFileName());
        assertEquals("tv_bigdatareport.db", config.getDbName());
        assertEquals("tv_leavetime", config.getLeaveTimeKey());
        assertEquals("tv_BASEINFO_UPLOADED", config.getUploadBaseInfoKey());
    }

    @Test
    public void emptyPrefixIsRefused() {
        try {
            new ForestConfig("");
            fail("an empty prefix was taken");
        } catch (Exception expected) {
            assertEquals("the prefix is null!", expected.getMessage());
        }
    }
}
