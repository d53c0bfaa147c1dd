package tw.com.eltador.remote.stubs;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The robot as an app meets it: found by a scan, connected over GATT, asked for its model. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {
  private static final HexFormat HEX = HexFormat.of().withUpperCase();
  private final List<BluetoothDevice> found = new ArrayList<>();
  private final StringBuilder notified = new StringBuilder();

  private BluetoothGatt connect() {
    Context context = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    adapter.getBluetoothLeScanner().startScan(new ScanCallback() {
      @Override public void onScanResult(int type, ScanResult result) {
        found.add(result.getDevice());
      }
    });
    ShadowLooper.idleMainLooper(Robot.ADVERTISING_MS, MILLISECONDS);
    assertEquals(Robot.NAME, found.get(0).getName());
    BluetoothGatt gatt = found.get(0).connectGatt(context, false, new BluetoothGattCallback() {
      @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
        if (state == BluetoothProfile.STATE_CONNECTED) {
          gatt.discoverServices();
        }
      }

      @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        notified.append(HEX.formatHex(value)).append(value.length < 20 ? "|" : "");
      }
    });
    ShadowLooper.idleMainLooper();
    return gatt;
  }

  private static void write(BluetoothGatt gatt, String frame) {
    BluetoothGattCharacteristic write = gatt.getService(Robot.SERVICE).getCharacteristic(Robot.WRITE);
    assertEquals(BluetoothGatt.GATT_SUCCESS, gatt.writeCharacteristic(write, HEX.parseHex(frame), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void anOlderModelAnswersItsModelAndSendsHeartbeatsAndWarnings() {
    Robot robot = Robot.install("ELTADOR388");
    BluetoothGatt gatt = connect();
    write(gatt, "53F100000045E7");
    assertEquals(List.of("53F100000045E7"), robot.received());
    assertEquals("53F1A3880045CC|", notified.toString());

    ShadowLooper.idleMainLooper(Robot.HEARTBEAT_MS, MILLISECONDS);
    robot.sendWarning(3);
    assertEquals("53F1A3880045CC|53403F00004569|53400300004555|", notified.toString());
  }

  @Test
  public void anEltador2SAnswersItsSystemInfoInPiecesOfTheMtu() {
    Robot robot = Robot.install();
    robot.updateMode = true;
    write(connect(), "55AA000410000000EB");
    assertEquals(List.of("55AA000410000000EB"), robot.received());
    String reply = notified.toString().replace("|", "");
    assertTrue(reply, reply.startsWith("55BB001E10000000"));
    assertEquals("ELTADOR-2S\nA1.0.3\nA1.0.0\n1", new String(HEX.parseHex(reply.substring(16, reply.length() - 2))));
  }
}
