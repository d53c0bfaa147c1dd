/*
 * Tests the Java windowframework code one piece at a time. A record written to DeviceDB must be
 * imported by WindowEltadorManager.loadDevice and must stay gone after deletion. A scan through
 * the Ble library, set up with Robot's service and characteristic UUIDs, must find the robot and
 * then pass the match check. EltadorTransHeder must rebuild a frame whose start is split over two
 * chunks, and FileUtil must write a 44-byte WAV header before the PCM data. No startHost runs
 * here, so each test sets up only what it uses.
 */
package tw.com.eltador.windowframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.ixtetia.legee7.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import tw.com.eltador.remote.stubs.Robot;
import tw.com.eltador.remote.views.adddevice.PairingTest;

/** The Java app's leaves: the saved-robot store and its import, the match check, the WAV header. */
@RunWith(RobolectricTestRunner.class)
public class WindowEltadorTest {

  @Test
  public void firstLoadImportsTheOldDatabaseThenTheStoreKeepsTheList() {
    Context app = RuntimeEnvironment.getApplication();
    DeviceDB old = new DeviceDB(app);
    DeviceRecord record = new DeviceRecord();
    record.setMAC("C0:FF:EE:20:5A:01");
    record.setDISPLAYNAME("Kitchen");
    record.setMODEL("ELTADOR2S");
    record.setADDTIME("1");
    // insertData takes the DeviceDB as its own first argument.
    old.insertData(old, record);

    WindowEltadorManager manager = WindowEltadorManager.getInstance();
    // getInstance returns a shared manager, so its context is set directly before loading.
    manager.mContext = app;
    manager.loadDevice();
    assertEquals(1, manager.getWindowEltadorDeviceCount());
    WindowEltador imported = manager.getDevice(0);
    assertEquals("Kitchen", imported.name);
    // The short model comes from the stored model string, and the enum follows from it.
    assertEquals("2S", imported.modal);
    assertEquals(WindowEltador.EltadorModel.Model_2S, imported.eltadorModel);

    manager.deleteDevice(imported);
    // After the deletion the count must be zero; a second import from the old database would bring
    // the record back.
    manager.loadDevice(); // the store now, not the old database again
    assertEquals(0, manager.getWindowEltadorDeviceCount());
  }

  @Test
  public void matchCheckPassesOnTheRobotsHeartbeatAndModel() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    Robot.install();
    // The factory makes every scanned device a BleRssiDevice, which the cast in the callback
    // relies on.
    Ble.options().setUuidService(Robot.SERVICE).setUuidWriteCha(Robot.WRITE).setUuidReadCha(Robot.READ)
        .setFactory(BleRssiDevice::new).create(app);
    Ble<BleDevice> ble = Ble.getInstance();
    // A one-element array lets the callback hand the device out.
    BleRssiDevice[] found = new BleRssiDevice[1];
    ble.startScan(new cn.com.heaton.blelibrary.ble.callback.BleScanCallback<BleDevice>() {
      @Override public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
        found[0] = (BleRssiDevice) device;
      }
    });
    PairingTest.runUntil(() -> found[0] != null);
    // The scan is stopped once a device is found, before the match check connects.
    ble.stopScan();
    assertEquals("ELTADOR", found[0].getBleName());

    WindowEltador eltador = WindowEltadorManager.createWindowEltadorByModal(WindowEltador.EltadorModel.Model_2S);
    eltador.macAddress = found[0].getBleAddress();
    eltador.bleDevice = found[0];
    eltador.bDoMatch = true;
    // bDoMatch is set first, so the init runs the match check; the test then waits for
    // isCheckDeviceFinish.
    eltador.doMatchInitDevice();
    PairingTest.runUntil(eltador::isCheckDeviceFinish);
    assertTrue(eltador.isMatchDeviceSuccess());
    // Stops the device so its connection does not carry into later tests.
    eltador.stopDevice();
  }

  @Test
  public void aFrameWhoseHeaderIsSplitBetweenTwoNotificationsIsKept() {
    EltadorTransHeder parser = new EltadorTransHeder();
    // Bytes 1 to 6 come before the 0x55 and are dropped; with only 0x55 left, no whole frame
    // exists and null comes back.
    assertNull(parser.addParserData(new byte[] {1, 2, 3, 4, 5, 6, 0x55}));
    // The 0x55 kept from the first chunk and the eight bytes of the second make nine bytes, shown
    // as hex: 55 AA 00 04 D0 00 00 00 79.
    assertEquals("55AA0004D000000079",
        parser.addParserData(new byte[] {(byte) 0xAA, 0, 4, (byte) 0xD0, 0, 0, 0, 0x79}));
  }

  @Test
  public void pcmBecomesAWavWithItsCanonicalHeader() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Marked as mounted so getExternalFilesDir gives a directory to write to.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // 3200 bytes of 16-bit mono at 16000 Hz are 1600 samples, a tenth of a second.
    byte[] pcm = new byte[3200];
    Arrays.fill(pcm, (byte) 7);
    File in = new File(app.getExternalFilesDir(null), "rec.pcm");
    Files.write(in.toPath(), pcm);
    assertTrue(FileUtil.createWavFromPcmFile(app, "rec.wav", "rec.pcm"));
    byte[] wav = Files.readAllBytes(new File(app.getExternalFilesDir(null), "rec.wav").toPath());
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // 44 header bytes plus 3200 data bytes give 3244.
    assertEquals(44 + pcm.length, wav.length);
    assertEquals("RIFF", new String(wav, 0, 4));
    // The RIFF size counts everything after its own eight bytes: 3244 - 8 = 3236, which is 3200 +
    // 36.
    assertEquals(pcm.length + 36, header.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8));
    assertEquals(1, header.getShort(20)); // PCM
    assertEquals(1, header.getShort(22)); // mono
    assertEquals(16000, header.getInt(24));
    // Byte rate = 16000 samples/s × 1 channel × 2 bytes = 32000.
    assertEquals(32000, header.getInt(28));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(wav, 36, 4));
    // The data chunk's size is the PCM length alone, and the samples follow unchanged from offset
    // 44.
    assertEquals(pcm.length, header.getInt(40));
    assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
  }
}
