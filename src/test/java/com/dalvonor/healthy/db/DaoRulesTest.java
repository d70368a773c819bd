/*
 * Checks the row rules of FamilyDao and BluetoothDevicesDao against the SQLite database
 * Robolectric provides to the app. The tests cover which rows a query or delete touches, keeping a
 * single checked family, and how device updates show up in the per-MAC maps. Each test starts from
 * tables that setUp has emptied.
 */
package com.dalvonor.healthy.db;

import android.app.Application;

import com.dalvonor.healthy.entity.Family;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The database is initialized before the deletes, and "" empties both tables, so rows from
        // earlier tests can't leak into the counts.
        SqliteDataHelper.getHelper(app).initDatabase();
        FamilyDao.deleteFamily(app, "");
        BluetoothDevicesDao.deleteDeviceByMac(app, "");
    }

    /** "" queries and deletes all rows; one checked family after updateFamilyCheckByFamId. */
    @Test
    public void familyRows() {
        // Family 1 starts as the checked one, so the later update must uncheck it.
        FamilyDao.insertAllFamily(app, Arrays.asList(family("1", "1"), family("2", "0"), family("3", "0")));
        assertEquals(3, FamilyDao.queryFamily(app, "").size());
        // A non-empty id returns just that family, whose name the helper built as "B" + id.
        assertEquals("B2", FamilyDao.queryFamily(app, "2").get(0).getFamName());

        FamilyDao.updateFamilyCheckByFamId(app, "3");
        // Counts rows whose flag is "1" across all three families; after checking family 3,
        // exactly one remains.
        int checked = 0;
        for (Family f : FamilyDao.queryFamily(app, "")) {
            checked += "1".equals(f.getFamIsCheck()) ? 1 : 0;
        }
        assertEquals(1, checked);
        assertEquals("3", FamilyDao.findIsCheckFamily(app).getFamId());

        // Deleting the checked family leaves none checked: findIsCheckFamily returns null rather
        // than picking another.
        FamilyDao.deleteFamily(app, "3");
        assertNull(FamilyDao.findFamilyById(app, "3"));
        assertNull(FamilyDao.findIsCheckFamily(app));
        assertEquals(2, FamilyDao.queryFamily(app, "").size());
        FamilyDao.deleteFamily(app, "");
        assertTrue(FamilyDao.queryFamily(app, "").isEmpty());
    }

    /** The devices' reconnect and bind-family maps follow the updates; "" deletes all devices. */
    @Test
    public void deviceMaps() {
        BluetoothDevicesDao.insertDevice(app, "7", "T1", "AA:01", "s", "n", "w", "1", "1");
        BluetoothDevicesDao.insertDevice(app, "8", "T2", "AA:02", "s", "n", "w", "0", "");
        // A second insert for AA:01 does not add a row, so the count stays at 2.
        BluetoothDevicesDao.insertDevice(app, "7", "T1b", "AA:01", "s", "n", "w", "1", "1");
        assertEquals(2, BluetoothDevicesDao.getAllDevices(app).size());

        BluetoothDevicesDao.updateDeviceIsCanReConnByMac(app, "AA:01", "0");
        BluetoothDevicesDao.updateDeviceIsCanReConnByMac(app, "AA:02", "1");
        BluetoothDevicesDao.updateDeviceBindFamId(app, "AA:02", "5");
        // The reconnect map turns the stored "0" and "1" into Boolean values keyed by MAC.
        Map<String, Boolean> reconnect = BluetoothDevicesDao.getAllDevicesIsCanReconnect(app);
        assertEquals(Boolean.FALSE, reconnect.get("AA:01"));
        assertEquals(Boolean.TRUE, reconnect.get("AA:02"));
        Map<String, String> bound = BluetoothDevicesDao.getAllDevicesBindFamId(app);
        // AA:01 keeps the family id it was inserted with, while AA:02's empty id became "5"
        // through the update.
        assertEquals("1", bound.get("AA:01"));
        assertEquals("5", bound.get("AA:02"));

        BluetoothDevicesDao.deleteDeviceByMac(app, "AA:01");
        assertNull(BluetoothDevicesDao.findDeviceByDeviceMac(app, "AA:01"));
        // Deleting one MAC leaves the other row intact.
        assertEquals("T2", BluetoothDevicesDao.findDeviceByDeviceMac(app, "AA:02").getDeviceName());
        BluetoothDevicesDao.deleteDeviceByMac(app, "");
        assertTrue(BluetoothDevicesDao.getAllDevices(app).isEmpty());
    }

    private static Family family(String id, String check) {
        Family f = new Family();
        f.setFamId(id);
        f.setFamName("B" + id);
        f.setFamIsCheck(check);
        return f;
    }
}
