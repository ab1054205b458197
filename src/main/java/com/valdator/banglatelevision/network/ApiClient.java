/*
 * Builds one shared Retrofit service for fetching the channel list, created lazily on the first
 * getInstance call. Requests go through an OkHttp client with a logging interceptor followed by a
 * decrypting interceptor. Gson then converts the JSON response into a list of TvChannel objects.
 */
package com.valdator.banglatelevision.network;

import com.valdator.banglatelevision.model.TvChannel;
import com.valdator.banglatelevision.utils.ChannelListDecryptor;
import com.valdator.banglatelevision.utils.DecryptingInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import java.util.List;

public class ApiClient {
  /**
   * volatile makes the double-checked locking in getInstance publish a fully built client to other
   * threads.
   */
  private static volatile ApiClient instance = null;

  private ChannelService service;

  private ApiClient() {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
      @Override
      public void log(String message) {
        timber.log.Timber.tag("OkHttp").d(message);
      }
    });
    // Level NONE means the logger above receives no messages unless this level is raised.
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);

    DecryptingInterceptor interceptor = new DecryptingInterceptor(new ChannelListDecryptor());

    // Application interceptors run in the order they are added, so a response passes through the
    // decrypting interceptor before the logging one sees it.
    OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(logging)
        .addInterceptor(interceptor)
        .build();

    Retrofit retrofit = new Retrofit.Builder().client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(System.getProperty("channel.service.url", "https://channel-service.example"))
        .build();

    service = retrofit.create(ChannelService.class);
  }

  public static ApiClient getInstance() {
    if (instance == null) {
      synchronized (ApiClient.class) {
        if (instance == null) {
          instance = new ApiClient();
        }
      }
    }
    return instance;
  }

  public ChannelService getService() {
    return service;
  }

  public interface ChannelService {
    /**
     * The leading slash resolves the path against the host root, so any path in the base URL is
     * dropped.
     */
    @POST("/banglatelevision")
    @FormUrlEncoded
    Call<List<TvChannel>> fetchChannels(@Field("SECRET") String secretKey);
  }
}
