// Stand-in for the Adobe AIR runtime on Android, which no registry serves, run under Robolectric:
//   mvn -q test -Dtest=AirRuntime -Dextension=<initializer class> -Dcalls=<calls file>
// It loads an extension as AIR does, calls its functions by name and prints what they return and
// the status events they raise, doing between calls the part of Android that Robolectric leaves to
// its caller. Devices are not rebuilt: the calls file adds stand-ins, and a stand-in device sends
// back each message that it receives. Tests reuse it to call the extensions as AIR does.
package com.adobe.fre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.ServiceData;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AirRuntime {
	/** The Bluetooth stand-ins by address, the sockets opened to them, and the USB side. */
	static final Map<String, BluetoothDevice> bluetoothDevices = new LinkedHashMap<String, BluetoothDevice>();
	static final Map<BluetoothSocket, BluetoothDevice> sockets = new LinkedHashMap<BluetoothSocket, BluetoothDevice>();
	static final Map<UsbDeviceConnection, UsbDevice> usbConnections = new LinkedHashMap<UsbDeviceConnection, UsbDevice>();
	static final List<Object[]> usbPermissionRequests = new ArrayList<Object[]>();

	private final boolean print = System.getProperty("calls") != null;
	private final Set<Thread> runtimeThreads = Thread.getAllStackTraces().keySet();
	private final Application app = RuntimeEnvironment.getApplication();
	private int broadcastsSeen;

	public Activity activity;
	public FREExtension extension;
	public FREContext context;
	/** The context's functions, asked for once, as AIR does. */
	private Map<String, FREFunction> functions;
	/** Every status event so far as {code, level}, the activities launched, and the other intents started. */
	public final List<String[]> events = new ArrayList<String[]>();
	public final List<Activity> launched = new ArrayList<Activity>();
	public final List<Intent> started = new ArrayList<Intent>();
	/** What each stand-in device has received, by Bluetooth address or USB device name. */
	public final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<String, ByteArrayOutputStream>();

	public AirRuntime() {
		bluetoothDevices.clear();
		sockets.clear();
		usbConnections.clear();
		usbPermissionRequests.clear();
	}

	private void print(String line) {
		if (print) {
			System.out.println(line);
		}
	}

	/** Creates the app's activity, binds the app's services and loads the extension. */
	public void load(String initializerClass) throws ReflectiveOperationException {
		// Robolectric registers the manifest's receivers but not its services, so they are bound here.
		for (ServiceData info : new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getServices()) {
			Class<? extends Service> serviceClass = Class.forName(info.getName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(serviceClass).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
					service.onBind(new Intent(app, serviceClass)));
		}
		// The phone has Bluetooth LE, switched on, and USB host.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		extension = (FREExtension) Class.forName(initializerClass).getDeclaredConstructor().newInstance();
		print("load " + initializerClass);
		extension.initialize();
		context = extension.createContext("");
		context.activity = activity;
		functions = context.getFunctions();
		settle();
	}

	public void unload() {
		print("dispose");
		try {
			context.dispose();
			extension.dispose();
		} catch (RuntimeException e) {
			print("  threw " + e);
		}
		settle();
	}

	/** Calls a function of the context by name, as ActionScript does, then lets Android settle. */
	public FREObject call(String name, FREObject... args) {
		print("call " + name + Arrays.toString(args));
		FREFunction function = functions.get(name);
		FREObject result = null;
		if (function == null) {
			print("  no such function");
		} else {
			result = function.call(context, args);
			drainEvents();
			print("  returned " + result);
		}
		settle();
		return result;
	}

	/** Moves the clock on, as time passing on the phone. */
	public void waitMs(long ms) throws InterruptedException {
		print("wait " + ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(ms);
		settle();
	}

	public static FREByteArray bytes(String hex) throws FREWrongThreadException {
		FREByteArray byteArray = FREByteArray.newByteArray();
		byteArray.setProperty("length", FREObject.newObject(hex.length() / 2));
		byteArray.acquire();
		for (int i = 0; i < hex.length(); i += 2) {
			byteArray.getBytes().put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		byteArray.release();
		return byteArray;
	}

	public static byte[] read(FREByteArray byteArray) {
		byteArray.acquire();
		byte[] bytes = new byte[(int) byteArray.getLength()];
		byteArray.getBytes().get(bytes);
		byteArray.release();
		return bytes;
	}

	/** Whether an event whose code holds text has come. */
	public boolean saw(String text) {
		return count(text) > 0;
	}

	public int count(String text) {
		int count = 0;
		for (String[] event : events) {
			count += event[0].contains(text) ? 1 : 0;
		}
		return count;
	}

	public byte[] received(String device) {
		ByteArrayOutputStream bytes = received.get(device);
		return bytes != null ? bytes.toByteArray() : new byte[0];
	}

	// ---- devices ----

	public BluetoothDevice addBluetoothDevice(String address, String name, String type, boolean bonded, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType("le".equals(type) ? BluetoothDevice.DEVICE_TYPE_LE
				: "dual".equals(type) ? BluetoothDevice.DEVICE_TYPE_DUAL : BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		shadow.setBluetoothClass(new BluetoothClass(deviceClass));
		bluetoothDevices.put(address, device);
		if (bonded) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> bondedDevices = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
			bondedDevices.add(device);
			shadowOf(adapter).setBondedDevices(bondedDevices);
		}
		print("bluetooth device " + address + " \"" + name + "\" " + type + (bonded ? " bonded" : ""));
		return device;
	}

	/** A USB MIDI device: one MIDI streaming interface with a bulk IN and a bulk OUT endpoint. */
	public UsbDevice addUsbDevice(int vendorId, int productId) {
		UsbInterface midi = new UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
		midi.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
		configuration.setInterfaces(new Parcelable[] {midi});
		UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		String name = "/dev/bus/usb/001/" + String.format("%03d", manager.getDeviceList().size() + 2);
		UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "MIDI device", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, true, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(manager).addOrUpdateUsbDevice(device, false);
		print(String.format("usb device %s %04X:%04X", name, vendorId, productId));
		return device;
	}

	/** A song file that the media stand-in accepts, with its duration. */
	public void addSong(String path, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		print("song " + path + " " + durationMs + " ms");
	}

	/** The stand-in device at address sends bytes over its connected socket. */
	public void send(String address, byte[] bytes) throws IOException {
		for (Map.Entry<BluetoothSocket, BluetoothDevice> entry : sockets.entrySet()) {
			if (entry.getValue().getAddress().equals(address) && entry.getKey().isConnected()) {
				feed(((ShadowBluetoothSocket) Shadow.extract(entry.getKey())).getInputStreamFeeder(), bytes);
			}
		}
		settle();
	}

	// ---- Android's part between calls ----

	/** Runs the main looper and answers Android's requests until the code's threads come to rest. */
	public void settle() {
		int quietRounds = 0;
		for (int round = 0; round < 1000 && quietRounds < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = startedActivities() | usbPermissions() | discovery() | pumpDevices()
					| broadcasts() | drainEvents() | threadsRunning();
			quietRounds = busy ? 0 : quietRounds + 1;
			try {
				Thread.sleep(busy ? 1 : 10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private boolean threadsRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!runtimeThreads.contains(thread) && thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	private boolean drainEvents() {
		boolean any = false;
		for (String[] event; context != null && (event = context.events.poll()) != null; any = true) {
			events.add(event);
			print("  event " + event[0] + " (" + event[1] + ")");
		}
		return any;
	}

	private boolean broadcasts() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		boolean any = broadcastsSeen < sent.size();
		for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
			print("  broadcast " + describe(sent.get(broadcastsSeen)));
		}
		return any;
	}

	private static String describe(Intent intent) {
		return intent + (intent.getData() != null ? " " + intent.getDataString() : "")
				+ (intent.getExtras() != null ? " " + intent.getExtras() : "");
	}

	/** Launches the app's own activities that the code started; prints the other intents. */
	private boolean startedActivities() {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
			ComponentName component = intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				print("  launch " + describe(intent));
				try {
					Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
					launched.add(Robolectric.buildActivity(activityClass, intent).setup().get());
				} catch (ClassNotFoundException e) {
					print("  no such activity " + component.getClassName());
				}
			} else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
				answerPermissionRequest(intent);
			} else {
				print("  started " + describe(intent));
				started.add(intent);
			}
		}
		return any;
	}

	/** A user granting a runtime permission request. */
	private void answerPermissionRequest(Intent request) {
		String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		print("  permission request " + Arrays.toString(permissions) + " granted");
		shadowOf(app).grantPermissions(permissions);
		int[] results = new int[permissions.length];
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
	}

	/** A user tapping OK on each USB permission request: the request's broadcast, with the device. */
	private boolean usbPermissions() {
		boolean any = !usbPermissionRequests.isEmpty();
		while (!usbPermissionRequests.isEmpty()) {
			Object[] request = usbPermissionRequests.remove(0);
			UsbDevice device = (UsbDevice) request[0];
			print("  usb permission for " + device.getDeviceName() + " granted");
			shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
			try {
				((PendingIntent) request[1]).send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
						.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			} catch (PendingIntent.CanceledException e) {
				print("  " + e);
			}
		}
		return any;
	}

	/** A discovery started by the code finds every stand-in device, then finishes. */
	private boolean discovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isDiscovering()) {
			return false;
		}
		for (BluetoothDevice device : bluetoothDevices.values()) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
		}
		adapter.cancelDiscovery();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}

	/** Each stand-in device records what it received and sends it back. */
	private boolean pumpDevices() {
		boolean any = false;
		try {
			for (Map.Entry<BluetoothSocket, BluetoothDevice> entry : sockets.entrySet()) {
				ShadowBluetoothSocket socket = Shadow.extract(entry.getKey());
				int available = socket.getOutputStreamSink().available();
				if (entry.getKey().isConnected() && available > 0) {
					byte[] bytes = new byte[available];
					socket.getOutputStreamSink().read(bytes);
					record(entry.getValue().getAddress(), bytes);
					feed(socket.getInputStreamFeeder(), bytes);
					any = true;
				}
			}
			for (Map.Entry<UsbDeviceConnection, UsbDevice> entry : usbConnections.entrySet()) {
				InputStream outgoing = shadowOf(entry.getKey()).getOutgoingDataStream();
				byte[] packet = new byte[4];
				while (available(outgoing) >= packet.length && outgoing.read(packet) == packet.length) {
					record(entry.getValue().getDeviceName(), packet);
					shadowOf(entry.getKey()).writeIncomingData(packet.clone());
					// The pipe to the code's UsbRequest wakes its reader only when flushed.
					feed(ReflectionHelpers.getField(Shadow.extract(entry.getKey().requestWait()),
							"incomingDataPipedOutputStream"), new byte[0]);
					any = true;
				}
			}
		} catch (IOException e) {
			print("  device stand-in: " + e);
		}
		return any;
	}

	/** Writes to a pipe and wakes its reader, which otherwise looks again only after a second. */
	private static void feed(OutputStream pipe, byte[] bytes) throws IOException {
		pipe.write(bytes);
		pipe.flush();
	}

	private static int available(InputStream stream) {
		try {
			return stream.available();
		} catch (IOException | NullPointerException e) {
			return 0; // nothing claimed or already closed
		}
	}

	private void record(String device, byte[] bytes) {
		if (!received.containsKey(device)) {
			received.put(device, new ByteArrayOutputStream());
		}
		received.get(device).write(bytes, 0, bytes.length);
		print("  " + device + " received " + hex(bytes) + " and sends it back");
	}

	public static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static void broadcastAcl(BluetoothSocket socket, String action) {
		BluetoothDevice device = sockets.get(socket);
		if (device != null) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
	}

	// ---- the calls file ----

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	@Test
	public void run() throws Exception {
		load(System.getProperty("extension"));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			List<String> words = new ArrayList<String>();
			List<FREObject> args = new ArrayList<FREObject>();
			for (Matcher m = TOKEN.matcher(line); m.find();) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
				if (words.size() > 1) {
					args.add(m.group(1) != null ? FREObject.newObject(m.group(1)) : argument(m.group(2)));
				}
			}
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			switch (words.get(0)) {
				case "bluetooth":
					addBluetoothDevice(words.get(1), words.get(2), words.get(3), "bonded".equals(words.get(4)),
							Integer.decode(words.get(5)));
					break;
				case "usb":
					addUsbDevice(Integer.decode(words.get(1)), Integer.decode(words.get(2)));
					break;
				case "song":
					addSong(words.get(1), Integer.parseInt(words.get(2)));
					break;
				case "wait":
					waitMs(Long.parseLong(words.get(1)));
					break;
				default:
					call(words.get(0), args.toArray(new FREObject[0]));
			}
		}
		unload();
	}

	private static FREObject argument(String word) throws FREWrongThreadException {
		if (word.equals("true") || word.equals("false")) {
			return FREObject.newObject(Boolean.parseBoolean(word));
		}
		if (word.startsWith("hex:")) {
			return bytes(word.substring(4));
		}
		try {
			return FREObject.newObject(Integer.parseInt(word));
		} catch (NumberFormatException e) {
			return FREObject.newObject(word);
		}
	}

	// ---- shadows, named in src/test/resources/robolectric.properties ----

	/** Gives each socket to a stand-in its own streams, also through the hidden createRfcommSocket. */
	@Implements(BluetoothDevice.class)
	public static class BluetoothDeviceStandIn extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice device;

		private BluetoothSocket socket() throws IOException {
			// As on a phone, no socket is made while Bluetooth is off.
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				throw new IOException("Bluetooth is off");
			}
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			BluetoothDevice standIn = bluetoothDevices.get(device.getAddress());
			sockets.put(socket, standIn != null ? standIn : device);
			return socket;
		}

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return socket();
		}

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
			return socket();
		}
	}

	/** Broadcasts ACL_CONNECTED and ACL_DISCONNECTED when a socket to a stand-in connects or closes. */
	@Implements(BluetoothSocket.class)
	public static class BluetoothSocketStandIn extends ShadowBluetoothSocket {
		@RealObject
		BluetoothSocket socket;

		@Implementation
		protected void connect() throws IOException {
			super.connect();
			broadcastAcl(socket, BluetoothDevice.ACTION_ACL_CONNECTED);
		}

		@Implementation
		protected void close() throws IOException {
			boolean wasConnected = isConnected();
			super.close();
			if (wasConnected) {
				broadcastAcl(socket, BluetoothDevice.ACTION_ACL_DISCONNECTED);
			}
		}
	}

	/** Keeps the USB permission requests for the runtime to answer, and the connections opened. */
	@Implements(UsbManager.class)
	public static class UsbManagerStandIn extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
			usbPermissionRequests.add(new Object[] {device, pendingIntent});
		}

		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			UsbDeviceConnection connection = super.openDevice(device);
			usbConnections.put(connection, device);
			return connection;
		}
	}
}
