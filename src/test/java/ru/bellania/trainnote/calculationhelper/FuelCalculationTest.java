package ru.bellania.trainnote.calculationhelper;

import static org.junit.Assert.assertEquals;
import static ru.bellania.trainnote.activityandfragment.FuelTestData.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the norm calculators rest on. */
@RunWith(RobolectricTestRunner.class)
public class FuelCalculationTest {
    /**
     * Each test builds a new calculator on the cargo table over data freshly reset and filled.
     */
    private Calculation calc;

    @Before
    public void setUp() throws Exception {
        reset();
        row("hauls", "_id", 1, "haul", "А - Б", "length_of_haul", 100, "depot_id", 7);
        row("loco", "_id", 2, "line", "2ТЭ10М", "sections", 2);
        // cargo rates filled for 5, 6 and 7 t/axle only: 55, 54, 53
        rates("udr_cargo", 1, 2, 3, 0.0015, 10.0);
        // passenger rates for 60, 120, ... 1320 t: 55, 54, ... 34
        rates("udr_pass", 1, 2, 22, 0.002, 20.0);
        calc = new Calculation("udr_cargo", db());
    }

    @Test
    public void rateIsInterpolatedBetweenHeadingsAndHeldBeyondThem() {
        // Axle load is mass over axles: 550 / 100 = 5.5 t/axle, halfway between 55 (5 t) and 54 (6
        // t).
        assertEquals(54.5, calc.getUdr("udr_cargo", 550, 100, 1, 2), 1e-9);
        assertEquals(54.0, calc.getUdr("udr_cargo", 600, 100, 1, 2), 1e-9);
        // 4 t/axle lies before the first heading, so the first rate holds.
        assertEquals(55.0, calc.getUdr("udr_cargo", 400, 100, 1, 2), 1e-9);
        // past the last filled column (7 t/axle) the last rate holds
        assertEquals(53.0, calc.getUdr("udr_cargo", 2000, 100, 1, 2), 1e-9);
        // passenger rates go by train mass
        assertEquals(54.75, calc.getUdr("udr_pass", 75, 0, 1, 2), 1e-9);
        // A loco id with no rates gives 0, not an exception.
        assertEquals(0.0, calc.getUdr("udr_cargo", 550, 100, 1, 99), 1e-9);
        // So does a table with no rows.
        assertEquals(0.0, calc.getUdr("udr_reserve", 550, 100, 1, 2), 1e-9);
    }

    @Test
    public void pusherTakesTheHeadShareOfTheMass() {
        // equal sections: half the mass; 4000 t * 30 km * 50 / 10000 / 2
        assertEquals(300.0, calc.getRashodTolk(4000, 2, 2, 50, 30), 1e-9);
        // head 1 of 3 sections carries a third of 3000 t
        assertEquals(150.0, calc.getRashodTolk(3000, 1, 2, 50, 30), 1e-9);
    }

    @Test
    public void idleIsHoursTimesRateTimesSections() {
        // 90 minutes is 1.5 h; 1.5 * 2 sections * 2.5 = 7.5.
        assertEquals(7.5, calc.getIdle(90, 2, 2.5), 1e-9);
        assertEquals(15.0, calc.getIdle(90, 2L, 5), 1e-9);
        Calculation.CalculationData d = calc.getCalculationData(1, 2);
        assertEquals(100, d.getHaulLength());
        // Idle and getaway come from the constructor's table; the haul length comes from haul 1.
        assertEquals(10.0, d.getIdle(), 1e-9);
        assertEquals(0.0015, d.getGetaway(), 1e-9);
    }
}
