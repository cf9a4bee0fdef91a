package com.lorsavan.systemnetstatus;

import static com.lorsavan.systemnetstatus.TestSupport.clearJsCalls;
import static com.lorsavan.systemnetstatus.TestSupport.jsCalls;
import static com.lorsavan.systemnetstatus.TestSupport.send;
import static com.lorsavan.systemnetstatus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geodetic stations of the DGM map, coloured by their newest post, and the 7 nearest to a map click. */
@RunWith(RobolectricTestRunner.class)
public class DgmTest extends TestSupport.AppTest {

    private static final Pattern STATION = Pattern.compile("addDGMstation\\('[^']*','(\\d+)',[^,]+,[^,]+,('#\\w+')\\)");
    private static final Pattern LINE = Pattern.compile("drawDistLine\\('(\\d+\\.\\d)&nbspкм',50.45,30.52,50\\.\\d+,30\\.\\d+,'#\\w+'\\)");

    /** Sends the page's bounds change and returns gid -> colour of the stations the map then gets. */
    private static Map<String, String> stationsForBounds(String bounds) {
        clearJsCalls();
        send(new Intent(Const.leafletBoundsChange).putExtra("leaf_bnds_change", bounds));
        waitFor("stations drawn", () -> !jsCalls("jsSpinOff").isEmpty());
        Map<String, String> res = new TreeMap<>();
        for (String call : jsCalls("addDGMstation")) {
            Matcher m = STATION.matcher(call);
            assertTrue(call, m.matches());
            res.put(m.group(1), m.group(2));
        }
        return res;
    }

    @Test
    public void boundsChangeDrawsStationsInViewAndClickDrawsSevenNearest() {
        open(R.id.drawer_dgm);
        // 1101 and 1105 also have an older post of another state; 1104 has none (or only "not visited" ones)
        Map<String, String> expected = new TreeMap<>(Map.of("1101", Const.red, "1102", Const.yellow, "1103", Const.green,
                "1104", Const.grey, "1105", Const.green, "1106", Const.yellow, "1107", Const.red));
        assertEquals(expected, stationsForBounds("50.25,50.65,30.2,30.85,10"));
        // zoom 12: a box of the zoom-11 size around the view, which leaves out 1106 and 1107
        expected.keySet().removeAll(List.of("1106", "1107"));
        assertEquals(expected, stationsForBounds("50.44,50.46,30.50,30.54,12"));

        // with all 12 stations in view, a click in Kyiv draws lines to its 7 stations, nearest first
        assertEquals(12, stationsForBounds("44.0,53.0,22.0,41.0,6").size());
        clearJsCalls();
        send(new Intent(Const.leafletOnMapClick).putExtra("latlon", "LatLng(50.45, 30.52)"));
        waitFor("distance lines", () -> jsCalls("drawDistLine").size() == 7);
        List<String> lines = jsCalls("drawDistLine");
        assertEquals("drawDistLine('0.1&nbspкм',50.45,30.52,50.4512,30.5208,'#00AB84')", lines.get(0));
        double last = 0;
        for (String line : lines) {
            Matcher m = LINE.matcher(line);
            assertTrue(line, m.matches() && Double.parseDouble(m.group(1)) >= last);
            last = Double.parseDouble(m.group(1));
        }
    }

    @Test
    public void ndigkGreysOtherStatesAndReportsAServerError() {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Const.ndigkStationsReceived);
        filter.addAction(Const.anyServerConnectionError);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);

        // Poltava (1205) alone in the box; its newest post is "not visited"
        NDIGK ndigk = new NDIGK(app);
        ndigk.goRoundAndRound(34.4, 34.7, 49.5, 49.7, 10);
        waitFor("stations", () -> !got.isEmpty());
        assertEquals(List.of(Const.ndigkStationsReceived), got);
        assertEquals(1205, ndigk.getStations().get(0).getGid());
        assertEquals(Const.grey, ndigk.getStations().get(0).getColor());

        // the same request answered with 404 by a server without this service
        got.clear();
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 61395)));
        try {
            ndigk.goRoundAndRound(34.4, 34.7, 49.5, 49.7, 10);
            waitFor("error", () -> !got.isEmpty());
        } finally {
            ProxySelector.setDefault(saved);
        }
        assertEquals(List.of(Const.anyServerConnectionError), got);
    }
}
