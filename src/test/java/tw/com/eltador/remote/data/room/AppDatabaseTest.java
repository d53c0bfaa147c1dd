/*
 * Checks the Room DAOs against an in-memory AppDatabase that is built fresh before each test.
 * Saved devices are checked through lookup by MAC, a LiveData list observed forever, replacement
 * by id and deletion; voice rows are checked by grouping on MAC.
 */
package tw.com.eltador.remote.data.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tw.com.eltador.remote.data.dto.LocalDevice;
import tw.com.eltador.remote.data.dto.Voice;
import tw.com.eltador.remote.data.room.dao.AppInfoDao;
import tw.com.eltador.remote.data.room.dao.LanguagePackDao;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

  private AppDatabase db;

  @Before
  public void open() {
    // Queries run on the calling thread, so DAO calls return at once; LiveData updates still need
    // the main looper idled.
    db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
        .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
  }

  @Test
  public void savedDevicesAreFoundByMacNewestFirstListedReplacedByIdAndDeleted() {
    AppInfoDao dao = db.getAppInfoDao();
    List<List<LocalDevice>> seen = new ArrayList<>();
    // Every emitted list is kept, so the last element is the current contents.
    dao.observeAll().observeForever(seen::add);

    dao.insert(new LocalDevice(null, "AA:BB:CC:DD:EE:01", "Kitchen", "ELTADOR2S", 2L));
    dao.insert(new LocalDevice(null, "AA:BB:CC:DD:EE:02", "Hall", "ELTADOR388", 1L));
    ShadowLooper.idleMainLooper();
    LocalDevice kitchen = dao.findByMac("AA:BB:CC:DD:EE:01");
    assertNotNull(kitchen.getId());
    assertEquals("Kitchen", kitchen.getDisplayName());
    assertEquals("ELTADOR2S", kitchen.getModel());
    List<LocalDevice> listed = seen.get(seen.size() - 1);
    // Hall, inserted second, is listed first.
    assertEquals(Arrays.asList("Hall", "Kitchen"),
        Arrays.asList(listed.get(0).getDisplayName(), listed.get(1).getDisplayName()));

    kitchen.setDisplayName("Bedroom");
    // Inserting a row whose id already exists replaces that row instead of adding one.
    dao.insert(kitchen);
    assertEquals("Bedroom", dao.findByMac("AA:BB:CC:DD:EE:01").getDisplayName());
    // With no id this adds a second row for the same MAC, and findByMac returns the new one; the
    // count of 2 after deleting the kitchen row shows both Hall rows remain.
    dao.insert(new LocalDevice(null, "AA:BB:CC:DD:EE:02", "Hall again", "ELTADOR388", 3L));
    assertEquals("Hall again", dao.findByMac("AA:BB:CC:DD:EE:02").getDisplayName());

    dao.delete(kitchen);
    ShadowLooper.idleMainLooper();
    assertNull(dao.findByMac("AA:BB:CC:DD:EE:01"));
    assertEquals(2, seen.get(seen.size() - 1).size());
  }

  @Test
  public void voicesAreKeptPerMac() {
    LanguagePackDao dao = db.getLanguagePackDao();
    dao.insertAll(Arrays.asList(
        new Voice(true, 2, false, 2024, 5, 6, 7, 8, "MAC-A"),
        new Voice(false, 1, true, 2023, 1, 2, 3, 4, "MAC-A"),
        new Voice(true, 3, true, 2022, 1, 1, 1, 1, "MAC-B")));

    List<Voice> a = dao.getByMac("MAC-A");
    // Only MAC-A's rows come back, ordered by voice id (1 before 2) whatever the insert order; the
    // comparison relies on Voice's equals.
    assertEquals(Arrays.asList(new Voice(false, 1, true, 2023, 1, 2, 3, 4, "MAC-A"),
        new Voice(true, 2, false, 2024, 5, 6, 7, 8, "MAC-A")), a);

    // Deleting by MAC leaves the rows of every other MAC in place.
    dao.deleteByMac("MAC-A");
    assertTrue(dao.getByMac("MAC-A").isEmpty());
    assertEquals(1, dao.getByMac("MAC-B").size());
  }
}
