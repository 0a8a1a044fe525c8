package app.scam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The regex rule set for scam detection in one language: patterns that flag
 * demands to pay, demands to hand over credentials or personal data, negations,
 * family-member openers, references to a new number or a broken phone, and
 * pressure words.
 */
public final class ScamRules {

	/** The ISO language code these rules are for (e.g. {@code "en"}). */
	public final String languageCode;

	/** Demands or pressure to <em>pay</em> — a fee, balance, toll, or payment request. */
	public final Pattern paymentPattern;

	/** An action verb followed by credentials or personal data in the same clause. */
	public final Pattern negationPattern;

	/** Demands to hand something over — a verb and its object in the same clause. */
	public final List<Pattern> actionPatterns;

	/** A greeting addressed to a parent — a family-member opener. */
	public final Pattern greetingPattern;

	/** A "my phone / my number" anchor — a new number, or a phone that is broken or lost. */
	public final Pattern phonePattern;

	/** Pressure words — urgency, fear, fake prizes/rewards, account threats, security alerts. */
	public final Pattern urgencyPattern;

	/**
	 * Every rule set below is built in a static field initializer. A regex that fails to compile
	 * here throws PatternSyntaxException during class initialization, and that makes all of
	 * ScamRules unusable, not just one language.
	 */
	public ScamRules(final String languageCode, final String paymentRegex, final List<String> actionRegexes,
			final String negationRegex, final String greetingRegex, final String phoneRegex,
			final String urgencyRegex) {
		this.languageCode = languageCode;
		// CASE_INSENSITIVE alone folds only US-ASCII. UNICODE_CASE is what lets "É" match "é" and
		// Cyrillic capitals match lower case, so every pattern here needs both flags.
		paymentPattern = Pattern.compile(paymentRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		// Each action regex is compiled as its own pattern rather than joined, so a language can
		// supply several verb/object orders as independent patterns (German gives two).
		final List<Pattern> actions = new ArrayList<>();
		for (final String regex : actionRegexes) {
			actions.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
		}
		// The field is public, so the list is wrapped read-only. It holds the compiled patterns,
		// not the caller's strings, so later changes to actionRegexes do not reach it.
		actionPatterns = Collections.unmodifiableList(actions);
		// Negations are word-bounded: not glued to further letters or digits.
		negationPattern = Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + negationRegex + ")(?![\\p{L}\\p{N}])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		// Greeting, phone, payment and action regexes are compiled exactly as given. Only
		// negations and pressure words get a boundary here, so the rule sets must apply
		// wordBounded to the others themselves.
		greetingPattern = Pattern.compile(greetingRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		phonePattern = Pattern.compile(phoneRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		// Pressure words arrive as a bare alternation and are bounded here, so "win" does not fire
		// inside "window" and "free" does not fire inside "freely".
		urgencyPattern = Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + urgencyRegex + ")(?![\\p{L}\\p{N}])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	// ---- per-language rule sets ----

	public static final ScamRules english =
			new ScamRules("en",

					// --- payment demands ---
					wordBounded("outstanding (?:payment|balance|invoice)|unpaid (?:bill|invoice|fee|toll)"
						+ "|(?:shipping|delivery|customs|redelivery) (?:fee|charge|cost)s?"
						+ "|payment (?:request|required|due)|pay (?:now|the (?:fee|amount|charge))")
					// "pay" only with a currency symbol or money amount in the same clause.
					+ "|(?<![\\p{L}\\p{N}])pay(?![\\p{L}\\p{N}])[^.!?\\n]{0,25}(?:£|\\$|€|\\d+[.,]\\d{2})",

					// --- verbs of action ---
					List.of(verbObjectPattern(
							"send|enter|share|confirm|verify|provide|update",
							"password|pin|login|details|identity|account|bank details|card details")),

					// --- negations ---
					"never|not|don't|do not",

					// --- family-member openers ---
					wordBounded("(?:hi|hey|hello) (?:mum|mom|dad|mummy|daddy)"),

					// --- phone references / new or broken device ---
					wordBounded("new (?:phone )?number")
						+ "|(?<![\\p{L}\\p{N}])phone(?![\\p{L}\\p{N}])[^.!?\\n]{0,25}"
						+ wordBounded("broken|lost|dropped"),

					// --- pressure words ---
					"win|winner|won|prize|free|urgent|click|immediately|congratulations|gift card|reward"
						+ "|last chance|blocked|suspended|expired|expires|security alert|act now|limited time|verify");

	/**
	 * The lookbehinds sit outside wordBounded and test the literal text just before the verb,
	 * ignoring case. "Ik betaal €20" is excluded while "Betaal €20" matches. The exclusion needs
	 * exactly one space after "ik", "we" or "wij".
	 */
	public static final ScamRules dutch =
			new ScamRules("nl",

					// --- payment demands, incl. local collection methods ---
					wordBounded("betaalverzoek|tikkie|openstaande? (?:betaling|factuur|rekening|kosten|bedrag)"
						+ "|achterstallig\\p{L}*|aanmaning|deurwaarder|incasso|(?:verzend|douane|bezorg|invoer|inklarings)kosten")
					// "betaal" / "betalen": demand — but "ik betaal het" is a report, not a
					// demand, so a preceding "ik ", "we " or "wij " rules the match out.
					+ "|(?<!ik )(?<!we )(?<!wij )" + wordBounded("betaal|betalen|voldoe|maak")
						+ "[^.!?\\n]{0,25}(?:€|euro(?![\\p{L}\\p{N}])|eur(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",

					// --- verbs of action ---
					List.of(verbObjectPattern(
							"geef|stuur|vul|voer|deel|bevestig|verifieer|update",
							"wachtwoord|pincode|pin|inloggegevens|inlogcode|gegevens|bankgegevens"
							+ "|identiteit|account|rekening")),

					// --- negations ---
					"nooit|niet|niemand",

					// --- family-member openers ---
					wordBounded("(?:hoi|hallo|hey|hi) (?:mam|mama|pap|papa)"),

					// --- phone references / new or broken device ---
					wordBounded("nieuwe? (?:telefoon)?nummer")
						+ "|(?<![\\p{L}\\p{N}])telefoon(?![\\p{L}\\p{N}])[^.!?\\n]{0,25}"
						+ wordBounded("kapot|stuk|gevallen|kwijt"),

					// --- pressure words ---
					"gewonnen|winnaar|prijs|gratis|urgent|dringend|klik|onmiddellijk|gefeliciteerd"
						+ "|cadeau|cadeaukaart|beloning|bonus|laatste kans|geblokkeerd|opgeschort|verlopen"
						+ "|vervalt|boete|beveiliging|actie vereist");

	/**
	 * A French pay verb counts only within 25 characters of "€", "euro", "euros" or a two-decimal
	 * amount such as "12,50". The gap may not cross '.', '!', '?' or a newline.
	 */
	public static final ScamRules french =
			new ScamRules("fr",

					// --- payment demands, incl. customs/duty fees ---
					wordBounded("frais (?:de |d')(?:livraison|port|douane|r\u00e9exp\u00e9dition|d\u00e9douanement)"
						+ "|paiement (?:en attente|requis)|facture impay\u00e9e|solde impay\u00e9|r\u00e9gularis\\p{L}*")
					// "payez/payer/réglez/régler" only next to a money amount
					+ "|" + wordBounded("payez|payer|r\u00e9glez|r\u00e9gler")
						+ "[^.!?\\n]{0,25}(?:€|euros?(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",

					// --- verbs of action ---
					List.of(verbObjectPattern(
							"confirmez|v\u00e9rifiez|mettez \u00e0 jour|envoyez|saisissez|communiquez|indiquez|donnez|renseignez",
							"mot de passe|identifiants|coordonn\u00e9es(?: bancaires)?|informations bancaires"
							+ "|donn\u00e9es|compte|carte bancaire")),

					// --- negations ---
					"jamais|ne|n'\\p{L}+|pas",

					// --- family-member openers ---
					wordBounded("(?:coucou|salut|bonjour) (?:maman|papa)"),

					// --- phone references / new or broken device ---
					wordBounded("nouveau num\u00e9ro|chang\u00e9 de num\u00e9ro")
						+ "|(?<![\\p{L}\\p{N}])t\u00e9l\u00e9phone(?![\\p{L}\\p{N}])[^.!?\\n]{0,25}"
						+ wordBounded("cass\u00e9|perdu|tomb\u00e9"),

					// --- pressure words ---
					"gagn\u00e9|gagnant|prix|gratuit|urgent|cliquez|imm\u00e9diatement|f\u00e9licitations"
						+ "|cadeau|r\u00e9compense|derni\u00e8re chance|bloqu\u00e9|bloqu\u00e9e|suspendu"
						+ "|suspendue|expir\u00e9|expir\u00e9e|amende|colis");

	public static final ScamRules spanish =
			new ScamRules("es",

					// --- payment demands, incl. customs/duty fees ---
					wordBounded("gastos de (?:env\u00edo|aduana|entrega|gesti\u00f3n)|pago pendiente"
						+ "|factura pendiente|deuda pendiente|tasas? de aduana")
					+ "|" + wordBounded("pague|abone|pagar|abonar")
						+ "[^.!?\\n]{0,25}(?:€|euros?(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",

					// --- verbs of action ---
					List.of(verbObjectPattern(
							"confirme|verifique|actualice|env\u00ede|introduzca|facilite|proporcione|indique",
							"contrase\u00f1a|clave|datos(?: bancarios)?|cuenta|tarjeta|pin")),

					// --- negations ---
					"nunca|no|nadie",

					// --- family-member openers ---
					wordBounded("(?:hola|holi) (?:mam\u00e1|mama|pap\u00e1|papa)"),

					// --- phone references / new or broken device ---
					wordBounded("(?:mi )?nuevo n\u00famero|n\u00famero nuevo|cambiado de n\u00famero")
						+ "|" + wordBounded("m\u00f3vil|tel\u00e9fono|celular")
						+ "[^.!?\\n]{0,25}" + wordBounded("roto|perdido|se me (?:rompi\u00f3|cay\u00f3)"),

					// --- pressure words ---
					"ganado|ganador|premio|gratis|urgente|haga clic|pulse|inmediatamente"
						+ "|felicidades|enhorabuena|regalo|recompensa|\u00faltima oportunidad|bloqueado"
						+ "|bloqueada|suspendido|suspendida|caducado|multa|paquete");

	/**
	 * The second alternative covers the amount coming first, as in "50,00 € bezahlen". It uses the
	 * same 25-character, same-clause gap as the verb-first form.
	 */
	private static final ScamRules german =
			new ScamRules("de",

					// --- payment demands, incl. customs/duty fees;
					// the pay verb may come before or after the amount ---
					wordBounded("versandkosten|zollgeb\u00fchr\\p{L}*|zollkosten|ausstehende zahlung|offene rechnung"
						+ "|zahlungserinnerung|mahnung|inkasso|nachzahlung")
					+ "|" + wordBounded("zahlen|bezahlen|\u00fcberweisen|begleichen")
						+ "[^.!?\\n]{0,25}(?:€|euro(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})"
					+ "|(?:€|euro(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})[^.!?\\n]{0,25}"
						+ wordBounded("zahlen|bezahlen|\u00fcberweisen|begleichen"),

					// --- verbs of action (both word orders) ---
					List.of(
						verbObjectPattern(
							"best\u00e4tigen|verifizieren|aktualisieren|senden|geben|teilen|eingeben|\u00fcbermitteln",
							"passwort|kennwort|pin|zugangsdaten|daten|konto|kontodaten|karte|identit\u00e4t"),
						verbObjectPattern(
							"passwort|kennwort|pin|zugangsdaten|daten|kontodaten|identit\u00e4t",
							"best\u00e4tigen|verifizieren|aktualisieren|senden|eingeben|\u00fcbermitteln")),

					// --- negations ---
					"nie|niemals|nicht|keinem|niemandem",

					// --- family-member openers ---
					wordBounded("(?:hallo|hi|hey) (?:mama|mami|papa|papi)"),

					// --- phone references / new or broken device ---
					wordBounded("neue (?:handy)?nummer")
						+ "|" + wordBounded("handy|telefon")
						+ "[^.!?\\n]{0,25}" + wordBounded("kaputt|verloren|runtergefallen"),

					// --- pressure words ---
					"gewonnen|gewinner|gewinn|preis|gratis|kostenlos|dringend|klicken|sofort"
						+ "|gl\u00fcckwunsch|geschenk|belohnung|letzte chance|gesperrt|ausgesetzt"
						+ "|abgelaufen|paket");

	/**
	 * A stem ending in \p{L}* absorbs any inflected ending before the closing boundary is tested,
	 * so one entry covers every case form of that word.
	 */
	private static final ScamRules polish =
			new ScamRules("pl",

					// --- payment demands, incl. customs/delivery fees ---
					wordBounded("dop\u0142at\\p{L}*|zaleg\u0142\\p{L}*|nieop\u0142acon\\p{L}*"
						+ "|op\u0142at\\p{L}* (?:celn\\p{L}*|za przesy\u0142k\\p{L}*|za dostaw\\p{L}*)"
						+ "|c\u0142o|c\u0142a")
					+ "|" + wordBounded("zap\u0142a\u0107|op\u0142a\u0107|wp\u0142a\u0107|ureguluj")
						+ "[^.!?\\n]{0,25}(?:z\u0142(?![\\p{L}\\p{N}])|pln(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",

					// objects are inflected, so some are given as stems.
					// --- verbs of action ---
					List.of(verbObjectPattern(
							"potwierd\u017a|zweryfikuj|zaktualizuj|podaj|wy\u015blij|wprowad\u017a|uzupe\u0142nij",
							"has\u0142\\p{L}*|pin|dane|danych|konto|konta|kart\\p{L}*|login\\p{L}*")),

					// --- negations ---
					"nie|nigdy|nikomu",

					// --- family-member openers ---
					wordBounded("(?:cze\u015b\u0107|hej|siema) (?:mamo|tato|mamusiu)"),

					// --- phone references / new or broken device ---
					wordBounded("now\\p{L}* numer\\p{L}*")
						+ "|" + wordBounded("telefon\\p{L}*")
						+ "[^.!?\\n]{0,25}" + wordBounded("zepsu\\p{L}*|zgubi\\p{L}*|rozbi\\p{L}*"),

					// --- pressure words ---
					"wygra\\p{L}*|nagrod\\p{L}*|darmow\\p{L}*|bezp\u0142atn\\p{L}*|pilne|pilnie"
						+ "|kliknij|natychmiast|gratulacj\\p{L}*|prezent\\p{L}*|ostatni\\p{L}* szans\\p{L}*"
						+ "|zablokowan\\p{L}*|zawieszon\\p{L}*|wygas\\p{L}*|paczk\\p{L}*");

	/**
	 * The greeting allows an optional comma between its two words, so both the comma and no-comma
	 * forms match.
	 */
	private static final ScamRules russian =
			new ScamRules("ru",

					// --- payment demands, incl. customs/duty fees ---
					wordBounded("\u043e\u043f\u043b\u0430\u0442\u0438\u0442\u0435|\u0434\u043e\u043f\u043b\u0430\u0442\\p{L}*"
						+ "|\u0437\u0430\u0434\u043e\u043b\u0436\u0435\u043d\u043d\u043e\u0441\u0442\\p{L}*"
						+ "|\u043d\u0435\u043e\u043f\u043b\u0430\u0447\u0435\u043d\\p{L}*"
						+ "|\u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\\p{L}* (?:\u043f\u043e\u0448\u043b\u0438\u043d\\p{L}*|\u0441\u0431\u043e\u0440\\p{L}*)")
					+ "|" + wordBounded("\u043e\u043f\u043b\u0430\u0442\\p{L}*|\u043f\u0435\u0440\u0435\u0432\u0435\u0434\u0438\u0442\u0435|\u0432\u043d\u0435\u0441\u0438\u0442\u0435")
						+ "[^.!?\\n]{0,25}(?:\u20bd|\u0440\u0443\u0431\\p{L}*(?![\\p{L}\\p{N}])|\\d+[,.]\\d{2})",

					// objects are inflected, so some are given as stems.
					// --- verbs of action ---
					List.of(verbObjectPattern(
							"\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435|\u0441\u043e\u043e\u0431\u0449\u0438\u0442\u0435|\u0432\u0432\u0435\u0434\u0438\u0442\u0435|\u043e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435|\u043d\u0430\u0437\u043e\u0432\u0438\u0442\u0435|\u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435|\u0443\u043a\u0430\u0436\u0438\u0442\u0435",
							"\u043f\u0430\u0440\u043e\u043b\u044c|\u043f\u0438\u043d\\p{L}*|\u0434\u0430\u043d\u043d\u044b\u0435|\u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u044b|\u043a\u0430\u0440\u0442\\p{L}*|\u0430\u043a\u043a\u0430\u0443\u043d\u0442|\u0441\u0447\u0435\u0442|\u0441\u0447\u0451\u0442")),

					// --- negations ---
					"\u043d\u0435|\u043d\u0438\u043a\u043e\u043c\u0443|\u043d\u0438\u043a\u043e\u0433\u0434\u0430",

					// --- family-member openers ---
					wordBounded("(?:\u043f\u0440\u0438\u0432\u0435\u0442|\u043c\u0430\u043c|\u043c\u0430\u043c\u0430|\u043f\u0430\u043f|\u043f\u0430\u043f\u0430),?"
						+ " (?:\u043c\u0430\u043c|\u043c\u0430\u043c\u0430|\u043f\u0430\u043f|\u043f\u0430\u043f\u0430|\u044d\u0442\u043e \u044f)"),

					// --- phone references / new or broken device ---
					wordBounded("\u043d\u043e\u0432\\p{L}* \u043d\u043e\u043c\u0435\u0440\\p{L}*")
						+ "|" + wordBounded("\u0442\u0435\u043b\u0435\u0444\u043e\u043d\\p{L}*")
						+ "[^.!?\\n]{0,25}"
						+ wordBounded("\u0441\u043b\u043e\u043c\u0430\u043b\\p{L}*|\u043f\u043e\u0442\u0435\u0440\u044f\u043b\\p{L}*"
							+ "|\u0440\u0430\u0437\u0431\u0438\u043b\\p{L}*"),

					// --- pressure words ---
					"\u0432\u044b\u0438\u0433\u0440\\p{L}*|\u043f\u0440\u0438\u0437\\p{L}*|\u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\\p{L}*"
						+ "|\u0441\u0440\u043e\u0447\u043d\\p{L}*|\u043d\u0430\u0436\u043c\u0438\u0442\u0435|\u043f\u0435\u0440\u0435\u0439\u0434\u0438\u0442\u0435"
						+ "|\u043d\u0435\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e|\u043f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\\p{L}*"
						+ "|\u043f\u043e\u0434\u0430\u0440\\p{L}*|\u0432\u043e\u0437\u043d\u0430\u0433\u0440\u0430\u0436\u0434\\p{L}*"
						+ "|\u043f\u043e\u0441\u043b\u0435\u0434\u043d\\p{L}* \u0448\u0430\u043d\u0441"
						+ "|\u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\\p{L}*"
						+ "|\u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\\p{L}*"
						+ "|\u0438\u0441\u0442\u0435\u043a\\p{L}*|\u043f\u043e\u0441\u044b\u043b\u043a\\p{L}*");

	/** All rule sets, keyed by language code. */
	public static final LinkedHashMap<String, ScamRules> byLanguageCode = new LinkedHashMap<>();
	static {
		// Static initializers run in textual order, so this block must stay below the rule-set
		// fields. Placed above them, it would read nulls and throw NullPointerException on
		// rules.languageCode.
		for (final ScamRules rules :
				new ScamRules[] { english, dutch, french, spanish, german, polish, russian }) {
			// A repeated language code would silently replace the earlier entry. LinkedHashMap
			// keeps the array's order for iteration.
			byLanguageCode.put(rules.languageCode, rules);
		}
	}

	/**
	 * Wraps a pattern so it must not be glued to further letters or digits.
	 */
	public static String wordBounded(final String pattern) {
		// The boundary is defined by letters and digits of any script, so accented and Cyrillic
		// letters count as part of a word. Spaces, hyphens, apostrophes and other punctuation
		// count as boundaries, as do the start and end of the text.
		return "(?<![\\p{L}\\p{N}])(?:" + pattern + ")(?![\\p{L}\\p{N}])";
	}

	/** Matches when one of {@code verbs} and then one of {@code objects} occur in the same clause. */
	public static String verbObjectPattern(final String verbs, final String objects) {
		// For example, in "enter your PIN" the verb "enter" is followed by a 6-character gap "
		// your " and then "PIN". The gap stops at '.', '!', '?' or a newline, so "Enter it. Your
		// PIN" does not match. The verb must come before the object, which is why German adds a
		// reversed pair.
		return wordBounded(verbs) + "[^.!?\\n]{0,25}" + wordBounded(objects);
	}

	/**
	 * Country code -> the languages a message "from" that country may be written in.
	 */
	public static final Map<String, String[]> countryLanguages = java.util.Map.ofEntries(
		java.util.Map.entry("nl", new String[] { "nl" }), java.util.Map.entry("be", new String[] { "nl", "fr", "de" }),
		java.util.Map.entry("sr", new String[] { "nl" }), java.util.Map.entry("fr", new String[] { "fr" }),
		java.util.Map.entry("lu", new String[] { "fr", "de" }), java.util.Map.entry("ch", new String[] { "de", "fr" }),
		java.util.Map.entry("mc", new String[] { "fr" }), java.util.Map.entry("ca", new String[] { "fr" }),
		java.util.Map.entry("de", new String[] { "de" }), java.util.Map.entry("at", new String[] { "de" }),
		java.util.Map.entry("li", new String[] { "de" }), java.util.Map.entry("es", new String[] { "es" }),
		java.util.Map.entry("mx", new String[] { "es" }), java.util.Map.entry("ar", new String[] { "es" }),
		java.util.Map.entry("co", new String[] { "es" }), java.util.Map.entry("cl", new String[] { "es" }),
		java.util.Map.entry("pe", new String[] { "es" }), java.util.Map.entry("ve", new String[] { "es" }),
		java.util.Map.entry("ec", new String[] { "es" }), java.util.Map.entry("uy", new String[] { "es" }),
		java.util.Map.entry("pl", new String[] { "pl" }),
		java.util.Map.entry("ru", new String[] { "ru" }), java.util.Map.entry("by", new String[] { "ru" }), java.util.Map.entry("kz", new String[] { "ru" })
	);

	@Override
	public String toString() {
		// Renders as the bare language code, e.g. "en".
		return languageCode;
	}
}
