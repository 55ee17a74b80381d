package ru.bellania.trainnote.tracker;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.calculationhelper.Calculation;

public class WorkLocationManager {

    private final TrackerFragment.LineCoordinateChangeListener lineCoordinateChangeListener;
    private Location lastLocation;
    private float distanceBetweenKmPoints;
    private int currentLineCoordinate;
    private List<KmPoint> currentSectorPoints;
    private KmPoint[] closestKmPoints;
    private KmPoint startKmPoint;
    private KmPoint endKmPoint;
    private int currentSector;
    private int lastSector;
    private String error;
    private final double earthRadius = 6.371E06;
    private final EMap emap;

    /**
     * currentSectorPoints and closestKmPoints are only created when the map is initialized and
     * non-empty. gpsLocationChanged checks the same condition before using them.
     */
    WorkLocationManager(TrackerFragment.LineCoordinateChangeListener lineCoordinateChangeListener, EMap emap) {
        this.emap = emap;
        this.lineCoordinateChangeListener = lineCoordinateChangeListener;
        if (emap.isInitialized()) {
            if (emap.getSize() > 0) {
                currentSectorPoints = new ArrayList<>();
                closestKmPoints = new KmPoint[2];
            } else {
                error = "ЭК пуста";
            }
        } else {
            error = "Ошибка создания ЭК";
        }
    }

    void gpsLocationChanged(Location location) {
        Log.d("MyTag", "location changed");
        //проверить, нужно ли искать ближайшие точки
        if (emap.isInitialized() && emap.getSize() > 0) {
            //если еще не найдены две ближайшие точки, найти их
            if (!isLocationInitialized()) {
                findLocation(location);
            } else { //иначе обработать новую полученную локацию
                calculateMove(location);
            }
        }
        // This is stored after processing, so calculateMove compares the new fix with the previous
        // one. It is also stored when the map is unusable.
        lastLocation = location;
    }

    void findLocation(Location location) {
        Log.d("MyTag", "инициализация точки назначения");
        if (location != null) {
                // The error is cleared before the search so that a message set inside
                // setNearestPoints survives and only a silent failure gets the generic text.
                error = null;
            if (setNearestPoints(location)) {
                lineCoordinateChangeListener.init(); //приложение инициализировалось успешно
            } else if(error == null){
                error = "Не удалось найти ближайшие точки";
            }
        } else {
            error = "Не удалось определить местоположение";
        }
    }

    private boolean isLocationInitialized() {
        // The non-short-circuit & is harmless here because both operands are plain null checks.
        return startKmPoint != null & endKmPoint != null;
    }

    //найти расстояние и установить ближайшие точки
    private void calculateMove(Location location) {
        float distance = 0;
        if (lastLocation != null) {
            distance = (float) getDistanceOnly(lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    location.getLatitude(),
                    location.getLongitude());

            Log.d("MyTag", "изменение расстояния на " + distance + " метров");
            //если новое местоположение намного дальше предыдущего, нужно заново найти ближайшие точки и ЭК
            if (Math.abs(distance) > 500) {
                findLocation(location);
                return;
            }
        }
        // Distance stays 0 for the first fix after initialization and for an identical fix, so the
        // line coordinate is only updated after real movement.
        if (distance > 0) {
            //если пройденный путь больше расстояния между точками или точки дальше 1100 метров друг от друга, нужно переключить точки
            if (getLinearDistance(location, startKmPoint, endKmPoint) + getTune(location)
                    > distanceBetweenKmPoints | distanceBetweenKmPoints > 1100) {
                Log.d("MyTag", "переключение точек");
                KmPoint nextKmPoint = getNextPoint(endKmPoint);
                if (nextKmPoint != null) {
                    Log.d("MyTag", "следующая точка найдена");
                    //текущая конечная точка становится начальной, а найденная - текущей конечной
                    setStartEndPoints(endKmPoint, nextKmPoint, location);
                } else {
                    Log.d("MyTag", "следующая точка не найдена");
                    findLocation(location); //если следующая точка не найдена, нужно заново найти ближайшие и ЭК
                }
            } else {
                //если не нужно переключать точки, расчитать текущую ЛК и установить ее
                setCurrentLineCoordinate(getDistanceProjection(location, startKmPoint, endKmPoint), startKmPoint.getOrdinate());
            }
        }
    }

    Location getLastLocation() {
        return lastLocation;
    }

    //установить две ближайшие точки
    private boolean setNearestPoints(Location location) {
        Log.d("EK", "установка ближайших точек");
        if (emap.getKmPointsArray() == null) {
            Log.d("EK", "данные о точках отсуствуют");
            return false;
        }
        Log.d("EK", "setNearestPoints: max sector " + emap.getMaxSector());
        for (int i = 1; i <= emap.getMaxSector(); i++) {
            List<KmPoint> kmPoints = emap.getKmPointsArray().get(i);
            if (kmPoints == null) {
                Log.d("EK", "данные о точках сектора отсуствуют");
                return false;
            }
            // Empty sectors are skipped, and so is lastSector, so that after running off the end
            // of a sector the search prefers another one. If nothing is found, the recursion at
            // the end retries once with lastSector cleared.
            if (kmPoints.size() == 0 | i == lastSector) continue;
            double[] distanceArray = new double[kmPoints.size()];
            int indexOfClosestValue = 0;
            for (int x = 0; x < kmPoints.size(); x++) {
                KmPoint kmPoint = kmPoints.get(x);
                distanceArray[x] = Calculation.round(getDistanceOnly(
                        location.getLatitude(),
                        location.getLongitude(),
                        kmPoint.getLatitude(),
                        kmPoint.getLongitude()), 0);
            }
            for (int x = 0; x < distanceArray.length; x++) {
                if (distanceArray[x] < distanceArray[indexOfClosestValue]) {
                    indexOfClosestValue = x;
                }
            }
            // A nearest point farther than 550 m means this sector does not contain the location.
            // The loop goes on to the next sector, and the previous start/end pair is kept in
            // closestKmPoints.
            if (distanceArray[indexOfClosestValue] > 550) {
                error = "Не удалось определить местоположение";
                if (isLocationInitialized()){
                    closestKmPoints[0] = startKmPoint;
                    closestKmPoints[1] = endKmPoint;
                }
            } else {
                closestKmPoints[0] = kmPoints.get(indexOfClosestValue);
                int indexOfSecondClosestValue = 0;

                for (int x = 0; x < distanceArray.length; x++) {
                    // This keeps the nearest point under 1100 m that is strictly farther than the
                    // nearest one. If there is none, the index stays 0, which can equal the nearest
                    // point.
                    if (distanceArray[x] < 1100 & distanceArray[x] > distanceArray[indexOfClosestValue]
                            & (indexOfSecondClosestValue == indexOfClosestValue | distanceArray[x] < distanceArray[indexOfSecondClosestValue])) {
                        indexOfSecondClosestValue = x;
                    }
                }
                Log.d("EK", "min distance = " + distanceArray[indexOfClosestValue]);
                Log.d("EK", "min 2 distance  = " + distanceArray[indexOfSecondClosestValue]);
                closestKmPoints[1] = kmPoints.get(indexOfSecondClosestValue);
                // Only a matched sector replaces the list, so after a failed search the old points
                // keep stepping through their own sector.
                currentSectorPoints = kmPoints;
                currentSector = i;
                emap.setCurrentSector(i);
                lastSector = i;
                Log.d("EK", "setNearestPoints: current sector is " + currentSector);
                Log.d("EK", "setNearestPoints: last sector is " + lastSector);
                error = null;
                setStartEndPoints(closestKmPoints[0], closestKmPoints[1], location);
                return true;
            }
        }
        // The second pass runs with lastSector 0, which matches no sector because the loop starts
        // at 1. That pass sees no exclusion, and the recursion stops because lastSector is still 0
        // unless a match sets it.
        if (lastSector > 0) {
            lastSector = 0;
            return setNearestPoints(location);
        }
        return false;

    }

    //в зависимости от направления определить какая точка начальная, а какая конечная
    private void setStartEndPoints(KmPoint point1, KmPoint point2, Location location) {
        // Start is the point with the smaller ordinate on an even map and the larger on an odd
        // one. Equal ordinates fall to the else branch.
        if (point1.getOrdinate() < point2.getOrdinate() & emap.isEven()
                | point1.getOrdinate() > point2.getOrdinate() & !emap.isEven()) {
            startKmPoint = point1;
            endKmPoint = point2;
        } else {
            startKmPoint = point2;
            endKmPoint = point1;
        }
        distanceBetweenKmPoints = (float) getDistanceOnly(startKmPoint, endKmPoint);
        setCurrentLineCoordinate(getDistanceProjection(location, startKmPoint, endKmPoint), startKmPoint.getOrdinate());
        Log.d("MyTag", "точки выбранные с км : " + startKmPoint.getOrdinate() + " и " + endKmPoint.getOrdinate());
        Log.d("MyTag", "расстояние между точками " + distanceBetweenKmPoints);
    }

    //рассчитать пройденный от начальной точки путь с учетом направления
    private double getDistanceProjection(Location currentLocation, KmPoint startPoint, KmPoint endPoint) {

        double passedDistance = (float) getLinearDistance(currentLocation, startPoint, endPoint);
        double distanceToEndPoint = (float) getLinearDistance(currentLocation, endPoint, startPoint);
        Log.d("MyTag", "пройденный путь - погрешность " + passedDistance);
        Log.d("MyTag", "расстояние до следующей точки " + distanceToEndPoint);
        Log.d("MyTag", "расстояние между точками " + distanceBetweenKmPoints);
        Log.d("MyTag", "начальная точка " + startPoint.getOrdinate());
        Log.d("MyTag", "конечная точка " + endPoint.getOrdinate());
        // For an odd map ordinates decrease in the direction of travel, so the passed distance is
        // subtracted from the start ordinate. Example: start at 1200, 300 m passed, speed 5 →
        // even gives 1505, odd gives 895.
        double directedDistance = !emap.isEven() ? -passedDistance : passedDistance;
        return directedDistance + getTune(currentLocation);
    }

    //установить текущую ЛК
    private void setCurrentLineCoordinate(double distanceProjection, int kilometer) {
        // The kilometer value (the start point's ordinate) and the projection are both used as
        // meters here and added directly; the sum is truncated toward zero by the int cast.
        currentLineCoordinate = (int) (kilometer + distanceProjection);
        if (lineCoordinateChangeListener != null) {
            lineCoordinateChangeListener.changeLineCoordinate(currentLineCoordinate);
        }

        Log.d("MyTag", "distance projection " + distanceProjection);
        Log.d("MyTag", "line coordinate " + currentLineCoordinate);
    }

    //найти следующую точку в секторе
    private KmPoint getNextPoint(KmPoint endKmPoint) {
        Log.d("MyTag", "поиск следующей точки");
        // Neighbours are found by list index, so the sector list must be ordered by ordinate
        // ascending. An even map walks forward and an odd map walks backward.
        int index = currentSectorPoints.indexOf(endKmPoint);
        if (emap.isEven()) index = index + 1;
        else index = index - 1;
        KmPoint nextPoint = null;
        try {
            nextPoint = currentSectorPoints.get(index);
        } catch (IndexOutOfBoundsException e) {
            // Running off either end marks the sector as used up, so the following findLocation
            // search skips it.
            lastSector = currentSector;
        }
        return nextPoint;
    }

    //расстояние от начальной точки до проекции текущего местоположения на линию между точками
    private double getLinearDistance(Location currentLocation, KmPoint startPoint, KmPoint endPoint) {

        double bearing13 = Math.toRadians(getBearing(startPoint.getLatitude(), startPoint.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude()));
        double bearing12 = Math.toRadians(getBearing(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude()));
        double angularDistance = getDistanceOnly(startPoint.getLatitude(), startPoint.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude()) / earthRadius;
        double y = Math.asin(Math.sin(angularDistance) * Math.sin(bearing13 - bearing12));
        // Cross-track/along-track split: y is the angular offset sideways from the start→end great
        // circle, and acos(cos(d)/|cos(y)|) gives the angular distance along it, so the result is
        // the distance from startPoint to the projection of the location. It is unsigned, so a
        // location behind startPoint also gives a positive value.
        double x = Math.acos(Math.cos(angularDistance)/Math.abs(Math.cos(y)));
        return x * earthRadius;
    }

    //азимут от первой точки на вторую в градусах
    private float getBearing(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLong = Math.toRadians(lon2 - lon1);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad)
                - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLong);
        double y = Math.sin(deltaLong) * Math.cos(lat2Rad);
        double bearing = Math.atan2(y, x);
        // atan2 returns −180..180 degrees; adding 360 and taking the modulus maps it to 0..360.
        double bearing360 = (Math.toDegrees(bearing) + 360) % 360d;
        return (float) bearing360;
    }

    //расстояние между двумя точками в сферической системе координат
    private double getDistanceOnly(KmPoint point1, KmPoint point2) {
        return getDistanceOnly(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
    }

    private double getDistanceOnly(double lat1, double lon1, double lat2, double lon2) {

        double lat_a = Math.toRadians(lat1);
        double lat_b = Math.toRadians(lat2);
        double delta_lat = Math.toRadians(lat2 - lat1);
        double delta_lng = Math.toRadians(lon2 - lon1);

        double a = Math.sin(delta_lat / 2d) * Math.sin(delta_lat / 2d)
                + Math.cos(lat_a) * Math.cos(lat_b)
                * Math.sin(delta_lng / 2d) * Math.sin(delta_lng / 2d);

        // Haversine great-circle distance on a sphere of radius earthRadius, in meters.
        return (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * earthRadius);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    //поправка на скорость с учетом направления движения
    private int getTune(Location location) {
        // Speed in m/s is truncated to whole meters and used as a one-second lead; its sign
        // follows the direction the same way the projection does.
        int speed = (int) location.getSpeed();
        return !emap.isEven() ? -speed : speed;
    }

    public int getCurrentLineCoordinate(){
        return currentLineCoordinate;
    }
}
