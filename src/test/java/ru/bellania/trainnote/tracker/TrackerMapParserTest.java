package ru.bellania.trainnote.tracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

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
        // Paths are built by appending file names, hence the trailing slash.
        dir = context.getDir("emap", Context.MODE_PRIVATE).getPath() + "/";
        // EMap reads these files on construction, so they must exist before each test.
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

    /** A km point of data.xml, given in metres north and east of 55° N 37° E. */
    private static String kmPoint(double north, double east, int ord) {
        // 0.0156792 degrees of longitude per kilometre at 55° N: 1000 m east gives 37.0156792.
        return "<wpt><lat>" + (55 + north * 0.0089932 / 1000) + "</lat><lon>" + (37 + east * 0.0156792 / 1000)
                + "</lon><ord>" + ord + "</ord></wpt>";
    }

    private static Location fix(double north, double east) {
        Location location = new Location("gps");
        location.setLatitude(55 + north * 0.0089932 / 1000);
        location.setLongitude(37 + east * 0.0156792 / 1000);
        return location;
    }

    private static WorkLocationManager tracking(EMap map) {
        // A listener that ignores every call: the tests read the manager's own state.
        return new WorkLocationManager(new TrackerFragment.LineCoordinateChangeListener() {
            @Override
            public void changeLineCoordinate(int newLineCoordinate) { }

            @Override
            public void init() { }
        }, map);
    }

    @Test
    public void emptyMapIsReportedOnTheTrackerScreen() {
        // A null listener is enough where only the error text is read.
        assertEquals("ЭК пуста", new WorkLocationManager(null, new EMap(context)).getError());
    }

    /** Way 1 is the odd track, way 2 the even one; "n" files hold the wrong-direction objects. */
    @Test
    public void wayObjectFileFollowsWayNumberAndDirection() throws Exception {
        // Each file's one station is named after the file, so the name shows which file was read.
        for (String file : new String[]{"1", "1n", "2n", "2"}) {
            write(file + ".xml", objects(wpt(1, file, 200, 800, 0)));
        }
        EMap map = new EMap(context);
        map.setCurrentSector(1);
        // Each case gives way, even flag and the file that must be read.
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
        // Type 9 is not a known type; speed 63 reads as 60.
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
        // 250 + 330 ends at 580: pieces 250-300, 300-400, 400-500 and 500-580.
        int[][] expected = {{250, 50}, {300, 100}, {400, 100}, {500, 80}};
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).getStartKm());
            assertEquals(expected[i][1], points.get(i).getSectorLength());
        }
    }

    /** A limit with an empty field still loads; the field reads as 0. */
    @Test
    public void tempLimitWithAnEmptyFieldLoads() throws Exception {
        write("speed.xml", "<wpt><name>25</name><coordinate>3200</coordinate><length>400</length><speed>25</speed>"
                + "<sector>1</sector><start_km>4</start_km><start_pk>3</start_pk><end_km>4</end_km><end_pk></end_pk></wpt>");
        TempSpeedLimit limit = new EMap(context).getTempSpeedLimits().get(0);
        assertEquals(25, limit.getSpeed());
        assertEquals(0, limit.getEndPk());
    }

    /** Same-name stations merge into the first one, past a signal between them; the signal keeps its length. */
    @Test
    public void sameNameStationsMergeIntoTheFirst() throws Exception {
        // Stations of 100 m each at 200, 300 and 400 merge into one from 200 to 500, 300 m long.
        write("1.xml", objects(wpt(1, "Альфа", 200, 100, 0) + wpt(2, "Ч1", 250, 0, 0)
                + wpt(1, "Альфа", 300, 100, 0) + wpt(1, "Альфа", 400, 100, 0)));
        EMap map = new EMap(context);
        map.setCurrentSector(1);
        map.setEven(false);
        assertEquals(1, map.getCurrentSectorActiveStationList().size());
        assertEquals(300, map.getCurrentSectorActiveStationList().get(0).getLength());
        // Entry 1 is the signal; its length stays 0.
        assertEquals(0, map.getCurrentSectorActiveWayObjectsMap().get(1).getLength());
    }

    /** An object outside any sector is skipped, and a cut-off way-object file leaves the later files in place. */
    @Test
    public void badWayObjectFilesLoseOnlyTheirOwnObjects() throws Exception {
        // Sector 0 is outside the sectors, so "ноль" is dropped while sector 1 of the same file
        // loads.
        write("1.xml", "<objects><sector id=\"0\">" + wpt(1, "ноль", 100, 0, 0) + "</sector><sector id=\"1\">"
                + wpt(1, "1", 200, 800, 0) + "</sector></objects>");
        // Cut off mid-object: this file's objects are lost, "2.xml" still loads.
        write("1n.xml", "<objects><sector id=\"1\"><wpt><type>1");
        write("2.xml", objects(wpt(1, "2", 200, 800, 0)));
        EMap map = new EMap(context);
        map.setCurrentSector(1);
        map.setWayNumber(1);
        map.setEven(false);
        assertEquals("1", map.getCurrentSectorActiveStationList().get(0).getName());
        map.setWayNumber(2);
        map.setEven(true);
        assertEquals("2", map.getCurrentSectorActiveStationList().get(0).getName());
    }

    /** The second point is the nearest neighbour (200 m north), not a farther point of a curve. */
    @Test
    public void locationIsFoundBetweenTheTwoNearestPoints() throws Exception {
        // The third point is 600 m east of the second, so its ord is 200 + 600 = 800.
        write("data.xml", "<data><sector id=\"1\">" + kmPoint(0, 0, 0) + kmPoint(200, 0, 200)
                + kmPoint(200, 600, 800) + "</sector></data>");
        WorkLocationManager tracking = tracking(new EMap(context));
        tracking.gpsLocationChanged(fix(80, 0));
        assertEquals(80, tracking.getCurrentLineCoordinate(), 1);
    }

    /**
     * After a sideways jump off the line finds no point, the next fix that passes the end point
     * steps on to the next point of the same sector, not into sector 2.
     */
    @Test
    public void failedSearchKeepsTheSectorOfTheOldPoints() throws Exception {
        // Sector 2 lies 64 km east, far from every fix below.
        write("data.xml", "<data><sector id=\"1\">" + kmPoint(0, 0, 0) + kmPoint(1000, 0, 1000) + kmPoint(2000, 0, 2000)
                + kmPoint(3000, 0, 3000) + "</sector><sector id=\"2\">" + kmPoint(0, 64000, 0) + kmPoint(1000, 64000, 1000)
                + "</sector></data>");
        WorkLocationManager tracking = tracking(new EMap(context));
        tracking.gpsLocationChanged(fix(1400, 0));
        // 700 m east of the line: no point is found and the error is set.
        tracking.gpsLocationChanged(fix(1900, 700));
        assertEquals("Не удалось определить местоположение", tracking.getError());
        // Still 700 m east, but past the 2000 m point: tracking goes on between 2000 and 3000 of
        // sector 1.
        tracking.gpsLocationChanged(fix(2100, 700));
        assertEquals(2100, tracking.getCurrentLineCoordinate(), 2);
    }
}
