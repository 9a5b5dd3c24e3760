/*
 * Declares the two HTTP calls: a version check keyed by an os query, and a form POST of a single
 * data field, both read as raw Gson JSON.
 */
package api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    @GET("version")
    Call<JsonObject> checkVersion(@Query("os") String os);

    /** data is already URL-encoded by the caller. */
    @FormUrlEncoded
    @POST("push")
    Call<JsonObject> registerPush(@Field(value = "data", encoded = true) String data);
}
