/*
 * Retrofit description of the two form posts the app makes. Each method takes its full address as
 * the @Url argument and returns the raw response body as a String in an Observable. Nothing is
 * sent until that Observable is subscribed.
 */
package free.uae.kplabcpro.requestHandler;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    /**
     * Sends the credentials together with device facts. Every field is a string, so values such as
     * rooted ("1" or "0") arrive already formatted by the caller.
     */
    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url,
                             @Field("username") String username,
                             @Field("password") String password,
                             @Field("udid") String udid,
                             @Field("build") String build,
                             @Field("api") String api,
                             @Field("country") String country,
                             @Field("version") String version,
                             @Field("manufacturer") String manufacturer,
                             @Field("model") String model,
                             @Field("os") String os,
                             @Field("os_version") String osVersion,
                             @Field("abi") String abi,
                             @Field("rooted") String rooted,
                             @Field("vpn_type") String vpnType,
                             @Field("device_type") String deviceType,
                             @Field("app_id") String appId,
                             @Field("push_id") String pushId);

    /**
     * A shorter post that ties the push id to the user name and device id;
     * Application.updatePushID calls it.
     */
    @FormUrlEncoded
    @POST
    Observable<String> updatePushID(@Url String url,
                                    @Field("username") String username,
                                    @Field("udid") String udid,
                                    @Field("push_id") String pushId);
}
