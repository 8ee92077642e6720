package free.uae.kplabcpro.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    private static APIService service;

    /* every call names its full URL (the saved so_url or push_url); the base URL is never used */
    public static synchronized APIService getAPIService() {
        if (service == null) {
            // Built once and shared; synchronized so two first callers cannot build two instances.
            // Retrofit needs a base URL ending in "/" even though every call replaces it.
            service = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return service;
    }
}
