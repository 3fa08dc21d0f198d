package csdk.gluads;

public class Consts {
    /**
     * The ad networks whose privacy stage is tracked: the mediation SDKs and the adapters they
     * drive (the keys of EAMax's and EAIronSource's adapter maps).
     */
    public static final String[] SDK_ARRAY_AD_NETWORKS = {
            "ironSource", "appLovin", "tapjoy", "adMob", "gam", "facebookAudienceNetwork", "fyber",
            "mintegral", "unityAds", "vungle"
    };
}
