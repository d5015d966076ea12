/*
 * Robolectric tests that drive the Bluetooth module through ExampleHost as JavaScript would, and
 * check the promise each call settles and the "bluetoothUpdate" events that follow. setUp turns on
 * the shadow adapter and names the device before each test builds its own host, so settings made
 * before the host exists are the ones the service first sees. Tests that need a live link go
 * through connected(). On that link the tests read the lines the service writes from the shadow
 * socket's output sink and feed the device's replies into its input feeder.
 */
package com.sysatra.sefamaccess.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.sysatra.sefamaccess.ExampleHost;
import com.sysatra.sefamaccess.ExampleHost.JsPromise;
import com.sysatra.sefamaccess.bluetooth.ConnectedThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {

    /**
     * A fixed hardware address, so the device built in setUp and the one the service looks up from
     * a request are the same.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The request body that connectToDevice and unbondDevice take: an object whose "device" holds
     * the address.
     */
    private static final String DEVICE_REQUEST = "{\"device\":{\"address\":\"" + ADDRESS + "\"}}";
    /**
     * What a JsPromise reads after reject("command_not_sent", "Command not sent"), in its
     * "rejected code: message" form.
     */
    private static final String NOT_SENT = "rejected command_not_sent: Command not sent";

    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled by default; tests that need the adapter off or missing change it themselves.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        // The name comes back in the "name" field of listed devices.
        shadowOf(device).setName("Lock");
    }

    @Test
    public void packageLoadsTheModuleBoundToTheServiceDeclaredInTheManifest() {
        ExampleHost host = new ExampleHost();

        assertEquals(1, host.modules.size());
        assertEquals("BluetoothModule", host.module.getName());
        // A non-null result shows the manifest declares BluetoothServiceImpl, which the module
        // binds to.
        assertNotNull(host.application.getPackageManager()
                .resolveService(new Intent(host.application, BluetoothServiceImpl.class), 0));
        // The service answers the module's registration only once the module is its listener
        assertEquals(NOT_SENT, host.sendCommand("{\"command\":\"STATUS\"}").result);
    }

    @Test
    public void supportAndEnabledChecksFollowTheAdapter() {
        ExampleHost host = new ExampleHost();
        JsPromise supported = new JsPromise();
        JsPromise enabled = new JsPromise();
        host.module.isBluetoothSupported(supported);
        host.module.isBluetoothEnabled(enabled);
        assertEquals("resolved", supported.result);
        assertEquals("resolved", enabled.result);

        // Only the enabled check changes; support still resolves.
        shadowOf(adapter).setEnabled(false);
        host.module.isBluetoothEnabled(enabled);
        assertEquals("rejected error: bluetooth disabled", enabled.result);

        // With the adapter both disabled and unsupported, the enabled check now rejects as "not
        // supported", so support is checked before the enabled state. The same promises are reused
        // and their result is overwritten.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.module.isBluetoothSupported(supported);
        host.module.isBluetoothEnabled(enabled);
        assertEquals("rejected error: bluetooth not supported", supported.result);
        assertEquals("rejected error: bluetooth not supported", enabled.result);
    }

    @Test
    public void enableRequestSettlesWithTheActivityResult() {
        ExampleHost host = new ExampleHost();
        JsPromise promise = new JsPromise();
        host.module.enableBluetooth(promise);

        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The module asks with request code 34; the results fed below must carry that same code to
        // reach its listener.
        assertEquals(34, request.requestCode);
        host.reactContext.onActivityResult(host.activity, 34, Activity.RESULT_OK, null);
        assertEquals("resolved", promise.result);

        // A second request is answered with RESULT_CANCELED, which rejects with the same text as
        // code and as message.
        JsPromise refused = new JsPromise();
        host.module.enableBluetooth(refused);
        host.reactContext.onActivityResult(host.activity, 34, Activity.RESULT_CANCELED, null);
        assertEquals("rejected BluetoothEnableRequestRefused: BluetoothEnableRequestRefused", refused.result);
    }

    @Test
    public void boundDevicesAreListedByAddress() throws Exception {
        // Bond state and bonded set are set before the host exists, so the service reads them on
        // its first query.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ExampleHost host = new ExampleHost();
        JsPromise promise = new JsPromise();
        host.module.getBoundDevices(promise);

        // The event's "devices" object is keyed by address, and the bond state is written as a
        // word, here "bonded".
        JsonNode listed = host.awaitEvent("bond_devices_found").get("devices").get(ADDRESS);
        assertEquals("resolved", promise.result);
        assertEquals(ADDRESS, listed.get("address").asText());
        assertEquals("Lock", listed.get("name").asText());
        assertEquals("bonded", listed.get("bondState").asText());
    }

    @Test
    public void boundDevicesReportAnAdapterThatIsOffOrMissing() throws Exception {
        shadowOf(adapter).setEnabled(false);
        ExampleHost host = new ExampleHost();
        host.module.getBoundDevices(new JsPromise());
        host.awaitEvent("bluetooth_off");

        // Support is turned off only after the first host has reported the adapter as off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host = new ExampleHost();
        host.module.getBoundDevices(new JsPromise());
        host.awaitEvent("bluetooth_not_supported");
    }

    @Test
    public void discoveryStartsStopsAndReportsTheAdapterBroadcasts() throws Exception {
        ExampleHost host = new ExampleHost();
        JsPromise promise = new JsPromise();
        host.module.startDiscovery(null, promise);
        // Starting discovery also reports the bonded devices, and the promise is only checked once
        // that event has arrived.
        host.awaitEvent("bond_devices_found");
        assertEquals("resolved", promise.result);
        assertTrue(adapter.isDiscovering());

        // The test sends the adapter broadcasts itself; the service's receiver turns each one into
        // an event.
        host.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        host.application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        host.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // awaitEvent looks for the first event of a type anywhere in the list, so these three
        // checks test that the events exist, not their order.
        host.awaitEvent("discovery_started");
        assertEquals(ADDRESS, host.awaitEvent("device_found").get("device").get("address").asText());
        host.awaitEvent("discovery_finished");

        host.module.stopDiscovery(null);
        // stopDiscovery works through an intent started for the service, so it has to be delivered
        // before the adapter stops discovering.
        host.deliver();
        assertFalse(adapter.isDiscovering());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host = new ExampleHost();
        host.module.stopDiscovery(null);
        host.awaitEvent("bluetooth_not_supported");
    }

    @Test
    public void connectsToABondedDeviceAndExchangesCommands() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The socket is made before connecting so the test holds the sink that receives the
        // written lines and the feeder that supplies the replies.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        ExampleHost host = connected();

        // A resolved promise only means the command was queued; its reply comes later as an event.
        assertEquals("resolved", host.sendCommand("{\"command\":\"OPEN\"}").result);
        assertEquals("resolved", host.sendCommand("{\"command\":\"STATUS\"}").result);

        BufferedReader sent = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink(), StandardCharsets.UTF_8));
        // The queue now holds OPEN and STATUS, but only OPEN is written. The reply "opened" takes
        // OPEN off the queue and writes STATUS, so this second readLine only returns after the
        // first reply is fed.
        assertEquals("OPEN", sent.readLine());
        socket.getInputStreamFeeder().write("opened\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("STATUS", sent.readLine());
        socket.getInputStreamFeeder().write("open\n".getBytes(StandardCharsets.UTF_8));

        // Each success event holds the whole command object under "command" and the reply line
        // under "response", in the order the replies came.
        List<JsonNode> replies = host.awaitEvents("bluetooth_send_command_success", 2);
        assertEquals("OPEN", replies.get(0).get("command").get("command").asText());
        assertEquals("opened", replies.get(0).get("response").asText());
        assertEquals("STATUS", replies.get(1).get("command").get("command").asText());
        assertEquals("open", replies.get(1).get("response").asText());
    }

    @Test
    public void bondsFirstWithAnUnbondedDeviceThenConnects() throws Exception {
        // Lets the shadow device accept the bond request, so connecting to an unbonded device
        // begins by bonding.
        shadowOf(device).setCreatedBond(true);
        ExampleHost host = new ExampleHost();
        host.module.connectToDevice(DEVICE_REQUEST, new JsPromise());
        host.deliver();
        // Bonding sets the PIN "0" on the device.
        assertArrayEquals("0".getBytes(StandardCharsets.UTF_8), shadowOf(device).getPin());

        // The test finishes the bond itself: bond state BONDED plus the BONDING to BONDED
        // broadcast let the service report the bond and go on to connect.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        host.application.sendBroadcast(bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        host.awaitEvent("bond_device_found");
        host.awaitEvent("bluetooth_device_connecting");
        host.awaitEvent("bluetooth_device_connected");
    }

    @Test
    public void connectionFailuresAreReported() throws Exception {
        // a bond that the device refuses
        ExampleHost host = new ExampleHost();
        // No bond was allowed here, so the bond attempt fails and its trace carries "bounding
        // exception".
        host.module.connectToDevice(DEVICE_REQUEST, new JsPromise());
        assertTrue(host.awaitEvent("bluetooth_device_connection_failed").get("errorTrace").asText().contains("bounding exception"));

        // bad JSON and a bad address
        for (String request : new String[] {"{device", "{\"device\":{\"address\":\"nowhere\"}}"}) {
            host = new ExampleHost();
            host.module.connectToDevice(request, new JsPromise());
            // Whether the request can't be parsed or names an invalid address, the failure event
            // echoes the request text as deviceJson.
            assertEquals(request, host.awaitEvent("bluetooth_device_connection_failed").get("deviceJson").asText());
        }

        // a socket that won't connect
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // connect() on this socket throws, so ConnectThread closes it and reports the failure.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        host = new ExampleHost();
        host.module.connectToDevice(DEVICE_REQUEST, new JsPromise());
        JsonNode failed = host.awaitEvent("bluetooth_device_connection_failed");
        assertEquals(ADDRESS, failed.get("device").get("address").asText());
        // This failure carries the device object and a trace holding the IOException's message.
        assertTrue(failed.get("errorTrace").asText().contains("refused"));
    }

    @Test
    public void aFailedWriteIsReported() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        ExampleHost host = connected();

        // With the sink closed, writing the head command throws. appendCommand still returns true,
        // so the promise resolves, while the write failure arrives as an event with code
        // ERROR_WRITE.
        socket.getOutputStreamSink().close();
        assertEquals("resolved", host.sendCommand("{\"command\":\"OPEN\"}").result);
        JsonNode failed = host.awaitEvent("bluetooth_send_command_failed");
        assertEquals("OPEN", failed.get("command").get("command").asText());
        assertEquals(ConnectedThread.ERROR_WRITE, failed.get("error").get("code").asInt());
    }

    @Test
    public void aLinkDroppedByTheDeviceFailsTheWaitingCommandAndDisconnects() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        ExampleHost host = connected();
        host.sendCommand("{\"command\":\"OPEN\"}");

        // Closing the feeder ends readLine with null. The written OPEN then fails with ERROR_READ,
        // and because the thread was not cancelled it reports the lost link and sets the state to
        // STATE_NONE.
        socket.getInputStreamFeeder().close();
        assertEquals(ConnectedThread.ERROR_READ, host.awaitEvent("bluetooth_send_command_failed").get("error").get("code").asInt());
        assertEquals(ADDRESS, host.awaitEvent("bluetooth_device_disconnected").get("device").get("address").asText());
        assertEquals(BluetoothService.STATE_NONE, host.service.getState());
        // Once the link is gone, a new command is refused instead of queued.
        assertEquals(NOT_SENT, host.sendCommand("{\"command\":\"OPEN\"}").result);
    }

    @Test
    public void unbondRemovesTheBondAndDropsTheConnection() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        ExampleHost host = connected();
        host.module.unbondDevice(DEVICE_REQUEST, new JsPromise());

        // The success event nests the device object under "device" twice.
        assertEquals(ADDRESS, host.awaitEvent("bluetooth_device_unbond_success").get("device").get("device").get("address").asText());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        // Unbonding also drops the connection, so commands are refused.
        assertEquals(NOT_SENT, host.sendCommand("{\"command\":\"OPEN\"}").result);

        // A device object without an address fails, and the request text comes back as deviceJson.
        host.module.unbondDevice("{\"device\":{}}", new JsPromise());
        assertEquals("{\"device\":{}}", host.awaitEvent("bluetooth_device_unbond_failed").get("deviceJson").asText());
    }

    @Test
    public void adapterAndDeviceBroadcastsBecomeEvents() throws Exception {
        ExampleHost host = new ExampleHost();
        // STATE_TURNING_OFF already counts as off, and STATE_TURNING_ON is reported as
        // "bluetooth_connecting".
        host.application.sendBroadcast(stateChange(BluetoothAdapter.STATE_TURNING_OFF));
        host.awaitEvent("bluetooth_off");
        host.application.sendBroadcast(stateChange(BluetoothAdapter.STATE_ON));
        host.awaitEvent("bluetooth_on");
        host.application.sendBroadcast(stateChange(BluetoothAdapter.STATE_TURNING_ON));
        host.awaitEvent("bluetooth_connecting");
        host.application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        host.awaitEvent("bluetooth_device_disconnected");
        // A bond going from BONDED to NONE is reported as an unbond, and no bond event is emitted
        // for it.
        host.application.sendBroadcast(bondChange(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
        host.awaitEvent("unbond_device_found");
        assertTrue(host.events.stream().noneMatch(event -> event.contains("\"bond_device_found\"")));
    }

    @Test
    public void aCommandThatIsNotJsonIsRefusedAndItsExceptionRecorded() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ExampleHost host = connected();
        // Clearing the log makes the first SysatraCrashManager entry below the one this send
        // produced.
        ShadowLog.clear();
        // Command.fromJson throws on text that is not JSON, so the command is refused and its
        // exception logged as an error with its stack trace.
        assertEquals(NOT_SENT, host.sendCommand("not json").result);

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("SysatraCrashManager").get(0);
        assertEquals(Log.ERROR, item.type);
        assertNotNull(item.throwable);
    }

    /** A host whose module is connected to the device */
    private ExampleHost connected() throws Exception {
        ExampleHost host = new ExampleHost();
        host.module.connectToDevice(DEVICE_REQUEST, new JsPromise());
        host.awaitEvent("bluetooth_device_connecting");
        host.awaitEvent("bluetooth_device_connected");
        return host;
    }

    /**
     * The broadcast the system sends when the device's bond state moves from previous to state.
     */
    private Intent bondChange(int previous, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /**
     * The broadcast the system sends when the adapter moves to the given state.
     */
    private static Intent stateChange(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }
}
