/*
 * Holds one language's compiled spam patterns and picks the languages to apply to a phone. Each
 * constant compiles its pattern strings once, when the class is initialised, and registers itself
 * in a map keyed by its code. forPhone and all() return sets of these constants. A caller then
 * runs the detectors on the message text. Payment and credential checks report a match anywhere in
 * the text, though a credential match is ignored when a negation word sits close to it. The family
 * check needs both a greeting and a new-number phrase. Suspicious words are gathered into a set
 * that the caller supplies.
 */
package nl.norlavo.wisp.spam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spam vocabulary for one language: payment demands, credential requests,
 * family-impersonation openers and suspicious words.
 */
public final class SpamLanguage {

    /**
     * Start-of-word guard: the preceding character must not be a Unicode letter or digit, so
     * accented and Cyrillic words get the same boundaries as ASCII. For example, "pay" is rejected
     * inside "repay" because an "e" comes before it.
     */
    static final String B = "(?<![\\p{L}\\p{N}])";
    /**
     * End-of-word guard to match B. For example, "pay" is rejected inside "payment" because an "m"
     * follows it.
     */
    static final String E = "(?![\\p{L}\\p{N}])";
    /** CASE_INSENSITIVE + UNICODE_CASE: case folding also applies to non-ASCII letters. */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /** Up to 25 characters that stay within one sentence or line. */
    private static final String NEAR = "[^.!?\\n]{0,25}";

    /**
     * Key in ALL, compared against lower-cased codes in forPhone, and returned by toString.
     */
    public final String code;
    final Pattern payment;
    final List<Pattern> credentials;
    final Pattern negation;
    final Pattern familyGreeting;
    final Pattern newNumber;
    final Pattern words;

    private SpamLanguage(String code, String payment, List<String> credentials,
            String negation, String familyGreeting, String newNumber, String words) {
        this.code = code;
        // Compiled as given and not wrapped again. The constants build their own boundaries with
        // any() and B/E, because some alternatives, such as currency symbols, must not end in a
        // word guard.
        this.payment = Pattern.compile(payment, FLAGS);
        List<Pattern> compiled = new ArrayList<>();
        for (String credential : credentials) {
            compiled.add(Pattern.compile(credential, FLAGS));
        }
        // The German constant passes two patterns here so that both word orders are recognised.
        // Callers only iterate over the list.
        this.credentials = Collections.unmodifiableList(compiled);
        // The guards stop a negation from matching inside a longer word. For example, "not" does
        // not match in "note", and French "ne" does not match in "neuf".
        this.negation = Pattern.compile(B + "(?:" + negation + ")" + E, FLAGS);
        this.familyGreeting = Pattern.compile(familyGreeting, FLAGS);
        this.newNumber = Pattern.compile(newNumber, FLAGS);
        // Each listed word or phrase has to stand alone. For example, "free" counts in "free gift"
        // but not in "freeze".
        this.words = Pattern.compile(B + "(?:" + words + ")" + E, FLAGS);
    }

    /** A whole-word match of the first alternation, followed within {@link #NEAR} by one of the second. */
    private static String asks(String verb, String noun) {
        // Example: "send us your password" matches, because "send" is followed by " us your " (9
        // characters, no sentence break) and then "password". "Send it. Password" fails, because
        // NEAR cannot cross the full stop.
        return B + "(?:" + verb + ")" + E + NEAR + B + "(?:" + noun + ")" + E;
    }

    /** Alternation wrapped in word boundaries, for standalone phrases. */
    private static String any(String words) {
        return B + "(?:" + words + ")" + E;
    }

    // ─── English, always included ─────────────────────────────────────────────

    static final SpamLanguage EN = new SpamLanguage("en",
        any("outstanding (?:payment|balance|invoice)|unpaid (?:bill|invoice|fee|toll)"
                + "|(?:shipping|delivery|customs|redelivery) (?:fee|charge|cost)s?"
                + "|payment (?:request|required|due)|pay (?:now|the (?:fee|amount|charge))")
            + "|" + B + "pay" + E + NEAR + "(?:£|\\$|€|\\d+[.,]\\d{2})",

        List.of(asks("send|enter|share|confirm|verify|provide|update",
            "password|pin|login|details|identity|account|bank details|card details")),

        "never|not|don't|do not",

        any("(?:hi|hey|hello) (?:mum|mom|dad|mummy|daddy)"),

        any("new (?:phone )?number")
            + "|" + B + "phone" + E + NEAR + any("broken|lost|dropped"),

        "win|winner|won|prize|free|urgent|click|immediately|congratulations|gift card"
        + "|reward|last chance|blocked|suspended|expired|expires|security alert|act now"
        + "|limited time|verify");

    // ─── other languages ──────────────────────────────────────────────────────

    static final SpamLanguage NL = new SpamLanguage("nl",
        any("betaalverzoek|tikkie|openstaande? (?:betaling|factuur|rekening|kosten|bedrag)"
                + "|achterstallig\\p{L}*|aanmaning|deurwaarder|incasso|(?:verzend|douane"
                + "|bezorg|invoer|inklarings)kosten")
            // Not directly after "ik", "we" or "wij".
            + "|(?<!ik )(?<!we )(?<!wij )" + any("betaal|betalen|voldoe|maak")
            + NEAR + "(?:€|euro(?![\\p{L}\\p{N}])|eur(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",
        List.of(asks("geef|stuur|vul|voer|deel|bevestig|verifieer|update",
            "wachtwoord|pincode|pin|inloggegevens|inlogcode|gegevens|bankgegevens|identiteit"
                + "|account|rekening")),
        "nooit|niet|niemand",
        any("(?:hoi|hallo|hey|hi) (?:mam|mama|pap|papa)"),
        any("nieuwe? (?:telefoon)?nummer")
            + "|" + B + "telefoon" + E + NEAR + any("kapot|stuk|gevallen|kwijt"),
        "gewonnen|winnaar|prijs|gratis|urgent|dringend|klik|onmiddellijk|gefeliciteerd|cadeau"
        + "|cadeaukaart|beloning|bonus|laatste kans|geblokkeerd|opgeschort|verlopen|vervalt"
        + "|boete|beveiliging|actie vereist");

    /**
     * French negation includes "n'" followed by letters, to catch elided forms such as
     * "n'envoyez". Payment accepts a verb followed within NEAR by "€", "euro(s)" or an amount with
     * two decimals.
     */
    static final SpamLanguage FR = new SpamLanguage("fr",
        any("frais (?:de |d')(?:livraison|port|douane|réexpédition|dédouanement)"
                + "|paiement (?:en attente|requis)|facture impayée|solde impayé|régularis\\p{L}*")
            + "|" + any("payez|payer|réglez|régler") + NEAR + "(?:€|euros?(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",
        List.of(asks("confirmez|vérifiez|mettez à jour|envoyez|saisissez|communiquez|indiquez|donnez"
                + "|renseignez",
            "mot de passe|identifiants|coordonnées(?: bancaires)?|informations bancaires|données"
                + "|compte|carte bancaire")),
        "jamais|ne|n'\\p{L}+|pas",
        any("(?:coucou|salut|bonjour) (?:maman|papa)"),
        any("nouveau numéro|changé de numéro")
            + "|" + B + "téléphone" + E + NEAR + any("cassé|perdu|tombé"),
        "gagné|gagnant|prix|gratuit|urgent|cliquez|immédiatement|félicitations|cadeau|récompense"
        + "|dernière chance|bloqué|bloquée|suspendu|suspendue|expiré|expirée|amende|colis");

    /**
     * Spanish phone mentions accept "móvil", "teléfono" or "celular" followed within NEAR by a
     * broken or lost phrase. The new-number pattern also accepts the noun-first order "número
     * nuevo".
     */
    static final SpamLanguage ES = new SpamLanguage("es",
        any("gastos de (?:envío|aduana|entrega|gestión)|pago pendiente|factura pendiente"
                + "|deuda pendiente|tasas? de aduana")
            + "|" + any("pague|abone|pagar|abonar") + NEAR + "(?:€|euros?(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",
        List.of(asks("confirme|verifique|actualice|envíe|introduzca|facilite|proporcione|indique",
            "contraseña|clave|datos(?: bancarios)?|cuenta|tarjeta|pin")),
        "nunca|no|nadie",
        any("(?:hola|holi) (?:mamá|mama|papá|papa)"),
        any("(?:mi )?nuevo número|número nuevo|cambiado de número")
            + "|" + any("móvil|teléfono|celular") + NEAR + any("roto|perdido|se me (?:rompió|cayó)"),
        "ganado|ganador|premio|gratis|urgente|haga clic|pulse|inmediatamente|felicidades"
        + "|enhorabuena|regalo|recompensa|última oportunidad|bloqueado|bloqueada|suspendido"
        + "|suspendida|caducado|multa|paquete");

    /**
     * German payment also accepts the amount before the verb. For example, "50,00 € überweisen"
     * matches the second alternative, where the amount comes first and the verb comes within NEAR
     * after it.
     */
    static final SpamLanguage DE = new SpamLanguage("de",
        any("versandkosten|zollgebühr\\p{L}*|zollkosten|ausstehende zahlung|offene rechnung"
                + "|zahlungserinnerung|mahnung|inkasso|nachzahlung")
            + "|" + any("zahlen|bezahlen|überweisen|begleichen")
            + NEAR + "(?:€|euro(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})"
            // Amount first, verb after.
            + "|(?:€|euro(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})" + NEAR
                + B + "(?:zahlen|bezahlen|überweisen|begleichen)" + E,
        List.of(
            asks("bestätigen|verifizieren|aktualisieren|senden|geben|teilen|eingeben|übermitteln",
                "passwort|kennwort|pin|zugangsdaten|daten|konto|kontodaten|karte|identität"),
            // Credentials first, verb after.
            asks("passwort|kennwort|pin|zugangsdaten|daten|kontodaten|identität",
                "bestätigen|verifizieren|aktualisieren|senden|eingeben|übermitteln")),
        "nie|niemals|nicht|keinem|niemandem",
        any("(?:hallo|hi|hey) (?:mama|mami|papa|papi)"),
        any("neue (?:handy)?nummer")
            + "|" + any("handy|telefon") + NEAR + any("kaputt|verloren|runtergefallen"),
        "gewonnen|gewinner|gewinn|preis|gratis|kostenlos|dringend|klicken|sofort|glückwunsch"
        + "|geschenk|belohnung|letzte chance|gesperrt|ausgesetzt|abgelaufen|paket");

    /**
     * Polish stems end in \p{L}* so that inflected forms match. For example, "dopłat\p{L}*" covers
     * both "dopłata" and "dopłaty", and the word guard after the stem still applies.
     */
    static final SpamLanguage PL = new SpamLanguage("pl",
        any("dopłat\\p{L}*|zaległ\\p{L}*|nieopłacon\\p{L}*|opłat\\p{L}* (?:celn\\p{L}*|za przesyłk\\p{L}*"
                + "|za dostaw\\p{L}*)|cło|cła")
            + "|" + any("zapłać|opłać|wpłać|ureguluj") + NEAR + "(?:zł(?![\\p{L}\\p{N}])|pln(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",
        List.of(asks("potwierdź|zweryfikuj|zaktualizuj|podaj|wyślij|wprowadź|uzupełnij",
            "hasł\\p{L}*|pin|dane|danych|konto|konta|kart\\p{L}*|login\\p{L}*")),
        "nie|nigdy|nikomu",
        any("(?:cześć|hej|siema) (?:mamo|tato|mamusiu)"),
        any("now\\p{L}* numer\\p{L}*")
            + "|" + any("telefon\\p{L}*") + NEAR + any("zepsu\\p{L}*|zgubi\\p{L}*|rozbi\\p{L}*"),
        "wygra\\p{L}*|nagrod\\p{L}*|darmow\\p{L}*|bezpłatn\\p{L}*|pilne|pilnie|kliknij|natychmiast"
        + "|gratulacj\\p{L}*|prezent\\p{L}*|ostatni\\p{L}* szans\\p{L}*|zablokowan\\p{L}*"
        + "|zawieszon\\p{L}*|wygas\\p{L}*|paczk\\p{L}*");

    /**
     * The Russian greeting allows an optional comma between its two parts, so both "мама, это я"
     * and "мама это я" match. Stems with \p{L}* cover case endings.
     */
    static final SpamLanguage RU = new SpamLanguage("ru",
        any("оплатите|доплат\\p{L}*|задолженност\\p{L}*|неоплачен\\p{L}*"
                + "|таможенн\\p{L}* (?:пошлин\\p{L}*|сбор\\p{L}*)")
            + "|" + any("оплат\\p{L}*|переведите|внесите") + NEAR + "(?:₽|руб\\p{L}*(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",
        List.of(asks("подтвердите|сообщите|введите|отправьте|назовите|обновите|укажите",
            "пароль|пин\\p{L}*|данные|реквизиты|карт\\p{L}*|аккаунт|счет|счёт")),
        "не|никому|никогда",
        any("(?:привет|мам|мама|пап|папа),? (?:мам|мама|пап|папа|это я)"),
        any("нов\\p{L}* номер\\p{L}*")
            + "|" + any("телефон\\p{L}*") + NEAR + any("сломал\\p{L}*|потерял\\p{L}*|разбил\\p{L}*"),
        "выигр\\p{L}*|приз\\p{L}*|бесплатн\\p{L}*|срочн\\p{L}*|нажмите|перейдите|немедленно"
        + "|поздравля\\p{L}*|подар\\p{L}*|вознагражд\\p{L}*|последн\\p{L}* шанс|заблокирован\\p{L}*"
        + "|приостановлен\\p{L}*|истек\\p{L}*|посылк\\p{L}*");

    // ─── lookups ──────────────────────────────────────────────────────────────

    private static final Map<String, SpamLanguage> ALL = new LinkedHashMap<>();
    static {
        // The array order fixes the iteration order of ALL, and so the order of the set that all()
        // returns. The block runs after the constants above because static initialisers run in
        // textual order.
        for (SpamLanguage language : new SpamLanguage[] { EN, NL, FR, ES, DE, PL, RU }) {
            ALL.put(language.code, language);
        }
    }

    /** Country code → language codes. English is added by {@link #forPhone} regardless. */
    private static final Map<String, String[]> COUNTRIES = Map.ofEntries(
        Map.entry("nl", new String[] { "nl" }),
        Map.entry("be", new String[] { "nl", "fr", "de" }),
        Map.entry("sr", new String[] { "nl" }),  // Suriname
        Map.entry("fr", new String[] { "fr" }),
        Map.entry("lu", new String[] { "fr", "de" }),
        Map.entry("ch", new String[] { "de", "fr" }),
        Map.entry("mc", new String[] { "fr" }),
        Map.entry("ca", new String[] { "fr" }),
        Map.entry("de", new String[] { "de" }),
        Map.entry("at", new String[] { "de" }),
        Map.entry("li", new String[] { "de" }),
        Map.entry("es", new String[] { "es" }),
        Map.entry("mx", new String[] { "es" }),
        Map.entry("ar", new String[] { "es" }),
        Map.entry("co", new String[] { "es" }),
        Map.entry("cl", new String[] { "es" }),
        Map.entry("pe", new String[] { "es" }),
        Map.entry("ve", new String[] { "es" }),
        Map.entry("ec", new String[] { "es" }),
        Map.entry("uy", new String[] { "es" }),
        Map.entry("pl", new String[] { "pl" }),
        Map.entry("ru", new String[] { "ru" }),
        Map.entry("by", new String[] { "ru" }),
        Map.entry("kz", new String[] { "ru" }));

    /**
     * The languages to score for a phone: those of its countries plus any
     * explicitly listed language codes. English is always included.
     */
    public static Set<SpamLanguage> forPhone(List<String> countries, List<String> languages) {
        // LinkedHashSet removes repeats and keeps insertion order. For example, country "be" plus
        // language "fr" gives en, nl, fr, de, with French added only once.
        Set<SpamLanguage> chosen = new LinkedHashSet<>();
        chosen.add(EN);
        for (String country : countries) {
            // Null entries are skipped. A country code missing from COUNTRIES adds nothing.
            if (country == null) continue;
            String[] codes = COUNTRIES.get(country.toLowerCase(Locale.ROOT));
            if (codes != null) {
                // Every code listed in COUNTRIES is a key of ALL, so this never adds null.
                for (String code : codes) chosen.add(ALL.get(code));
            }
        }
        for (String language : languages) {
            if (language == null) continue;
            // Codes are lower-cased with Locale.ROOT, so "NL" finds the Dutch entry. Unknown codes
            // are ignored.
            SpamLanguage known = ALL.get(language.toLowerCase(Locale.ROOT));
            if (known != null) chosen.add(known);
        }
        return chosen;
    }

    /** Every known language. */
    public static Set<SpamLanguage> all() {
        // Returns a fresh copy on each call, so a caller changing the set cannot alter ALL.
        return new LinkedHashSet<>(ALL.values());
    }

    boolean asksForMoney(String lower) {
        // Any single match anywhere in the text is enough.
        return payment.matcher(lower).find();
    }

    boolean asksForCredentials(String lower) {
        // Every match of every pattern is tried, not just the first one. A negated match early in
        // the text can then be followed by a plain request that still counts.
        for (Pattern pattern : credentials) {
            Matcher match = pattern.matcher(lower);
            while (match.find()) {
                // The window runs from 15 characters before the match to 15 after it, clamped to
                // the text. For example, in a 40-character text with a match at 5..20, the window
                // is substring(0, 35). For "never share your password", "never" falls inside the
                // window, so that match is passed over.
                String near = lower.substring(Math.max(0, match.start() - 15),
                    Math.min(lower.length(), match.end() + 15));
                // Only a whole-word negation inside the window cancels a match. If every match is
                // cancelled this way, the method falls through to false.
                if (!negation.matcher(near).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean familyScam(String lower) {
        // Both parts must appear, in either order and at any distance. "hi mum" on its own returns
        // false.
        return familyGreeting.matcher(lower).find() && newNumber.matcher(lower).find();
    }

    /**
     * Adds to the caller's set, so results build up across calls and across languages, and
     * repeated words collapse into one entry.
     */
    void suspiciousWords(String lower, Set<String> found) {
        Matcher match = words.matcher(lower);
        while (match.find()) {
            // Matching ignores case, so the matched text may be "URGENT" or "Urgent". Lower-casing
            // with Locale.ROOT stores both as "urgent".
            found.add(match.group().toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public String toString() {
        // Lets a set of languages print as its codes, for example [en, nl].
        return code;
    }
}
