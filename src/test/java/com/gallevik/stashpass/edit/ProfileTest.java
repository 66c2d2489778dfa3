package com.gallevik.stashpass.edit;

import static com.gallevik.stashpass.edit.EditSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.ProfileActivity;
import com.kochava.base.Tracker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import forms.FormSubmitTask;

/** ProfileActivity, which nothing starts: run by its intent. The form POST goes to a receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    HttpServer receiver;
    final BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);

    @Before
    public void startReceiver() throws Exception {
        Tracker.lastEvent = null;
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            posts.offer(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        FormSubmitTask.endpoint = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/forms/submit";
    }

    @After
    public void stopReceiver() {
        receiver.stop(0);
    }

    ProfileActivity submit(String email) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.profile_email)).setText(email);
        profile.findViewById(R.id.profile_continue_btn).performClick();
        idle();
        return profile;
    }

    @Test
    public void validEmailSendsEventAndFormThenMain() throws Exception {
        ProfileActivity profile = submit("ann@example.com");

        assertEquals("Email Submit", Tracker.lastEvent);
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertTrue(post, post.startsWith("POST application/json {\"fields\":[{\"name\":\"email\",\"value\":\"ann@example.com\"}"));
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void malformedEmailIsRefusedAndEmptySkips() throws Exception {
        for (String bad : new String[]{"ann@example", " ann@example.com"}) {
            int shown = ShadowDialog.getShownDialogs().size();
            ProfileActivity profile = submit(bad);
            assertEquals(bad, shown + 1, ShadowDialog.getShownDialogs().size());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(profile.getString(R.string.profile_valid_email_warning), message.getText().toString());
            assertNull(bad, shadowOf(profile).getNextStartedActivity());
        }

        ProfileActivity skipped = submit("");
        assertEquals(MainActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertNull(Tracker.lastEvent);
        assertNull(posts.poll(200, TimeUnit.MILLISECONDS));
    }
}
