/*
 * Loads a track map from XML files into per-sector sparse arrays and answers queries for the
 * current sector, way number and direction. createFilesIfNotExists sets the static file paths and
 * creates any missing files, and the constructors read those paths, so it must run first.
 * Construction parses the profile and km-point files, then the four way object files, deriving
 * per-sector station and speed limit lists from each. It then reads the temporary speed limits and
 * cuts profile points into 100 m pieces. Later getters pick one of the four way object sets from
 * wayNumber and the even flag, and one sector from currentSector, both set by callers.
 */
package ru.bellania.trainnote.tracker;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.bellania.trainnote.util.AppUtils;

public class EMap {

    private static final int SECTOR_LENGTH = 100; //в метрах
    /**
     * These paths are null until createFilesIfNotExists fills them, and both constructors read
     * them.
     */
    public static String DATA_FILE;
    public static String SPEED_LIMIT_FILE;
    public static String PROFILE_FILE;
    /**
     * Four way object files in the order 1, 1n, 2n, 2; a file's position is the index getActiveId
     * returns into wayObjectMaps, stationList and speedLimitsList.
     */
    public static ArrayList<String> WAY_OBJECT_FILES;
    private static EMap instance;
    /**
     * True only when both the profile and km-point files parsed without an exception; the way
     * object and temporary limit files do not affect it.
     */
    private final boolean initialized;
    /**
     * Largest sector id seen in the km-point file; stays 0 if no id is greater.
     */
    private int maxSector = 0;
    /**
     * Starts at 90 and only grows, so a map whose limits are all lower still reports 90.
     */
    private int maxSpeed = 90;
    private int wayNumber = 1; // 1 - нечетный путь b 2 -четный
    /**
     * Key into the per-sector sparse arrays; the sector getters return null for an id with no
     * entry.
     */
    private int currentSector = 0;
    private boolean even = true; //направление движения
    /**
     * Sector id to km points from the data file; only ids above 0 get a list.
     */
    private final SparseArray<ArrayList<KmPoint>> kmPointsArray = new SparseArray<>();
    /**
     * Sector id to profile points as read, including sector 0.
     */
    private final SparseArray<ArrayList<ProfilePoint>> profilePointsArray = new SparseArray<>();
    /**
     * Same sectors after initProfile has cut each point at the 100 m marks.
     */
    private final SparseArray<ArrayList<ProfilePoint>> sectoredProfilePointsArray = new SparseArray<>();
    /**
     * One entry per way object file in WAY_OBJECT_FILES order; stationList and speedLimitsList are
     * filled alongside, so one index means one file in all three.
     */
    private final ArrayList<SparseArray<ArrayList<WayObject>>> wayObjectMaps = new ArrayList<>();
    private final ArrayList<SparseArray<ArrayList<Station>>> stationList = new ArrayList<>();
    private final ArrayList<SparseArray<ArrayList<SpeedLimit>>> speedLimitsList = new ArrayList<>();
    /**
     * Kept ordered by line coordinate for the current direction through sortLimitList.
     */
    private final ArrayList<TempSpeedLimit> tempSpeedLimits = new ArrayList<>();


    /**
     * Order matters: initProfile reads the lists that serializeProfile fills, and the single &
     * makes the km-point file parse even when the profile parse fails.
     */
    public EMap(Context context) {
        initialized = serializeProfile(PROFILE_FILE) & serializeMap(DATA_FILE);
        serializeOtherObject();
        serializeTempSpeedLimits();
        initProfile();
    }

    /**
     * Loads the same files in the same order as the public constructor.
     */
    EMap() {
        initialized = serializeProfile(PROFILE_FILE) & serializeMap(DATA_FILE);
        serializeOtherObject();
        serializeTempSpeedLimits();
        initProfile();
    }

    /**
     * Points the static paths at fixed names under dir and creates any file that is missing. dir
     * is joined by plain concatenation, so it needs its trailing separator: "/a/b/" gives
     * "/a/b/data.xml". The paths are set before any file is touched, so they stay set even if a
     * later create throws.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void createFilesIfNotExists(String dir) throws IOException {
        File data = new File(dir + "data.xml");
        File profile = new File(dir + "profile.xml");
        File speedLimit = new File(dir + "speed.xml");

        ArrayList<String> files = new ArrayList<>();
        files.add(dir + "1.xml");
        files.add(dir + "1n.xml");
        files.add(dir + "2n.xml");
        files.add(dir + "2.xml");

        WAY_OBJECT_FILES = files;
        EMap.DATA_FILE = data.toString();
        EMap.PROFILE_FILE = profile.toString();
        EMap.SPEED_LIMIT_FILE = speedLimit.toString();


        // An existing file is never overwritten; a newly created one is left empty.
        if (!data.exists() && data.createNewFile()) {
            FileOutputStream fs = new FileOutputStream(data, false);
            fs.close();
        }

        // Only the profile file gets a starter document: one sector with id 0 and no points, which
        // processParsingProfile reads into one empty list.
        if (!profile.exists() && profile.createNewFile()) {
            FileOutputStream fos = new FileOutputStream(profile, false);
            String emptyProfile = "<?xml version=\"1.0\"?>\n" +
                    "<points>\n" +
                    "\t<sector id=\"0\">\n" +
                    "\t</sector>\n" +
                    "</points>";
            fos.write(emptyProfile.getBytes());
            fos.close();
        }

        if (!speedLimit.exists() && speedLimit.createNewFile()) {
            FileOutputStream speedLimitStream = new FileOutputStream(speedLimit, false);
            speedLimitStream.close();
        }

        for (String file : files) {
            File wayObjectFile = new File(file);
            if (!wayObjectFile.exists() && wayObjectFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(wayObjectFile, false);
                fos.close();
            }
        }
    }

    /**
     * Any failure is only printed, so tempSpeedLimits keeps whatever was read before the
     * exception.
     */
    private void serializeTempSpeedLimits() {
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            InputStream in_s = new FileInputStream(SPEED_LIMIT_FILE);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);
            processParsingTempSpeedLimits(parser);
            in_s.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each way object file into a sector map and derives from it a sector map of stations
     * and one of speed limits. All three are appended to their lists, so index i matches the i-th
     * file. One parser is reused for every file, and each setInput starts it on the next stream.
     */
    private void serializeOtherObject() {
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            for (int i = 0; i < WAY_OBJECT_FILES.size(); i++) {
                String wayObjectFile = WAY_OBJECT_FILES.get(i);
                // An empty or unreadable file gets empty lists, so the indexes of later files stay
                // in step.
                SparseArray<ArrayList<WayObject>> allsectorsSpecificWayObjectMap = new SparseArray<>();
                try (InputStream in_s = new FileInputStream(wayObjectFile)) {
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in_s, null);

                    allsectorsSpecificWayObjectMap = processParsingObjects(parser);
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }

                Log.d("MyTag", "size all objects : " + allsectorsSpecificWayObjectMap.size());

                SparseArray<ArrayList<Station>> stations = new SparseArray<>();
                wayObjectMaps.add(allsectorsSpecificWayObjectMap);

                SparseArray<ArrayList<SpeedLimit>> speedLimits = new SparseArray<>();


                // keyAt walks sectors in ascending key order, so the append calls below add keys
                // in rising order.
                for (int j = 0; j < allsectorsSpecificWayObjectMap.size(); j++) {
                    int key = allsectorsSpecificWayObjectMap.keyAt(j);
                    ArrayList<WayObject> curSector = allsectorsSpecificWayObjectMap.valueAt(j);

                    ArrayList<Station> aList = new ArrayList<>();
                    ArrayList<Station> duplicatedList = new ArrayList<>();
                    ArrayList<SpeedLimit> aLimitList = new ArrayList<>();

                    // The last station kept in this sector; other object types between stations do
                    // not reset it.
                    Station curStation = null;

                    for (int k = 0; k < curSector.size(); k++) {
                        WayObject object = curSector.get(k);
                        if (object instanceof Station) {
                            // Consecutive stations with the same name in a sector are merged: the
                            // earlier one keeps its place and gains the later ones' lengths.
                            if (curStation != null && object.getName().equals(curStation.getName())) { //если имя проверяемой станции равно имени предыдущей станции
                                duplicatedList.add((Station) object); //то добавляем в спмсок с повторами
                                // curStation is the same object stored in wayObjectMaps, so the
                                // longer length shows there too; two stations named A of 300 and
                                // 200 leave one A of 500.
                                curStation.setLength(curStation.getLength() + object.getLength()); //выставляем длину предыдущей станции
                            } else {
                                aList.add((Station) object);
                                curStation = (Station) object;
                            }
                        }
                        if (object instanceof SpeedLimit) {
                            aLimitList.add((SpeedLimit) object);
                        }
                    }

                    aList.removeAll(duplicatedList); //удаляем дубликаты с одинаковым именем

                    // Every sector of the way object map gets a station list and a speed limit
                    // list, empty when it has none.
                    stations.append(key, aList);
                    speedLimits.append(key, aLimitList);

                }
                stationList.add(stations);
                speedLimitsList.add(speedLimits);
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when the file parses without an exception; an early return inside
     * processParsingProfile still counts as success.
     */
    private boolean serializeProfile(String profileFile) {
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            InputStream in_s = new FileInputStream(profileFile);
            parser.setInput(in_s, null);
            processParsingProfile(parser);
            in_s.close();
            return true;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern for the km-point file; a parse that stops at a wpt outside any sector above 0
     * still returns true.
     */
    private boolean serializeMap(String file) {
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            File mapFile = new File(file);
            InputStream in_s = new FileInputStream(mapFile);

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);

            processParsingMap(parser);
            in_s.close();
            return true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads sectors of wpt points with lat, lon and ord children into kmPointsArray. A sector
     * without an id attribute keeps the previous tag, and a repeated id replaces its earlier list,
     * since SparseArray.append falls back to put for a key that is not larger than all existing
     * keys.
     */
    private void processParsingMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        int tag = 0;
        KmPoint currentKmPoint = null;
        ArrayList<KmPoint> tempKmPoint;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {
                if ("sector".equals(name)) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                            tag = AppUtils.getIntFromString(parser.getAttributeValue(i));
                            maxSector = Math.max(maxSector, tag);
                        }
                    }
                    if (tag > 0) {
                        kmPointsArray.append(tag, new ArrayList<KmPoint>());
                    }
                }

                if ("wpt".equals(name)) {
                    currentKmPoint = new KmPoint(); // на данном этапе раздела
                    tempKmPoint = kmPointsArray.get(tag);
                    // A wpt before any sector with an id above 0 ends the whole parse, so later
                    // sectors are not read.
                    if (tempKmPoint == null) {
                        return;
                    }
                    tempKmPoint.add(currentKmPoint);

                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attr = parser.getAttributeName(i);
                        if (attr != null && attr.equalsIgnoreCase("beg")) {
                            currentKmPoint.setBeginFlag(parser.getAttributeValue(i));
                        }
                    }
                } else if ("lat".equals(name)) {
                    // Values go to the latest wpt, even one already closed, and are dropped before
                    // the first wpt.
                    if (currentKmPoint != null) {
                        currentKmPoint.setLat(parser.nextText());
                    }
                } else if ("lon".equals(name)) {
                    if (currentKmPoint != null) {
                        currentKmPoint.setLon(parser.nextText());
                    }
                } else if ("ord".equals(name)) {
                    if (currentKmPoint != null) {
                        currentKmPoint.setOrdinate(parser.nextText());
                    }
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Fills profilePointsArray with pt entries and their start, len and grad values. Unlike
     * processParsingMap, a list is made for every sector id, including 0, so the starter profile
     * file yields one empty sector.
     */
    private void processParsingProfile(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        ProfilePoint currentPoint = null;
        ArrayList<ProfilePoint> searchObjArray;
        int tag = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {
                if ("sector".equals(name)) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                            tag = AppUtils.getIntFromString(parser.getAttributeValue(i));
                        }
                    }
                    // берем конкретный раздел пути
                    profilePointsArray.append(tag, new ArrayList<ProfilePoint>());
                }

                if ("pt".equals(name)) { //если нашли тег профильной точки, то начинаем создавать новый екземпляр конкретный профильной точки
                    currentPoint = new ProfilePoint();
                    searchObjArray = profilePointsArray.get(tag);
                    // A pt before any sector tag finds no list and ends the whole parse.
                    if (searchObjArray == null) {
                        return;
                    }
                    searchObjArray.add(currentPoint);
                } else if (currentPoint != null) {
                    if ("start".equals(name)) {
                        currentPoint.setStartKm(parser.nextText());
                    } else if ("len".equals(name)) {
                        currentPoint.setTrueLength(parser.nextText());
                    } else if ("grad".equals(name)) {
                        currentPoint.setAngle(parser.nextText());
                    }
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Builds one way object per closing wpt tag from the most recent type, name, coordinate,
     * length and speed values. These values are not reset between wpts, so a wpt missing a child
     * reuses the previous one's value; a second wpt without speed gets the first one's speed.
     */
    private SparseArray<ArrayList<WayObject>> processParsingObjects(XmlPullParser parser) throws XmlPullParserException, IOException {
        WayObjectFactoryImpl wayObjectFactory = new WayObjectFactoryImpl();
        SparseArray<ArrayList<WayObject>> wayObjectsMap = new SparseArray<>();
        int eventType = parser.getEventType();
        int type = 0;
        String name = null;
        int ordinate = 0;
        int length = 0;
        int speed = 0;

        int section = 0;


        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {


                if ("sector".equals(tag)) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                            section = AppUtils.getIntFromString(parser.getAttributeValue(i));
                        }
                    }
                    // A wpt in a sector id of 0 or below finds no list and is skipped.
                    if (section > 0) {
                        wayObjectsMap.append(section, new ArrayList<WayObject>());
                    }
                }


                if ("type".equals(tag)) {
                    type = AppUtils.getIntFromString(parser.nextText());
                } else if ("name".equals(tag)) {
                    name = parser.nextText();
                } else if ("coordinate".equals(tag)) {
                    ordinate = AppUtils.getIntFromString(parser.nextText());
                } else if ("length".equals(tag)) {
                    length = AppUtils.getIntFromString(parser.nextText());
                } else if ("speed".equals(tag)) {
                    speed = parseSpeed(parser.nextText());

                }
            } else if (eventType == XmlPullParser.END_TAG) {

                // Objects are made at the end tag, after all child values of the wpt have been
                // read.
                if ("wpt".equals(tag)) {
                    try {
                        ArrayList<WayObject> curList = wayObjectsMap.get(section);
                        WayObject object = wayObjectFactory.createWayObject(type);
                        object.setName(name);
                        object.setLineCoordinate(ordinate);
                        object.setLength(length);
                        if (object instanceof SpeedLimit) {
                            ((SpeedLimit) object).setSpeed(speed);
                            ((SpeedLimit) object).setSpeed(String.valueOf(speed));
                            // maxSpeed grows even for a limit in a sector that has no list.
                            maxSpeed = Math.max(maxSpeed, speed);
                        }
                        if (curList != null) {
                            curList.add(object);
                        }
                    } catch (IllegalArgumentException e) {
                        eventType = parser.next();
                        continue;
                    }

                }
            }
            eventType = parser.next();
        }
        return wayObjectsMap;
    }

    /**
     * Speeds above 255 become 0, and a positive value ending in 3 or 8 loses 3: 43 gives 40, 58
     * gives 55, 300 gives 0, and 45 is unchanged.
     */
    private int parseSpeed(String nextText) {
        int nextSpeed = AppUtils.getIntFromString(nextText);
        nextSpeed = nextSpeed > 255 ? 0 : nextSpeed;
        nextSpeed = nextSpeed % 5 == 3 ? nextSpeed - 3 : nextSpeed;
        return nextSpeed;
    }

    /**
     * Rebuilds tempSpeedLimits from the file: the list is cleared first, each wpt start tag adds a
     * limit, and later child tags fill the most recent one until the next wpt. Ends with
     * sortLimitList so the list is ordered for the current direction.
     */
    private void processParsingTempSpeedLimits(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        TempSpeedLimit currentTempSpeedLimit = null;

        tempSpeedLimits.clear();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            String name = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {
                if ("wpt".equals(name)) {
                    currentTempSpeedLimit = new TempSpeedLimit();
                    tempSpeedLimits.add(currentTempSpeedLimit);

                } else if (currentTempSpeedLimit != null) {
                    if ("name".equals(name)) {
                        currentTempSpeedLimit.setName(parser.nextText());
                    } else if ("coordinate".equals(name)) {
                        currentTempSpeedLimit.setLineCoordinate(parser.nextText());
                    } else if ("length".equals(name)) {
                        currentTempSpeedLimit.setLength(parser.nextText());
                    } else if ("speed".equals(name)) {
                        currentTempSpeedLimit.setSpeed(parser.nextText());
                        // maxSpeed covers temporary limits as well as the way object speed limits.
                        maxSpeed = Math.max(maxSpeed, currentTempSpeedLimit.getSpeed());
                    } else if ("sector".equals(name)) {
                        currentTempSpeedLimit.setSector(parser.nextText());
                    } else if ("start_km".equals(name)) {
                        // Empty or non-numeric text reads as 0, as in the other map files.
                        currentTempSpeedLimit.setStartKm(AppUtils.getIntFromString(parser.nextText()));
                    } else if ("start_pk".equals(name)) {
                        currentTempSpeedLimit.setStartPk(AppUtils.getIntFromString(parser.nextText()));
                    } else if ("end_km".equals(name)) {
                        currentTempSpeedLimit.setEndKm(AppUtils.getIntFromString(parser.nextText()));
                    } else if ("end_pk".equals(name)) {
                        currentTempSpeedLimit.setEndPk(AppUtils.getIntFromString(parser.nextText()));
                    } else if ("way_number".equals(name)) {
                        currentTempSpeedLimit.setWayNumber(AppUtils.getIntFromString(parser.nextText()));
                    } else if ("starred".equals(name)) {
                        currentTempSpeedLimit.setStarred(Boolean.parseBoolean(parser.nextText()));
                    }
                }
            }
            eventType = parser.next();
        }

        sortLimitList(); // сортируем загруженое из файла ограничение
    }

    /**
     * Cuts each profile point at 100 m marks into sectoredProfilePointsArray; every piece keeps
     * the angle and, as its last argument, the point's full length. Start 250 with length 380
     * gives pieces 250+50, 300+100, 400+100, 500+100 and 600+30, summing to 380.
     */
    private void initProfile() {
        int size = profilePointsArray.size();

        for (int i = 0; i < size; i++) {
            ArrayList<ProfilePoint> restructedProfile = new ArrayList<>();

            int key = profilePointsArray.keyAt(i);
            ArrayList<ProfilePoint> list = profilePointsArray.valueAt(i);

            for (int j = 0; j < list.size(); j++) {
                ProfilePoint point = list.get(j);

                int start = point.getStartKm();
                int fullLengthOfPoint = point.getTrueLength();
                float angle = point.getAngle();

                int remainder = start % SECTOR_LENGTH;
                // Next 100 m mark strictly after start: 250 gives 300 and 300 gives 400, so a
                // start on a mark first yields a full 100 m piece.
                int afterFirstStationaryPointingStart = remainder > 0 ? start - remainder : start;
                afterFirstStationaryPointingStart += SECTOR_LENGTH;

                // Length past that mark; 0 or less means the point ends at or before it and is
                // kept whole, as with start 250 and length 40.
                int lengthAfterFirstStationary = start + fullLengthOfPoint - afterFirstStationaryPointingStart;

                Log.d("init_p", "текущая точка начало " + start + ", угол " + angle + ", длина " + fullLengthOfPoint);

                if (lengthAfterFirstStationary > 0) {
                    int afterFirstRemainder = lengthAfterFirstStationary % SECTOR_LENGTH;
                    int numSectors = lengthAfterFirstStationary / SECTOR_LENGTH;
                    int currentStart = afterFirstStationaryPointingStart;

                    int firstSectorLength = currentStart - start;

                    int sectorStart = start;

                    Log.d("init_p", "первый участок километр " + sectorStart + ", длина " + firstSectorLength + ", угол " + point.getAngle());
                    restructedProfile.add( // кладем первый участок
                            new ProfilePoint(
                                    sectorStart,
                                    angle,
                                    firstSectorLength,
                                    fullLengthOfPoint
                            )
                    );
                    Log.d("init_p", "разбивка на " + numSectors + " участков ");
                    // далее разбиваем на точки стандартной длины в 100м
                    for (int k = 1; k <= numSectors; k++) {
                        // After the loop currentStart is the mark after the last full piece, where
                        // the remainder piece begins.
                        currentStart = afterFirstStationaryPointingStart + k * SECTOR_LENGTH;
                        sectorStart = afterFirstStationaryPointingStart + (k - 1) * SECTOR_LENGTH;
                        lengthAfterFirstStationary -= SECTOR_LENGTH;
                        restructedProfile.add(new ProfilePoint(
                                sectorStart,
                                angle,
                                SECTOR_LENGTH,
                                fullLengthOfPoint
                        ));
                        Log.d("init_p", "участок " + k + ", километр " + sectorStart + ", длина 100, угол " + angle);
                    }

                    // After the loop lengthAfterFirstStationary equals afterFirstRemainder, so a
                    // remainder piece exists only when the length past the first mark is not a
                    // multiple of 100.
                    boolean hasLastSector = afterFirstRemainder != 0 & lengthAfterFirstStationary > 0;

                    if (hasLastSector) {
                        Log.d("init_p", "километр оставшегося отрезка " + currentStart + ", оставшаяся длина " + lengthAfterFirstStationary + " , угол " + angle);
                        restructedProfile.add(new ProfilePoint(
                                currentStart,
                                angle,
                                lengthAfterFirstStationary,
                                fullLengthOfPoint));
                    }

                } else {
                    restructedProfile.add(point);
                }
            }
            sectoredProfilePointsArray.append(key, restructedProfile);
        }
    }

    //TODO: добавить проверку нажатия на кнопки/сохранения на то что профиль и остальное инициализированно
    boolean isInitialized() {
        return initialized;
    }

    boolean isEven() {
        return even;
    }

    /**
     * Sign for coordinate steps: +1 when even, -1 otherwise.
     */
    int getDirectionMultiplier() {
        return even ? 1 : -1;
    }

    /**
     * Resorting is needed because the order of temporary limits depends on direction.
     */
    void setEven(boolean even) {
        this.even = even;
        sortLimitList(); // если при переключении изменилось направление - пересортировать ограниения для обеспечения корректной работы оповещателя
    }

    /**
     * Counts sectors that have km points, not the highest sector id.
     */
    public int getSize() {
        return kmPointsArray.size();
    }

    /**
     * Sector getters return null for an id with no entry in their sparse array.
     */
    void setCurrentSector(int currentSector) {
        this.currentSector = currentSector;
    }

    void setWayNumber(int wayNumber) {
        this.wayNumber = wayNumber; // 1 - нечетный, 2 - четный
    }

    int getCurrentActiveId() {
        return getActiveId(wayNumber);
    }

    /**
     * Maps way number and direction to a way object file index: way 1 gives 1 (1n.xml) when even,
     * else 0 (1.xml); way 2 gives 3 (2.xml) when even, else 2 (2n.xml); any other number gives 0.
     */
    int getActiveId(int wayNumber) {
        int id = 0;
        switch (wayNumber) {
            case 1:
                id = isEven() ? 1 : 0;
                break;
            case 2:
                id = isEven() ? 3 : 2;
                break;
        }
        return id;
    }

    ArrayList<SparseArray<ArrayList<WayObject>>> getWayObjectMaps() {
        return wayObjectMaps;
    }

    /**
     * Throws IndexOutOfBoundsException if fewer files were loaded than the active index needs, and
     * returns null when the current sector has no entry.
     */
    ArrayList<WayObject> getCurrentSectorActiveWayObjectsMap() {
        return getWayObjectMaps().get(getCurrentActiveId()).get(currentSector);
    }

    SparseArray<ArrayList<KmPoint>> getKmPointsArray() {
        return kmPointsArray;
    }

    SparseArray<ArrayList<Station>> getStationListForWayNumber(int wayNumber) {
        return stationList.get(getActiveId(wayNumber));
    }

    SparseArray<ArrayList<Station>> getCurrentActiveStationList() {
        return stationList.get(getActiveId(wayNumber));
    }

    ArrayList<Station> getCurrentSectorActiveStationList() {
        return getCurrentActiveStationList().get(currentSector);
    }

    ArrayList<SparseArray<ArrayList<SpeedLimit>>> getSpeedLimitsList() {
        return speedLimitsList;
    }

    SparseArray<ArrayList<SpeedLimit>> getCurrentActiveSpeedLimits() {
        return getSpeedLimitsList().get(getCurrentActiveId());
    }

    public List<SpeedLimit> getCurrentSectorActiveSpeedLimits() {
        return getCurrentActiveSpeedLimits().get(currentSector);
    }

    public ArrayList<TempSpeedLimit> getTempSpeedLimits() {
        return tempSpeedLimits;
    }

    int getMaxSector() {
        return maxSector;
    }

    int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Returns the 100 m pieces built by initProfile, not the points as read.
     */
    ArrayList<ProfilePoint> getCurrentSectorProfilePoints() {
        return getSectorProfilePoints(currentSector);
    }

    ArrayList<ProfilePoint> getSectorProfilePoints(int sectorId) {
        return sectoredProfilePointsArray.get(sectorId);
    }


    public int getWayNumber() {
        return wayNumber;
    }

    /**
     * Appends without sorting; call sortLimitList afterwards to keep the direction order.
     */
    public void addToTempLimitList(TempSpeedLimit tempSpeedLimit) {
        tempSpeedLimits.add(tempSpeedLimit);
    }

    /**
     * Sorts by line coordinate, ascending when even and descending otherwise; a list of zero or
     * one entries is left as is.
     */
    public void sortLimitList() {
        if (tempSpeedLimits.size() > 1) {
            Collections.sort(tempSpeedLimits, (lhs, rhs) -> {
                if (isEven()) {
                    return lhs.getLineCoordinate() - rhs.getLineCoordinate();
                } else {
                    return rhs.getLineCoordinate() - lhs.getLineCoordinate();
                }
            });
        }
    }

    public int getCurrentSector() {
        return currentSector;
    }

    /**
     * Returns the static path, which every instance shares.
     */
    public String getDataFile() {
        return DATA_FILE;
    }

    public LiveData<List<TempSpeedLimit>> getTempSpeedLimitsLiveData() {
        return null;
    }
}
