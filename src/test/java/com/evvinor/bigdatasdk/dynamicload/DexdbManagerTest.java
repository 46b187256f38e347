/*
 * Robolectric tests of DexdbManager's Dexjarlib rows: counting them, picking the highest and
 * lowest implementation version, deleting the lowest, and how save and saveOrUpdate treat a row
 * whose id already exists. Each test starts xUtils with the Robolectric app and a new
 * DexdbManager. The database named DexdbManager.DB_NAME is dropped afterwards, so rows never carry
 * over from one test to the next.
 */
package com.evvinor.bigdatasdk.dynamicload;

import static org.junit.Assert.assertEquals;

import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.DbManager;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class DexdbManagerTest {

    private DexdbManager dexdbManager;

    @Before
    public void setUp() {
        x.Ext.init(RuntimeEnvironment.getApplication());
        dexdbManager = new DexdbManager();
    }

    @After
    public void tearDown() throws Exception {
        // xUtils keeps the first test's app, and its database, for the whole run
        x.getDb(new DbManager.DaoConfig().setDbName(DexdbManager.DB_NAME)).dropDb();
    }

    /**
     * The id equals the implementation version, so two rows of one version share an id, which the
     * second test relies on.
     */
    private static Dexjarlib dexjarlib(int implVersion, String md5) {
        Dexjarlib dexjarlib = new Dexjarlib();
        dexjarlib.setId(implVersion);
        dexjarlib.setSdkbaseversion(10009);
        dexjarlib.setSdkimplversion(implVersion);
        dexjarlib.setMd5(md5);
        return dexjarlib;
    }

    @Test
    public void countsOrdersAndDeletesDexjarRows() {
        dexdbManager.save(dexjarlib(2, "a"));
        dexdbManager.save(dexjarlib(5, "b"));
        dexdbManager.save(dexjarlib(3, "c"));

        // The rows were saved as versions 2, 5, 3, yet latest gives 5 and old gives 2, so the
        // saving order doesn't decide either.
        assertEquals(3, dexdbManager.obtainCountOfDexjar());
        assertEquals(5, dexdbManager.obtainLatestDexjarlib().getSdkimplversion());
        assertEquals("b", dexdbManager.obtainLatestDexjarlib().getMd5());
        assertEquals(2, dexdbManager.obtainOldDexjarlib().getSdkimplversion());

        // Removing the lowest version, 2, leaves 5 and 3, so 3 becomes the oldest.
        dexdbManager.deleteOldDexjar();
        assertEquals(2, dexdbManager.obtainCountOfDexjar());
        assertEquals(3, dexdbManager.obtainOldDexjarlib().getSdkimplversion());
    }

    @Test
    public void saveKeepsAnExistingIdAndSaveOrUpdateReplacesIt() {
        dexdbManager.save(dexjarlib(4, "first"));
        // The second save reuses id 4, and the assertion below shows the stored row keeps "first".
        dexdbManager.save(dexjarlib(4, "second"));
        assertEquals("first", dexdbManager.obtainLatestDexjarlib().getMd5());

        // saveOrUpdate with the same id overwrites that row in place, so the count stays at 1.
        dexdbManager.saveOrUpdate(dexjarlib(4, "second"));
        assertEquals("second", dexdbManager.obtainLatestDexjarlib().getMd5());
        assertEquals(1, dexdbManager.obtainCountOfDexjar());
    }
}
