/*
 * Places a random five-ship fleet on a 10x10 board, names and parses board coordinates, hashes a
 * fleet into a short token and scores a shot. Cells are numbered 0 to 99 as row * 10 + column, and
 * every method here uses that numbering. randomFleet wraps its ships in a DelegatingAdapter.
 * shotResult casts that adapter's delegate back to a list of Segment, so it expects fleets built
 * by randomFleet. fleetToken hashes the adapter's toBytes output.
 */
package app.game;

import app.delegate.DelegatingAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public abstract class BattleUtils {

    /**
     * Five ships covering 17 cells in all, placed largest first.
     */
    public static final int[] SHIP_SIZES = {5, 4, 3, 3, 2};

    // Fixed prefix hashed into every fleet token.
    public static final byte[] SALT = "wisp-seabattle-v1".getBytes(StandardCharsets.US_ASCII);

    public static String coordinateName(int index) {
        // Column letter comes from the last digit and the row number from the tens, so 23 gives
        // "D3" and 99 gives "J10".
        return "ABCDEFGHIJ".charAt(index % 10) + String.valueOf(index / 10 + 1);
    }

    public static int parseCoordinate(String text) {

        // Accepts only a letter plus one or two digits; anything else yields -1.
        if (text == null || text.length() < 2 || text.length() > 3) {

            return -1;

        }

        int column = "ABCDEFGHIJ".indexOf(Character.toUpperCase(text.charAt(0)));
        String number = text.substring(1);

        // The pattern must match the whole remainder, so "0", "11" and "01" are rejected and only
        // rows 1 to 10 pass.
        if (column < 0 || !number.matches("[1-9]|10")) {

            return -1;

        }

        // Inverse of coordinateName: "D3" gives 3 + 2 * 10 = 23.
        return column + (Integer.parseInt(number) - 1) * 10;

    }

    // Classic rules: ships may not touch each other, even diagonally.
    public static DelegatingAdapter randomFleet(SecureRandom random) {

        // When any ship runs out of its 200 tries, the whole fleet is discarded and placement
        // restarts from an empty board.
        while (true) {

            List<Segment> placed = new ArrayList<>();
            boolean ok = true;

            for (int i = 0; i < SHIP_SIZES.length && ok; i++) {

                Segment segment = null;

                attempts:
                for (int attempt2 = 0; attempt2 < 200 && segment == null; attempt2++) {

                    Segment trial = new Segment(SHIP_SIZES[i], random.nextInt(100), random.nextBoolean());

                    // The trial is checked against every ship placed so far; pairs of ships
                    // already placed are compared again but never clash.
                    List<Segment> all = new ArrayList<>(placed);
                    all.add(trial);

                    if (trial.fits()) {

                        for (int first = 0; first < all.size(); first++) {

                            for (int second = first + 1; second < all.size(); second++) {

                                for (int cellA : all.get(first).cells()) {

                                    for (int cellB : all.get(second).cells()) {

                                        // Two cells clash when both their columns and their rows
                                        // differ by at most one. This includes diagonal
                                        // neighbours: 23 and 34 differ by 1 and 1, so they clash.
                                        if (Math.abs(cellA % 10 - cellB % 10) <= 1
                                                && Math.abs(cellA / 10 - cellB / 10) <= 1) {
                                            // Leaves this trial unassigned and moves on to the
                                            // next random attempt.
                                            continue attempts;
                                        }

                                    }

                                }

                            }

                        }

                        segment = trial;

                    }

                }

                if (segment == null) {
                    ok = false;
                } else {
                    placed.add(segment);
                }

            }

            if (ok) {

                return new DelegatingAdapter(new ArrayList<>(placed));

            }

        }

    }

    /**
     * SHA-256 over SALT, the fleet bytes and the seed, cut to the first 16 bytes. The result is
     * URL-safe Base64 without padding, which is 22 characters.
     */
    public static String fleetToken(DelegatingAdapter fleet, byte[] seed) {

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SALT);
            digest.update(fleet.toBytes());
            digest.update(seed);

            return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest.digest(), 16));

        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }

    }

    @SuppressWarnings("unchecked")
    public static String shotResult(DelegatingAdapter fleet, List<Integer> shotsAt, int index) {

        // The first ship holding the target cell is taken as the one hit.
        List<Segment> ships = (List<Segment>) fleet.delegate;
        Segment hit = null;

        search:
        for (Segment ship : ships) {

            for (int cell : ship.cells()) {

                if (cell == index) {
                    hit = ship;
                    break search;
                }

            }

        }

        if (hit == null) {
            return "m";
        }

        // The shot is added to a copy, so the caller's list is left unchanged; repeated shots are
        // harmless because only membership is checked.
        List<Integer> shots = new ArrayList<>(shotsAt);
        shots.add(index);

        for (int cell : hit.cells()) {

            if (!shots.contains(cell)) {
                // "m" is a miss, "h" a hit on a ship still afloat, "s" plus the length a sunk ship
                // while others remain, and "x" means every ship is sunk.
                return "h";
            }

        }

        for (Segment ship : ships) {

            for (int cell : ship.cells()) {

                if (!shots.contains(cell)) {
                    return "s" + hit.length;
                }

            }

        }

        return "x";

    }

}
