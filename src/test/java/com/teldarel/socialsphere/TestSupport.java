package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseUser;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: waiting for the app's background work, names unique per run, and what the
 * local backend's push, mail and SMS stand-ins recorded (stubs/server/run/KIND.jsonl), and the server's
 * own view of its data.
 */
public class TestSupport
{
    /** Runs the main looper until the condition holds, failing after a bound. */
    public static void idleUntil(String what, Callable<Boolean> condition)
    {
        // The limit is 30 seconds. The timeout test comes after the condition, so the condition is
        // checked once more after the deadline before the test fails.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // The pause between rounds gives the app's background threads time to post their
                // results.
                Thread.sleep(20);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the given one starts, once it has started one. */
    public static Intent nextStarted(final Activity activity, String what)
    {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so it is kept in next[0] rather
        // than fetched again.
        idleUntil(what, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The button (or other text view) on screen with this text, for views that have no id. */
    public static View button(Activity activity, String text)
    {
        View view = shownViewWithText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no view shows " + text);
        }
        return view;
    }

    public static View shownViewWithText(View view, String text)
    {
        // A hidden view and everything under it are skipped. The first match found depth-first is
        // returned.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares characters only, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownViewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String unique(String prefix)
    {
        // The prefix is followed by the clock's last 8 digits and a random 0 to 999. At
        // 1234567890123 ms with 42 drawn, "Offline" gives "Offline6789012342".
        return prefix + System.currentTimeMillis() % 100000000 + (int) (Math.random() * 1000);
    }

    /** Reads from the local Parse server with its master key, as an administrator checks data. */
    public static JSONObject serverGet(String path) throws Exception
    {
        // The master key lets this read bypass the permissions the app's own users are held to.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "LOCAL_MASTER_KEY");
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Test setup: signs up a new account (first name "Ann", last name given) and, unless it is to
     * stay signed in, logs it out again, leaving a fresh anonymous user. Its e-mail is its username.
     */
    public static ParseUser newAccount(String password, boolean staySignedIn) throws ParseException
    {
        // The e-mail doubles as the username and is unique per run.
        String email = unique("ann.") + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("firstName", "Ann");
        user.put("lastName", "Lee");
        user.signUp();
        // After logOut, the current user is a fresh anonymous one.
        if (!staySignedIn) {
            ParseUser.logOut();
        }
        return user;
    }

    /** The view of the activity showing this text (or content description), as a person finds it. */
    public static View viewWithText(Activity activity, CharSequence text)
    {
        ArrayList<View> found = new ArrayList<>();
        // Matches both shown text and content descriptions. The first match is returned, and the
        // test fails when there is none.
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) {
            fail("no view shows " + text);
        }
        return found.get(0);
    }

    /** A small JPEG picture of one colour. */
    public static byte[] jpeg(int color)
    {
        // 64 by 64 pixels, written as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Lines recorded by the backend's stand-in of one kind: push, mail or sms. */
    public static List<JSONObject> records(String kind) throws Exception
    {
        List<JSONObject> list = new ArrayList<>();
        File file = new File(runDir(), kind + ".jsonl");
        // A missing file means nothing was recorded yet. Blank lines are skipped.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    list.add(new JSONObject(line));
                }
            }
        }
        return list;
    }

    /** Where the running server records: its own checkout's stubs/server/run, as it reports it. */
    private static String runDir() throws Exception
    {
        // Asked of the server once per test run, then cached in the static field.
        if (runDir == null) {
            try (InputStream in = new URL("http://127.0.0.1:1337/stub/info").openStream()) {
                runDir = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getString("runDir");
            }
        }
        return runDir;
    }

    private static String runDir;

    /**
     * A second person on another phone: a user of the local backend who talks to it through its
     * REST API with their own session, leaving the app's signed-in user alone.
     */
    public static class OtherUser
    {
        public final String objectId;
        public final String sessionToken;
        public final String firstName;
        public final String lastName;

        private OtherUser(JSONObject user, String firstName, String lastName) throws Exception
        {
            this.objectId = user.getString("objectId");
            this.sessionToken = user.getString("sessionToken");
            this.firstName = firstName;
            this.lastName = lastName;
        }

        /** Signs up a new user with a unique e-mail, as the sign-up screen does. */
        public static OtherUser signUp(String firstName, String lastName) throws Exception
        {
            // Every user made here gets the same password.
            String email = unique(firstName.toLowerCase()) + "@example.com";
            JSONObject user = request("POST", "users", null, new JSONObject().put("username", email)
                    .put("email", email).put("password", "secret1").put("firstName", firstName).put("lastName", lastName));
            return new OtherUser(user, firstName, lastName);
        }

        public static JSONObject pointer(String className, String objectId) throws Exception
        {
            return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
        }

        public JSONObject me() throws Exception
        {
            return pointer("_User", objectId);
        }

        /** Saves a new row of the class; returns the server's answer (objectId, createdAt). */
        public JSONObject create(String className, JSONObject fields) throws Exception
        {
            return request("POST", "classes/" + className, sessionToken, fields);
        }

        public JSONObject update(String className, String objectId, JSONObject fields) throws Exception
        {
            return request("PUT", "classes/" + className + "/" + objectId, sessionToken, fields);
        }

        /** Joins an album by its share code, as the join field does (verifyShareCode, giveAccessToSphere). */
        public void join(String shareCode) throws Exception
        {
            // The album's objectId is read from the second entry of the result array.
            JSONArray verified = request("POST", "functions/verifyShareCode", sessionToken,
                    new JSONObject().put("code", shareCode)).getJSONArray("result");
            request("POST", "functions/giveAccessToSphere", sessionToken, new JSONObject()
                    .put("sphereId", verified.getJSONObject(1).getString("objectId")).put("writePermission", true));
        }

        /** Installs the app on this user's phone: an installation the backend can push to. */
        public void installApp() throws Exception
        {
            // Each call uses a new random installationId, so each call registers a further
            // installation for this user.
            request("POST", "installations", sessionToken, new JSONObject().put("deviceType", "android")
                    .put("installationId", java.util.UUID.randomUUID().toString()).put("user", me()));
        }

        /** Uploads a JPEG file; returns it as a field value. */
        public JSONObject upload(String fileName, byte[] jpeg) throws Exception
        {
            // The field value refers to the name the server answers with, not to fileName.
            String name = send(open("POST", "files/" + fileName, sessionToken, "image/jpeg"), jpeg).getString("name");
            return new JSONObject().put("__type", "File").put("name", name);
        }

        /** Uploads a picture and sets it as this user's profile picture. */
        public void setProfileImage(byte[] jpeg) throws Exception
        {
            request("PUT", "users/" + objectId, sessionToken, new JSONObject().put("profileImage", upload("profile.jpg", jpeg)));
        }

        private static JSONObject request(String method, String path, String session, JSONObject body) throws Exception
        {
            return send(open(method, path, session, "application/json"), body.toString().getBytes(StandardCharsets.UTF_8));
        }

        private static HttpURLConnection open(String method, String path, String session, String type) throws Exception
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            connection.setRequestProperty("X-Parse-Client-Key", "YOUR_PARSE_CLIENT_KEY");
            // A session token is sent only when one is given. signUp sends none.
            if (session != null) {
                connection.setRequestProperty("X-Parse-Session-Token", session);
            }
            connection.setRequestProperty("Content-Type", type);
            // Every request here writes a body, so output is always enabled.
            connection.setDoOutput(true);
            return connection;
        }

        private static JSONObject send(HttpURLConnection connection, byte[] body) throws Exception
        {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // An error status is read from the error stream. It then throws with the method, the
            // URL and the server's answer.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            String text = answer.toString("UTF-8");
            if (status >= 400) {
                throw new IllegalStateException(connection.getRequestMethod() + " " + connection.getURL() + ": " + text);
            }
            return new JSONObject(text);
        }
    }
}
