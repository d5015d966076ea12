package com.sysatra.sefamaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysatra.sefamaccess.modules.BluetoothModule;
import com.sysatra.sefamaccess.modules.BluetoothPackage;
import com.sysatra.sefamaccess.modules.BluetoothServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example host: plays what React Native's JavaScript side and Android's service delivery do for the
 * module. It loads BluetoothPackage into a BridgeReactContext over the Robolectric application,
 * records each "bluetoothUpdate" event, binds the real BluetoothServiceImpl and hands it each
 * intent that the module starts. Robolectric's shadow adapter, device and socket play the device.
 */
public class ExampleHost {

    public final Application application = RuntimeEnvironment.getApplication();

    /** The data of each bluetoothUpdate event, in order */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public final BridgeReactContext reactContext = new BridgeReactContext(application) {
        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
                if ("bluetoothUpdate".equals(eventName)) {
                    events.add((String) data);
                }
            };
            return jsInterface.cast(emitter);
        }
    };

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public final BluetoothServiceImpl service = Robolectric.buildService(BluetoothServiceImpl.class).create().get();

    public final List<NativeModule> modules;

    public final BluetoothModule module;

    public ExampleHost() {
        // The service keeps the adapter of its first use; Robolectric makes a new one for each test
        ReflectionHelpers.setStaticField(BluetoothServiceImpl.class, "mAdapter", BluetoothAdapter.getDefaultAdapter());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(application, BluetoothServiceImpl.class),
                new ComponentName(application, BluetoothServiceImpl.class), service.onBind(null));
        reactContext.onHostResume(activity);

        modules = new BluetoothPackage().createNativeModules(reactContext);
        module = (BluetoothModule) modules.get(0);
        deliver();
    }

    /** Hands each intent that the module started to the service, then runs the main thread's work. */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getExtras() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first event of that type, waiting up to five seconds for the service's threads. */
    public JsonNode awaitEvent(String type) throws Exception {
        return awaitEvents(type, 1).get(0);
    }

    /** The events of that type once there are at least count of them, waiting up to five seconds. */
    public List<JsonNode> awaitEvents(String type, int count) throws Exception {
        for (int i = 0; i < 500; i++) {
            deliver();
            List<JsonNode> found = new ArrayList<>();
            for (String event : events) {
                JsonNode json = new ObjectMapper().readTree(event);
                if (type.equals(json.get("type").asText())) {
                    found.add(json);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(count + " " + type + " events expected in " + events);
    }

    /** Sends a command from JavaScript and returns its promise once the service has answered. */
    public JsPromise sendCommand(String command) {
        JsPromise promise = new JsPromise();
        module.sendCommand(command, promise);
        deliver();
        return promise;
    }

    /** A JavaScript promise: its result reads "resolved" or "rejected code: message". */
    public static class JsPromise implements Promise {
        public volatile String result;

        @Override public void resolve(Object value) { result = "resolved"; }
        @Override public void reject(String code, String message) { reject(code, message, null, null); }
        @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
        @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
        @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
        @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
        @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
        @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
        @Override public void reject(String message) { reject(null, message, null, null); }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            result = "rejected " + code + ": " + (message != null ? message : throwable);
        }
    }
}
