package com.belnodex.smartnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.activities.LoginActivity;
import com.belnodex.smartnet.helper.ApiServiceGenerator;
import com.belnodex.smartnet.helper.ApiServiceGenerator_for_plan;
import com.belnodex.smartnet.helper.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Runs the app from its login screen against a mock server whose replies a test sets by request
 * text (by path for the plan service); every request text is recorded in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String OPERATORS = "M:AIRTEL,RA\r\nM:BSNL,RB\r\nD:DISH TV,DD\r\nP:AIRTEL POSTPAID,PA\r\nUTILITY:BSES RAJDHANI,EB";
    protected static final MockResponse SERVER_ERROR = new MockResponse().setResponseCode(500);
    protected static final MockResponse DROPPED = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);

    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    /** Whole responses that take the place of a reply, by request text: an error status, a dropped connection. */
    protected final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    protected Application app;
    private MockWebServer server;

    /** Held, as the logging system keeps its loggers only weakly. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.WARNING);
    }

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test under Robolectric: earlier tests' screens would still listen.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DashBoardFragment.currentBalance = "";
        DashBoardFragment.mTxtCurrentBalance = null;
        replies.put("CB", "Your current Balance is 1000.00 Rs");
        replies.put("GIVEOPERATORS", OPERATORS);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String key = request.getPath().startsWith("/plan/") ? request.getPath() : field(request.getBody().readUtf8(), "request");
                requests.add(key);
                return responses.getOrDefault(key, new MockResponse().setBody(replies.getOrDefault(key, "Number not found")));
            }
        });
        server.start();
        ApiServiceGenerator.API_BASE_URL = server.url("/").toString();
        ApiServiceGenerator_for_plan.API_BASE_URL = server.url("/plan/").toString();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (server replies come back on it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the server has had the request and the app has had time to handle the reply. */
    protected void awaitRequest(String request) {
        await(() -> requests.contains(request));
        for (int i = 0; i < 50; i++) {
            await(() -> true);
            SystemClock.sleep(10);
        }
        await(() -> true);
    }

    protected void smsMode() {
        PrefUtils.saveToPrefs(app, "connectionType", "SMS");
        PrefUtils.saveToPrefs(app, "server_number", "9990001111");
    }

    protected static LoginActivity fillLogin(String id, String password, String pin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText_username, id);
        type(login, R.id.editText_password, password);
        type(login, R.id.pinEditText, pin);
        return login;
    }

    /** Logs in through the login screen and returns the dashboard it opens, its balance fetched. */
    protected DashBoardFragment logIn() {
        LoginActivity login = fillLogin("1001", "pass123", "1234");
        login.findViewById(R.id.btnLogIn).performClick();
        Intent dashboard = next(login);
        DashBoardFragment dash = Robolectric.buildActivity(DashBoardFragment.class, dashboard).setup().get();
        if (!PrefUtils.getFromPrefs(app, "connectionType", "").equals("SMS")) {
            await(() -> !DashBoardFragment.currentBalance.isEmpty());
        }
        return dash;
    }

    /** The next activity the given one starts, waiting for it. */
    protected static Intent next(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static <A extends Activity> A start(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void tapTile(DashBoardFragment dash, int position) {
        await(() -> true);
        RecyclerView grid = dash.findViewById(R.id.recyclerView);
        View tile = grid.getLayoutManager().findViewByPosition(position);
        assertNotNull("tile " + position, tile);
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> true);
    }

    /** The dialog fragment shown last. */
    protected static DialogFragment shownDialog(DashBoardFragment dash) {
        await(() -> true);
        List<Fragment> shown = dash.getSupportFragmentManager().getFragments();
        return (DialogFragment) shown.get(shown.size() - 1);
    }

    /** Waits until the text is the expected one (a reply is handled on the main looper). */
    protected static void assertEventually(String expected, Supplier<String> actual) {
        try {
            await(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, actual.get());
        }
    }

    /** Waits until the alert dialog shown last has this message. */
    protected static void assertAlert(String expected) {
        assertEventually(expected, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
        });
    }

    /** Clicks the button with its request answered by this response, and waits for the message shown. */
    protected void assertReported(View root, int button, String request, MockResponse response, String message) {
        responses.put(request, response);
        ShadowAlertDialog.reset();
        requests.clear();
        root.findViewById(button).performClick();
        awaitRequest(request);
        assertAlert(message);
    }

    /** Delivers an SMS to the app as the phone would: an SMS_RECEIVED broadcast of 3GPP PDUs. */
    protected void receiveSms(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        Object[] pdus = new Object[(body.length + 139) / 140];
        for (int i = 0; i < pdus.length; i++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // no SMSC; SMS-DELIVER; sender 9990001111 (national); PID 0; UCS-2; timestamp 17-12-2026 10:00:00
            pdu.write(new byte[]{0, 4, 10, (byte) 0x81, (byte) 0x99, 0x09, 0x00, 0x11, 0x11, 0, 8, 0x62, 0x21, 0x71, 0x01, 0, 0, 0}, 0, 18);
            int length = Math.min(140, body.length - i * 140);
            pdu.write(length);
            pdu.write(body, i * 140, length);
            pdus[i] = pdu.toByteArray();
        }
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
        await(() -> true);
    }
}
