/*
 * Stand-in for the ELTADOR window-cleaning robot, the BLE peripheral the app drives, built on
 * Robolectric's Bluetooth shadows (so it lives with the tests). Robot.install() puts it in the
 * sandbox's Bluetooth: it advertises as "ELTADOR" to LE scans (BluetoothLeScanner and the legacy
 * BluetoothAdapter.startLeScan), takes GATT connections (service fff0: fff1 read/notify with its
 * CCC descriptor, fff2 write; battery service 180f/2a19), records every frame the app writes,
 * acknowledges each write, and answers the frames of the app's protocol (core/EltadorCommand.kt,
 * EltadorDataProcessor.kt, windowframework/WindowEltador.java) by notifying on fff1 in pieces of
 * the MTU: 53 .. 45 cs frames of the older models and, for ELTADOR-2S and ELTADOR-R3, the 55AA/55BB
 * frames with their transfers. While connected it sends its heartbeat each second on the main looper.
 */
package tw.com.eltador.remote.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import tw.com.eltador.remote.ble.BluetoothLeService;

public final class Robot {
  public static final String NAME = "ELTADOR";
  public static final String ADDRESS = "C0:FF:EE:20:5A:01";
  public static final UUID SERVICE = uuid("fff0"), READ = uuid("fff1"), WRITE = uuid("fff2"),
      CCC = uuid("2902"), BATTERY_SERVICE = uuid("180f"), BATTERY_LEVEL = uuid("2a19");
  public static final long HEARTBEAT_MS = 1000, ADVERTISING_MS = 1000;
  private static final HexFormat HEX = HexFormat.of().withUpperCase();
  /** Flags, the complete local name and the service fff0, as the robot advertises them. */
  private static final byte[] ADVERTISEMENT = HEX.parseHex("020106" + "0809" + HEX.formatHex(NAME.getBytes()) + "0303F0FF");

  /** The model: ELTADOR-2S or ELTADOR-R3 (55AA protocol), ELTADOR388, ELTADOR368, ELTADOR198, ELTADOR288 or ELTADOR298. */
  public final String model;
  /** What it reports: "A1.0.3" for ELTADOR-2S and R3; 3 bytes in hex ("A10003") for the older models. */
  public String firmware, voiceVersion = "A1.0.0";
  /** ELTADOR-2S and R3: whether it is in its update mode (the 4th line of its system info). */
  public boolean updateMode;
  /** Whether each heartbeat goes with a 5350 status frame (auto mode, water and 2x), which the Java app reads. */
  public boolean sendsStatus;
  /** Whether it has gone quiet: connected, but sending no heartbeat (its link lost in the air). */
  public boolean silent;
  /** Real time (ms) it takes to get ready for a transfer or store its packet before asking the next; a phone's writer thread may still be winding down meanwhile. */
  public long packetMs;
  private int transferNext;
  /** Battery level (%, read on 2a19), volume and current language (1-based) that it reports. */
  public int battery = 100, volume = 5, language = 1;
  /** ELTADOR-2S and R3: its language packs, each as code and version (2 bytes in hex); a pack sent replaces the last. */
  public String packs = "0101";

  private final BluetoothAdapter adapter;
  private final BluetoothDevice device;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<String> received = new ArrayList<>();
  private Link link;
  private int mode, switches;
  /** Recorded voices, slots 0..5: the audio the app sent, whether it is on, its date (yyyy MM dd HH mm in hex). */
  private final byte[][] voices = new byte[6][];
  private final boolean[] voiceOn = new boolean[6];
  private final String[] voiceDates = new String[6];
  /** A transfer to the robot (D0 firmware, E0 language pack, E1 voice): its data so far and announced size. */
  private String transfer;
  private int transferSize, transferSlot;
  private String transferDate;
  private final ByteArrayOutputStream transferData = new ByteArrayOutputStream();
  /** The last whole transfer of each kind that it took, by its command's first byte. */
  private final Map<String, byte[]> transferred = new HashMap<>();

  /** Puts an ELTADOR-2S in the sandbox's Bluetooth (call before the app scans, in each test). */
  public static Robot install() {
    return install("ELTADOR-2S");
  }

  public static Robot install(String model) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    // the phone it talks to has Bluetooth LE
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    // and binds the app's BluetoothLeService as Android does: bindService hands out its binder
    Application app = RuntimeEnvironment.getApplication();
    Intent bind = new Intent(app, BluetoothLeService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BluetoothLeService.class),
        Robolectric.setupService(BluetoothLeService.class).onBind(bind));
    return new Robot(model, adapter);
  }

  private Robot(String model, BluetoothAdapter adapter) {
    this.model = model;
    this.firmware = newProtocol() ? "A1.0.3" : "A10003";
    this.adapter = adapter;
    device = adapter.getRemoteDevice(ADDRESS);
    ShadowBluetoothDevice shadow = shadowOf(device);
    shadow.setName(NAME);
    shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadow.setGattConnectionInterceptor(this::accept);
    handler.post(this::advertise);
  }

  public BluetoothDevice device() {
    return device;
  }

  /** Every frame the app has written to it, in hex, in order. */
  public List<String> received() {
    return new ArrayList<>(received);
  }

  /** The data of the last whole transfer of a kind: "D0" firmware, "E0" language pack, "E1" voice; null when none. */
  public byte[] transferred(String kind) {
    return transferred.get(kind);
  }

  /** A warning: 2 (power cable off) or 3 (cleaning stopped). */
  public void sendWarning(int code) {
    mode = 0;
    send(old("40", String.format("%02X0000", code)));
  }

  /** The cleaning job is done. */
  public void sendJobDone() {
    mode = 0;
    send(old("40", "010000"));
  }

  private boolean newProtocol() {
    return model.matches("ELTADOR-(2S|R3)");
  }

  /** 53F1's answer: A36800, A38800, or FFFF00 (2S, R3) that sends the Java app on to the 55AA request. */
  private String modelCode() {
    return newProtocol() ? "FFFF00" : model.matches("ELTADOR3[68]8") ? "A3" + model.substring(8, 10) + "00" : null;
  }

  private void advertise() {
    if (link == null || !link.connected()) {
      ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -50, SystemClock.elapsedRealtimeNanos());
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (scanner != null) {
        for (ShadowBluetoothLeScanner.ScanParams scan : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getActiveScans()) {
          List<ScanFilter> filters = scan.scanFilters();
          if (scan.scanCallback() != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
          }
        }
      }
      for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
        callback.onLeScan(device, -50, ADVERTISEMENT);
      }
    }
    handler.postDelayed(this::advertise, ADVERTISING_MS);
  }

  /** connectGatt: the robot's services, and the connection a moment later, as on a phone. */
  private void accept(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    link = new Link(gatt, shadow.getGattCallback());
    shadow.setGattCallback(link);
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic read = link.read;
    read.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(read);
    service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    link.level.setValue(new byte[] {(byte) battery});
    batteryService.addCharacteristic(link.level);
    shadow.addDiscoverableService(service);
    shadow.addDiscoverableService(batteryService);
    shadow.allowCharacteristicNotification(read);
    shadow.allowCharacteristicNotification(link.level);
    handler.post(() -> shadow.notifyConnection(ADDRESS));
  }

  private void heartbeat(Link from) {
    if (link != from || !from.connected()) {
      return; // a closed or replaced connection: the robot is silent on it
    }
    from.level.setValue(new byte[] {(byte) battery});
    if (!silent) {
      send(old("40", (model.matches("ELTADOR(198|288|298)") ? "0F" : "3F") + "0000"));
    }
    if (sendsStatus) {
      send(old("50", String.format("%02X%02X00", mode, switches)));
    }
    handler.postDelayed(from.heartbeat, HEARTBEAT_MS);
  }

  /** The bytes written to fff2, split into frames: 53 ones are 7 bytes, 55AA/55BB ones 5 + their length. */
  private void written(Link from, byte[] bytes) {
    from.inbound.writeBytes(bytes);
    byte[] b = from.inbound.toByteArray();
    int at = 0;
    while (at < b.length) {
      int size = b[at] == 0x53 ? 7 : b[at] == 0x55 && b.length - at >= 4 ? 5 + ((b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff)) : 0;
      if (b[at] != 0x53 && b[at] != 0x55 || b[at] == 0x55 && b.length - at >= 2 && b[at + 1] != (byte) 0xAA && b[at + 1] != (byte) 0xBB) {
        at++;
      } else if (size == 0 || b.length - at < size) {
        break;
      } else {
        String frame = HEX.formatHex(b, at, at + size);
        received.add(frame);
        at += size;
        if (checksum(frame.substring(0, frame.length() - 2)).equals(frame.substring(frame.length() - 2))) {
          handler.post(() -> answer(frame));
        } else {
          handler.post(() -> askAgain(frame));
        }
      }
    }
    from.inbound.reset();
    from.inbound.write(b, at, b.length - at);
  }

  private void answer(String frame) {
    if (frame.startsWith("53")) {
      answerOld(frame.substring(2, 4));
    } else if (newProtocol()) { // its command (4 bytes, fewer in a short frame such as 03) and data
      int dataStart = Math.min(16, frame.length() - 2);
      answerNew(frame.substring(8, dataStart), frame.substring(dataStart, frame.length() - 2));
    }
  }

  private void answerOld(String cmd) {
    String code = modelCode();
    switch (cmd) {
      case "F1": // model
        if (code != null) {
          send(old("F1", code));
        }
        return;
      case "F0": // firmware, 3 bytes
        if (code != null && !newProtocol()) {
          send(old("F0", firmware));
        }
        return;
      case "01": mode = 4; break; // auto up
      case "02": mode = 2; break; // auto left
      case "03": mode = 1; break; // auto right
      case "04": mode = 0; break; // stop
      case "05": switches ^= 0x02; break; // 2x
      case "0B": switches ^= 0x01; break; // water
      case "06": case "07": case "08": case "09": case "0A": case "0C": break; // ok, moves, spray
      default: return;
    }
    send(old("40", "000000")); // the robot's acknowledgement (CALLBACK)
  }

  private void answerNew(String cmd, String data) {
    if (cmd.startsWith("5B99")) {
      deleteVoice(Integer.parseInt(cmd.substring(6), 16));
      return;
    }
    switch (cmd) {
      case "10000000": // system info: model, firmware, voices' version, update mode
        String info = model + "\n" + firmware + "\n" + voiceVersion + "\n" + (updateMode ? 1 : 0);
        send(frame("55BB", cmd, HEX.formatHex(info.getBytes(StandardCharsets.UTF_8))));
        return;
      case "20000000": // volume, current language and the language packs (code, version)
        send(frame("55BB", cmd, String.format("%02X00%02X%02X", volume, language, packs.length() / 4) + packs));
        return;
      case "20020000": // set volume and language
        volume = Integer.parseInt(data.substring(0, 2), 16);
        language = Integer.parseInt(data.substring(4, 6), 16);
        send(frame("55BB", cmd, ""));
        return;
      case "20010000": // the voices: per slot exist, id, on, year (low byte first), month, day, hour, minute
        StringBuilder list = new StringBuilder("06");
        for (int i = 0; i < 6; i++) {
          String date = voiceDates[i] == null ? "000000000000" : voiceDates[i].substring(2, 4) + voiceDates[i].substring(0, 2) + voiceDates[i].substring(4);
          list.append(String.format("%02X%02X%02X", voices[i] == null ? 0 : 1, i, voiceOn[i] ? 1 : 0)).append(date);
        }
        send(frame("55BB", cmd, list.toString()));
        return;
      case "20030000": // a voice on (1) or off (2)
        voiceOn[Integer.parseInt(data.substring(0, 2), 16)] = data.endsWith("01");
        send(frame("55BB", "20030001", ""));
        return;
      case "E1100000": { // the app asks for a recorded voice: whether it can, and its size
        byte[] audio = voices[Integer.parseInt(data, 16)];
        transferSlot = Integer.parseInt(data, 16);
        send(frame("55BB", cmd, String.format("%02X%08X", audio == null ? 0 : 1, audio == null ? 0 : audio.length)));
        return;
      }
      case "E1110000": { // one 1024-byte packet of it
        byte[] audio = voices[transferSlot];
        int index = Integer.parseInt(data, 16);
        if (audio != null && index * 1024 < audio.length) {
          send(frame("55BB", cmd, String.format("%04X", index) + HEX.formatHex(audio, index * 1024, Math.min(audio.length, index * 1024 + 1024))));
        }
        return;
      }
      case "100F0000": // back to the factory settings
        volume = 5;
        language = 1;
        send(frame("55BB", cmd, ""));
        return;
      case "E1000000": case "E1000100": // motor off / on (voice recording)
        send(frame("55BB", cmd, "01"));
        return;
      case "D0000000": case "E0000000": case "E1000200": // a transfer to the robot: its size, then packets on request
        transfer = cmd.substring(0, 2);
        int skip = transfer.equals("E1") ? 2 : 0;
        transferSlot = skip > 0 ? Integer.parseInt(data.substring(0, 2), 16) : 0;
        transferSize = Integer.parseInt(data.substring(skip, skip + 8), 16);
        transferDate = skip > 0 ? data.substring(10) : null;
        transferData.reset();
        transferNext = 0;
        send(frame("55BB", cmd, "01"));
        askPacket(frame("55AA", transfer + "010000", "0000")); // once it is ready for the first
        return;
      case "D0010000": case "E0010000": case "E1010000": // a packet: position, data
        if (transfer == null || !cmd.startsWith(transfer) || !inTurn(data)) {
          return;
        }
        transferData.writeBytes(HEX.parseHex(data.substring(4)));
        int position = Integer.parseInt(data.substring(0, 4), 16);
        if (transferData.size() < transferSize) {
          askPacket(frame("55AA", transfer + "010000", String.format("%04X", position + 1)));
          return;
        }
        boolean whole = transferData.size() == transferSize;
        if (whole) {
          transferred.put(transfer, transferData.toByteArray());
        }
        if (whole && transfer.equals("E0")) { // a pack starts with its code and version
          packs = packs.substring(0, packs.length() - 4) + HEX.formatHex(transferData.toByteArray(), 0, 2);
        }
        if (whole && transfer.equals("E1")) {
          voices[transferSlot] = transferData.toByteArray();
          voiceOn[transferSlot] = true;
          voiceDates[transferSlot] = transferDate;
        }
        send(frame("55AA", transfer + (whole ? "020100" : "020000"), ""));
        transfer = null;
        return;
      default: // E1110200, the app has the whole voice; nothing else is asked
        answerLog(cmd, data);
    }
  }

  /** 5B9900ss, the Java app's delete of a recorded voice: answered as a voice change, slot and result (1 done). */
  private void deleteVoice(int slot) {
    voices[slot] = null;
    voiceOn[slot] = false;
    voiceDates[slot] = null;
    send(frame("55BB", "20030001", String.format("00%02X01", slot)));
  }

  /** A recorded voice (its .nuo data) that it holds from before, on, dated 2024-01-02 03:04. */
  public void storeVoice(int slot, byte[] audio) {
    voices[slot] = audio;
    voiceOn[slot] = true;
    voiceDates[slot] = "07E8" + "01020304";
  }

  /** Whether the voice in a slot is held and on. */
  public boolean voiceOn(int slot) {
    return voices[slot] != null && voiceOn[slot];
  }

  /** Whether it holds a voice in a slot. */
  public boolean holdsVoice(int slot) {
    return voices[slot] != null;
  }

  /** The engineering screen's logs: start-up and power-on checks, the server log in packets, the realtime log. */
  private void answerLog(String cmd, String data) {
    switch (cmd) {
      case "FE000000": case "FE010000": // start-up and power-on check registers
        send(frame("55BB", cmd, "00".repeat(32)));
        return;
      case "70100000": // the server log: that it sends, and its size
        send(frame("55BB", cmd, String.format("01%08X", LOG.length)));
        return;
      case "70110000": { // one 1024-byte packet of it
        int index = Integer.parseInt(data, 16);
        send(frame("55BB", cmd, String.format("%04X", index) + HEX.formatHex(LOG, index * 1024, Math.min(LOG.length, index * 1024 + 1024))));
        return;
      }
      case "FF010000": // realtime log on: it streams its lines
        send(frame("55BB", cmd, HEX.formatHex("realtime: brush ok\n".getBytes(StandardCharsets.UTF_8))));
        return;
      case "FF000000": // realtime log off
        send(frame("55BB", cmd, "01"));
        return;
      default: // 70110200/70110100, the app has the log (or not)
    }
  }

  /** Its server log: the ring buffer's tail offset (little endian), then the text. */
  private static final byte[] LOG = ("\u0004\u0000\u0000\u0000" + "server log: cleaning done\n").getBytes(StandardCharsets.UTF_8);

  /** A packet that came garbled (its checksum wrong): asked for again, as the robot does. */
  private void askAgain(String frame) {
    if (transfer != null && frame.length() > 20 && frame.substring(8, 16).equals(transfer + "010000")) {
      askPacket(frame("55AA", transfer + "010000", String.format("%04X", transferNext)));
    }
  }

  /** Whether a packet is the one asked for; a repeated one is dropped, for an early one the one due is asked for again. */
  private boolean inTurn(String data) {
    int position = Integer.parseInt(data.substring(0, 4), 16);
    if (position == transferNext) {
      transferNext++;
      return true;
    }
    if (position > transferNext) {
      askPacket(frame("55AA", transfer + "010000", String.format("%04X", transferNext)));
    }
    return false;
  }

  /** The next packet asked for, once it is ready or the last one is stored (packetMs of real time). */
  private void askPacket(String ask) {
    if (packetMs == 0) {
      send(ask);
      return;
    }
    new Thread(() -> {
      try {
        Thread.sleep(packetMs);
      } catch (InterruptedException e) {
        return;
      }
      handler.post(() -> send(ask));
    }).start();
  }

  /** A frame to the app, notified on fff1 in pieces of at most MTU - 3 bytes. */
  private void send(String frame) {
    if (link == null || !link.connected()) {
      return;
    }
    byte[] bytes = HEX.parseHex(frame);
    for (int at = 0; at < bytes.length; at += link.mtu - 3) {
      byte[] piece = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + link.mtu - 3));
      link.read.setValue(piece);
      link.app.onCharacteristicChanged(link.gatt, link.read, piece);
    }
  }

  private static String old(String cmd, String payload) {
    String frame = "53" + cmd + payload + "45";
    return frame + checksum(frame);
  }

  private static String frame(String prefix, String cmd, String payload) {
    String frame = prefix + String.format("%04X", 4 + payload.length() / 2) + cmd + payload;
    return frame + checksum(frame);
  }

  /** XOR of the bytes, as the app's ResultParser.convertToChecksum. */
  private static String checksum(String hex) {
    int x = 0;
    for (byte b : HEX.parseHex(hex)) {
      x ^= b;
    }
    return String.format("%02X", x & 0xff);
  }

  private static UUID uuid(String short16) {
    return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
  }

  /** One GATT connection: sees the app's writes and MTU, and passes every callback on to the app's. */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final BluetoothGattCallback app;
    final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    final Runnable heartbeat = () -> heartbeat(this);
    int mtu = 23;

    Link(BluetoothGatt gatt, BluetoothGattCallback app) {
      this.gatt = gatt;
      this.app = app;
      read.setValue(new byte[0]);
    }

    boolean connected() {
      ShadowBluetoothGatt shadow = shadowOf(gatt);
      return shadow.isConnected() && !shadow.isClosed();
    }

    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
      app.onConnectionStateChange(g, status, state);
      if (state == BluetoothProfile.STATE_CONNECTED) {
        handler.removeCallbacks(heartbeat);
        handler.postDelayed(heartbeat, HEARTBEAT_MS);
      }
    }

    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      byte[] value = c.getValue();
      app.onCharacteristicWrite(g, c, status);
      if (c.getUuid().equals(WRITE) && value != null) {
        written(this, value);
      }
    }

    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      this.mtu = mtu;
      app.onMtuChanged(g, mtu, status);
    }

    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      app.onCharacteristicRead(g, c, status);
    }

    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
      app.onCharacteristicRead(g, c, value, status);
    }

    @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      app.onDescriptorRead(g, d, status);
    }

    @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
      app.onDescriptorRead(g, d, status, value);
    }

    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      app.onDescriptorWrite(g, d, status);
    }

    @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
      app.onReadRemoteRssi(g, rssi, status);
    }

    @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) {
      app.onPhyUpdate(g, tx, rx, status);
    }

    @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) {
      app.onPhyRead(g, tx, rx, status);
    }

    @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) {
      app.onReliableWriteCompleted(g, status);
    }
  }
}
