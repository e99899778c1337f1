package com.syrovel.NewImageFitness;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fitness.app.fittcube";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.8.2";
    public static final int VERSION_CODE = 23;
    public static final String BASE_URL = "http://localhost:8089/";


}
