package org.bravinor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvinor.bigdatasdk.dynamicload.DexdbManager;
import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;

import org.bravinor.DbManager;
import org.bravinor.x;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private DexdbManager dexdbManager;

    @Before
    public void setUp() {
        x.Ext.init(RuntimeEnvironment.getApplication());
        dexdbManager = new DexdbManager();
    }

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

        assertEquals(3, dexdbManager.obtainCountOfDexjar());
        assertEquals(5, dexdbManager.obtainLatestDexjarlib().getSdkimplversion());
        assertEquals("b", dexdbManager.obtainLatestDexjarlib().getMd5());
        assertEquals(2, dexdbManager.obtainOldDexjarlib().getSdkimplversion());

        dexdbManager.deleteOldDexjar();
        assertEquals(2, dexdbManager.obtainCountOfDexjar());
        assertEquals(3, dexdbManager.obtainOldDexjarlib().getSdkimplversion());
    }

    @Test
    public void saveKeepsAnExistingIdAndSaveOrUpdateReplacesIt() {
        dexdbManager.save(dexjarlib(4, "first"));
        dexdbManager.save(dexjarlib(4, "second"));
        assertEquals("first", dexdbManager.obtainLatestDexjarlib().getMd5());

        dexdbManager.saveOrUpdate(dexjarlib(4, "second"));
        assertEquals("second", dexdbManager.obtainLatestDexjarlib().getMd5());
        assertEquals(1, dexdbManager.obtainCountOfDexjar());
    }

    @Test
    public void otherVersionCallsTheUpgradeListenerAndDropDbEmptiesTheTable() throws Exception {
        dexdbManager.save(dexjarlib(2, "a"));
        final List<Integer> versions = new ArrayList<Integer>();

        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig().setDbName(DexdbManager.DB_NAME)
                .setDbVersion(DexdbManager.DB_VERSION + 1);
        daoConfig.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                versions.add(oldVersion);
                versions.add(newVersion);
            }
        });
        DbManager db = x.getDb(daoConfig);
        assertEquals(2, versions.size());
        assertEquals(DexdbManager.DB_VERSION, (int) versions.get(0));
        assertEquals(DexdbManager.DB_VERSION + 1, (int) versions.get(1));

        db.dropDb();
        assertEquals(0, db.selector(Dexjarlib.class).count());
        assertNull(db.selector(Dexjarlib.class).findFirst());
    }
}
