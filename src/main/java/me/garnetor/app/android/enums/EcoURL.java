package me.garnetor.app.android.enums;

/**
 * Enum class for API urls
 */
public enum EcoURL {
    DASHBOARD("dashboard"),
    WHOAMI("whoami"),
    LOGOUT("android/logout"),
    LOGIN("android/login"),
    REGISTER("android/registration"),
    SAVE_TRIP("save_trip"),
    MY_TRIPS("mytrips"),
    INVITATIONS("challenge/invitations"),
    REJECT_INVITATION("challenge/reject_invitation.json"),
    ACCEPT_INVITATION("challenge/accept_invitation.json"),
    INVITE_USER("challenge/invite.json"),
    USERS("challenge/users.json"),
    GET_GEAR_PARAMS("android/get_gear_params"),
    GET_ENGINE_PARAMS("android/engine_params"),
    UPDATE_CAR_TYPE("android/update_car_type"),
    CHALLENGE_DETAILS("challenge/path/"),
    ALL_CHALLENGES("challenge/all.json"),
    CREATE_CHALLENGE("challenge/create.json");

    /**
     * Every path is appended to this base, which ends in a slash, so paths must not start with
     * one. The system property "ecourl.base", read at each getUrl() call, takes its place.
     */
    private final String BASE_URL = "https://drive-service.example/";
    private final String url;

    private EcoURL(String url) {
        this.url = url;
    }

    public final String getUrl() {
        // LOGIN gives the base followed by "android/login". CHALLENGE_DETAILS ends in a slash, so
        // anything a caller appends becomes a further path segment.
        return System.getProperty("ecourl.base", BASE_URL) + url;
    }

}
