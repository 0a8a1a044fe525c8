package links;

import java.util.regex.Pattern;

/**
 * The query parameters that ShareActivity strips from shared links because they only track where a
 * link was clicked or shared. Keys are lowercase, as the caller compares lowercased keys.
 */
public final class TrackingParams {
    private TrackingParams() {
    }

    /** A link with a scheme: everything from the scheme up to white space, quotes or angle brackets. */
    public static final Pattern URL_PATTERN =
            Pattern.compile("\\b[A-Za-z][A-Za-z0-9+.\\-]*://[^\\s<>\"]+");

    /** Keys dropped on every host. */
    public static final String[] TRACKING_KEYS = {
            "fbclid", "gclid", "gclsrc", "dclid", "gbraid", "wbraid", "msclkid", "yclid", "twclid",
            "ttclid", "li_fat_id", "igshid", "mc_cid", "mc_eid", "_hsenc", "_hsmi", "mkt_tok",
            "oly_anon_id", "oly_enc_id", "vero_id", "rb_clickid", "s_cid", "_openstat", "wickedid",
    };

    /** Key prefixes dropped on every host (campaign parameters of the common analytics tools). */
    public static final String[] TRACKING_PREFIXES = {"utm_", "pk_", "mtm_", "hsa_"};

    /** Per host (also its subdomains): the host, then the keys dropped only there. */
    public static final String[][] TRACKING_RULES = {
            {"youtube.com", "si", "feature", "pp"},
            {"youtu.be", "si", "feature"},
            {"twitter.com", "s", "t", "ref_src"},
            {"x.com", "s", "t", "ref_src"},
            {"instagram.com", "igsh", "img_index"},
            {"open.spotify.com", "si", "context"},
            {"tiktok.com", "_r", "_t", "is_from_webapp", "sender_device"},
            {"amazon.com", "ref", "ref_", "psc"},
            {"linkedin.com", "trk", "trackingid", "lipi"},
    };
}
