/*
 * Declares the Retrofit endpoints from which the app loads its reference and depot data; each
 * method returns an unexecuted Call whose response body is decoded into a list of the named model
 * type. Paths are relative to BASE_URL once a Retrofit instance is built with it. The depot-scoped
 * methods put the caller's id into the {depotId} path segment, and the other methods take no id at
 * all.
 */
package ru.bellania.trainnote.util;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import ru.bellania.trainnote.model.Branch;
import ru.bellania.trainnote.model.CurTime;
import ru.bellania.trainnote.model.Depot;
import ru.bellania.trainnote.model.Haul;
import ru.bellania.trainnote.model.HaulPusher;
import ru.bellania.trainnote.model.Loco;
import ru.bellania.trainnote.model.LocoOnHaul;
import ru.bellania.trainnote.model.NormTime;
import ru.bellania.trainnote.model.Station;
import ru.bellania.trainnote.model.StationOnHaul;
import ru.bellania.trainnote.model.TrafficType;
import ru.bellania.trainnote.model.TrainNumber;
import ru.bellania.trainnote.model.UdrCargo;
import ru.bellania.trainnote.model.UdrPass;
import ru.bellania.trainnote.model.UdrPusher;
import ru.bellania.trainnote.model.UdrReserve;
import ru.bellania.trainnote.model.UdrWork;

public interface ApiService {

    /**
     * Ends with a slash so that Retrofit appends the relative paths below it, e.g. "haul/12"
     * resolves to .../api/v1/haul/12; without the slash the segment "v1" would be replaced.
     */
    String BASE_URL = "http://api.example/api/v1/";

    @GET("udr_pass/{depotId}")
    Call<List<UdrPass>> getUdrPassList(@Path("depotId") String id);

    @GET("udr_cargo/{depotId}")
    Call<List<UdrCargo>> getUdrCargoList(@Path("depotId") String id);

    @GET("udr_pusher/{depotId}")
    Call<List<UdrPusher>> getUdrPusherList(@Path("depotId") String id);

    @GET("udr_reserve/{depotId}")
    Call<List<UdrReserve>> getUdrReserveList(@Path("depotId") String id);

    @GET("udr_work/{depotId}")
    Call<List<UdrWork>> getUdrWorkList(@Path("depotId") String id);

    @GET("branches")
    Call<List<Branch>> getBranchList();

    @GET("depots")
    Call<List<Depot>> getDepotList();

    @GET("station/{depotId}")
    Call<List<Station>> getStationList(@Path("depotId") String id);

    @GET("loco")
    Call<List<Loco>> getLocoList();

    @GET("cur_time")
    Call<List<CurTime>> getCurTimeList();

    /**
     * Returns the same CurTime model as getCurTimeList, but from a different endpoint.
     */
    @GET("cur_time_alt")
    Call<List<CurTime>> getCurTime6List();

    @GET("norm_time")
    Call<List<NormTime>> getNormTimeList();

    @GET("train_numbers")
    Call<List<TrainNumber>> getTrainNumberList();

    @GET("traffic_type")
    Call<List<TrafficType>> getTrafficTypList();

    @GET("haul/{depotId}")
    Call<List<Haul>> getHaulList(@Path("depotId") String id);

    @GET("station_on_haul/{depotId}")
    Call<List<StationOnHaul>> getStationOnHaulList(@Path("depotId") String id);

    @GET("loco_on_haul/{depotId}")
    Call<List<LocoOnHaul>> getLocoOnHaulList(@Path("depotId") String id);

    @GET("haul_pusher/{depotId}")
    Call<List<HaulPusher>> getHaulPusherList(@Path("depotId") String id);
}
