package net.fenmeno.roost;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private JSONArray queue() throws Exception {
        return new JSONArray(ctx.getSharedPreferences("roost_reports", Context.MODE_PRIVATE).getString("q", "[]"));
    }

    @Test
    public void caughtErrorsAreQueuedCleanAndTheNewest30Kept() throws Exception {
        Reporter.caught(ctx, new IllegalStateException("GET https://www.wayfair.com/p/a.html?piid=9&s=x#r failed,"
                + " Authorization: Bearer tk_secret"), "ntfy https://ntfy.sh/t?auth=k");
        JSONObject r = queue().getJSONObject(0);
        assertEquals("caught", r.getString("kind"));
        assertEquals("java.lang.IllegalStateException: GET https://www.wayfair.com/p/a.html?[removed] failed,"
                + " Authorization: Bearer [removed]", r.getString("message"));
        assertEquals("ntfy https://ntfy.sh/t?[removed]", r.getString("context"));

        for (int i = 1; i <= 30; i++) Reporter.caught(ctx, new RuntimeException("n" + i), "loop");
        JSONArray q = queue();
        assertEquals(30, q.length());
        assertEquals("java.lang.RuntimeException: n1", q.getJSONObject(0).getString("message"));
        assertEquals("java.lang.RuntimeException: n30", q.getJSONObject(29).getString("message"));
    }
}
