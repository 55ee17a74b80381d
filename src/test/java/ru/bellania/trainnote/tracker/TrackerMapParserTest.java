package ru.bellania.trainnote.tracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** EMap's readers of the imported map files. */
@RunWith(RobolectricTestRunner.class)
public class TrackerMapParserTest {

    private Context context;
    private String dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = context.getDir("emap", Context.MODE_PRIVATE).getPath() + "/";
        EMap.createFilesIfNotExists(dir);
    }

    private void write(String file, String xml) throws Exception {
        try (FileOutputStream out = new FileOutputStream(dir + file)) {
            out.write(xml.getBytes("UTF-8"));
        }
    }

    private static String objects(String wpts) {
        return "<objects><sector id=\"1\">" + wpts + "</sector></objects>";
    }

    private static String wpt(int type, String name, int coordinate, int length, int speed) {
        return "<wpt><type>" + type + "</type><name>" + name + "</name><coordinate>" + coordinate
                + "</coordinate><length>" + length + "</length><speed>" + speed + "</speed></wpt>";
    }

    @Test
    public void emptyMapIsReportedOnTheTrackerScreen() {
        assertEquals("ЭК пуста", new WorkLocationManager(null, new EMap(context)).getError());
    }

    /** Way 1 is the odd track, way 2 the even one; "n" files hold the wrong-direction objects. */
    @Test
    public void wayObjectFileFollowsWayNumberAndDirection() throws Exception {
        for (String file : new String[]{"1", "1n", "2n", "2"}) {
            write(file + ".xml", objects(wpt(1, file, 200, 800, 0)));
        }
        EMap map = new EMap(context);
        map.setCurrentSector(1);
        String[][] cases = {{"1", "true", "1n"}, {"1", "false", "1"}, {"2", "true", "2"}, {"2", "false", "2n"}};
        for (String[] c : cases) {
            map.setWayNumber(Integer.parseInt(c[0]));
            map.setEven(Boolean.parseBoolean(c[1]));
            assertEquals(c[2], map.getCurrentSectorActiveStationList().get(0).getName());
        }
    }

    /** An unknown type code is skipped; the limit after it, in unindented XML, still loads (63 km/h reads as 60). */
    @Test
    public void unknownObjectTypeIsSkippedWithoutLosingTheNextObject() throws Exception {
        write("1.xml", objects(wpt(9, "переезд", 100, 0, 0) + wpt(3, "60", 1500, 1000, 63)));
        EMap map = new EMap(context);
        map.setCurrentSector(1);
        map.setWayNumber(1);
        map.setEven(false);
        assertEquals(1, map.getCurrentSectorActiveWayObjectsMap().size());
        assertEquals(60, map.getCurrentSectorActiveSpeedLimits().get(0).getSpeed());
    }

    /** Profile points are cut at 100 m picket boundaries. */
    @Test
    public void profileIsSplitAtPickets() throws Exception {
        write("profile.xml", "<points><sector id=\"1\"><pt><start>250</start><len>330</len><grad>4.5</grad></pt></sector></points>");
        ArrayList<ProfilePoint> points = new EMap(context).getSectorProfilePoints(1);
        int[][] expected = {{250, 50}, {300, 100}, {400, 100}, {500, 80}};
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).getStartKm());
            assertEquals(expected[i][1], points.get(i).getSectorLength());
        }
    }
}
